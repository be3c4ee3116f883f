/*
 * Collects an email and password, checks them locally, registers the account with the server and,
 * on success, stores the login and moves on. attemptRegister runs the local checks and shows a
 * loading state, then doRegister runs the request on an io thread, waits there for the server's
 * answer, and handles the result code on the main thread. The register_reason extra, read during
 * init, decides whether success opens the settings screen or returns RESULT_OK to the caller. The
 * running subscription is kept in a field so onDestroy can dispose it.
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
import cn.welrara.baselib.utils.InputMethodUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PackageUtils;
import cn.welrara.baselib.utils.VerifyUtils;
import cn.welrara.baselib.utils.ViewUtils;
import cn.welrara.baselib.view.CommonEditTextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.xutils.x;

public class EmailRegisterActivity extends PaintBaseActivity {

    private TextView rightText;

    private Button registerButton;

    private CommonEditTextView emailInput;

    private CommonEditTextView passwordInput;

    private TextView privacyText;

    private LinearLayout checkLayout;

    /**
     * Read from the register_reason extra. After a successful registration, 0 opens the settings
     * screen, 1 to 4 set RESULT_OK and finish, and any other value leaves the screen open.
     */
    private int registerReason = 0;

    /**
     * Built in doRegister's map step on the io thread and read there to fill the UserInfo that is
     * saved.
     */
    private User registerUser;

    /**
     * Server error code of the latest attempt, written by the blocking subscription, or -1 when
     * the request throws. 0 is treated as success and 1 as an existing account.
     */
    private int resultCode = -1;

    private Handler handler;

    /**
     * Each call to doRegister replaces this, so only the most recent chain is disposed in
     * onDestroy.
     */
    private Disposable registerDisposable;

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.tv_page_right) {
            finish();
        } else if (viewId == R.id.btn_register) {
            attemptRegister();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_email_register;
    }

    @Override
    public void init() {
        // findViews must run before setClickListeners, which registers the views it fills.
        // initHandlerAndReason sets registerReason before any click can read it.
        setTitleResIdWithColor(R.string.sign_up,Color.parseColor("#202020"));
        setBackIcon(R.drawable.ic_page_black_back);
        initHandlerAndReason();
        findViews();
        setClickListeners();
    }


    private void initHandlerAndReason() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
        Intent intent = getIntent();
        // With no intent, registerReason stays 0, which routes a successful registration to the
        // settings screen.
        if (intent == null) {
            return;
        }
        registerReason = intent.getIntExtra("register_reason", 0);
    }

    private void setClickListeners() {
        setClickListeners(rightText, registerButton, privacyText, checkLayout);
    }

    private void findViews() {
        rightText = findViewById(R.id.tv_page_right);
        registerButton = findViewById(R.id.btn_register);
        emailInput = findViewById(R.id.cet_email);
        passwordInput = findViewById(R.id.cet_password);
        privacyText = findViewById(R.id.tv_agree_privacy);
        checkLayout = findViewById(R.id.ll_check);
    }

    /**
     * Both fields are trimmed first, so surrounding spaces neither count toward the 255-character
     * limit nor stop an email from matching an identical password. The keyboard is hidden even
     * when a check then fails. Checks run in order: the shared login rule, then length (a
     * 256-character email is refused, 255 passes), then email equal to password. Only when all of
     * them pass and the network is up is anything sent.
     */
    private void attemptRegister() {
        final String accountId = emailInput.getInputText().trim();
        final String password = passwordInput.getInputText().trim();
        InputMethodUtils.hideSoftInput(this, this.getWindow().getDecorView());
        if (!VerifyUtils.validateLoginInput(accountId, password)) {
            return;
        }
        if (accountId.length() > 255) {
            ViewUtils.showToastById(R.string.s_email_length_long);
            return;
        }

        if (accountId.equals(password)) {
            ViewUtils.showToastById(R.string.email_password_can_not_same);
            return;
        }

        // When offline, checkNetworkWithToast shows its own message, so no loading is shown and no
        // request is made.
        boolean netOk = NetWorkUtils.checkNetworkWithToast(this);
        if (netOk) {
            // This loading indicator is dismissed in both the result consumer and the error
            // consumer of doRegister.
            showDefaultLoading(false);
            doRegister(accountId,password);
        }
    }


    @SuppressLint("CheckResult")
    private void doRegister( final String accountId, final String password) {
        // just(1) only starts the chain. The value is ignored, and the map step does all of the
        // work off the main thread.
        registerDisposable = Observable.just(1).map(new Function<Integer, Integer>() {
            @Override
            public Integer apply(Integer o) {
                registerUser = new User();
                registerUser.setAccountId(accountId);
                registerUser.setPassword(password);
                // Only the account id and password are set on the new User. Phone model and uid
                // are sent as that fresh User returns them.
                Observable<BaseServerResponse> observable = ServerManager.getUrlService().register(PackageUtils.getPackageName(x.app()),
                        registerUser.getAccountId(),
                        registerUser.getPassword(),
                        registerUser.getPhoneModel(),registerUser.getUid());
                // Waits for the server response so that resultCode is set before it is read below
                observable.subscribeOn(Schedulers.trampoline()).observeOn(Schedulers.trampoline()).blockingSubscribe(new Consumer<BaseServerResponse>() {
                    @Override
                    public void accept(BaseServerResponse value) {
                        resultCode = value.getErrorCode();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        // Setting -1 here sends the result to the register_failed branch below,
                        // because request errors are absorbed instead of reaching the outer error
                        // consumer.
                        resultCode = -1;
                    }
                });
                // On success, the account details go to SharedPreferenceService with the login and
                // remember-password flags set to true. A failing refreshVipInfo is only logged and
                // does not turn the success into a failure.
                if (resultCode == 0) {
                    UserInfo info = new UserInfo();
                    info.setAccountId(registerUser.getAccountId());
                    info.setPassword(registerUser.getPassword());
                    info.setUserName(registerUser.getUserName());
                    info.setUid(registerUser.getUid());
                    info.setType(registerUser.getType());
                    SharedPreferenceService.setLogin(true);
                    SharedPreferenceService.setRememberPassword(true);
                    SharedPreferenceService.setUserInfo(info);
                    try {
                        PaintAppUtils.refreshVipInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return resultCode;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer result) {
                Log.i("EmailRegisterActivity","注册返回错误码:"+result);
                Log.i("EmailRegisterActivity","注册理由:"+registerReason);
                dismissLoading();
                // Example: result 0 with reason 2 sets RESULT_OK and finishes. Result 0 with
                // reason 0 opens PaintSettingsActivity without finishing this screen. Result 1
                // shows the account-exists toast, and any other code, such as -1, shows
                // register_failed.
                if (result == 0) {
                    if (registerReason == 0) {
                        ActivityUtils.startActivity(EmailRegisterActivity.this,PaintSettingsActivity.class);
                    } else if (registerReason == 1
                    || registerReason == 2
                    || registerReason == 3
                    || registerReason == 4) {
                        setResult(RESULT_OK);
                        finish();
                    }
                } else if (result == 1) {
                    ViewUtils.showToastById(R.string.account_exist);
                } else {
                    ViewUtils.showToastById(R.string.register_failed);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable thr){
                thr.printStackTrace();
                dismissLoading();
                ViewUtils.showToastById(R.string.register_failed);
            }
        });
    }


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
}
