/*
 * Shows dialog_feedback_success through the AppBaseDialog hooks. getLayoutId supplies the layout,
 * and initViews makes the window transparent and sends the button's clicks to onViewClick.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;

import org.xutils.view.annotation.ViewInject;

/**
 * Tells the user the feedback was sent; confirming closes it and notifies the listener.
 */
public class FeedbackSuccessDialog extends AppBaseDialog {

    @ViewInject(R.id.tv_dialog_yes)
    private TextView confirmButton;

    private OnConfirmListener confirmListener;

    public FeedbackSuccessDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_feedback_success;
    }

    @Override
    public void initViews() {
        makeWindowTransparent();
        setClickListeners(confirmButton);
    }

    @Override
    public void onViewClick(int id) {
        // The dialog is dismissed before the callback runs, so the listener can open another
        // dialog or leave the screen without this one still showing. With no listener set, the tap
        // only closes the dialog.
        if (id == R.id.tv_dialog_yes) {
            dismiss();
            if (null != confirmListener) {
                confirmListener.onConfirm();
            }
        }
    }

    public void setOnConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
