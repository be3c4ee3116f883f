// Stand-in for com.huawei.agconnect.cloud.database.CloudDBZone (AppGallery Connect Cloud DB, not served): objects
// are kept in memory per zone and object type, keyed by primary key; executeQuery runs the JSON conditions that
// CloudDBZoneQuery builds (predicates, order by, pagination cursor, limit/offset).
package com.huawei.agconnect.cloud.database;

import com.huawei.agconnect.cloud.database.annotations.DefaultValue;
import com.huawei.agconnect.cloud.database.annotations.NotNull;
import com.huawei.agconnect.cloud.database.exceptions.AGConnectCloudDBException;
import com.huawei.hmf.tasks.Task;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudDBZone {
    private final CloudDBZoneConfig config;
    private final Set<Class<? extends CloudDBZoneObject>> objectTypes;
    private final Map<Class<?>, LinkedHashMap<List<Object>, CloudDBZoneObject>> tables;

    CloudDBZone(CloudDBZoneConfig config, Set<Class<? extends CloudDBZoneObject>> objectTypes,
                Map<Class<?>, LinkedHashMap<List<Object>, CloudDBZoneObject>> tables) {
        this.config = config;
        this.objectTypes = objectTypes;
        this.tables = tables;
    }

    /**
     * The policy argument is ignored and every query reads the in-memory rows, whereas the real
     * SDK uses it to choose between the local cache and the cloud; the task is already complete
     * when returned.
     */
    public <T extends CloudDBZoneObject> Task<CloudDBZoneSnapshot<T>> executeQuery(CloudDBZoneQuery<T> query,
            CloudDBZoneQuery.CloudDBZoneQueryPolicy policy) {
        Task<CloudDBZoneSnapshot<T>> task = new Task<>();
        try {
            query.generateQueryCondition();
            FetchRequest request = query.getFetchRequest();
            @SuppressWarnings("unchecked")
            Class<T> clazz = (Class<T>) request.getEntityClass();
            checkRegistered(clazz);
            JSONArray conditions = new JSONObject(request.getQueryCondition()).getJSONArray("queryConditions");
            task.setResult(new CloudDBZoneSnapshot<>(run(clazz, conditions)));
        } catch (AGConnectCloudDBException e) {
            task.setException(e);
        } catch (JSONException e) {
            task.setException(new AGConnectCloudDBException("Query failed: " + e.getMessage(), 3));
        } catch (RuntimeException e) {
            task.setException(new AGConnectCloudDBException("Query failed: " + e.getMessage(), 3));
        }
        return task;
    }

    public <T extends CloudDBZoneObject> Task<Integer> executeUpsert(T object) {
        return executeUpsert(Collections.singletonList(object));
    }

    public <T extends CloudDBZoneObject> Task<Integer> executeUpsert(List<T> objects) {
        Task<Integer> task = new Task<>();
        try {
            List<CloudDBZoneObject> copies = new ArrayList<>();
            for (T object : objects) {
                checkRegistered(object.getClass());
                CloudDBZoneObject copy = copyOf(object);
                applyFieldRules(copy);
                copies.add(copy);
            }
            synchronized (tables) {
                for (CloudDBZoneObject copy : copies) {
                    table(copy.getClass()).put(primaryKey(copy), copy);
                }
            }
            task.setResult(copies.size());
        } catch (AGConnectCloudDBException e) {
            task.setException(e);
        }
        return task;
    }

    public <T extends CloudDBZoneObject> Task<Void> executeDelete(T object) {
        return executeDelete(Collections.singletonList(object));
    }

    public <T extends CloudDBZoneObject> Task<Void> executeDelete(List<T> objects) {
        Task<Void> task = new Task<>();
        try {
            synchronized (tables) {
                for (T object : objects) {
                    checkRegistered(object.getClass());
                    table(object.getClass()).remove(primaryKey(object));
                }
            }
            task.setResult(null);
        } catch (AGConnectCloudDBException e) {
            task.setException(e);
        }
        return task;
    }

    private void checkRegistered(Class<?> clazz) throws AGConnectCloudDBException {
        boolean created;
        synchronized (objectTypes) {
            created = objectTypes.contains(clazz);
        }
        if (!created) {
            throw new AGConnectCloudDBException("Object type " + clazz.getSimpleName() + " is not created.", 4);
        }
    }

    private LinkedHashMap<List<Object>, CloudDBZoneObject> table(Class<?> clazz) {
        LinkedHashMap<List<Object>, CloudDBZoneObject> table = tables.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(clazz, table);
        }
        return table;
    }

    private static List<Object> primaryKey(CloudDBZoneObject object) throws AGConnectCloudDBException {
        List<Object> key = new ArrayList<>();
        for (String name : CloudDBZoneObjectUtils.getPrimaryKeys(object.getClass())) {
            Object value = read(CloudDBZoneObjectSchema.getFieldByName(name, object.getClass()), object);
            if (value == null) {
                throw new AGConnectCloudDBException("Primary key " + name + " must be set.", 5);
            }
            key.add(value);
        }
        return key;
    }

    private static void applyFieldRules(CloudDBZoneObject object) throws AGConnectCloudDBException {
        for (Field field : dataFields(object.getClass())) {
            if (read(field, object) != null) {
                continue;
            }
            DefaultValue defaultValue = field.getAnnotation(DefaultValue.class);
            if (defaultValue != null && (field.getType() == Boolean.class || field.getType() == boolean.class)) {
                write(field, object, defaultValue.booleanValue());
            } else if (field.isAnnotationPresent(NotNull.class)) {
                throw new AGConnectCloudDBException("Field " + field.getName() + " must not be null.", 6);
            }
        }
    }

    private static List<Field> dataFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Object read(Field field, Object object) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.setAccessible(true);
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CloudDBZoneObject> T copyOf(T object) throws AGConnectCloudDBException {
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            T copy = (T) constructor.newInstance();
            for (Field field : dataFields(object.getClass())) {
                if (!Modifier.isFinal(field.getModifiers())) {
                    Object value = read(field, object);
                    if (value instanceof Date) {
                        value = new Date(((Date) value).getTime());
                    } else if (value instanceof byte[]) {
                        value = ((byte[]) value).clone();
                    }
                    write(field, copy, value);
                }
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new AGConnectCloudDBException("Object type " + object.getClass().getSimpleName()
                    + " needs a no-argument constructor.", 7);
        }
    }

    private <T extends CloudDBZoneObject> List<T> run(Class<T> clazz, JSONArray conditions)
            throws JSONException, AGConnectCloudDBException {
        List<T> rows = new ArrayList<>();
        synchronized (tables) {
            LinkedHashMap<List<Object>, CloudDBZoneObject> table = tables.get(clazz);
            if (table != null) {
                for (CloudDBZoneObject object : table.values()) {
                    rows.add(clazz.cast(object));
                }
            }
        }
        final List<Field> orderFields = new ArrayList<>();
        final List<Boolean> ascending = new ArrayList<>();
        JSONObject cursor = null;
        JSONObject limit = null;
        List<JSONObject> predicates = new ArrayList<>();
        for (int i = 0; i < conditions.length(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            String type = condition.getString("conditionType");
            if (PredicateQueryType.ORDER_BY.getValue().equals(type)) {
                orderFields.add(field(clazz, condition));
                ascending.add(PredicateQueryType.ORDER_BY_ASC.getValue().equals(condition.getString("value")));
            } else if (PredicateQueryType.LIMIT_CONDITION.getValue().equals(type)) {
                limit = condition.getJSONObject("value");
            } else if (PaginateQueryType.fromValue(type) != null) {
                cursor = condition;
            } else if (AggregateQueryType.isAggregate(type)) {
                continue;
            } else {
                predicates.add(condition);
            }
        }
        List<T> matched = new ArrayList<>();
        for (T row : rows) {
            boolean keep = true;
            for (JSONObject predicate : predicates) {
                if (!matches(row, field(clazz, predicate), predicate)) {
                    keep = false;
                    break;
                }
            }
            if (keep && cursor != null) {
                keep = afterCursor(row, orderFields, ascending, cursor);
            }
            if (keep) {
                matched.add(copyOf(row));
            }
        }
        if (!orderFields.isEmpty()) {
            Collections.sort(matched, new Comparator<T>() {
                @Override
                public int compare(T a, T b) {
                    for (int i = 0; i < orderFields.size(); i++) {
                        int c = compareValues(normalize(read(orderFields.get(i), a)),
                                normalize(read(orderFields.get(i), b)));
                        if (c != 0) {
                            return ascending.get(i) ? c : -c;
                        }
                    }
                    return 0;
                }
            });
        }
        if (limit != null) {
            int offset = Math.max(0, limit.optInt("offset", 0));
            int number = limit.getInt("number");
            int from = Math.min(offset, matched.size());
            int to = Math.min(matched.size(), from + number);
            matched = new ArrayList<>(matched.subList(from, to));
        }
        return matched;
    }

    private static Field field(Class<?> clazz, JSONObject condition) throws JSONException {
        return CloudDBZoneObjectSchema.getFieldByName(condition.getString("fieldName").split("#")[0], clazz);
    }

    private static boolean afterCursor(Object row, List<Field> orderFields, List<Boolean> ascending,
                                       JSONObject cursor) throws JSONException {
        JSONArray values = cursor.getJSONArray("value");
        int c = 0;
        for (int i = 0; i < orderFields.size() && i < values.length() && c == 0; i++) {
            c = compareValues(normalize(read(orderFields.get(i), row)), normalize(values.get(i)));
        }
        boolean asc = ascending.isEmpty() || ascending.get(0);
        if (!asc) {
            c = -c;
        }
        switch (PaginateQueryType.fromValue(cursor.getString("conditionType"))) {
            case START_AT:
                return c >= 0;
            case START_AFTER:
                return c > 0;
            case END_AT:
                return c <= 0;
            case END_BEFORE:
                return c < 0;
            default:
                return true;
        }
    }

    private static boolean matches(Object row, Field field, JSONObject condition) throws JSONException {
        Object actual = normalize(read(field, row));
        PredicateQueryType type = PredicateQueryType.fromValue(condition.getString("conditionType"));
        if (type == null) {
            throw new IllegalArgumentException("Unsupported condition " + condition.getString("conditionType"));
        }
        if (type == PredicateQueryType.IS_NULL) {
            return actual == null;
        }
        if (type == PredicateQueryType.IS_NOT_NULL) {
            return actual != null;
        }
        if (actual == null) {
            return false;
        }
        Object expected = normalize(condition.get("value"));
        switch (type) {
            case EQUAL_TO:
                return compareValues(actual, expected) == 0;
            case NOT_EQUAL_TO:
                return compareValues(actual, expected) != 0;
            case GREATER_THAN:
                return compareValues(actual, expected) > 0;
            case GREATER_THAN_OR_EQUAL_TO:
                return compareValues(actual, expected) >= 0;
            case LESS_THAN:
                return compareValues(actual, expected) < 0;
            case LESS_THAN_OR_EQUAL_TO:
                return compareValues(actual, expected) <= 0;
            case BEGINS_WITH:
                return String.valueOf(actual).startsWith(String.valueOf(expected));
            case ENDS_WITH:
                return String.valueOf(actual).endsWith(String.valueOf(expected));
            case CONTAINS:
                return String.valueOf(actual).contains(String.valueOf(expected));
            case IN:
                JSONArray array = (JSONArray) condition.get("value");
                for (int i = 0; i < array.length(); i++) {
                    if (compareValues(actual, normalize(array.get(i))) == 0) {
                        return true;
                    }
                }
                return false;
            default:
                throw new IllegalArgumentException("Unsupported condition " + type.getValue());
        }
    }

    private static Object normalize(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Text) {
            return ((Text) value).get();
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (isIntegral(a) && isIntegral(b)) {
                return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean isIntegral(Object n) {
        return n instanceof Byte || n instanceof Short || n instanceof Integer || n instanceof Long;
    }
}
