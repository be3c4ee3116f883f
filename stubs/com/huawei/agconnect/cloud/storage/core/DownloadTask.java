// Stand-in for com.huawei.agconnect.cloud.storage.core.DownloadTask (AppGallery Connect cloud storage, not served).
package com.huawei.agconnect.cloud.storage.core;

public class DownloadTask extends StorageTask<DownloadTask.DownloadResult> {
    public class DownloadResult {
        public StorageTask<?> getTask() {
            return DownloadTask.this;
        }
    }
}
