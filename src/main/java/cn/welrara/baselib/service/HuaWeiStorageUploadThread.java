/*
 * Runs a single upload of localPath to cloudPath off the caller's thread through
 * HuaweiStorageUtils.uploadFile. The result only reaches the log, so the starter is not told of
 * success and nothing retries.
 */
package cn.welrara.baselib.service;

import android.util.Log;

import com.huawei.agconnect.cloud.storage.core.AGCStorageManagement;

public class HuaWeiStorageUploadThread extends Thread {

    private final String cloudPath;

    private final String localPath;

    private final AGCStorageManagement storageManagement;

    public HuaWeiStorageUploadThread(String cloudPath, String localPath, AGCStorageManagement storageManagement) {
        this.cloudPath = cloudPath;
        this.localPath = localPath;
        this.storageManagement = storageManagement;
    }

    @Override
    public void run() {
        if (HuaweiStorageUtils.uploadFile(cloudPath, localPath, storageManagement)) {
            Log.i("StorageUploadThread", "文件上传成功");
        } else {
            Log.i("StorageUploadThread", "文件上次失败");
        }
    }
}
