/*
 * Resets a password through phone verification with the AGConnect auth SDK, using country code
 * "86". The launching intent can prefill the phone field and, through a reset reason, choose what
 * happens after success. The user first requests an SMS code with the send button, then enters
 * phone, new password and code and taps reset. validateAndReset checks the inputs locally before
 * resetPasswordByPhone submits them. Failures are mapped from AGConnect error codes to specific
 * toasts, and both dialogs are created on first use and reused afterwards.
 */
package cn.vellelor.edu.ui.activity;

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
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.InputMethodUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.ViewUtils;
import cn.welrara.baselib.view.PaperCommonEditTextView;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.PhoneAuthProvider;
import com.huawei.agconnect.auth.VerifyCodeResult;
import com.huawei.agconnect.auth.VerifyCodeSettings;
import com.huawei.agconnect.exception.AGCException;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.TaskExecutors;

import java.util.Locale;

public class PaperResetPhonePasswordActivity extends PaintBaseActivity implements CompoundButton.OnCheckedChangeListener {
    private Handler handler;
    private PaperCommonEditTextView phoneInput;
    private PaperCommonEditTextView passwordInput;
    private PaperCommonEditTextView verifyCodeInput;
    private TextView privacyText;
    private LinearLayout checkLayout;
    private Button sendCodeButton;
    private AppCommonTipDialog verifyCodeDialog;
    /**
     * Read from the reset_password_reason extra, with 1 as the default. A value of 1 closes the
     * screen after success, 2 shows a dialog that logs the user out, and any other value leaves
     * the screen open.
     */
    private int resetReason;
    private AppCommonTipDialog resetSuccessDialog;
    /**
     * Optional phone number from the user_account extra. initHandler sets it, so initHandler must
     * run before initViews, which copies it into the phone field when it is non-empty.
     */
    private String userAccount;
    private TextView titleRightText;
    private Button resetButton;
    private CheckBox agreeCheckBox;

    /**
     * 初始化视图
     */
    private void initViews() {
        titleRightText = findViewById(R.id.tv_page_right);
        resetButton = findViewById(R.id.btn_reset_password);
        agreeCheckBox = findViewById(R.id.cb_agree_privacy);
        phoneInput = findViewById(R.id.cet_phone);
        passwordInput = findViewById(R.id.cet_password);
        verifyCodeInput = findViewById(R.id.cet_verify_code);
        privacyText = findViewById(R.id.tv_agree_privacy);
        checkLayout = findViewById(R.id.ll_check);
        sendCodeButton = findViewById(R.id.btn_send_verify_code);
        if (!TextUtils.isEmpty(userAccount)) {
            phoneInput.setInputText(userAccount);
        }
    }

    /**
     * 绑定监听器
     */
    private void bindListeners() {
        setClickListeners(titleRightText, resetButton, privacyText, checkLayout, sendCodeButton);
        agreeCheckBox.setOnCheckedChangeListener(this);
    }

    /**
     * 初始化handler
     */
    private void initHandler() {
        // Bound to the main looper. onDestroy clears its pending callbacks and messages.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
        Intent intent = getIntent();
        // Without an intent the extras are skipped. userAccount then stays null and resetReason
        // stays 0, so a successful reset neither finishes the screen nor shows the dialog.
        if (intent == null) {
            return;
        }
        userAccount = intent.getStringExtra("user_account");
        resetReason = intent.getIntExtra("reset_password_reason", 1);
    }

    @Override
    public void init() {
        setTitleResIdWithColor(R.string.reset_password, Color.parseColor("#202020"));
        setBackIcon(R.drawable.ic_page_black_back);
        // initHandler reads the intent extras that initViews uses, and bindListeners needs the
        // views found by initViews, so this order must be kept.
        initHandler();
        initViews();
        bindListeners();
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.tv_page_right) {
            finish();
        } else if (viewId == R.id.btn_reset_password) {
            validateAndReset();
        } else if (viewId == R.id.tv_agree_privacy) {
            openPrivacyPolicy();
        } else if (viewId == R.id.ll_check) {
            // Tapping the surrounding row toggles the checkbox, so the whole row acts as the
            // checkbox.
            agreeCheckBox.setChecked(!agreeCheckBox.isChecked());
        } else if (viewId == R.id.btn_send_verify_code) {
            // Sending a code only requires a non-empty phone number; no format check is made here.
            String phoneNumber = phoneInput.getInputText().trim();
            if (TextUtils.isEmpty(phoneNumber)) {
                ViewUtils.showToast(R.string.input_phone_tip);
                return;
            }
            Log.i("PhoneRegisterActivity", "发送验证码");
            requestVerifyCode(phoneNumber);
        }
    }

    /**
     * 检查输入后执行重置
     */
    private void validateAndReset() {
        String phoneNumber = phoneInput.getInputText().trim();
        String password = passwordInput.getInputText().trim();
        String verifyCode = verifyCodeInput.getInputText().trim();
        // The keyboard is hidden before any check, so it closes even when validation fails.
        InputMethodUtils.hideSoftInput(this, getWindow().getDecorView());
        // Checks stop at the first failure with a toast: empty phone, empty password, empty code,
        // password equal to the phone number, length outside 6..20, then an unchecked agreement
        // box. For example, phone 12345678 with the same string as password fails the fourth
        // check, before length is considered.
        if (TextUtils.isEmpty(phoneNumber)) {
            ViewUtils.showToast(R.string.input_phone_tip);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ViewUtils.showToast(R.string.s_password_null);
            return;
        }
        if (TextUtils.isEmpty(verifyCode)) {
            ViewUtils.showToast(R.string.enter_verify_code);
            return;
        }
        if (phoneNumber.equals(password)) {
            ViewUtils.showToast(R.string.phone_password_same_tip);
            return;
        }
        if (password.length() < 6 || password.length() > 20) {
            ViewUtils.showToast(R.string.password_len_tip);
            return;
        }
        if (!agreeCheckBox.isChecked()) {
            ViewUtils.showToast(R.string.agree_privacy_policy_tip);
            return;
        }
        // When no network is reported, the reset is not started from here.
        if (NetWorkUtils.isNetworkConnected(this)) {
            showDefaultLoading(false);
            resetPasswordByPhone(phoneNumber, password, verifyCode);
        }
    }

    /**
     * 请求短信验证码
     */
    private void requestVerifyCode(String phoneNumber) {
        // Shows the loading indicator, then asks AGConnect to send an SMS code for country code
        // "86" with action 1002, a send interval of 30 and the Chinese locale. Both listeners run
        // on the UI thread through TaskExecutors.uiThread(), so they can dismiss loading and show
        // the dialog or toast directly.
        showDefaultLoading(false);
        VerifyCodeSettings settings = VerifyCodeSettings.newBuilder()
                .action(1002)
                .sendInterval(30)
                .locale(Locale.CHINA)
                .build();
        PhoneAuthProvider.requestVerifyCode("86", phoneNumber, settings)
                .addOnSuccessListener(TaskExecutors.uiThread(), new OnSuccessListener<VerifyCodeResult>() {
                    @Override
                    public void onSuccess(VerifyCodeResult verifyCodeResult) {
                        dismissLoading();
                        showVerifyCodeSentDialog();
                    }
                })
                .addOnFailureListener(TaskExecutors.uiThread(), new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        dismissLoading();
                        e.printStackTrace();
                        ViewUtils.showToast(R.string.get_verify_code_failed);
                    }
                });
    }

    private void openPrivacyPolicy() {
        // FLAG_ACTIVITY_NEW_TASK starts the app that handles the URL in its own task. The URL
        // comes from the privacy_url string resource.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(getString(R.string.privacy_url)));
        ActivityUtils.startActivity(this, intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_paper_reset_phone_password;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    protected void onDestroy() {
        // Drops anything still queued on the main-looper handler before the activity is torn down.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * 通过手机号重置密码
     */
    private void resetPasswordByPhone(final String phoneNumber, final String password, final String verifyCode) {
        // Submits country code, phone number, new password and verification code in one call. On
        // success the toast is shown and loading dismissed before the reset reason decides the
        // next step.
        AGConnectAuth.getInstance()
                .resetPassword("86", phoneNumber, password, verifyCode)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        ViewUtils.showToast(R.string.reset_password_success);
                        dismissLoading();
                        if (resetReason == 1) {
                            finish();
                        } else if (resetReason == 2) {
                            showResetSuccessDialog();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                dismissLoading();
                // Only AGCException carries a code. Each listed code maps to its own toast, while
                // any other code, or any other exception type, shows the generic reset failure.
                if (e instanceof AGCException) {
                    AGCException agcException = (AGCException) e;
                    int errorCode = agcException.getCode();
                    if (errorCode == 203817224) {
                        ViewUtils.showToast(R.string.phone_error_tip);
                    } else if (errorCode == 203818129) {
                        ViewUtils.showToast(R.string.verify_code_error);
                    } else if (errorCode == 203818065) {
                        ViewUtils.showToast(R.string.password_strength_too_low);
                    } else if (errorCode == 203818087) {
                        ViewUtils.showToast(R.string.account_not_exist);
                    } else if (errorCode == 203818071) {
                        ViewUtils.showToast(R.string.phone_password_len_tip);
                    } else if (errorCode == 203818067) {
                        ViewUtils.showToast(R.string.same_password_error);
                    } else {
                        ViewUtils.showToast(R.string.reset_password_failed);
                    }
                } else {
                    ViewUtils.showToast(R.string.reset_password_failed);
                }
            }
        });
    }

    /**
     * 展示重置密码成功的弹框
     */
    private void showResetSuccessDialog() {
        // Built once and reused. It cannot be cancelled, so the confirm button is its only exit.
        // Confirm clears the login flag and opens PaperPaintSettingsActivity on paper devices or
        // PaintSettingsActivity otherwise; this activity itself is not finished here.
        if (resetSuccessDialog == null) {
            resetSuccessDialog = new AppCommonTipDialog(this);
            resetSuccessDialog.setCustomTitleRes(R.string.reset_password_success);
            resetSuccessDialog.setMessageTextRes(R.string.reset_password_relogin);
            resetSuccessDialog.setYesTextRes(R.string.button_ok);
            resetSuccessDialog.hideNoButton();
            resetSuccessDialog.hideNoButton();
            resetSuccessDialog.setCancelable(false);
            resetSuccessDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    SharedPreferenceService.setLogin(false);
                    Class<? extends android.app.Activity> settingsActivity = DeviceUtils.isPaperDevice() ? PaperPaintSettingsActivity.class : PaintSettingsActivity.class;
                    ActivityUtils.startActivity(PaperResetPhonePasswordActivity.this, settingsActivity);
                }
            });
        }
        resetSuccessDialog.show();
    }

    /**
     * 展示验证码发送成功的弹框
     */
    private void showVerifyCodeSentDialog() {
        // Created after the first successful send and shown again on later sends. It has only a
        // confirm button, and no confirm listener is set on it.
        if (verifyCodeDialog == null) {
            verifyCodeDialog = new AppCommonTipDialog(this);
            verifyCodeDialog.setCustomTitleRes(R.string.tip);
            verifyCodeDialog.setMessageTextRes(R.string.phone_verify_code_success_tip);
            verifyCodeDialog.setYesTextRes(R.string.ok);
            verifyCodeDialog.hideNoButton();
        }
        verifyCodeDialog.show();
    }
}
