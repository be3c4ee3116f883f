// Stand-in for com.huawei.hms.iap.entity.InAppPurchaseData (HMS IAP, not served): parses the purchase JSON.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {
    public static final int PURCHASE_STATE_PURCHASED = 0;

    private final String productId;
    private final String developerPayload;
    private final String purchaseToken;
    private final int purchaseState;

    public InAppPurchaseData(String json) throws JSONException {
        if (json == null) {
            throw new JSONException("null purchase data");
        }
        JSONObject object = new JSONObject(json);
        productId = object.optString("productId");
        developerPayload = object.optString("developerPayload");
        purchaseToken = object.optString("purchaseToken");
        purchaseState = object.optInt("purchaseState", -1);
    }

    public static String toJson(String productId, String developerPayload, String purchaseToken) {
        try {
            JSONObject object = new JSONObject();
            object.put("productId", productId);
            object.put("developerPayload", developerPayload);
            object.put("purchaseToken", purchaseToken);
            object.put("purchaseState", PURCHASE_STATE_PURCHASED);
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
