/*
 * Lets the user ask the server again to lift ads, using the contact value already stored in
 * SharedPreferenceService under getUnlockQqWechat, and reports the answer in a dialog. initViews
 * shows that stored contact inside the tip text. The pay button runs tryUnlock, which checks the
 * network and then passes the same stored value to sendUnlockRequest. The server callback hides
 * the loading dialog on both outcomes, then shows either a success dialog that closes the screen
 * or a dialog that keeps the user here.
 */
package cn.welrara.baselib.ui.fragment;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.bean.BaseServerResponse;
import cn.welrara.baselib.bean.UnlockInfo;
import cn.welrara.baselib.service.OnServerCallback;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PackageUtils;
import cn.welrara.baselib.utils.ServerUtils;
import cn.welrara.baselib.utils.ViewUtils;

public class CloseAdFragment extends AppBaseFragment {

    private TextView contentView;
    private Button payButton;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_close_ad;
    }

    @Override
    public void initViews() {
        showBackButton();
        setTitleText(R.string.permanent_close_ad);
        payButton = rootView.findViewById(R.id.btn_pay);
        contentView = findView(R.id.tv_content);
        try {
            // The stored contact fills the format argument of other_close_ad_tip; any exception
            // thrown here is only printed, leaving whatever text the layout gave the view.
            contentView.setText(getString(R.string.other_close_ad_tip, SharedPreferenceService.getUnlockQqWechat()));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void initListeners() {
        setClickListeners(payButton);
    }

    @Override
    public void onViewClick(View v) {
        // The iv_back branch finishes the screen when a view with that id reports a click; any
        // other id is ignored.
        if (v.getId() == R.id.btn_pay) {
            tryUnlock();
        } else if (v.getId() == R.id.iv_back) {
            finish();
        }
    }

    private void tryUnlock() {
        // With no network, the check shows its own toast and returns false, so no loading dialog
        // opens and no request is sent.
        if (!NetWorkUtils.checkNetworkWithToast(getActivity())) return;
        sendUnlockRequest(SharedPreferenceService.getUnlockQqWechat());
    }

    private void sendUnlockRequest(String qqWx) {
        // Each callback branch below dismisses this dialog first, so it closes whether the request
        // succeeds or fails.
        showLoadingDialog(false);
        ServerUtils.changePassword(PackageUtils.getPackageName(getActivity()), qqWx, new OnServerCallback() {
            @Override
            public void onSuccess(BaseServerResponse response) {
                dismissLoadingDialog();
                // The result is cast to UnlockInfo without a type check. True leads to the success
                // dialog, which closes the screen; false leads to a contact dialog that keeps this
                // screen open so the user can press pay again.
                if (((UnlockInfo) response.getResult()).isUnlock()) {
                    showUnlockSuccessDialog();
                } else {
                    showContactDialog();
                }
            }

            @Override
            public void onFailure() {
                dismissLoadingDialog();
                ViewUtils.showToastById(R.string.unlock_failed);
            }
        });
    }

    private void showUnlockSuccessDialog() {
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.tip)).setMessage(getString(R.string.close_ad_succ))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The screen finishes only after the user confirms, so the success message
                        // stays visible until then.
                        finish();
                    }
                }).show();
    }

    private void showContactDialog() {
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.tip)).setMessage(getString(R.string.close_ad_for_contact))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
