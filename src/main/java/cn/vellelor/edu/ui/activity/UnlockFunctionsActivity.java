/*
 * Sells the close-ad unlock product and shows a success dialog once payment is confirmed. A
 * pay-button click reaches closeAd, which requires network access and a logged-in user. It then
 * calls payForUnlock directly on devices where isHuaweiDevice is true, and otherwise logs in
 * through XiaoMiPayUtils first. payForUnlock pays through the Xiaomi SDK on Xiaomi devices and
 * otherwise through the Iap chain isEnvReady, queryProductInfo, launchPurchase. Screen results
 * come back to onActivityResult under request codes 4002, 4003 and, for login, 1012. Failure
 * callbacks along the chain dismiss the loading indicator, and back presses open a
 * confirm-to-leave dialog.
 */
package cn.vellelor.edu.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.view.UnlockAppTipDialog;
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

public class UnlockFunctionsActivity extends PaintBaseActivity {

    /**
     * These views are found in initViews with findViewById, so they stay null until init runs.
     */
    private Button payButton;
    private ImageView effectImage;
    private TextView tipText;

    /**
     * Id of the product requested from the Iap catalog; set in initViews and read by
     * queryProductInfo.
     */
    private String productId;

    /**
     * Created on the first back press and reused on later ones.
     */
    private UnlockAppTipDialog tipDialog;

    /**
     * Request code for the Iap purchase screen, matched in onActivityResult.
     */
    public final int purchaseRequestCode = 4002;

    /**
     * Request code for the screen that resolves an Iap environment problem; its result decides
     * whether queryProductInfo runs.
     */
    public final int resolutionRequestCode = 4003;

    private void setupPayButton() {
        setClickListeners(payButton);
    }

    /**
     * Sets the title and appends the permanent-close-ad label when ads are shown. It also sizes
     * the effect image to half the screen width with a 1080:1360 ratio and fixes the product id
     * and tip text.
     */
    private void initViews() {
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.unlock_function, ContextCompat.getColor(x.app(), R.color.main_text_color));

        if (SharedPreferenceService.isNeedShowAd()) {
            String titleText = getString(R.string.unlock_function) + "(" + getString(R.string.permanent_close_ad) + ")";
            setTitleTextWithColor(titleText, ContextCompat.getColor(x.app(), R.color.main_text_color));
        }

        payButton = findViewById(R.id.btn_pay);
        effectImage = findViewById(R.id.iv_effect);
        tipText = findViewById(R.id.tv_unlock_tip);

        int imageWidth = DeviceUtils.getScreenWidth(x.app()) / 2;
        // Integer math with the multiplication first: on a 1080-pixel screen the width is 540 and
        // the height is 540 * 1360 / 1080 = 680.
        int imageHeight = imageWidth * 1360 / 1080;

        // The cast requires the image's layout params to be LinearLayout params; any other parent
        // layout throws ClassCastException here.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) effectImage.getLayoutParams();
        layoutParams.width = imageWidth;
        layoutParams.height = imageHeight;

        effectImage.setLayoutParams(layoutParams);

        productId = "Close_Ad_1";
        tipText.setText(R.string.close_ad_tip);
    }

    // 支付
    private void payForUnlock() {
        // Loading is shown before branching. Both payment routes finish in callbacks that hide it
        // through the overridden dismissLoading, which is safe from any thread.
        showDefaultLoading(false);

        if (DeviceUtils.isXiaomiDevice()) {
            // Each attempt passes a new random UUID together with the fixed product code
            // p_unlock_function_or_close_ad_1.
            XiaoMiPayUtils.miPay(this, UUID.randomUUID().toString(), "p_unlock_function_or_close_ad_1", 1, new OnMiPayListener() {
                @Override
                public void onPayCancel() {
                    // Once the activity is no longer alive, all UI work is skipped, including
                    // dismissing the loading indicator.
                    if (!isAlive()) {
                        return;
                    }
                    dismissLoading();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtils.showToastById(R.string.pay_failed);
                        }
                    });
                }

                @Override
                public void onPayResult(final int errorCode, String msg) {
                    // Unlike the cancel path, loading is dismissed before the liveness check.
                    dismissLoading();
                    Log.e("UnlockFunctionsActivity", "payForUnlock->errorCode:" + errorCode);
                    Log.e("UnlockFunctionsActivity", "payForUnlock->msg:" + msg);

                    if (!isAlive()) {
                        return;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only error code -4004 leads to the success dialog; any other code
                            // shows the pay-failed toast.
                            if (errorCode == -4004) {
                                showUnlockSuccess();
                            } else {
                                ViewUtils.showToastById(R.string.pay_failed);
                            }
                        }
                    });
                }
            });
        } else {
            // Checks the Iap environment first. Success goes on to queryProductInfo; failure
            // either opens a resolution screen or dismisses loading.
            Iap.getIapClient(this)
                    .isEnvReady()
                    .addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
                        @Override
                        public void onSuccess(IsEnvReadyResult result) {
                            queryProductInfo();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if (e instanceof IapApiException) {
                                IapApiException apiException = (IapApiException) e;
                                Status status = apiException.getStatus();
                                // Only status 60050 with a resolution opens a screen, under
                                // resolutionRequestCode, so the flow continues in
                                // onActivityResult. Every other failure, including 60054 and
                                // non-Iap exceptions, just dismisses loading.
                                if (status.getStatusCode() == 60050) {
                                    if (status.hasResolution()) {
                                        try {
                                            status.startResolutionForResult(UnlockFunctionsActivity.this, resolutionRequestCode);
                                        } catch (IntentSender.SendIntentException mE) {
                                            dismissLoading();
                                        }
                                    } else {
                                        dismissLoading();
                                    }
                                } else if (status.getStatusCode() == 60054) {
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
    }

    private void showExitDialog() {
        // One dialog instance is reused. setCancelable(false) blocks back and outside taps, and
        // confirming finishes the activity.
        if (tipDialog == null) {
            tipDialog = new UnlockAppTipDialog(this);
        }

        tipDialog.setCancelable(false);
        tipDialog.setOnConfirmListener(new UnlockAppTipDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                finish();
            }
        });
        tipDialog.show();
    }

    private void closeAd() {
        // Checks run in this order: network, then login, then device type. A user who is not
        // logged in goes to LoginMethodActivity with login_reason 1 under request code 1012, and
        // onActivityResult resumes from there.
        if (!NetWorkUtils.checkNetworkWithToast(this)) {
            Log.e("UnlockFunctionsActivity", "closeAd：网络不可用");
            return;
        }

        if (!SharedPreferenceService.isLogin()) {
            Intent intent = new Intent(this, LoginMethodActivity.class);
            intent.putExtra("login_reason", 1);
            ActivityUtils.startActivityForResult(this, intent, 1012);
        } else if (DeviceUtils.isHuaweiDevice()) {
            payForUnlock();
        } else {
            UserInfo userInfo = SharedPreferenceService.getUserInfo();
            // Without stored user info, the click does nothing further.
            if (userInfo == null) {
                return;
            }

            String account = null;
            boolean useMiSDK = false;
            // Type 4 users log in through the mi_sdk mode with no account id; every other type
            // uses app mode with its stored account id.
            if (userInfo.getType() == 4) {
                account = null;
                useMiSDK = true;
            } else {
                account = userInfo.getAccountId();
                useMiSDK = false;
            }

            XiaoMiPayUtils.miLogin2(this, useMiSDK ? "mi_sdk" : "app", account, new OnMiLoginListener() {
                @Override
                public void onLoginCancel() {
                    if (!isAlive()) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtils.showToastById(R.string.pay_failed);
                        }
                    });
                }

                @Override
                public void onLoginSuccess(MiAccountInfo miAccountInfo) {
                    if (!isAlive()) {
                        return;
                    }

                    // After a successful login, payment starts on the UI thread, but only while
                    // the activity is alive.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            payForUnlock();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void closePage() {
        // Sends the page's close action through onBackPressed, so it also shows the exit dialog.
        onBackPressed();
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.btn_pay) {
            closeAd();
        }
    }

    /**
     * Builds a purchase request from the queried product's id and price type with a fixed
     * developer payload. It then opens the purchase screen from the returned status under
     * purchaseRequestCode. With no resolution, or if starting it fails, loading is dismissed and
     * the flow stops.
     */
    public void launchPurchase(ProductInfo product) {
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(product.getProductId());
        req.setPriceType(product.getPriceType());
        req.setDeveloperPayload("Unlock App");
        Task<PurchaseIntentResult> task = Iap.getIapClient(this).createPurchaseIntent(req);
        task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                Status status = result.getStatus();
                if (status.hasResolution()) {
                    try {
                        status.startResolutionForResult(UnlockFunctionsActivity.this, purchaseRequestCode);
                    } catch (IntentSender.SendIntentException e) {
                        dismissLoading();
                    }
                } else {
                    dismissLoading();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Any failure to create the purchase intent dismisses loading.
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
     * Asks Iap for the single product in productId with price type 1 and passes the first returned
     * ProductInfo to launchPurchase; a failed request only dismisses loading.
     */
    public void queryProductInfo() {
        List<String> productIdList = new ArrayList<String>();
        productIdList.add(productId);
        ProductInfoReq req = new ProductInfoReq();
        req.setPriceType(1);
        req.setProductIds(productIdList);
        Task<ProductInfoResult> task = Iap.getIapClient(this).obtainProductInfo(req);
        task.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                List<ProductInfo> productList = result.getProductInfoList();
                // If the returned product list is empty, get(0) throws IndexOutOfBoundsException
                // inside this callback.
                launchPurchase(productList.get(0));
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                dismissLoading();
            }
        });
    }

    /**
     * Non-cancellable dialog whose OK button closes the activity. It is reached from a Xiaomi pay
     * result, an Iap purchase result, or a login return when the VIP is already valid.
     */
    public void showUnlockSuccess() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.tip))
                .setMessage(getString(R.string.function_unlock_succ))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        UnlockFunctionsActivity.this.finish();
                    }
                })
                .show();
    }

    @Override
    public void init() {
        initViews();
        setupPayButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful login return is handled first. An already valid VIP skips payment;
        // otherwise closeAd runs again with the new login state.
        if (resultCode == RESULT_OK && requestCode == 1012) {
            if (BaseAppUtils.isVipValid()) {
                showUnlockSuccess();
            } else {
                closeAd();
            }

            return;
        }

        Log.i("UnlockFunctionsActivity", "onActivityResult->requestCode:" + requestCode);
        // For the purchase screen, loading is dismissed and return codes 0 and 60051 show the
        // success dialog; 60000 and any other code show nothing.
        if (requestCode == purchaseRequestCode) {
            if (data != null) {
                dismissLoading();
                PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);

                if (purchaseResultInfo.getReturnCode() == 60000) {
                    // 用户取消支付
                } else if (purchaseResultInfo.getReturnCode() == 60051) {
                    // 已经拥有
                    showUnlockSuccess();
                } else if (purchaseResultInfo.getReturnCode() == 0) {
                    showUnlockSuccess();
                }
            } else {
                dismissLoading();
                Log.i("UnlockFunctionsActivity", "data is null");
            }
        } else if (requestCode == resolutionRequestCode) {

            if (data != null) {
                // A missing returnCode defaults to 1, which is handled like any non-zero result:
                // loading is dismissed and the purchase stops.
                int returnCode = data.getIntExtra("returnCode", 1);
                if (returnCode == 0) {
                    // 请使用环境具备后的结果码拉起IAP收银台或者其他业务逻辑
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
        // Back never leaves directly; it opens the exit dialog, and confirming that dialog
        // finishes the activity.
        showExitDialog();
    }

    @Override
    public void dismissLoading() {
        // Payment callbacks may call this from any thread, so the base implementation is always
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnlockFunctionsActivity.super.dismissLoading();
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_unlock_functions;
    }
}
