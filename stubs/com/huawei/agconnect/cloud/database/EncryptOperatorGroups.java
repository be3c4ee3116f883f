// Stand-in for com.huawei.agconnect.cloud.database.EncryptOperatorGroups (AppGallery Connect Cloud DB, not served): operators allowed on encrypted fields.
package com.huawei.agconnect.cloud.database;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class EncryptOperatorGroups {
    static final List<String> groupA = Collections.unmodifiableList(Arrays.asList(
            PredicateQueryType.EQUAL_TO.getValue(), PredicateQueryType.NOT_EQUAL_TO.getValue(),
            PredicateQueryType.IN.getValue()));
    static final List<String> groupB = Collections.unmodifiableList(Arrays.asList(
            PredicateQueryType.IS_NULL.getValue(), PredicateQueryType.IS_NOT_NULL.getValue()));
    static final List<String> groupC = Collections.unmodifiableList(Arrays.asList(
            AggregateQueryType.COUNT.name()));

    private EncryptOperatorGroups() {
    }
}
