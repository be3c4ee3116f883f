/*
 * Lets a logged-in user change their password by entering the old password once and the new one
 * twice. A tap on the reset button runs checkInputs, which validates the three fields locally,
 * stores the accepted old and new passwords in fields and starts submitResetPassword. That method
 * calls the reset endpoint on an io thread and hands the server error code to the main thread.
 * There, 0 leads to onResetSuccess, 6 shows an old-password error and any other code shows a
 * generic failure. On success the new password is written into the cached user info and the screen
 * finishes.
 */
package cn.vellelor.edu.ui.activity;

import android.annotation.SuppressLint;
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

public class PaperResetPasswordActivity extends PaintBaseActivity {
    final String logTag = "RegisterFragment";
    private CommonEditTextView oldPasswordInput;
    private CommonEditTextView newPasswordInput;
    private CommonEditTextView confirmPasswordInput;
    /**
     * Written by the inner request subscription and read right after it inside the same map call.
     * It starts at -1 and is set back to -1 on a request error, so any failed request falls into
     * the generic-failure branch.
     */
    private int resultCode = -1;
    /**
     * Copies of the validated inputs. The map function reads them on the io thread and
     * onResetSuccess saves newPassword, so both must be set before submitResetPassword runs.
     */
    private String oldPassword;
    private String newPassword;
    private Button resetButton;
    private TextView privacyText;
    private LinearLayout checkLayout;


    @Override
    public int getLayoutId() {
        return R.layout.activity_reset_password;
    }

    private void initViews() {
        setTitleResIdWithColor(R.string.reset_password, ContextCompat.getColor(x.app(), R.color.main_text_color));
        setBackIcon(R.drawable.ic_page_black_back);
        resetButton = findViewById(R.id.btn_reset_password);
        oldPasswordInput = findViewById(R.id.cet_old_password);
        newPasswordInput = findViewById(R.id.cet_new_password);
        confirmPasswordInput = findViewById(R.id.cet_confirm_password);
        privacyText = findViewById(R.id.tv_agree_privacy);
        checkLayout = findViewById(R.id.ll_check);
    }

    /**
     * Checks run in order and stop at the first failure with a toast: any empty field, then any
     * trimmed length outside 6..20, then a confirmation that differs from the new password. For
     * example, a 5-character old password stops at the second check even if the other fields are
     * valid.
     */
    private void checkInputs() {
        String oldPassword = oldPasswordInput.getInputText().trim();
        String newPassword = newPasswordInput.getInputText().trim();
        String confirmPassword = confirmPasswordInput.getInputText().trim();
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            ViewUtils.showToast(R.string.input_full_tip);
            return;
        }
        if (oldPassword.length() < 6 || oldPassword.length() > 20) {
            ViewUtils.showToast(R.string.password_len_tip);
            return;
        }
        if (newPassword.length() < 6 || newPassword.length() > 20) {
            ViewUtils.showToast(R.string.password_len_tip);
            return;
        }
        if (confirmPassword.length() < 6 || confirmPassword.length() > 20) {
            ViewUtils.showToast(R.string.password_len_tip);
            return;
        }
        if (!confirmPassword.equals(newPassword)) {
            ViewUtils.showToast(R.string.new_confirm_password_not_same);
            return;
        }
        // When no network is reported, nothing is submitted from here. The loading indicator is
        // only shown on the submit path, and both result handlers dismiss it.
        if (NetWorkUtils.isNetworkConnected(this)) {
            showDefaultLoading(false);
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
            submitResetPassword();
        }
    }

    @SuppressLint("CheckResult")
    private void submitResetPassword() {
        // Observable.just(1) only moves the work onto Schedulers.io(). The emitted 1 is ignored,
        // and the map returns the server error code instead.
        Observable
                .just(1)
                .map(new Function<Integer, Integer>() {
                    @Override
                    public Integer apply(Integer integer) {
                        UserInfo userInfo = SharedPreferenceService.getUserInfo();
                        // Both trampoline schedulers run on the calling io thread, so the inner
                        // subscribe does not hand work to another thread before return resultCode
                        // reads the field.
                        ServerManager.getUrlService()
                                .resetPassword(userInfo.getAccountId(), oldPassword, PackageUtils.getPackageName(x.app()), newPassword)
                                .subscribeOn(Schedulers.trampoline())
                                .observeOn(Schedulers.trampoline())
                                .subscribe(new Consumer<BaseServerResponse>() {
                                    @Override
                                    public void accept(BaseServerResponse baseServerResponse) {
                                        resultCode = baseServerResponse.getErrorCode();
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        resultCode = -1;
                                    }
                                });
                        return resultCode;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        dismissLoading();
                        // 0 goes to the success path and 6 is shown as a wrong old password. Every
                        // other value, including the -1 set on a request error, gives the generic
                        // failure toast.
                        if (integer == 0) {
                            onResetSuccess();
                        } else if (integer == 6) {
                            ViewUtils.showToast(R.string.old_password_error);
                        } else {
                            ViewUtils.showToast(R.string.reset_password_failed);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Reached when the map function itself throws, because errors from the
                        // request are absorbed into resultCode. The loading indicator is still
                        // dismissed.
                        throwable.printStackTrace();
                        dismissLoading();
                        ViewUtils.showToast(R.string.reset_password_failed);
                    }
                });
    }

    /**
     * initViews must run first so that the views passed to setClickListeners are already found.
     */
    @Override
    public void init() {
        initViews();
        setClickListeners();
    }

    @Override
    public void onViewClick(int viewId) {
        // Only the reset button has an action in this handler.
        if (viewId == R.id.btn_reset_password) {
            checkInputs();
        }
    }

    private void setClickListeners() {
        setClickListeners(resetButton, privacyText, checkLayout);
    }

    /**
     * Replaces the password in the cached user info and saves it back, sets the logged-in flag,
     * calls triggerDownload on the storage manager service and finishes this activity. It is
     * called from the main-thread result handler, so runOnUiThread runs the block immediately.
     */
    private void onResetSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                UserInfo userInfo = SharedPreferenceService.getUserInfo();
                userInfo.setPassword(newPassword);
                SharedPreferenceService.setUserInfo(userInfo);
                SharedPreferenceService.setLogin(true);
                HuaweiStorageManagerService.getInstance().triggerDownload();
                Log.i(logTag, "server login success");
                PaperResetPasswordActivity.this.finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
