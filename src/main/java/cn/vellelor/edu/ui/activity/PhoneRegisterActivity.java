/*
 * Registers a new phone account with AGConnect Auth using a password and an SMS verification code,
 * then marks the user as logged in locally. The send-code button asks the auth service for a code
 * and shows a tip dialog once it is sent. The register button runs attemptRegister's local checks
 * before registerUser calls createUser. On success the account, password and login flags are saved
 * through SharedPreferenceService, VIP info is refreshed on an IO thread, and registerReason
 * decides between opening settings and returning RESULT_OK to the caller. On failure the loading
 * is dismissed and a toast is chosen from the auth error code.
 */
package cn.vellelor.edu.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.welrara.baselib.bean.User;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.InputMethodUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.ViewUtils;
import cn.welrara.baselib.view.CommonEditTextView;

import com.huawei.agconnect.auth.AGCAuthException;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.PhoneAuthProvider;
import com.huawei.agconnect.auth.PhoneUser;
import com.huawei.agconnect.auth.SignInResult;
import com.huawei.agconnect.auth.VerifyCodeResult;
import com.huawei.agconnect.auth.VerifyCodeSettings;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.TaskExecutors;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

/**
 * Implements OnCheckedChangeListener so it can be registered on the privacy checkbox;
 * attemptRegister reads the checked state directly.
 */
public class PhoneRegisterActivity extends PaintBaseActivity implements CompoundButton.OnCheckedChangeListener {


    private TextView pageRightText;
    private Button registerButton;
    private CheckBox agreePrivacyCheckBox;
    private CommonEditTextView phoneInput;
    private CommonEditTextView passwordInput;
    private CommonEditTextView verifyCodeInput;
    private TextView agreePrivacyText;
    private Button sendVerifyCodeButton;
    private LinearLayout checkLayout;
    /**
     * A main-thread handler with no custom handling; onDestroy clears anything queued on it.
     */
    private Handler handler;
    /**
     * Comes from the register_reason extra and defaults to 0. 0 opens settings after registering,
     * 1 to 4 return RESULT_OK to the caller, and other values leave the screen open.
     */
    private int registerReason = 0;
    /**
     * Created on the first successful code request and reused after that.
     */
    private AppCommonTipDialog tipDialog;
    private Disposable registerDisposable;

    /**
     * Holds the submitted account so the async success callback can copy it into UserInfo.
     */
    private User user;

    @Override
    public int getLayoutId() {
        return R.layout.activity_phone_register;
    }

    /**
     * Builds a PhoneUser with the fixed country code, records the same phone and password in user
     * as type 3, and calls createUser. The loading shown by attemptRegister is dismissed in both
     * outcomes.
     */
    private void registerUser(String phone, String password, String verifyCode) {
        //设置用户信息
        PhoneUser phoneUser = new PhoneUser.Builder()
                .setPhoneNumber(phone)
                .setVerifyCode(verifyCode)
                .setPassword(password)
                .setCountryCode("86")
                .build();
        user = new User();
        user.setAccountId(phone);
        user.setPassword(password);
        // 3: 手机号账户
        user.setType(3);
        // 注册AGC
        AGConnectAuth.getInstance().createUser(phoneUser)
                .addOnSuccessListener(new OnSuccessListener<SignInResult>() {
                    @Override
                    public void onSuccess(SignInResult signInResult) {
                        Log.i("PhoneRegisterActivity", "authRegister->注册成功");
                        UserInfo userInfo = new UserInfo();
                        userInfo.setAccountId(user.getAccountId());
                        userInfo.setPassword(user.getPassword());
                        userInfo.setType(user.getType());
                        // Unlike login, remember-password is always set to true here and the
                        // password is always stored, so the login screen can refill it later.
                        SharedPreferenceService.setLogin(true);
                        SharedPreferenceService.setRememberPassword(true);
                        SharedPreferenceService.setUserInfo(userInfo);
                        // refreshVipInfo errors are caught inside map, so the success branch
                        // normally runs. The error branch only dismisses the loading and does not
                        // navigate.
                        registerDisposable = Observable.just(1).map(integer -> {
                            try {
                                PaintAppUtils.refreshVipInfo();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return 0;
                        })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(integer -> {
                                    dismissLoading();
                                    // 0 跳转设置界面, 1~4 返回结果给调用方
                                    if (registerReason == 0) {
                                        ActivityUtils.startActivity(PhoneRegisterActivity.this, PaintSettingsActivity.class);
                                    } else if (registerReason == 1 || registerReason == 2 ||
                                            registerReason == 3 || registerReason == 4) {
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                }, throwable -> {
                                    throwable.printStackTrace();
                                    dismissLoading();
                                });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.i("PhoneRegisterActivity", "authRegister->注册失败:" + e);
                        dismissLoading();
                        e.printStackTrace();
                        // Each listed auth error code has its own message. Anything else,
                        // including exceptions that are not auth exceptions, shows the generic
                        // registration failure.
                        if (e instanceof AGCAuthException) {
                            int error = ((AGCAuthException) e).getCode();
                            if (error == 203817224) {
                                ViewUtils.showToastById(R.string.phone_error_tip);
                            } else if (error == 203818129) {
                                ViewUtils.showToastById(R.string.verify_code_error);
                            } else if (error == 203818065) {
                                ViewUtils.showToastById(R.string.password_strength_too_low);
                            } else if (error == 203818130) {
                                ViewUtils.showToastById(R.string.account_exist);
                            } else if (error == 203818071) {
                                ViewUtils.showToastById(R.string.phone_password_len_tip);
                            } else {
                                ViewUtils.showToastById(R.string.register_failed);
                            }
                        } else {
                            ViewUtils.showToastById(R.string.register_failed);
                        }
                    }
                });
    }

    /**
     * Requests an SMS code for the fixed country code with action 1001, a send interval of 30 and
     * Locale.CHINA. Both listeners run on the UI thread via TaskExecutors.uiThread, so they can
     * touch views and the dialog.
     */
    private void requestVerifyCode(String phone) {
        showDefaultLoading(false);
        PhoneAuthProvider.requestVerifyCode("86", phone, VerifyCodeSettings.newBuilder()
                .action(1001)
                .sendInterval(30)
                .locale(Locale.CHINA)
                .build())
                .addOnSuccessListener(TaskExecutors.uiThread(),
                        new OnSuccessListener<VerifyCodeResult>() {
                            @Override
                            public void onSuccess(VerifyCodeResult verifyCodeResult) {
                                dismissLoading();
                                Log.i("PhoneRegisterActivity", "getVerifyCode->verifyCodeResult->interval:" + verifyCodeResult.getShortestInterval());
                                Log.i("PhoneRegisterActivity", "getVerifyCode->verifyCodeResult->period:" + verifyCodeResult.getValidityPeriod());
                                showVerifyCodeSuccessDialog();
                            }
                        }).addOnFailureListener(TaskExecutors.uiThread(), new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                dismissLoading();
                e.printStackTrace();
                ViewUtils.showToastById(R.string.get_verify_code_failed);
            }
        });
    }

    /**
     * Opens the privacy URL string in whatever app handles ACTION_VIEW; FLAG_ACTIVITY_NEW_TASK
     * lets the viewer start in its own task.
     */
    private void openPrivacyPolicy() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(getString(R.string.privacy_url)));
        ActivityUtils.startActivity(this, intent);
    }

    /**
     * Besides creating the handler, this reads register_reason; with no intent the reason stays 0.
     */
    private void initHandler() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
        final Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        registerReason = intent.getIntExtra("register_reason", 0);
    }

    /**
     * Must follow initViews, because it attaches listeners to the bound views.
     */
    private void bindListeners() {
        setClickListeners(pageRightText, registerButton, agreePrivacyText, checkLayout, sendVerifyCodeButton);
        agreePrivacyCheckBox.setOnCheckedChangeListener(this);
    }

    private void initViews() {
        pageRightText = findViewById(R.id.tv_page_right);
        registerButton = findViewById(R.id.btn_register);
        agreePrivacyCheckBox = findViewById(R.id.cb_agree_privacy);
        phoneInput = findViewById(R.id.cet_phone);
        passwordInput = findViewById(R.id.cet_password);
        verifyCodeInput = findViewById(R.id.cet_verify_code);
        agreePrivacyText = findViewById(R.id.tv_agree_privacy);
        checkLayout = findViewById(R.id.ll_check);
        sendVerifyCodeButton = findViewById(R.id.btn_send_verify_code);
    }

    /**
     * Trims all three fields, then checks in order: each field is non-empty, the phone differs
     * from the password, the password is 6 to 20 characters inclusive, the privacy box is checked
     * and the network is up. The first failure stops the method, with a toast for every check
     * before the network one. For example, a 5-character password is rejected and a 20-character
     * one passes.
     */
    private void attemptRegister() {
        final String phoneNumber = phoneInput.getInputText().trim();
        final String password = passwordInput.getInputText().trim();
        final String verifyCode = verifyCodeInput.getInputText().trim();
        InputMethodUtils.hideSoftInput(this, getWindow().getDecorView());
        if (TextUtils.isEmpty(phoneNumber)) {
            ViewUtils.showToastById(R.string.input_phone_tip);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ViewUtils.showToastById(R.string.s_password_null);
            return;
        }
        if (TextUtils.isEmpty(verifyCode)) {
            ViewUtils.showToastById(R.string.enter_verify_code);
            return;
        }

        if (phoneNumber.equals(password)) {
            ViewUtils.showToastById(R.string.phone_password_same_tip);
            return;
        }
        if (password.length() < 6 ||
                password.length() > 20) {
            ViewUtils.showToastById(R.string.password_len_tip);
            return;
        }
        if (!agreePrivacyCheckBox.isChecked()) {
            ViewUtils.showToastById(R.string.agree_privacy_policy_tip);
            return;
        }
        // Loading is shown and registration starts only when the network check passes; otherwise
        // nothing more happens here.
        final boolean isNetWorkOk = NetWorkUtils.checkNetworkWithToast(this);
        if (isNetWorkOk) {
            showDefaultLoading(false);
            registerUser(phoneNumber, password, verifyCode);
        }
    }

    /**
     * Builds the one-button dialog lazily, so repeated code requests reuse a single instance.
     */
    private void showVerifyCodeSuccessDialog() {
        if (tipDialog == null) {
            tipDialog = new AppCommonTipDialog(this);
            tipDialog.setCustomTitleRes(R.string.tip);
            tipDialog.setMessageTextRes(R.string.phone_verify_code_success_tip);
            tipDialog.setYesTextRes(R.string.ok);
            tipDialog.hideNoButton();
        }
        tipDialog.show();
    }

    @Override
    public void onViewClick(int viewId) {
        // Finishing without setResult gives the caller RESULT_CANCELED, so a login screen waiting
        // on request 1014 stays open.
        if (viewId == R.id.tv_page_right) {
            finish();
        } else if (viewId == R.id.btn_register) {
            attemptRegister();
        } else if (viewId == R.id.tv_agree_privacy) {
            openPrivacyPolicy();
        } else if (viewId == R.id.ll_check) {
            // Tapping the row toggles the privacy checkbox.
            agreePrivacyCheckBox.setChecked(!agreePrivacyCheckBox.isChecked());
        } else if (viewId == R.id.btn_send_verify_code) {
            // Only emptiness is checked here; the phone format is not validated before the
            // request.
            final String phoneNumber = phoneInput.getInputText().trim();
            if (TextUtils.isEmpty(phoneNumber)) {
                ViewUtils.showToastById(R.string.input_phone_tip);
                return;
            }
            Log.i("PhoneRegisterActivity", "发送验证码");
            requestVerifyCode(phoneNumber);
        }
    }

    @Override
    public void init() {
        setTitleResIdWithColor(R.string.sign_up, Color.parseColor("#202020"));
        setBackIcon(R.drawable.ic_page_black_back);
        setRightTextResId(R.string.login);
        // initHandler reads registerReason before the views and listeners are set up.
        initHandler();
        initViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        // Passing a null token removes every pending message and callback. Disposing the VIP
        // refresh keeps its callback from navigating away from a destroyed activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (registerDisposable != null && !registerDisposable.isDisposed()) {
            registerDisposable.dispose();
        }

        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean state) {
    }
}
