/*
 * Confirmation dialog for clearing the drawing. "No" only dismisses; "yes" dismisses and then
 * calls OnConfirmListener.onConfirm. The dialog registers itself for show and dismiss and forwards
 * them as onShow and onClose to an optional OnDialogStateListener. Because both buttons dismiss, a
 * tap on either also leads to onClose.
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
 * Description: 清空画图对话框
 */
public class ClearCanvasDialog extends AppBaseDialog implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
  @ViewInject(R.id.tv_dialog_yes)
  private TextView yesButton;

  @ViewInject(R.id.tv_dialog_no)
  private TextView noButton;
  private final Context context;
  private OnConfirmListener confirmListener;
  private OnDialogStateListener stateListener;
  public ClearCanvasDialog(Context context) {
    super(context);
    this.context=context;
  }

  private void initListeners() {
    setClickListeners(yesButton,noButton);
    setOnShowListener(this);
    setOnDismissListener(this);
  }

  private void initWindow() {
    Window window=getWindow();
    if(window!=null){
      // Colour 0 is fully transparent, so only the layout's own drawing shows.
      window.getDecorView().setBackgroundColor(0);
    }
  }

  @Override
  public void initViews() {
    initWindow();
    initListeners();
  }

  @Override
  public void onViewClick(int id) {
    if(id== R.id.tv_dialog_no){
     dismiss();
    }else if(id==R.id.tv_dialog_yes){
      // Dismisses before confirming; a null confirm listener makes "yes" behave like "no".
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
    // Both state callbacks are skipped when no state listener was set.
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

  public  interface OnConfirmListener{
    public void onConfirm();
  }

  @Override
  public int getLayoutId() {
    return R.layout.dialog_clear_canvas;
  }
}
