// Stand-in for com.hjq.toast.ToastUtils (Toaster library, not served): shows an android Toast, with the view set last.
package com.hjq.toast;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public final class ToastUtils {
    private static Application application;
    private static View view;

    private ToastUtils() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static void setView(View toastView) {
        view = toastView;
    }

    /**
     * Builds the Toast on the calling thread, unlike Toaster, which posts to the main thread.
     */
    public static void show(CharSequence text) {
        if (application == null || text == null) {
            return;
        }
        Toast toast = Toast.makeText(application, text, Toast.LENGTH_SHORT);
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            toast.setView(view);
        }
        toast.show();
    }
}
