/*
 * Changes the signed-in user's password: the old password, a new one and its confirmation are
 * checked locally before a server request is made. validateInputs stores the accepted old and new
 * passwords in fields. requestPasswordReset reads those fields on a background thread and maps the
 * server's error code to a message. On code 0, onPasswordResetSuccess saves the new password
 * locally and closes the screen.
 */
package cn.welrara.baselib.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;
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

public class ForgotPasswordFragment extends AppBaseFragment {


    private Button resetButton;
    private CommonEditTextView oldPasswordInput;
    private CommonEditTextView newPasswordInput;
    private CommonEditTextView confirmPasswordInput;
    private TextView privacyText;
    private LinearLayout checkLayout;
    final String logTag = "RegisterFragment";
    /**
     * Written by the inner server subscription and returned as the map result; -1 marks a failed
     * call.
     */
    private int errorCode = -1;
    /**
     * Set only after validation passes, then read by requestPasswordReset and
     * onPasswordResetSuccess.
     */
    private String newPassword;
    private String oldPassword;

    public ForgotPasswordFragment() {
    }


    /**
     * Runs on the UI thread: it replaces the stored password with newPassword, marks the user
     * logged in, starts a HuaweiStorageManagerService download and closes the screen. It requires
     * a stored UserInfo to exist.
     */
    private void onPasswordResetSuccess() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                UserInfo userInfo = SharedPreferenceService.getUserInfo();
                userInfo.setPassword(newPassword);
                SharedPreferenceService.setUserInfo(userInfo);
                SharedPreferenceService.setLogin(true);
                HuaweiStorageManagerService.getInstance().triggerDownload();
                Log.i(logTag, "server login success");
                finish();
            }
        });

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_reset_password) {
            validateInputs();
        }
    }

    /**
     * All trimmed inputs must be non-empty and 6 to 20 characters long, so a 5-character old
     * password, for example, gets the length toast, and the confirmation must equal the new
     * password. Only then, and only with a network connection, are the values kept and the request
     * started.
     */
    private void validateInputs() {
        String oldPassword = oldPasswordInput.getInputText().trim();
        String newPassword = newPasswordInput.getInputText().trim();
        String confirmPassword = confirmPasswordInput.getInputText().trim();

        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            ViewUtils.showToastById(R.string.input_full_tip);
            return;
        }
        if (oldPassword.length() < 6 || oldPassword.length() > 20) {
            //密码为6-20位
            ViewUtils.showToastById(R.string.password_len_tip);
            return;
        }

        if (newPassword.length() < 6 || newPassword.length() > 20) {
            //密码为6-20位
            ViewUtils.showToastById(R.string.password_len_tip);
            return;
        }

        if (confirmPassword.length() < 6 || confirmPassword.length() > 20) {
            //密码为6-20位
            ViewUtils.showToastById(R.string.password_len_tip);
            return;
        }

        if (!confirmPassword.equals(newPassword)) {
            ViewUtils.showToastById(R.string.new_confirm_password_not_same);
            return;
        }
        if (NetWorkUtils.checkNetworkWithToast(getActivity())) {
            showLoadingDialog(false);
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
            requestPasswordReset();
        }
    }

    /**
     * The server call runs inside a map on an io thread. Its own subscription uses trampoline
     * schedulers so that it stays on that thread, which lets errorCode be set before it is
     * returned when the service emits synchronously. The result arrives on the main thread: 0
     * means success, 6 a wrong old password, and any other value, including -1, a generic failure.
     */
    @SuppressLint("CheckResult")
    private void requestPasswordReset() {
        Observable.just(1)
                .map(new Function<Integer, Integer>() {
                    @Override
                    public Integer apply(Integer integer) {
                        // The account ID comes from the stored UserInfo, so a missing stored user
                        // throws here and ends in the outer error consumer.
                        UserInfo userInfo = SharedPreferenceService.getUserInfo();
                        ServerManager.getUrlService()
                                .resetPassword(userInfo.getAccountId(),
                                        oldPassword,
                                        PackageUtils.getPackageName(x.app()),
                                        newPassword)
                                .subscribeOn(Schedulers.trampoline())
                                .observeOn(Schedulers.trampoline())
                                .subscribe(new Consumer<BaseServerResponse>() {
                                    @Override
                                    public void accept(BaseServerResponse response) {
                                        errorCode = response.getErrorCode();
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        errorCode = -1;
                                    }
                                });
                        return errorCode;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer i) {
                        dismissLoadingDialog();
                        if (i == 0) {
                            onPasswordResetSuccess();
                        } else if (i == 6) {
                            ViewUtils.showToastById(R.string.old_password_error);
                        } else {
                            ViewUtils.showToastById(R.string.reset_password_failed);
                        }
                    }
                }, new Consumer<Throwable>() {
                    // Reached when the map itself throws; it closes the loading dialog and shows a
                    // failure toast.
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        dismissLoadingDialog();
                        ViewUtils.showToastById(R.string.reset_password_failed);
                    }
                });
    }

    @Override
    public void readIntentExtras() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_forgot_password;
    }

    @Override
    public void initListeners() {
        // onClick acts only on the reset button, so taps on the other two views trigger nothing in
        // this class.
        setClickListeners(resetButton, privacyText, checkLayout);
    }

    @Override
    public void initViews() {
        setTitleText(R.string.reset_password);
        showBackButton();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The lookups go through rootView, so they must come after the base onCreateView call.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        resetButton = (Button) rootView.findViewById(R.id.btn_reset_password);
        oldPasswordInput = (CommonEditTextView) rootView.findViewById(R.id.cet_old_password);
        newPasswordInput = (CommonEditTextView) rootView.findViewById(R.id.cet_new_password);
        confirmPasswordInput = (CommonEditTextView) rootView.findViewById(R.id.cet_confirm_password);
        privacyText = (TextView) rootView.findViewById(R.id.tv_agree_privacy);
        checkLayout = (LinearLayout) rootView.findViewById(R.id.ll_check);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
