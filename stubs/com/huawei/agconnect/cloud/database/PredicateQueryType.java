// Stand-in for com.huawei.agconnect.cloud.database.PredicateQueryType (AppGallery Connect Cloud DB, not served); ORDER_BY_ASC/DESC values are SQL words.
package com.huawei.agconnect.cloud.database;

public enum PredicateQueryType {
    EQUAL_TO("EqualTo"),
    NOT_EQUAL_TO("NotEqualTo"),
    GREATER_THAN("GreaterThan"),
    GREATER_THAN_OR_EQUAL_TO("GreaterThanOrEqualTo"),
    LESS_THAN("LessThan"),
    LESS_THAN_OR_EQUAL_TO("LessThanOrEqualTo"),
    IN("In"),
    IS_NULL("IsNull"),
    IS_NOT_NULL("IsNotNull"),
    BEGINS_WITH("BeginsWith"),
    ENDS_WITH("EndsWith"),
    CONTAINS("Contains"),
    ORDER_BY("OrderBy"),
    ORDER_BY_ASC("asc"),
    ORDER_BY_DESC("desc"),
    LIMIT_CONDITION("Limit");

    private final String value;

    PredicateQueryType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    static PredicateQueryType fromValue(String value) {
        for (PredicateQueryType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
