/*
 * Lets a signed-in user reset the password, log out or delete the account; logout and deletion are
 * confirmed in a dialog first. Each action reads the UserInfo stored in preferences. Its type
 * decides whether password reset is shown (only for type 0, checked on every resume) and which
 * deletion path runs. Both dialogs are built on first use and reused after that. A successful
 * logout or deletion clears the login flag and opens SettingsActivity.
 */
package cn.welrara.baselib.ui.fragment;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.bean.BaseServerResponse;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.service.OnServerCallback;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.ui.activity.ForgotPasswordActivity;
import cn.welrara.baselib.ui.activity.SettingsActivity;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.PackageUtils;
import cn.welrara.baselib.utils.ServerUtils;
import cn.welrara.baselib.utils.ViewUtils;
import cn.welrara.baselib.view.SettingSelectView;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;

public class MyAccountFragment extends AppBaseFragment {
    /**
     * Created on first use by showLogoutDialog and kept, so later taps show the same dialog.
     */
    private AlertDialog logoutDialog;
    private SettingSelectView exitLoginView;
    private SettingSelectView resetPasswordView;
    private View resetPasswordLine;
    private SettingSelectView deleteAccountView;
    private AlertDialog deleteDialog;


    /**
     * Deletion depends on the stored login type. Type 3 deletes the current user through
     * AGConnectAuth, while types 0, 1 and 2 ask the app server to delete the stored account id.
     * For any other type, or when no info is stored, the Yes button does nothing.
     */
    private void showDeleteAccountDialog() {
        if (deleteDialog == null) {
            deleteDialog = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle(getString(R.string.confirm_delete_account))
                    .setMessage(getString(R.string.delete_account_tip))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UserInfo info = SharedPreferenceService.getUserInfo();
                            if (info != null) {
                                if (info.getType() == 3) {
                                    Log.i("MyAccountFragment", "deleteAccount->手机号登录");
                                    showLoadingDialog(false);
                                    // Both outcomes dismiss the loading dialog. Only success
                                    // clears the login flag and moves to settings; failure shows a
                                    // toast and leaves the session as it was.
                                    AGConnectAuth.getInstance().deleteUser()
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    dismissLoadingDialog();
                                                    SharedPreferenceService.setLogin(false);
                                                    ActivityUtils.startActivity(MyAccountFragment.this, SettingsActivity.class);
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    dismissLoadingDialog();
                                                    ViewUtils.showToastById(R.string.delete_failed);
                                                }
                                            });
                                } else if (info.getType() == 0) {
                                    Log.i("MyAccountFragment", "deleteAccount->邮箱登录");
                                    deleteAccount(info.getAccountId());
                                } else if (info.getType() == 1) {
                                    Log.i("MyAccountFragment", "deleteAccount->华为账号登录");
                                    deleteAccount(info.getAccountId());
                                } else if (info.getType() == 2){
                                    Log.i("MyAccountFragment", "deleteAccount->QQ账号登录");
                                    deleteAccount(info.getAccountId());
                                }
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.no), null)
                    .create();
        }
        deleteDialog.show();
    }

    /**
     * Asks the server to delete the account identified by this app's package name and the account
     * id. The callback handles results the same way as the AGConnect path, so both deletion routes
     * end alike.
     */
    private void deleteAccount(String accountId) {
        showLoadingDialog(false);
        ServerUtils.deleteAccount(PackageUtils.getPackageName(getActivity()), accountId,
                new OnServerCallback() {
                    @Override
                    public void onSuccess(BaseServerResponse baseServerResponse) {
                        dismissLoadingDialog();
                        SharedPreferenceService.setLogin(false);
                        ActivityUtils.startActivity(MyAccountFragment.this, SettingsActivity.class);
                    }

                    @Override
                    public void onFailure() {
                        dismissLoadingDialog();
                        ViewUtils.showToastById(R.string.delete_failed);
                    }
                });
    }

    /**
     * Confirming clears the login flag and opens SettingsActivity; No just closes the dialog.
     */
    private void showLogoutDialog() {
        if (logoutDialog == null) {
            logoutDialog = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle(getString(R.string.tip))
                    .setMessage(getString(R.string.logout_confirm))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferenceService.setLogin(false);
                            ActivityUtils.startActivity(MyAccountFragment.this, SettingsActivity.class);
                        }
                    })
                    .setNegativeButton(getString(R.string.no), null)
                    .create();
        }
        logoutDialog.show();
    }

    @Override
    public void onViewClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackClick();
        } else if (id == R.id.ssv_reset_password) {
            Log.i("MyAccountFragment", "重置密码");
            ActivityUtils.startActivity(this, ForgotPasswordActivity.class);
        } else if (id == R.id.ssv_exit_login) {
            Log.i("MyAccountFragment", "退出登录");
            showLogoutDialog();
        } else if (id == R.id.ssv_delete_account) {
            Log.i("MyAccountFragment", "删除账户");
            showDeleteAccountDialog();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_my_account;
    }

    @Override
    public void initListeners() {
        setClickListeners(exitLoginView, resetPasswordView, deleteAccountView);
    }

    @Override
    public void initViews() {
        showBackButton();
        setTitleText(R.string.my_account);
        resetPasswordView = (SettingSelectView) findView(R.id.ssv_reset_password);
        exitLoginView = (SettingSelectView) findView(R.id.ssv_exit_login);
        resetPasswordLine = findView(R.id.view_reset_password_line);
        deleteAccountView = (SettingSelectView) findView(R.id.ssv_delete_account);
    }


    @Override
    public void onResume() {
        super.onResume();
        UserInfo info = SharedPreferenceService.getUserInfo();
        if (info != null && info.getType() == 0){
            resetPasswordView.setVisibility(View.VISIBLE);
            resetPasswordLine.setVisibility(View.VISIBLE);
        } else {
            resetPasswordView.setVisibility(View.GONE);
            resetPasswordLine.setVisibility(View.GONE);
        }

    }
}
