// Stand-in for com.huawei.agconnect.cloud.storage.core.FileMetadata (AppGallery Connect cloud storage, not served).
package com.huawei.agconnect.cloud.storage.core;

import java.util.HashMap;
import java.util.Map;

public class FileMetadata {
    private Map<String, String> customMetadata = new HashMap<>();
    private long size;

    public long getSize() {
        return size;
    }

    void setSize(long size) {
        this.size = size;
    }

    public Map<String, String> getCustomMetadata() {
        return customMetadata;
    }

    public void setCustomMetadata(Map<String, String> customMetadata) {
        this.customMetadata = customMetadata == null ? new HashMap<String, String>() : new HashMap<>(customMetadata);
    }
}
