/*
 * Lets the user pick a support amount and pay it through Huawei in-app purchase or Xiaomi payment,
 * with the provider chosen by CommonUtils.isHuaweiMarket(). The field selectedMoneyIndex is the
 * shared state: it indexes the displayed amounts, huaweiProductIds and xiaomiProductIds, so all
 * three must stay in the same order. The Huawei path runs checkHuaweiEnvironment, then
 * queryProductInfo, then purchaseProduct, and ends in onActivityResult; a resolution result comes
 * back through REQUEST_RESOLUTION and retries the query. The Xiaomi path may first open a login
 * screen whose result re-enters payWithXiaomi, then runs miLogin2 and miPay. A loading indicator
 * is shown when payment starts, and a success dialog that finishes the activity on confirm ends a
 * successful payment.
 */
package cn.vellelor.edu.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.util.Log;
import android.widget.Button;

import androidx.annotation.Nullable;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.system.PaintApplication;
import cn.vellelor.edu.paint.utils.CommonUtils;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.vellelor.edu.paint.view.PaintSettingSelectView;
import cn.vellelor.edu.paint.view.RewardMoneySelectDialog;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.bean.XiaoMiPayRequestInfo;
import cn.welrara.baselib.listener.OnMiLoginListener;
import cn.welrara.baselib.listener.OnMiPayListener;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PackageUtils;
import cn.welrara.baselib.utils.ServerUtils;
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

import org.xutils.view.annotation.ViewInject;

public class PaperAppSupportActivity extends PaintBaseActivity {

    @ViewInject(R.id.ssv_reward_money)
    private PaintSettingSelectView rewardMoneyView;

    /**
     * Loaded from the reward_moneys string array and indexed by selectedMoneyIndex to produce the
     * label shown in rewardMoneyView.
     */
    private String[] rewardMoneyOptions;

    /**
     * Starts at 2 and is changed only by the selector dialog; both product arrays hold five ids,
     * so payment lookups need a value from 0 to 4.
     */
    private int selectedMoneyIndex;

    @ViewInject(R.id.btn_reward_now)
    private Button rewardButton;

    private RewardMoneySelectDialog rewardDialog;

    /**
     * Request code for the Huawei checkout page that purchaseProduct launches; onActivityResult
     * matches it to read the purchase outcome.
     */
    public final int REQUEST_PURCHASE_RESULT = 4002;

    /**
     * Request code for the environment resolution started in checkHuaweiEnvironment; a returnCode
     * of 0 in its result retries queryProductInfo.
     */
    public final int REQUEST_RESOLUTION = 4003;

    /**
     * Kept in the same order as xiaomiProductIds and the displayed amounts; for example, index 2
     * selects "App_Support_10" here and "p_app_support_3" for Xiaomi.
     */
    public final String[] huaweiProductIds =
            new String[]{"App_Support_1", "App_Support_5", "App_Support_10",
                    "App_Support_15", "App_Support_20"};

    private final String[] xiaomiProductIds =
            new String[]{"p_app_support_1", "p_app_support_2", "p_app_support_3", "p_app_support_4", "p_app_support_5"};

    private AppCommonTipDialog tipDialog;

    private XiaoMiPayRequestInfo payRequestInfo;

    /**
     * Set in the login callback and read by the payment runnable posted right after it, so it must
     * be assigned before the runnable runs.
     */
    private String miUid;

    @Override
    public int getLayoutId() {
        return R.layout.activity_paper_app_support;
    }

    @Override
    public void init() {
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.app_support,Color.parseColor("#202020"));

        loadRewardOptions();
        bindClickListeners();
    }

    private void loadRewardOptions() {
        rewardMoneyOptions = getResources().getStringArray(R.array.reward_moneys);
        // The label and the index are set together so the shown amount matches the product bought;
        // this needs the resource array to have at least three entries.
        rewardMoneyView.setValue(rewardMoneyOptions[2]);
        selectedMoneyIndex = 2;
    }

    private void bindClickListeners() {
        setClickListeners(rewardButton, rewardMoneyView);
    }

    /**
     * Routes each returning flow by request code: the Huawei checkout result, the Huawei
     * resolution, and 1019 from the login screen opened by payWithXiaomi. Any other code only
     * dismisses the loading indicator.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PURCHASE_RESULT) {
            if (data != null) {
                dismissLoading();
                PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
                // Following the existing comments, 60000 shows a cancel toast, and both 60051 and
                // 0 show the success dialog. Any other code shows nothing, because loading was
                // already dismissed above.
                if (purchaseResultInfo.getReturnCode() == 60000) {
                    // 用户取消购买
                    ViewUtils.showToast(R.string.cancel_pay);
                } else if (purchaseResultInfo.getReturnCode() == 60051) {
                    // 用户已经购买过该商品
                    showSuccessTip();
                } else if (purchaseResultInfo.getReturnCode() == 0) {
                    // 购买成功
                    showSuccessTip();
                    // The server is notified with the package name, version name, phone brand and
                    // current time only on return code 0, not in the already-purchased case.
                    ServerUtils.updateWork(PackageUtils.getPackageName(this),
                            PackageUtils.getVersionName(this),
                            DeviceUtils.getDeviceInfo(this).getPhoneBrand(),
                            System.currentTimeMillis(), null);
                }
            } else {
                Log.i("AppSupportActivity", "data is null");
                dismissLoading();
            }
        } else if (requestCode == REQUEST_RESOLUTION) {
            if (null != data) {
                // A missing extra defaults to 1 and counts as failure, so only an explicit 0
                // continues to the product query.
                int returnCode = data.getIntExtra("returnCode", 1);
                if (0 == returnCode) {
                    queryProductInfo();
                } else {
                    dismissLoading();
                }
            } else {
                dismissLoading();
            }

        } else if (requestCode == 1019) {
            if (resultCode == Activity.RESULT_OK) {
                payWithXiaomi();
            } else {
                dismissLoading();
            }
        } else {
            dismissLoading();
        }
    }

    @Override
    public void onViewClick(int id) {
        if (id == R.id.btn_reward_now) {
            startReward();
        } else if (id == R.id.ssv_reward_money) {
            showMoneySelector();
        }
    }

    private void startReward() {
        // Without a network the method returns with only a log entry. No loading is shown, so
        // nothing needs dismissing.
        if (!NetWorkUtils.isNetworkAvailable(this)) {
            Log.e("AppSupportActivity", "closeAd：网络不可用");
            return;
        }

        if (CommonUtils.isHuaweiMarket()) {
            checkHuaweiEnvironment();
        } else {
            payWithXiaomi();
        }

    }

    /**
     * When not logged in, this opens a login screen and waits for request 1019; otherwise it logs
     * into the Xiaomi SDK and starts payment for the selected product. Loading shown here is
     * dismissed in the pay callbacks.
     */
    private void payWithXiaomi() {
        if (!SharedPreferenceService.isLogin()) {
            Intent intent = new Intent(this, LoginMethodActivity.class);
            // Paper devices open PaperLoginMethodActivity instead of LoginMethodActivity, but with
            // the same extra and request code.
            if (DeviceUtils.isPaperDevice()) {
                intent.setClass(this, PaperLoginMethodActivity.class);
            }
            intent.putExtra("login_reason", 3);
            ActivityUtils.startActivityForResult(this, intent, 1019);
            return;
        }

        UserInfo userInfo = SharedPreferenceService.getUserInfo();

        // Returns before loading is shown, so a missing user leaves no indicator to clean up.
        if (null == userInfo) {
            return;
        }

        final String loginType;

        final String openId;

        // Users of type 4 log in with "mi_sdk" and no openId. All other users pass their account
        // id as openId with the "app" type.
        if (userInfo.getType() == 4) {
            loginType = "mi_sdk";

            openId = null;
        } else {
            openId = userInfo.getAccountId();

            loginType = "app";
        }

        showDefaultLoading(false);

        // The Xiaomi SDK is initialised on each attempt, before miLogin2 uses it.
        PaintApplication.getInstance().initMiSdk(this);

        XiaoMiPayUtils.miLogin2(this, loginType, openId, new OnMiLoginListener() {
            @Override
            public void onLoginSuccess(MiAccountInfo result) {

                // Each callback checks isAlive before touching the activity, since the SDK calls
                // back asynchronously.
                if (!isAlive()) {
                    return;
                }

                miUid = result.getUid();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new UUID per attempt is the order id; the same value goes into
                        // payRequestInfo and into the miPay call.
                        final String cpOrderID = UUID.randomUUID().toString();
                        payRequestInfo = new XiaoMiPayRequestInfo("YOUR_MI_APP_ID", cpOrderID, miUid);

                        // Buys a quantity of 1 of the product at selectedMoneyIndex, so an index
                        // change after this point does not affect the running order.
                        XiaoMiPayUtils.miPay(PaperAppSupportActivity.this,
                                cpOrderID, xiaomiProductIds[selectedMoneyIndex],
                                1, new OnMiPayListener() {
                                    @Override
                                    public void onPayCancel() {
                                        // Cancel dismisses loading and then shows the success
                                        // dialog on the UI thread, the same outcome as error code
                                        // -4004 below.
                                        if (!isAlive()) {
                                            return;
                                        }

                                        dismissLoading();

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showSuccessTip();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onPayResult(int errorCode, String errMsg) {

                                        Log.e("AppSupportActivity", "payForUnlock->errorCode:" + errorCode);
                                        Log.e("AppSupportActivity", "payForUnlock->msg:" + errMsg);

                                        if (!isAlive()) {
                                            return;
                                        }

                                        dismissLoading();

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Only -4004 counts as success and -4005 as a
                                                // cancel; every other code, including unexpected
                                                // ones, shows the payment-failed toast.
                                                if (errorCode == -4004) {
                                                    showSuccessTip();
                                                } else if (errorCode == -4005) {
                                                    ViewUtils.showToast(R.string.cancel_pay);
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
     * Shows loading, then asks the Huawei client whether purchasing is available. On success it
     * goes straight to the product query. On failure, only status 60050 with a resolution
     * continues, by launching that resolution; every other failure just dismisses loading.
     */
    private void checkHuaweiEnvironment() {
        showDefaultLoading(false);
        Task<IsEnvReadyResult> task = Iap.getIapClient(this).isEnvReady();
        task.addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult result) {
                queryProductInfo();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException iapApiException = (IapApiException) e;
                    Status status = iapApiException.getStatus();
                    if (status.getStatusCode() == 60050) {
                        if (status.hasResolution()) {
                            try {
                                // The outcome of this resolution is handled in onActivityResult
                                // under REQUEST_RESOLUTION.
                                status.startResolutionForResult(PaperAppSupportActivity.this,
                                        REQUEST_RESOLUTION);
                            } catch (IntentSender.SendIntentException exp) {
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

    private void showMoneySelector() {
        // The dialog is created once and reused, while the listener is set again on each show.
        if (rewardDialog == null) {
            rewardDialog = new RewardMoneySelectDialog(this);
        }
        rewardDialog.setOnMoneySelectListener(new RewardMoneySelectDialog.OnMoneySelectListener() {
            @Override
            public void onMoneySelected(int selectedIndex) {
                // The index and the label are updated together, so the next payment uses the
                // amount now shown.
                PaperAppSupportActivity.this.selectedMoneyIndex = selectedIndex;

                rewardMoneyView.setValue(rewardMoneyOptions[selectedMoneyIndex]);
            }
        });
        rewardDialog.show();
    }

    /**
     * Builds a purchase request from the queried product's id and price type. On success it
     * launches the checkout through the returned status's resolution, and the outcome arrives in
     * onActivityResult under REQUEST_PURCHASE_RESULT. Loading stays visible until then, or is
     * dismissed here if no checkout can be launched.
     */
    public void purchaseProduct(ProductInfo productInfo) {
        PurchaseIntentReq req = new PurchaseIntentReq();
        // productId为在AppGallery Connect中配置的商品ID
        req.setProductId(productInfo.getProductId());
        // priceType：商品类型，0：消耗型商品，1：非消耗型商品，2：订阅型商品。
        req.setPriceType(productInfo.getPriceType());
        req.setDeveloperPayload("App support"); // 开发者透传字段
        Task<PurchaseIntentResult> task = Iap.getIapClient(this).createPurchaseIntent(req);
        task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                // 获取拉起支付页面Status对象，并拉起收银台。
                Status status = result.getStatus();
                if (status.hasResolution()) {
                    try {
                        status.startResolutionForResult(PaperAppSupportActivity.this, REQUEST_PURCHASE_RESULT);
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
                // A failure dismisses loading without showing the user a message.
                dismissLoading();
                // onFailure返回IapApiException。
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    int returnCode = apiException.getStatusCode();
                }
            }
        });
    }

    /**
     * Queries only the Huawei product at selectedMoneyIndex with price type 1, which the existing
     * comment lists as non-consumable. The first entry of the result is passed to purchaseProduct.
     */
    public void queryProductInfo() {
        List<String> productIdList = new ArrayList<>();
        // productId为内购商品的商品ID
        productIdList.add(huaweiProductIds[selectedMoneyIndex]);
        ProductInfoReq req = new ProductInfoReq();
        // priceType: 0：消耗型商品，1：非消耗型商品，2：订阅型商品
        req.setPriceType(1);
        req.setProductIds(productIdList);

        Task<ProductInfoResult> task = Iap.getIapClient(this).obtainProductInfo(req);
        task.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                List<ProductInfo> productList = result.getProductInfoList();
                purchaseProduct(productList.get(0));
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                dismissLoading();
            }
        });
    }

    /**
     * The dialog is built on first use and reused on later calls. Its only button finishes the
     * activity, which ends the support flow after any successful or already-made payment.
     */
    public void showSuccessTip() {

        if (tipDialog == null) {
            tipDialog = new AppCommonTipDialog(this);
            tipDialog.setCustomTitle(getString(R.string.tip));
            tipDialog.setMessage(getString(R.string.support_app_sccess_tip));
            tipDialog.setYesText(getString(R.string.ok));
            tipDialog.hideNoButton();
            // Not cancelable, so confirming is the only way to close it, and confirming also
            // finishes the activity.
            tipDialog.setCancelable(false);
            tipDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    finish();
                }
            });
        }

        tipDialog.show();

    }
}
