/*
 * Confirmation dialog for creating a new canvas with OK and Cancel labels. Cancel only dismisses;
 * OK dismisses and then calls OnConfirmListener.onConfirm. The dialog registers itself as its own
 * show and dismiss listener. It reports those events as onShow and onClose to an optional
 * OnDialogStateListener, so either button also triggers onClose.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.listener.OnDialogStateListener;

import org.xutils.view.annotation.ViewInject;

/**
 * Description: 新建画布对话框
 */
public class CreateNewCanvasDialog extends AppBaseDialog implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
    @ViewInject(R.id.tv_dialog_yes)
    private TextView yesButton;

    @ViewInject(R.id.tv_dialog_no)
    private TextView noButton;
    private OnConfirmListener confirmListener;
    private OnDialogStateListener stateListener;
    public CreateNewCanvasDialog(Context context) {
        super(context);
    }

    private void initListeners() {
        setClickListeners(yesButton,noButton);
        setOnShowListener(this);
        setOnDismissListener(this);
    }

    private void initWindow() {
        Window window=getWindow();
        if(window!=null){
            // Colour 0 makes the window background transparent, leaving only the layout visible.
            window.getDecorView().setBackgroundColor(0);
        }
        // The button texts are set in code, so they show OK and Cancel whatever text the layout
        // declares.
        yesButton.setText(R.string.button_ok);
        noButton.setText(R.string.button_cancel);
    }

    @Override
    public void initViews() {
        initWindow();
        // Window and labels are set up before the listeners are registered; both steps rely on the
        // injected buttons.
        initListeners();
    }

    @Override
    public void onViewClick(int id) {
        if(id== R.id.tv_dialog_no){
            dismiss();
        }else if(id==R.id.tv_dialog_yes){
            // Dismisses before notifying; without a confirm listener OK only closes the dialog.
            dismiss();
            if(confirmListener!=null){
                confirmListener.onConfirm();
            }
        }
    }

    public void setConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setStateListener(OnDialogStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Show and dismiss are forwarded only when a state listener has been set.
        if(stateListener!=null){
            stateListener.onShow();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(stateListener!=null){
            stateListener.onClose();
        }
    }

    public interface OnConfirmListener {
        public void onConfirm();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_create_new_canvas;
    }
}
