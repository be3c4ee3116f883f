// Stand-in for com.huawei.agconnect.cloud.database.DataValue (AppGallery Connect Cloud DB, not served). This local store keeps values in clear, so the
// "encrypted" form of a value is its plain string form.
package com.huawei.agconnect.cloud.database;

import java.util.Date;

final class DataValue {
    private final FieldType fieldType;
    private final Object value;

    DataValue(FieldType fieldType, Object value) {
        this.fieldType = fieldType;
        this.value = value;
    }

    String encryptedObject(String entityName, String fieldName) {
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        if (value instanceof Text) {
            return ((Text) value).get();
        }
        return String.valueOf(value);
    }
}
