/*
 * Runs the VIP purchase page. It lists the products as radio buttons with localized prices and
 * shows the current VIP state. A buy tap checks the network, then the login, then starts Huawei or
 * Xiaomi payment. The radio listener keeps selectedIndex, which indexes productIds,
 * xiaomiProductIds and productNames together. The Xiaomi path goes Mi login, then Mi pay with a
 * fresh order id, then a server grant on an IO thread, and ends in onPurchaseVerified or
 * onPurchaseFailed. A login started here comes back through onActivityResult with request code
 * 1026.
 */
package cn.vellelor.edu.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.data.AppConfigs;
import cn.vellelor.edu.paint.system.PaintApplication;
import cn.vellelor.edu.paint.utils.HuaweiPayUtils;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.welrara.baselib.bean.BaseServerResponse;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.listener.OnMiLoginListener;
import cn.welrara.baselib.listener.OnMiPayListener;
import cn.welrara.baselib.service.ServerManager;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.ViewUtils;
import cn.welrara.baselib.utils.XiaoMiPayUtils;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import org.xutils.view.annotation.ViewInject;

/**
 * VIP page: the VIP products with their prices, bought through Huawei IAP or Xiaomi pay; needs a signed-in user.
 */
public class VIPActivity extends PaintBaseActivity {

    @ViewInject(R.id.tv_vip_state)
    private TextView vipStateText;
    @ViewInject(R.id.rg_vip_products)
    private RadioGroup productGroup;
    @ViewInject(R.id.btn_buy_vip)
    private Button buyButton;
    @ViewInject(R.id.tv_vip_agreement)
    private TextView agreementText;

    /**
     * Ordered as the prices in AppConfigs: permanent, one year, one month, one day.
     */
    public final String[] productIds = {"vip_perament2", "vip_one_year", "vip_one_month", "vip_one_day"};
    /**
     * Parallel to productIds: entry i names the same product in each array, so all three must keep
     * the same length and order. The AppConfigs price arrays need at least as many entries.
     */
    private final String[] xiaomiProductIds = {"p_vip_1", "p_vip_2", "p_vip_3", "p_vip_4"};
    private final int[] productNames = {R.string.vip_permanent, R.string.vip_one_year, R.string.vip_one_month, R.string.vip_one_day};

    /**
     * Position of the checked radio button. initProducts checks the first child, so it starts as
     * 0, the permanent product.
     */
    private int selectedIndex;

    @Override
    public int getLayoutId() {
        return R.layout.activity_vip;
    }

    @Override
    public void init() {
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.buy_vip, Color.parseColor("#202020"));
        initProducts();
        setClickListeners(buyButton, agreementText);
        showVipState();
    }

    /**
     * removeAllViews lets this run again without duplicating buttons. Generated ids give each
     * button a unique id, which the checked-change listener needs to find it again.
     */
    private void initProducts() {
        String[] prices = DeviceUtils.isChineseLanguage(this) ? AppConfigs.vipPriceLabels : AppConfigs.vipPriceSymbols;
        productGroup.removeAllViews();
        for (int i = 0; i < productIds.length; i++) {
            RadioButton productButton = new RadioButton(this);
            productButton.setId(View.generateViewId());
            productButton.setText(getString(R.string.vip_product_format, getString(productNames[i]), prices[i]));
            productGroup.addView(productButton);
        }
        // Maps the checked id back to a position. Checking the third button gives 2, which selects
        // "vip_one_month" and "p_vip_3".
        productGroup.setOnCheckedChangeListener((group, checkedId) -> selectedIndex = group.indexOfChild(group.findViewById(checkedId)));
        // Registered after the listener so this check fires it and sets selectedIndex to 0.
        productGroup.check(productGroup.getChildAt(0).getId());
    }

    private void showVipState() {
        if (!BaseAppUtils.isVipValid()) {
            vipStateText.setText(R.string.vip_state_none);
            return;
        }
        long vipOverTime = SharedPreferenceService.getUserInfo().getVipOverTime();
        // -1 marks a permanent VIP. Any other value is read as epoch milliseconds and shown as an
        // expiry, e.g. "2024-01-31 18:00" in the device locale's format.
        if (vipOverTime == -1) {
            vipStateText.setText(R.string.vip_state_permanent);
        } else {
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(vipOverTime));
            vipStateText.setText(getString(R.string.vip_state_until, date));
        }
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.btn_buy_vip) {
            buyVip();
        } else if (viewId == R.id.tv_vip_agreement) {
            ActivityUtils.startActivity(this, VipUserAgreementActivity.class);
        }
    }

    /**
     * Checks run in order: network, then login, then vendor. Without a login the user is sent to
     * the e-ink or normal login page with reason 4. Payment does not resume after login:
     * onActivityResult only refreshes the state, so the user taps buy again.
     */
    private void buyVip() {
        if (!NetWorkUtils.checkNetworkWithToast(this)) {
            Log.e("VIPActivity", "buyVip：网络不可用");
            return;
        }
        if (!SharedPreferenceService.isLogin()) {
            Intent intent = new Intent(this, DeviceUtils.isPaperDevice() ? PaperLoginMethodActivity.class : LoginMethodActivity.class);
            intent.putExtra("login_reason", 4);
            // 1026 is the request code that onActivityResult matches.
            ActivityUtils.startActivityForResult(this, intent, 1026);
            return;
        }
        if (DeviceUtils.isHuaweiDevice()) {
            payWithHuawei();
        } else {
            payWithXiaomi();
        }
    }

    private void payWithHuawei() {
        String productId = productIds[selectedIndex];
        // Permanent VIP is a non-consumable (1); the timed ones are consumables (0).
        int payType = selectedIndex == 0 ? 1 : 0;
        // The loading shown here is closed by the Mi callbacks below, or by grantXiaomiVip. On the
        // Huawei path, payType is 1 only for index 0; the outcome arrives through the purchase
        // callbacks overridden below.
        showDefaultLoading(false);
        SharedPreferenceService.setPayPending(true);
        HuaweiPayUtils.startPay(this, productId, payType);
    }

    /**
     * A null user returns before any loading is shown, so there is nothing to dismiss. Type 4
     * users log in through "mi_sdk" with no account id; all others log in as "app" with their own
     * account id.
     */
    private void payWithXiaomi() {
        UserInfo userInfo = SharedPreferenceService.getUserInfo();
        if (userInfo == null) {
            return;
        }
        final String loginType;
        final String accountId;
        if (userInfo.getType() == 4) {
            loginType = "mi_sdk";
            accountId = null;
        } else {
            loginType = "app";
            accountId = userInfo.getAccountId();
        }
        final String productId = productIds[selectedIndex];
        final String xiaomiProductId = xiaomiProductIds[selectedIndex];
        showDefaultLoading(false);
        // The Mi SDK is initialized here, before miLogin2 is called.
        PaintApplication.getInstance().initMiSdk(this);
        XiaoMiPayUtils.miLogin2(this, loginType, accountId, new OnMiLoginListener() {
            @Override
            public void onLoginCancel() {
                // Each callback first checks isAlive, so nothing touches the UI after the page has
                // gone away.
                if (!isAlive()) {
                    return;
                }
                dismissLoading();
                runOnUiThread(() -> ViewUtils.showToastById(R.string.pay_failed));
            }

            @Override
            public void onLoginSuccess(MiAccountInfo miAccountInfo) {
                if (!isAlive()) {
                    return;
                }
                // A null account info still lets payment go ahead, with an empty uid sent to the
                // server.
                final String miUid = miAccountInfo == null ? "" : miAccountInfo.getUid();
                runOnUiThread(() -> {
                    // Each attempt gets a new random order id. The same id goes to Mi pay and to
                    // the server grant.
                    final String orderId = UUID.randomUUID().toString();
                    XiaoMiPayUtils.miPay(VIPActivity.this, orderId, xiaomiProductId, 1, new OnMiPayListener() {
                        @Override
                        public void onPayCancel() {
                            if (!isAlive()) {
                                return;
                            }
                            dismissLoading();
                            runOnUiThread(() -> ViewUtils.showToastById(R.string.cancel_pay));
                        }

                        @Override
                        public void onPayResult(int errorCode, String msg) {
                            Log.e("VIPActivity", "payWithXiaomi->errorCode:" + errorCode + ", msg:" + msg);
                            if (!isAlive()) {
                                return;
                            }
                            // Only -4004 is treated as paid. The loading stays up until
                            // grantXiaomiVip finishes; every other code closes it and shows a
                            // failure toast.
                            if (errorCode == -4004) {
                                grantXiaomiVip(productId, orderId, miUid);
                            } else {
                                dismissLoading();
                                runOnUiThread(() -> ViewUtils.showToastById(R.string.pay_failed));
                            }
                        }
                    });
                });
            }
        });
    }

    /**
     * The grant is sent under the app account id and the duration for the productIds entry, not
     * the Xiaomi id. It runs synchronously on an IO thread. It counts as granted only when a body
     * arrives with status 0. A null body, any other status or any exception all end in
     * onPurchaseFailed. With no observeOn, both results run on the IO thread, which is why the
     * callbacks post their UI work with runOnUiThread.
     */
    private void grantXiaomiVip(String productId, String orderId, String miUid) {
        final String accountId = BaseAppUtils.getAccountId();
        Observable.fromCallable(() -> {
            BaseServerResponse response = ServerManager.getUrlService()
                    .grantVip(accountId, BaseAppUtils.getVipDuration(productId), orderId, miUid).execute().body();
            return response != null && response.getStatus() == 0;
        }).subscribeOn(Schedulers.io()).subscribe(granted -> {
            dismissLoading();
            if (granted) {
                onPurchaseVerified(productId);
            } else {
                onPurchaseFailed();
            }
        }, throwable -> {
            throwable.printStackTrace();
            dismissLoading();
            onPurchaseFailed();
        });
    }

    /**
     * Refreshes VIP info, sets RESULT_OK, then shows a dialog that can only be closed by OK, which
     * also finishes the page.
     */
    @Override
    public void onPurchaseVerified(String productId) {
        if (!isAlive()) {
            return;
        }
        PaintAppUtils.refreshVipInfo();
        runOnUiThread(() -> {
            setResult(Activity.RESULT_OK);
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.tip))
                    .setMessage(getString(R.string.buy_vip_success_tip))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    })
                    .show();
        });
    }

    /**
     * Unlike onPurchaseVerified, this keeps the page open and only redraws the VIP state.
     */
    @Override
    public void onPurchaseSuccess() {
        PaintAppUtils.refreshVipInfo();
        runOnUiThread(this::showVipState);
    }

    @Override
    public void onPurchaseFailed() {
        if (!isAlive()) {
            return;
        }
        runOnUiThread(() -> ViewUtils.showToastById(R.string.pay_failed));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the login opened in buyVip refreshes the state.
        if (requestCode == 1026) {
            if (resultCode == Activity.RESULT_OK) {
                showVipState();
            }
        }
    }
}
