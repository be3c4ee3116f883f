/*
 * Deletes one cloud storage object, blocking inside run until the delete task finishes. Success is
 * only logged, and a failure is printed and otherwise ignored, so callers get no signal either
 * way.
 */
package cn.welrara.baselib.service;

import android.util.Log;

import com.huawei.agconnect.cloud.storage.core.AGCStorageManagement;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

public class HuaweiStorageDeleteThread extends Thread{
    private final String cloudPath;
    private final AGCStorageManagement storageManagement;

    public HuaweiStorageDeleteThread(String cloudPath, AGCStorageManagement storageManagement) {
        this.cloudPath = cloudPath;
        Log.i("DeleteThread","cloudPath:"+cloudPath);
        this.storageManagement = storageManagement;
    }

    @Override
    public void run() {
        Task<Void> deleteTask = storageManagement.getStorageReference(cloudPath).delete();
        try {
            Tasks.await(deleteTask);
            Log.i("DeleteThread","云存储文件删除成功");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
