/*
 * Static app-wide helpers: app label and process name lookups, finishing all activities and
 * killing the process, relaunching through the launch intent, and reading the recent colour and
 * font settings used for painting. Process and restart helpers work on the context from x.app();
 * the label lookup uses the caller's context.
 */
package cn.welrara.baselib.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;

import cn.welrara.baselib.R;
import cn.welrara.baselib.bean.FontTypeInfo;
import cn.welrara.baselib.service.SharedPreferenceService;

import java.io.File;
import java.util.List;

import org.xutils.x;

public class AppUtils {

    private AppUtils() {
    }

    public static Application getApp() {
        return x.app();
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        // A null label becomes an empty string, so callers never get null.
        return label == null ? "" : label.toString();
    }

    public static String getProcessName(int pid) {
        ActivityManager am = (ActivityManager) x.app().getSystemService(Context.ACTIVITY_SERVICE);
        // Gives "" when the service is unavailable, the process list is null, or no entry has this
        // pid.
        if (am == null) {
            return "";
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return "";
    }

    public static void exitApp() {
        // Activities tracked by ActivityUtils are finished first; killProcess on our own pid then
        // ends the process, so nothing after it runs.
        ActivityUtils.finishAll();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void restartApp() {
        Context context = x.app();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK
            // drops the existing task so the launch activity starts fresh.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
        // Runs even when no launch intent is found, so the app then simply exits.
        exitApp();
    }

    /**
     * The most recently used colour, black when none is stored.
     */
    public static int getRecentColor() {
        List<Integer> colors = SharedPreferenceService.getRecentColors();
        if (colors == null || colors.isEmpty()) {
            return Color.BLACK;
        }
        // Reads index 0, so the stored list must be newest first.
        return colors.get(0);
    }

    /**
     * fontStyle 1..4: normal, bold, italic, bold italic.
     */
    public static int getPaintFontStyle(int fontStyle) {
        // Example: 3 gives Typeface.ITALIC; 1, 0 or any value outside 2..4 gives NORMAL.
        switch (fontStyle) {
            case 2:
                return Typeface.BOLD;
            case 3:
                return Typeface.ITALIC;
            case 4:
                return Typeface.BOLD_ITALIC;
            default:
                return Typeface.NORMAL;
        }
    }

    /**
     * fontType 5 is a font file at fontPath; any other type, or a missing file, is the normal font.
     */
    public static FontTypeInfo getFontTypeInfo(int fontType, String fontName, String fontPath, Context context) {
        // All three checks must pass; a null or empty path skips to the default before a File is
        // built from it.
        if (fontType == 5 && !TextUtils.isEmpty(fontPath) && new File(fontPath).exists()) {
            try {
                return new FontTypeInfo(5, fontName, fontPath, Typeface.createFromFile(fontPath));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        // The fallback is type 1 with the localised normal-font name and Typeface.DEFAULT, using
        // the constructor that takes no path.
        return new FontTypeInfo(1, context.getString(R.string.font_type_normal), Typeface.DEFAULT);
    }
}
