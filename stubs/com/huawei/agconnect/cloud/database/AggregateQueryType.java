// Stand-in for com.huawei.agconnect.cloud.database.AggregateQueryType (AppGallery Connect Cloud DB, not served); values are SQL aggregate functions.
package com.huawei.agconnect.cloud.database;

public enum AggregateQueryType {
    AVERAGE("avg"),
    SUM("sum"),
    MAXIMUM("max"),
    MINIMUM("min"),
    COUNT("count");

    private final String value;

    AggregateQueryType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isAggregate(String conditionType) {
        for (AggregateQueryType type : values()) {
            if (type.value.equals(conditionType)) {
                return true;
            }
        }
        return false;
    }
}
