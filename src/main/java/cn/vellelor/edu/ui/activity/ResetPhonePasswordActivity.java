/*
 * Resets a password through Huawei AGConnect phone authentication, always using the country code
 * 86. The user first requests a verification code for the entered phone number, then submits
 * phone, new password and code. submitResetPassword checks these locally and calls
 * resetPasswordWithPhone. Intent extras supply an initial phone number and a reset reason that
 * decides what follows a successful reset: reason 1 closes the screen, and reason 2 shows a
 * non-cancelable dialog whose confirm clears the login flag and opens PaintSettingsActivity.
 * Failed resets map AGConnect error codes to specific toasts.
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
import cn.welrara.baselib.utils.InputMethodUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.ViewUtils;
import cn.welrara.baselib.view.CommonEditTextView;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.PhoneAuthProvider;
import com.huawei.agconnect.auth.VerifyCodeResult;
import com.huawei.agconnect.auth.VerifyCodeSettings;
import com.huawei.agconnect.exception.AGCException;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.TaskExecutors;

import java.util.Locale;

public class ResetPhonePasswordActivity extends PaintBaseActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Main-looper handler created in readIntentExtras; its handleMessage adds nothing to the
     * default, and onDestroy clears any pending callbacks and messages.
     */
    private Handler messageHandler;

    private CommonEditTextView phoneInput;
    private CommonEditTextView passwordInput;
    private CheckBox agreePrivacyCheckBox;
    private CommonEditTextView verifyCodeInput;
    private TextView agreePrivacyText;
    private LinearLayout checkLayout;
    private Button sendVerifyCodeButton;
    /**
     * Phone number taken from the user_account extra and used to prefill phoneInput; stays null
     * when the intent lacks it.
     */
    private String phoneAccount;
    /**
     * Taken from reset_password_reason, defaulting to 1 when the extra is absent and staying 0
     * when there is no intent. After a successful reset only 1 and 2 act; any other value leaves
     * the screen open with just the success toast.
     */
    private int resetReason;
    /**
     * Both dialogs are built on first use and reused on later shows.
     */
    private AppCommonTipDialog resetSuccessDialog;
    private AppCommonTipDialog verifyCodeSentDialog;
    private TextView pageRightText;

    private Button resetButton;

    @Override
    public void init() {
        setTitleResIdWithColor(R.string.reset_password, Color.parseColor("#202020"));
        setBackIcon(R.drawable.ic_page_black_back);
        // Must run before bindViews, because bindViews prefills the phone field from phoneAccount.
        readIntentExtras();
        bindViews();
        bindListeners();
    }

    /**
     * Runs after bindViews so every view passed here has already been looked up.
     */
    private void bindListeners() {
        setClickListeners(pageRightText, resetButton, agreePrivacyText, checkLayout, sendVerifyCodeButton);
        agreePrivacyCheckBox.setOnCheckedChangeListener(this);
    }

    private void bindViews() {
        pageRightText = findViewById(R.id.tv_page_right);
        resetButton = findViewById(R.id.btn_reset_password);
        agreePrivacyCheckBox = findViewById(R.id.cb_agree_privacy);
        phoneInput = findViewById(R.id.cet_phone);
        passwordInput = findViewById(R.id.cet_password);
        verifyCodeInput = findViewById(R.id.cet_verify_code);
        agreePrivacyText = findViewById(R.id.tv_agree_privacy);
        checkLayout = findViewById(R.id.ll_check);
        sendVerifyCodeButton = findViewById(R.id.btn_send_verify_code);

        if(!TextUtils.isEmpty(phoneAccount)) {
            phoneInput.setInputText(phoneAccount);
        }
    }

    /**
     * Left empty; the checkbox state is read directly in submitResetPassword instead.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onViewClick(int id) {
        if (id == R.id.tv_page_right) {
            finish();
        } else if (id == R.id.btn_reset_password) {
            submitResetPassword();
        } else if (id == R.id.tv_agree_privacy) {
            openPrivacyPolicy();
        } else if (id == R.id.ll_check) {
            // Tapping anywhere in the row toggles the checkbox, just as tapping the box would.
            agreePrivacyCheckBox.setChecked(!agreePrivacyCheckBox.isChecked());
        } else if(id == R.id.btn_send_verify_code) {
            // Only emptiness is checked before requesting a code; the number's format is left to
            // the auth service.
            String phone = phoneInput.getInputText().trim();
            if (TextUtils.isEmpty(phone)) {
                ViewUtils.showToastById(R.string.input_phone_tip);
                return;
            }
            Log.i("PhoneRegisterActivity", "发送验证码");
            requestVerifyCode(phone);
        }
    }

    /**
     * Hides the soft keyboard, then checks in order that phone, password and code are non-empty,
     * that the password differs from the phone string, that its trimmed length is 6 to 20, and
     * that the privacy box is checked. The first failure shows its toast and returns. For example,
     * "  abc123  " trims to 6 characters and passes the length check.
     */
    private void submitResetPassword() {
        String phoneInputStr = phoneInput.getInputText().trim();
        String passwordInputStr = passwordInput.getInputText().trim();
        String verifyCodeInputStr = verifyCodeInput.getInputText().trim();

        InputMethodUtils.hideSoftInput(this, getWindow().getDecorView());

        if (TextUtils.isEmpty(phoneInputStr)) {
            ViewUtils.showToastById(R.string.input_phone_tip);
            return;
        }

        if (TextUtils.isEmpty(passwordInputStr)) {
            ViewUtils.showToastById(R.string.s_password_null);
            return;
        }

        if(TextUtils.isEmpty(verifyCodeInputStr)) {
            ViewUtils.showToastById(R.string.enter_verify_code);
            return;
        }

        if (phoneInputStr.equals(passwordInputStr)) {
            ViewUtils.showToastById(R.string.phone_password_same_tip);
            return;
        }

        if (passwordInputStr.length() < 6 || passwordInputStr.length() > 20) {
            ViewUtils.showToastById(R.string.password_len_tip);
            return;
        }

        if (!agreePrivacyCheckBox.isChecked()) {
            ViewUtils.showToastById(R.string.agree_privacy_policy_tip);
            return;
        }

        if(NetWorkUtils.checkNetworkWithToast(this)) {
            showDefaultLoading(false);
            resetPasswordWithPhone(phoneInputStr, passwordInputStr, verifyCodeInputStr);
        }
    }

    /**
     * Shows loading and asks AGConnect to send a reset-password code with a send interval of 30
     * and the Chinese locale. Both listeners run on the UI thread through TaskExecutors.uiThread.
     * Each one dismisses loading, then shows either the code-sent dialog or a failure toast.
     */
    private void requestVerifyCode(String phoneNumber){
        showDefaultLoading(false);
        VerifyCodeSettings settings = VerifyCodeSettings.newBuilder().action(VerifyCodeSettings.ACTION_RESET_PASSWORD)
                .sendInterval(30).locale(Locale.CHINA).build();
        PhoneAuthProvider.requestVerifyCode("86", phoneNumber, settings).addOnSuccessListener(
                TaskExecutors.uiThread(), new OnSuccessListener<VerifyCodeResult>() {
                    @Override
                    public void onSuccess(VerifyCodeResult verifyCodeResult) {
                        dismissLoading();
                        showCodeSentDialog();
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
     * Opens the privacy_url string resource in an external viewer through an ACTION_VIEW intent
     * with NEW_TASK, rather than in PrivacyPolicyActivity.
     */
    private void openPrivacyPolicy() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(getString(R.string.privacy_url)));
        ActivityUtils.startActivity(this, intent);
    }

    /**
     * Also creates messageHandler before reading extras, so the handler exists even when there is
     * no intent.
     */
    private void readIntentExtras() {
        messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        Intent intent = getIntent();
        if(intent == null) {
            return;
        }

        phoneAccount = intent.getStringExtra("user_account");
        resetReason = intent.getIntExtra("reset_password_reason", 1);
    }

    private void resetPasswordWithPhone(String phone, String password, String verifyCode) {
        AGConnectAuth.getInstance().resetPassword("86", phone, password, verifyCode)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        ViewUtils.showToastById(R.string.reset_password_success);
                        dismissLoading();
                        // The success toast is shown whatever the reason. Reason 1 just closes the
                        // screen, while reason 2 keeps it open under the confirm dialog.
                        if(resetReason == 1) {
                            finish();
                        } else if(resetReason == 2) {
                            showResetSuccessDialog();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                dismissLoading();
                // Six specific AGCException codes each select their own message resource. Any
                // other code, or an exception that is not an AGCException, falls back to
                // reset_password_failed.
                if (e instanceof AGCException) {
                    int code = ((AGCException) e).getCode();
                    if (code == 203817224) {
                        ViewUtils.showToastById(R.string.phone_error_tip);
                    } else if (code == 203818129) {
                        ViewUtils.showToastById(R.string.verify_code_error);
                    } else if(code == 203818065) {
                        ViewUtils.showToastById(R.string.password_strength_too_low);
                    } else if(code == 203818087) {
                        ViewUtils.showToastById(R.string.account_not_exist);
                    } else if(code == 203818071) {
                        ViewUtils.showToastById(R.string.phone_password_len_tip);
                    } else if(code == 203818067) {
                        ViewUtils.showToastById(R.string.same_password_error);
                    } else {
                        ViewUtils.showToastById(R.string.reset_password_failed);
                    }
                } else {
                    ViewUtils.showToastById(R.string.reset_password_failed);
                }
            }
        });
    }

    /**
     * Built on first call: a non-cancelable dialog with only a confirm button, so the user has to
     * confirm to leave it.
     */
    private void showResetSuccessDialog() {
        if(resetSuccessDialog == null) {
            resetSuccessDialog = new AppCommonTipDialog(this);
            resetSuccessDialog.setCustomTitleRes(R.string.reset_password_success);
            resetSuccessDialog.setMessageTextRes(R.string.reset_password_relogin);
            resetSuccessDialog.setYesTextRes(R.string.button_ok);
            resetSuccessDialog.showConfirmLayout();
            resetSuccessDialog.hideLookVideoAndVip();
            resetSuccessDialog.hideNoButton();
            resetSuccessDialog.setCancelable(false);
            resetSuccessDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    // Clears the stored login flag before opening PaintSettingsActivity.
                    SharedPreferenceService.setLogin(false);
                    ActivityUtils.startActivity(ResetPhonePasswordActivity.this, PaintSettingsActivity.class);
                }
            });
        }
        resetSuccessDialog.show();
    }

    /**
     * Information-only dialog with no confirm listener; it is built once and shown again on each
     * later successful code request.
     */
    private void showCodeSentDialog() {
        if(verifyCodeSentDialog == null) {
            verifyCodeSentDialog = new AppCommonTipDialog(this);
            verifyCodeSentDialog.setCustomTitleRes(R.string.tip);
            verifyCodeSentDialog.setMessageTextRes(R.string.phone_verify_code_success_tip);
            verifyCodeSentDialog.setYesTextRes(R.string.ok);
            verifyCodeSentDialog.hideNoButton();
        }
        verifyCodeSentDialog.show();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_reset_phone_password;
    }

    @Override
    protected void onDestroy() {
        // Removes pending handler work before the base teardown runs.
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
