/*
 * Signs a user in to AGConnect Auth with a phone number and password, stores the account locally,
 * and then moves on to the next screen. A tap on the login button calls attemptLogin, which reads
 * and checks the two fields and the network, then calls loginWithPassword. On success, the account
 * is saved through SharedPreferenceService and a pay-status query runs on an io thread.
 * onLoginSucceeded then either opens SettingsActivity or finishes the host activity with
 * RESULT_OK, depending on loginReason, which initData reads from the host intent. The view fields
 * are looked up in onCreateView from the base class's rootView, and initView, initListener and
 * onViewClick all use them.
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
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.service.HuaweiStorageManagerService;
import cn.welrara.baselib.service.ServerManager;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.ui.activity.ForgotPasswordActivity;
import cn.welrara.baselib.ui.activity.PhoneRegisterActivity;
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

import okhttp3.ResponseBody;

import org.xutils.x;

public class PhoneLoginFragment extends AppBaseFragment {

    /**
     * Filled by attemptLogin with trimmed input and read later by the sign-in callbacks, so the
     * values are the ones from the last tap, not the current field text.
     */
    private String phoneNumber;
    private String password;
    private Button loginButton;
    private TextView forgotPasswordView;
    private TextView registerView;
    private CheckBox rememberMeCheckBox;
    private CommonEditTextView phoneInput, passwordInput;
    private LinearLayout rememberMeLayout;
    /**
     * Holds the pay-status subscription so that onDestroy can dispose it.
     */
    private Disposable loginDisposable;
    final String TAG = "LoginFragment";
    /**
     * Taken from the "login_reason" extra, defaulting to 0. A value of 0 opens SettingsActivity
     * after login, and 1 to 3 finish the host with RESULT_OK. Any other value does nothing in
     * onLoginSucceeded or onActivityResult.
     */
    private int loginReason = 0;
    private final int unsetReason = -1;

    /**
     * Builds a password credential with country code "86" and signs in. The success callback saves
     * the account and then runs the pay query, and the failure callback hides the loading dialog
     * and picks a toast.
     */
    @SuppressLint("CheckResult")
    private void loginWithPassword() {
        //获取AuthInstance对象并调用getCurrentUser方法获取当前登录的用户对象。
        AGConnectAuth.getInstance().getCurrentUser();
        //凭据，手机号+验证码，手机号+密码都是用这个
        AGConnectAuthCredential credential = PhoneAuthProvider.credentialWithPassword("86",
                phoneNumber, password);
        AGConnectAuth.getInstance().signIn(credential).addOnSuccessListener(new OnSuccessListener<SignInResult>() {
            @Override
            public void onSuccess(SignInResult signInResult) {
                UserInfo userInfo = new UserInfo();
                userInfo.setAccountId(phoneNumber);
                // The password is kept only when remember-me is checked; otherwise an empty string
                // is stored. initView and the phone text listener read it back to prefill the
                // field.
                userInfo.setPassword(rememberMeCheckBox.isChecked() ? password : "");
                // Type 3 marks a phone account. initView and the text listener prefill the account
                // and password only for this type.
                userInfo.setType(3);
                SharedPreferenceService.setUserInfo(userInfo);
                HuaweiStorageManagerService.getInstance().triggerDownload();
                SharedPreferenceService.setLogin(true);
                SharedPreferenceService.setRememberPassword(rememberMeCheckBox.isChecked());
                // 查询该用户的支付状态
                loginDisposable = Observable.just(1).
                        map(new Function<Integer, Integer>() {
                            @Override
                            public Integer apply(Integer integer) throws Exception {
                                String appKey = PackageUtils.getPackageName(x.app());
                                // execute() runs the request synchronously, which is why the chain
                                // subscribes on Schedulers.io and observes on the main thread.
                                ResponseBody responseBody = (ResponseBody) ServerManager.getUrlService().queryPayInfo(appKey, phoneNumber, "Close_Ad_1", "Unlock_app_1", "Close_Ad_2")
                                        .execute().body();
                                // Any exception from here on, for example a missing "errorCode"
                                // field making get() return null, goes to the error consumer and
                                // still counts as a successful login.
                                String strResult = responseBody.string();
                                JsonObject jsonObject = new Gson().fromJson(strResult, JsonObject.class);
                                int errorCode = jsonObject.get("errorCode").getAsInt();
                                // Only errorCode 4 is logged as "paid"; every other value is
                                // logged as "not paid".
                                if (errorCode == 4) {
                                    Log.i(TAG, "该用户已经支付过");
                                } else {
                                    Log.i(TAG, "该用户没有支付过");
                                }
                                return 0;
                            }
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                        subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer user) {
                                onLoginSucceeded();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                throwable.printStackTrace();
                                //出现异常也算登录成功
                                onLoginSucceeded();
                            }
                        });
            }
        }).addOnFailureListener(new OnFailureListener() {
            // Called if an exception occurs during sign-in.
            @Override
            public void onFailure(Exception e) {
                // Hiding the dialog first means the user sees the toast with no spinner left over.
                hideLoadingDialog();
                Log.i(TAG, "authLogin->发生异常:" + e);
                if (e instanceof AGCAuthException) {
                    int errorCode = ((AGCAuthException) e).getCode();
                    // Each known AGCAuthException code maps to one message string. Unknown codes
                    // and non-AGC exceptions both fall back to login_failed.
                    if (errorCode == 203817224) {
                        ViewUtils.showToastById(R.string.phone_error_tip);
                    } else if (errorCode == 203818087) {
                        ViewUtils.showToastById(R.string.account_not_exist);
                    } else if (errorCode == 203818037) {
                        ViewUtils.showToastById(R.string.password_error);
                    } else {
                        ViewUtils.showToastById(R.string.login_failed);
                    }
                } else {
                    ViewUtils.showToastById(R.string.login_failed);
                }
            }
        });
    }

    /**
     * Hides the keyboard, rejects an empty phone and then an empty password, in that order. It
     * starts the sign-in only when the network is available, so at most one toast is shown for
     * each tap.
     */
    private void attemptLogin() {
        phoneNumber = phoneInput.getInputText().trim();
        password = passwordInput.getInputText().trim();
        //检测input
        InputMethodUtils.hideSoftInput(getActivity(), rootView);
        if (TextUtils.isEmpty(phoneNumber)) {
            ViewUtils.showToastById(R.string.input_phone_tip);
            return;
        } else if (TextUtils.isEmpty(password)) {
            ViewUtils.showToastById(R.string.s_password_null);
            return;
        }

        if (NetWorkUtils.isNetworkAvailable(getActivity())) {
            showLoadingDialog(false);
            loginWithPassword();
        } else {
            ViewUtils.showToastById(R.string.s_net_unconnect);
            return;
        }
    }


    /**
     * Wrapped in runOnUiThread because it is reached from the Rx observer. If the caller is
     * already on the main thread, the runnable runs at once.
     */
    private void onLoginSucceeded() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoadingDialog();
                //关闭该页面
                Log.i(TAG, "server login success");
                // Reason 0 goes forward to settings. Reasons 1 to 3 hand RESULT_OK back to
                // whichever activity started this login.
                if (loginReason == 0) {
                    ActivityUtils.startActivity(PhoneLoginFragment.this, SettingsActivity.class);
                } else if (loginReason == 1 ||
                        loginReason == 2 ||
                        loginReason == 3) {
                    //带结果返回原界面
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.setResult(Activity.RESULT_OK);
                    }
                    closePage();
                }
            }
        });
    }

    @Override
    public void onViewClick(View v) {
        // The typed phone is passed to the forgot-password screen only if it is non-empty and
        // passes VerifyUtils.isPhoneValid; otherwise no "user_account" extra is sent.
        if (v.getId() == R.id.tv_forgot_password) {
            //跳转忘记密码的Activity
            Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
            String phone = phoneInput.getInputText().trim();
            if (!TextUtils.isEmpty(phone) && VerifyUtils.isPhoneValid(phone)) {
                intent.putExtra("user_account", phone);
            }
            ActivityUtils.startActivity(this, intent);
        } else if (v.getId() == R.id.tv_right) {
            //跳转注册的Activity
            Intent intent = new Intent(getActivity(), PhoneRegisterActivity.class);
            // Forwards loginReason as "register_reason", so registration returns to the same
            // place. Request code 1014 is matched in onActivityResult.
            intent.putExtra("register_reason", loginReason);
            ActivityUtils.startActivityForResult(this, intent, 1014);
        } else if (v.getId() == R.id.btn_login) {
            //尝试登录
            attemptLogin();
        } else if (v.getId() == R.id.ll_remember_me) {
            // Tapping anywhere on the row flips the checkbox.
            rememberMeCheckBox.setChecked(!rememberMeCheckBox.isChecked());
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_phone_login;
    }

    @Override
    public void initData() {
        // Returns early and keeps loginReason at 0 when there is no activity or intent.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
        }
        loginReason = intent.getIntExtra("login_reason", 0);
    }

    @Override
    public void initListener() {
        setClickListeners(forgotPasswordView, registerView, loginButton, rememberMeLayout);
        //设置监听
        phoneInput.setOnTextChangeListener(new CommonEditTextView.OnTextChangeListener() {
            @Override
            public void onTextChanged(CharSequence text) {
                // When the typed phone differs from the saved account, the password field is
                // cleared. When it matches again and remember-me is on for a type-3 account, the
                // saved password is restored.
                UserInfo loginUser = SharedPreferenceService.getUserInfo();
                if (loginUser != null) {
                    if (!text.toString().trim().equals(loginUser.getAccountId())) {
                        passwordInput.setInputText("");
                    } else if (SharedPreferenceService.isRememberPassword() && loginUser.getType() == 3) {
                        passwordInput.setInputText(loginUser.getPassword());
                    }
                }
            }
        });
    }

    @Override
    public void initView() {
        setRightText(R.string.sign_up);
        //获取本地用户
        UserInfo loginUser = SharedPreferenceService.getUserInfo();
        // The saved account is shown only for phone accounts (type 3). Otherwise, or with no saved
        // user, the phone field starts empty.
        if (loginUser != null) {
            //phone类型才显示账号
            if (loginUser.getType() == 3) {
                phoneInput.setInputText(loginUser.getAccountId());
            } else {
                phoneInput.setInputText("");
            }
        } else {
            phoneInput.setInputText("");
        }
        //判断是否是保存密码
        boolean rememberPassword = SharedPreferenceService.isRememberPassword();
        rememberMeCheckBox.setChecked(rememberPassword);
        // The password is prefilled only when remember-me is on, a user is saved, the saved
        // password is non-empty and the type is 3. If the saved password is empty, the field is
        // left untouched.
        if (rememberPassword) {
            if (loginUser != null) {
                if (loginUser != null && !TextUtils.isEmpty(loginUser.getPassword())) {
                    if (loginUser.getType() == 3) {
                        passwordInput.setInputText(loginUser.getPassword());
                    } else {
                        passwordInput.setInputText("");
                    }
                }
            }
        } else {
            passwordInput.setInputText("");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful registration started from here with reason 1 to 3 also closes this page
        // with RESULT_OK, so the result reaches the original caller. For reason 0, registration
        // itself opens settings.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1014) {
                if (loginReason == 3 ||
                        loginReason == 2 ||
                        loginReason == 1) {
                    //带结果返回原界面
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.setResult(Activity.RESULT_OK);
                    }
                    closePage();
                }
            }
        }

    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The base class inflates the layout and sets the rootView field, which all of the lookups
        // below use.
        View rootview = super.onCreateView(inflater, container, savedInstanceState);
        rememberMeCheckBox = (CheckBox) rootView.findViewById(R.id.cb_remember_me);
        forgotPasswordView = (TextView) rootView.findViewById(R.id.tv_forgot_password);
        loginButton = (Button) rootView.findViewById(R.id.btn_login);
        registerView = (TextView) rootView.findViewById(R.id.tv_right);
        phoneInput = (CommonEditTextView) rootView.findViewById(R.id.cet_phone);
        passwordInput = (CommonEditTextView) rootView.findViewById(R.id.cet_password);
        rememberMeLayout = (LinearLayout) rootView.findViewById(R.id.ll_remember_me);
        return rootview;
    }

    @Override
    public void onDestroy() {
        // Disposing stops a pending pay query from calling onLoginSucceeded after the fragment is
        // gone.
        if (loginDisposable != null && !loginDisposable.isDisposed()) {
            loginDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onBackClick() {
        // RESULT_CANCELED lets the caller tell a back press apart from a successful login.
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_CANCELED);
        }
        closePage();
    }
}
