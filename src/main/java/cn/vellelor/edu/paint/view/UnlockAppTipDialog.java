/*
 * Yes/no tip dialog on a transparent window. "No" only dismisses; "yes" dismisses and then calls
 * the OnConfirmListener if one was set through setOnConfirmListener.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;

import org.xutils.view.annotation.ViewInject;

public class UnlockAppTipDialog extends AppBaseDialog {
    @ViewInject(R.id.tv_dialog_no)
    private TextView tv_dialog_no;

    @ViewInject(R.id.tv_dialog_yes)
    private TextView tv_dialog_yes;

    private OnConfirmListener confirmListener;

    @Override
    public void initViews() {
        setTransparentBackground();
        setClickListeners(tv_dialog_yes, tv_dialog_no);
    }

    private void setTransparentBackground() {
        Window window = getWindow();
        if (window != null) {
            // Color 0 is fully transparent ARGB, so only the layout's own views are visible.
            window.getDecorView().setBackgroundColor(0);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_unlock_app_tip;
    }

    public UnlockAppTipDialog(Context context) {
        super(context);
    }

    @Override
    public void onViewClick(int vid) {
        switch (vid) {
            case R.id.tv_dialog_no:
                dismiss();
                break;

            case R.id.tv_dialog_yes:

                dismiss();

                // With no listener set, "yes" behaves like "no" and only closes the dialog.
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
                break;
        }
    }

    public void setOnConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public interface OnConfirmListener {
        public void onConfirm();
    }
}
