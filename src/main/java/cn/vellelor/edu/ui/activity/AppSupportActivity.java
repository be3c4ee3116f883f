/*
 * Lets the user pick a support amount and pay it through Xiaomi or Huawei in-app payment.
 * selectedMoneyIndex defaults to 2 and is changed by the money dialog. It indexes reward_moneys,
 * payProductIds and productIds, so all three must line up entry for entry. On Huawei devices the
 * chain is isEnvReady, then queryProductInfo, then launchPurchase, and the results of the
 * resolution and payment screens arrive in onActivityResult. Other devices take the Xiaomi path,
 * which first requires a logged-in user and then runs MI login followed by MI pay.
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
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.vellelor.edu.paint.view.PaintSettingSelectView;
import cn.vellelor.edu.paint.view.RewardMoneySelectDialog;
import cn.welrara.baselib.bean.EventBusMsg;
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

import org.greenrobot.eventbus.EventBus;
import org.xutils.view.annotation.ViewInject;

public class AppSupportActivity extends PaintBaseActivity {

    @ViewInject(R.id.ssv_reward_money)
    private PaintSettingSelectView rewardMoneyView;
    @ViewInject(R.id.btn_reward_now)
    private Button rewardButton;

    /**
     * Request codes let onActivityResult tell the Huawei payment screen from the environment
     * resolution dialog. Login uses 1019.
     */
    public final int purchaseRequestCode = 4002;
    public final int iapResolutionRequestCode = 4003;
    /**
     * Xiaomi product IDs in the same order as reward_moneys and productIds.
     */
    private final String[] payProductIds = new String[]{"p_app_support_1", "p_app_support_2", "p_app_support_3", "p_app_support_4", "p_app_support_5"};

    private String[] rewardMoneys;
    private int selectedMoneyIndex;
    private RewardMoneySelectDialog moneySelectDialog;
    private AppCommonTipDialog tipDialog;

    private void bindListeners() {
        setClickListeners(rewardButton, rewardMoneyView);
    }

    private void initRewardMoney() {
        rewardMoneys = getResources().getStringArray(R.array.reward_moneys);
        rewardMoneyView.setValue(rewardMoneys[2]);
        // The third amount is preselected, so reward_moneys must have at least three entries.
        selectedMoneyIndex = 2;
    }

    private void payWithXiaomi() {
        if (!SharedPreferenceService.isLogin()) {
            // Login is started for result 1019, and onActivityResult calls payWithXiaomi again on
            // RESULT_OK to resume the payment.
            Intent intent = new Intent(this, LoginMethodActivity.class);
            intent.putExtra("login_reason", 3);
            ActivityUtils.startActivityForResult(this, intent, 1019);
            return;
        } else {
            UserInfo userInfo = SharedPreferenceService.getUserInfo();
            if (userInfo == null) {
                return;
            }
            String thirdPartyAccountId = null;
            String loginType = null;
            // Type 4 users log in through mi_sdk with no account ID. Every other type uses "app"
            // and passes the stored account ID.
            if (userInfo.getType() == 4) {
                loginType = "mi_sdk";
            } else {
                loginType = "app";
                thirdPartyAccountId = userInfo.getAccountId();
            }
            showDefaultLoading(false);
            // The MI SDK is initialised right before login, each time this path runs.
            PaintApplication.getInstance().initMiSdk(this);
            XiaoMiPayUtils.miLogin2(this, loginType, thirdPartyAccountId, new OnMiLoginListener() {
                @Override
                public void onLoginCancel() {
                    // A callback that arrives after the activity is gone is ignored.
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
                    // Stored in a field so that the Runnable below can read it and build
                    // payRequestInfo from it.
                    miUid = miAccountInfo.getUid();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A new UUID serves as the order ID for each payment. The same value
                            // goes into payRequestInfo and into miPay.
                            String orderId = UUID.randomUUID().toString();
                            payRequestInfo = new XiaoMiPayRequestInfo("YOUR_MI_APP_ID", orderId, miUid);
                            XiaoMiPayUtils.miPay(AppSupportActivity.this, orderId, payProductIds[selectedMoneyIndex], 1, new OnMiPayListener() {
                                @Override
                                public void onPayCancel() {
                                    // Posted before the isAlive check, so listeners get it even
                                    // after this activity has gone.
                                    EventBus.getDefault().post(new EventBusMsg(4, payRequestInfo));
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
                                public void onPayResult(int errorCode, String msg) {
                                    Log.e("AppSupportActivity", "payForUnlock->errorCode:" + errorCode);
                                    Log.e("AppSupportActivity", "payForUnlock->msg:" + msg);
                                    if (!isAlive()) {
                                        return;
                                    }
                                    dismissLoading();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // -4004 shows the success tip, -4005 shows the cancel
                                            // toast, and any other code shows the failure toast.
                                            if (errorCode == -4004) {
                                                showSuccessTip();
                                            } else if (errorCode == -4005) {
                                                ViewUtils.showToastById(R.string.cancel_pay);
                                            } else {
                                                ViewUtils.showToastById(R.string.pay_failed);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    private void payWithHuawei() {
        // 在开始IAP流程之前，调用IAP的isEnvReady接口查询IAP环境是否就绪
        showDefaultLoading(false);
        // Iap.getIapClient is called with this activity, and the IAP tasks report back through the
        // listeners.
        Task<IsEnvReadyResult> task = Iap.getIapClient(this).isEnvReady();
        task.addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult isEnvReadyResult) {
                // IAP环境就绪，继续
                queryProductInfo();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // IAP环境未就绪
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    // With code 60050 and an available resolution, the IAP dialog opens under
                    // iapResolutionRequestCode. onActivityResult then resumes with
                    // queryProductInfo when its returnCode is 0. Every other outcome only
                    // dismisses the loading dialog.
                    if (status.getStatusCode() == 60050) {
                        if (status.hasResolution()) {
                            // 拉起IAP提供的弹窗，结果在onActivityResult中处理
                            try {
                                status.startResolutionForResult(AppSupportActivity.this, iapResolutionRequestCode);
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

    private void startPayment() {
        // Stops before any payment path when there is no network.
        if (!NetWorkUtils.checkNetworkWithToast(this)) {
            Log.e("AppSupportActivity", "closeAd：网络不可用");
            return;
        }
        // Devices that are neither Xiaomi nor Huawei also take the Xiaomi path.
        if (DeviceUtils.isXiaomiDevice()) {
            payWithXiaomi();
        } else if (DeviceUtils.isHuaweiDevice()) {
            payWithHuawei();
        } else {
            payWithXiaomi();
        }
    }

    private void showMoneySelectDialog() {
        // The dialog is built once and reused. Its listener is set again on each open.
        if (moneySelectDialog == null) {
            moneySelectDialog = new RewardMoneySelectDialog(this);
        }
        moneySelectDialog.setOnMoneySelectListener(new RewardMoneySelectDialog.OnMoneySelectListener() {
            @Override
            public void onMoneySelected(int moneyShow) {
                // The dialog reports a position, which is used directly as the index into
                // rewardMoneys and both product arrays.
                AppSupportActivity.this.selectedMoneyIndex = moneyShow;
                rewardMoneyView.setValue(rewardMoneys[selectedMoneyIndex]);
            }
        });
        moneySelectDialog.show();
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.btn_reward_now) {
            startPayment();
        } else if (viewId == R.id.ssv_reward_money) {
            showMoneySelectDialog();
        }
    }

    public void launchPurchase(ProductInfo product) {
        // 通过product填写购买参数
        PurchaseIntentReq req = new PurchaseIntentReq();
        // The request copies the product ID and price type from the ProductInfo that
        // queryProductInfo obtained.
        req.setProductId(product.getProductId());
        req.setPriceType(product.getPriceType());
        String developPayload = "App support";
        req.setDeveloperPayload(developPayload);
        // 调用createPurchaseIntent接口发送购买请求到IAP
        Task<PurchaseIntentResult> task = Iap.getIapClient(this).createPurchaseIntent(req);
        task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                Status status = result.getStatus();
                // With a resolution the IAP payment screen opens, and its outcome arrives in
                // onActivityResult under purchaseRequestCode. Without one, only the loading dialog
                // is dismissed.
                if (status.hasResolution()) {
                    // 拉起IAP支付界面，结果在onActivityResult中处理
                    try {
                        status.startResolutionForResult(AppSupportActivity.this, purchaseRequestCode);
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
                // A failed purchase request only dismisses the loading dialog.
                dismissLoading();
                if (e instanceof IapApiException) {
                    IapApiException apiEx = (IapApiException) e;
                    Status status = apiEx.getStatus();
                    int returnCode = apiEx.getStatusCode();
                }
            }
        });
    }

    @Override
    public void init() {
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.app_support, Color.parseColor("#202020"));
        initRewardMoney();
        bindListeners();
    }

    private XiaoMiPayRequestInfo payRequestInfo;
    private String miUid;

    /**
     * 待购买的华为商品ID数组
     */
    public final String[] productIds = {"App_Support_1", "App_Support_5", "App_Support_10", "App_Support_15", "App_Support_20"};

    /**
     * 查询待购买商品的具体信息
     */
    public void queryProductInfo() {
        // Only the selected product is requested, so the result list is expected to hold that
        // single product.
        List<String> productIdList = new ArrayList<String>();
        productIdList.add(productIds[selectedMoneyIndex]);
        ProductInfoReq req = new ProductInfoReq();
        req.setPriceType(1);
        req.setProductIds(productIdList);
        Task<ProductInfoResult> task = Iap.getIapClient(this).obtainProductInfo(req);
        task.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                List<ProductInfo> productsList = result.getProductInfoList();
                // The first entry is the one product that was requested.
                launchPurchase(productsList.get(0));
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                dismissLoading();
            }
        });
    }

    public void showSuccessTip() {
        // Built once and reused. It has only the OK button and cannot be cancelled, and confirming
        // finishes the activity.
        if (tipDialog == null) {
            tipDialog = new AppCommonTipDialog(this);
            tipDialog.setCustomTitle(getString(R.string.tip));
            tipDialog.setMessage(getString(R.string.support_app_sccess_tip));
            tipDialog.setYesText(getString(R.string.ok));
            tipDialog.hideNoButton();
            tipDialog.setCancelable(false);
            tipDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    AppSupportActivity.this.finish();
                }
            });
        }
        tipDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == purchaseRequestCode) {
            if (data != null) {
                dismissLoading();
                PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
                // Return code 60000 shows the cancel toast. Codes 60051 and 0 both show the
                // success tip. Only 0 also reports to ServerUtils.updateWork with the package
                // name, version name, phone brand and current time. Any other code gets no
                // message, and the loading dialog has already been dismissed.
                if (purchaseResultInfo.getReturnCode() == 60000) {
                    // 用户取消支付
                    ViewUtils.showToastById(R.string.cancel_pay);
                } else if (purchaseResultInfo.getReturnCode() == 60051) {
                    showSuccessTip();
                } else if (purchaseResultInfo.getReturnCode() == 0) {
                    // 支付流程成功
                    showSuccessTip();
                    ServerUtils.updateWork(PackageUtils.getPackageName(this), PackageUtils.getVersionName(this), DeviceUtils.getDeviceInfo(this).getPhoneBrand(), System.currentTimeMillis(), null);
                }
            } else {
                Log.i("AppSupportActivity", "data is null");
                dismissLoading();
            }
        } else if (requestCode == iapResolutionRequestCode) {
            if (data != null) {
                // A missing extra defaults to 1, which counts as not ready, so the purchase flow
                // does not continue.
                int result = data.getIntExtra("returnCode", 1);
                if (result == 0) {
                    queryProductInfo();
                } else {
                    dismissLoading();
                }
            } else {
                dismissLoading();
            }
        } else if (requestCode == 1019) {
            // Returning from LoginMethodActivity with RESULT_OK retries the Xiaomi payment, which
            // now finds a logged-in user.
            if (resultCode == Activity.RESULT_OK) {
                payWithXiaomi();
            } else {
                dismissLoading();
            }
        } else {
            // Any other request code only dismisses the loading dialog.
            dismissLoading();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_app_support;
    }
}
