// Stand-in for com.huawei.agconnect.cloud.storage.core.ListResult (AppGallery Connect cloud storage, not served).
package com.huawei.agconnect.cloud.storage.core;

import java.util.List;

public class ListResult {
    private final List<StorageReference> fileList;

    ListResult(List<StorageReference> fileList) {
        this.fileList = fileList;
    }

    public List<StorageReference> getFileList() {
        return fileList;
    }
}
