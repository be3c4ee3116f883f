// Stand-in for com.huawei.agconnect.cloud.storage.core.UploadTask (AppGallery Connect cloud storage, not served).
package com.huawei.agconnect.cloud.storage.core;

public class UploadTask extends StorageTask<UploadTask.UploadResult> {
    public class UploadResult {
        public StorageTask<?> getTask() {
            return UploadTask.this;
        }
    }
}
