/*
 * Static helpers for app folders, channel and device checks, and the ad switch. The share, temp,
 * draft and layer folders are created when first requested, while the work folder is returned as
 * it is.
 */
package cn.vellelor.edu.paint.utils;

import android.content.Context;
import android.os.Environment;

import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PackageUtils;

import java.io.File;

import org.xutils.x;

public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * Creates the folder and any missing parents only when it is absent, and returns the same File
     * either way.
     */
    private static File ensureDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Saved works: the user folder, whose images BaseAppUtils.getObjPath pairs with their editable works.
     */
    public static File getWorkSaveDir() {
        return BaseAppUtils.getUserDir();
    }

    public static File getShareDir(Context context) {
        return ensureDir(new File(context.getCacheDir(), "share"));
    }

    /**
     * Share and temp both sit under the app cache folder, which the system may clear.
     */
    public static File getTempDir(Context context) {
        return ensureDir(new File(context.getCacheDir(), "temp"));
    }

    public static File getDraftDir() {
        return ensureDir(BaseAppUtils.getDraftsDir());
    }

    /**
     * Calls getDraftDir first, so the draft folder exists before its layers subfolder is made.
     */
    public static File getDraftLayerDir() {
        return ensureDir(new File(getDraftDir(), "layers"));
    }

    public static String getChannelName() {
        return PackageUtils.getChannel(x.app());
    }

    public static boolean isHuaweiMarket() {
        return DeviceUtils.isHuaweiChannel();
    }

    public static boolean isHuaweiLoginEnabled() {
        return DeviceUtils.isHuaweiDevice();
    }

    public static boolean isXiaomiLoginEnabled() {
        return DeviceUtils.isXiaomiDevice();
    }

    /**
     * Ads are off for VIP users and after the user closed them for good.
     */
    public static boolean isAdForbidden() {
        // Either condition alone forbids ads.
        return SharedPreferenceService.isAdClosed() || BaseAppUtils.isVip();
    }
}
