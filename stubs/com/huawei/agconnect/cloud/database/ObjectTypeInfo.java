// Stand-in for com.huawei.agconnect.cloud.database.ObjectTypeInfo (AppGallery Connect Cloud DB, not served).
package com.huawei.agconnect.cloud.database;

import java.util.ArrayList;
import java.util.List;

public class ObjectTypeInfo {
    private int formatVersion;
    private int objectTypeVersion;
    private List<Class<? extends CloudDBZoneObject>> objectTypes = new ArrayList<>();

    public void setFormatVersion(int formatVersion) {
        this.formatVersion = formatVersion;
    }

    public void setObjectTypeVersion(int objectTypeVersion) {
        this.objectTypeVersion = objectTypeVersion;
    }

    public void setObjectTypes(List<Class<? extends CloudDBZoneObject>> objectTypes) {
        this.objectTypes = objectTypes;
    }

    List<Class<? extends CloudDBZoneObject>> getObjectTypes() {
        return objectTypes;
    }
}
