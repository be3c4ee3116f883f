/*
 * Sells the cloud sync service as a one-time purchase through the Xiaomi or the Huawei in-app
 * payment SDK. A tap on the pay button runs checkLoginAndPay. That method stops without a network,
 * sends a logged-out user to the login page under request code 1017, and otherwise picks a payment
 * channel; after login, onActivityResult resumes the flow. The Huawei path chains
 * checkHuaweiIapEnv, queryProductInfo and launchPurchase through async tasks, and its sign-in and
 * purchase screens report back to onActivityResult under resolutionRequestCode and
 * purchaseRequestCode. A loading indicator is shown before each payment attempt and is dismissed
 * from the SDK callbacks. A confirmed purchase ends in showPaySuccessDialog, which returns
 * RESULT_OK to the caller.
 */
package cn.vellelor.edu.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import cn.vellelor.edu.paint.R;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.listener.OnMiLoginListener;
import cn.welrara.baselib.listener.OnMiPayListener;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.ViewUtils;
import cn.welrara.baselib.utils.XiaoMiPayUtils;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xutils.x;

/**
 * 买断云同步服务页面
 */
public class BuyCloudSyncActivity extends PaintBaseActivity {

    /**
     * Assigned in initViews and registered for clicks in bindPayButton; its clicks arrive in
     * onViewClick by view id.
     */
    private Button payButton;

    /**
     * Passed to startResolutionForResult so that onActivityResult can tell the purchase screen
     * from the Huawei sign-in screen; both codes must stay distinct from each other and from the
     * login request code 1017.
     */
    public final int purchaseRequestCode = 4002;
    public final int resolutionRequestCode = 4003;

    /**
     * The order is network, then login, then channel. When login is needed, the flow does not
     * continue here but in onActivityResult, once the login page returns RESULT_OK.
     */
    private void checkLoginAndPay() {
        if (!NetWorkUtils.isNetworkAvailable(BuyCloudSyncActivity.this)) {
            Log.e("BuyCloudSyncActivity", "closeAd：网络不可用");
            return;
        }
        if (!SharedPreferenceService.isLogin()) {
            Intent loginIntent = new Intent(BuyCloudSyncActivity.this, LoginMethodActivity.class);
            loginIntent.putExtra("login_reason", 2);
            ActivityUtils.startActivityForResult(BuyCloudSyncActivity.this, loginIntent, 1017);
            return;
        }
        // Here only Xiaomi devices take the Xiaomi path and every other device takes the Huawei
        // path; the post-login choice in onActivityResult uses a different rule.
        if (DeviceUtils.isXiaomiDevice()) {
            payWithXiaomi();
        } else {
            checkHuaweiIapEnv();
        }
    }

    /**
     * Must run after initViews, because payButton is null until findViewById assigns it.
     */
    private void bindPayButton() {
        setClickListeners(payButton);
    }

    private void initViews() {
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.buy_cloud_sync_service, ContextCompat.getColor(x.app(), R.color.main_text_color));
        payButton = findViewById(R.id.btn_pay);
    }


    /**
     * Pays on the Xiaomi channel in two async steps: a Xiaomi SDK login with the stored account,
     * then a payment for "p_cloud_sync_1" once that login succeeds. When no user info is stored,
     * it returns before any loading indicator is shown.
     */
    private void payWithXiaomi() {
        final String accountId;
        final String accountType;
        UserInfo userInfo = SharedPreferenceService.getUserInfo();
        // Users of type 4 log in as "mi_sdk" with no account id; any other type passes its stored
        // account id with type "app".
        if (userInfo == null) {
            return;
        } else if (userInfo.getType() == 4) {
            accountType = "mi_sdk";
            accountId = null;
        } else {
            accountId = userInfo.getAccountId();
            accountType = "app";
        }
        // The indicator stays up across both SDK steps and is dismissed in the pay callbacks.
        showDefaultLoading(false);
        XiaoMiPayUtils.miLogin2(this, accountType, accountId, new OnMiLoginListener() {
            @Override
            public void onLoginSuccess(final MiAccountInfo miAccountInfo) {
                // Each callback returns early when isAlive() is false, so no dialog or toast is
                // started on a page that is no longer alive.
                if (!isAlive()) {
                    return;
                }
                // runOnUiThread starts the payment on the UI thread, whichever thread delivered
                // the login callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each attempt passes a newly generated random UUID string along with the
                        // product id.
                        XiaoMiPayUtils.miPay(BuyCloudSyncActivity.this, UUID.randomUUID().toString(), "p_cloud_sync_1", 1, new OnMiPayListener() {
                            @Override
                            public void onPayCancel() {
                                if (!isAlive()) {
                                    return;
                                }
                                dismissLoading();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPaySuccessDialog();
                                    }
                                });
                            }

                            @Override
                            public void onPayResult(final int errorCode, String msg) {
                                // Loading is dismissed before the isAlive check, so the indicator
                                // is cleared even when the rest of the callback is skipped; the
                                // overridden dismissLoading moves this to the UI thread.
                                dismissLoading();
                                Log.e("BuyCloudSyncActivity", "payForUnlock->errorCode:" + errorCode);
                                Log.e("BuyCloudSyncActivity", "payForUnlock->msg:" + msg);
                                if (!isAlive()) {
                                    return;
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only error code -4004 leads to the success dialog here;
                                        // every other code shows the pay-failed toast.
                                        if (errorCode == -4004) {
                                            showPaySuccessDialog();
                                        } else {
                                            ViewUtils.showToast(R.string.pay_failed);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }

            // A cancelled Xiaomi login shows the pay-failed toast.
            @Override
            public void onLoginCancel() {
                if (!isAlive()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.showToast(R.string.pay_failed);
                    }
                });
            }
        });
    }

    /**
     * First Huawei step. It checks that the IAP environment is ready and, on success, moves
     * straight to queryProductInfo with loading still shown.
     */
    private void checkHuaweiIapEnv() {
        showDefaultLoading(false);
        Iap.getIapClient(BuyCloudSyncActivity.this).isEnvReady().addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult result) {
                queryProductInfo();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failures that are not an IapApiException, and any status code other than 60050,
                // only dismiss the loading indicator, with no message to the user.
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    // 未登录华为帐号
                    if (status.getStatusCode() == 60050) {
                        if (status.hasResolution()) {
                            try {
                                // The resolution screen's result returns to onActivityResult under
                                // resolutionRequestCode, where returnCode 0 resumes at
                                // queryProductInfo; loading stays visible until then.
                                status.startResolutionForResult(BuyCloudSyncActivity.this, resolutionRequestCode);
                            } catch (IntentSender.SendIntentException exp) {
                                dismissLoading();
                            }
                        } else {
                            dismissLoading();
                        }
                    } else if (status.getStatusCode() == 60054) {
                        // 帐号所在地区不支持
                        dismissLoading();
                    } else {
                        dismissLoading();
                    }
                } else {
                    dismissLoading();
                }
            }
        });
    }

    /**
     * Closing goes through onBackPressed, which only delegates to the base activity.
     */
    @Override
    public void closePage() {
        onBackPressed();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_buy_cloud;
    }

    /**
     * initViews must run before bindPayButton so that the button exists when its click listener is
     * attached.
     */
    @Override
    public void init() {
        initViews();
        bindPayButton();
    }

    /**
     * Only btn_pay is handled; other ids are ignored.
     */
    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.btn_pay) {
            checkLoginAndPay();
        }
    }

    /**
     * Handles three results: the login page (1017), the Huawei purchase screen and the Huawei
     * resolution screen.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A login that returns without RESULT_OK falls through to the checks below, matches
        // neither Huawei request code and is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1017) {
            // The channel rule here differs from checkLoginAndPay, where every non-Xiaomi device
            // takes the Huawei path.
            if (BaseAppUtils.isCloudSyncPurchased()) {
                // 已经购买了云同步服务,直接提示购买成功
                showPaySuccessDialog();
            } else if (DeviceUtils.isXiaomiDevice()) {
                // 如果是小米,则走小米渠道支付
                payWithXiaomi();
            } else if (DeviceUtils.isHuaweiDevice()) {
                // 如果是华为,则走华为渠道支付
                checkHuaweiIapEnv();
            } else {
                // 如果不是这两个厂商则继续按照小米的方式走
                payWithXiaomi();
            }
            // Returning here keeps a login result away from the Huawei request-code checks below.
            return;
        }
        Log.i("BuyCloudSyncActivity", "onActivityResult->requestCode:" + requestCode);
        if (requestCode == purchaseRequestCode) {
            if (data != null) {
                dismissLoading();
                // Reads the purchase outcome that the SDK put in the result intent; its return
                // code picks the reaction below.
                PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
                int returnCode = purchaseResultInfo.getReturnCode();
                // Return codes other than the three listed only dismiss loading, with no message
                // shown.
                switch (returnCode) {
                    case 60000:
                        // 用户取消支付操作
                        break;
                    case 60051:
                        // 已拥有该商品
                        showPaySuccessDialog();
                        break;
                    // Case 0 falls through into default, which only breaks.
                    case 0:
                        // 用户支付成功
                        showPaySuccessDialog();
                    default:
                        break;
                }
            } else {
                dismissLoading();
                Log.i("BuyCloudSyncActivity", "data is null");
            }
        } else if (requestCode == resolutionRequestCode) {
            if (data != null) {
                // A missing "returnCode" extra defaults to 1, so it counts as failure and only
                // dismisses loading.
                int returnCode = data.getIntExtra("returnCode", 1);
                if (returnCode == 0) {
                    queryProductInfo();
                } else {
                    dismissLoading();
                }
            } else {
                dismissLoading();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Lets callers on any thread dismiss loading: runOnUiThread runs the task at once when called
     * on the UI thread and posts it otherwise. The qualified BuyCloudSyncActivity.super call is
     * needed because a plain super inside the anonymous Runnable would not reach the activity's
     * parent class.
     */
    @Override
    public void dismissLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BuyCloudSyncActivity.super.dismissLoading();
            }
        });
    }

    /**
     * Final Huawei step. It builds a purchase request from the product found by queryProductInfo
     * and, when the SDK returns a resolution, opens the purchase screen, whose outcome arrives in
     * onActivityResult under purchaseRequestCode.
     */
    public void launchPurchase(ProductInfo productInfo) {
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productInfo.getProductId());
        req.setPriceType(productInfo.getPriceType());
        // A fixed payload string is attached to every purchase request.
        req.setDeveloperPayload("Buy cloud sync service");

        Task<PurchaseIntentResult> task = Iap.getIapClient(BuyCloudSyncActivity.this).createPurchaseIntent(req);
        task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                Status status = result.getStatus();
                // Without a resolution there is no screen to open, so the flow ends by dismissing
                // loading, with no message.
                if (status.hasResolution()) {
                    try {
                        status.startResolutionForResult(BuyCloudSyncActivity.this, purchaseRequestCode);
                    } catch (IntentSender.SendIntentException exp) {
                        dismissLoading();
                    }
                } else {
                    dismissLoading();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Any failure to create the purchase intent dismisses the loading indicator.
                dismissLoading();
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    int returnCode = apiException.getStatusCode();
                }
            }
        });
    }

    /**
     * Middle Huawei step, reached from checkHuaweiIapEnv or after a successful resolution. It
     * requests details for one non-consumable product, whose id differs from the one used on the
     * Xiaomi path.
     */
    public void queryProductInfo() {
        List<String> productIdList = new ArrayList<>();
        productIdList.add("clound_sync_2");
        ProductInfoReq req = new ProductInfoReq();
        // priceType: 0:consumable; 1:non-consumable; 2:subscription
        req.setPriceType(1);
        req.setProductIds(productIdList);

        Task<ProductInfoResult> task = Iap.getIapClient(BuyCloudSyncActivity.this).obtainProductInfo(req);
        task.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                List<ProductInfo> productList = result.getProductInfoList();
                // The request names a single id, so the first entry is taken as that product and
                // handed to launchPurchase; this expects the list to hold at least one entry.
                ProductInfo productInfo = productList.get(0);
                launchPurchase(productInfo);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failed product query ends the flow with only the loading indicator dismissed.
                dismissLoading();
            }
        });
    }

    /**
     * Shared success step for both channels, skipped without a dialog when no account id is
     * stored. The dialog cannot be cancelled, so its OK button is the only way out, and only that
     * button sets RESULT_OK and finishes the page.
     */
    public void showPaySuccessDialog() {
        if (TextUtils.isEmpty(BaseAppUtils.getAccountId())) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.tip))
                .setMessage(getString(R.string.buy_cloud_sync_succ_tip))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                })
                .show();
    }
}
