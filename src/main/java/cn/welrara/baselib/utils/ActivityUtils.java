/*
 * Keeps a static list of live activities and a started-activity counter, and starts activities
 * through one set of helpers. Callers add and remove entries themselves with addActivity and
 * removeActivity, so getTopActivity returns the last added entry that is still listed, and
 * finishAll and finishOthers walk that list. Each start path that takes a class passes it through
 * resolveHorizontalClass, which swaps in a same-package class prefixed with "Horizontal" while
 * BaseGlobalValue.isHorizontal is set. Intent-based starts rewrite the intent's component the same
 * way through applyHorizontalIntent. isAppInForeground is only right if callers pair
 * incrementStartedCount and decrementStartedCount.
 */
package cn.welrara.baselib.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.service.SharedPreferenceService;

import java.util.ArrayList;

public class ActivityUtils {

    /**
     * Kept in insertion order, and the last element is treated as the top of the stack. Nothing
     * rejects duplicates, so adding the same activity twice lists it twice.
     */
    private static final ArrayList<Activity> activities = new ArrayList<>(10);
    /**
     * Not clamped at zero. Each incrementStartedCount must be paired with exactly one
     * decrementStartedCount, or isAppInForeground stays wrong.
     */
    private static int startedActivityCount = 0;

    private ActivityUtils() {

    }

    /**
     * 添加activity到堆栈
     */
    public static void addActivity(Activity activity) {
        // Adds with no null or duplicate check, and the activity stays listed until removeActivity
        // is called for it.
        activities.add(activity);
    }

    public static void incrementStartedCount() {
        startedActivityCount += 1;
    }

    /**
     * 关闭所有activity
     */
    public static void finishAll() {
        if (activities.size() > 0) {
            // Runs from the newest entry to the oldest and only calls finish(), without removing
            // anything, so the list keeps every entry until callers invoke removeActivity.
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity activity = activities.get(i);
                if (activity != null) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * 关闭其他acitivity
     */
    public static void finishOthers(Class<? extends Activity> exceptActivityClass) {
        if (activities.size() > 0) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity activity = activities.get(i);
                if (activity != null) {
                    // Compares exact runtime classes, so every instance of the excepted class
                    // survives but a subclass of it is still finished.
                    if (activity.getClass() != exceptActivityClass) {
                        activity.finish();
                    }
                }
            }
        }
    }

    /**
     * 按配置查找对应的横屏Activity类，找不到时返回原类
     */
    private static Class<? extends Activity> resolveHorizontalClass(Class<? extends Activity> cls) {
        // The Horizontal variant is looked up only while BaseGlobalValue.isHorizontal is true;
        // otherwise cls comes back unchanged.
        if (BaseGlobalValue.isHorizontal) {
            String clsName = cls.getName();
            String simpleName = cls.getSimpleName();
            // The simple name in the full name gets the "Horizontal" prefix, for example
            // com.example.ui.MainActivity becomes com.example.ui.HorizontalMainActivity;
            // String.replace changes every occurrence of the simple name in the full name.
            clsName = clsName.replace(simpleName, "Horizontal" + simpleName);
            try {
                // If no such class can be loaded, the exception is swallowed and the original cls
                // is returned.
                cls = (Class<? extends Activity>) Class.forName(clsName);
            } catch (Exception ignore) {
            }
        }
        return cls;
    }

    /**
     * 获取栈顶activity
     */
    public static Activity getTopActivity() {
        // Returns null when nothing has been added yet or everything has been removed.
        int size = activities.size();
        if (size > 0) {
            return activities.get(size - 1);
        }
        return null;
    }

    public static boolean isAppInForeground() {
        // True while at least one increment has no matching decrement.
        return startedActivityCount > 0;
    }

    /**
     * 从activities列表里删除一个activity
     *
     * @param activity 被删除的activity
     */
    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 启动另一个activity，不转场
     *
     * @param context 上下文对象
     * @param cls     加载的Activity类
     */
    public static void startActivity(Context context, Class<? extends Activity> cls) {
        if (context == null) {
            return;
        }
        if (cls == null) {
            return;
        }
        // Starting either of the two VIP activity classes from an Activity while logged out opens
        // the login activity instead, with login_reason 4 and request code 1025, and the requested
        // screen is not started.
        if (context instanceof Activity
                && (cls.getName().equals("cn.vellelor.edu.ui.activity.VIPActivity")
                || cls.getName().equals("cn.vellelor.edu.ui.activity.HorizontalVIPActivity"))) {
            Activity activity = (Activity) context;
            boolean isLogin = SharedPreferenceService.isLogin();
            if (!isLogin) {
                try {
                    // Loaded by name, so this module needs no compile-time reference to the login
                    // class; if the lookup fails, the error is only printed and the method still
                    // returns.
                    Intent activityIntent = new Intent(context, Class.forName("cn.vellelor.edu.ui.activity.LoginMethodActivity"));
                    activityIntent.putExtra("login_reason", 4);
                    // This goes through applyHorizontalIntent, so the horizontal login variant is
                    // chosen when that mode is on.
                    startActivityForResult(activity, activityIntent, 1025);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        // A non-Activity context has no task of its own to start into, so Android requires
        // FLAG_ACTIVITY_NEW_TASK in the else branch.
        if (context instanceof Activity) {
            context.startActivity(new Intent(context, resolveHorizontalClass(cls)));
        } else {
            Intent activityIntent = new Intent(context, resolveHorizontalClass(cls));
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
        }
    }

    /**
     * 启动另一个activity，需要返回值
     *
     * @param fragment   fragment
     * @param cls        加载的Activity类
     * @param requestCode 请求码
     */
    public static void startActivityForResult(Fragment fragment, Class<? extends Activity> cls, int requestCode) {
        // Does nothing when the fragment is null or not attached, that is, when getActivity()
        // returns null.
        if (fragment == null) {
            return;
        }
        FragmentActivity context = fragment.getActivity();
        if (context != null) {
            fragment.startActivityForResult(new Intent(context, resolveHorizontalClass(cls)), requestCode);
        }
    }

    /**
     * 启动另一个activity，需要返回值
     *
     * @param activity    activity
     * @param intent      跳转的intent
     * @param requestCode 请求码
     */
    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        if (activity == null) {
            return;
        }
        // Changes the caller's intent, whose component may be replaced by the horizontal class
        // before it is started.
        applyHorizontalIntent(activity, intent);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 启动另一个activity，需要返回值
     *
     * @param fragment   fragment
     * @param intent      跳转的intent
     * @param requestCode 请求码
     */
    public static void startActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        if (fragment == null) {
            return;
        }
        FragmentActivity context = fragment.getActivity();
        if (context != null) {
            applyHorizontalIntent(context, intent);
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 启动另一个activity，不转场
     *
     * @param context 上下文对象
     * @param intent  跳转的intent
     */
    public static void startActivity(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        // The same intent object is changed here, and it also gets FLAG_ACTIVITY_NEW_TASK when the
        // context is not an Activity.
        applyHorizontalIntent(context, intent);
        if (context instanceof Activity) {
            context.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 启动另一个activity，不转场
     *
     * @param cls 加载的Activity类
     */
    public static void startActivity(Fragment fragment, Class<? extends Activity> cls) {
        if (fragment == null) {
            return;
        }
        FragmentActivity context = fragment.getActivity();
        if (context != null) {
            fragment.startActivity(new Intent(context, resolveHorizontalClass(cls)));
        }
    }

    public static void startActivity(Fragment fragment, Intent intent) {
        if (fragment == null) {
            return;
        }
        FragmentActivity context = fragment.getActivity();
        if (context != null) {
            applyHorizontalIntent(context, intent);
            fragment.startActivity(intent);
        }
    }

    private static void applyHorizontalIntent(Context context, Intent intent) {
        // An intent with no explicit component is started unchanged; if the component class can't
        // be loaded, the error is printed and the original component is kept.
        ComponentName componentName = intent.getComponent();
        if (componentName != null) {
            try {
                Class<?> clsString = Class.forName(componentName.getClassName());
                intent.setClass(context, resolveHorizontalClass((Class<? extends Activity>) clsString));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void decrementStartedCount() {
        startedActivityCount -= 1;
    }
}
