/*
 * Signs a user in with email and password, then routes them onward according to the reason the
 * caller passed. init reads the "login_reason" extra, prefills the fields from the stored UserInfo
 * and wires the listeners. The login button runs attemptLogin, which validates and then calls
 * requestLogin; its blocking server call runs on an io thread and saves the account before the
 * main thread navigates or shows an error toast. The same reason is forwarded to
 * PaperEmailRegisterActivity, and a successful registration for reasons 1 to 5 also finishes this
 * screen with RESULT_OK.
 */
package cn.vellelor.edu.ui.activity;

import android.annotation.SuppressLint;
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
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.welrara.baselib.bean.User;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.service.ServerManager;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.InputMethodUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PackageUtils;
import cn.welrara.baselib.utils.VerifyUtils;
import cn.welrara.baselib.utils.ViewUtils;
import cn.welrara.baselib.view.PaperCommonEditTextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

import org.xutils.x;

public class PaperEmailLoginActivity extends PaintBaseActivity {
    /**
     * Account parsed from the "result" object of a successful login response; it is written on the
     * io thread inside requestLogin.
     */
    private User user;
    /**
     * Created on the first call to showContactDialog and reused afterwards.
     */
    private AppCommonTipDialog contactTipDialog;

    /**
     * Trimmed inputs captured by attemptLogin, so the io-thread request in requestLogin sends
     * exactly what was validated.
     */
    private String email;
    private String password;

    private LinearLayout rememberMeLayout;
    private CheckBox rememberMeCheckBox;
    private TextView forgotPasswordText;
    private PaperCommonEditTextView emailInput;
    private PaperCommonEditTextView passwordInput;
    private Button loginButton;
    private TextView pageRightText;

    /**
     * Value of the "login_reason" extra, 0 when absent; 0 opens the settings screen after login, 1
     * to 5 return RESULT_OK to the caller, and any other value leaves this screen open.
     */
    private int loginReason = 0;

    /**
     * Server errorCode of the last login; the subscriber in requestLogin treats 0 as success and 3
     * as a wrong email or password.
     */
    private int loginErrorCode = -1;

    private void readLoginReason() {
        Intent intent = getIntent();
        loginReason = intent.getIntExtra("login_reason", 0);
    }

    /**
     * Prefills only accounts of type 0: the email comes from the stored UserInfo, and the password
     * as well when remember-me is on and a non-empty password was saved. For example, a stored
     * type-1 account with remember-me on leaves both fields empty.
     */
    private void initViews() {
        rememberMeCheckBox = (CheckBox) findViewById(R.id.cb_remember_me);
        forgotPasswordText = (TextView) findViewById(R.id.tv_forgot_password);
        loginButton = (Button) findViewById(R.id.btn_login);
        pageRightText = (TextView) findViewById(R.id.tv_page_right);
        emailInput = (PaperCommonEditTextView) findViewById(R.id.cet_email);
        passwordInput = (PaperCommonEditTextView) findViewById(R.id.cet_password);
        rememberMeLayout = (LinearLayout) findViewById(R.id.ll_remember_me);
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

        // The checkbox mirrors the saved flag, which requestLogin overwrites on every successful
        // login.
        boolean isRememberMe = SharedPreferenceService.isRememberPassword();
        rememberMeCheckBox.setChecked(isRememberMe);
        if (isRememberMe) {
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
     * Runs when the login button is tapped: it trims both fields and hides the keyboard. It
     * returns without a request when validateLoginInput fails, and shows a toast when offline;
     * only when both checks pass does loading appear and requestLogin start.
     */
    private void attemptLogin() {

        email = emailInput.getInputText().trim();
        password = passwordInput.getInputText().trim();

        InputMethodUtils.hideSoftInput(this, getWindow().getDecorView());

        if (!VerifyUtils.validateLoginInput(email, password)) {
            return;
        }

        if (!NetWorkUtils.isNetworkConnected(this)) {
            ViewUtils.showToastById(R.string.s_net_unconnect);
        } else {
            // The loading indicator shown here is dismissed by either subscriber of requestLogin.
            showDefaultLoading(false);
            requestLogin();
        }
    }


    /**
     * Runs the login on Schedulers.io with a blocking execute() and hands the errorCode to the
     * main thread. On code 0 the response "result" becomes a User, and a UserInfo is saved with
     * the typed email, the server's type, uid and user name, and the password only when
     * remember-me is checked (otherwise empty). Any exception, such as a failed request, a null
     * body or a missing errorCode, reaches the error consumer and shows the generic failure toast.
     */
    @SuppressLint("CheckResult")
    private void requestLogin() {
        Observable
                .just(1)
                .map(new Function<Integer, Integer>() {
                    @Override
                    public Integer apply(Integer integer) throws Exception {
                        String appId = PackageUtils.getPackageName(x.app());
                        ResponseBody responseBody = (ResponseBody) ServerManager.getUrlService().login(appId, email, password).execute().body();
                        String res = responseBody.string();
                        JsonObject resJson = new Gson().fromJson(res, JsonObject.class);
                        loginErrorCode = resJson.get("errorCode").getAsInt();
                        if (loginErrorCode == 0) {
                            Log.i("EmailLoginActivity", "登录成功");
                            JsonObject resultJson = resJson.getAsJsonObject("result");
                            user = new Gson().fromJson(resultJson, User.class);
                            UserInfo userInfo = new UserInfo();
                            userInfo.setAccountId(email);
                            userInfo.setPassword(rememberMeCheckBox.isChecked() ? password : "");
                            userInfo.setType(user.getType());
                            userInfo.setUid(user.getUid());
                            userInfo.setUserName(user.getUserName());
                            SharedPreferenceService.setUserInfo(userInfo);
                            SharedPreferenceService.setLogin(true);
                            SharedPreferenceService.setRememberPassword(rememberMeCheckBox.isChecked());

                            // A failure to refresh VIP info is only printed, so it cannot turn a
                            // successful login into an error.
                            try {
                                PaintAppUtils.refreshVipInfo();
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        } else {
                            Log.i("EmailLoginActivity", "登录失败");
                        }


                        return loginErrorCode;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        dismissLoading();
                        // 0 navigates on, 3 reports wrong credentials, and every other code gets
                        // the generic failure toast.
                        if (integer == 0) {
                            navigateAfterLogin();
                        } else if (integer == 3) {
                            ViewUtils.showToastById(R.string.email_password_error);
                        } else {
                            ViewUtils.showToastById(R.string.login_failed);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        dismissLoading();
                        ViewUtils.showToastById(R.string.login_failed);
                    }
                });
    }

    /**
     * The forgot-password link does no recovery itself; it shows a single-button tip with the
     * customer-service contact message.
     */
    private void showContactDialog() {
        if (contactTipDialog == null) {
            contactTipDialog = new AppCommonTipDialog(this);
            contactTipDialog.setCustomTitleRes(R.string.tip);
            contactTipDialog.setMessageTextRes(R.string.contact_consumer_service);
            contactTipDialog.hideNoButton();
            contactTipDialog.setYesTextRes(R.string.button_ok);
            contactTipDialog.setAutoLinkMask(2);
        }
        contactTipDialog.show();
    }

    /**
     * 绑定View的监听事件
     */
    public void bindListeners() {
        setClickListeners(forgotPasswordText, pageRightText, loginButton, rememberMeLayout);
        // Keeps the password field in step with the typed email. Typing anything other than the
        // stored account id clears the password, and typing that id back restores the saved
        // password when remember-me is on and the account is type 0. With no stored UserInfo the
        // field is left alone.
        emailInput.setOnTextChangeListener(new PaperCommonEditTextView.OnTextChangeListener() {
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

    /**
     * 点击事件的回调
     *
     * @param viewId
     */
    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.tv_forgot_password) {
            showContactDialog();
        } else if (viewId == R.id.tv_page_right) {//注册
            Intent intent = new Intent(PaperEmailLoginActivity.this, PaperEmailRegisterActivity.class);
            intent.putExtra("register_reason", loginReason);
            // Request code 1014 is matched in onActivityResult; the register screen receives this
            // screen's reason so it can decide itself whether to return RESULT_OK.
            ActivityUtils.startActivityForResult(this, intent, 1014);

        } else if (viewId == R.id.btn_login) { //登录
            attemptLogin();
        } else if (viewId == R.id.ll_remember_me) {
            // The whole row toggles the checkbox, so its label is a tap target too.
            rememberMeCheckBox.setChecked(!rememberMeCheckBox.isChecked());
        }
    }

    /**
     * 初始化工作
     */
    @Override
    public void init() {

        setTitleResIdWithColor(R.string.login, Color.parseColor("#202020"));
        setBackIcon(R.drawable.ic_page_black_back);
        setRightTextResId(R.string.sign_up);

        // loginReason is read before the listeners are bound, since the click handlers and
        // navigation depend on it.
        readLoginReason();
        initViews();
        bindListeners();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_paper_email_login;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For reasons 1 to 5 the register screen has already finished with RESULT_OK; this screen
        // passes that result on to its own caller and closes too, so the user lands back where
        // login was requested.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1014) {
                if (loginReason == 1 || loginReason == 2 || loginReason == 3 || loginReason == 4 || loginReason == 5) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

    /**
     * Chooses PaperPaintSettingsActivity on paper devices and PaintSettingsActivity elsewhere.
     * Reason 0 opens it on top of this screen, which stays in the back stack; reasons 1 to 5
     * finish with RESULT_OK instead; any other reason only dismisses the loading indicator.
     */
    private void navigateAfterLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                Log.i("EmailLoginActivity", "server login success");

                Class targetActivityClass = PaintSettingsActivity.class;
                if (DeviceUtils.isPaperDevice()) {
                    targetActivityClass = PaperPaintSettingsActivity.class;
                }

                if (loginReason == 0) {
                    ActivityUtils.startActivity(PaperEmailLoginActivity.this, targetActivityClass);
                } else if (loginReason == 1
                        || loginReason == 2
                        || loginReason == 3
                        || loginReason == 4
                        || loginReason == 5) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

    }
}
