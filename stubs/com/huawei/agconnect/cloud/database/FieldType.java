// Stand-in for com.huawei.agconnect.cloud.database.FieldType (AppGallery Connect Cloud DB, not served).
package com.huawei.agconnect.cloud.database;

public enum FieldType {
    OBJECT_FIELD_TYPE_BYTE(1),
    OBJECT_FIELD_TYPE_SHORT(2),
    OBJECT_FIELD_TYPE_INT(3),
    OBJECT_FIELD_TYPE_LONG(4),
    OBJECT_FIELD_TYPE_FLOAT(5),
    OBJECT_FIELD_TYPE_DOUBLE(6),
    OBJECT_FIELD_TYPE_BOOLEAN(7),
    OBJECT_FIELD_TYPE_STRING(8),
    OBJECT_FIELD_TYPE_TEXT(9),
    OBJECT_FIELD_TYPE_DATE(10),
    OBJECT_FIELD_TYPE_BYTE_ARRAY(11);

    private final int value;

    FieldType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
