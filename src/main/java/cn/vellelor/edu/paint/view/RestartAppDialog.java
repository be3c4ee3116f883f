/*
 * Asks for confirmation in a dialog with a transparent window background. The yes button dismisses
 * and then calls OnConfirmListener, while the no button only dismisses.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Window;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;

import org.xutils.view.annotation.ViewInject;

public class RestartAppDialog extends AppBaseDialog {

    @ViewInject(R.id.tv_dialog_no)
    private TextView noButton;

    @ViewInject(R.id.tv_dialog_yes)
    private TextView yesButton;

    private OnConfirmListener confirmListener;

    public RestartAppDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_restart_app;
    }


    private void setupButtons() {
        setClickListeners(yesButton, noButton);
    }

    private void hideBackground() {
        Window window = getWindow();
        if (null != window) {
            // Clears the decor view background so that only the layout's own drawing shows.
            window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void initViews() {
        hideBackground();
        setupButtons();
    }

    @Override
    public void onViewClick(int id) {
        // Both buttons dismiss. onConfirm runs only for yes, after the dismissal, and not at all
        // if no listener is set.
        if (id == R.id.tv_dialog_no) {
            dismiss();
        } else if (id == R.id.tv_dialog_yes) {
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
