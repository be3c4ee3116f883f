/*
 * Signs the user in with email and password and sends them on according to the login_reason extra.
 * init reads the reason, prefills the fields from the stored UserInfo and wires the click and text
 * listeners. attemptLogin validates the input and checks the network before requestLogin makes the
 * blocking call on an io thread with RxJava. A response with errorCode 0 saves the user info and
 * login flags, then onLoginSuccess either opens the settings screen or finishes with RESULT_OK.
 * Registration is started for result with request code 1014 and ends the same way.
 */
package cn.vellelor.edu.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.welrara.baselib.bean.User;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.service.ServerManager;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.InputMethodUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PackageUtils;
import cn.welrara.baselib.utils.VerifyUtils;
import cn.welrara.baselib.utils.ViewUtils;
import cn.welrara.baselib.view.CommonEditTextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

import org.xutils.x;

public class EmailLoginActivity extends PaintBaseActivity {

    /**
     * Parsed from the response's result object, only when errorCode is 0.
     */
    private User user;
    private String email;
    private String password;

    private CommonEditTextView emailInput;
    private CommonEditTextView passwordInput;
    private Button loginButton;
    private TextView forgotPasswordView;
    private TextView registerView;
    private LinearLayout rememberMeLayout;
    private CheckBox rememberMeCheck;
    /**
     * Stays -1 until a response arrives; it is written on the io thread inside requestLogin.
     */
    private int errorCode = -1;
    private AppCommonTipDialog tipDialog;
    /**
     * 0 opens the settings screen after login; 1 to 4 return RESULT_OK to the caller; it is also
     * passed on as register_reason.
     */
    private int loginReason = 0;

    /**
     * A missing extra gives 0, the settings screen route.
     */
    private void readLoginReason() {
        Intent data = getIntent();
        loginReason = data.getIntExtra("login_reason", 0);
    }

    /**
     * The email is prefilled only for a stored account of type 0, the type this screen saves from
     * the server response; other types start empty.
     */
    private void initViews() {
        rememberMeCheck = findViewById(R.id.cb_remember_me);
        forgotPasswordView = findViewById(R.id.tv_forgot_password);
        loginButton = (Button) findViewById(R.id.btn_login);
        registerView = (TextView) findViewById(R.id.tv_page_right);
        emailInput = (CommonEditTextView) findViewById(R.id.cet_email);
        passwordInput = (CommonEditTextView) findViewById(R.id.cet_password);
        rememberMeLayout = findViewById(R.id.ll_remember_me);
        // 自动填充用户名和密码
        UserInfo userInfo = SharedPreferenceService.getUserInfo();
        if (userInfo != null) {
            if (userInfo.getType() == 0) {
                emailInput.setInputText(userInfo.getAccountId());
            } else {
                emailInput.setInputText("");
            }
        } else {
            emailInput.setInputText("");
        }
        // 自动填充密码
        final boolean isRememberPassword = SharedPreferenceService.isRememberPassword();
        rememberMeCheck.setChecked(isRememberPassword);
        // The password is prefilled only when the remember flag is set, a stored password exists
        // and the stored type is 0.
        if (isRememberPassword) {
            if (userInfo != null && !TextUtils.isEmpty(userInfo.getPassword())) {
                if (userInfo.getType() == 0) {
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
     * Both fields are trimmed before validation, so leading and trailing spaces never reach the
     * server.
     */
    private void attemptLogin() {
        email = emailInput.getInputText().trim();
        password = passwordInput.getInputText().trim();

        InputMethodUtils.hideSoftInput(this, getWindow().getDecorView());
        if (!VerifyUtils.validateLoginInput(email, password)) {
            return;
        }
        // When the input is invalid or there is no network, no loading is shown and no request is
        // sent.
        if (NetWorkUtils.isNetworkConnected(this)) {
            showDefaultLoading(false);
            requestLogin();
        } else {
            ViewUtils.showToastById(R.string.s_net_unconnect);
        }
    }


    /**
     * Reason 0 starts the settings screen without finishing, so login stays on the back stack; a
     * reason outside 0 to 4 only dismisses the loading.
     */
    private void onLoginSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                Log.i("EmailLoginActivity", "server login success");
                // reason 0 opens the settings page, reasons 1-4 return to the caller
                if (loginReason == 0) {
                    ActivityUtils.startActivity(EmailLoginActivity.this, PaintSettingsActivity.class);
                } else if (loginReason == 1 || loginReason == 2 || loginReason == 3 || loginReason == 4) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    @SuppressLint("CheckResult")
    private void requestLogin() {
        Observable.just(1)
                .map(new Function<Integer, Integer>() {
                    @Override
                    public Integer apply(Integer integer) throws Exception {
                        final String packageId = PackageUtils.getPackageName(x.app());
                        final ResponseBody responseBody = ServerManager.getUrlService().login(packageId, email, password).execute().body();
                        final String loginResponse = responseBody.string();
                        JsonObject jsonObject = new Gson().fromJson(loginResponse, JsonObject.class);
                        // 0 means success; the subscriber shows a wrong email or password message
                        // for 3 and a general failure for any other code.
                        errorCode = jsonObject.get("errorCode").getAsInt();
                        if (errorCode == 0) {
                            Log.i("EmailLoginActivity", "登录成功");
                            JsonObject resultObject = jsonObject.getAsJsonObject("result");
                            user = new Gson().fromJson(resultObject, User.class);
                            // 保存登录信息
                            UserInfo userInfo = new UserInfo();
                            userInfo.setAccountId(email);
                            // The password is stored only when "remember me" is checked, otherwise
                            // an empty string, which the prefill in initViews skips.
                            userInfo.setPassword(rememberMeCheck.isChecked() ? password : "");
                            userInfo.setType(user.getType());
                            userInfo.setUid(user.getUid());
                            userInfo.setUserName(user.getUserName());
                            //SharedPreferences保存登录信息
                            SharedPreferenceService.setUserInfo(userInfo);
                            SharedPreferenceService.setLogin(true);
                            SharedPreferenceService.setRememberPassword(rememberMeCheck.isChecked());
                            // A failure here is caught so that it cannot turn a successful login
                            // into the error path.
                            try {
                                PaintAppUtils.refreshVipInfo();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.i("EmailLoginActivity", "登录失败");
                        }

                        return errorCode;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer data) {
                        dismissLoading();
                        if (data == 0) {
                            onLoginSuccess();
                        } else {
                            if (data == 3) {
                                ViewUtils.showToastById(R.string.email_password_error);
                            } else {
                                ViewUtils.showToastById(R.string.login_failed);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    // Any exception thrown in the map, such as a network or JSON parse error or a
                    // missing errorCode, ends here with the general failure toast.
                    @Override
                    public void accept(Throwable error) {
                        error.printStackTrace();
                        dismissLoading();
                        ViewUtils.showToastById(R.string.login_failed);
                    }
                });
    }


    /**
     * Built once and reused; email addresses in the message become links.
     */
    private void showForgotPasswordTip() {
        if (tipDialog == null) {
            tipDialog = new AppCommonTipDialog(this);
            tipDialog.setCustomTitleRes(R.string.tip);
            tipDialog.setMessageTextRes(R.string.contact_consumer_service);
            tipDialog.hideNoButton();
            tipDialog.setYesTextRes(R.string.button_ok);
            tipDialog.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
        }
        tipDialog.show();
    }


    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.tv_forgot_password) { // 忘记密码
            showForgotPasswordTip();
        } else if (viewId == R.id.tv_page_right) { // 注册
            Intent intent = new Intent(EmailLoginActivity.this, EmailRegisterActivity.class);
            intent.putExtra("register_reason", loginReason);
            // Request code 1014 is the one onActivityResult checks.
            ActivityUtils.startActivityForResult(this, intent, 1014);

        } else if (viewId == R.id.btn_login) { // 登录
            attemptLogin();
        } else if (viewId == R.id.ll_remember_me) { // 反选
            // Tapping anywhere on the row toggles the checkbox.
            rememberMeCheck.setChecked(!rememberMeCheck.isChecked());
        }
    }

    public void initListeners() {
        setClickListeners(forgotPasswordView, registerView, loginButton, rememberMeLayout);
        // 监听邮箱账号是否改变
        emailInput.setOnTextChangeListener(new CommonEditTextView.OnTextChangeListener() {
            @Override
            public void onTextChanged(CharSequence charSequence) {
                UserInfo userInfo = SharedPreferenceService.getUserInfo();
                if (userInfo != null) {
                    if (!charSequence.toString().trim().equals(userInfo.getAccountId())) {
                        passwordInput.setInputText("");
                    } else if (SharedPreferenceService.isRememberPassword() && userInfo.getType() == 0) {
                        passwordInput.setInputText(userInfo.getPassword());
                    }
                }
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_email_login;
    }

    @Override
    public void init() {
        // readLoginReason must run before the listeners are wired, since the click handlers and
        // result paths read loginReason.
        setTitleResIdWithColor(R.string.login, Color.parseColor("#202020"));
        setBackIcon(R.drawable.ic_page_black_back);
        setRightTextResId(R.string.sign_up);
        readLoginReason();
        initViews();
        initListeners();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful registration, reasons 1 to 4 pass RESULT_OK on to the caller; reason
        // 0 keeps this screen open.
        if (resultCode == RESULT_OK && requestCode == 1014) {
            if (loginReason == 1 || loginReason == 2 || loginReason == 3 || loginReason == 4) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

}
