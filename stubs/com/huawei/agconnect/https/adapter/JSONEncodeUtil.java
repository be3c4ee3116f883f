// Stand-in for com.huawei.agconnect.https.adapter.JSONEncodeUtil (AppGallery Connect https, not served):
// encodes a value to JSON, objects field by field (static and transient fields left out).
package com.huawei.agconnect.https.adapter;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONEncodeUtil {
    private final boolean includeNulls;

    public JSONEncodeUtil(boolean includeNulls) {
        this.includeNulls = includeNulls;
    }

    public String toJson(Object value) throws JSONException, IllegalAccessException {
        Object encoded = encode(value);
        return encoded instanceof String ? JSONObject.quote((String) encoded) : String.valueOf(encoded);
    }

    private Object encode(Object value) throws JSONException, IllegalAccessException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != null || includeNulls) {
                    object.put(String.valueOf(entry.getKey()), encode(entry.getValue()));
                }
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(encode(item));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(encode(Array.get(value, i)));
            }
            return array;
        }
        JSONObject object = new JSONObject();
        for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                        || object.has(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                Object fieldValue = field.get(value);
                if (fieldValue != null || includeNulls) {
                    object.put(field.getName(), encode(fieldValue));
                }
            }
        }
        return object;
    }
}
