/*
 * Validates the email and password locally, then sends the registration request off the main
 * thread and, on success, stores the new account as logged in. readIntentExtras reads
 * register_reason, onCreateView binds the views and initListeners wires them. A register click
 * runs attemptRegister and then doRegister. The server's error code picks the outcome: 0 saves the
 * login and moves on, 1 means the account already exists, and anything else is a failure. The
 * pending request is disposed in onDestroy.
 */
package cn.welrara.baselib.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.bean.BaseServerResponse;
import cn.welrara.baselib.bean.User;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.service.HuaweiStorageManagerService;
import cn.welrara.baselib.service.ServerManager;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.ui.activity.SettingsActivity;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.InputMethodUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PackageUtils;
import cn.welrara.baselib.utils.VerifyUtils;
import cn.welrara.baselib.utils.ViewUtils;
import cn.welrara.baselib.view.CommonEditTextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.xutils.x;

/**
 * Email and password registration. The agree checkbox must be ticked to register; it also changes
 * how the privacy text looks.
 * registerReason decides where the user goes after a successful registration.
 */
public class RegisterFragment extends AppBaseFragment implements CompoundButton.OnCheckedChangeListener {
    final String TAG = "RegisterFragment";

    private TextView rightText;

    private Button registerButton;

    private CheckBox agreeCheckBox;

    private CommonEditTextView emailInput;

    private CommonEditTextView passwordInput;

    private CommonEditTextView verifyCodeInput;

    private TextView privacyText;

    private LinearLayout checkLayout;

    private Handler handler;

    private Disposable registerDisposable;

    /**
     * Account built inside the request. The success handler reads it back on the main thread to
     * fill the saved UserInfo.
     */
    private User user;

    /**
     * From the register_reason extra, 0 by default. After success, 0 opens SettingsActivity, 1 to
     * 4 return RESULT_OK to the caller and close, and any other value leaves the page open.
     */
    private int registerReason = 0;

    /**
     * Server error code from the last request. It is -1 at start and after any request error; 0 is
     * success and 1 an existing account.
     */
    private int resultCode = -1;

    /****
     * 初始化数据,intent传递参数需要用到的
     */
    @Override
    public void readIntentExtras() {
        // Main-looper handler whose handleMessage adds nothing to the default; onDestroy clears
        // its queue.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
        // Without a host activity or intent, registerReason keeps its default 0, the
        // SettingsActivity route.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
        }
        registerReason = intent.getIntExtra("register_reason", 0);
    }

    @Override
    public void initViews() {
        setRightText(R.string.login);
    }

    @Override
    public void onViewClick(View view) {
        if (view.getId() == R.id.tv_right) {
            finish();
        } else if (view.getId() == R.id.btn_register) {
            attemptRegister();
        } else if (view.getId() == R.id.tv_agree_privacy) {
            openPrivacyPolicy();
        } else if (view.getId() == R.id.ll_check) {
            // Tapping anywhere on the row toggles the box, which also fires onCheckedChanged.
            agreeCheckBox.setChecked(!agreeCheckBox.isChecked());
        }
    }

    private void openPrivacyPolicy() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the viewer open as its own task. The address comes from the privacy_url
        // string resource.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(getString(R.string.privacy_url)));
        ActivityUtils.startActivity(this, intent);
    }


    @Override
    public int getLayoutId() {
        return R.layout.fragment_register;
    }

    @Override
    public void initListeners() {
        setClickListeners(rightText, registerButton, privacyText, checkLayout);
        agreeCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Full white text when agreed and the dimmed white_30 colour otherwise. This only
            // changes the look; attemptRegister checks the box itself.
            privacyText.setTextColor(Color.WHITE);
        } else {
            privacyText.setTextColor(ContextCompat.getColor(getActivity(), R.color.white_30));
        }
    }

    /****
     * 尝试注册，进行邮箱和密码是否符合的验证
     */
    private void attemptRegister() {
        // Both fields are trimmed, so leading or trailing spaces never reach the server or the
        // equality check.
        String email = emailInput.getInputText().trim();
        String password = passwordInput.getInputText().trim();
        // Checks run cheapest first and each stops at the first failure: the shared login rules,
        // an email of at most 255 chars (256 fails), an email that differs from the password, and
        // the agreement box. Only then is the network checked.
        if (!VerifyUtils.validateLoginInput(email, password)) {
            return;
        }
        if (email.length() > 255) {
            ViewUtils.showToastById(R.string.s_email_length_long);
            return;
        }
        if (email.equals(password)) {
            ViewUtils.showToastById(R.string.email_password_can_not_same);
            return;
        }
        if (!agreeCheckBox.isChecked()) {
            ViewUtils.showToastById(R.string.agree_privacy_policy_tip);
            return;
        }
        InputMethodUtils.hideSoftInput(getActivity(), rootView);
        if (!NetWorkUtils.checkNetworkWithToast(getActivity())) {
            return;
        }
        //验证通过，开始注册
        showLoadingDialog(false);
        // The loading dialog is shown only after every check passes; both result handlers of
        // doRegister dismiss it.
        doRegister(email, password);
    }

    @SuppressLint("CheckResult")
    private void doRegister(final String email, final String password) {
        // just(1) only carries the work onto an io thread through subscribeOn. The map makes the
        // request and returns its code, and the result handlers run on the main thread.
        registerDisposable = Observable
                .just(1)
                .map(new Function<Integer, Integer>() {
                    @Override
                    public Integer apply(@NonNull Integer integer) throws Exception {
                        //向服务器发出注册请求
                        user = new User();
                        user.setAccountId(email);
                        user.setPassword(password);

                        // Both inner schedulers are trampoline, so the request is subscribed and
                        // observed on the io thread running this map. Its handlers write
                        // resultCode for the map to return.
                        ServerManager
                                .getUrlService()
                                .register(PackageUtils.getPackageName(x.app()), user.getAccountId(), user.getPassword()
                                        , user.getPhoneModel(), user.getUid())
                                .subscribeOn(Schedulers.trampoline())
                                .observeOn(Schedulers.trampoline())
                                .subscribe(new Consumer<BaseServerResponse>() {
                                    @Override
                                    public void accept(BaseServerResponse responses) throws Exception {
                                        resultCode = responses.getErrorCode();
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        throwable.printStackTrace();
                                        // Request errors are folded into -1, which the main-thread
                                        // handler shows as a general failure.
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
                    public void accept(Integer integer) throws Exception {
                        dismissLoadingDialog();
                        // Example: code 0 with registerReason 2 saves the login, sets RESULT_OK
                        // and finishes. Code 1 only toasts that the account exists, and code 5
                        // toasts a failed registration.
                        if (integer == 0) {
                            UserInfo userInfo = new UserInfo();
                            userInfo.setAccountId(user.getAccountId());
                            userInfo.setPassword(user.getPassword());
                            userInfo.setUserName(user.getUserName());
                            userInfo.setUid(user.getUid());
                            userInfo.setType(user.getType());
                            // Registering counts as logging in. The login flag, remember-password
                            // and the account copied into UserInfo are all stored before the
                            // download trigger and navigation.
                            SharedPreferenceService.setLogin(true);
                            SharedPreferenceService.setRememberPassword(true);
                            SharedPreferenceService.setUserInfo(userInfo);
                            HuaweiStorageManagerService.getInstance().triggerDownload();
                            if (registerReason == 0) {
                                ActivityUtils.startActivity(RegisterFragment.this, SettingsActivity.class);
                            } else if (registerReason == 1 || registerReason == 2
                                    || registerReason == 3 || registerReason == 4) {
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.setResult(Activity.RESULT_OK);
                                }
                                finish();
                            }
                        } else if (integer == 1) {
                            ViewUtils.showToastById(R.string.account_exist);
                        } else {
                            ViewUtils.showToastById(R.string.register_failed);
                        }
                    }
                }, new Consumer<Throwable>() {
                    // Errors from the outer chain, such as one thrown inside map, land here and
                    // get the same failure toast.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        dismissLoadingDialog();
                        ViewUtils.showToastById(R.string.register_failed);
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The fields are looked up from rootView, which this relies on super.onCreateView having
        // set.
        rightText = rootView.findViewById(R.id.tv_right);
        registerButton = rootView.findViewById(R.id.btn_register);
        agreeCheckBox = rootView.findViewById(R.id.cb_agree_privacy);
        emailInput = rootView.findViewById(R.id.cet_email);
        passwordInput = rootView.findViewById(R.id.cet_password);
        verifyCodeInput = rootView.findViewById(R.id.cet_verify_code);
        privacyText = rootView.findViewById(R.id.tv_agree_privacy);
        checkLayout = rootView.findViewById(R.id.ll_check);

        return view;
    }

    @Override
    public void onDestroy() {
        // Clears pending handler messages and disposes the request so its result handlers do not
        // run after destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (registerDisposable != null) {
            registerDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onBackPressed() {
        // Back reports RESULT_CANCELED, so a caller waiting for a result can tell the user left
        // without registering.
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }
}
