/*
 * Shows a centred custom toast built from R.layout.view_toast, using a context found lazily. When
 * notifications are enabled it uses a platform Toast and cancels the previous one first, so only
 * the latest stays on screen. Otherwise it hands the view and text to ToastUtils from the
 * com.hjq.toast library, which initToast sets up. The context comes from setContext or an earlier
 * lookup, then x.app(), then the application of the top activity tracked by ActivityUtils.
 */
package cn.welrara.baselib.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import cn.welrara.baselib.R;

import com.hjq.toast.ToastUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xutils.x;

public class ViewUtils {

    private ViewUtils() {
        throw new RuntimeException("can not instance it");
    }

    private static Context context;
    private static Toast toast;

    /**
     * Caches whatever context it finds so later calls reuse it. It returns false when no source
     * yields a context, and the toast is then skipped.
     */
    private static boolean ensureContext() {
        if (context == null) {
            // 注入context
            context = x.app();
        }
        if (context == null) {
            Activity activity = ActivityUtils.getTopActivity();
            if (activity != null) {
                context = activity.getApplication();
            }
        }
        return context != null;
    }

    private static View createToastView(Context context, String text) {
        LayoutInflater inflate = LayoutInflater.from(context);
        // Inflated with no parent. If the layout has no tv_content view, null is returned and no
        // toast is shown.
        View view = inflate.inflate(R.layout.view_toast, null);
        TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
        if (tv_content == null) {
            return null;
        }
        tv_content.setText(text);
        return view;
    }

    public static void setContext(Context context) {
        ViewUtils.context = context;
    }

    public static void initToast(Application application) {
        ToastUtils.init(application);
    }

    /**
     * 是否开启通知
     */
    private static boolean isNotificationEnabled(Context context) {

        // API 24 and up ask NotificationManager directly. API 19 to 23 call
        // AppOpsManager.checkOpNoThrow with OP_POST_NOTIFICATION through reflection. Older
        // versions, and any reflection failure, count as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            try {
                Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE,
                        String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                // OP_POST_NOTIFICATION is a static field, so the argument passed to get is
                // ignored.
                int value = (Integer) opPostNotificationValue.get(Integer.class);

                return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

            } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException
                    | InvocationTargetException | IllegalAccessException | RuntimeException ignored) {

            }
            return true;
        } else {

            return true;

        }
    }

    public static void startRotation(View view) {
        // Turns one full circle every 500 ms around the view's centre and repeats until the view's
        // animation is cleared.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(500);
        view.startAnimation(rotateAnimation);
    }

    public static void showToastById(int id) {
        if (!ensureContext()) {
            return;
        }

        String text = context.getString(id);
        showToastText(text);
    }

    public static void showToast(int id) {
        showToastById(id);
    }

    public static void showTextToast(String text) {
        showToastText(text);
    }

    public static void showToastText(String text) {
        if (!ensureContext()) {
            return;
        }

        View toastView = createToastView(context, text);
        if (toastView == null) {
            return;
        }
        boolean notificationEnabled = isNotificationEnabled(context);
        if (notificationEnabled) {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
            // Created with empty text because the custom view supplies the content, and a new
            // Toast is made for each call.
            toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(toastView);
            toast.show();
        } else {
            // Used when notifications are off, so ToastUtils must have been set up through
            // initToast beforehand.
            ToastUtils.setView(toastView);
            ToastUtils.show(text);
        }
    }
}
