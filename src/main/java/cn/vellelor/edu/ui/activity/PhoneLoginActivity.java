/*
 * Signs a user in with a phone number and password through AGConnect Auth, then records the
 * account locally and moves on. init reads the login_reason extra, fills the inputs from the saved
 * UserInfo and wires the click and text listeners. attemptLogin validates the trimmed fields and
 * the network, then signInWithPhone calls the auth service. On success the account, the
 * remember-me choice and the login flag go to SharedPreferenceService, and VIP info is refreshed
 * on an IO thread. onLoginSuccess then either opens settings or returns RESULT_OK, depending on
 * loginReason; the register screen is launched for a result with the same reason, so a successful
 * registration can close this screen too.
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
import cn.welrara.baselib.utils.InputMethodUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.VerifyUtils;
import cn.welrara.baselib.utils.ViewUtils;
import cn.welrara.baselib.view.CommonEditTextView;

import com.huawei.agconnect.auth.AGCAuthException;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectAuthCredential;
import com.huawei.agconnect.auth.PhoneAuthProvider;
import com.huawei.agconnect.auth.SignInResult;
import com.huawei.hmf.tasks.OnSuccessListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class PhoneLoginActivity extends PaintBaseActivity {
    final String TAG2 = "PhoneLoginActivity";

    private CheckBox rememberMeCheckBox;
    private TextView forgotPasswordText;
    private Button loginButton;
    private TextView pageRightText;
    private CommonEditTextView phoneInput;
    private CommonEditTextView passwordInput;
    private LinearLayout rememberMeLayout;
    /**
     * Holds the VIP refresh subscription started after sign-in, so onDestroy can dispose it if the
     * screen closes first; it stays null until the first successful sign-in.
     */
    private Disposable loginDisposable;
    /**
     * Read from the login_reason extra. 0, which is also the default when the extra is absent,
     * opens settings after login; 1 to 4 return RESULT_OK to the caller; any other value leaves
     * the screen open after login.
     */
    private int loginReason = 0;

    /**
     * Captured from the inputs by attemptLogin and read later by the async sign-in callbacks, so
     * they must be set before signInWithPhone runs.
     */
    private String phoneNumber;
    private String password;

    @Override
    public int getLayoutId() {
        return R.layout.activity_phone_login;
    }

    /**
     * Builds a password credential from the fixed country code and the fields captured by
     * attemptLogin, then signs in. The loading shown by attemptLogin is dismissed either in
     * onLoginSuccess or in the failure listener.
     */
    private void signInWithPhone() {
        AGConnectAuthCredential credential = PhoneAuthProvider.credentialWithPassword(
                "86", phoneNumber, password);
        AGConnectAuth.getInstance().signIn(credential)
                .addOnSuccessListener(new OnSuccessListener<SignInResult>() {
                    @Override
                    @SuppressLint("CheckResult")
                    public void onSuccess(SignInResult signInResult) {
                        UserInfo userInfo = new UserInfo();
                        userInfo.setAccountId(phoneNumber);
                        // The password is stored only when remember-me is checked, otherwise an
                        // empty string, which initViews then treats as nothing to restore.
                        userInfo.setPassword(rememberMeCheckBox.isChecked() ? password : "");
                        // 3: 手机号账户
                        userInfo.setType(3);
                        SharedPreferenceService.setUserInfo(userInfo);
                        SharedPreferenceService.setLogin(true);
                        SharedPreferenceService.setRememberPassword(rememberMeCheckBox.isChecked());
                        // Refreshes VIP info off the main thread. Errors inside refreshVipInfo are
                        // caught, so the chain still emits, and the error handler also calls
                        // onLoginSuccess, so a failed refresh never blocks navigation after a
                        // successful sign-in.
                        loginDisposable = Observable.just(1).map(integer -> {
                            try {
                                PaintAppUtils.refreshVipInfo();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return 0;
                        })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(integer -> onLoginSuccess(), e -> {
                                    e.printStackTrace();
                                    onLoginSuccess();
                                });
                    }
                }).addOnFailureListener(e -> {
            dismissLoading();
            Log.i(TAG2, "authLogin->发生异常:" + e);
            // Each listed auth error code maps to its own message. Any other code, or an exception
            // that is not an auth exception, falls back to the generic login failure toast.
            if (e instanceof AGCAuthException) {
                AGCAuthException authException = (AGCAuthException) e;
                int error = authException.getCode();
                if (error == 203817224) {
                    ViewUtils.showToastById(R.string.phone_error_tip);
                } else if (error == 203818087) {
                    ViewUtils.showToastById(R.string.account_not_exist);
                } else if (error == 203818037) {
                    ViewUtils.showToastById(R.string.password_error);
                } else if (error == 203818032) {
                    ViewUtils.showToastById(R.string.incorrect_phone_number_or_password);
                } else {
                    ViewUtils.showToastById(R.string.login_failed);
                }
            } else {
                ViewUtils.showToastById(R.string.login_failed);
            }
        });
    }

    /**
     * Leaves loginReason at 0 when there is no intent; getIntExtra also returns 0 when the extra
     * is absent.
     */
    private void readLoginReason() {
        final Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        loginReason = intent.getIntExtra("login_reason", 0);
    }

    /**
     * Binds the views and pre-fills the inputs from the saved UserInfo; the phone is restored only
     * for type 3 accounts, otherwise it is set to empty.
     */
    private void initViews() {
        rememberMeCheckBox = findViewById(R.id.cb_remember_me);
        forgotPasswordText = findViewById(R.id.tv_forgot_password);
        loginButton = findViewById(R.id.btn_login);
        pageRightText = findViewById(R.id.tv_page_right);
        phoneInput = findViewById(R.id.cet_phone);
        passwordInput = findViewById(R.id.cet_password);
        rememberMeLayout = findViewById(R.id.ll_remember_me);
        final UserInfo userInfo = SharedPreferenceService.getUserInfo();
        if (userInfo != null) {
            if (userInfo.getType() == 3) {
                phoneInput.setInputText(userInfo.getAccountId());
            } else {
                phoneInput.setInputText("");
            }
        } else {
            phoneInput.setInputText("");
        }
        final boolean isRememberPassword = SharedPreferenceService.isRememberPassword();
        rememberMeCheckBox.setChecked(isRememberPassword);
        // The password is restored only when remember-password is on, a non-empty password is
        // stored and the account is type 3. With remember on but no UserInfo or an empty stored
        // password, the field is left untouched.
        if (isRememberPassword) {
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
     * Trims both fields before validating, so an entry of only spaces counts as empty. The checks
     * run phone, then password, then network, and the first one that fails shows its toast and
     * stops.
     */
    private void attemptLogin() {
        phoneNumber = phoneInput.getInputText().trim();
        password = passwordInput.getInputText().trim();
        InputMethodUtils.hideSoftInput(this, getWindow().getDecorView());
        if (TextUtils.isEmpty(phoneNumber)) {
            ViewUtils.showToastById(R.string.input_phone_tip);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ViewUtils.showToastById(R.string.s_password_null);
            return;
        }
        // Loading is shown here and is dismissed by whichever sign-in callback runs.
        if (NetWorkUtils.isNetworkConnected(this)) {
            showDefaultLoading(false);
            signInWithPhone();
        } else {
            ViewUtils.showToastById(R.string.s_net_unconnect);
        }
    }

    private void onLoginSuccess() {
        // Posts to the UI thread, so it works whatever thread calls it. For reason 0 this screen
        // does not call finish.
        runOnUiThread(() -> {
            dismissLoading();
            Log.i(TAG2, "server login success");
            // 0 跳转设置界面, 1~4 返回结果给调用方
            if (loginReason == 0) {
                ActivityUtils.startActivity(PhoneLoginActivity.this, PaintSettingsActivity.class);
            } else if (loginReason == 1 || loginReason == 2 ||
                    loginReason == 3 || loginReason == 4) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.tv_forgot_password) {
            // 重置密码界面
            final Intent intent = new Intent(PhoneLoginActivity.this, ResetPhonePasswordActivity.class);
            // The phone is passed to the reset screen only when it is non-empty and passes
            // VerifyUtils.isPhoneValid; reset_password_reason is always 1 from here.
            final String phoneNumber = phoneInput.getInputText().trim();
            if (!TextUtils.isEmpty(phoneNumber) && VerifyUtils.isPhoneValid(phoneNumber)) {
                intent.putExtra("user_account", phoneNumber);
            }
            intent.putExtra("reset_password_reason", 1);
            ActivityUtils.startActivity(PhoneLoginActivity.this, intent);
        } else if (viewId == R.id.tv_page_right) {
            // 注册界面
            final Intent intent = new Intent(PhoneLoginActivity.this, PhoneRegisterActivity.class);
            // Forwards loginReason as register_reason and uses request code 1014, which
            // onActivityResult checks so it can close this screen after a successful registration.
            intent.putExtra("register_reason", loginReason);
            ActivityUtils.startActivityForResult(PhoneLoginActivity.this, intent, 1014);
        } else if (viewId == R.id.btn_login) {
            // 登录
            attemptLogin();
        } else if (viewId == R.id.ll_remember_me) {
            // Tapping anywhere on the row toggles the checkbox.
            rememberMeCheckBox.setChecked(!rememberMeCheckBox.isChecked());
        }
    }

    /**
     * Must run after initViews, because it attaches listeners to the bound views.
     */
    public void initListeners() {
        setClickListeners(forgotPasswordText, pageRightText, loginButton, rememberMeLayout);
        // Keeps the password field in step with the typed phone. A phone that differs from the
        // saved account clears the field, and retyping the saved account refills the saved
        // password when remember-password is on and the account is type 3. Nothing happens when no
        // UserInfo is saved.
        phoneInput.setOnTextChangeListener(new CommonEditTextView.OnTextChangeListener() {
            @Override
            public void onTextChanged(CharSequence charSequence) {
                final UserInfo userInfo = SharedPreferenceService.getUserInfo();
                if (userInfo != null) {
                    final String phone = charSequence.toString().trim();
                    if (!phone.equals(userInfo.getAccountId())) {
                        passwordInput.setInputText("");
                    } else if (SharedPreferenceService.isRememberPassword() && userInfo.getType() == 3) {
                        passwordInput.setInputText(userInfo.getPassword());
                    }
                }
            }
        });
    }

    @Override
    public void init() {
        setBackIcon(R.drawable.ic_page_black_back);
        setRightTextResId(R.string.sign_up);
        setTitleResIdWithColor(R.string.login, Color.parseColor("#202020"));
        // Order matters: loginReason is read first, and the views must be bound before listeners
        // attach to them.
        readLoginReason();
        initViews();
        initListeners();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the register screen started with 1014 counts. For reasons 1 to 4
        // this screen closes too and passes RESULT_OK on, while for reason 0 it stays.
        if (resultCode == Activity.RESULT_OK && requestCode == 1014) {
            if (loginReason == 1 || loginReason == 2 ||
                    loginReason == 3 || loginReason == 4) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing keeps the VIP refresh from calling onLoginSuccess after the activity is gone.
        if (loginDisposable != null && !loginDisposable.isDisposed()) {
            loginDisposable.dispose();
        }
        super.onDestroy();
    }
}
