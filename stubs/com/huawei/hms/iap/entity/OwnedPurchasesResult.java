// Stand-in for com.huawei.hms.iap.entity.OwnedPurchasesResult (HMS IAP, not served).
package com.huawei.hms.iap.entity;

import java.util.List;

/**
 * This carries only the list of purchase JSON strings. The real result also gives each purchase's
 * signature and a continuation token for paging.
 */
public class OwnedPurchasesResult {
    private final List<String> inAppPurchaseDataList;

    public OwnedPurchasesResult(List<String> inAppPurchaseDataList) {
        this.inAppPurchaseDataList = inAppPurchaseDataList;
    }

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }
}
