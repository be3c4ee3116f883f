// Stand-in for com.huawei.agconnect.cloud.database.FetchRequest (AppGallery Connect Cloud DB internals, not served): what CloudDBZoneQuery builds, a local
// SQL form (where/order/limit text and arguments) and the JSON query conditions that CloudDBZone runs.
package com.huawei.agconnect.cloud.database;

import java.util.ArrayList;
import java.util.List;

final class FetchRequest {
    private final String tableName;
    private final Class<?> entityClass;
    private StringBuilder sqlRequest = new StringBuilder();
    private StringBuilder order = new StringBuilder();
    private final List<Object> selectionArgs = new ArrayList<>();
    private final List<SnapshotCondition> subscriptionConditions = new ArrayList<>();
    private String limit = "";
    private String offset = "";
    private String targetFields = "*";
    private String stashedTargetFields;
    private String queryCondition = "{\"queryConditions\":[]}";
    private String nativeSql;

    FetchRequest(String tableName, Class<?> entityClass) {
        this.tableName = tableName;
        this.entityClass = entityClass;
    }

    Class<?> getEntityClass() {
        return entityClass;
    }

    StringBuilder getSqlRequest() {
        return sqlRequest;
    }

    void setSqlRequest(StringBuilder sqlRequest) {
        this.sqlRequest = sqlRequest;
    }

    StringBuilder getOrder() {
        return order;
    }

    void setOrder(StringBuilder order) {
        this.order = order;
    }

    void addSelectionArgs(Object arg) {
        selectionArgs.add(arg);
    }

    void setLimit(String limit) {
        this.limit = limit;
    }

    void setOffset(String offset) {
        this.offset = offset;
    }

    String getTargetFields() {
        return targetFields;
    }

    void setTargetFields(String targetFields) {
        this.targetFields = targetFields;
    }

    void stashTargetFields() {
        stashedTargetFields = targetFields;
        targetFields = "";
    }

    void revertTargetFields() {
        targetFields = stashedTargetFields;
    }

    void setQueryCondition(String queryCondition) {
        this.queryCondition = queryCondition;
    }

    String getQueryCondition() {
        return queryCondition;
    }

    void addSubscriptionCondition(SnapshotCondition condition) {
        subscriptionConditions.add(condition);
    }

    void generateNativeFetchRequest() {
        nativeSql = "select " + targetFields + " from " + tableName + " where 1=1" + sqlRequest + order + limit
                + offset;
    }

    static final class SnapshotCondition {
        final String field;
        final FieldType fieldType;
        final String conditionType;
        final DataValue dataValue;

        SnapshotCondition(String field, FieldType fieldType, String conditionType, DataValue dataValue) {
            this.field = field;
            this.fieldType = fieldType;
            this.conditionType = conditionType;
            this.dataValue = dataValue;
        }
    }
}
