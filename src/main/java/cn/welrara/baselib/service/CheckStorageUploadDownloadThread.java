/*
 * Runs one cloud sync pass on its own thread. It skips the pass if the last sync was under a
 * minute ago or the user directory name is empty. Otherwise, while VIP is valid, it uploads each
 * top-level file of that directory, then downloads cloud files and records the sync time. Each
 * early return and the normal end post EventBusMsg(5).
 */
package cn.welrara.baselib.service;

import android.Manifest;
import android.text.TextUtils;
import android.util.Log;

import cn.welrara.baselib.bean.EventBusMsg;
import cn.welrara.baselib.utils.BaseAppUtils;

import com.huawei.agconnect.cloud.storage.core.AGCStorageManagement;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.xutils.x;

import pub.devrel.easypermissions.EasyPermissions;

public class CheckStorageUploadDownloadThread extends Thread {

    private final AGCStorageManagement storageManagement;

    public CheckStorageUploadDownloadThread(AGCStorageManagement storageManagement) {
        this.storageManagement = storageManagement;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        long last = SharedPreferenceService.getLastCloudSyncTime();

        //不是-1，且间隔小于1分钟
        if (last != -1 && Math.abs(now - last) < 60 * 1000) {
            EventBus.getDefault().post(new EventBusMsg(5));
            return;
        }

        String cloudDir = BaseAppUtils.getUserMd5Dir();
        if (TextUtils.isEmpty(cloudDir)) {
            EventBus.getDefault().post(new EventBusMsg(5));
            return;
        }

        // A missing read or write permission returns before any download and leaves the sync time
        // unchanged, so the next run tries again.
        try {
            //先上传
            if (!EasyPermissions.hasPermissions(x.app(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Log.i("CheckUploadThread", "应用没有读取外部存储权限");
                EventBus.getDefault().post(new EventBusMsg(5));
                return;
            }

            if (!EasyPermissions.hasPermissions(x.app(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.i("CheckUploadThread", "应用没有写外部存储权限");
                EventBus.getDefault().post(new EventBusMsg(5));
                return;
            }

            File baseDir = new File(BaseAppUtils.getBaseDir(), cloudDir);
            File[] files = baseDir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    //vip期间才会备份，过期没会员不再备份
                    if (BaseAppUtils.isVipValid() && file.isFile()) {
                        // For example, cloudDir abc and file a.png give user_photo_1/abc/a.png.
                        HuaweiStorageUtils.uploadFile("user_photo_1/" + cloudDir + "/" + file.getName(), file.getPath(), storageManagement);
                    }
                }
            }

        } catch (Exception e) {
            // An exception ends the upload loop but still falls through to the download and the
            // sync-time update.
            e.printStackTrace();
        }
        HuaweiStorageUtils.downloadCloudFiles(storageManagement);
        SharedPreferenceService.setLastCloudSyncTime(System.currentTimeMillis());
        EventBus.getDefault().post(new EventBusMsg(5));
    }
}
