/*
 * Phone registration screen. The user first requests an SMS verify code, then submits phone,
 * password and code; attemptRegister validates them before doRegister calls AGConnect createUser.
 * On success the account and its password are saved with login and remember-password switched on,
 * and VIP info is refreshed on an IO thread. The main-thread subscriber then opens the settings
 * screen for registerReason 0, or returns RESULT_OK and finishes for 1 to 5. registerReason comes
 * from the register_reason extra, which the login screen fills with its own login reason.
 * onDestroy clears the handler queue and disposes the refresh chain.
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
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.InputMethodUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.ViewUtils;
import cn.welrara.baselib.view.PaperCommonEditTextView;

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
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

/**
 * Registers itself as the privacy checkbox's OnCheckedChangeListener in setupListeners; whether
 * the box is checked is read directly in attemptRegister.
 */
public class PaperPhoneRegisterActivity extends PaintBaseActivity implements CompoundButton.OnCheckedChangeListener {

    private TextView pageRightView;
    private Button registerButton;
    private CheckBox agreePrivacyCheckBox;
    private PaperCommonEditTextView phoneInput;
    private PaperCommonEditTextView passwordInput;
    private PaperCommonEditTextView verifyCodeInput;
    private TextView agreePrivacyView;
    private LinearLayout checkLayout;
    private Button sendVerifyCodeButton;
    /**
     * Created on the first successful code request and reused for later ones.
     */
    private AppCommonTipDialog tipDialog;
    private Handler handler;
    /**
     * Holds the submitted credentials so the createUser success callback can copy them into the
     * saved UserInfo.
     */
    private User user;
    /**
     * Holds the VIP-refresh chain started after registration, so onDestroy can dispose it if the
     * screen closes first.
     */
    private Disposable disposable;
    /**
     * Defaults to 0 when the extra is absent. A value outside 0 to 5 makes the success subscriber
     * dismiss the dialog without navigating or finishing.
     */
    private int registerReason = 0;

    @Override
    public int getLayoutId() {
        return R.layout.activity_paper_phone_register;
    }

    /**
     * Expects attemptRegister to have validated the inputs and shown the loading dialog; each
     * callback path dismisses it. The phone user is sent with the fixed country code "86", and the
     * verify code is the one the user typed after requestVerifyCode.
     */
    private void doRegister(String phoneNumber, String password, String verifyCode) {
        // 构造手机号码注册时的请求对象PhoneUser
        PhoneUser phoneUser = new PhoneUser.Builder()
                .setPhoneNumber(phoneNumber)
                .setVerifyCode(verifyCode)
                .setPassword(password)
                .setCountryCode("86").build();
        // Built before the asynchronous call so the success listener can read the submitted
        // values.
        user = new User();
        user.setAccountId(phoneNumber);
        user.setPassword(password);
        user.setType(3);
        AGConnectAuth.getInstance().createUser(phoneUser)
                .addOnSuccessListener(new OnSuccessListener<SignInResult>() {
                    @Override
                    public void onSuccess(SignInResult signInResult) {
                        Log.i("PhoneRegisterActivity", "authRegister->注册成功");

                        UserInfo userInfo = new UserInfo();
                        userInfo.setAccountId(user.getAccountId());
                        userInfo.setPassword(user.getPassword());
                        userInfo.setType(user.getType());

                        // Unlike login, remember-password is always switched on and the password
                        // is stored with type 3. This lets the login screen prefill both phone and
                        // password later.
                        SharedPreferenceService.setLogin(true);
                        SharedPreferenceService.setRememberPassword(true);
                        SharedPreferenceService.setUserInfo(userInfo);
                        // The map catches refreshVipInfo's own exceptions. Unlike the login
                        // screen, an error that still reaches the error consumer here only
                        // dismisses the loading dialog and does not navigate.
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
                                        dismissLoading();
                                        // For reason 0 the settings screen is opened and this
                                        // activity is neither finished nor given a result. That is
                                        // why the login screen's onActivityResult does nothing for
                                        // reason 0.
                                        if (registerReason == 0) {

                                            Class<? extends Activity> classToStartWith = PaintSettingsActivity.class;
                                            // 适配平板和手机
                                            if (DeviceUtils.isTablet()) {
                                                classToStartWith = PaperPaintSettingsActivity.class;
                                            }
                                            ActivityUtils.startActivity(PaperPhoneRegisterActivity.this, classToStartWith);

                                        } else if (registerReason == 1 || registerReason == 2
                                                || registerReason == 3
                                                || registerReason == 4 || registerReason == 5) {
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        throwable.printStackTrace();
                                        dismissLoading();
                                    }
                                });

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.i("PhoneRegisterActivity", "authRegister->注册失败:" + e);
                        dismissLoading();
                        e.printStackTrace();
                        // Each known AGConnect error code maps to its own toast. Unknown codes and
                        // exceptions that are not AGCAuthException show the generic
                        // register-failed message.
                        if (e instanceof AGCAuthException) {
                            int exceptionCode = ((AGCAuthException) e).getCode();
                            if (exceptionCode == 203817224) {
                                ViewUtils.showToast(R.string.phone_error_tip);
                            } else if (exceptionCode == 203818129) {
                                ViewUtils.showToast(R.string.verify_code_error);
                            } else if (exceptionCode == 203818065) {
                                ViewUtils.showToast(R.string.password_strength_too_low);
                            } else if (exceptionCode == 203818130) {
                                ViewUtils.showToast(R.string.account_exist);
                            } else if (exceptionCode == 203818071) {
                                ViewUtils.showToast(R.string.phone_password_len_tip);
                            } else {
                                ViewUtils.showToast(R.string.register_failed);
                            }
                        } else {
                            ViewUtils.showToast(R.string.register_failed);
                        }

                    }
                });
    }

    /**
     * Shows the loading dialog itself and requests a register/login SMS code with a 30-second send
     * interval and Chinese-locale text. Both listeners run on the UI thread through
     * TaskExecutors.uiThread, so they can touch the dialog directly. Success only logs the
     * returned interval and validity period and shows the tip dialog.
     */
    private void requestVerifyCode(String phoneNumber) {
        showDefaultLoading(false);
        PhoneAuthProvider.requestVerifyCode("86", phoneNumber,
                VerifyCodeSettings.newBuilder()
                        .action(VerifyCodeSettings.ACTION_REGISTER_LOGIN)// 验证码类型
                        .sendInterval(30)// 发送间隔30秒
                        .locale(Locale.CHINA)// 为短信设置语言
                        .build())
                .addOnSuccessListener(TaskExecutors.uiThread(), new OnSuccessListener<VerifyCodeResult>() {
                    @Override
                    public void onSuccess(VerifyCodeResult verifyCodeResult) {
                        dismissLoading();
                        Log.i("PhoneRegisterActivity", "getVerifyCode->verifyCodeResult->interval:" + verifyCodeResult.getShortestInterval());
                        Log.i("PhoneRegisterActivity", "getVerifyCode->verifyCodeResult->period:" + verifyCodeResult.getValidityPeriod());
                        showVerifyCodeTip();
                    }
                })
                .addOnFailureListener(TaskExecutors.uiThread(), new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        //处理异常
                        dismissLoading();
                        e.printStackTrace();
                        ViewUtils.showToast(R.string.get_verify_code_failed);
                    }
                });
    }

    /**
     * Opens the privacy_url string in whichever app handles ACTION_VIEW; FLAG_ACTIVITY_NEW_TASK
     * launches it as a new task.
     */
    private void openPrivacyPolicy() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(getString(R.string.privacy_url)));
        ActivityUtils.startActivity(this, intent);
    }

    /**
     * Creates the main-looper handler that onDestroy clears. It is created before the intent
     * check, so it exists even when there is no intent.
     */
    private void readRegisterReason() {

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        registerReason = intent.getIntExtra("register_reason", 0);
    }

    /**
     * Must run after bindViews, since the views passed here are still null before it.
     */
    private void setupListeners() {
        setClickListeners(pageRightView, registerButton, agreePrivacyView, checkLayout, sendVerifyCodeButton);
        agreePrivacyCheckBox.setOnCheckedChangeListener(this);
    }

    private void bindViews() {

        pageRightView = findViewById(R.id.tv_page_right);
        registerButton = findViewById(R.id.btn_register);
        agreePrivacyCheckBox = findViewById(R.id.cb_agree_privacy);
        phoneInput = findViewById(R.id.cet_phone);
        passwordInput = findViewById(R.id.cet_password);
        verifyCodeInput = findViewById(R.id.cet_verify_code);
        agreePrivacyView = findViewById(R.id.tv_agree_privacy);
        checkLayout = findViewById(R.id.ll_check);
        sendVerifyCodeButton = findViewById(R.id.btn_send_verify_code);
    }

    /**
     * Inputs are trimmed first. The checks run in order: phone, password and verify code
     * non-empty, privacy box checked, password different from phone, then password length between
     * 6 and 20 inclusive. For example, 5 or 21 characters is rejected while 6 and 20 pass. The
     * first failing check toasts and stops, and checkNetworkWithToast gates the request last.
     */
    private void attemptRegister() {

        String phone = phoneInput.getInputText().trim();
        String password = passwordInput.getInputText().trim();
        String verifyCode = verifyCodeInput.getInputText().trim();

        InputMethodUtils.hideSoftInput(this, getWindow().getDecorView());
        if (TextUtils.isEmpty(phone)) {
            ViewUtils.showToast(R.string.input_phone_tip);
        } else if (TextUtils.isEmpty(password)) {
            ViewUtils.showToast(R.string.s_password_null);
        } else if (TextUtils.isEmpty(verifyCode)) {
            ViewUtils.showToast(R.string.enter_verify_code);
        } else if (!agreePrivacyCheckBox.isChecked()) {
            ViewUtils.showToast(R.string.agree_privacy_policy_tip);
        } else if (phone.equals(password)) {
            ViewUtils.showToast(R.string.phone_password_same_tip);
        } else if (password.length() < 6 || password.length() > 20) {
            ViewUtils.showToast(R.string.password_len_tip);
        } else {
            if (NetWorkUtils.checkNetworkWithToast(this)) {
                showDefaultLoading(false);
                doRegister(phone, password, verifyCode);
            }
        }
    }

    /**
     * The dialog is configured once with only a confirm button; later calls just show the same
     * instance again.
     */
    private void showVerifyCodeTip() {
        if (tipDialog == null) {
            tipDialog = new AppCommonTipDialog(this);
            tipDialog.setCustomTitleRes(R.string.tip);
            tipDialog.setMessageTextRes(R.string.phone_verify_code_success_tip);
            tipDialog.setYesTextRes(R.string.ok);
            tipDialog.hideNoButton();
        }

        tipDialog.show();
    }

    /**
     * The right-hand title text finishes without setting a result, so a caller using
     * startActivityForResult receives RESULT_CANCELED. The send-code button only checks that the
     * phone is non-empty; its format is not checked here.
     */
    @Override
    public void onViewClick(int viewId) {

        if (viewId == R.id.tv_page_right) {
            finish();
        } else if (viewId == R.id.btn_register) {
            attemptRegister();
        } else if (viewId == R.id.tv_agree_privacy) {
            openPrivacyPolicy();
        } else if (viewId == R.id.ll_check) {
            // Tapping the row toggles the privacy checkbox, so the whole row acts as the control.
            agreePrivacyCheckBox.setChecked(!agreePrivacyCheckBox.isChecked());
        } else if (viewId == R.id.btn_send_verify_code) {
            String phone = phoneInput.getInputText().trim();
            if (TextUtils.isEmpty(phone)) {
                ViewUtils.showToast(R.string.input_phone_tip);
            } else {
                Log.i("PhoneRegisterActivity", "发送验证码");
                requestVerifyCode(phone);
            }
        }
    }

    @Override
    public void init() {
        setTitleResIdWithColor(R.string.sign_up, Color.parseColor("#202020"));
        setBackIcon(R.drawable.ic_page_black_back);
        setRightTextResId(R.string.login);
        readRegisterReason();
        bindViews();
        setupListeners();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    /**
     * removeCallbacksAndMessages(null) drops every pending message and callback. Disposing the
     * refresh chain keeps its subscriber from navigating or finishing after destruction.
     */
    @Override
    protected void onDestroy() {

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onDestroy();
    }
}
