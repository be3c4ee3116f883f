// Stand-in for com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult (HMS IAP, not served).
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult {
}
