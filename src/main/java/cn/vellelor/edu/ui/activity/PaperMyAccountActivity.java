/*
 * Account page for a logged-in user, offering password reset, logout and account deletion. Each
 * decision reads the cached UserInfo from SharedPreferenceService when it is needed, so the page
 * follows whatever user is stored at that moment. onResume hides the reset row for account types
 * other than 0 and 3. A click on that row sends type 0 to the plain reset page and type 3 to the
 * phone reset page. Logout and deletion each go through a confirm dialog that is built once and
 * reused, and each successful path clears the login flag and opens the settings page that fits the
 * device kind.
 */
package cn.vellelor.edu.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.vellelor.edu.paint.view.PaintSettingSelectView;
import cn.welrara.baselib.bean.BaseServerResponse;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.service.OnServerCallback;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.PackageUtils;
import cn.welrara.baselib.utils.ServerUtils;
import cn.welrara.baselib.utils.ViewUtils;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;

public class PaperMyAccountActivity extends PaintBaseActivity {

    private PaintSettingSelectView resetPasswordView;
    private PaintSettingSelectView exitLoginView;
    private PaintSettingSelectView deleteAccountView;
    /**
     * Divider under the reset-password row; onResume shows and hides it together with that row so
     * no stray line is left behind.
     */
    private View resetPasswordLine;

    /**
     * Both dialogs are created on first use and then kept, so their confirm listeners are attached
     * only once.
     */
    private AppCommonTipDialog logoutDialog,deleteAccountDialog;


    /**
     * Routes clicks by view id. Only the three rows are registered in bindClickListeners; the back
     * icon is handled here as well, and any other id is ignored.
     */
    @Override
    public void onViewClick(int resId) {
        if (resId == R.id.iv_back) {
            onBackPressed();
        }
        else if (resId == R.id.ssv_reset_password) {
            Log.i("MyAccountActivity", "重置密码" );
            UserInfo userInfo = SharedPreferenceService.getUserInfo();
            // Without a cached user the click does nothing, even if the row is still visible.
            if (userInfo == null) {
                return;
            }

            final int type = userInfo.getType();
            // Types other than 0 and 3 start nothing here; onResume normally hides the row for
            // them.
            if (type == 0) {
                ActivityUtils.startActivity(this, PaperResetPasswordActivity.class);
            }
            else if (type == 3) {
                // The phone reset page gets reason 2 and the account id as extras, so the intent
                // is built by hand instead of using the plain class overload.
                Intent intent = new Intent(this, PaperResetPhonePasswordActivity.class);
                intent.putExtra("reset_password_reason", 2);
                intent.putExtra("user_account", userInfo.getAccountId());
                ActivityUtils.startActivity(this, intent);
            }
        }
        else if (resId == R.id.ssv_exit_login) {
            Log.i("MyAccountActivity", "退出登录" );
            showLogoutDialog();
        }
        else if (resId == R.id.ssv_delete_account) {
            Log.i("MyAccountActivity", "删除账户" );
            showDeleteAccountDialog();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_paper_my_account;
    }

    /**
     * bindViews runs before bindClickListeners because the listeners are attached to the fields it
     * fills; in the other order those fields would still be null.
     */
    @Override
    public void init() {
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.my_account, Color.parseColor("#202020"));

        bindViews();
        bindClickListeners();
    }

    /**
     * Visibility is decided on every resume rather than once in init, so it matches the user
     * stored when the page comes back to the front, even if that user changed while it was in the
     * background.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // only email (0) and phone number (3) accounts have a password to reset
        UserInfo userInfo = SharedPreferenceService.getUserInfo();
        if (userInfo != null
                && (userInfo.getType() == 0
                || userInfo.getType() == 3)) {
            resetPasswordView.setVisibility(View.VISIBLE);
            resetPasswordLine.setVisibility(View.VISIBLE);
        }
        else {
            // Every other type, and a missing user, hides both the row and its divider.
            resetPasswordView.setVisibility(View.GONE);
            resetPasswordLine.setVisibility(View.GONE);
        }
    }

    private void bindViews() {
        resetPasswordView = (PaintSettingSelectView) findViewById(R.id.ssv_reset_password);
        exitLoginView = (PaintSettingSelectView) findViewById(R.id.ssv_exit_login);
        resetPasswordLine = findViewById(R.id.view_reset_password_line);
        deleteAccountView = (PaintSettingSelectView) findViewById(R.id.ssv_delete_account);

    }

    private void bindClickListeners() {
        // The divider is not made clickable; only the three rows are.
        setClickListeners(exitLoginView, resetPasswordView, deleteAccountView);
    }

    private void showLogoutDialog() {
        if (logoutDialog==null) {
            logoutDialog = new AppCommonTipDialog(this);
            logoutDialog.setCustomTitle(getString(R.string.tip));
            logoutDialog.setMessage(getString(R.string.logout_confirm));
            logoutDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    // Logout makes one change, clearing the login flag, then opens the settings
                    // page chosen by DeviceUtils.isPaperDevice(), the same choice the delete paths
                    // make.
                    SharedPreferenceService.setLogin(false);
                    Class c = DeviceUtils.isPaperDevice() ? PaperPaintSettingsActivity.class : PaintSettingsActivity.class;
                    ActivityUtils.startActivity(PaperMyAccountActivity.this, c);
                }
            });
        }
        logoutDialog.show();
    }

    private void showDeleteAccountDialog() {
        if (deleteAccountDialog==null) {
            deleteAccountDialog = new AppCommonTipDialog(this);
            deleteAccountDialog.setCustomTitle(getString(R.string.confirm_delete_account));
            deleteAccountDialog.setMessage(getString(R.string.delete_account_tip));
            deleteAccountDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {


                    // The user is read when the confirm is pressed, not when the dialog was built,
                    // because the dialog is reused and the stored user may have changed since.
                    UserInfo baseUserInfo = SharedPreferenceService.getUserInfo();
                    // With no cached user the confirm does nothing. Types 0, 1, 2 and 4 all reach
                    // deleteAccount with the account id and differ only in their log line; a type
                    // outside 0 to 5 matches no branch, so nothing happens.
                    if (baseUserInfo != null) {
                        // phone number accounts (3 and 5) are removed through AGConnect, the others through the server
                        if (baseUserInfo.getType() == 3 || baseUserInfo.getType() == 5 ) {
                            Log.i("MyAccountActivity", "deleteAccount->手机号登录");
                            AGConnectAuth agConnectAuth = AGConnectAuth.getInstance();
                            // The login flag is cleared and the page is left only once deleteUser
                            // succeeds. On failure the user stays logged in and sees a toast.
                            showDefaultLoading(false);
                            // deleteUser completes asynchronously; each listener dismisses the
                            // loading shown just before, so it is cleared on both outcomes.
                            agConnectAuth.deleteUser()
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            dismissLoading();
                                            SharedPreferenceService.setLogin(false);
                                            Class c = DeviceUtils.isPaperDevice() ? PaperPaintSettingsActivity.class : PaintSettingsActivity.class;
                                            ActivityUtils.startActivity(PaperMyAccountActivity.this, c);
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            dismissLoading();
                                            ViewUtils.showToast(R.string.delete_failed);
                                        }
                                    });
                        }
                        else if (baseUserInfo.getType() == 0) {
                            Log.i("MyAccountActivity", "deleteAccount->邮箱登录");
                            deleteAccount(baseUserInfo.getAccountId());
                        }
                        else if (baseUserInfo.getType() == 1) {
                            Log.i("MyAccountActivity", "deleteAccount->华为账号登录");
                            deleteAccount(baseUserInfo.getAccountId());
                        }
                        else if (baseUserInfo.getType() == 2) {
                            Log.i("MyAccountActivity", "deleteAccount->QQ账号登录");
                            deleteAccount(baseUserInfo.getAccountId());
                        }
                        else if (baseUserInfo.getType() == 4) {
                            Log.i("MyAccountActivity", "deleteAccount->小米账号登录");
                            deleteAccount(baseUserInfo.getAccountId());
                        }

                    }
                }
            });
        }
        deleteAccountDialog.show();
    }

    /**
     * Server-side deletion for every type except 3 and 5. The loading shown first is dismissed in
     * both callbacks. Success leaves the page the same way logout does, while failure keeps the
     * user logged in and shows a toast.
     */
    private void deleteAccount(String accountId) {
        showDefaultLoading(false);

        // The request carries the app's package name along with the account id.
        ServerUtils.deleteAccount(PackageUtils.getPackageName(this), accountId, new OnServerCallback() {
            @Override
            public void onSuccess(BaseServerResponse baseServerResponse) {
                dismissLoading();
                SharedPreferenceService.setLogin(false);
                Class c = DeviceUtils.isPaperDevice() ? PaperPaintSettingsActivity.class : PaintSettingsActivity.class;
                ActivityUtils.startActivity(PaperMyAccountActivity.this, c);
            }

            @Override
            public void onFailure() {
                dismissLoading();
                ViewUtils.showToast(R.string.delete_failed);
            }
        });
    }
}
