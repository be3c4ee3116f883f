/*
 * Package metadata helpers: package name, version name and code, app label, the CHANNEL manifest
 * meta-data value, and opening the all-files-access settings screen. Lookups on the app's own
 * package catch NameNotFoundException and fall back to "", 0 or null.
 */
package cn.welrara.baselib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

public class PackageUtils {

    private PackageUtils() {
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 fetch only basic info, which is enough for version name and code.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Both a failed lookup and a missing versionName give "".
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 is returned when the lookup fails.
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppName(Context context) {
        return AppUtils.getAppName(context);
    }

    /**
     * The "CHANNEL" meta-data of the application, "" when the manifest names none.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                Object channel = metaData.get("CHANNEL");
                if (channel != null) {
                    // toString covers meta-data stored as a number as well as a string; e.g. a
                    // numeric value 7 becomes "7".
                    return channel.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void requestAllFilesAccess(Activity activity) {
        // The all-files-access screens exist from Android 11 (R); earlier releases return without
        // action.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        // The package: URI opens the screen for this app only.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            // If the per-app screen cannot be started, the general screen is opened instead; an
            // exception from this second start reaches the caller.
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }
}
