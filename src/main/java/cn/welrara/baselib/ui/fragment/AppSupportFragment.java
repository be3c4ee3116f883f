/*
 * Lets the user pay a chosen support amount, through the Xiaomi game SDK on Xiaomi devices or
 * Huawei in-app purchases on Huawei devices. The spinner position selects the same index in
 * productIds (Huawei) and payProductIds (Xiaomi). The Xiaomi path first checks the local login,
 * opening the login screen and resuming from onActivityResult with code 1019, then logs in to
 * Xiaomi and pays. The Huawei path checks the IAP environment, queries the selected product and
 * launches its purchase intent. Failures along either path end in onPayFailed, which reposts the
 * base handler to the UI thread.
 */
package cn.welrara.baselib.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.bean.EventBusMsg;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.bean.XiaoMiPayRequestInfo;
import cn.welrara.baselib.listener.OnMiLoginListener;
import cn.welrara.baselib.listener.OnMiPayListener;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.ui.activity.AppSupportActivity;
import cn.welrara.baselib.ui.activity.LoginMethodActivity;
import cn.welrara.baselib.utils.ActivityUtils;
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
import com.huawei.hms.support.api.client.Status;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class AppSupportFragment extends AppBaseFragment {

    private Button supportButton;
    private Spinner amountSpinner;
    /**
     * Uid returned by the Xiaomi login, kept in a field so the pay runnable can build
     * payRequestInfo from it.
     */
    private String miUid;
    /**
     * Describes the current Xiaomi payment attempt; it is rebuilt with a fresh request id on each
     * attempt and posted on EventBus if the payment is cancelled.
     */
    private XiaoMiPayRequestInfo payRequestInfo;

    /**
     * Request code used when the Huawei purchase screen is launched; envRequestCode is used for
     * the IAP environment resolution screen.
     */
    public final int purchaseRequestCode = 4002;
    public final int envRequestCode = 4003;
    /**
     * Huawei product ids, indexed by the spinner position, so they must keep the same count and
     * order as payProductIds and the spinner entries; the default selection 2 picks
     * App_Support_10.
     */
    public final String[] productIds = {
            "App_Support_1",
            "App_Support_5",
            "App_Support_10",
            "App_Support_15",
            "App_Support_20",
    };
    /**
     * Xiaomi product ids for the same five amounts, indexed the same way; position 2 picks
     * p_app_support_3.
     */
    private final String[] payProductIds = {
            "p_app_support_1",
            "p_app_support_2",
            "p_app_support_3",
            "p_app_support_4",
            "p_app_support_5",
    };

    /**
     * Needs a local login first: without one it opens the login screen with reason 3 and returns,
     * and onActivityResult calls this method again on RESULT_OK for code 1019.
     */
    private void payWithMiAccount() {

        if (!SharedPreferenceService.isLogin()) {
            Intent intent = new Intent(getActivity(), LoginMethodActivity.class);
            intent.putExtra("login_reason", 3);
            ActivityUtils.startActivityForResult(this, intent, 1019);
            return;
        }

        // 获取相关用户数据
        UserInfo userInfo = SharedPreferenceService.getUserInfo();
        if (userInfo == null) {
            return;
        }
        String loginType = null;
        String miGameTokenMd5 = null;
        // Type 4 users log in with mi_sdk and no token; every other type uses app and passes the
        // account id as miGameTokenMd5.
        if (userInfo.getType() == 4) {
            loginType = "mi_sdk";
        } else {
            loginType = "app";
            miGameTokenMd5 = userInfo.getAccountId();
        }
        showLoading(false);

        // 登录小米账号
        XiaoMiPayUtils.miLogin2(getActivity(), loginType, miGameTokenMd5, new OnMiLoginListener() {
            @Override
            public void onLoginCancel() {
                // 取消登陆的话，提示用户失败
                Activity activity = getActivity();
                // The callback can arrive after the fragment has left its activity, so it stops
                // when there is no live activity to show the toast on.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.showToastById(R.string.pay_failed);
                    }
                });
            }

            @Override
            public void onLoginSuccess(MiAccountInfo miAccountInfo) {

                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // Stored before switching threads because the pay runnable below reads it from the
                // field.
                miUid = miAccountInfo.getUid();

                // pay
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A fresh random id for each attempt; the same value goes into
                        // payRequestInfo and into miPay, so the two can be matched.
                        String requestId = UUID.randomUUID().toString();
                        payRequestInfo = new XiaoMiPayRequestInfo("YOUR_XIAOMI_APP_ID", requestId, miUid);

                        // Quantity is 1; the product is the payProductIds entry at the current
                        // spinner position.
                        XiaoMiPayUtils.miPay(getActivity(), requestId, payProductIds[amountSpinner.getSelectedItemPosition()], 1, new OnMiPayListener() {
                            @Override
                            public void onPayCancel() {
                                // Posted before the activity check, so subscribers get the type 4
                                // message even if the screen is already finishing.
                                EventBus.getDefault().post(new EventBusMsg(4, payRequestInfo));
                                // The callbacks cast the host to AppSupportActivity, so this
                                // fragment must be hosted by that activity.
                                AppSupportActivity activity = (AppSupportActivity) getActivity();
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }
                                onPayFailed();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.showSuccessDialog();
                                    }
                                });
                            }

                            @Override
                            public void onPayResult(int errorCode, String msg) {
                                // onPayFailed runs for every result code; only the dialog or toast
                                // shown below depends on the code.
                                onPayFailed();
                                Log.e("AppSupportFragment", "payForUnlock->errorCode:" + errorCode);
                                Log.e("AppSupportFragment", "payForUnlock->msg:" + msg);
                                AppSupportActivity activity = (AppSupportActivity) getActivity();
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Code -4004 shows the success dialog; every other code
                                        // shows the pay_failed toast.
                                        if (errorCode == -4004) {
                                            activity.showSuccessDialog();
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

    /**
     * Records the selected Huawei product id on the host as its close-ad tag, then asks IAP
     * whether its environment is ready, continuing to queryProductInfo on success.
     */
    private void checkHuaweiEnvAndPay() {
        showLoading(false);
        String closeAdTag = productIds[amountSpinner.getSelectedItemPosition()];
        FragmentActivity activity = getActivity();
        // A null host also fails this check, so the tag is skipped and the null return below ends
        // the attempt.
        if (activity instanceof AppSupportActivity) {
            ((AppSupportActivity) activity).setCloseAdTag(closeAdTag);
        }
        activity = getActivity();
        if (activity == null) {
            return;
        }
        Task<IsEnvReadyResult> isEnvReadyTask = Iap.getIapClient(activity).isEnvReady();
        isEnvReadyTask
                .addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
                    @Override
                    public void onSuccess(IsEnvReadyResult result) {
                        queryProductInfo();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // An error that carries no IAP status has nothing to resolve, so it fails
                        // straight away.
                        if (!(e instanceof IapApiException)) {
                            onPayFailed();
                            return;
                        }
                        IapApiException apiException = (IapApiException) e;
                        Status status = apiException.getStatus();
                        // For status 60050 a resolution, when offered, is launched with
                        // envRequestCode; with no resolution, or if launching throws, the attempt
                        // fails.
                        if (status.getStatusCode() == 60050) {
                            if (status.hasResolution()) {
                                try {
                                    status.startResolutionForResult(getActivity(), envRequestCode);
                                } catch (IntentSender.SendIntentException exp) {
                                    onPayFailed();
                                }
                            } else {
                                onPayFailed();
                            }
                        } else if (status.getStatusCode() == 60054) {
                            onPayFailed();
                        } else {
                            onPayFailed();
                        }
                    }
                });
    }

    /**
     * The network is checked first. After that, Xiaomi devices take the Mi path and Huawei devices
     * take the IAP path, while other devices start nothing.
     */
    private void startSupportPay() {
        if (!NetWorkUtils.checkNetworkWithToast(getActivity())) {
            Log.e("AppSupportFragment", "closeAd：网络不可用");
            return;
        }
        if (DeviceUtils.isXiaomiDevice()) {
            payWithMiAccount();
        } else if (DeviceUtils.isHuaweiDevice()) {
            checkHuaweiEnvAndPay();
        }
    }

    /**
     * Start a purchase or subscription request
     *
     * @param productInfo Indicates the product information obtained using the
     *                    {@link Iap#getIapClient(Activity)} API.
     */
    public void launchPurchase(final ProductInfo productInfo) {
        // Copies the product id and price type from the queried product, so the purchase matches
        // what IAP returned; the payload labels the purchase.
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productInfo.getProductId());
        req.setPriceType(productInfo.getPriceType());
        req.setDeveloperPayload("App support");
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Task<PurchaseIntentResult> task = Iap.getIapClient(activity).createPurchaseIntent(req);
        task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                Status status = result.getStatus();
                // The purchase screen is launched through the status resolution on the host
                // activity with purchaseRequestCode; a status without a resolution, or a launch
                // that throws, fails the attempt.
                if (status.hasResolution()) {
                    try {
                        status.startResolutionForResult(activity, purchaseRequestCode);
                    } catch (IntentSender.SendIntentException exp) {
                        onPayFailed();
                    }
                } else {
                    onPayFailed();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Every failure ends the attempt, whether or not it is an IapApiException.
                onPayFailed();
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    apiException.getStatus();
                    apiException.getStatusCode();
                }
            }
        });
    }

    public void queryProductInfo() {
        List<String> productIdList = new ArrayList<>();
        // Requests the single product at the spinner position, for example App_Support_10 for the
        // default selection 2.
        productIdList.add(productIds[amountSpinner.getSelectedItemPosition()]);
        ProductInfoReq req = new ProductInfoReq();
        // priceType: 0: consumable 1: non-consumable 2: subscription
        req.setPriceType(1);
        req.setProductIds(productIdList);

        // Call the obtainProductInfo API
        Task<ProductInfoResult> task = Iap.getIapClient(getActivity()).obtainProductInfo(req);
        task.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                // Obtain the result
                List<ProductInfo> productList = result.getProductInfoList();
                // Only the first entry is used, matching the single id in the request.
                launchPurchase(productList.get(0));
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                onPayFailed();
            }
        });
    }

    @Override
    public void onClick2(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.btn_support) {
            startSupportPay();
        }
    }

    /**
     * Called from IAP and Xiaomi callbacks as well as the UI, so the base handler is reposted to
     * the UI thread; when the fragment is detached the call is dropped.
     */
    @Override
    public void onPayFailed() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppSupportFragment.super.onPayFailed();
                }
            });
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_app_support;
    }

    @Override
    public void initListeners() {
        // Uses the button assigned in initViews, which is null before that method has run.
        setClickListeners(supportButton);
    }

    @Override
    public void initViews() {
        initToolbar();
        setToolbarTitle(R.string.app_support);
        amountSpinner = (Spinner) findViewById(R.id.sp_amount);
        supportButton = (Button) findViewById(R.id.btn_support);
        // Defaults to index 2, the third amount, which maps to App_Support_10 and p_app_support_3.
        amountSpinner.setSelection(2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for 1019, the login screen, resumes the Xiaomi payment. RESULT_OK for any
        // other code does nothing here, and any non-OK result fails the attempt.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1019:
                    payWithMiAccount();
                    break;
            }
        } else {
            onPayFailed();
        }
    }
}
