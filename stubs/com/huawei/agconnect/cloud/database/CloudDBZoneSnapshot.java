// Stand-in for com.huawei.agconnect.cloud.database.CloudDBZoneSnapshot (AppGallery Connect Cloud DB, not served).
package com.huawei.agconnect.cloud.database;

import java.util.List;

public class CloudDBZoneSnapshot<T extends CloudDBZoneObject> {
    private final CloudDBZoneObjectList<T> objects;

    CloudDBZoneSnapshot(List<T> objects) {
        this.objects = new CloudDBZoneObjectList<>(objects);
    }

    public CloudDBZoneObjectList<T> getSnapshotObjects() {
        return objects;
    }

    public void release() {
        objects.release();
    }
}
