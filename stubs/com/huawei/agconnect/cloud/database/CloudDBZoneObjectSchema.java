// Stand-in for com.huawei.agconnect.cloud.database.CloudDBZoneObjectSchema (AppGallery Connect Cloud DB internals, not served).
package com.huawei.agconnect.cloud.database;

import java.lang.reflect.Field;

final class CloudDBZoneObjectSchema {
    private CloudDBZoneObjectSchema() {
    }

    static Field getFieldByName(String name, Class<?> clazz) {
        try {
            return clazz.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("The field name is null or does not exist.");
        }
    }
}
