// Stand-in for com.huawei.agconnect.auth.VerifyCodeResult (AppGallery Connect auth, not served).
package com.huawei.agconnect.auth;

public class VerifyCodeResult {
    static final int VALIDITY_SECONDS = 300;

    private final String shortestInterval;
    private final String validityPeriod;

    VerifyCodeResult(String shortestInterval, String validityPeriod) {
        this.shortestInterval = shortestInterval;
        this.validityPeriod = validityPeriod;
    }

    public String getShortestInterval() {
        return shortestInterval;
    }

    public String getValidityPeriod() {
        return validityPeriod;
    }
}
