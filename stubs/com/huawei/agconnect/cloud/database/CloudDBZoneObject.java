// Stand-in for com.huawei.agconnect.cloud.database.CloudDBZoneObject (AppGallery Connect Cloud DB, not served): base of the app's object types.
package com.huawei.agconnect.cloud.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class CloudDBZoneObject {
    private final Class<? extends CloudDBZoneObject> entityClass;

    protected CloudDBZoneObject(Class<? extends CloudDBZoneObject> entityClass) {
        this.entityClass = entityClass;
    }

    <T extends CloudDBZoneObject> void checkStringFieldValid(T object) {
        for (Field field : object.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            try {
                Object value = field.get(object);
                if (value instanceof String) {
                    QueryUtils.checkStringValid((String) value);
                } else if (value instanceof Text) {
                    QueryUtils.checkStringValid(((Text) value).get());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Get input query object field value failed.");
            }
        }
    }
}
