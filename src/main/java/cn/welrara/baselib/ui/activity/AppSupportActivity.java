/*
 * Shows the app-support screen through AppSupportFragment and handles results returned to it from
 * Huawei in-app purchase and from an unlock flow. onActivityResult routes on the request code. The
 * purchase code parses an IAP result from the intent, and the unlock code reads an integer
 * returnCode extra. A successful or already-owned purchase opens a dialog that cannot be
 * cancelled, and its OK button closes the activity. A new successful purchase is also reported
 * through ServerUtils. Other outcomes are handed back to the fragment through onPayFailed or
 * queryProductInfo.
 */
package cn.welrara.baselib.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.base.SingleFragmentActivity;
import cn.welrara.baselib.ui.fragment.AppSupportFragment;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.PackageUtils;
import cn.welrara.baselib.utils.ServerUtils;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

public class AppSupportActivity extends SingleFragmentActivity {
    /**
     * Request code that onActivityResult matches to treat the returned intent as an IAP purchase
     * result.
     */
    public final int purchaseRequestCode = 4002;
    /**
     * Request code that onActivityResult matches for the unlock flow, whose result carries a
     * returnCode extra.
     */
    public final int unlockRequestCode = 4003;

    private String closeAdTag = "Close_Ad_1";

    private final int defaultResultCode = Activity.RESULT_OK;

    @Override
    public AppBaseFragment createFragment() {
        return new AppSupportFragment();
    }

    public void setCloseAdTag(String closeAdTag) {
        this.closeAdTag = closeAdTag;
    }

    /**
     * Back presses and outside taps cannot dismiss the dialog, so the user must press OK, which
     * finishes this activity.
     */
    public void showSuccessDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.tip))
                .setMessage(getString(R.string.support_app_sccess_tip))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("AppSupportActivity", "onActivityResult->requestCode:" + requestCode);
        // Each branch first fetches the hosted fragment and returns if it is null, so a result
        // that arrives with no fragment is dropped without feedback.
        if (requestCode == purchaseRequestCode) {
            AppSupportFragment fragment = (AppSupportFragment) getFragment();
            if (null == fragment) {
                return;
            }

            if (null != data) {
                // This runs before the result is parsed, so the fragment gets onPayFailed for
                // every non-null purchase result, success included; the branches below only add to
                // it.
                fragment.onPayFailed();
                //confirm the payment
                PurchaseResultInfo result =  Iap.getIapClient(AppSupportActivity.this).parsePurchaseResultInfoFromIntent(data);
                // A cancelled payment stops here with no dialog, leaving only the onPayFailed call
                // above.
                if (result.getReturnCode() == OrderStatusCode.ORDER_STATE_CANCEL) {
                    //"The user cancels the payment."
                    return;
                } else if (result.getReturnCode() == OrderStatusCode.ORDER_PRODUCT_OWNED) {
                    // An already-owned product gets the same success dialog but returns before the
                    // server report, so only new purchases are reported.
                    showSuccessDialog();
                    return;
                } else if (result.getReturnCode() ==  OrderStatusCode.ORDER_STATE_SUCCESS) {
                    showSuccessDialog();
                    // Reports the purchase with this package's name and version, the device brand
                    // and the current time in epoch milliseconds; the last argument is null. Any
                    // return code other than cancel, owned or success falls through with only
                    // onPayFailed applied.
                    ServerUtils.updateWork(PackageUtils.getPackageName(this),
                            PackageUtils.getVersionName(this),
                            DeviceUtils.getDeviceInfo(this).getPhoneBrand(),
                            System.currentTimeMillis(),
                            null);
                }
            } else {
                Log.i("AppSupportActivity",  "data is null");
                fragment.onPayFailed();
            }
        } else if (requestCode == unlockRequestCode) {
            AppSupportFragment fragment = (AppSupportFragment) getFragment();
            if (null == fragment) {
                return;
            }
            if (null != data) {
                // A missing returnCode extra defaults to 1 and counts as failure. For example, 0
                // leads to queryProductInfo, while 1 or any other value leads to onPayFailed.
                int returnCode = data.getIntExtra("returnCode", 1);
                if (returnCode == 0) {
                    fragment.queryProductInfo();
                } else {
                    fragment.onPayFailed();
                }
            } else {
                // A null intent is treated as a failure.
                fragment.onPayFailed();
            }
        }
    }


}
