/*
 * Signs a user in with an account and password, then routes them according to why the screen was
 * opened. attemptLogin checks the input and the network, and performLogin then runs the blocking
 * login request on an IO thread. It parses the JSON errorCode, and on success it saves the user to
 * shared preferences and runs a purchase query. The result comes back on the main thread, which
 * either opens settings or finishes with RESULT_OK, depending on the login_reason extra. The
 * account, password, user and errorCode fields are written by one step and read by a later one,
 * possibly on another thread.
 */
package cn.welrara.baselib.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.bean.User;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.service.HuaweiStorageManagerService;
import cn.welrara.baselib.service.ServerManager;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.ui.activity.ForgotPasswordActivity;
import cn.welrara.baselib.ui.activity.RegisterActivity;
import cn.welrara.baselib.ui.activity.SettingsActivity;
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

import retrofit2.Call;
import retrofit2.Response;

public class LoginFragment extends AppBaseFragment {
    final String TAG = "LoginFragment";

    public LoginFragment() {
    }

    /**
     * Trimmed input captured by attemptLogin and read later on the IO thread inside performLogin's
     * map step.
     */
    private String account;
    private String password;

    private CommonEditTextView emailInput;
    private CommonEditTextView passwordInput;

    private CheckBox rememberMeCheckBox;
    private LinearLayout rememberMeLayout;
    private TextView forgotPasswordView;
    private Button loginButton;
    private TextView registerView;
    private User user;
    /**
     * Taken from the launching intent's "login_reason" extra, default 0. After a login, 0 opens
     * settings and 1 to 3 return RESULT_OK and close the screen, while any other value leaves the
     * screen as it is.
     */
    private int loginReason = 0;
    /**
     * Holds -1 until a response arrives, then holds the server's errorCode written inside the
     * background map step.
     */
    private int errorCode = -1;

    /**
     * 登陆
     */
    private void attemptLogin() {
        account = emailInput.getInputText().trim();
        password = passwordInput.getInputText().trim();

        // Invalid input stops here, before the keyboard is hidden or any dialog is shown.
        if (!VerifyUtils.validateLoginInput(account, password)) {
            return;
        }
        InputMethodUtils.hideSoftInput(getActivity(), rootView);
        // 如果网络已经连接
        if (NetWorkUtils.isNetworkConnected(getActivity())) {
            // The loading dialog shown here is dismissed in both the success and error consumers
            // of performLogin.
            showLoadingDialog(false);
            performLogin();
        } else {
            ViewUtils.showToast(R.string.s_net_unconnect);
        }
    }

    private void onLoginSucceeded() {
        // This is called from the main-thread subscriber, so Activity.runOnUiThread runs the
        // Runnable at once rather than queuing it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                Log.i(TAG, "server login success");
                // For example, login_reason 2 sets RESULT_OK on the host activity and finishes,
                // while the default 0 starts SettingsActivity and keeps this screen.
                if (loginReason == 0) {
                    ActivityUtils.startActivity(LoginFragment.this, SettingsActivity.class);
                } else if (loginReason == 1 ||
                        loginReason == 2 ||
                        loginReason == 3) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.setResult(Activity.RESULT_OK);
                    }
                    finish();
                }
            }
        });
    }

    @SuppressLint("CheckResult")
    private void performLogin() {
        // The emitted 1 only starts the chain and is ignored by map. The blocking calls inside map
        // run on the IO scheduler set by subscribeOn.
        Observable.just(1)
                .map(new Function<Integer, Integer>() {
                    @Override
                    public Integer apply(Integer input) throws Exception {
                        String appId = PackageUtils.getPackageName(x.app());
                        Call<ResponseBody> call = ServerManager.getUrlService().login(appId, account, password);
                        // execute blocks until the server replies. Any exception thrown here or in
                        // the JSON parsing below goes to the error consumer, which shows
                        // login_failed.
                        Response<ResponseBody> response = call.execute();
                        ResponseBody responseBody = response.body();
                        String str = responseBody.string();
                        Gson gson = new Gson();
                        JsonObject jsonObj = gson.fromJson(str, JsonObject.class);
                        // The value is stored in the field and also returned as the item delivered
                        // to the main-thread consumer.
                        errorCode = jsonObj.get("errorCode").getAsInt();
                        if (errorCode == 0) {//登录成功
                            Log.i(TAG, "登录成功");
                            JsonObject result = jsonObj.getAsJsonObject("result");
                            user = gson.fromJson(result, User.class);
                            UserInfo userInfo = new UserInfo();
                            userInfo.setAccountId(account);
                            // The password is saved only when remember-me is checked. Otherwise it
                            // is an empty string, which initViews skips when prefilling.
                            userInfo.setPassword(rememberMeCheckBox.isChecked() ? password : "");
                            userInfo.setType(user.getType());
                            userInfo.setUid(user.getUid());
                            userInfo.setUserName(user.getUserName());
                            // These preference writes and the download trigger happen before the
                            // purchase query, so they persist whatever that second call returns or
                            // throws.
                            SharedPreferenceService.setUserInfo(userInfo);
                            SharedPreferenceService.setLogin(true);
                            HuaweiStorageManagerService.getInstance().triggerDownload();
                            SharedPreferenceService.setRememberPassword(rememberMeCheckBox.isChecked());

                            // 查询该用户是否购买过这些商品
                            call = ServerManager.getUrlService().queryPayInfo(appId, account,
                                    "Close_Ad_1", "Unlock_app_1", "Close_Ad_2");
                            response = call.execute();
                            responseBody = response.body();
                            str = responseBody.string();
                            jsonObj = gson.fromJson(str, JsonObject.class);
                            int purchaseErrorCode = jsonObj.get("errorCode").getAsInt();
                            if (purchaseErrorCode == 4) {
                                Log.i(TAG, "该用户已经支付过");
                            } else {
                                Log.i(TAG, "该用户没有支付过");
                            }
                        } else {//登录失败
                            Log.i(TAG, "登录失败");
                        }
                        // Only the login errorCode is returned, so a successful login yields 0
                        // whatever the purchase result was.
                        return errorCode;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer errorCode) {
                        dismissLoadingDialog();
                        // The errorCode is mapped to a reaction: 0 continues to onLoginSucceeded,
                        // 3 shows the email/password error, and any other code, such as 1, shows
                        // the generic failure.
                        if (errorCode == 0) {
                            onLoginSucceeded();
                        } else {
                            if (errorCode == 3) {
                                ViewUtils.showToast(R.string.email_password_error);
                            } else {
                                ViewUtils.showToast(R.string.login_failed);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        dismissLoadingDialog();
                        ViewUtils.showToast(R.string.login_failed);
                    }
                });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Forgot-password passes the typed account as "user_account" only when it is non-empty and
        // a valid email. Otherwise the activity opens with no extra.
        if (id == R.id.tv_forgot_password) {
            Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
            String mAccount = emailInput.getInputText().trim();
            if (!TextUtils.isEmpty(mAccount)) {
                if (VerifyUtils.isEmailValid(mAccount)) {
                    intent.putExtra("user_account", mAccount);
                }
            }
            ActivityUtils.startActivity(this, intent);
        } else if (id == R.id.tv_right) {
            Intent intent = new Intent(getActivity(), RegisterActivity.class);
            // The login reason is forwarded as "register_reason". Request code 1014 is the one
            // onActivityResult checks.
            intent.putExtra("register_reason", loginReason);
            ActivityUtils.startActivityForResult(this, intent, 1014);
        } else if (id == R.id.btn_login) {
            attemptLogin();
        } else if (id == R.id.ll_remember_me) {
            // Tapping anywhere on the row toggles the checkbox, not just the box itself.
            rememberMeCheckBox.setChecked(!rememberMeCheckBox.isChecked());
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    public void readIntentExtras() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
        }
        // A missing extra leaves the default 0, which sends the user to settings after login.
        loginReason = intent.getIntExtra("login_reason", 0);
    }

    @Override
    public void initListeners() {
        setClickListeners(forgotPasswordView, registerView, loginButton, rememberMeLayout);
        emailInput.setOnTextChangeListener(new CommonEditTextView.OnTextChangeListener() {
            @Override
            public void onTextChanged(CharSequence text) {
                UserInfo userInfo = SharedPreferenceService.getUserInfo();
                if (userInfo != null) {
                    String account = text.toString().trim();
                    if (!account.equals(userInfo.getAccountId())) {
                        //account is not same as sp, reset password
                        passwordInput.setInputText("");
                    } else if (SharedPreferenceService.isRememberPassword() && userInfo.getType() == 0) {
                        passwordInput.setInputText(userInfo.getPassword());
                    }
                }
            }
        });
    }

    @Override
    public void initViews() {
        setTitleText(R.string.sign_up);
        UserInfo userInfo = SharedPreferenceService.getUserInfo();
        if (userInfo != null) {
            // Only type 0 users get their stored account prefilled. Any other type, or no stored
            // user, leaves the account box empty.
            if (userInfo.getType() == 0) {
                emailInput.setInputText(userInfo.getAccountId());
            } else {
                emailInput.setInputText("");
            }
        } else {
            emailInput.setInputText("");
        }
        // The checkbox mirrors the saved remember flag. The password is prefilled only when the
        // flag is on, a non-empty password is stored and the type is 0.
        boolean rem = SharedPreferenceService.isRememberPassword();
        rememberMeCheckBox.setChecked(rem);
        if (rem) {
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful registration closes this screen with RESULT_OK only for login reasons 1 to
        // 3. With reason 0 the user stays on the login screen.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1014) {
                if (loginReason == 1 ||
                        loginReason == 2 ||
                        loginReason == 3) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.setResult(Activity.RESULT_OK);
                    }
                    finish();
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The super call must come first, because the lookups below read rootView after it
        // returns.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        rememberMeCheckBox = rootView.findViewById(R.id.cb_remember_me);
        forgotPasswordView = rootView.findViewById(R.id.tv_forgot_password);
        loginButton = rootView.findViewById(R.id.btn_login);
        registerView = rootView.findViewById(R.id.tv_right);
        emailInput = rootView.findViewById(R.id.cet_email);
        passwordInput = rootView.findViewById(R.id.cet_password);
        rememberMeLayout = rootView.findViewById(R.id.ll_remember_me);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onBackPressed() {
        // Back reports RESULT_CANCELED to the caller before finishing, so a caller waiting for a
        // login can tell it was abandoned.
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }
}
