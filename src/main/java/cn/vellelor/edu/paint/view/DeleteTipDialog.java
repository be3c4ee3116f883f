/*
 * Confirmation dialog for a delete: the layout's yes and no text views both go through
 * onViewClick, and only the yes button reaches the registered confirm listener.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;

import org.xutils.view.annotation.ViewInject;

public class DeleteTipDialog extends AppBaseDialog {
    public interface OnConfirmListener {
        void onConfirm();
    }

    public DeleteTipDialog(Context context) {
        super(context);
    }

    private OnConfirmListener confirmListener;
    @ViewInject(R.id.tv_dialog_no)
    private TextView noButton;
    @ViewInject(R.id.tv_dialog_yes)
    private TextView yesButton;

    private void bindClickListeners() {
        setClickListeners(yesButton, noButton);
    }

    private void setTransparentBackground() {
        Window window = getWindow();
        if (null != window) {
            // Colour 0 is fully transparent ARGB, so the decor view paints no background of its
            // own behind the layout.
            window.getDecorView().setBackgroundColor(0);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_delete_tip;
    }

    @Override
    public void initViews() {
        setTransparentBackground();
        bindClickListeners();
    }

    @Override
    public void onViewClick(int i) {
        if (i == R.id.tv_dialog_no) {
            dismiss();
        } else if (i == R.id.tv_dialog_yes) {
            // The dialog is dismissed before the callback runs, so a listener that opens another
            // dialog or changes the screen does so with this one already gone; with no listener
            // set, yes just closes.
            dismiss();

            if (null != confirmListener) {
                confirmListener.onConfirm();
            }
        }
    }

    public void setOnConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

}
