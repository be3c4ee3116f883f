// Stand-in for com.huawei.agconnect.cloud.database.CloudDBZoneObjectUtils (AppGallery Connect Cloud DB internals, not served). The local store encrypts
// no field, so no field counts as encrypted.
package com.huawei.agconnect.cloud.database;

import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class CloudDBZoneObjectUtils {
    private CloudDBZoneObjectUtils() {
    }

    static List<String> getPrimaryKeys(Class<?> clazz) {
        PrimaryKeys keys = clazz.getAnnotation(PrimaryKeys.class);
        if (keys == null) {
            throw new IllegalArgumentException("The object type " + clazz.getSimpleName() + " has no primary key.");
        }
        return new ArrayList<>(Arrays.asList(keys.value()));
    }

    static boolean isEncrypted(Field field) {
        return false;
    }
}
