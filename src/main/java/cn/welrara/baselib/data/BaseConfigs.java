/*
 * Shared permission-name arrays: storage read and write, camera plus both storage permissions, and
 * the set treated as required.
 */
package cn.welrara.baselib.data;

import android.Manifest;

public class BaseConfigs {
    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Same array object as STORAGE_PERMISSIONS, so a write to one element shows in both.
     */
    public static final String[] REQUIRED_PERMISSIONS = STORAGE_PERMISSIONS;

    private BaseConfigs() {
    }
}
