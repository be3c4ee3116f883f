// Stand-in for com.huawei.agconnect.cloud.database.CloudDBZoneObjectList (AppGallery Connect Cloud DB, not served): iterates a query's objects.
package com.huawei.agconnect.cloud.database;

import com.huawei.agconnect.cloud.database.exceptions.AGConnectCloudDBException;

import java.util.List;

public class CloudDBZoneObjectList<T extends CloudDBZoneObject> {
    private final List<T> objects;
    private int position;
    private boolean released;

    CloudDBZoneObjectList(List<T> objects) {
        this.objects = objects;
    }

    public boolean hasNext() {
        return !released && position < objects.size();
    }

    public T next() throws AGConnectCloudDBException {
        if (released) {
            throw new AGConnectCloudDBException("The snapshot has been released.", 1);
        }
        if (position >= objects.size()) {
            throw new AGConnectCloudDBException("No more objects.", 2);
        }
        return objects.get(position++);
    }

    void release() {
        released = true;
    }
}
