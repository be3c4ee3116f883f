/*
 * Lets a logged-in user change the account password by entering the old password and the new one
 * twice. A click on the reset button runs validateInputs, which checks the fields locally, copies
 * the old and new passwords into fields and starts requestResetPassword. That method runs the
 * server call on an io thread and delivers the server's error code to the main thread. Code 0
 * leads to onPasswordResetSuccess, which saves the new password into the stored user info, sets
 * the login flag and closes the screen.
 */
package cn.vellelor.edu.ui.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.vellelor.edu.paint.R;
import cn.welrara.baselib.bean.BaseServerResponse;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.service.HuaweiStorageManagerService;
import cn.welrara.baselib.service.ServerManager;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PackageUtils;
import cn.welrara.baselib.utils.ViewUtils;
import cn.welrara.baselib.view.CommonEditTextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.xutils.x;

public class ResetPasswordActivity extends PaintBaseActivity {
    private Button resetButton;
    private CommonEditTextView oldPasswordInput;
    private CommonEditTextView newPasswordInput;
    private CommonEditTextView confirmPasswordInput;
    private TextView agreePrivacyText;
    private LinearLayout checkLayout;

    final String logTag = "RegisterFragment";

    /**
     * Set by validateInputs just before the request; read on the io thread by requestResetPassword
     * and, for newPassword, by onPasswordResetSuccess when it saves the user info.
     */
    private String oldPassword;
    private String newPassword;
    /**
     * Last result written by the inner request's callbacks; the error callback writes -1, which
     * the result handler treats as a generic failure.
     */
    private int errorCode = -1;

    /**
     * Registers three views with the base class's click routing, but onViewClick acts only on the
     * reset button id.
     */
    private void setClickListeners() {
        setClickListeners(resetButton, agreePrivacyText, checkLayout);
    }

    @Override
    public void init() {
        initViews();
        setClickListeners();
    }

    private void initViews() {
        setTitleResIdWithColor(R.string.reset_password, ContextCompat.getColor(x.app(), R.color.main_text_color));
        setBackIcon(R.drawable.ic_page_black_back);
        resetButton = findViewById(R.id.btn_reset_password);
        oldPasswordInput = findViewById(R.id.cet_old_password);
        newPasswordInput = findViewById(R.id.cet_new_password);
        confirmPasswordInput = findViewById(R.id.cet_confirm_password);
        agreePrivacyText = findViewById(R.id.tv_agree_privacy);
        checkLayout = findViewById(R.id.ll_check);
    }

    /**
     * Posts to the UI thread, reads the stored user info, replaces its password with newPassword,
     * writes it back and sets the login flag before finishing.
     */
    private void onPasswordResetSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoading();

                UserInfo userInfo = SharedPreferenceService.getUserInfo();
                userInfo.setPassword(newPassword);
                SharedPreferenceService.setUserInfo(userInfo);
                SharedPreferenceService.setLogin(true);
                // The storage service download is only triggered on API level 21 and above.
                if (Build.VERSION.SDK_INT >= 21) {
                    HuaweiStorageManagerService.getInstance().triggerDownload();
                }
                Log.i(logTag, "server login success");
                finish();
            }
        });
    }

    @Override
    public void onViewClick(int id) {
        if (id == R.id.btn_reset_password) {
            validateInputs();
        }
    }

    /**
     * Trims all three inputs and stops at the first failing rule with a toast: any empty field,
     * then any length outside 6 to 20 characters, then a confirm value that differs from the new
     * one. For example, a 5- or 21-character entry is rejected, while 6 and 20 pass.
     */
    private void validateInputs() {
        String oldPwdInput = oldPasswordInput.getInputText().trim();
        String newPwdInput = newPasswordInput.getInputText().trim();
        String confirmPwdInput = confirmPasswordInput.getInputText().trim();
        if (TextUtils.isEmpty(oldPwdInput) || TextUtils.isEmpty(newPwdInput) || TextUtils.isEmpty(confirmPwdInput)) {
            ViewUtils.showToastById(R.string.input_full_tip);
            return;
        }
        if (oldPwdInput.length() < 6 || oldPwdInput.length() > 20) {
            ViewUtils.showToastById(R.string.password_len_tip);
            return;
        }
        if (newPwdInput.length() < 6 || newPwdInput.length() > 20) {
            ViewUtils.showToastById(R.string.password_len_tip);
            return;
        }
        if (confirmPwdInput.length() < 6 || confirmPwdInput.length() > 20) {
            ViewUtils.showToastById(R.string.password_len_tip);
            return;
        }
        if (!confirmPwdInput.equals(newPwdInput)) {
            ViewUtils.showToastById(R.string.new_confirm_password_not_same);
            return;
        }
        // When the network check fails nothing else happens here; the loading dialog and stored
        // passwords are set only when the request is about to be sent.
        if(NetWorkUtils.checkNetworkWithToast(this)) {
            showDefaultLoading(false);
            this.oldPassword = oldPwdInput;
            this.newPassword = newPwdInput;
            requestResetPassword();
        }
    }

    @SuppressLint("CheckResult")
    private void requestResetPassword() {
        // Observable.just(1) only serves to run the map function on an io thread. The inner
        // resetPassword subscription uses trampoline schedulers, so its callbacks run on that same
        // thread. The map then returns errorCode as it stands when subscribe returns.
        Observable.just(1).map(new Function<Integer, Integer>() {
            @Override
            public Integer apply(Integer integer) {
                UserInfo userInfo = SharedPreferenceService.getUserInfo();
                // Sends the account id from the stored user info, the old password, this app's
                // package name and the new password.
                ServerManager.getUrlService()
                        .resetPassword(userInfo.getAccountId(), oldPassword, PackageUtils.getPackageName(x.app()), newPassword)
                        .subscribeOn(Schedulers.trampoline())
                        .observeOn(Schedulers.trampoline())
                        .subscribe(new Consumer<BaseServerResponse>() {
                            @Override
                            public void accept(BaseServerResponse baseServerResponse) {
                                errorCode = baseServerResponse.getErrorCode();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                errorCode = -1;
                            }
                        });
                return errorCode;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        dismissLoading();
                        // 0 is success, 6 shows old_password_error, and every other value,
                        // including the -1 written on request failure, shows the generic failure
                        // toast.
                        if (integer == 0) {
                            onPasswordResetSuccess();
                        } else if (integer == 6) {
                            ViewUtils.showToastById(R.string.old_password_error);
                        } else {
                            ViewUtils.showToastById(R.string.reset_password_failed);
                        }
                    }
                }, new Consumer<Throwable>() {
                    // Only errors from the outer map step arrive here, because the inner request's
                    // errors are absorbed by its own consumer and come through as -1 instead.
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        dismissLoading();
                        ViewUtils.showToastById(R.string.reset_password_failed);
                    }
                });
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_reset_password;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
