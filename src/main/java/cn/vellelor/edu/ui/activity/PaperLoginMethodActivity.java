/*
 * Offers several sign-in routes and turns each third-party identity into a stored app login. A tap
 * is dispatched by onViewClick. Huawei ID results come back through onActivityResult. QQ results
 * come through the IUiListener callbacks and then requestQqUserInfo. Xiaomi results come through
 * an OnMiLoginListener. All three end in loginWithUnionId, which calls the server on an io thread,
 * saves a UserInfo through SharedPreferenceService and, on failure, retries through messageHandler
 * until retryCount reaches MAX_RETRY_COUNT. WeChat arrives as an EventBus message and signs in
 * through AGConnectAuth without the server call. init must run first, because it builds the
 * handler, finds the views and registers for clicks and EventBus; onDestroy undoes this.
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
import android.widget.LinearLayout;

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
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;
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

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as its own QQ IUiListener, so tencent.login and Tencent.onActivityResultData report back to
 * onComplete, onError, onCancel and onWarning on this instance.
 */
public class PaperLoginMethodActivity extends PaintBaseActivity implements IUiListener {

    private static final String TAG = "LoginMethodActivity";
    /**
     * Caps the server attempts for one login. Callers reset retryCount to 0, and each
     * loginWithUnionId call adds 1 before its request. The first failure leaves 1 < 3 and retries,
     * the second leaves 2 < 3 and retries, and the third fails with 3, which shows the toast. That
     * makes three requests in all.
     */
    private static final int MAX_RETRY_COUNT = 3;
    private static final int LOGIN_SUCCESS = 0;
    /**
     * The only message `what` that messageHandler acts on; both retryLogin and onDestroy clear
     * pending messages of this kind.
     */
    private static final int MESSAGE_WHAT_RETRY_LOGIN = 10;
    private LinearLayout hwLoginLayout;
    private LinearLayout otherLoginLayout;
    private LinearLayout qqLoginLayout;
    private LinearLayout phoneLoginLayout;
    private LinearLayout miLoginLayout;
    private LinearLayout wechatLoginLayout;
    private Tencent tencent;
    /**
     * openId and accessToken are filled by onComplete and read by requestQqUserInfo, which runs
     * later on a worker thread, so they must be set before that call.
     */
    private String openId;
    private String accessToken;
    /**
     * unionId, userName and userType hold the arguments of the latest loginWithUnionId call. The
     * io-thread request and the retry handler read them back from here, so a retry repeats the
     * same identity.
     */
    private String unionId;
    private String userName;
    private User loginUser;
    /**
     * Starts at -1 and is overwritten on the io thread with the server's errorCode; only
     * LOGIN_SUCCESS (0) counts as logged in.
     */
    private int errorCode = -1;
    private int userType;
    /**
     * Read from the launching intent in initMessageHandler, with 0 when the extra is missing. It
     * is passed on to the phone and email screens and picks their request code in onViewClick.
     */
    private int loginReason = 0;
    private int retryCount;
    private Handler messageHandler;
    private WxLoginInfo wxLoginInfo;
    private Disposable disposable;
    private Disposable unionLoginDisposable;
    /**
     * Remembers the type passed to startMiLogin so that the asynchronous Xiaomi callback can tell
     * a Xiaomi-button login (4) from linking an existing app account.
     */
    private int loginType;

    /**
     * Public so that the login callbacks can start a fresh run of three attempts before calling
     * loginWithUnionId.
     */
    public void resetRetryCount() {
        retryCount = 0;
    }

    /**
     * Launches the Huawei ID sign-in screen with an ID-token request. The result comes back to
     * onActivityResult under request code 1015. Without a network it returns quietly, and no
     * loading indicator has been shown yet.
     */
    private void startHuaweiLogin() {
        if (!NetWorkUtils.isNetworkAvailable(this)) {
            return;
        }
        HuaweiIdAuthParams authParams = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .setIdToken()
                .createParams();
        HuaweiIdAuthService service = HuaweiIdAuthManager.getService(this, authParams);
        ActivityUtils.startActivityForResult(this, service.getSignInIntent(), 1015);
    }

    /**
     * Builds a main-looper handler so that retries run loginWithUnionId on the UI thread, where it
     * may show and dismiss the loading dialog. Returns before creating the handler when there is
     * no launching intent, and retryLogin then skips retries because messageHandler stays null.
     */
    private void initMessageHandler() {
        final Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        retryCount = 0;
        loginReason = intent.getIntExtra("login_reason", 0);
        messageHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(@NonNull Message msg) {
                // A retry reads the unionId, userName and userType fields, not the message data,
                // and it does not reset retryCount, so it counts toward MAX_RETRY_COUNT.
                if (msg.what == MESSAGE_WHAT_RETRY_LOGIN) {
                    // Checks the network before the retry, because loginWithUnionId would return
                    // early and leave the loading dialog on screen with no message.
                    if (!NetWorkUtils.isNetworkAvailable(PaperLoginMethodActivity.this)) {
                        dismissLoading();
                        ViewUtils.showToast(R.string.login_failed);
                        return;
                    }
                    loginWithUnionId(unionId, userName, userType);
                }
            }
        };
    }

    private void registerListeners() {
        setClickListeners(hwLoginLayout, otherLoginLayout, qqLoginLayout,
                phoneLoginLayout, miLoginLayout, wechatLoginLayout);
        // Registers this activity with EventBus so that handleEventBusMsg receives the WeChat
        // result; onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    private void findViews() {
        hwLoginLayout = findViewById(R.id.layout_hw_login);
        miLoginLayout = findViewById(R.id.layout_mi_login);
        // The Huawei and Xiaomi entries are hidden when disabled, but they still receive click
        // listeners in registerListeners. A GONE view cannot be tapped, though.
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
    }

    /**
     * Sends an authorization request to the WeChat app and returns. The outcome is not delivered
     * here; it reaches handleEventBusMsg as an EventBus message of type 8.
     */
    private void startWechatLogin() {
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        api.sendReq(req);
    }

    /**
     * Runs the Xiaomi login in two modes. Type 4, from the Xiaomi button, uses the "mi_sdk"
     * account type and then logs in to the server with the Xiaomi uid. Any other type uses the
     * "app" account type with the accountId already saved in SharedPreferenceService, so a login
     * finished through another route can be tied to the Xiaomi SDK. Without saved user info that
     * mode stops before calling the SDK.
     */
    private void startMiLogin(final int type) {
        if (!NetWorkUtils.isNetworkAvailable(this)) {
            dismissLoading();
            return;
        }
        loginType = type;
        String accountType;
        String accountId = null;
        if (type == 4) {
            accountType = "mi_sdk";
        } else {
            UserInfo userInfo = SharedPreferenceService.getUserInfo();
            if (userInfo == null) {
                return;
            }
            accountType = "app";
            accountId = userInfo.getAccountId();
        }
        XiaoMiPayUtils.miLogin2(this, accountType, accountId, new OnMiLoginListener() {

            @Override
            public void onLoginSuccess(final MiAccountInfo accountInfo) {
                // The listener may fire after the screen is closing, so results for a finishing or
                // destroyed activity are dropped.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Posts to the UI thread because loginWithUnionId and finishWithSuccess both touch
                // the loading dialog and the activity result.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (accountInfo != null) {
                            Log.i(TAG, "小米账号登录成功");
                            String uid = accountInfo.getUid();
                            String userName = accountInfo.getNickName();
                            Log.i(TAG, "miLogin->uid:" + uid);
                            Log.i(TAG, "miLogin->userName:" + userName);
                            // Reads the field rather than the parameter: type 4 logs in to the
                            // server as user type 4, and an "app" linking run just finishes
                            // because the server login already happened.
                            if (loginType == 4) {
                                resetRetryCount();
                                loginWithUnionId(uid, userName, 4);
                            } else {
                                finishWithSuccess();
                            }
                        } else {
                            Log.i(TAG, "非小米账号登录成功");
                            finishWithSuccess();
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
                        ViewUtils.showToast(R.string.login_failed);
                    }
                });
            }
        });
    }

    /**
     * The single exit for a successful login: it reports RESULT_OK to the caller and closes this
     * screen.
     */
    private void finishWithSuccess() {
        dismissLoading();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Schedules one more attempt while retryCount is below MAX_RETRY_COUNT, otherwise gives up
     * with a toast. Sending the message through the handler, rather than calling loginWithUnionId
     * directly, puts the retry at the end of the main queue. removeMessages first makes sure that
     * at most one retry is pending.
     */
    private void retryLogin() {
        if (retryCount < MAX_RETRY_COUNT) {
            if (messageHandler != null) {
                messageHandler.removeMessages(MESSAGE_WHAT_RETRY_LOGIN);
                Message message = Message.obtain();
                message.what = MESSAGE_WHAT_RETRY_LOGIN;
                Bundle bundle = new Bundle();
                bundle.putString("union_id", unionId);
                bundle.putString("user_name", userName);
                bundle.putInt("user_type", userType);
                message.setData(bundle);
                messageHandler.sendMessage(message);
            }
        } else {
            // After the last attempt, the toast and dismissal are skipped if the activity is no
            // longer alive.
            if (!isAlive()){
                return;
            }
            dismissLoading();
            ViewUtils.showToast(R.string.login_failed);
        }
    }

    /**
     * Starts the QQ authorization UI. The result comes back through onActivityResult to
     * Tencent.onActivityResultData and then to onComplete on this instance.
     */
    public void startQqLogin() {
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext(), getPackageName() + ".fileprovider");
        tencent.login(PaperLoginMethodActivity.this, "get_user_info", this);
    }

    @SuppressLint("CheckResult")
    public void loginWithUnionId(final String unionId, final String userName, final int userType) {
        if (!NetWorkUtils.isNetworkAvailable(this)) {
            return;
        }
        this.unionId = unionId;
        this.userName = userName;
        this.userType = userType;
        retryCount++;

        // Dismisses any earlier dialog before showing a new one, so that nested flows such as QQ,
        // then server login, then Xiaomi linking never stack dialogs.
        dismissLoading();
        showDefaultLoading(false);
        // Each call replaces unionLoginDisposable; onDestroy disposes only the latest stream.
        unionLoginDisposable = Observable.just(1)
                .map(new Function<Integer, Integer>() {

                    @Override
                    public Integer apply(Integer integer) throws Exception {
                        // The value sent as the version argument comes from
                        // PackageUtils.getPackageName.
                        String versionCode = PackageUtils.getPackageName(x.app());
                        Call<ResponseBody> responseBodyCall = ServerManager.getUrlService().loginWithUnionId(
                                PaperLoginMethodActivity.this.unionId, versionCode, PaperLoginMethodActivity.this.userName,
                                PaperLoginMethodActivity.this.userType, DeviceUtils.getDeviceId());
                        Response<ResponseBody> bodyResponse = responseBodyCall.execute();
                        // A missing body or a missing errorCode throws here. The exception reaches
                        // the error consumer below and counts as one failed attempt.
                        String body = bodyResponse.body().string();
                        JsonObject bodyObject = new Gson().fromJson(body, JsonObject.class);
                        errorCode = bodyObject.get("errorCode").getAsInt();
                        if (errorCode == LOGIN_SUCCESS) {
                            // On success the "result" object is mapped to User, and its
                            // credentials are saved as the current UserInfo before the UI thread
                            // sees the result, so the caller finds the login already stored.
                            JsonObject statusObject = bodyObject.getAsJsonObject("result");
                            loginUser = new Gson().fromJson(statusObject, User.class);
                            Log.i(TAG, "loginWithUnionId->mLoginUser:" + loginUser);
                            UserInfo userInfo = new UserInfo();
                            userInfo.setPassword(loginUser.getPassword());
                            userInfo.setAccountId(loginUser.getAccountId());
                            userInfo.setType(loginUser.getType());
                            userInfo.setUserName(loginUser.getUserName());
                            userInfo.setUid(loginUser.getUid());
                            SharedPreferenceService.setUserInfo(userInfo);
                            SharedPreferenceService.setLogin(true);
                            // A VIP refresh failure is only printed, so it cannot turn a
                            // successful login into a retry.
                            try {
                                PaintAppUtils.refreshVipInfo();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return errorCode;
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {

                    @Override
                    public void accept(Integer integer) {
                        if (integer == LOGIN_SUCCESS) {
                            // Huawei (1) and Xiaomi (4) logins finish at once. Other types, such
                            // as QQ (2), go through startMiLogin with that type on Xiaomi devices,
                            // which uses the "app" mode with the account just saved.
                            if (PaperLoginMethodActivity.this.userType == 1 || PaperLoginMethodActivity.this.userType == 4) {
                                dismissLoading();
                                finishWithSuccess();
                            } else {
                                if (DeviceUtils.isXiaomiDevice()) {
                                    startMiLogin(PaperLoginMethodActivity.this.userType);
                                } else {
                                    dismissLoading();
                                    finishWithSuccess();
                                }
                            }
                        } else {
                            // A non-zero server errorCode is handled like a network error: the
                            // dialog is dismissed and retryLogin decides whether to try again.
                            dismissLoading();
                            retryLogin();
                        }
                    }
                }, new Consumer<Throwable>() {

                    @Override
                    public void accept(Throwable throwable) {
                        retryLogin();
                    }
                });
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.iv_back) {
            onBackPressed();
        } else if (viewId == R.id.layout_hw_login) {
            Log.i(TAG, "点击华为登录");
            startHuaweiLogin();
        } else if (viewId == R.id.layout_mi_login) {
            Log.i(TAG, "点击小米登录");
            startMiLogin(4);
        } else if (viewId == R.id.layout_qq_login) {
            Log.i(TAG, "QQ登录");
            startQqLogin();
        } else if (viewId == R.id.layout_wechat_login) {
            Log.i(TAG, "微信登录");
            startWechatLogin();
        } else if (viewId == R.id.layout_phone_login || viewId == R.id.layout_other_login) {
            Log.i(TAG, "手机号登录");
            Intent intent = new Intent();
            if (viewId == R.id.layout_phone_login) {
                intent.setClass(PaperLoginMethodActivity.this, PaperPhoneLoginActivity.class);
            } else {
                intent.setClass(PaperLoginMethodActivity.this, PaperEmailLoginActivity.class);
            }
            intent.putExtra("login_reason", loginReason);
            if (loginReason == 0) {
                ActivityUtils.startActivityForResult(this, intent, 1013);
            } else if (loginReason == 1) {
                ActivityUtils.startActivityForResult(this, intent, 1012);
            } else if (loginReason == 2) {
                ActivityUtils.startActivityForResult(this, intent, 1017);
            } else if (loginReason == 3) {
                ActivityUtils.startActivityForResult(this, intent, 1019);
            } else if (loginReason == 4) {
                ActivityUtils.startActivityForResult(this, intent, 1024);
            } else if (loginReason == 5) {
                ActivityUtils.startActivityForResult(this, intent, 1028);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEventBusMsg(EventBusMsg msg) {
        if (msg == null) {
            return;
        }
        int msgType = msg.getMsgType();
        if (msgType == 8) {
            wxLoginInfo = (WxLoginInfo) msg.getData();
            if (wxLoginInfo == null) {
                return;
            }
            showDefaultLoading(false);
            AGConnectAuthCredential credential = WeixinAuthProvider.credentialWithToken(wxLoginInfo.getAccess_token(), wxLoginInfo.getOpenid());
            AGConnectAuth.getInstance().signIn(credential)
                    .addOnSuccessListener(new OnSuccessListener<SignInResult>() {
                        @Override
                        public void onSuccess(SignInResult signInResult) {
                            AGConnectUser user = signInResult.getUser();
                            Log.i(TAG, "微信账号登录成功");
                            Log.i(TAG, "用户ID:" + user.getUid());
                            Log.i(TAG, "用户名:" + user.getDisplayName());
                            Log.i(TAG, "用户头像:" + user.getPhotoUrl());
                            UserInfo userInfo = new UserInfo();
                            // A WeChat user has no server-issued password, so a random UUID is
                            // stored; accountId joins the AGConnect uid and "@Wechat.com", and
                            // type 5 marks the WeChat route.
                            userInfo.setPassword(UUID.randomUUID().toString());
                            userInfo.setAccountId(user.getUid() + "@Wechat.com");
                            userInfo.setType(5);
                            userInfo.setUserName(user.getDisplayName());
                            userInfo.setUid(wxLoginInfo.getOpenid());
                            SharedPreferenceService.setUserInfo(userInfo);
                            SharedPreferenceService.setLogin(true);
                            // Disposes a refresh still running from an earlier WeChat message, so
                            // that only one stream can call finishWithSuccess.
                            if (disposable != null && !disposable.isDisposed()) {
                                disposable.dispose();
                            }
                            disposable = Observable.just(1)
                                    .map(new Function<Integer, Integer>() {

                                        @Override
                                        public Integer apply(@NonNull Integer integer) throws Exception {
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
                                        public void accept(Integer integer) throws Exception {
                                            finishWithSuccess();
                                        }
                                    }, new Consumer<Throwable>() {

                                        @Override
                                        public void accept(Throwable throwable) throws Exception {
                                            finishWithSuccess();
                                        }
                                    });
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(final Exception e) {
                    Log.i(TAG, "微信账号登录失败");
                    // Posts to the UI thread before showing the toast, since the failure
                    // listener's thread is not set here.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ViewUtils.showToast(R.string.login_failed);
                            dismissLoading();
                        }
                    });
                }
            });
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_paper_login_method;
    }

    @Override
    public void init() {
        setTitleResIdWithColor(R.string.login_method, Color.parseColor("#FF202020"));
        setBackIcon(R.drawable.ic_page_black_back);
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext(), getPackageName() + ".fileprovider");
        HuaweiAuthService.init(getApplication());
        PaintApplication.getInstance().addActivity(this);
        initMessageHandler();
        findViews();
        registerListeners();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult->requestCode:" + requestCode);
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, this);
            return;
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == 1012
                    || requestCode == 1017
                    || requestCode == 1019
                    || requestCode == 1024
                    || requestCode == 1028) {
                if (loginReason == 1 || loginReason == 2 || loginReason == 3 || loginReason == 4 || loginReason == 5) {
                    // On Xiaomi devices a login finished on the phone or email screen is also
                    // passed through startMiLogin(0), the "app" mode, before the screen closes;
                    // elsewhere it closes at once.
                    if (DeviceUtils.isXiaomiDevice()) {
                        startMiLogin(0);
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            } else if (requestCode == 1015) {
                Log.i(TAG, "华为账号登录成功");
                Task<AuthHuaweiId> authHuaweiIdTask = HuaweiIdAuthManager.parseAuthResultFromIntent(data);
                // The Huawei openId becomes the union id, with user type 1. retryCount is reset so
                // that this login gets its full three attempts.
                if (authHuaweiIdTask.isSuccessful()) {
                    AuthHuaweiId huaweiAccount = authHuaweiIdTask.getResult();
                    Log.i(TAG, "idToken received:" + (huaweiAccount.getIdToken() != null));
                    String unionId = huaweiAccount.getOpenId();
                    String userName = huaweiAccount.getDisplayName();
                    Log.i(TAG, "onActivityResult->id:" + unionId);
                    Log.i(TAG, "onActivityResult->userName:" + userName);
                    retryCount = 0;
                    loginWithUnionId(unionId, userName, 1);
                } else {
                    Log.e(TAG, "sign in failed : " + ((ApiException) authHuaweiIdTask.getException()).getStatusCode());
                }
            }
        }
    }

    @Override
    public void onComplete(Object responseObject) {
        Log.i(TAG, "onComplete");
        Log.i(TAG, "onComplete->o->className:" + responseObject.getClass().getName());
        final JSONObject resultObject = (JSONObject) responseObject;
        try {
            openId = resultObject.getString("openid");
            accessToken = resultObject.getString("access_token");
            requestQqUserInfo();
        } catch (Exception e) {
            e.printStackTrace();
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

    @Override
    protected void onDestroy() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        if (unionLoginDisposable != null && !unionLoginDisposable.isDisposed()) {
            unionLoginDisposable.dispose();
        }
        if (messageHandler != null) {
            messageHandler.removeMessages(MESSAGE_WHAT_RETRY_LOGIN);
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Fetches the QQ nickname with the openId and accessToken saved by onComplete. It hops to the
     * UI thread for the dialog, runs the blocking tencent.request on Schedulers.io(), and then
     * starts the server login as user type 2 with openId as the union id and a fresh retry count.
     */
    private void requestQqUserInfo() {
        runOnUiThread(new Runnable() {

            @SuppressLint("CheckResult")
            @Override
            public void run() {
                dismissLoading();
                showDefaultLoading(true);
                Observable.just(1)
                        .map(new Function<Integer, JSONObject>() {

                            @Override
                            public JSONObject apply(Integer integer) throws Exception {
                                Bundle bundle = new Bundle();
                                bundle.putString("oauth_consumer_key", "YOUR_QQ_APP_ID");
                                bundle.putString("access_token", accessToken);
                                bundle.putString("openid", openId);
                                return tencent.request("https://graph.qq.com/user/get_user_info", bundle, "GET");
                            }
                        }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<JSONObject>() {

                            @Override
                            public void accept(JSONObject resultObject) throws Exception {
                                dismissLoading();
                                Log.i(TAG, "requestQQUserInfo->resultObject:" + resultObject);
                                // getString throws when "nickname" is missing; the exception from
                                // accept is not caught here, so the server login does not start.
                                String userName = resultObject.getString("nickname");

                                resetRetryCount();

                                loginWithUnionId(openId, userName, 2);
                            }
                        }, new Consumer<Throwable>() {

                            // A failed user info request shows the failure toast and does not
                            // retry.
                            @Override
                            public void accept(Throwable throwable) {
                                throwable.printStackTrace();

                                dismissLoading();
                                ViewUtils.showToast(R.string.login_failed);
                            }
                        });
            }
        });
    }

}
