/*
 * Builds per-account storage paths and reads login and VIP state from SharedPreferenceService. A
 * logged-in account's id is hashed with Md5Utils into a folder name that is used under both the
 * base folder and the obj folder on external storage. getObjPath maps an image path to a .obj path
 * by checking which of those folders the image lies under, and hasObjFile and
 * getAlternateObjectPath build on it. The photo cache and drafts folders live under the app files
 * directory taken from xUtils' x.app().
 */
package cn.welrara.baselib.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.service.SharedPreferenceService;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.xutils.x;

public class BaseAppUtils {

    private BaseAppUtils() {

    }

    /**
     * Falls back to the shared base folder when no one is logged in or the hash is empty, and
     * creates the folder on first use without checking the mkdirs result.
     */
    public static File getUserDir() {
        File baseDir = getBaseDir();

        String md5Dir = getUserMd5Dir();
        if (!TextUtils.isEmpty(md5Dir)) {
            baseDir = new File(baseDir, md5Dir);
        }
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        return baseDir;
    }

    /**
     * Returns an empty string, never null from this method itself, when logged out or when no user
     * info is stored.
     */
    public static String getAccountId() {
        boolean login = SharedPreferenceService.isLogin();
        if (!login) {
            return "";
        }
        UserInfo userInfo = SharedPreferenceService.getUserInfo();
        if (userInfo == null) {
            return "";
        }
        return userInfo.getAccountId();
    }

    public static String getUserMd5Dir() {
        boolean login = SharedPreferenceService.isLogin();
        if (!login) {
            return "";
        }
        UserInfo userInfo = SharedPreferenceService.getUserInfo();
        if (userInfo != null) {
            String accountId = userInfo.getAccountId();
            if (!TextUtils.isEmpty(accountId)) {
                // The hash, not the raw account id, becomes the folder name; an empty id or empty
                // hash gives "".
                String accountMd5 = Md5Utils.getMd5(accountId);
                if (!TextUtils.isEmpty(accountMd5)) {
                    return accountMd5;
                }
            }
        }
        return "";
    }

    public static File getPhotoCacheDir() {
        // Only builds the File object; unlike getUserDir, it creates nothing on disk.
        return new File(x.app().getFilesDir() + "/draw_photo_cache_img");
    }

    public static File getDraftsDir() {
        return new File(x.app().getFilesDir() + "/draw_photo_drafts");
    }
    public static File getObjDir() {
        return new File(Environment.getExternalStorageDirectory() + "/draw_photo_obj");
    }


    public static String getObjPath(String imagePath) {
        File baseDir = getBaseDir();
        String md5Dir = getUserMd5Dir();
        File md5File = null;
        File objDir = getObjDir();
        File objMd5File = null;
        if (!TextUtils.isEmpty(md5Dir)) {
            md5File = new File(baseDir, md5Dir);
            objMd5File = new File(objDir, md5Dir);
        }

        // The file name must contain a dot, and its extension is replaced, so pic.png gives
        // pic.obj.
        File file = new File(imagePath);
        String fileName = file.getName();
        int i = fileName.lastIndexOf(".");
        String objName = fileName.substring(0, i) + ".obj";
        String objPath = "";
        // The account folder is tested first because it lies inside the base folder and would also
        // pass the second test. With base /sdcard/drawphoto and hash h,
        // /sdcard/drawphoto/h/pic.png maps to <obj dir>/h/pic.obj, /sdcard/drawphoto/pic.png maps
        // to <obj dir>/pic.obj, and an image anywhere else yields "".
        if (md5File != null && imagePath.startsWith(md5File.getAbsolutePath())) {
            // md5 dir
            File objFile = new File(objMd5File, objName);
            objPath = objFile.getAbsolutePath();
        } else if (imagePath.startsWith(baseDir.getAbsolutePath())) {
            // cache dir
            File objFile = new File(objDir, objName);
            objPath = objFile.getAbsolutePath();
        }
        return objPath;
    }

    public static File getBaseDir() {
        return new File(Environment.getExternalStorageDirectory() + "/drawphoto");
    }

    /**
     * Maps a product id to a duration code, and unknown ids, null included, fall back to 3, the
     * same as vip_one_month. The codes don't follow product length: the yearly id gives 2 and the
     * daily id gives 4.
     */
    public static int getVipDuration(String productId) {
        int duration = 3;
        if ("vip_one_month".equals(productId)) {
            duration = 3;
        } else if ("vip_one_year".equals(productId)) {
            duration = 2;
        } else if ("vip_perament2".equals(productId)) {
            duration = 1;
        } else if ("vip_one_day".equals(productId)) {
            duration = 4;
        }
        return duration;
    }

    /**
     * False both when the image lies outside the known folders and when the mapped .obj file does
     * not exist.
     */
    public static boolean hasObjFile(String imagePath) {
        boolean hasObj = false;
        String objPath = getObjPath(imagePath);
        if (TextUtils.isEmpty(objPath)) {
            return false;
        }
        File file = new File(objPath);
        if (file.exists()) {
            hasObj = true;
        }
        return hasObj;
    }

    public static boolean isVipValid() {
        boolean result = false;
        boolean login = SharedPreferenceService.isLogin();
        if (!login) {
            return false;
        }
        UserInfo userInfo = SharedPreferenceService.getUserInfo();
        if (!userInfo.isVIP()) {
            return false;
        }
        long vipOverTime = userInfo.getVipOverTime();
        // 永久
        if (vipOverTime == -1) {
            return true;
        }
        if (System.currentTimeMillis() < vipOverTime) {
            // 在有效期内
            result = true;
        }
        return result;
    }

    public static boolean isVip() {
        // Same result as isVipValid.
        return isVipValid();
    }

    public static boolean isCloudSyncPurchased() {
        // Both the login flag and the cloud-sync purchase flag must be set.
        return SharedPreferenceService.isLogin() && SharedPreferenceService.isBuyCloudSync();
    }

    /**
     * Encodes a value for the server as URL-safe Base64 of its UTF-8 bytes.
     */
    public static String encrypt(String value) {
        if (value == null) {
            return "";
        }
        // URL_SAFE uses '-' and '_' instead of '+' and '/', NO_WRAP keeps the output on one line,
        // and padding is kept, so "ab" encodes to "YWI=".
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * "pic.png" gives "pic.obj".
     */
    public static String toWorkFileName(String fileName) {
        return fileName.substring(0, fileName.lastIndexOf(".")) + ".obj";
    }

    /**
     * The obj path of an image in the obj folder itself, outside any account folder; "" when the
     * image has no obj path.
     */
    public static String getAlternateObjectPath(String imagePath) {
        // getObjPath serves only as a gate here, so this returns a path only for images under the
        // base folder, and the account folder never appears in it.
        if (TextUtils.isEmpty(getObjPath(imagePath))) {
            return "";
        }
        return new File(getObjDir(), toWorkFileName(new File(imagePath).getName())).getAbsolutePath();
    }

    public static String getInnerWorkFilePath(String imagePath) {
        // Only the file name is kept, so images with the same name in different folders map to the
        // same cache path.
        return new File(getPhotoCacheDir(), new File(imagePath).getName()).getAbsolutePath();
    }
}
