/*
 * Creates a new phone account in AGConnect Auth from a phone number, a password and an SMS
 * verification code. The send-code button calls requestVerifyCode. The register button runs
 * submitRegistration's local checks and then registerUser, which creates the account, saves it
 * locally with remember-password on, and either opens SettingsActivity or finishes the host with
 * RESULT_OK. The choice depends on registerReason, read from the host intent's "register_reason"
 * extra, which PhoneLoginFragment fills from its own loginReason. The privacy checkbox must be
 * checked before a submission goes out, and its state also recolors the privacy link.
 */
package cn.welrara.baselib.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.bean.User;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.service.HuaweiStorageManagerService;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.ui.activity.SettingsActivity;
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

import java.util.Locale;

public class PhoneRegisterFragment extends AppBaseFragment implements
        CompoundButton.OnCheckedChangeListener {

    private Button registerButton;
    private CheckBox agreeCheckBox;
    private TextView privacyTextView;
    private CommonEditTextView phoneInput, passwordInput, verifyCodeInput;
    private TextView rightLinkView;
    private LinearLayout checkLayout;
    private Button sendVerifyCodeButton;
    final String TAG = "RegisterFragment";
    /**
     * Bound to the main looper and handling messages only through the default handler. onDestroy
     * clears its queue.
     */
    private Handler mainHandler;
    /**
     * Holds the submitted account between the createUser call and its success callback, where it
     * is copied into the saved UserInfo.
     */
    private User pendingUser;
    /**
     * 默认注册原因
     */
    private int registerReason = 0;
    /**
     * 未设置注册原因
     */
    private int unsetReason = -1;

    /**
     * Sends the phone, the code and the password with fixed country code "86". On success it saves
     * the account and routes by registerReason; on failure it hides the dialog and shows a message
     * chosen by error code.
     */
    private void registerUser(String phoneNumber, String password, String verifyCode) {
        //封装注册用手机号
        PhoneUser lPhoneUser = new PhoneUser.Builder()
                .setPhoneNumber(phoneNumber)
                .setVerifyCode(verifyCode)
                .setPassword(password)
                .setCountryCode("86")
                .build();
        //注册用户
        pendingUser = new User();
        pendingUser.setAccountId(phoneNumber);
        pendingUser.setPassword(password);
        pendingUser.setType(3);
        AGConnectAuth.getInstance().createUser(lPhoneUser)
                .addOnSuccessListener(new OnSuccessListener<SignInResult>() {
                    @Override
                    public void onSuccess(SignInResult result) {
                        hideLoadingDialog();
                        Log.i(TAG, "authRegister->注册成功");
                        UserInfo userInfo = new UserInfo();
                        userInfo.setAccountId(pendingUser.getAccountId());
                        userInfo.setPassword(pendingUser.getPassword());
                        userInfo.setType(pendingUser.getType());
                        //记录这个用户是否登录
                        SharedPreferenceService.setLogin(true);
                        // Remember-password is forced on here, so the login page will prefill this
                        // stored password for this type-3 account.
                        SharedPreferenceService.setRememberPassword(true);
                        SharedPreferenceService.setUserInfo(userInfo);
                        HuaweiStorageManagerService.getInstance().triggerDownload();
                        //判断注册原因
                        if (registerReason == 0) {
                            ActivityUtils.startActivity(PhoneRegisterFragment.this, SettingsActivity.class);
                        } else if (registerReason == 1
                                || registerReason == 2
                                || registerReason == 3
                                || registerReason == 4) {
                            //带结果返回原界面
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.setResult(Activity.RESULT_OK);
                            }
                            closePage();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.i(TAG, "authRegister->注册失败");
                        hideLoadingDialog();
                        e.printStackTrace();
                        if (e instanceof AGCAuthException) {
                            int errorCode = ((AGCAuthException) e).getCode();
                            // Each known AGCAuthException code maps to its own message, and every
                            // other failure shows register_failed.
                            if (errorCode == 203817224) {
                                ViewUtils.showToastById(R.string.phone_error_tip);
                            } else if (errorCode == 203818129) {
                                ViewUtils.showToastById(R.string.verify_code_error);
                            } else if (errorCode == 203818065) {
                                ViewUtils.showToastById(R.string.password_strength_too_low);
                            } else if (errorCode == 203818130) {
                                ViewUtils.showToastById(R.string.account_exist);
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
     * Shows the loading dialog and requests a code with action 1001, a send interval of 30 and the
     * CHINA locale. Both listeners run through TaskExecutors.uiThread, so the dialog and the toast
     * are shown on the main thread.
     */
    private void requestVerifyCode(String phoneNumber) {
        showLoadingDialog(false);
        final VerifyCodeSettings settings = VerifyCodeSettings.newBuilder()
                //action为除忘记密码之外的动作
                .action(1001)
                .sendInterval(30)
                .locale(Locale.CHINA)
                .build();
        PhoneAuthProvider.requestVerifyCode("86", phoneNumber, settings)
                .addOnSuccessListener(TaskExecutors.uiThread(), new OnSuccessListener<VerifyCodeResult>() {
                    @Override
                    public void onSuccess(VerifyCodeResult result) {
                        hideLoadingDialog();
                        // The shortest interval and the validity period from the result are only
                        // logged.
                        Log.i(TAG, "getVerifyCode->verifyCodeResult->interval:" + result.getShortestInterval());
                        Log.i(TAG, "getVerifyCode->verifyCodeResult->period:" + result.getValidityPeriod());
                        //弹出提示框
                        new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert)
                                .setTitle(R.string.tip)
                                .setMessage(R.string.phone_verify_code_success_tip)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                }).addOnFailureListener(TaskExecutors.uiThread(), new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                hideLoadingDialog();
                e.printStackTrace();
                ViewUtils.showToastById(R.string.get_verify_code_failed);
            }
        });
    }

    private void openPrivacyPage() {
        // Opens the privacy_url string with a VIEW intent in a new task, leaving the registration
        // screen in place.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(getString(R.string.privacy_url)));
        //跳转隐私政策页面
        ActivityUtils.startActivity(this, intent);
    }

    /**
     * Checks run in this order and stop at the first failure: empty phone, empty password, empty
     * code, password equal to phone, then length. For example, a 5- or 21-character password is
     * rejected, while 6 and 20 characters pass.
     */
    private void submitRegistration() {
        String phoneNumber = phoneInput.getInputText().trim();
        String password = passwordInput.getInputText().trim();
        String verifyCode = verifyCodeInput.getInputText().trim();
        //检测input
        InputMethodUtils.hideSoftInput(getActivity(), rootView);
        if (TextUtils.isEmpty(phoneNumber)) {
            ViewUtils.showToastById(R.string.input_phone_tip);
            return;
        } else if (TextUtils.isEmpty(password)) {
            ViewUtils.showToastById(R.string.s_password_null);
            return;
        } else if (TextUtils.isEmpty(verifyCode)) {
            ViewUtils.showToastById(R.string.enter_verify_code);
            return;
        } else if (phoneNumber.equals(password)) {
            //密码不能和用户名相同
            ViewUtils.showToastById(R.string.phone_password_same_tip);
            return;
        } else {
            //密码有效性判断
            if (password.length() < 6 || password.length() > 20) {
                ViewUtils.showToastById(R.string.password_len_tip);
                return;
            }
        }
        // The agreement is checked after the field checks, so field errors are reported first.
        if (!agreeCheckBox.isChecked()) {
            //未勾选隐私协议
            ViewUtils.showToastById(R.string.agree_privacy_policy_tip);
            return;
        }
        // Registration starts only when checkNetworkWithToast returns true.
        if (NetWorkUtils.checkNetworkWithToast(getActivity())) {
            showLoadingDialog(false);
            registerUser(phoneNumber, password, verifyCode);
        }
    }


    @Override
    public void onViewClick(View v) {
        // Closes the page with no result set, which takes the user back to the login page that
        // opened it.
        if (v.getId() == R.id.tv_right) {
            //跳转登录
            closePage();
        } else if (v.getId() == R.id.btn_register) {
            submitRegistration();
        } else if (v.getId() == R.id.tv_agree_privacy) {
            openPrivacyPage();
        } else if (v.getId() == R.id.ll_check) {
            agreeCheckBox.setChecked(!agreeCheckBox.isChecked());
        } else if (v.getId() == R.id.btn_send_verify_code) {
            // Only an empty phone is rejected before requesting a code; the format is not checked
            // here.
            String phoneNumber = phoneInput.getInputText().trim();
            //检测phone
            if (TextUtils.isEmpty(phoneNumber)) {
                ViewUtils.showToastById(R.string.input_phone_tip);
                return;
            }
            Log.i(TAG, "发送验证码");
            requestVerifyCode(phoneNumber);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_phone_register;
    }

    @Override
    public void initData() {
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
        }
        // Stays at the default 0 when the extra is missing or there is no activity or intent.
        registerReason = intent.getIntExtra("register_reason", 0);

    }

    @Override
    public void initListener() {
        setClickListeners(rightLinkView,
                registerButton, privacyTextView, checkLayout, sendVerifyCodeButton);
        // The same fragment handles checkbox changes and recolors the privacy link through
        // onCheckedChanged.
        agreeCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void initView() {
        setRightText(R.string.login);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The link is white when checked and white_30 when unchecked. Before the first toggle, its
        // color comes from the layout.
        if (isChecked) {
            privacyTextView.setTextColor(Color.WHITE);
        } else {
            privacyTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.white_30));
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The base class inflates the layout into rootView, and the lookups below read from it.
        View rootview = super.onCreateView(inflater, container, savedInstanceState);
        rightLinkView = (TextView) rootView.findViewById(R.id.tv_right);
        registerButton = (Button) rootView.findViewById(R.id.btn_register);
        agreeCheckBox = (CheckBox) rootView.findViewById(R.id.cb_agree_privacy);
        phoneInput = (CommonEditTextView) rootView.findViewById(R.id.cet_phone);
        passwordInput = (CommonEditTextView) rootView.findViewById(R.id.cet_password);
        verifyCodeInput = (CommonEditTextView) rootView.findViewById(R.id.cet_verify_code);
        privacyTextView = (TextView) rootView.findViewById(R.id.tv_agree_privacy);
        checkLayout = (LinearLayout) rootView.findViewById(R.id.ll_check);
        sendVerifyCodeButton = (Button) rootView.findViewById(R.id.btn_send_verify_code);
        return rootview;
    }


    @Override
    public void onDestroy() {
        // Passing null removes every pending callback and message on this handler.
        if (mainHandler != null) {
            //移除UI上的Handler
            mainHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onBackClick() {
        // RESULT_CANCELED tells the caller that no account was created.
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_CANCELED);
        }
        closePage();
    }
}
