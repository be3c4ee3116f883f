/*
 * Checks runtime permissions through EasyPermissions and starts a request when any are missing.
 * The two shorter methods fall through to the rationale variant with a default prompt. A true
 * return means every listed permission is already granted.
 */
package cn.welrara.baselib.utils;

import android.app.Activity;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionUtils {

    public static boolean ensurePermissionsWithRationale(Activity activity, String[] permission, int requestCode, String rationale) {

        // 检查是否已经有权限
        if (EasyPermissions.hasPermissions(activity, permission)) {
            return true; // 有权限，直接继续
        } else {
            // 没有权限时带着 rationale 发起请求
            EasyPermissions.requestPermissions(activity, rationale, requestCode, permission);
            // False does not mean denied: a request was launched, and its result arrives later in
            // the activity's permission callback under requestCode.
            return false;
        }
    }


    public static boolean ensurePermissions(Activity activity, String[] permission, int requestCode) {
        return ensurePermissionsWithRationale(activity,permission,requestCode,"需要相关权限");
    }


    /**
     * 拿权限
     *
     * @param activity
     * @param permissions 权限列表
     * @param requestCode 权限请求code
     * @return 当前权限列表的状态
     */
    public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        return ensurePermissions(activity,permissions,requestCode);
    }
}
