/*
 * Lets the user pay once to close ads permanently, either through a Xiaomi payment path or through
 * Huawei in-app purchase. A tap on the pay button runs startUnlock, which checks the network and
 * the login state. A user who is not logged in is sent to a login screen whose result comes back
 * through onActivityResult. A logged-in user goes on to payForUnlock, after a Xiaomi account login
 * on that channel. On the Huawei path the calls chain as isEnvReady, queryProductInfo and
 * startPurchase, each started from the previous step's success callback, and most failure branches
 * end in onPayFailed.
 */
package cn.welrara.baselib.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.listener.OnMiLoginListener;
import cn.welrara.baselib.listener.OnMiPayListener;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.ui.activity.ForeverCloseAdActivity;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.ViewUtils;
import cn.welrara.baselib.utils.XiaoMiPayUtils;

import cn.vellelor.edu.ui.activity.LoginMethodActivity;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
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

import org.xutils.x;

public class ForeverCloseAdFragment extends AppBaseFragment {
    private ImageView ivEffect;
    private TextView tvUnlockTip;
    private Button btnPay;
    /**
     * Set in initViews and used by queryProductInfo as the only product ID requested.
     */
    private String productId;

    /**
     * Used when starting the purchase resolution, while REQUEST_CODE_RESOLVE is used for the
     * account-login resolution; this class's onActivityResult reacts specially only to request
     * code 1012.
     */
    public final int REQUEST_CODE_PURCHASE = 4002;
    public final int REQUEST_CODE_RESOLVE = 4003;


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_pay) {
            Log.e("UnlockFragment", "点击支付按钮");
            startUnlock();
        } else if (v.getId() == R.id.iv_back) {
            onBackPressed();
        }

    }

    /**
     * It is invoked from IAP and Xiaomi SDK callbacks, so the base failure handling is reposted to
     * the UI thread; if the fragment is detached, getActivity() is null and nothing happens.
     */
    @Override
    public void onPayFailed() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ForeverCloseAdFragment.super.onPayFailed();
                }
            });
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_unlock;
    }

    @Override
    public void initListeners() {
        // btnPay is only assigned in initViews, so this relies on initViews having run first.
        setClickListeners(btnPay);
    }

    @Override
    public void initViews() {
        showBackButton();
        setTitleText(R.string.unlock_function);
        // Appends the permanent-close-ad label to the title only when the device language is
        // Chinese and ads are still shown.
        if (DeviceUtils.isChineseLanguage(getActivity()) && SharedPreferenceService.isNeedShowAd()){
            int titleTextId = R.string.unlock_function;
            setTitleText(getString(titleTextId) + "(" + getString(R.string.permanent_close_ad) + ")");
        }
        btnPay = (Button) rootView.findViewById(R.id.btn_pay);
        ivEffect = (ImageView) rootView.findViewById(R.id.iv_effect);
        tvUnlockTip = rootView.findViewById(R.id.tv_unlock_tip);
        // Sizes the effect image to half the screen width with a 1080:1360 aspect ratio; for
        // example, a 1080 px wide screen gives 540 x 680, and integer division drops any
        // remainder.
        int width = DeviceUtils.getScreenWidth(x.app()) / 2;
        int height = width * 1360 / 1080;
        LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) ivEffect.getLayoutParams();
        imgParams.width = width;
        imgParams.height = height;
        ivEffect.setLayoutParams(imgParams);
        productId = "Close_Ad_1";
        tvUnlockTip.setText(R.string.close_ad_tip);
    }


    /**
     * Asks Huawei IAP for the non-consumable product named by productId and passes the first
     * returned entry to startPurchase; an empty product list would make get(0) throw inside the
     * success callback, and a failed request goes to onPayFailed.
     */
    public void queryProductInfo() {
        List<String> productIdList = new ArrayList<>();
        productIdList.add(productId);
        ProductInfoReq req = new ProductInfoReq();
        req.setPriceType(IapClient.PriceType.IN_APP_NONCONSUMABLE);
        req.setProductIds(productIdList);

        Task<ProductInfoResult> task = Iap.getIapClient(getActivity()).obtainProductInfo(req);
        task.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                List<ProductInfo> productList = result.getProductInfoList();
                ProductInfo productInfo = productList.get(0);
                startPurchase(productInfo);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                onPayFailed();
            }
        });
    }


    /**
     * Builds a purchase intent from the product's ID and price type, then opens the IAP payment
     * screen through the resolution of the returned Status.
     */
    public void startPurchase(ProductInfo productInfo) {
        PurchaseIntentReq req = new PurchaseIntentReq();
        // 将商品的productId传入createPurchaseIntent
        req.setProductId(productInfo.getProductId());
        // 商品类型与productInfo中的priceType保持一致。
        req.setPriceType(productInfo.getPriceType());
        // 开发者信息
        req.setDeveloperPayload("Unlock App");
        // Held as final so the callback can hand this same activity to startResolutionForResult; a
        // detached fragment stops here without reporting a failure.
        final Activity a = getActivity();
        if (a == null) return;
        Task<PurchaseIntentResult> task = Iap.getIapClient(a).createPurchaseIntent(req);
        task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                Status status = result.getStatus();
                // The payment UI can only be reached through a resolution, so a missing resolution
                // or a failed launch counts as a failed payment; the resolution is started on the
                // host activity with REQUEST_CODE_PURCHASE, so that activity receives the result.
                if (status.hasResolution()) {
                    try {
                        status.startResolutionForResult(a, REQUEST_CODE_PURCHASE);
                    } catch (IntentSender.SendIntentException e) {
                        onPayFailed();
                    }

                } else {
                    onPayFailed();
                }
            }

        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                onPayFailed();
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    int returnCode = apiException.getStatusCode();
                }
            }
        });
    }

    /**
     * A RESULT_OK with code 1012 (the login screen launched by startUnlock) shows the host
     * activity's success dialog directly. Any result that is not OK, whatever its request code,
     * goes to onPayFailed. The cast requires the host to be ForeverCloseAdActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK){
            if (requestCode == 1012){
                ForeverCloseAdActivity activity = (ForeverCloseAdActivity) getActivity();
                if (activity != null){
                    activity.showSuccessDialog();
                }
            }
        }else {
            onPayFailed();
        }
    }

    @Override
    protected void onBackPressed() {
        showExitDialog();
    }

    /**
     * The dialog is not cancelable, so the user must choose yes, which finishes the screen, or no,
     * which only closes the dialog.
     */
    private void showExitDialog() {
        if (getActivity() == null) return;
        new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(R.string.tip)
                .setMessage(R.string.exit_unlock_tip)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .setCancelable(false)
                .show();
    }

    /**
     * Without a network connection this stops after the toast from checkNetworkWithToast; without
     * a login it opens LoginMethodActivity for a result with request code 1012.
     */
    private void startUnlock() {
        if (!NetWorkUtils.checkNetworkWithToast(getActivity())) {
            Log.e("UnlockFragment", "closeAd：网络不可用");
            return;
        }

        if (!SharedPreferenceService.isLogin()) {
            Intent intent = new Intent(getActivity(), LoginMethodActivity.class);
            intent.putExtra("login_reason", 1);
            ActivityUtils.startActivityForResult(this, intent, 1012);
        } else {
            // On the Xiaomi channel a Xiaomi account login must succeed before payForUnlock. A
            // user of type 4 logs in with account type mi_sdk and a null token; any other type
            // uses type app with the stored account ID as the token. A missing UserInfo ends the
            // attempt without feedback.
            if (DeviceUtils.isXiaomiChannel()) {
                UserInfo userInfo = SharedPreferenceService.getUserInfo();
                if (userInfo == null) return;
                String accToken = null;
                String accType = "app";
                if (userInfo.getType() == 4) {
                    accType = "mi_sdk";
                } else {
                    accToken = userInfo.getAccountId();
                }
                XiaoMiPayUtils.miLogin2(getActivity(), accType, accToken, new OnMiLoginListener() {
                    @Override
                    public void onLoginSuccess(MiAccountInfo miAccountInfo) {
                        // Payment touches views, so it is reposted to the UI thread, and it is
                        // skipped when the activity is gone or finishing.
                        Activity activity = getActivity();
                        if (activity == null || activity.isFinishing()) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                payForUnlock();
                            }
                        });
                    }

                    @Override
                    public void onLoginCancel() {
                        Activity activity = getActivity();
                        if (activity == null || activity.isFinishing()) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ViewUtils.showToastById(R.string.pay_failed);
                            }
                        });
                    }
                });
            } else {
                payForUnlock();
            }
        }


    }

    /**
     * Shows the loading dialog, then pays either through Xiaomi with a fresh random order ID and a
     * fixed product code, or through Huawei IAP, starting with an environment check.
     */
    private void payForUnlock() {
        showLoadingDialog(false);
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        if (DeviceUtils.isXiaomiChannel()) {
            XiaoMiPayUtils.miPay(getActivity(), UUID.randomUUID().toString(), "p_unlock_function_or_close_ad_1", 1, new OnMiPayListener() {
                @Override
                public void onPayResult(final int i, String s) {
                    // onPayFailed runs first for every result. Result code -4004 still leads to
                    // the success dialog; any other code shows a failure toast.
                    onPayFailed();
                    Log.e("UnlockFragment", "payForUnlock->errorCode:" + i);
                    Log.e("UnlockFragment", "payForUnlock->msg:" + s);
                    ForeverCloseAdActivity activity = (ForeverCloseAdActivity) getActivity();
                    if (activity == null || activity.isFinishing()) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (i == -4004){
                                activity.showSuccessDialog();
                            }else {
                                ViewUtils.showToastById(R.string.pay_failed);
                            }
                        }
                    });

                }

                public void onPaySuccess() {
                    ForeverCloseAdActivity activity = (ForeverCloseAdActivity) getActivity();
                    if (activity == null || activity.isFinishing()) return;
                    onPayFailed();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showSuccessDialog();
                        }
                    });
                }
            });
        } else {
            // The environment check must succeed before products are queried; on success the chain
            // continues in queryProductInfo.
            Task<IsEnvReadyResult> task = Iap.getIapClient(activity).isEnvReady();
            task.addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
                @Override
                public void onSuccess(IsEnvReadyResult result) {
                    queryProductInfo();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (e instanceof IapApiException) {
                        IapApiException apiException = (IapApiException) e;
                        Status status = apiException.getStatus();
                        // Only the not-logged-in case has a recovery, which launches the HMS
                        // account login with REQUEST_CODE_RESOLVE on the host activity; every
                        // other error, including an unsupported account region, ends in
                        // onPayFailed.
                        if (status.getStatusCode() == OrderStatusCode.ORDER_HWID_NOT_LOGIN) {
                            // 用户没有登录帐号，拉起登录页面
                            if (status.hasResolution()) {
                                try {
                                    status.startResolutionForResult(getActivity(), REQUEST_CODE_RESOLVE);
                                } catch (IntentSender.SendIntentException exp) {
                                    onPayFailed();
                                }
                            } else {
                                onPayFailed();
                            }
                        } else if (status.getStatusCode() == OrderStatusCode.ORDER_ACCOUNT_AREA_NOT_SUPPORTED) {
                            // 帐号设置的归属地不在支持内购的国家/地区范围内
                            onPayFailed();
                        } else {
                            // 其他错误
                            onPayFailed();
                        }
                    } else {
                        onPayFailed();
                    }
                }
            });
        }
    }
}
