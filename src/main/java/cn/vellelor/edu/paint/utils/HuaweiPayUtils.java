/*
 * Chains three asynchronous IAP calls, each started from the success listener of the one before:
 * environment check, product query, purchase intent. A failure at any step ends in payFailed,
 * which hides the loading state and notifies the activity. A step that needs user action hands off
 * to a system page, and that page's result arrives in the activity, not here.
 */
package cn.vellelor.edu.paint.utils;

import android.content.IntentSender;

import cn.vellelor.edu.ui.activity.PaintBaseActivity;
import cn.welrara.baselib.utils.BaseAppUtils;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * Huawei IAP purchase for PaintBaseActivity: environment check (resolution result 1022), product query,
 * then the checkout page whose result comes back to PaintBaseActivity as request 1023.
 * payType is the IAP price type: 0 consumable, 1 non-consumable; both are handed to the activity first,
 * which reads them when either result comes back.
 */
public class HuaweiPayUtils {

    public static void startPay(final PaintBaseActivity activity, final String productId, final int payType) {
        // Recorded before any async call, so the activity already knows the product and price type
        // when a 1022 or 1023 result arrives.
        activity.setPendingPurchase(productId, payType);
        Iap.getIapClient(activity).isEnvReady().addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult result) {
                queryProductInfo(activity, productId, payType);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only an IapApiException with this status code and a resolution opens the
                // resolution page. Any other error, or a failure to launch that page, falls
                // through to payFailed.
                if (e instanceof IapApiException) {
                    Status status = ((IapApiException) e).getStatus();
                    if (status.getStatusCode() == 60050 && status.hasResolution()) {
                        try {
                            status.startResolutionForResult(activity, 1022);
                            // Returning here leaves the flow to the activity's 1022 result, and
                            // payFailed is not called.
                            return;
                        } catch (IntentSender.SendIntentException exp) {
                            exp.printStackTrace();
                        }
                    }
                }
                payFailed(activity);
            }
        });
    }

    private static void queryProductInfo(final PaintBaseActivity activity, String productId, final int payType) {
        List<String> productIds = new ArrayList<>();
        productIds.add(productId);
        ProductInfoReq req = new ProductInfoReq();
        req.setPriceType(payType);
        req.setProductIds(productIds);
        Iap.getIapClient(activity).obtainProductInfo(req).addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                List<ProductInfo> productList = result.getProductInfoList();
                // A missing or empty product list counts as failure. Otherwise only the first
                // product is bought, matching the single id requested.
                if (productList == null || productList.isEmpty()) {
                    payFailed(activity);
                    return;
                }
                createPurchaseIntent(activity, productList.get(0));
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                payFailed(activity);
            }
        });
    }

    private static void createPurchaseIntent(final PaintBaseActivity activity, ProductInfo productInfo) {
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productInfo.getProductId());
        // The price type comes from the returned product rather than from payType.
        req.setPriceType(productInfo.getPriceType());
        // The signed-in account id is attached as the developer payload.
        req.setDeveloperPayload(BaseAppUtils.getAccountId());
        Iap.getIapClient(activity).createPurchaseIntent(req).addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                Status status = result.getStatus();
                // A result with no status, or with no resolution, cannot open checkout and counts
                // as failure.
                if (status != null && status.hasResolution()) {
                    try {
                        status.startResolutionForResult(activity, 1023);
                        return;
                    } catch (IntentSender.SendIntentException exp) {
                        exp.printStackTrace();
                    }
                }
                payFailed(activity);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                payFailed(activity);
            }
        });
    }

    private static void payFailed(PaintBaseActivity activity) {
        // Loading is hidden before the activity is told about the failure.
        activity.dismissLoading();
        activity.onPurchaseFailed();
    }
}
