// Stand-in for com.huawei.agconnect.cloud.database.QueryUtils (AppGallery Connect Cloud DB internals, not served): argument checks and Java-type mapping.
package com.huawei.agconnect.cloud.database;

import java.util.Date;

import org.json.JSONArray;

final class QueryUtils {
    private QueryUtils() {
    }

    static void checkNotNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    static void checkNotEmpty(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Value must not be empty.");
        }
    }

    static void checkStringValid(String value) {
        if (value != null && value.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException("String value must not contain the NUL character.");
        }
    }

    static JSONArray toTimestamps(Date[] dates) {
        JSONArray array = new JSONArray();
        for (Date date : dates) {
            checkNotNull(date, "Values must not contain null.");
            array.put(date.getTime());
        }
        return array;
    }

    static FieldType toFieldType(String genericType) {
        switch (genericType) {
            case "byte":
            case "class java.lang.Byte":
                return FieldType.OBJECT_FIELD_TYPE_BYTE;
            case "short":
            case "class java.lang.Short":
                return FieldType.OBJECT_FIELD_TYPE_SHORT;
            case "int":
            case "class java.lang.Integer":
                return FieldType.OBJECT_FIELD_TYPE_INT;
            case "long":
            case "class java.lang.Long":
                return FieldType.OBJECT_FIELD_TYPE_LONG;
            case "float":
            case "class java.lang.Float":
                return FieldType.OBJECT_FIELD_TYPE_FLOAT;
            case "double":
            case "class java.lang.Double":
                return FieldType.OBJECT_FIELD_TYPE_DOUBLE;
            case "boolean":
            case "class java.lang.Boolean":
                return FieldType.OBJECT_FIELD_TYPE_BOOLEAN;
            case "class java.lang.String":
                return FieldType.OBJECT_FIELD_TYPE_STRING;
            case "class com.huawei.agconnect.cloud.database.Text":
                return FieldType.OBJECT_FIELD_TYPE_TEXT;
            case "class java.util.Date":
                return FieldType.OBJECT_FIELD_TYPE_DATE;
            case "class [B":
            case "class [Ljava.lang.Byte;":
                return FieldType.OBJECT_FIELD_TYPE_BYTE_ARRAY;
            default:
                throw new IllegalArgumentException("Unsupported field type: " + genericType);
        }
    }
}
