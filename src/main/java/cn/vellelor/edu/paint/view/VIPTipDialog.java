/*
 * Yes/no tip dialog on a transparent window: either button dismisses first, then calls onYes or
 * onNo on the listener set through setListener, if any. With no listener, both buttons only close
 * the dialog.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;

import org.xutils.view.annotation.ViewInject;

public class VIPTipDialog extends AppBaseDialog {

    @ViewInject(R.id.tv_dialog_no)
    private TextView tv_dialog_no;

    @ViewInject(R.id.tv_dialog_yes)
    private TextView tv_dialog_yes;

    private OnYesOnNoListener listener;

    public VIPTipDialog(Context context) {
        super(context);
    }

    private void setTransparentBackground() {
        Window window = getWindow();
        if (window != null) {
            window.getDecorView().setBackgroundColor(0);
        }
    }

    @Override
    public void initViews() {
        // Both buttons use this dialog as their click listener; onViewClick then tells them apart
        // by view id.
        tv_dialog_yes.setOnClickListener(this);
        tv_dialog_no.setOnClickListener(this);
        setTransparentBackground();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_vip_tip;
    }


    @Override
    public void onViewClick(int vid) {
        switch (vid) {
            case R.id.tv_dialog_yes:
                dismiss();
                if (listener != null) {
                    listener.onYes();
                }
                break;

            case R.id.tv_dialog_no:
                dismiss();
                if (listener != null) {
                    listener.onNo();
                }
                break;
        }

    }


    public interface OnYesOnNoListener {
        public void onNo();

        public void onYes();
    }

    public void setListener(OnYesOnNoListener listener) {
        this.listener = listener;
    }
}
