/*
 * Presents the first-run login choices, drives the chosen third-party sign-in, and then opens the
 * main screen. Provider clicks are gated by a policy-agreement toggle. Huawei and phone/email
 * results return through onActivityResult, QQ through the IUiListener callbacks, WeChat through an
 * EventBus message, and Xiaomi through its own listener. Huawei, QQ and Xiaomi identities all
 * funnel into loginWithUnionId, which posts the id to the server on an io thread, stores the
 * returned user, and on failure re-posts itself through loginHandler up to a bounded count.
 * Successful and skipped paths end in finishToMain, which picks the e-ink or normal main activity
 * and finishes this one.
 */
package cn.vellelor.edu.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.WxLoginInfo;
import cn.vellelor.edu.paint.system.PaintApplication;
import cn.vellelor.edu.paint.utils.CommonUtils;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.welrara.baselib.bean.EventBusMsg;
import cn.welrara.baselib.bean.User;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.listener.OnMiLoginListener;
import cn.welrara.baselib.service.HuaweiAuthService;
import cn.welrara.baselib.service.ServerManager;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PackageUtils;
import cn.welrara.baselib.utils.ViewUtils;
import cn.welrara.baselib.utils.XiaoMiPayUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectAuthCredential;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.SignInResult;
import com.huawei.agconnect.auth.WeixinAuthProvider;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.UUID;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.xutils.x;

/**
 * Implements IUiListener so the QQ SDK can deliver its login result to onComplete, onError,
 * onCancel and onWarning on this activity.
 */
public class FirstLoginTipActivity extends PaintBaseActivity implements IUiListener {
    private ImageView backImage;
    private LinearLayout otherLoginLayout;
    private LinearLayout miLoginLayout;
    private LinearLayout hwLoginLayout;
    private LinearLayout wechatLoginLayout;
    private LinearLayout qqLoginLayout;
    private LinearLayout phoneLoginLayout;
    private LinearLayout noLoginLayout;
    /**
     * Starts false and is flipped only by the check image. The Huawei, Xiaomi, QQ and WeChat rows
     * refuse to start while it is false, but phone, email and no-login do not check it.
     */
    private boolean agreedToPolicy;
    private ImageView agreeCheckImage;
    private TextView userAgreementText;//用戶協議
    private TextView privacyPolicyText;//隐私政策

    @Override
    public void init() {
        setTitleResIdWithColor(R.string.login_method, Color.parseColor("#FF202020"));
        // The QQ instance is created here and again in startQqLogin; requestQqUserInfo uses
        // whichever instance the field holds at that moment.
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext(), getPackageName() + ".fileprovider");
        HuaweiAuthService.init(getApplication());
        PaintApplication.getInstance().addActivity(this);
        // Order matters: the handler must exist before any login can retry, and initViews must
        // fill the view fields before registerListeners attaches click listeners to them.
        initHandler();
        initViews();
        registerListeners();
    }

    /**
     * Returns silently when offline. Otherwise it requests an ID token, and the sign-in result
     * comes back to onActivityResult under request code 1015.
     */
    private void startHuaweiLogin() {
        if (!NetWorkUtils.isNetworkConnected(this)){
            return;
        }
        HuaweiIdAuthParams huaweiIdAuthParams =
                new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setIdToken().createParams();
        ActivityUtils.startActivityForResult(this,
                HuaweiIdAuthManager.getService(this, huaweiIdAuthParams).getSignInIntent(), 1015);
    }

    /**
     * Main-looper handler that replays loginWithUnionId when it receives what == 10; it is set
     * only in initHandler.
     */
    private Handler loginHandler;
    /**
     * Counts attempts since the last reset. loginWithUnionId increments it, and onLoginRetry stops
     * retrying once it reaches 3.
     */
    private int retryCount;
    /**
     * unionId, userName and userType hold the last arguments given to loginWithUnionId, so a retry
     * can resend the same identity.
     */
    private String unionId;
    private String userName;
    private int userType;
    /**
     * Written on the io thread from the server's result object when errorCode is 0.
     */
    private User loginUser;
    private Tencent tencent; //QQ实例
    /**
     * accessToken and openId are filled from the QQ onComplete payload and then read by
     * requestQqUserInfo.
     */
    private String accessToken;
    private String openId;
    /**
     * Records the argument of startMiLogin; the Xiaomi success callback reads this field rather
     * than a parameter.
     */
    private int loginType;
    private WxLoginInfo wxLoginInfo;
    /**
     * Holds the post-WeChat VIP refresh; it is disposed before being replaced and in onDestroy.
     */
    private Disposable loginDisposable;
    private Disposable unionLoginDisposable;
    /**
     * Starts at -1 and is overwritten on the io thread with the server's errorCode.
     */
    private int errorCode = -1;

    /**
     * 初始化Handler
     */
    private void initHandler() {
        retryCount = 0;
        // The handler is created only when an intent is present; without it, onLoginRetry's retry
        // branch does nothing.
        if (getIntent() != null) {
            loginHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    // The retry re-reads the unionId, userName and userType fields rather than the
                    // message bundle.
                    int requestCode = msg.what;
                    if (requestCode == 10) {
                        // The network is checked here so an offline retry ends with a failure
                        // toast and a dismissed loading view, instead of the silent return inside
                        // loginWithUnionId.
                        if (!NetWorkUtils.isNetworkConnected(FirstLoginTipActivity.this)) {
                            dismissLoading();
                            ViewUtils.showToastById(R.string.login_failed);
                            return;
                        }
                        loginWithUnionId(unionId, userName, userType);
                    }
                }
            };
        }
    }

    private void registerListeners() {
        // These views are registered so that onViewClick can dispatch on their ids.
        setClickListeners(hwLoginLayout, otherLoginLayout, qqLoginLayout, phoneLoginLayout, miLoginLayout, wechatLoginLayout);
        setClickListeners(userAgreementText, privacyPolicyText, agreeCheckImage);
        setClickListeners(noLoginLayout);
        // Needed for handleEventBusMsg to receive the WeChat result; it is paired with unregister
        // in onDestroy.
        EventBus.getDefault().register(this);
    }

    private void initViews() {
        backImage = findViewById(R.id.iv_page_back);
        // The back arrow is hidden and onBackPressed is empty, so the user can only leave by
        // choosing a login option or the no-login row.
        backImage.setVisibility(View.GONE);
        //华为登录
        hwLoginLayout = findViewById(R.id.layout_hw_login);
        miLoginLayout = findViewById(R.id.layout_mi_login);
        agreeCheckImage = findViewById(R.id.img_agree_check);
        privacyPolicyText = findViewById(R.id.tv_privacy_policy);
        userAgreementText = findViewById(R.id.tv_user_agreement);
        // Hidden rows still exist, so registerListeners can attach listeners to them without null
        // checks.
        if (!CommonUtils.isHuaweiLoginEnabled()) {
            hwLoginLayout.setVisibility(View.GONE);
        }
        if (!CommonUtils.isXiaomiLoginEnabled()) {
            miLoginLayout.setVisibility(View.GONE);
        }
        otherLoginLayout = findViewById(R.id.layout_other_login);
        qqLoginLayout = findViewById(R.id.layout_qq_login);
        phoneLoginLayout = findViewById(R.id.layout_phone_login);
        wechatLoginLayout = findViewById(R.id.layout_wechat_login);
        noLoginLayout = findViewById(R.id.layout_no_login);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_first_login_tip;
    }

    private void startMainActivity() {
        Class<?> targetActivityClass;
        // E-ink devices get PaperPaintMainActivity and all others get PaintMainActivity. finish()
        // follows so this screen leaves the back stack.
        if (DeviceUtils.isPaperDevice()) {
            Log.i("LoginMethodActivity", "当前支持墨水屏");
            targetActivityClass = PaperPaintMainActivity.class;
        } else {
            Log.i("LoginMethodActivity", "当前不支持墨水屏");
            targetActivityClass = PaintMainActivity.class;
        }
        Intent mainIntent = new Intent(this, targetActivityClass);
        ActivityUtils.startActivity(this, mainIntent);
        finish();
    }

    /**
     * 微信登录
     */
    private void startWechatLogin() {
        // Only sends the auth request. The token comes back later as an EventBus message of type 8
        // carrying WxLoginInfo, handled in handleEventBusMsg.
        IWXAPI wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        wxApi.sendReq(req);
    }

    /**
     * 小米账号登录
     */
    private void startMiLogin(int loginType) {
        // Offline, it drops the loading view and stops without a toast.
        if (!NetWorkUtils.isNetworkConnected(this)) {
            dismissLoading();
            return;
        }
        this.loginType = loginType;
        String loginSource;
        String accountId;
        // Type 4 logs in through the SDK with a null account id. Any other type needs a stored
        // UserInfo and returns silently when there is none. The only caller passes 4.
        if (loginType == 4) {
            accountId = null;
            loginSource = "mi_sdk";
        } else {
            UserInfo userInfo = SharedPreferenceService.getUserInfo();
            if (userInfo == null) {
                return;
            }
            accountId = userInfo.getAccountId();
            loginSource = "app";
        }
        XiaoMiPayUtils.miLogin2(this, loginSource, accountId, new OnMiLoginListener() {
            @Override
            public void onLoginSuccess(MiAccountInfo miAccountInfo) {
                // The callback can arrive after the user has left, so UI work is skipped once the
                // activity is finishing or destroyed.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // The SDK's calling thread is not assumed, so UI and login work are moved onto the
                // main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (miAccountInfo != null) {
                            Log.i("LoginMethodActivity", "小米账号登录成功");
                            String miUid = miAccountInfo.getUid();
                            String miName = miAccountInfo.getNickName();
                            Log.i("LoginMethodActivity", "miLogin->uid:" + miUid);
                            Log.i("LoginMethodActivity", "miLogin->userName:" + miName);
                            if (FirstLoginTipActivity.this.loginType == 4) {
                                // The count is reset so a fresh Xiaomi identity gets its own full
                                // set of attempts. For example: reset to 0, then three failures
                                // raise it to 1, 2, 3, and the third failure shows the toast.
                                resetRetryCount();
                                loginWithUnionId(miUid, miName, 4);
                            } else {
                                // A non-type-4 login or a null account info skips the server call
                                // and goes straight to the main screen.
                                onLoginFinished();
                            }
                        } else {
                            Log.i("LoginMethodActivity", "非小米账号登录成功");
                            onLoginFinished();
                        }
                    }
                });
            }

            @Override
            public void onLoginCancel() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        ViewUtils.showToastById(R.string.login_failed);
                    }
                });
            }
        });
    }

    private void onLoginFinished() {
        dismissLoading();
        finishToMain();
    }

    /**
     * Retries while the count is below 3. Because loginWithUnionId increments the count before
     * each request, a reset login makes at most three requests before the failure toast.
     */
    private void onLoginRetry() {
        if (retryCount < 3) {
            if (loginHandler != null) {
                // Any queued retry is cleared first, so at most one retry message is pending at a
                // time.
                loginHandler.removeMessages(10);
                Message msg = Message.obtain();
                msg.what = 10;
                Bundle bundle = new Bundle();
                bundle.putString("union_id", unionId);
                bundle.putString("user_name", userName);
                bundle.putInt("user_type", userType);
                msg.setData(bundle);
                loginHandler.sendMessage(msg);
            }
        } else {
            // The failure toast and dismissal happen only while isAlive() returns true.
            if (!isAlive()) {
                return;
            }
            dismissLoading();
            ViewUtils.showToastById(R.string.login_failed);
        }
    }

    /**
     * The QQ result reaches onComplete, either directly or through onActivityResult with request
     * code 11101, which forwards it to the SDK.
     */
    public void startQqLogin() {
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext(), getPackageName() + ".fileprovider");
        tencent.login(this, "get_user_info", this);
    }

    @SuppressLint("CheckResult")
    public void loginWithUnionId(String id, String userName, int type) {
        if (!NetWorkUtils.isNetworkConnected(this)) {
            return;
        }
        // These values are stored before the request because the io-thread lambda reads the
        // fields, and retries reuse them. The userName parameter shadows the field, hence the
        // qualified access below.
        this.unionId = id;
        this.userName = userName;
        this.userType = type;
        // The count is incremented before the request, so the first call after a reset counts as
        // attempt 1.
        retryCount++;
        // Dismissing first ensures a retry does not stack a second loading view.
        dismissLoading();
        showDefaultLoading(false);
        // just(1) only provides a trigger so the blocking request runs in map on the io scheduler.
        unionLoginDisposable = Observable.just(1).map(new Function<Integer, Integer>() {
            @Override
            public Integer apply(Integer integer) throws Exception {
                // The app's package name is sent as the channel.
                String channel = PackageUtils.getPackageName(x.app());
                ResponseBody responseBody = ServerManager.getUrlService()
                        .loginWithUnionId(unionId, channel, FirstLoginTipActivity.this.userName, userType, DeviceUtils.getDeviceId())
                        .execute().body();
                String body = responseBody.string();
                Gson gson = new Gson();
                JsonObject jsonObject = gson.fromJson(body, JsonObject.class);
                // 0 means success. Any other code is returned and leads to a retry on the main
                // thread.
                errorCode = jsonObject.get("errorCode").getAsInt();
                if (errorCode == 0) {
                    //登录成功
                    JsonObject userResultObject = jsonObject.getAsJsonObject("result");
                    loginUser = new Gson().fromJson(userResultObject, User.class);
                    Log.i("LoginMethodActivity", "loginWithUnionId->mLoginUser:" + loginUser);
                    // Only the password, account id, type, user name and uid are copied into the
                    // persisted UserInfo, and the logged-in flag is set right after.
                    UserInfo userInfo = new UserInfo();
                    userInfo.setPassword(loginUser.getPassword());
                    userInfo.setAccountId(loginUser.getAccountId());
                    userInfo.setType(loginUser.getType());
                    userInfo.setUserName(loginUser.getUserName());
                    userInfo.setUid(loginUser.getUid());
                    SharedPreferenceService.setUserInfo(userInfo);
                    SharedPreferenceService.setLogin(true);
                    // A failed VIP refresh is logged and ignored, so the login still counts as
                    // successful.
                    try {
                        PaintAppUtils.refreshVipInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return errorCode;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) {
                // 0 finishes the login. Any other code goes through onLoginRetry, which either
                // reposts or shows the failure toast.
                if (integer == 0) {//登录成功
                    dismissLoading();
                    onLoginFinished();
                } else {
                    dismissLoading();
                    onLoginRetry();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // Exceptions from the request or JSON parsing are treated like a non-zero code and
                // retried.
                onLoginRetry();
            }
        });
    }

    /**
     * Called before starting a login from a new identity so earlier failures do not use up its
     * attempts.
     */
    public void resetRetryCount() {
        retryCount = 0;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEventBusMsg(EventBusMsg eventBusMsg) {
        if (eventBusMsg == null) {
            return;
        }
        if (eventBusMsg.getMsgType() == 8) {
            wxLoginInfo = (WxLoginInfo) eventBusMsg.getData();
            if (wxLoginInfo == null) return;
            showDefaultLoading(false);
            // The WeChat access token and openid are exchanged for an AGConnect sign-in.
            AGConnectAuthCredential credential = WeixinAuthProvider.credentialWithToken(wxLoginInfo.getAccess_token(), wxLoginInfo.getOpenid());
            AGConnectAuth.getInstance().signIn(credential).addOnSuccessListener(new OnSuccessListener<SignInResult>() {
                @Override
                public void onSuccess(SignInResult signInResult) {
                    // Obtain user information.
                    AGConnectUser user = signInResult.getUser();
                    Log.i("LoginMethodActivity", "微信账号登录成功");
                    Log.i("LoginMethodActivity", "用户ID:" + user.getUid());
                    Log.i("LoginMethodActivity", "用户名:" + user.getDisplayName());
                    Log.i("LoginMethodActivity", "用户头像:" + user.getPhotoUrl());
                    // The WeChat path does not call loginWithUnionId. It stores a locally built
                    // UserInfo with a random password, the AGConnect uid plus a suffix as account
                    // id, type 5, and the WeChat openid as uid.
                    UserInfo userInfo = new UserInfo();
                    userInfo.setPassword(UUID.randomUUID().toString());
                    userInfo.setAccountId(user.getUid() + "@Wechat.com");
                    userInfo.setType(5);
                    userInfo.setUserName(user.getDisplayName());
                    userInfo.setUid(wxLoginInfo.getOpenid());
                    SharedPreferenceService.setUserInfo(userInfo);
                    SharedPreferenceService.setLogin(true);
                    // Any earlier refresh still running is disposed so only one completes into
                    // onLoginFinished.
                    if (loginDisposable != null && !loginDisposable.isDisposed()) {
                        loginDisposable.dispose();
                    }
                    // The VIP refresh runs on io, and both success and error continue to the main
                    // screen, because the user is already stored as logged in.
                    loginDisposable = Observable.just(1).map(new Function<Integer, Integer>() {
                        @Override
                        public Integer apply(@NonNull Integer integer) throws Exception {
                            try {
                                PaintAppUtils.refreshVipInfo();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return 0;
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            onLoginFinished();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            onLoginFinished();
                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    Log.i("LoginMethodActivity", "微信账号登录失败");
                    // The failure listener's thread is not assumed, so the toast and dismissal are
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtils.showToastById(R.string.login_failed);
                            dismissLoading();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.img_agree_check) {
            agreedToPolicy = !agreedToPolicy;
            if (agreedToPolicy) {
                agreeCheckImage.setImageResource(R.drawable.photo_checked);
            } else {
                agreeCheckImage.setImageResource(R.drawable.agree_unchecked_bg);
            }
        } else if (viewId == R.id.tv_user_agreement) {
            ActivityUtils.startActivity(this, UserAgreementActivity.class);
        } else if (viewId == R.id.tv_privacy_policy) {
            ActivityUtils.startActivity(this, PrivacyPolicyActivity.class);
        } else if (viewId == R.id.layout_hw_login) {
            Log.i("LoginMethodActivity", "点击华为登录");
            if (!agreedToPolicy) {
                ViewUtils.showToastById(R.string.agree_privacy_policy_tip);
                return;
            }
            startHuaweiLogin();
        } else if (viewId == R.id.layout_mi_login) {
            Log.i("LoginMethodActivity", "点击小米登录");
            if (!agreedToPolicy) {
                ViewUtils.showToastById(R.string.agree_privacy_policy_tip);
                return;
            }
            // 4 selects the Xiaomi SDK login path in startMiLogin.
            startMiLogin(4);
        } else if (viewId == R.id.layout_qq_login) {
            Log.i("LoginMethodActivity", "QQ登录");
            if (!agreedToPolicy) {
                ViewUtils.showToastById(R.string.agree_privacy_policy_tip);
                return;
            }
            startQqLogin();
        } else if (viewId == R.id.layout_wechat_login) {
            Log.i("LoginMethodActivity", "微信登录");
            if (!agreedToPolicy) {
                ViewUtils.showToastById(R.string.agree_privacy_policy_tip);
                return;
            }
            startWechatLogin();
        } else if (viewId == R.id.layout_phone_login || viewId == R.id.layout_other_login) {
            Log.i("LoginMethodActivity", "手机号登录");
            Intent intent = new Intent();
            if (viewId == R.id.layout_phone_login) {
                intent.setClass(this, PhoneLoginActivity.class);
            } else {
                intent.setClass(this, EmailLoginActivity.class);
            }
            // The result returns under request code 1028, and only RESULT_OK leads on to the main
            // screen.
            intent.putExtra("login_reason", 5);
            ActivityUtils.startActivityForResult(this, intent, 1028);
        } else if (viewId == R.id.layout_no_login) {
            // Skipping login opens the main screen with no stored user set here.
            finishToMain();
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onComplete(Object o) {
        Log.i("LoginMethodActivity", "onComplete->o->className:" + o.getClass().getName());
        JSONObject jsonObject = (JSONObject) o;
        try {
            openId = jsonObject.getString("openid");
            accessToken = jsonObject.getString("access_token");
            requestQqUserInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if (loginDisposable != null && !loginDisposable.isDisposed()) {
            loginDisposable.dispose();
        }
        if (unionLoginDisposable != null && !unionLoginDisposable.isDisposed()) {
            unionLoginDisposable.dispose();
        }
        if (loginHandler != null) {
            loginHandler.removeMessages(10);
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Fetches the QQ nickname using the stored access token and openid, then hands the openid and
     * nickname to loginWithUnionId as type 2 with a fresh retry count.
     */
    private void requestQqUserInfo() {
        runOnUiThread(new Runnable() {
            @SuppressLint("CheckResult")
            @Override
            public void run() {
                dismissLoading();
                showDefaultLoading(true);
                // tencent.request is a blocking network call, so it runs in map on the io
                // scheduler.
                Observable.just(1).map(new Function<Integer, JSONObject>() {
                    @Override
                    public JSONObject apply(Integer integer) throws Exception {
                        Bundle bundle = new Bundle();
                        bundle.putString("oauth_consumer_key", "YOUR_QQ_APP_ID");
                        bundle.putString("access_token", accessToken);
                        bundle.putString("openid", openId);
                        JSONObject resultObject = tencent.request("https://graph.qq.com/user/get_user_info", bundle, "GET");
                        return resultObject;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject resultObject) throws Exception {
                        dismissLoading();
                        Log.i("LoginMethodActivity", "requestQQUserInfo->resultObject:" + resultObject);
                        // A response without a nickname throws here, which sends the error to the
                        // subscribe error consumer rather than the retry path.
                        String nickName = resultObject.getString("nickname");
                        resetRetryCount();
                        loginWithUnionId(openId, nickName, 2);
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
        });
    }

    private void finishToMain() {
        // Posting to the UI thread lets io or SDK callbacks call this method directly.
        runOnUiThread(() -> startMainActivity());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("LoginMethodActivity", "onActivityResult->requestCode:" + requestCode);
        // The QQ request code is forwarded to the SDK before the resultCode check, so non-OK
        // results also reach the listener.
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, this);
            return;
        }
        // Non-OK results for 1015 and 1028 are ignored, leaving the user on this screen.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1028) {
                finishToMain();
            } else if (requestCode == 1015) {
                Log.i("LoginMethodActivity", "华为账号登录成功");
                // 登录成功的处理
                Task<AuthHuaweiId> authHuaweiIdTask = HuaweiIdAuthManager.parseAuthResultFromIntent(data);
                // On failure, only the status code is logged; the exception is assumed to be an
                // ApiException.
                if (authHuaweiIdTask.isSuccessful()) {
                    AuthHuaweiId huaweiAccount = authHuaweiIdTask.getResult();
                    String id = huaweiAccount.getOpenId();
                    String userName = huaweiAccount.getDisplayName();
                    Log.i("LoginMethodActivity", "onActivityResult->id:" + id);
                    Log.i("LoginMethodActivity", "onActivityResult->userName:" + userName);
                    // The count is reset so this Huawei identity gets its own three attempts,
                    // logged in as type 1.
                    retryCount = 0;
                    loginWithUnionId(id, userName, 1);
                } else {
                    Log.e("LoginMethodActivity", "sign in failed : " + ((ApiException) authHuaweiIdTask.getException()).getStatusCode());
                }
            }
        }
    }

    @Override
    public void onError(UiError uiError) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onWarning(int i) {
    }
}
