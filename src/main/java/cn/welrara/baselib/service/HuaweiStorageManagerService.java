/*
 * Singleton that queues cloud storage work for the signed-in user on one background thread and
 * schedules sync checks through a main-looper Handler. init must run first, since uploadFile and
 * deleteCloudFiles use the executor without a null check, and release sets it back to null. A sync
 * check runs when message 9 reaches the handler: triggerDownload posts it at once, and each
 * EventBus message of type 5 reposts it five minutes later, replacing any pending one.
 * UsageRequest captures the user directory so that a size query can be checked against later
 * account changes.
 */
package cn.welrara.baselib.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.welrara.baselib.bean.EventBusMsg;
import cn.welrara.baselib.utils.BaseAppUtils;

import com.huawei.agconnect.cloud.storage.core.AGCStorageManagement;
import com.huawei.agconnect.cloud.storage.core.StorageReference;
import com.huawei.hmf.tasks.Tasks;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 功能描述: 管理文件上传到华为云存储中
 */
public class HuaweiStorageManagerService {

    private static final HuaweiStorageManagerService instance = new HuaweiStorageManagerService();
    private final String logTag = "CloudStorageService";
    private Handler handler;
    private AGCStorageManagement storageManagement;
    /**
     * Single-thread executor, so queued uploads and deletes run one at a time in submission order.
     */
    private ExecutorService executor;

    private HuaweiStorageManagerService() {
    }

    public static HuaweiStorageManagerService getInstance() {
        return instance;
    }

    public void checkStorageSync() {
        if (executor == null) {
            return;
        }

        if (handler == null) {
            return;
        }

        String userMd5Dir = BaseAppUtils.getUserMd5Dir();
        if (!TextUtils.isEmpty(userMd5Dir) && BaseAppUtils.isVipValid()) {
            // Queued only when a user directory exists and the VIP check passes; otherwise the
            // call does nothing.
            executor.execute(new CheckStorageUploadDownloadThread(storageManagement));
        }
    }

    public void deleteCloudFiles(String imagePath) {
        String userMd5Dir = BaseAppUtils.getUserMd5Dir();
        if (TextUtils.isEmpty(userMd5Dir)) {
            return;
        }
        File imageFile = new File(imagePath);
        String imageName = imageFile.getName();
        // Example: imagePath /x/IMG_1.jpg gives imageName IMG_1.jpg and objName IMG_1.obj. A name
        // with no dot makes lastIndexOf return -1 and substring throw.
        String objName = imageName.substring(0, imageName.lastIndexOf(".")) + ".obj";

        String cloudPhotoPath = "user_photo_1/" + userMd5Dir + "/" + imageName;
        String cloudObjPath = "user_obj_1/" + userMd5Dir + "/" + objName;
        // The executor calls run() on these thread objects rather than starting them as separate
        // threads. Four deletes are queued, covering the current and the older folder prefixes.
        executor.execute(new HuaweiStorageDeleteThread(cloudPhotoPath, storageManagement));
        executor.execute(new HuaweiStorageDeleteThread(cloudObjPath, storageManagement));

        String cloudPhotoPathOld = "user_photo/" + userMd5Dir + "/" + imageName;
        String cloudObjPathOld = "user_obj/" + userMd5Dir + "/" + objName;
        executor.execute(new HuaweiStorageDeleteThread(cloudPhotoPathOld, storageManagement));
        executor.execute(new HuaweiStorageDeleteThread(cloudObjPathOld, storageManagement));
    }

    public void release() {
        EventBus.getDefault().unregister(this);
        if (executor != null) {
            // shutdownNow drops queued tasks. Nulling the field lets a later init create a fresh
            // executor, while the handler is kept and reused.
            executor.shutdownNow();
            executor = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void triggerDownload() {
        Log.i(logTag, "正在下载用户文件");
        if (handler != null) {
            // Removing first keeps at most one sync message pending.
            handler.removeMessages(9);
            handler.sendEmptyMessage(9);
        }
    }

    public void init() {
        if (storageManagement == null) {
            storageManagement = AGCStorageManagement.getInstance();
        }
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    if (msg.what == 9) {
                        checkStorageSync();
                    }
                }
            };
        }

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        Log.i(logTag, "云存储初始化成功");
    }

    public void uploadFile(String cloudPath, String localPath) {
        executor.execute(new HuaWeiStorageUploadThread(cloudPath, localPath, storageManagement));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEventBusMsg(EventBusMsg msg) {
        if (msg.getMsgType() == 5) {
            if (handler != null) {
                handler.removeMessages(9);
                // 5 * 60 * 1000 ms is five minutes. Each new event pushes the check back again, so
                // a burst of events yields one check five minutes after the last.
                handler.sendEmptyMessageDelayed(9, 5 * 60 * 1000);
            }
        }
    }

    public UsageRequest createUsageRequest(Context context) {
        // Falls back to the SDK instance when init has not run yet.
        return new UsageRequest(BaseAppUtils.getUserMd5Dir(),
                storageManagement != null ? storageManagement : AGCStorageManagement.getInstance());
    }

    /**
     * One query of the cloud storage used by the signed-in user; it goes stale when the user changes.
     */
    public static final class UsageRequest {
        private final String userMd5Dir;
        private final AGCStorageManagement storageManagement;

        UsageRequest(String userMd5Dir, AGCStorageManagement storageManagement) {
            this.userMd5Dir = userMd5Dir;
            this.storageManagement = storageManagement;
        }

        public boolean isValid() {
            // Returns false once the signed-in user's directory differs from the one captured at
            // creation, so a result from fetchUsage can be discarded.
            return TextUtils.equals(userMd5Dir, BaseAppUtils.getUserMd5Dir());
        }

        public boolean isAvailable() {
            return !TextUtils.isEmpty(userMd5Dir) && BaseAppUtils.isVipValid();
        }

        /**
         * Sums the sizes of the files listed directly under each of the four user folders. It
         * awaits one listing per folder and one metadata request per file, in turn. Any failed
         * request throws out of the method, and no partial total is returned.
         */
        public long fetchUsage() throws Exception {
            long usedBytes = 0;
            for (String prefix : new String[]{"user_photo_1/", "user_obj_1/", "user_photo/", "user_obj/"}) {
                StorageReference folder = storageManagement.getStorageReference(prefix + userMd5Dir + "/");
                List<StorageReference> files = Tasks.await(folder.listAll()).getFileList();
                if (files == null) {
                    continue;
                }
                for (StorageReference file : files) {
                    usedBytes += Tasks.await(file.getFileMetadata()).getSize();
                }
            }
            return usedBytes;
        }
    }
}
