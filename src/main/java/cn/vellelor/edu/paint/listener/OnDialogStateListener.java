/*
 * Callback pair notified when a dialog is shown and when it is closed.
 */
package cn.vellelor.edu.paint.listener;

public interface OnDialogStateListener {
  void onShow();

  void onClose();
}
