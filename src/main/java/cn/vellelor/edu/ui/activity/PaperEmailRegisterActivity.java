/*
 * Creates an account from an email and password, saves it as the logged-in user, then either opens
 * the settings screen or returns RESULT_OK to the caller. init reads the "register_reason" extra,
 * finds the views and binds clicks. The register button runs attemptRegister, which validates
 * locally before requestRegister calls the server on an io thread and hands the error code to the
 * main thread. When opened from PaperEmailLoginActivity, registerReason carries that screen's
 * login reason and has the same meaning. onDestroy disposes a pending request and clears the
 * handler.
 */
package cn.vellelor.edu.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.welrara.baselib.bean.BaseServerResponse;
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

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.xutils.x;

public class PaperEmailRegisterActivity extends PaintBaseActivity {

    /**
     * Built on the io thread from the typed email and password; its user name, uid and type are
     * copied into the saved UserInfo on success.
     */
    private User user;


    private TextView privacyAgreeText;

    private TextView pageRightText;

    private LinearLayout checkLayout;
    private PaperCommonEditTextView emailInput;
    private PaperCommonEditTextView passwordInput;
    private Button registerButton;

    /**
     * From the "register_reason" extra, 0 when the extra or the intent is missing; 0 opens
     * settings after registering, and 1 to 5 finish with RESULT_OK.
     */
    private int registerReason = 0;

    /**
     * Set by the inner register consumers and returned from the map step: 0 means success, 1 means
     * the account already exists, and -1 is set after an error.
     */
    private int registerErrorCode = -1;

    private Handler handler;

    /**
     * Kept so onDestroy can dispose an unfinished registration and stop its main-thread consumer
     * from touching a destroyed activity.
     */
    private Disposable registerDisposable;

    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (registerDisposable != null) {
            registerDisposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * The handler is created before the intent check so onDestroy always has one to clear; its
     * message handling adds nothing to the base class.
     */
    private void initData() {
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


    private void initViews() {
        pageRightText = (TextView) findViewById(R.id.tv_page_right);
        registerButton = (Button) findViewById(R.id.btn_register);
        emailInput = (PaperCommonEditTextView) findViewById(R.id.cet_email);
        passwordInput = (PaperCommonEditTextView) findViewById(R.id.cet_password);

        privacyAgreeText = (TextView) findViewById(R.id.tv_agree_privacy);

        checkLayout = (LinearLayout) findViewById(R.id.ll_check);

    }

    /**
     * 尝试去注册
     */
    private void attemptRegister() {
        String email = emailInput.getInputText().trim();
        String password = passwordInput.getInputText().trim();

        InputMethodUtils.hideSoftInput(this, getWindow().getDecorView());

        if (!VerifyUtils.validateLoginInput(email, password)) {
            return;
        }

        // Beyond the shared login validation, registration rejects emails longer than 255
        // characters and a password equal to the email, each with its own toast.
        if (email.length() > 255) {
            ViewUtils.showToastById(R.string.s_email_length_long);
            return;
        }

        if (email.equals(password)) {
            ViewUtils.showToastById(R.string.email_password_can_not_same);
            return;
        }


        // Loading is shown only when the network check passes, and either subscriber of
        // requestRegister dismisses it.
        if (NetWorkUtils.checkNetworkWithToast(this)) {
            showDefaultLoading(false);
            requestRegister(email, password);
        }
    }


    /**
     * Runs registration on Schedulers.io and delivers the resulting code to the main thread. The
     * map step sends the account, reads the code set by the inner consumers, and on 0 saves the
     * user as logged in before returning the code.
     */
    @SuppressLint("CheckResult")
    private void requestRegister(String tmpEmail, String tmpPassword) {

        registerDisposable = Observable
                .just(1)
                .map(new Function<Integer, Integer>() {
                    @Override
                    public Integer apply(Integer integer) {
                        user = new User();
                        user.setAccountId(tmpEmail);
                        user.setPassword(tmpPassword);

                        String appId = PackageUtils.getPackageName(x.app());

                        // Trampoline schedulers add no thread hop, so the call stays on this io
                        // thread; the check below reads registerErrorCode right after subscribe
                        // returns and relies on a consumer having already set it.
                        ServerManager.getUrlService()
                                .register(appId, user.getAccountId(), user.getPassword(), user.getPhoneModel(), user.getUid())
                                .subscribeOn(Schedulers.trampoline())
                                .observeOn(Schedulers.trampoline())
                                .subscribe(new Consumer<BaseServerResponse>() {
                                    @Override
                                    public void accept(BaseServerResponse baseServerResponse) {
                                        registerErrorCode = baseServerResponse.getErrorCode();
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        throwable.printStackTrace();
                                        registerErrorCode = -1;
                                    }
                                });


                        // On success the password is kept and remember-password is forced on, so
                        // for a type-0 account the login screen prefills both fields next time.
                        if (registerErrorCode == 0) {
                            UserInfo userInfo = new UserInfo();
                            userInfo.setAccountId(user.getAccountId());
                            userInfo.setPassword(user.getPassword());
                            userInfo.setUserName(user.getUserName());
                            userInfo.setUid(user.getUid());
                            userInfo.setType(user.getType());

                            SharedPreferenceService.setLogin(true);
                            SharedPreferenceService.setRememberPassword(true);

                            SharedPreferenceService.setUserInfo(userInfo);
                            // A failure to refresh VIP info is only printed, so the registration
                            // still counts as successful.
                            try {
                                PaintAppUtils.refreshVipInfo();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        return registerErrorCode;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        Log.i("EmailRegisterActivity", "注册返回错误码:" + integer);
                        Log.i("EmailRegisterActivity", "注册理由:" + registerReason);

                        dismissLoading();
                        //返回错误码：0 成功，1 账号已经存在
                        if (integer == 0) {
                            // Uses the same destination rule as the login screen. Reasons 1 to 5
                            // finish with RESULT_OK, which PaperEmailLoginActivity forwards in
                            // onActivityResult for request code 1014.
                            Class targetActivityClass = PaintSettingsActivity.class;
                            if (DeviceUtils.isPaperDevice()) {
                                targetActivityClass = PaperPaintSettingsActivity.class;
                            }

                            if (registerReason == 0) {
                                ActivityUtils.startActivity(PaperEmailRegisterActivity.this, targetActivityClass);
                            } else if (registerReason == 1
                                    || registerReason == 2
                                    || registerReason == 3
                                    || registerReason == 4
                                    || registerReason == 5) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        } else if (integer == 1) {
                            ViewUtils.showToastById(R.string.account_exist);
                        } else {
                            ViewUtils.showToastById(R.string.register_failed);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Exceptions thrown outside the inner call, such as while saving
                        // preferences, end here with the failure toast.
                        throwable.printStackTrace();
                        dismissLoading();
                        ViewUtils.showToastById(R.string.register_failed);
                    }
                });
    }


    @Override
    public void onViewClick(int viewId) {
        // The header's right text closes this screen and returns to the caller without a result.
        if (viewId == R.id.tv_page_right) {
            finish();
        } else if (viewId == R.id.btn_register) {
            attemptRegister();
        }
    }

    private void bindListeners() {
        setClickListeners(pageRightText, registerButton, privacyAgreeText, checkLayout);
    }

    /**
     * 初始化工作
     */
    @Override
    public void init() {
        setTitleResIdWithColor(R.string.sign_up, Color.parseColor("#202020"));
        setBackIcon(R.drawable.ic_page_black_back);

        // initData runs first so registerReason and the handler are ready before any click can
        // arrive.
        initData();
        initViews();
        bindListeners();

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_paper_email_register;
    }
}
