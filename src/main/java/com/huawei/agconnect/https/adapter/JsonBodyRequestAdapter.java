/*
 * Turns a request object into an OkHttp JSON request body. `adapter` walks the object's class
 * chain, starting at its own class, looking for the first field annotated with `Body`.
 * `encodeField` makes that field readable, reads its value and serialises it with
 * `JSONEncodeUtil`. If no annotated field is found, or its value is null, the body is the empty
 * JSON object "{}". Reflection and JSON failures are rethrown as `IOException`, so callers handle
 * a single failure type.
 */
package com.huawei.agconnect.https.adapter;

import com.huawei.agconnect.https.Adapter;
import com.huawei.agconnect.https.annotation.Body;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;

@SuppressWarnings("rawtypes")
public class JsonBodyRequestAdapter<Request> implements Adapter<Request, RequestBody> {
    /**
     * Content type of every body this adapter creates: JSON with an explicit UTF-8 charset.
     */
    public static final MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=UTF-8");

    @Override
    public RequestBody adapter(Request request) throws IOException {
        String jsonValue = null;
        try {
            Class clazz = request.getClass();
            boolean isBodySet = false;
            // Checks the subclass fields before the superclass fields, so an annotated field in a
            // subclass wins over one in a parent class.
            do {
                Field[] fields = clazz.getDeclaredFields();
                if (fields.length > 0) {
                    for (final Field field : fields) {
                        if (field.isAnnotationPresent(Body.class)) {
                            isBodySet = true;
                            jsonValue = encodeField(field, request);
                            // Only the first annotated field counts; later annotated fields in the
                            // same class are ignored.
                            break;
                        }
                    }

                    if (isBodySet) {
                        break;
                    }
                }
                // Stops before scanning `Object`, which declares no `Body` field.
                clazz = clazz.getSuperclass();
            } while (clazz != Object.class);
        } catch (IllegalAccessException e) {
            throw new IOException("catch IllegalAccessException:" + e.getMessage());
        } catch (JSONException e) {
            throw new IOException("catch JSONException:" + e.getMessage());
        }

        // Both "no annotated field" and "annotated field is null" leave `jsonValue` null, and both
        // end up as "{}".
        return RequestBody.create(MEDIA_TYPE_JSON, jsonValue == null ? "{}" : jsonValue);
    }

    public final String encodeField(Field field, Request requestInstance) throws IllegalAccessException, JSONException {
        // Private or protected fields are made accessible inside a privileged block before being
        // read.
        if (!field.isAccessible()) {
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    field.setAccessible(true);
                    return null;
                }
            });
        }
        Object fieldJsonValue = field.get(requestInstance);
        // A null field value yields null, and `adapter` turns that into "{}".
        if (fieldJsonValue == null) {
            return null;
        }
        return new JSONEncodeUtil(false).toJson(fieldJsonValue);
    }
}
