// Stand-in for com.huawei.hms.iap.entity.PurchaseResultInfo (HMS IAP, not served).
package com.huawei.hms.iap.entity;

/**
 * This carries no signature for the purchase data. The real class also returns one so the data can
 * be verified.
 */
public class PurchaseResultInfo {
    private final int returnCode;
    private final String inAppPurchaseData;

    public PurchaseResultInfo(int returnCode, String inAppPurchaseData) {
        this.returnCode = returnCode;
        this.inAppPurchaseData = inAppPurchaseData;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getInAppPurchaseData() {
        return inAppPurchaseData;
    }
}
