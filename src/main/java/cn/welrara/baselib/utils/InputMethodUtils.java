/*
 * Hides the soft keyboard for a window or a view through InputMethodManager, doing nothing when
 * any argument is null.
 */
package cn.welrara.baselib.utils;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

public class InputMethodUtils {

    private InputMethodUtils() {
    }

    public static void hideSoftInput(Context context, Window window) {
        if (context == null || window == null) {
            return;
        }
        View view = window.getCurrentFocus();
        // Falls back to the decor view when nothing has focus, since only a window token is
        // needed.
        hideSoftInput(context, view != null ? view : window.getDecorView());
    }

    public static void hideSoftInput(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The view only supplies its window token; flags 0 asks for no extra hide conditions.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
