// Stand-in for com.huawei.agconnect.cloud.database.PaginateQueryType (AppGallery Connect Cloud DB, not served).
package com.huawei.agconnect.cloud.database;

public enum PaginateQueryType {
    START_AT("StartAt"),
    START_AFTER("StartAfter"),
    END_AT("EndAt"),
    END_BEFORE("EndBefore");

    private final String value;

    PaginateQueryType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    static PaginateQueryType fromValue(String value) {
        for (PaginateQueryType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
