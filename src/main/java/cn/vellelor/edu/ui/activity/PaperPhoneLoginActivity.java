/*
 * Phone-and-password sign-in screen. init reads the caller's login_reason, restores saved
 * credentials into the inputs and wires the listeners. The login button runs attemptLogin, which
 * validates the input and the network before signInWithPassword calls AGConnect auth. On success
 * the account is saved to SharedPreferenceService (the password only if remember-me is checked)
 * and VIP info is refreshed off the main thread. onLoginSuccess then either opens the settings
 * screen or returns RESULT_OK, depending on loginReason. The sign-up link opens the register
 * screen for a result and forwards its success the same way, while disposable lets onDestroy
 * cancel a pending refresh.
 */
package cn.vellelor.edu.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.InputMethodUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.VerifyUtils;
import cn.welrara.baselib.utils.ViewUtils;
import cn.welrara.baselib.view.PaperCommonEditTextView;

import com.huawei.agconnect.auth.AGCAuthException;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectAuthCredential;
import com.huawei.agconnect.auth.PhoneAuthProvider;
import com.huawei.agconnect.auth.SignInResult;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * Overrides the PaintBaseActivity hooks getLayoutId, init and onViewClick. The views passed to
 * setClickListeners in setupListeners are the ones whose ids onViewClick checks.
 */
public class PaperPhoneLoginActivity extends PaintBaseActivity {

    final String logTag = "PhoneLoginActivity";
    private TextView forgotPasswordView;
    private Button loginButton;
    private TextView pageRightView;
    private CheckBox rememberMeCheckBox;
    private PaperCommonEditTextView phoneInput;
    private PaperCommonEditTextView passwordInput;
    private LinearLayout rememberMeLayout;
    /**
     * Request code for the register screen; onActivityResult acts only on results that carry this
     * code.
     */
    private final int REGISTER_CODE = 1014;
    /**
     * Holds the VIP-refresh chain started after a successful sign-in, so onDestroy can dispose it
     * if the activity goes away before it completes.
     */
    private Disposable disposable;
    /**
     * 0, which is also the value when the extra is absent, means open the settings screen after
     * login. 1 to 5 mean return RESULT_OK to the caller and finish. Any other value does neither
     * and leaves this screen open.
     */
    private int loginReason = 0;
    /**
     * Trimmed input captured by attemptLogin. The sign-in callbacks read these fields rather than
     * the views, so they see the values that were actually submitted.
     */
    private String phoneNumber;
    private String password;

    @Override
    public int getLayoutId() {
        return R.layout.activity_paper_phone_login;
    }

    /**
     * Expects attemptLogin to have filled phoneNumber and password and shown the loading dialog.
     * The failure listener dismisses that dialog directly; on success onLoginSuccess dismisses it.
     * The credential uses the fixed country code "86".
     */
    private void signInWithPassword() {
        AGConnectAuthCredential credential = PhoneAuthProvider.credentialWithPassword("86", phoneNumber, password);
        AGConnectAuth.getInstance().signIn(credential)
                //onSuccess是登录成功的回调函数，它会接收到一个登录成功后的结果
                .addOnSuccessListener(new OnSuccessListener<SignInResult>() {
                    @SuppressLint("CheckResult")
                    @Override
                    public void onSuccess(SignInResult signInResult) {
                        UserInfo userInfo = new UserInfo();
                        userInfo.setAccountId(phoneNumber);
                        // When remember-me is unchecked an empty string is stored, which bindViews
                        // treats as no password to restore.
                        userInfo.setPassword(rememberMeCheckBox.isChecked() ? password : "");
                        // Type 3 is the value that bindViews and the phone text listener check
                        // before restoring saved credentials, so an entry written here can be
                        // restored there.
                        userInfo.setType(3);

                        // Login state is stored before the VIP refresh starts, so it stays
                        // recorded even if the refresh fails.
                        SharedPreferenceService.setUserInfo(userInfo);
                        SharedPreferenceService.setLogin(true);
                        SharedPreferenceService.setRememberPassword(rememberMeCheckBox.isChecked());

                        // Runs refreshVipInfo on an IO thread and delivers on the main thread. The
                        // map catches refreshVipInfo's own exceptions, and the error consumer also
                        // calls onLoginSuccess, so a refresh failure never blocks navigation.
                        disposable = Observable.just(1)
                                .map(new Function<Integer, Integer>() {
                                    @Override
                                    public Integer apply(Integer seconds) throws Exception {
                                        try {
                                            PaintAppUtils.refreshVipInfo();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return 0;
                                    }
                                })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<Integer>() {
                                    @Override
                                    public void accept(Integer integer) {
                                        onLoginSuccess();
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        throwable.printStackTrace();
                                        onLoginSuccess();
                                    }
                                });

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The loading dialog is dismissed before anything else, so every failure
                        // path leaves the screen usable for another attempt.
                        dismissLoading();
                        Log.i(logTag, "authLogin->发生异常:" + e);
                        //如果有异常，返回登录失败信息
                        if (e instanceof AGCAuthException) {
                            int exceptionCode = ((AGCAuthException) e).getCode();
                            if (exceptionCode == 203817224) {
                                ViewUtils.showToast(R.string.phone_error_tip);
                            } else if (exceptionCode == 203818087) {
                                ViewUtils.showToast(R.string.account_not_exist);
                            } else if (exceptionCode == 203818037) {
                                ViewUtils.showToast(R.string.password_error);
                            } else if (exceptionCode == 203818032) {
                                ViewUtils.showToast(R.string.incorrect_phone_number_or_password);
                            } else {
                                ViewUtils.showToast(R.string.login_failed);
                            }
                        } else {
                            ViewUtils.showToast(R.string.login_failed);
                        }
                    }
                });
    }

    private void onLoginSuccess() {
        // runOnUiThread puts the work on the UI thread whatever thread calls this; from the
        // main-thread subscriber it runs immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                Log.i(logTag, "server login success");

                if (loginReason == 0) {

                    Class<? extends Activity> classToStartWith = PaintSettingsActivity.class;
                    // 适配平板和手机
                    if (DeviceUtils.isTablet()) {
                        classToStartWith = PaperPaintSettingsActivity.class;
                    }
                    ActivityUtils.startActivity(PaperPhoneLoginActivity.this, classToStartWith);
                } else if (loginReason == 1 || loginReason == 2
                        || loginReason == 3
                        || loginReason == 4 || loginReason == 5) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

    }

    /**
     * If there is no intent or no login_reason extra, loginReason stays 0.
     */
    private void readLoginReason() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        loginReason = intent.getIntExtra("login_reason", 0);
    }

    /**
     * Must run before setupListeners, which dereferences these views. The phone is filled only
     * from a saved type-3 account. The password is filled only when remember-password is on and a
     * non-empty type-3 password is saved. Otherwise both fields are cleared, except that with
     * remember on and no saved password the password field is left untouched.
     */
    private void bindViews() {
        rememberMeCheckBox = findViewById(R.id.cb_remember_me);
        forgotPasswordView = findViewById(R.id.tv_forgot_password);
        loginButton = findViewById(R.id.btn_login);
        pageRightView = findViewById(R.id.tv_page_right);
        phoneInput = findViewById(R.id.cet_phone);
        passwordInput = findViewById(R.id.cet_password);
        rememberMeLayout = findViewById(R.id.ll_remember_me);

        // 用以记住密码
        UserInfo userInfo = SharedPreferenceService.getUserInfo();
        if (userInfo != null) {
            if (userInfo.getType() == 3) {
                phoneInput.setInputText(userInfo.getAccountId());
            } else {
                phoneInput.setInputText("");
            }
        } else {
            phoneInput.setInputText("");
        }


        boolean isRemember = SharedPreferenceService.isRememberPassword();
        rememberMeCheckBox.setChecked(isRemember);
        if (isRemember) {
            if (userInfo != null && !TextUtils.isEmpty(userInfo.getPassword())) {
                if (userInfo.getType() == 3) {
                    passwordInput.setInputText(userInfo.getPassword());
                } else {
                    passwordInput.setInputText("");
                }
            }
        } else {
            passwordInput.setInputText("");
        }
    }

    /**
     * Both values are trimmed, so whitespace-only input counts as empty. The checks run in order:
     * phone, password, then network. The first failing check toasts and stops, and only when all
     * pass is the loading dialog shown and sign-in started.
     */
    private void attemptLogin() {
        phoneNumber = phoneInput.getInputText().trim();
        password = passwordInput.getInputText().trim();
        InputMethodUtils.hideSoftInput(this, getWindow().getDecorView());
        if (TextUtils.isEmpty(phoneNumber)) {
            ViewUtils.showToast(R.string.input_phone_tip);
        } else if (TextUtils.isEmpty(password)) {
            ViewUtils.showToast(R.string.s_password_null);
        } else {
            if (NetWorkUtils.isNetworkConnected(this)) {
                // 登录中
                showDefaultLoading(false);
                signInWithPassword();
            } else {
                ViewUtils.showToast(R.string.s_net_unconnect);
            }
        }
    }

    @Override
    public void init() {
        setBackIcon(R.drawable.ic_page_black_back);
        setRightTextResId(R.string.sign_up);
        setTitleResIdWithColor(R.string.login, Color.parseColor("#202020"));

        readLoginReason();
        bindViews();
        setupListeners();
    }

    public void setupListeners() {

        setClickListeners(forgotPasswordView, pageRightView, loginButton, rememberMeLayout);

        // With no saved user the listener does nothing. If the text differs from the saved
        // account, the password is cleared; if it matches again with remember-password on and a
        // type-3 account, the saved password is put back. For example, typing one extra digit
        // after the saved number clears the password, and deleting that digit restores it.
        phoneInput.setOnTextChangeListener(new PaperCommonEditTextView.OnTextChangeListener() {
            // 当输入框内容改变时候，密码框内容也相应的改变
            @Override
            public void onTextChanged(CharSequence s) {
                UserInfo userInfo = SharedPreferenceService.getUserInfo();
                if (userInfo != null) {
                    if (!s.toString().trim().equals(userInfo.getAccountId())) {
                        passwordInput.setInputText("");
                    } else if (SharedPreferenceService.isRememberPassword() && userInfo.getType() == 3) {
                        passwordInput.setInputText(userInfo.getPassword());
                    }
                }
            }
        });
    }

    /**
     * Forgot-password passes the typed account only when it is non-empty and passes
     * VerifyUtils.isPhoneValid, and it sets reset_password_reason to 1 in every case. Sign-up
     * forwards loginReason as register_reason and waits under REGISTER_CODE. Tapping the
     * remember-me row toggles the checkbox, so the whole row acts as the control.
     */
    @Override
    public void onViewClick(int viewId) {

        if (viewId == R.id.tv_forgot_password) {

            Intent intent = new Intent(this, PaperResetPhonePasswordActivity.class);
            String account = phoneInput.getInputText().trim();
            if (!TextUtils.isEmpty(account)) {
                if (VerifyUtils.isPhoneValid(account)) {
                    intent.putExtra("user_account", account);
                }
            }
            intent.putExtra("reset_password_reason", 1);
            ActivityUtils.startActivity(this, intent);
        } else if (viewId == R.id.tv_page_right) {

            Intent intent = new Intent(this, PaperPhoneRegisterActivity.class);
            intent.putExtra("register_reason", loginReason);
            ActivityUtils.startActivityForResult(this, intent, REGISTER_CODE);
        } else if (viewId == R.id.btn_login) {
            attemptLogin();
        } else if (viewId == R.id.ll_remember_me) {
            rememberMeCheckBox.setChecked(!rememberMeCheckBox.isChecked());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the register screen counts. For reason 0 nothing happens here; for
        // reasons 1 to 5 the caller receives RESULT_OK and this screen closes too.
        if (resultCode == RESULT_OK && requestCode == REGISTER_CODE) {
            if (loginReason == 1 || loginReason == 2
                    || loginReason == 3
                    || loginReason == 4 || loginReason == 5) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {

        // Disposing stops delivery, so onLoginSuccess is not called on a destroyed activity.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onDestroy();
    }
}
