package com.huawei.agconnect.cloud.database;

import android.util.Log;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Indicates the query condition of the {@link CloudDBZoneObject} type.
 * <p>
 * The supported query conditions include predicate, limitation, order by, and pagination query.
 *
 * @param <T> Indicates the subclass of CloudDBZoneObject model.
 */
public class CloudDBZoneQuery<T extends CloudDBZoneObject> {
    /**
     * Each predicate feeds two outputs. One is a local SQL fragment of " AND ..." clauses with "?"
     * placeholders, plus selection arguments in FetchRequest. The other is the JSON list
     * queryConditions sent as the cloud condition. Selection arguments must be added in the same
     * order as their "?" placeholders.
     */
    private static final String TAG = "CloudDBZoneQuery";

    /**
     * Passed by limit(int) so addLimitCondition leaves out the offset key. limit rejects negative
     * input, so this value never collides with a caller's offset.
     */
    private static final int INVALID_OFFSET = -1;

    /**
     * Serialises building the native request on the shared FetchRequest.
     */
    private final Object lock = new Object();

    private FetchRequest mFetchRequest;

    /**
     * Order-by fields in call order. Pagination extends the list with primary keys, and its order
     * fixes the column order of the cursor comparison and its arguments.
     */
    private final List<String> allOrderBys = new ArrayList<>();

    private boolean isSorted = false;

    private boolean isPaginate = false;

    private boolean hasLimit = false;

    /**
     * Entity primary keys. Pagination appends them as sort keys and rejects EqualTo on them.
     */
    private List<String> primaryKeys = new ArrayList<>();

    private Class<T> mClazz;

    private JSONArray queryConditions;

    private T paginateObject = null;

    private PaginateQueryType paginateType;

    /**
     * Direction of the most recent order-by. After supplementsOrderByFields it is the single
     * pagination direction.
     */
    private String paginateOrderByType = null;

    private CloudDBZoneQuery() {}

    private CloudDBZoneQuery(@NonNull FetchRequest fetchRequest, @NonNull Class<T> clazz) {
        mFetchRequest = fetchRequest;
        mClazz = clazz;
        queryConditions = new JSONArray();
        // Replaces the empty list from the field initializer.
        primaryKeys = CloudDBZoneObjectUtils.getPrimaryKeys(clazz);
    }

    /**
     * Create CloudDBZoneQuery query instance.
     *
     * @param clazz Indicates the entity class that inherits CloudDBZoneObject class.
     * @param <T>   Indicates the subclass of CloudDBZoneObject model.
     * @return query instance.
     */
    public static <T extends CloudDBZoneObject> CloudDBZoneQuery<T> where(@NonNull Class<T> clazz) {
        QueryUtils.checkNotNull(clazz, "Entity class must not be null.");
        FetchRequest fetchRequest = new FetchRequest(clazz.getSimpleName(), clazz);
        return new CloudDBZoneQuery<>(fetchRequest, clazz);
    }

    /**
     * Indicates that a field starts with a constant.
     *
     * @param field Indicates the field name of the query object.
     * @param value Indicates the constant.
     * @return query instance
     * @throws IllegalArgumentException If the field is not a member variable of the query object.
     */
    public CloudDBZoneQuery<T> beginsWith(@NonNull String field, @NonNull String value) {
        // Field existence is checked inside addQueryCondition, which runs before the SQL changes.
        // The field's type is not compared by this overload.
        QueryUtils.checkNotNull(value, "Value must not be null.");
        QueryUtils.checkNotEmpty(value);
        QueryUtils.checkStringValid(value);
        addQueryCondition(field, PredicateQueryType.BEGINS_WITH.getValue(),
            FieldType.OBJECT_FIELD_TYPE_STRING, value);
        StringBuilder sqlRequest = mFetchRequest.getSqlRequest().append(" AND ").append(field).append(" like ? ");
        mFetchRequest.setSqlRequest(sqlRequest);
        // The LIKE wildcard goes after the value, so "ab" is bound as "ab%".
        mFetchRequest.addSelectionArgs(value + "%");
        return this;
    }

    /**
     * Indicates that a field contains a constant.
     *
     * @param field Indicates the field name of the query object.
     * @param value Indicates the constant.
     * @return query instance
     * @throws IllegalArgumentException If the field is not a member variable of the query object.
     */
    public CloudDBZoneQuery<T> contains(@NonNull String field, @NonNull String value) {
        QueryUtils.checkNotNull(value, "Value must not be null.");
        QueryUtils.checkNotEmpty(value);
        QueryUtils.checkStringValid(value);
        addQueryCondition(field, PredicateQueryType.CONTAINS.getValue(),
            FieldType.OBJECT_FIELD_TYPE_STRING, value);
        StringBuilder sqlRequest = mFetchRequest.getSqlRequest().append(" AND ").append(field).append(" like ? ");
        mFetchRequest.setSqlRequest(sqlRequest);
        // "ab" is bound as "%ab%".
        mFetchRequest.addSelectionArgs("%" + value + "%");
        return this;
    }

    /**
     * Indicates that a field ends with a constant.
     *
     * @param field Indicates the field name of the query object.
     * @param value Indicates the constant.
     * @return query instance
     * @throws IllegalArgumentException If the field is not a member variable of the query object.
     */
    public CloudDBZoneQuery<T> endsWith(@NonNull String field, @NonNull String value) {
        QueryUtils.checkNotNull(value, "Value must not be null.");
        QueryUtils.checkNotEmpty(value);
        QueryUtils.checkStringValid(value);
        addQueryCondition(field, PredicateQueryType.ENDS_WITH.getValue(),
            FieldType.OBJECT_FIELD_TYPE_STRING, value);
        StringBuilder sqlRequest = mFetchRequest.getSqlRequest().append(" AND ").append(field).append(" like ? ");
        mFetchRequest.setSqlRequest(sqlRequest);
        // "ab" is bound as "%ab".
        mFetchRequest.addSelectionArgs("%" + value);
        return this;
    }

    /**
     * Sets the pagination query to end at the given object, inclusive.
     *
     * @param object Indicates the object of the query object.
     * @return query instance
     * @throws IllegalArgumentException If the object is null or has an invalid string field value.
     * @throws IllegalArgumentException If a pagination query is already set or limit has been set.
     */
    public CloudDBZoneQuery<T> endAt(T object) {
        updatePaginateInfo(object, PaginateQueryType.END_AT);
        return this;
    }

    /**
     * Sets the pagination query to end before the given object.
     *
     * @param object Indicates the object of the query object.
     * @return query instance
     * @throws IllegalArgumentException If the object is null or has an invalid string field value.
     * @throws IllegalArgumentException If a pagination query is already set or limit has been set.
     */
    public CloudDBZoneQuery<T> endBefore(T object) {
        updatePaginateInfo(object, PaginateQueryType.END_BEFORE);
        return this;
    }

    /**
     * Indicates that the record value of a field is equal to the input value.
     *
     * @param field Indicates the field name of the query object.
     * @param value Indicates the input value.
     * @return query instance
     * @throws IllegalArgumentException If the field is not a member variable of the query object.
     * @throws IllegalArgumentException If the field type mismatches the value type.
     */
    public CloudDBZoneQuery<T> equalTo(@NonNull String field, boolean value) {
        // Validation runs before any change, so an unknown field or a type mismatch leaves the
        // query as it was. The argument is added before fieldEqualTo appends its "?", matching
        // bind order.
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_BOOLEAN;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(field, PredicateQueryType.EQUAL_TO.getValue(), fieldType, value);
        return fieldEqualTo(field);
    }

    /**
     * Specifies that a field is greater than a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     * @throws IllegalArgumentException If the field is not a member variable of the query object.
     * @throws IllegalArgumentException If the field type mismatches the value type.
     */
    public CloudDBZoneQuery<T> greaterThan(@NonNull String field, byte c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_BYTE;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.GREATER_THAN.getValue(), fieldType, c);
        return fieldGreaterThan(field);
    }

    /**
     * Specifies that a field is greater than or equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     * @throws IllegalArgumentException If the field is not a member variable of the query object.
     * @throws IllegalArgumentException If the field type mismatches the value type.
     */
    public CloudDBZoneQuery<T> greaterThanOrEqualTo(@NonNull String field, byte c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_BYTE;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO.getValue(), fieldType, c);
        return fieldGreaterThanOrEqualTo(field);
    }

    /**
     * Check whether the input value exists in the input array.
     *
     * @param field  Indicates the field name of the query object.
     * @param values Indicates the input value.
     * @return query instance
     * @throws IllegalArgumentException If the field is not a member variable of the query object.
     * @throws IllegalArgumentException If the field type mismatches the value type.
     */
    public CloudDBZoneQuery<T> in(@NonNull String field, @NonNull Byte[] values) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_BYTE;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(values, "Values must not be null.");
        addQueryCondition(field, PredicateQueryType.IN.getValue(), fieldType, new JSONArray(Arrays.asList(values)));
        // The values are written directly into the IN list, so this overload adds no selection
        // arguments.
        return fieldIn(field, buildFetchString(values));
    }

    /**
     * Specifies that the record value of a field is not null.
     *
     * @param field Indicates the field name of the query object.
     * @return query instance
     * @throws IllegalArgumentException If the field is not a member variable of the query object.
     */
    public CloudDBZoneQuery<T> isNotNull(@NonNull String field) {
        checkFieldValidity(field);
        addQueryCondition(field, PredicateQueryType.IS_NOT_NULL.getValue());
        StringBuilder sqlRequest = mFetchRequest.getSqlRequest()
            .append(" AND ").append(field).append(" is not null ");
        mFetchRequest.setSqlRequest(sqlRequest);
        return this;
    }

    /**
     * Specifies that the record value of a field is null.
     *
     * @param field Indicates the field name of the query object.
     * @return query instance
     * @throws IllegalArgumentException If the field is not a member variable of the query object.
     */
    public CloudDBZoneQuery<T> isNull(@NonNull String field) {
        checkFieldValidity(field);
        addQueryCondition(field, PredicateQueryType.IS_NULL.getValue());
        StringBuilder sqlRequest = mFetchRequest.getSqlRequest()
            .append(" AND ").append(field).append(" is null ");
        mFetchRequest.setSqlRequest(sqlRequest);
        return this;
    }

    /**
     * Specifies that a field is less than a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     * @throws IllegalArgumentException If the field is not a member variable of the query object.
     * @throws IllegalArgumentException If the field type mismatches the value type.
     */
    public CloudDBZoneQuery<T> lessThan(@NonNull String field, byte c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_BYTE;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.LESS_THAN.getValue(), fieldType, c);
        return fieldLessThan(field);
    }

    /**
     * Specifies that a field is less than or equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     * @throws IllegalArgumentException If the field is not a member variable of the query object.
     * @throws IllegalArgumentException If the field type mismatches the value type.
     */
    public CloudDBZoneQuery<T> lessThanOrEqualTo(@NonNull String field, byte c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_BYTE;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.LESS_THAN_OR_EQUAL_TO.getValue(), fieldType, c);
        return fieldLessThanOrEqualTo(field);
    }

    /**
     * Specifies that the number of query results.
     *
     * @param limit Indicates the number of query results. The value must not be less than 0.
     * @return query instance
     * @throws IllegalArgumentException If the input value is less than 0.
     */
    public CloudDBZoneQuery<T> limit(int limit) {
        // Zero is accepted. Negative values throw before any state changes.
        if (limit < 0) {
            throw new IllegalArgumentException("Input Limit can not less than 0.");
        }
        // Once set, any later startAt, startAfter, endAt or endBefore throws.
        hasLimit = true;
        mFetchRequest.setLimit(" limit " + limit);
        // Clears an offset left by an earlier limit(int, int).
        mFetchRequest.setOffset("");
        addLimitCondition(limit, INVALID_OFFSET);
        return this;
    }

    /**
     * Indicates that the record value of a field is not equal to the input value.
     *
     * @param field Indicates the field name of the query object.
     * @param value Indicates the input value.
     * @return query instance
     * @throws IllegalArgumentException If the field is not a member variable of the query object.
     * @throws IllegalArgumentException If the field type mismatches the value type.
     */
    public CloudDBZoneQuery<T> notEqualTo(@NonNull String field, boolean value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_BOOLEAN;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(field, PredicateQueryType.NOT_EQUAL_TO.getValue(), fieldType, value);
        return fieldNotEqualTo(field);
    }

    /**
     * Sorts the query results in ascending order by the specified field.
     *
     * @param field Indicates the field name of the query object.
     * @return query instance
     * @throws IllegalArgumentException If the field is not a member variable of the query object.
     */
    public CloudDBZoneQuery<T> orderByAsc(@NonNull String field) {
        updateOrderByInfo(field, PredicateQueryType.ORDER_BY_ASC.getValue());
        return this;
    }

    /**
     * Sorts the query results in descending order by the specified field.
     *
     * @param field Indicates the field name of the query object.
     * @return query instance
     * @throws IllegalArgumentException If the field is not a member variable of the query object.
     */
    public CloudDBZoneQuery<T> orderByDesc(@NonNull String field) {
        updateOrderByInfo(field, PredicateQueryType.ORDER_BY_DESC.getValue());
        return this;
    }

    /**
     * Sets the pagination query to start after the given object.
     *
     * @param object Indicates the object of the query object.
     * @return query instance
     * @throws IllegalArgumentException If the object is null or has an invalid string field value.
     * @throws IllegalArgumentException If a pagination query is already set or limit has been set.
     */
    public CloudDBZoneQuery<T> startAfter(T object) {
        updatePaginateInfo(object, PaginateQueryType.START_AFTER);
        return this;
    }

    /**
     * Sets the pagination query to start at the given object, inclusive.
     *
     * @param object Indicates the object of the query object.
     * @return query instance
     * @throws IllegalArgumentException If the object is null or has an invalid string field value.
     * @throws IllegalArgumentException If a pagination query is already set or limit has been set.
     */
    public CloudDBZoneQuery<T> startAt(T object) {
        updatePaginateInfo(object, PaginateQueryType.START_AT);
        return this;
    }

    /**
     * Compares the type the declared field maps to with the overload's type. Java picks the
     * overload from the argument's static type, so equalTo("f", 5) uses the int version and throws
     * for a field that maps to LONG; pass 5L instead.
     */
    private void checkFieldValidity(String field, FieldType type) {
        Field mField = checkFieldValidity(field);
        String fieldType = mField.getGenericType().toString();
        if (QueryUtils.toFieldType(fieldType).getValue() != type.getValue()) {
            throw new IllegalArgumentException("The field type mismatches the value type.");
        }
    }

    /**
     * getDeclaredField sees only fields declared directly on mClazz, not inherited ones. A missing
     * field becomes an IllegalArgumentException.
     */
    private Field checkFieldValidity(String field) {
        QueryUtils.checkNotNull(field, "Field name must not be null.");
        Field mFiled;
        try {
            mFiled = mClazz.getDeclaredField(field);
            return mFiled;
        } catch (NoSuchFieldException ex) {
            throw new IllegalArgumentException("The field name is null or does not exist.");
        }
    }

    /**
     * Used for aggregates other than COUNT. Anything except the six numeric types throws.
     */
    private void checkNumericFieldTypeValidity(Field mField) {
        String fieldType = mField.getGenericType().toString();

        switch (QueryUtils.toFieldType(fieldType)) {
            case OBJECT_FIELD_TYPE_BYTE:
            case OBJECT_FIELD_TYPE_SHORT:
            case OBJECT_FIELD_TYPE_INT:
            case OBJECT_FIELD_TYPE_LONG:
            case OBJECT_FIELD_TYPE_FLOAT:
            case OBJECT_FIELD_TYPE_DOUBLE:
                break;
            default:
                throw new IllegalArgumentException("The field type is not numeric.");
        }
    }

    private CloudDBZoneQuery<T> fieldEqualTo(String field) {
        StringBuilder sqlRequest = mFetchRequest.getSqlRequest()
            .append(" AND ").append(field).append(" = ? ");
        mFetchRequest.setSqlRequest(sqlRequest);
        return this;
    }

    private CloudDBZoneQuery<T> fieldGreaterThan(String field) {
        StringBuilder sqlRequest = mFetchRequest.getSqlRequest()
            .append(" AND ").append(field).append(" > ? ");
        mFetchRequest.setSqlRequest(sqlRequest);
        return this;
    }

    private CloudDBZoneQuery<T> fieldGreaterThanOrEqualTo(String field) {
        StringBuilder sqlRequest = mFetchRequest.getSqlRequest()
            .append(" AND ").append(field).append(" >= ? ");
        mFetchRequest.setSqlRequest(sqlRequest);
        return this;
    }

    /**
     * Each element is unboxed with floatValue(), so a null element throws NullPointerException.
     * Each element adds one "?" and its argument in array order.
     */
    private CloudDBZoneQuery<T> fieldIn(String field, Float[] values) {
        StringBuilder sqlRequest = mFetchRequest.getSqlRequest();
        sqlRequest.append(" AND ");
        sqlRequest.append(field);
        sqlRequest.append(" IN ");
        sqlRequest.append(" ( ");
        int len = values.length;
        for (int i = 0; i < len; i++) {
            mFetchRequest.addSelectionArgs(values[i].floatValue());
            if (i < len - 1) {
                sqlRequest.append("? ,");
            } else {
                sqlRequest.append("? )");
            }
        }
        mFetchRequest.setSqlRequest(sqlRequest);
        return this;
    }

    /**
     * Binds each string to its own "?" in array order.
     */
    private CloudDBZoneQuery<T> fieldIn(String field, String[] values) {
        StringBuilder sqlRequest = mFetchRequest.getSqlRequest();
        sqlRequest.append(" AND ");
        sqlRequest.append(field);
        sqlRequest.append(" IN ");
        sqlRequest.append(" ( ");
        int len = values.length;
        for (int i = 0; i < len; i++) {
            mFetchRequest.addSelectionArgs(values[i]);
            if (i < len - 1) {
                sqlRequest.append("? ,");
            } else {
                sqlRequest.append("? )");
            }
        }
        mFetchRequest.setSqlRequest(sqlRequest);
        return this;
    }

    private CloudDBZoneQuery<T> fieldIn(String field, String values) {
        StringBuilder sqlRequest = mFetchRequest.getSqlRequest()
            .append(" AND ").append(field).append(" IN ").append(" ( ")
            .append(values).append(" )");
        mFetchRequest.setSqlRequest(sqlRequest);
        return this;
    }

    private CloudDBZoneQuery<T> fieldLessThan(String field) {
        StringBuilder sqlRequest = mFetchRequest.getSqlRequest()
            .append(" AND ").append(field).append(" < ? ");
        mFetchRequest.setSqlRequest(sqlRequest);
        return this;
    }

    private CloudDBZoneQuery<T> fieldLessThanOrEqualTo(String field) {
        StringBuilder sqlRequest = mFetchRequest.getSqlRequest()
            .append(" AND ").append(field).append(" <= ? ");
        mFetchRequest.setSqlRequest(sqlRequest);
        return this;
    }

    private CloudDBZoneQuery<T> fieldNotEqualTo(String field) {
        StringBuilder sqlRequest = mFetchRequest.getSqlRequest()
            .append(" AND ").append(field).append(" != ? ");
        mFetchRequest.setSqlRequest(sqlRequest);
        return this;
    }

    /**
     * Specifies that the query results are equal to a specified value.
     *
     * @param field Indicates the field name of the query object.
     * @param value Indicates the input value.
     * @return query instance
     * @throws IllegalArgumentException If the field is not a member variable of the query object.
     * @throws IllegalArgumentException If the field type mismatches the value type.
     */
    public CloudDBZoneQuery<T> equalTo(@NonNull String field, byte value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_BYTE;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(field, PredicateQueryType.EQUAL_TO.getValue(), fieldType, value);
        return fieldEqualTo(field);
    }

    /**
     * Sets the offset for the number of query results skipping.
     *
     * @param limit Indicates the number of query results. The value must not be less than 0.
     * @param skipped Indicates the offset for the number of query results skipping.
     *               The value must not be less than 0.
     * @return query instance
     * @throws IllegalArgumentException If the input limit or offset is less than 0.
     */
    public CloudDBZoneQuery<T> limit(int limit, int skipped) {
        // Both values must be non-negative, and zero is accepted for either.
        if (limit < 0 || skipped < 0) {
            throw new IllegalArgumentException("Input Limit and Offset can not less than 0.");
        }
        hasLimit = true;
        mFetchRequest.setLimit(" limit " + limit);
        // Example: limit(10, 20) produces " limit 10" and " offset 20".
        mFetchRequest.setOffset(" offset " + skipped);
        addLimitCondition(limit, skipped);
        return this;
    }

    /**
     * Indicates that a field begins with a constant.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the constant.
     * @return query instance
     */
    public CloudDBZoneQuery<T> beginsWith(@NonNull String field, @NonNull Text c) {
        // Unlike the String overload, an empty Text value is not rejected.
        QueryUtils.checkNotNull(c, "Value must not be null.");
        QueryUtils.checkStringValid(c.get());
        addQueryCondition(field, PredicateQueryType.BEGINS_WITH.getValue(),
            FieldType.OBJECT_FIELD_TYPE_STRING, c.get());
        StringBuilder sqlRequest = mFetchRequest.getSqlRequest()
            .append(" AND ").append(field).append(" like ? ");
        mFetchRequest.setSqlRequest(sqlRequest);
        mFetchRequest.addSelectionArgs(c.get() + "%");
        return this;
    }

    /**
     * Indicates that a field contains a constant.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the constant.
     * @return query instance
     */
    public CloudDBZoneQuery<T> contains(@NonNull String field, @NonNull Text c) {
        QueryUtils.checkNotNull(c, "Value must not be null.");
        QueryUtils.checkStringValid(c.get());
        addQueryCondition(field, PredicateQueryType.CONTAINS.getValue(),
            FieldType.OBJECT_FIELD_TYPE_TEXT, c.get());
        StringBuilder sqlRequest = mFetchRequest.getSqlRequest().append(" AND ").append(field).append(" like ? ");
        mFetchRequest.setSqlRequest(sqlRequest);
        mFetchRequest.addSelectionArgs("%" + c.get() + "%");
        return this;
    }

    /**
     * Indicates that a field ends with a constant.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the constant.
     * @return query instance
     */
    public CloudDBZoneQuery<T> endsWith(@NonNull String field, @NonNull Text c) {
        QueryUtils.checkNotNull(c, "Value must not be null.");
        QueryUtils.checkStringValid(c.get());
        addQueryCondition(field, PredicateQueryType.ENDS_WITH.getValue(),
            FieldType.OBJECT_FIELD_TYPE_STRING, c.get());
        StringBuilder sqlRequest = mFetchRequest.getSqlRequest().append(" AND ").append(field).append(" like ? ");
        mFetchRequest.setSqlRequest(sqlRequest);
        mFetchRequest.addSelectionArgs("%" + c.get());
        return this;
    }

    /**
     * Specifies that a field is equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> equalTo(@NonNull String field, short c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_SHORT;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.EQUAL_TO.getValue(), fieldType, c);
        return fieldEqualTo(field);
    }

    /**
     * Specifies that a field is greater than a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> greaterThan(@NonNull String field, int c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_INT;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.GREATER_THAN.getValue(), fieldType, c);
        return fieldGreaterThan(field);
    }

    /**
     * Specifies that a field is greater than or equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> greaterThanOrEqualTo(@NonNull String field, int c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_INT;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO.getValue(), fieldType, c);
        return fieldGreaterThanOrEqualTo(field);
    }

    /**
     * Specifies whether the input value exists in an array.
     *
     * @param field Indicates the field name of the query object.
     * @param value Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> in(@NonNull String field, @NonNull Short[] value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_SHORT;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(value, "Values must not be null.");
        addQueryCondition(field, PredicateQueryType.IN.getValue(), fieldType, new JSONArray(Arrays.asList(value)));
        return fieldIn(field, buildFetchString(value));
    }

    /**
     * Specifies that a field is less than a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> lessThan(@NonNull String field, int c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_INT;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.LESS_THAN.getValue(), fieldType, c);
        return fieldLessThan(field);
    }

    /**
     * Specifies that a field is less than or equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> lessThanOrEqualTo(@NonNull String field, int c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_INT;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.LESS_THAN_OR_EQUAL_TO.getValue(), fieldType, c);
        return fieldLessThanOrEqualTo(field);
    }

    /**
     * Specifies that a field is not equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> notEqualTo(@NonNull String field, short c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_SHORT;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.NOT_EQUAL_TO.getValue(), fieldType, c);
        return fieldNotEqualTo(field);
    }

    /**
     * Specifies that a field is equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param value Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> equalTo(@NonNull String field, int value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_INT;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(field, PredicateQueryType.EQUAL_TO.getValue(), fieldType, value);
        return fieldEqualTo(field);
    }

    /**
     * Specifies that a field is greater than a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> greaterThan(@NonNull String field, long c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_LONG;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.GREATER_THAN.getValue(), fieldType, c);
        return fieldGreaterThan(field);
    }

    /**
     * Specifies that a field is greater than or equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param value Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> greaterThanOrEqualTo(@NonNull String field, long value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_LONG;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(field, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO.getValue(), fieldType, value);
        return fieldGreaterThanOrEqualTo(field);
    }

    /**
     * Specifies whether the input value exists in an array.
     *
     * @param field  Indicates the field name of the query object.
     * @param values Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> in(@NonNull String field, @NonNull Integer[] values) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_INT;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(values, "Values must not be null.");
        addQueryCondition(field, PredicateQueryType.IN.getValue(), fieldType, new JSONArray(Arrays.asList(values)));
        return fieldIn(field, buildFetchString(values));
    }

    /**
     * Specifies that a field is less than a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> lessThan(@NonNull String field, long c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_LONG;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.LESS_THAN.getValue(), fieldType, c);
        return fieldLessThan(field);
    }

    /**
     * Specifies that a field is less than or equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param value Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> lessThanOrEqualTo(@NonNull String field, long value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_LONG;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(field, PredicateQueryType.LESS_THAN_OR_EQUAL_TO.getValue(), fieldType, value);
        return fieldLessThanOrEqualTo(field);
    }

    /**
     * Specifies that a field is not equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> notEqualTo(@NonNull String field, int c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_INT;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.NOT_EQUAL_TO.getValue(), fieldType, c);
        return fieldNotEqualTo(field);
    }

    /**
     * Specifies that a field is equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> equalTo(@NonNull String field, long c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_LONG;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.EQUAL_TO.getValue(), fieldType, c);
        return fieldEqualTo(field);
    }

    /**
     * Specifies that a field is greater than a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> greaterThan(@NonNull String field, double c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DOUBLE;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.GREATER_THAN.getValue(), fieldType, c);
        return fieldGreaterThan(field);
    }

    /**
     * Specifies that a field is greater than or equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> greaterThanOrEqualTo(@NonNull String field, double c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DOUBLE;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO.getValue(), fieldType, c);
        return fieldGreaterThanOrEqualTo(field);
    }

    /**
     * Specifies that a field is less than a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> lessThan(@NonNull String field, double c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DOUBLE;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.LESS_THAN.getValue(), fieldType, c);
        return fieldLessThan(field);
    }

    /**
     * Specifies that a field is less than or equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> lessThanOrEqualTo(@NonNull String field, double c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DOUBLE;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.LESS_THAN_OR_EQUAL_TO.getValue(), fieldType, c);
        return fieldLessThanOrEqualTo(field);
    }

    /**
     * Specifies that a field is not equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> notEqualTo(@NonNull String field, long c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_LONG;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.NOT_EQUAL_TO.getValue(), fieldType, c);
        return fieldNotEqualTo(field);
    }

    /**
     * Specifies whether the input value exists in an array.
     *
     * @param field Indicates the field name of the query object.
     * @param value Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> in(@NonNull String field, @NonNull Long[] value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_LONG;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(value, "Values must not be null.");
        addQueryCondition(field, PredicateQueryType.IN.getValue(), fieldType, new JSONArray(Arrays.asList(value)));
        return fieldIn(field, buildFetchString(value));
    }

    /**
     * Specifies that a field is equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> equalTo(@NonNull String field, double c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DOUBLE;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.EQUAL_TO.getValue(), fieldType, c);
        return fieldEqualTo(field);
    }

    /**
     * Specifies that a field is greater than a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> greaterThan(@NonNull String field, float c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_FLOAT;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.GREATER_THAN.getValue(), fieldType, c);
        return fieldGreaterThan(field);
    }

    /**
     * Specifies that a field is greater than or equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> greaterThanOrEqualTo(@NonNull String field, float c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_FLOAT;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO.getValue(), fieldType, c);
        return fieldGreaterThanOrEqualTo(field);
    }

    /**
     * Specifies that a field is less than a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> lessThan(@NonNull String field, float c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_FLOAT;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.LESS_THAN.getValue(), fieldType, c);
        return fieldLessThan(field);
    }

    /**
     * Specifies that a field is less than or equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> lessThanOrEqualTo(@NonNull String field, float c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_FLOAT;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.LESS_THAN_OR_EQUAL_TO.getValue(), fieldType, c);
        return fieldLessThanOrEqualTo(field);
    }

    /**
     * Specifies that a field is not equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> notEqualTo(@NonNull String field, double c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DOUBLE;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.NOT_EQUAL_TO.getValue(), fieldType, c);
        return fieldNotEqualTo(field);
    }

    /**
     * Specifies that a field is equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> equalTo(@NonNull String field, float c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_FLOAT;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.EQUAL_TO.getValue(), fieldType, c);
        return fieldEqualTo(field);
    }

    /**
     * Specifies that a field is greater than a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> greaterThan(@NonNull String field, @NonNull String c) {
        // String comparisons reject null and empty values, unlike the Text overloads, which skip
        // the empty check.
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_STRING;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(c, "Value must not be null.");
        QueryUtils.checkNotEmpty(c);
        QueryUtils.checkStringValid(c);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.GREATER_THAN.getValue(), fieldType, c);
        return fieldGreaterThan(field);
    }

    /**
     * Specifies that a field is greater than or equal to a value.
     *
     * @param field   Indicates the field name of the query object.
     * @param c       Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> greaterThanOrEqualTo(@NonNull String field, @NonNull String c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_STRING;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(c, "Value must not be null.");
        QueryUtils.checkNotEmpty(c);
        QueryUtils.checkStringValid(c);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO.getValue(), fieldType, c);
        return fieldGreaterThanOrEqualTo(field);
    }

    /**
     * Specifies whether the input value exists in an array.
     *
     * @param field  Indicates the field name of the query object.
     * @param values Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> in(@NonNull String field, @NonNull Double[] values) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DOUBLE;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(values, "Values must not be null.");
        addQueryCondition(field, PredicateQueryType.IN.getValue(), fieldType, new JSONArray(Arrays.asList(values)));
        return fieldIn(field, buildFetchString(values));
    }

    /**
     * Specifies that a field is less than a value.
     *
     * @param field   Indicates the field name of the query object.
     * @param c       Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> lessThan(@NonNull String field, @NonNull String c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_STRING;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(c, "Value must not be null.");
        QueryUtils.checkNotEmpty(c);
        QueryUtils.checkStringValid(c);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.LESS_THAN.getValue(), fieldType, c);
        return fieldLessThan(field);
    }

    /**
     * Specifies that a field is less than or equal to a value.
     *
     * @param field   Indicates the field name of the query object.
     * @param c       Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> lessThanOrEqualTo(@NonNull String field, @NonNull String c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_STRING;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(c, "Value must not be null.");
        QueryUtils.checkNotEmpty(c);
        QueryUtils.checkStringValid(c);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.LESS_THAN_OR_EQUAL_TO.getValue(), fieldType, c);
        return fieldLessThanOrEqualTo(field);
    }

    /**
     * Specifies that a field is not equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> notEqualTo(@NonNull String field, float c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_FLOAT;
        checkFieldValidity(field, fieldType);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.NOT_EQUAL_TO.getValue(), fieldType, c);
        return fieldNotEqualTo(field);
    }

    /**
     * Specifies that a field is equal to a value.
     *
     * @param field   Indicates the field name of the query object.
     * @param c       Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> equalTo(@NonNull String field, @NonNull String c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_STRING;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(c, "Value must not be null.");
        QueryUtils.checkNotEmpty(c);
        QueryUtils.checkStringValid(c);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.EQUAL_TO.getValue(), fieldType, c);
        return fieldEqualTo(field);
    }

    /**
     * Specifies that a field is not equal to a value.
     *
     * @param field   Indicates the field name of the query object.
     * @param c       Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> notEqualTo(@NonNull String field, @NonNull String c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_STRING;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(c, "Value must not be null.");
        QueryUtils.checkNotEmpty(c);
        QueryUtils.checkStringValid(c);
        mFetchRequest.addSelectionArgs(c);
        addQueryCondition(field, PredicateQueryType.NOT_EQUAL_TO.getValue(), fieldType, c);
        return fieldNotEqualTo(field);
    }

    /**
     * Specifies whether the input value exists in an array.
     *
     * @param field  Indicates the field name of the query object.
     * @param values Indicates the input array.
     * @return query instance
     */
    public CloudDBZoneQuery<T> in(@NonNull String field, @NonNull Float[] values) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_FLOAT;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(values, "Values must not be null.");
        addQueryCondition(field, PredicateQueryType.IN.getValue(), fieldType, new JSONArray(Arrays.asList(values)));
        // Float values are bound one per "?", unlike the other numeric in() overloads, which write
        // their values into the SQL text.
        return fieldIn(field, values);
    }

    /**
     * Specifies that a field is greater than a value.
     *
     * @param field   Indicates the field name of the query object.
     * @param c       Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> greaterThan(@NonNull String field, @NonNull Date c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DATE;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(c, "Value must not be null.");
        // The Date is bound locally and sent to the cloud as getTime() epoch milliseconds.
        mFetchRequest.addSelectionArgs(c.getTime());
        addQueryCondition(field, PredicateQueryType.GREATER_THAN.getValue(), fieldType, c.getTime());
        return fieldGreaterThan(field);
    }

    /**
     * Specifies that a field is greater than or equal to a value.
     *
     * @param field   Indicates the field name of the query object.
     * @param c       Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> greaterThanOrEqualTo(@NonNull String field, @NonNull Date c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DATE;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(c, "Value must not be null.");
        mFetchRequest.addSelectionArgs(c.getTime());
        addQueryCondition(field, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO.getValue(), fieldType, c.getTime());
        return fieldGreaterThanOrEqualTo(field);
    }

    /**
     * Specifies that a field is less than a value.
     *
     * @param field   Indicates the field name of the query object.
     * @param c       Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> lessThan(@NonNull String field, @NonNull Date c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DATE;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(c, "Value must not be null.");
        mFetchRequest.addSelectionArgs(c.getTime());
        addQueryCondition(field, PredicateQueryType.LESS_THAN.getValue(), fieldType, c.getTime());
        return fieldLessThan(field);
    }

    /**
     * Specifies that a field is less than or equal to a value.
     *
     * @param field   Indicates the field name of the query object.
     * @param c       Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> lessThanOrEqualTo(@NonNull String field, @NonNull Date c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DATE;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(c, "Value must not be null.");
        mFetchRequest.addSelectionArgs(c.getTime());
        addQueryCondition(field, PredicateQueryType.LESS_THAN_OR_EQUAL_TO.getValue(), fieldType, c.getTime());
        return fieldLessThanOrEqualTo(field);
    }

    /**
     * Specifies that a field is equal to a value.
     *
     * @param field   Indicates the field name of the query object.
     * @param c       Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> equalTo(@NonNull String field, @NonNull Date c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DATE;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(c, "Value must not be null.");
        mFetchRequest.addSelectionArgs(c.getTime());
        addQueryCondition(field, PredicateQueryType.EQUAL_TO.getValue(), fieldType, c.getTime());
        return fieldEqualTo(field);
    }

    /**
     * Specifies that a field is not equal to a value.
     *
     * @param field   Indicates the field name of the query object.
     * @param c       Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> notEqualTo(@NonNull String field, @NonNull Date c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DATE;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(c, "Value must not be null.");
        mFetchRequest.addSelectionArgs(c.getTime());
        addQueryCondition(field, PredicateQueryType.NOT_EQUAL_TO.getValue(), fieldType, c.getTime());
        return fieldNotEqualTo(field);
    }

    /**
     * Specifies that a field is greater than a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> greaterThan(@NonNull String field, @NonNull Text c) {
        // Requires a field that maps to TEXT and binds the unwrapped string.
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_TEXT;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(c, "Value must not be null.");
        QueryUtils.checkStringValid(c.get());
        mFetchRequest.addSelectionArgs(c.get());
        addQueryCondition(field, PredicateQueryType.GREATER_THAN.getValue(), fieldType, c.get());
        return fieldGreaterThan(field);
    }

    /**
     * Specifies whether the input value exists in an array.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input array.
     * @return query instance
     */
    public CloudDBZoneQuery<T> in(@NonNull String field, @NonNull String[] c) {
        checkFieldValidity(field, FieldType.OBJECT_FIELD_TYPE_STRING);
        QueryUtils.checkNotNull(c, "Values must not be null.");
        // Every element is checked before anything is recorded, so a rejected element leaves the
        // query unchanged.
        for (String str : c) {
            QueryUtils.checkNotEmpty(str);
            QueryUtils.checkStringValid(str);
        }
        addQueryCondition(field, PredicateQueryType.IN.getValue(),
            FieldType.OBJECT_FIELD_TYPE_STRING, new JSONArray(Arrays.asList(c)));
        return fieldIn(field, c);
    }

    /**
     * Specifies that a field is less than a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> lessThan(@NonNull String field, @NonNull Text c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_TEXT;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(c, "Value must not be null.");
        QueryUtils.checkStringValid(c.get());
        mFetchRequest.addSelectionArgs(c.get());
        addQueryCondition(field, PredicateQueryType.LESS_THAN.getValue(), fieldType, c.get());
        return fieldLessThan(field);
    }

    /**
     * Specifies that a field is greater than or equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> greaterThanOrEqualTo(@NonNull String field, @NonNull Text c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_TEXT;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(c, "Value must not be null.");
        QueryUtils.checkStringValid(c.get());
        mFetchRequest.addSelectionArgs(c.get());
        addQueryCondition(field, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO.getValue(), fieldType, c.get());
        return fieldGreaterThanOrEqualTo(field);
    }

    /**
     * Specifies that a field is less than or equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> lessThanOrEqualTo(@NonNull String field, @NonNull Text c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_TEXT;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(c, "Value must not be null.");
        QueryUtils.checkStringValid(c.get());
        mFetchRequest.addSelectionArgs(c.get());
        addQueryCondition(field, PredicateQueryType.LESS_THAN_OR_EQUAL_TO.getValue(), fieldType, c.get());
        return fieldLessThanOrEqualTo(field);
    }

    /**
     * Specifies that a field is equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> equalTo(@NonNull String field, @NonNull Text c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_TEXT;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(c, "Value must not be null.");
        QueryUtils.checkStringValid(c.get());
        mFetchRequest.addSelectionArgs(c.get());
        addQueryCondition(field, PredicateQueryType.EQUAL_TO.getValue(), fieldType, c.get());
        return fieldEqualTo(field);
    }

    /**
     * Specifies that a field is not equal to a value.
     *
     * @param field Indicates the field name of the query object.
     * @param c     Indicates the input value.
     * @return query instance
     */
    public CloudDBZoneQuery<T> notEqualTo(@NonNull String field, @NonNull Text c) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_TEXT;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(c, "Value must not be null.");
        QueryUtils.checkStringValid(c.get());
        mFetchRequest.addSelectionArgs(c.get());
        addQueryCondition(field, PredicateQueryType.NOT_EQUAL_TO.getValue(), fieldType, c.get());
        return fieldNotEqualTo(field);
    }

    /**
     * Specifies whether the input value exists in an array.
     *
     * @param field  Indicates the field name of the query object.
     * @param values Indicates the input array.
     * @return query instance
     */
    public CloudDBZoneQuery<T> in(@NonNull String field, @NonNull Text[] values) {
        checkFieldValidity(field, FieldType.OBJECT_FIELD_TYPE_TEXT);
        QueryUtils.checkNotNull(values, "Values must not be null.");
        // Text values are unwrapped to plain strings, which are then validated, recorded and
        // bound.
        String[] mValues = new String[values.length];
        for (int i = 0; i < mValues.length; i++) {
            mValues[i] = values[i].get();
        }
        for (Text t : values) {
            QueryUtils.checkStringValid(t.get());
        }
        addQueryCondition(field, PredicateQueryType.IN.getValue(),
            FieldType.OBJECT_FIELD_TYPE_TEXT, new JSONArray(Arrays.asList(mValues)));
        return fieldIn(field, mValues);
    }

    /**
     * Specifies whether the input value exists in an array.
     *
     * @param field   Indicates the field name of the query object.
     * @param dateArr Indicates the input array.
     * @return query instance
     */
    public CloudDBZoneQuery<T> in(@NonNull String field, @NonNull Date[] dateArr) {
        // Dates go to the cloud as epoch milliseconds and into the local IN list as text. Example:
        // dates at 1000 and 2000 ms build "1000,2000,", and deleteCharAt drops the trailing comma.
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DATE;
        checkFieldValidity(field, fieldType);
        QueryUtils.checkNotNull(dateArr, "Values must not be null.");
        JSONArray jsonArray = QueryUtils.toTimestamps(dateArr);
        addQueryCondition(field, PredicateQueryType.IN.getValue(), fieldType, jsonArray);
        StringBuilder values = new StringBuilder();
        for (Date date : dateArr) {
            values.append(date.getTime());
            values.append(",");
        }
        if (values.length() > 0) {
            values.deleteCharAt(values.length() - 1);
        }
        return fieldIn(field, values.toString());
    }

    /**
     * Untyped condition, used by isNull, isNotNull and aggregates. It has no value, no encryption
     * check and no SnapshotCondition.
     */
    private void addQueryCondition(String field, String conditionType) {
        try {
            JSONObject queryCondition = new JSONObject();
            queryCondition.put("fieldName", field);
            queryCondition.put("conditionType", conditionType);
            queryConditions.put(queryCondition);
        } catch (JSONException e) {
            // A JSONException surfaces as an IllegalArgumentException with no message.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Records a typed condition for the cloud. It also records a SnapshotCondition carrying the
     * plain field name, type and unencrypted value. The field lookup throws for an unknown name
     * before anything is recorded.
     */
    private void addQueryCondition(String field, String conditionType, FieldType fieldType, Object value) {
        try {
            Field mField = checkFieldValidity(field);
            boolean isEncrypted = CloudDBZoneObjectUtils.isEncrypted(mField);
            // Throws only when the field is encrypted and the operator is outside the allowed
            // groups.
            checkSupportForEncryptField(isEncrypted, conditionType);
            JSONObject queryCondition = new JSONObject();
            queryCondition.put("conditionType", conditionType);
            DataValue dataValue = new DataValue(fieldType, value);
            // For an encrypted field the cloud entry uses the name with "#ope" appended, the
            // encrypted value and the string type. Readers of queryConditions recover the name by
            // splitting on "#".
            if (isEncrypted) {
                queryCondition.put("fieldName", field + "#ope");
                String encryptedValue = dataValue.encryptedObject(mClazz.getSimpleName(), field);
                queryCondition.put("fieldType", FieldType.OBJECT_FIELD_TYPE_STRING.getValue());
                queryCondition.put("value", encryptedValue);
            } else {
                queryCondition.put("fieldName", field);
                queryCondition.put("fieldType", fieldType.getValue());
                queryCondition.put("value", value);
            }
            FetchRequest.SnapshotCondition snapshotCondition =
                new FetchRequest.SnapshotCondition(field, fieldType, conditionType, dataValue);
            mFetchRequest.addSubscriptionCondition(snapshotCondition);
            queryConditions.put(queryCondition);
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Limit and offset live in a single LIMIT_CONDITION entry. An existing entry is overwritten in
     * place, so the last limit call wins. INVALID_OFFSET leaves out the "offset" key. Example:
     * limit(10, 20) stores {"offset":20,"number":10}.
     */
    private void addLimitCondition(int number, int offset) {
        try {
            JSONObject limit = new JSONObject();
            if (offset != INVALID_OFFSET) {
                limit.put("offset", offset);
            }
            limit.put("number", number);

            for (int i = 0; i < queryConditions.length(); i++) {
                JSONObject obj = queryConditions.getJSONObject(i);
                if (PredicateQueryType.LIMIT_CONDITION.getValue().equals(obj.getString("conditionType"))) {
                    obj.put("value", limit);
                    return;
                }
            }

            JSONObject value = new JSONObject();
            value.put("conditionType", PredicateQueryType.LIMIT_CONDITION.getValue());
            value.put("value", limit);
            queryConditions.put(value);
        } catch (JSONException e) {
            Log.w(TAG, "addLimitCondition: add limit condition failed.");
            throw new IllegalArgumentException();
        }
    }

    private void addOrderByCondition(String field, String direction) {
        try {
            Field mField = checkFieldValidity(field);
            boolean isEncrypted = CloudDBZoneObjectUtils.isEncrypted(mField);

            JSONObject orderByCondition = new JSONObject();
            if (isEncrypted) {
                orderByCondition.put("fieldName", field + "#ope");
            } else {
                orderByCondition.put("fieldName", field);
            }
            orderByCondition.put("conditionType", PredicateQueryType.ORDER_BY.getValue());
            orderByCondition.put("value", direction);
            queryConditions.put(orderByCondition);
        } catch (JSONException e) {
            Log.w(TAG, "addOrderByCondition: add direction condition failed.");
            throw new IllegalArgumentException();
        }
    }

    /**
     * Order-by calls must come before any pagination call. The first call opens " order by " and
     * later ones join with ",". For example, orderByAsc("a") then orderByDesc("b") gives " order
     * by a X ,b Y ". paginateOrderByType keeps only the latest direction, and pagination later
     * requires all order-bys to match it.
     */
    private void updateOrderByInfo(@NonNull String field, String direction) {
        Field mField = checkFieldValidity(field);
        boolean isEncrypted = CloudDBZoneObjectUtils.isEncrypted(mField);
        checkSupportForEncryptField(isEncrypted, direction);

        if (isPaginate) {
            throw new IllegalArgumentException("The query condition of pagination must follow OrderBy.");
        }
        allOrderBys.add(field);
        paginateOrderByType = direction;

        addOrderByCondition(field, direction);
        StringBuilder order = mFetchRequest.getOrder();
        if (isSorted) {
            order.append(',');
        } else {
            order.append(" order by ");
            isSorted = true;
        }
        StringBuilder sqlRequest = order.append(field).append(" ").append(direction).append(" ");
        mFetchRequest.setOrder(sqlRequest);
    }

    /**
     * Pagination takes one cursor object and must be set before limit. The object's string fields
     * are validated before the single-cursor and limit checks.
     */
    private void updatePaginateInfo(T paginateObject, PaginateQueryType paginateQueryType) {
        if (paginateObject == null) {
            throw new IllegalArgumentException("The object to be queried in pagination mode cannot be empty.");
        }
        paginateObject.checkStringFieldValid(paginateObject);
        if (this.paginateObject != null) {
            throw new IllegalArgumentException("Only one pagination query is supported.");
        }
        if (hasLimit) {
            throw new IllegalArgumentException("The query condition of pagination must be before Limit.");
        }
        // Setting isPaginate makes later orderBy calls throw.
        this.paginateObject = paginateObject;
        this.paginateType = paginateQueryType;
        isPaginate = true;
    }

    /**
     * Pagination conditions are added here, when the request is generated, because they read the
     * final allOrderBys and paginateOrderByType.
     */
    void generateQueryCondition() {
        try {
            generatePaginationCondition();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("queryConditions", queryConditions);
            String queryCondition = jsonObject.toString();
            mFetchRequest.setQueryCondition(queryCondition);
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * The step order matters. Verification runs first because the later steps append order-by
     * entries for the primary keys and a condition of the pagination type, and the
     * EqualTo/OrderBy/Limit check would reject both. The order-by list must be complete before the
     * cloud values and the local placeholders are built, since both iterate allOrderBys.
     */
    private void generatePaginationCondition() throws JSONException {
        // If no start or end cursor was set, the query is left exactly as built.
        if (paginateObject == null) {
            return;
        }
        verifyPaginationQuery();
        supplementsOrderByFields();
        supplementsCloudPaginateQuery();
        supplementsLocalPaginateQuery();
        addLocalPaginateQueryArgs();
    }

    /**
     * Checks conditions in the order they were added. It rejects duplicate order-by fields,
     * aggregate types and any predicate other than EqualTo, OrderBy and Limit. Every EqualTo must
     * come before the first OrderBy.
     */
    private void verifyPaginationQuery() throws JSONException {
        Set<String> mSet = new HashSet<>(allOrderBys);
        if (allOrderBys.size() != mSet.size()) {
            throw new IllegalArgumentException("The query of pagination OrderBy has duplicate field.");
        }
        boolean isOrderBy = false;
        for (int i = 0; i < queryConditions.length(); i++) {
            JSONObject queryCondition = queryConditions.getJSONObject(i);
            String conditionType = queryCondition.getString("conditionType");
            if (AggregateQueryType.isAggregate(conditionType)) {
                throw new IllegalArgumentException("The query condition of pagination does not support aggregate" +
                    " query.");
            }
            if (!PredicateQueryType.ORDER_BY.getValue().equals(conditionType)
                && !PredicateQueryType.EQUAL_TO.getValue().equals(conditionType)
                && !PredicateQueryType.LIMIT_CONDITION.getValue().equals(conditionType)) {
                throw new IllegalArgumentException("The query condition of pagination only support EqualTo, " +
                    "OrderBy, Limit.");
            }
            if (PredicateQueryType.EQUAL_TO.getValue().equals(conditionType)) {
                if (isOrderBy) {
                    throw new IllegalArgumentException("The EqualTo must be before OrderBy in the query of pagination.");
                }
                verifyConditionEqualTo(queryCondition);
            }
            if (PredicateQueryType.ORDER_BY.getValue().equals(conditionType)) {
                verifyConditionOrderBy(queryCondition);
                isOrderBy = true;
            }
        }
    }

    /**
     * The recorded name may carry the "#ope" suffix of an encrypted field, so only the part before
     * "#" is compared. An EqualTo on a primary key, on a field found in the ORDER BY text, or on a
     * Text field is rejected. The ORDER BY check is a substring search over the accumulated order
     * text.
     */
    private void verifyConditionEqualTo(@NonNull JSONObject queryCondition) throws JSONException {
        String tempField = queryCondition.getString("fieldName").split("#")[0];
        if (primaryKeys.contains(tempField)) {
            throw new IllegalArgumentException("The query condition EqualTo field of pagination does not support " +
                "primary key.");
        }
        StringBuilder stringBuilder = mFetchRequest.getOrder();
        if (stringBuilder.toString().contains(tempField)) {
            throw new IllegalArgumentException("The query condition of pagination EqualTo field can not be the same" +
                " with OrderBy field.");
        }
        Field mField = CloudDBZoneObjectSchema.getFieldByName(tempField, mClazz);
        if (QueryUtils.toFieldType(mField.getGenericType().toString()) == FieldType.OBJECT_FIELD_TYPE_TEXT) {
            throw new IllegalArgumentException("The query of pagination EqualTo field does not support Text.");
        }
    }

    /**
     * paginateOrderByType holds the direction of the last orderBy call, so any order-by with the
     * other direction fails here. Pagination needs one direction for all keys.
     */
    private void verifyConditionOrderBy(@NonNull JSONObject queryCondition) throws JSONException {
        Field mField = CloudDBZoneObjectSchema.getFieldByName(queryCondition.getString("fieldName").split("#")[0],
            mClazz);
        if (!paginateOrderByType.equals(queryCondition.getString("value"))) {
            throw new IllegalArgumentException("The query of pagination OrderBy support only one type.");
        }
        FieldType fieldType = QueryUtils.toFieldType(mField.getGenericType().toString());
        if (fieldType == FieldType.OBJECT_FIELD_TYPE_BYTE_ARRAY || fieldType == FieldType.OBJECT_FIELD_TYPE_TEXT ||
            fieldType == FieldType.OBJECT_FIELD_TYPE_BOOLEAN) {
            throw new IllegalArgumentException("The query of pagination OrderBy field does not support ByteArray, " +
                "Boolean, Text.");
        }
    }

    /**
     * Appends the primary keys as trailing sort keys, so the sort order is total and the cursor
     * object marks one position. With a user sort, the keys take paginateOrderByType and are
     * skipped if already sorted on. Without one, they are sorted ascending and paginateOrderByType
     * is set to match.
     */
    private void supplementsOrderByFields() {
        StringBuilder order = mFetchRequest.getOrder();
        if (!isSorted) {
            order.append(" order by ");
        }
        for (String primaryKey : primaryKeys) {
            if (isSorted) {
                if (!allOrderBys.contains(primaryKey)) {
                    addOrderByCondition(primaryKey, paginateOrderByType);
                    order.append(",");
                    order.append(primaryKey);
                    order.append(" ");
                    order.append(paginateOrderByType);
                    order.append(" ");
                    allOrderBys.add(primaryKey);
                }
            } else {
                addOrderByCondition(primaryKey, PredicateQueryType.ORDER_BY_ASC.getValue());
                order.append(primaryKey);
                order.append(" ");
                order.append(PredicateQueryType.ORDER_BY_ASC.getValue());
                order.append(",");
                allOrderBys.add(primaryKey);
                paginateOrderByType = PredicateQueryType.ORDER_BY_ASC.getValue();
            }
        }
        // Removes the trailing separator. In the unsorted branch that is the comma after the last
        // key, e.g. " order by id X," becomes " order by id X". Otherwise it is the space that
        // ends the last order fragment.
        order.deleteCharAt(order.length() - 1);
        mFetchRequest.setOrder(order);
    }

    /**
     * Collects the cursor object's value for each order-by field, in allOrderBys order, as the
     * cloud pagination condition. A null value throws, because the cursor needs every key.
     * Encryption runs before the Date and Text conversions, so an encrypted value is sent as its
     * encrypted string.
     */
    private void supplementsCloudPaginateQuery() throws JSONException {
        JSONArray paginateValue = new JSONArray();
        for (String orderByField : allOrderBys) {
            Field field = CloudDBZoneObjectSchema.getFieldByName(orderByField, mClazz);
            field.setAccessible(true);
            Object value;
            try {
                value = field.get(paginateObject);
                if (value == null) {
                    throw new IllegalArgumentException("The query object primary or OrderBy key values must be set.");
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Get input query object field value failed.");
            }
            if (CloudDBZoneObjectUtils.isEncrypted(field)) {
                FieldType fieldType = QueryUtils.toFieldType(field.getGenericType().toString());
                DataValue dataValue = new DataValue(fieldType, value);
                value = dataValue.encryptedObject(mClazz.getSimpleName(), orderByField);
            }
            // Dates are sent as epoch milliseconds, the same form the Date predicates use.
            if (value instanceof Date) {
                paginateValue.put(((Date) value).getTime());
            } else if (value instanceof Text) {
                paginateValue.put(((Text) value).get());
            } else {
                paginateValue.put(value);
            }
        }
        JSONObject paginateCondition = new JSONObject();
        paginateCondition.put("conditionType", paginateType.getValue());
        paginateCondition.put("value", paginateValue);
        queryConditions.put(paginateCondition);
    }

    /**
     * Builds the local cursor filter as a row-value comparison. For allOrderBys [age, id] in
     * ascending START_AFTER mode it appends " AND (age,id) > (?,?)". Tuple comparison is
     * lexicographic, so it matches the ORDER BY only when every sort key has the same direction,
     * which verifyConditionOrderBy enforces.
     */
    private void supplementsLocalPaginateQuery() {
        StringBuilder sqlRequest = mFetchRequest.getSqlRequest();
        sqlRequest.append(" AND ");
        sqlRequest.append("(");
        for (String orderByField : allOrderBys) {
            Field field = CloudDBZoneObjectSchema.getFieldByName(orderByField, mClazz);
            sqlRequest.append(field.getName());
            sqlRequest.append(",");
        }
        // Replaces the comma left after the last column with the closing parenthesis.
        sqlRequest.replace(sqlRequest.length() - 1, sqlRequest.length(), ")");
        // In descending order the operators flip, so START_AT becomes "<=" and END_BEFORE becomes
        // ">". Any other pagination type appends no operator.
        switch (paginateType) {
            case START_AT:
                if (PredicateQueryType.ORDER_BY_ASC.getValue().equals(paginateOrderByType)) {
                    sqlRequest.append(" >= ");
                } else {
                    sqlRequest.append(" <= ");
                }
                break;
            case START_AFTER:
                if (PredicateQueryType.ORDER_BY_ASC.getValue().equals(paginateOrderByType)) {
                    sqlRequest.append(" > ");
                } else {
                    sqlRequest.append(" < ");
                }
                break;
            case END_AT:
                if (PredicateQueryType.ORDER_BY_ASC.getValue().equals(paginateOrderByType)) {
                    sqlRequest.append(" <= ");
                } else {
                    sqlRequest.append(" >= ");
                }
                break;
            case END_BEFORE:
                if (PredicateQueryType.ORDER_BY_ASC.getValue().equals(paginateOrderByType)) {
                    sqlRequest.append(" < ");
                } else {
                    sqlRequest.append(" > ");
                }
                break;
            default:
                break;
        }
        // One "?" for each entry of allOrderBys, in the same order. addLocalPaginateQueryArgs must
        // add exactly that many arguments in that order, or every later binding shifts.
        sqlRequest.append("(");
        int size = allOrderBys.size();
        for (int i = 0; i < size; i++) {
            sqlRequest.append("?");
            sqlRequest.append(",");
        }
        sqlRequest.replace(sqlRequest.length() - 1, sqlRequest.length(), ")");
        mFetchRequest.setSqlRequest(sqlRequest);
    }

    /**
     * Operators in groupA, groupB or groupC pass for any field. Other operators pass only on
     * unencrypted fields.
     */
    private void checkSupportForEncryptField(boolean isEncrypted, String operator) {
        if (EncryptOperatorGroups.groupC.contains(operator) ||
            EncryptOperatorGroups.groupA.contains(operator) ||
            EncryptOperatorGroups.groupB.contains(operator)) {
            return;
        }
        String prompt = "Encrypted field does not support ";
        if (isEncrypted) {
            throw new IllegalArgumentException(prompt + operator + ".");
        }
    }

    /**
     * Supplies the arguments for the "?" list from supplementsLocalPaginateQuery, one per order-by
     * field in the same order. Numeric values are re-parsed from toString so the bound type
     * matches the declared field type. Types not listed, such as Text, Boolean and byte arrays,
     * throw.
     */
    private void addLocalPaginateQueryArgs() {
        for (String orderByField : allOrderBys) {
            Field field = CloudDBZoneObjectSchema.getFieldByName(orderByField, mClazz);
            field.setAccessible(true);
            try {
                Object value = field.get(paginateObject);
                if (value == null) {
                    throw new IllegalArgumentException("The query object primary or OrderBy key values must be set.");
                }
                String fieldType = field.getGenericType().toString();
                switch (QueryUtils.toFieldType(fieldType)) {
                    case OBJECT_FIELD_TYPE_BYTE:
                        mFetchRequest.addSelectionArgs(Byte.parseByte(value.toString()));
                        break;
                    case OBJECT_FIELD_TYPE_SHORT:
                        mFetchRequest.addSelectionArgs(Short.parseShort(value.toString()));
                        break;
                    case OBJECT_FIELD_TYPE_INT:
                        mFetchRequest.addSelectionArgs(Integer.parseInt(value.toString()));
                        break;
                    case OBJECT_FIELD_TYPE_LONG:
                        mFetchRequest.addSelectionArgs(Long.parseLong(value.toString()));
                        break;
                    case OBJECT_FIELD_TYPE_FLOAT:
                        mFetchRequest.addSelectionArgs(Float.parseFloat(value.toString()));
                        break;
                    case OBJECT_FIELD_TYPE_DOUBLE:
                        mFetchRequest.addSelectionArgs(Double.parseDouble(value.toString()));
                        break;
                    case OBJECT_FIELD_TYPE_STRING:
                        mFetchRequest.addSelectionArgs(String.valueOf(value));
                        break;
                    case OBJECT_FIELD_TYPE_DATE:
                        addSelectionArgsDate(field);
                        break;
                    default:
                        throw new IllegalArgumentException("The query object has illegal type field.");
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Get input query object field value failed.");
            }
        }
    }

    /**
     * Reads the field again and binds its epoch milliseconds. A value that is not a Date adds no
     * argument.
     */
    private void addSelectionArgsDate(Field field) throws IllegalAccessException {
        Object object = field.get(paginateObject);
        if (object instanceof Date) {
            mFetchRequest.addSelectionArgs(((Date) object).getTime());
        }
    }

    /**
     * Writes the values into the SQL text instead of binding them. Arrays.toString gives "[1, 2,
     * 3]", and dropping the brackets leaves "1, 2, 3". An empty array gives "". Null also gives
     * "", but the in() callers reject null before calling.
     */
    private String buildFetchString(Object[] values) {
        if (values == null) {
            return "";
        }
        String joined = Arrays.toString(values);
        // Strip the surrounding brackets of Arrays.toString
        return joined.substring(1, joined.length() - 1);
    }

    /**
     * COUNT accepts any declared field. Other aggregates require a numeric field and pass the
     * encryption operator check. The aggregate condition is added to this query's queryConditions.
     */
    FetchRequest getAggregateFetchRequest(@NonNull String field, AggregateQueryType queryType) {
        Field mField = checkFieldValidity(field);
        if (queryType != AggregateQueryType.COUNT) {
            checkNumericFieldTypeValidity(mField);
            boolean isEncrypted = CloudDBZoneObjectUtils.isEncrypted(mField);
            checkSupportForEncryptField(isEncrypted, queryType.name());
        }
        addQueryCondition(field, queryType.getValue());
        // Under the lock, the regular target fields are stashed and queryType.getValue() followed
        // by the field in parentheses is appended. The native request is then built and the stash
        // restored, so later requests keep the original projection.
        synchronized (lock) {
            mFetchRequest.stashTargetFields();
            String targetFields = mFetchRequest.getTargetFields();
            targetFields += queryType.getValue() + "(" + field + ")";
            mFetchRequest.setTargetFields(targetFields);
            generateQueryCondition();
            mFetchRequest.generateNativeFetchRequest();
            mFetchRequest.revertTargetFields();
        }
        return mFetchRequest;
    }

    /**
     * Shares the lock with getAggregateFetchRequest, so only one of them builds the native request
     * at a time.
     */
    FetchRequest getFetchRequest() {
        synchronized (lock) {
            mFetchRequest.generateNativeFetchRequest();
        }
        return mFetchRequest;
    }

    /**
     * Lists the field names of OrderBy and EqualTo conditions in the order they were added,
     * without any "#ope" suffix. List.toString gives a form like "[age, name]".
     */
    String getIndexByQueryCondition() {
        List<String> fieldNameList = new ArrayList<>();
        try {
            for (int i = 0; i < queryConditions.length(); i++) {
                Object conditionType = queryConditions.getJSONObject(i).get("conditionType");
                if (PredicateQueryType.ORDER_BY.getValue().equals(conditionType)
                        || PredicateQueryType.EQUAL_TO.getValue().equals(conditionType)) {
                    Object fieldName = queryConditions.getJSONObject(i).get("fieldName");
                    if (fieldName instanceof String) {
                        fieldNameList.add(fieldName.toString().split("#")[0]);
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }
        return fieldNameList.toString();
    }

    /**
     * True once a start or end cursor has been set.
     */
    boolean getPaginateFlag() {
        return isPaginate;
    }

    /**
     * Query result aggregation struct.
     *
     * @param <E> : numeric result type
     */
    static class AggregateQueryResult<E extends Number> {
        private E result;

        Number getNumberResult() {
            return result;
        }
    }

    /**
     * Indicates the search policy of CloudDBZoneQuery.
     */
    public enum CloudDBZoneQueryPolicy {
        /**
         * Queries data from local cache only.
         */
        POLICY_QUERY_FROM_LOCAL_ONLY(1),

        /**
         * Queries data from cloud only.
         */
        POLICY_QUERY_FROM_CLOUD_ONLY(2),

        /**
         * Default query policy.
         */
        POLICY_QUERY_DEFAULT(3);

        /**
         * getIndex returns the number given to each constant: 1, 2 or 3.
         */
        private final int sourceIndex;

        CloudDBZoneQueryPolicy(int sourceIndex) {
            this.sourceIndex = sourceIndex;
        }

        public int getIndex() {
            return sourceIndex;
        }
    }
}
