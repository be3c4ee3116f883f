/*
 * Shows the permanent ad-removal screen through ForeverCloseAdFragment and handles results
 * returned to it. A purchase result (code 4002) is parsed as a Huawei IAP result. Success or an
 * already-owned product opens a dialog that cannot be cancelled, whose OK button dismisses it and
 * finishes the activity, while a cancel returns silently. An unlock result (code 4003) carries a
 * returnCode extra that chooses between queryProductInfo and onPayFailed on the fragment. No
 * purchase is reported to a server from here.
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
import cn.welrara.baselib.ui.fragment.ForeverCloseAdFragment;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

/**
 * 永久关闭广告
 */
public class ForeverCloseAdActivity extends SingleFragmentActivity {
    public final int purchaseRequestCode = 4002;
    public final int unlockRequestCode = 4003;

    private final int defaultResultCode = Activity.RESULT_OK;

    @Override
    public AppBaseFragment createFragment() {
        return new ForeverCloseAdFragment();
    }

    /**
     * OK is the only way out of the dialog and it always ends the activity; no result code is set
     * before finish.
     */
    public void showSuccessDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.tip))
                .setMessage(getString(R.string.function_unlock_succ))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("UnlockActivity", "onActivityResult->requestCode:" + requestCode);

        if (requestCode == purchaseRequestCode) {
            // If the fragment is gone, the result is dropped without feedback.
            ForeverCloseAdFragment fragment = (ForeverCloseAdFragment) getFragment();
            if (null == fragment) {
                return;
            }
            if (null != data) {
                // onPayFailed runs for each non-null purchase result before the return code is
                // read, so the success branches still follow it.
                fragment.onPayFailed();
                //confirm the payment
                PurchaseResultInfo result =  Iap.getIapClient(ForeverCloseAdActivity.this).parsePurchaseResultInfoFromIntent(data);
                // Only cancel, owned and success are told apart; any other code leaves this chain
                // with just the onPayFailed call above.
                if (result.getReturnCode() == OrderStatusCode.ORDER_STATE_CANCEL) {
                    //"The user cancels the payment."
                    return;
                } else if (result.getReturnCode() == OrderStatusCode.ORDER_PRODUCT_OWNED) {
                    showSuccessDialog();
                    return;
                } else if (result.getReturnCode() ==  OrderStatusCode.ORDER_STATE_SUCCESS) {
                    showSuccessDialog();
                }
            } else {
                fragment.onPayFailed();
                Log.i("UnlockActivity",  "data is null");
            }
        } else if (requestCode == unlockRequestCode) {
            ForeverCloseAdFragment fragment = (ForeverCloseAdFragment) getFragment();
            if (null == fragment) {
                return;
            }
            if (null != data) {
                // returnCode defaults to 1 when the extra is missing, so an intent with no extras
                // leads to onPayFailed; only 0 leads to queryProductInfo.
                int returnCode = data.getIntExtra("returnCode", 1);
                if (returnCode == 0) {
                    fragment.queryProductInfo();
                } else {
                    fragment.onPayFailed();
                }
            } else {
                // A null intent is handled the same as a non-zero returnCode.
                fragment.onPayFailed();
            }
        }
    }
}
