// Stand-in for com.huawei.hms.iap.IapClient (HMS IAP, not served): the environment is ready, products are
// listed, but no purchase is ever paid and nothing is owned (unless a test sets Iap.testOnlyPaid).
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class IapClient {
    static final String EXTRA_PRODUCT_ID = "productId";
    static final String EXTRA_PAYLOAD = "developerPayload";

    private static final List<String> OWNED = new ArrayList<>();

    private final Activity activity;

    public static final class PriceType {
        public static final int IN_APP_CONSUMABLE = 0;
        public static final int IN_APP_NONCONSUMABLE = 1;
        public static final int IN_APP_SUBSCRIPTION = 2;

        private PriceType() {
        }
    }

    IapClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * This always succeeds here. The real client fails with an IapApiException when, for example,
     * no Huawei ID is signed in or the account's region is not supported.
     */
    public Task<IsEnvReadyResult> isEnvReady() {
        Task<IsEnvReadyResult> task = new Task<>();
        task.setResult(new IsEnvReadyResult(OrderStatusCode.ORDER_STATE_SUCCESS));
        return task;
    }

    /**
     * Every requested ID comes back as a product carrying only its ID and price type, whether or
     * not such a product exists. The real client returns only the products configured for the app,
     * with their details.
     */
    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> list = new ArrayList<>();
        if (req.getProductIds() != null) {
            for (String id : req.getProductIds()) {
                list.add(new ProductInfo(id, req.getPriceType()));
            }
        }
        Task<ProductInfoResult> task = new Task<>();
        task.setResult(new ProductInfoResult(new Status(OrderStatusCode.ORDER_STATE_SUCCESS), list));
        return task;
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        Intent pay = null;
        if (Iap.testOnlyPaid) {
            pay = new Intent("com.huawei.hms.iap.stub.PAY");
            pay.putExtra(EXTRA_PRODUCT_ID, req.getProductId());
            pay.putExtra(EXTRA_PAYLOAD, req.getDeveloperPayload());
        }
        Task<PurchaseIntentResult> task = new Task<>();
        task.setResult(new PurchaseIntentResult(new Status(OrderStatusCode.ORDER_STATE_SUCCESS, null, pay)));
        return task;
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        if (!Iap.testOnlyPaid || data == null || data.getStringExtra(EXTRA_PRODUCT_ID) == null) {
            return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_FAILED, null);
        }
        String json = InAppPurchaseData.toJson(data.getStringExtra(EXTRA_PRODUCT_ID),
                data.getStringExtra(EXTRA_PAYLOAD), UUID.randomUUID().toString());
        synchronized (OWNED) {
            OWNED.add(json);
        }
        return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_SUCCESS, json);
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> owned = new ArrayList<>();
        if (Iap.testOnlyPaid) {
            synchronized (OWNED) {
                owned.addAll(OWNED);
            }
        }
        Task<OwnedPurchasesResult> task = new Task<>();
        task.setResult(new OwnedPurchasesResult(owned));
        return task;
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        Task<ConsumeOwnedPurchaseResult> task = new Task<>();
        synchronized (OWNED) {
            for (String json : OWNED) {
                if (json.contains("\"" + req.getPurchaseToken() + "\"")) {
                    OWNED.remove(json);
                    task.setResult(new ConsumeOwnedPurchaseResult());
                    return task;
                }
            }
        }
        task.setException(new IapApiException(new Status(OrderStatusCode.ORDER_PRODUCT_NOT_OWNED, "not owned")));
        return task;
    }
}
