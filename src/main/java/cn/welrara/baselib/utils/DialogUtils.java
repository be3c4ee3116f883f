/*
 * Builds an AlertDialog whose only content is a spinning ProgressBar, shows it only while the
 * activity is alive, and dismisses dialogs without failing on null.
 */
package cn.welrara.baselib.utils;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

public class DialogUtils {

    private DialogUtils() {
    }

    public static AlertDialog createLoadingDialog(Activity activity, boolean cancelable) {
        ProgressBar progressBar = new ProgressBar(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(progressBar)
                .setCancelable(cancelable)
                .create();
        // Outside-touch cancelling follows the same flag as back-key cancelling.
        dialog.setCanceledOnTouchOutside(cancelable);
        return dialog;
    }

    public static AlertDialog showLoadingDialog(Activity activity, boolean cancelable) {
        AlertDialog dialog = createLoadingDialog(activity, cancelable);
        // When the activity is finishing or destroyed the dialog is returned unshown;
        // dismissDialog later ignores it as not showing.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }
        return dialog;
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void dismiss(Dialog dialog) {
        // Alias of dismissDialog.
        dismissDialog(dialog);
    }
}
