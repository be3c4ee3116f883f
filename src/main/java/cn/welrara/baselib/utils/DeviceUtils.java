/*
 * Static device and environment checks: manufacturer and model tests, screen size class,
 * distribution channel, UI language, screen pixels, the secure device id, a file-delete capability
 * check, and a PhoneInfo summary. Manufacturer and channel tests compare case-insensitively;
 * helpers without a Context parameter use x.app().
 */
package cn.welrara.baselib.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import cn.welrara.baselib.bean.PhoneInfo;

import java.util.Locale;

import org.xutils.x;

public class DeviceUtils {

    private DeviceUtils() {
    }

    public static boolean isHuaweiDevice() {
        // Two manufacturer strings are treated as one family here.
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) || "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isXiaomiDevice() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Huawei e-ink tablets (MatePad Paper, models HMW-*).
     */
    public static boolean isPaperDevice() {
        // Upper-casing with Locale.ROOT keeps the prefix test independent of the device locale; a
        // null MODEL gives false.
        return isHuaweiDevice() && Build.MODEL != null && Build.MODEL.toUpperCase(Locale.ROOT).startsWith("HMW");
    }

    public static boolean isTablet() {
        // Masks out the size bits of screenLayout; LARGE and the higher XLARGE both count as
        // tablet.
        int size = x.app().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isHuaweiChannel() {
        // PackageUtils.getChannel gives "" when no CHANNEL meta-data exists, so both channel
        // checks are then false.
        return "huawei".equalsIgnoreCase(PackageUtils.getChannel(x.app()));
    }

    public static boolean isXiaomiChannel() {
        return "xiaomi".equalsIgnoreCase(PackageUtils.getChannel(x.app()));
    }

    public static boolean isChineseLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Only the language code is compared, so any zh region or script passes.
        return locale != null && "zh".equals(locale.getLanguage());
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static String getDeviceId() {
        String id = Settings.Secure.getString(x.app().getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID becomes "", so callers and PhoneInfo never receive null from here.
        return id == null ? "" : id;
    }

    /**
     * Saved pictures can be deleted as plain files only up to Android 9 and with the storage write
     * permission; from Android 10 the public folders are reached through MediaStore.
     */
    public static boolean isDeleteSupported(Context context) {
        // The SDK check comes first, so newer releases never reach the permission query; a null
        // context gives false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && context != null
                && context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static PhoneInfo getDeviceInfo(Context context) {
        // Passes id, brand, version name and the first supported ABI, which is the preferred one;
        // an empty ABI array gives "".
        return new PhoneInfo(getDeviceId(), Build.BRAND, PackageUtils.getVersionName(context),
                Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
    }
}
