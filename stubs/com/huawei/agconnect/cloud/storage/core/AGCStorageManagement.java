// Stand-in for com.huawei.agconnect.cloud.storage.core.AGCStorageManagement (AppGallery Connect cloud storage, not served): the bucket is a local folder,
// the system property agc.storage.root or else java.io.tmpdir/agc-storage.
package com.huawei.agconnect.cloud.storage.core;

import java.io.File;

public class AGCStorageManagement {
    private static AGCStorageManagement instance;

    private final File root;

    private AGCStorageManagement(File root) {
        this.root = root;
    }

    public static synchronized AGCStorageManagement getInstance() {
        if (instance == null) {
            String dir = System.getProperty("agc.storage.root");
            File root = dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "agc-storage");
            instance = new AGCStorageManagement(root);
        }
        return instance;
    }

    public StorageReference getStorageReference(String path) {
        return new StorageReference(root, path == null ? "" : path);
    }
}
