/*
 * Offers a screen of sign-in choices (Huawei and Xiaomi rows shown only on matching devices, plus
 * QQ, WeChat, phone and email) and closes with RESULT_OK once a user is stored as logged in. QQ,
 * Huawei and Xiaomi sign-ins each yield an id and nickname that loginWithUnionId sends to the app
 * server on an IO thread. A success saves a UserInfo, refreshes VIP data and, on a Xiaomi device,
 * may chain a Xiaomi account link through miLogin. Failed server answers are retried through
 * retryHandler, with the attempt count and identity kept in fields between attempts. WeChat
 * results arrive as an EventBus message and are signed in through AGConnect instead, while phone
 * and email login run in child activities whose results return through onActivityResult.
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
 * The activity is itself the IUiListener given to the QQ SDK, so onComplete, onError and onCancel
 * here receive the QQ login outcome that onActivityResult forwards.
 */
public class LoginMethodActivity extends PaintBaseActivity implements IUiListener {

    private static final String TAG = "LoginMethodActivity";
    /**
     * 用户登录后返回的用户信息
     */
    private User mLoginUser;

    private LinearLayout hwLoginLayout;
    private LinearLayout miLoginLayout;
    private LinearLayout otherLoginLayout;
    private LinearLayout qqLoginLayout;
    private LinearLayout wechatLoginLayout;
    private LinearLayout phoneLoginLayout;

    /**
     * Mode of the last miLogin call: 4 means a standalone Xiaomi login, and any other value links
     * the stored app account. The asynchronous success callback reads this field, not its own
     * argument.
     */
    private int loginType;
    /**
     * QQ SDK instance; created in init and again on every startQqLogin, and used from an IO thread
     * in requestQqUserInfo.
     */
    private Tencent tencent;
    /**
     * Taken from the launching intent's login_reason extra, default 0. It picks the request code
     * for phone and email login and decides whether their result starts a Xiaomi link.
     */
    private int loginReason = 0;
    /**
     * Subscription for the VIP refresh after a WeChat sign-in; disposed before a new one starts
     * and in onDestroy.
     */
    private Disposable disposable;
    /**
     * Subscription of the latest server login attempt; overwritten on each attempt and disposed in
     * onDestroy.
     */
    private Disposable unionLoginDisposable;

    /**
     * Last error code from the server reply, written on the IO thread; 0 means success, and the
     * same value is handed to the main-thread subscriber.
     */
    private int errorCode = -1;

    /**
     * Set by onComplete from the QQ login JSON and read by requestQqUserInfo, which sends openId
     * as the union id with type 2.
     */
    private String openId;
    private String accessToken;

    /**
     * Latest WeChat authorization from the type 8 EventBus message, kept in a field so the sign-in
     * success callback can read its openid.
     */
    private WxLoginInfo wxLoginInfo;

    @Override
    public int getLayoutId() {
        return R.layout.activity_login_method;
    }

    /**
     * Must run before any login attempt because retryHandler is created only here. With no intent
     * it returns early, retryHandler stays null, and retryLoginWithUnionId then posts no retry.
     */
    private void initIntentAndHandler() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        retryCount = 0;
        loginReason = intent.getIntExtra("login_reason", 0);

        // Bound to the main looper so retries run on the UI thread. Message 10 repeats the server
        // login with the fields saved by the previous attempt, not with the Bundle attached to the
        // message.
        retryHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == 10) {
                    // Without a network the retry chain stops here with a toast, because
                    // loginWithUnionId would otherwise return without clearing the loading dialog.
                    if (!NetWorkUtils.isNetworkConnected(LoginMethodActivity.this)) {
                        dismissLoading();
                        ViewUtils.showToastById(R.string.login_failed);
                        return;
                    }
                    loginWithUnionId(unionId, userName, userType);
                }
            }
        };
    }

    /**
     * Attaches click handling to the six login rows and registers for EventBus so the WeChat
     * result reaches handleEventBusMsg; the matching unregister is in onDestroy.
     */
    private void registerEventBusAndShowViews() {
        setClickListeners(hwLoginLayout, otherLoginLayout, qqLoginLayout
                , phoneLoginLayout, miLoginLayout, wechatLoginLayout);
        EventBus.getDefault().register(this);
    }

    private void initViews() {
        hwLoginLayout = findViewById(R.id.layout_hw_login);
        miLoginLayout = findViewById(R.id.layout_mi_login);
        // Both platform rows are looked up before the device checks, so hidden rows still hold
        // non-null references when the click listeners are attached.
        if (!DeviceUtils.isHuaweiDevice()) {
            hwLoginLayout.setVisibility(View.GONE);
        }
        if (!DeviceUtils.isXiaomiDevice()) {
            miLoginLayout.setVisibility(View.GONE);
        }
        otherLoginLayout = findViewById(R.id.layout_other_login);
        qqLoginLayout = findViewById(R.id.layout_qq_login);
        phoneLoginLayout = findViewById(R.id.layout_phone_login);
        wechatLoginLayout = findViewById(R.id.layout_wechat_login);
    }

    private void startWechatLogin() {
        // Only sends the authorization request to WeChat. The answer arrives later through
        // EventBus as message type 8 carrying a WxLoginInfo.
        IWXAPI wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        wxApi.sendReq(req);
    }

    private void startHuaweiLogin() {
        if (!NetWorkUtils.isNetworkConnected(this)) {
            return;
        }
        // Requests an ID token with the default Huawei ID parameters. The sign-in activity returns
        // under request code 1015, where the open id and display name are read. Without a network
        // the tap does nothing.
        HuaweiIdAuthParams authParams = new HuaweiIdAuthParamsHelper(
                HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setIdToken().createParams();
        Intent intent = HuaweiIdAuthManager.getService(this, authParams).getSignInIntent();
        ActivityUtils.startActivityForResult(this, intent, 1015);
    }

    /**
     * @param loginType 4 为小米账号登录，其他值为应用账号登录后关联小米账号
     */
    private void miLogin(int loginType) {
        // Clears any dialog left by an earlier step, because this method can be reached in the
        // middle of a chained login.
        if (!NetWorkUtils.isNetworkConnected(this)) {
            dismissLoading();
            return;
        }
        // Saved before the asynchronous SDK call so onLoginSuccess can tell which mode started it.
        this.loginType = loginType;
        String accountType = "mi_sdk";
        String accountId = null;
        // When linking, the stored app account id is passed to the SDK; with no stored UserInfo
        // the method returns without feedback.
        if (loginType != 4) {
            accountType = "app";
            UserInfo userInfo = SharedPreferenceService.getUserInfo();
            if (userInfo == null) {
                return;
            }
            accountId = userInfo.getAccountId();
        }
        XiaoMiPayUtils.miLogin2(this, accountType, accountId, new OnMiLoginListener() {
            @Override
            public void onLoginCancel() {
                // The SDK may call back while the activity is closing, so UI work is skipped then.
                // Updates are posted with runOnUiThread because the callback thread is not assumed
                // to be the main one.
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

            /**
             * 登录成功
             */
            @Override
            public void onLoginSuccess(final MiAccountInfo accountInfo) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (accountInfo != null) {
                            Log.i(TAG, "\u5c0f\u7c73\u8d26\u53f7\u767b\u5f55\u6210\u529f");
                            final String uid = accountInfo.getUid();
                            final String userName = accountInfo.getNickName();
                            Log.i(TAG, "miLogin->uid:" + uid);
                            Log.i(TAG, "miLogin->userName:" + userName);
                            // A standalone Xiaomi login (4) still needs a server session, so it
                            // starts a fresh three-attempt loginWithUnionId with type 4. In
                            // linking mode, or when no account info came back, the screen simply
                            // closes.
                            if (LoginMethodActivity.this.loginType == 4) {
                                resetRetryCount();
                                loginWithUnionId(uid, userName, 4);
                            } else {
                                finishWithResult();
                            }
                        } else {
                            Log.i(TAG, "\u975e\u5c0f\u7c73\u8d26\u53f7\u767b\u5f55\u6210\u529f");
                            finishWithResult();
                        }
                    }
                });
            }
        });
    }

    /**
     * Common exit for the success paths: RESULT_OK tells the caller a user is now logged in.
     */
    private void finishWithResult() {
        dismissLoading();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Retry state shared by loginWithUnionId, retryLoginWithUnionId and retryHandler. The three
     * identity fields hold the arguments of the last attempt, and retryCount counts attempts since
     * the last reset.
     */
    private Handler retryHandler;
    private int retryCount;
    private String unionId;
    private String userName;
    private int userType;

    /**
     * loginWithUnionId increments retryCount, so after a reset the attempts count 1, 2, 3.
     * Failures at counts 1 and 2 post message 10; a failure at count 3 fails the 3 < 3 test and
     * shows the login-failed toast, three attempts in all.
     */
    private void retryLoginWithUnionId() {
        // 最多尝试3次
        if (retryCount < 3) {
            if (retryHandler != null) {
                // Drops any pending retry first so at most one repeat is queued.
                retryHandler.removeMessages(10);
                Message msg = Message.obtain();
                msg.what = 10;
                Bundle bundle = new Bundle();
                bundle.putString("union_id", unionId);
                bundle.putString("user_name", userName);
                bundle.putInt("user_type", userType);
                msg.setData(bundle);
                retryHandler.sendMessage(msg);
            }
        } else {
            dismissLoading();
            ViewUtils.showToastById(R.string.login_failed);
        }
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.iv_back) {
            onBackPressed();
        } else if (viewId == R.id.layout_hw_login) {
            Log.i(TAG, "\u70b9\u51fb\u534e\u4e3a\u767b\u5f55");
            startHuaweiLogin();
        } else if (viewId == R.id.layout_mi_login) {
            Log.i(TAG, "\u70b9\u51fb\u5c0f\u7c73\u767b\u5f55");
            miLogin(4);
        } else if (viewId == R.id.layout_qq_login) {
            Log.i(TAG, "QQ\u767b\u5f55");
            startQqLogin();
        } else if (viewId == R.id.layout_wechat_login) {
            Log.i(TAG, "\u5fae\u4fe1\u767b\u5f55");
            startWechatLogin();
        } else if (viewId == R.id.layout_phone_login || viewId == R.id.layout_other_login) {
            Log.i(TAG, "\u624b\u673a\u53f7\u767b\u5f55");
            Intent toLoginIntent = new Intent();
            if (viewId == R.id.layout_phone_login) {
                toLoginIntent.setClass(this, PhoneLoginActivity.class);
            } else {
                toLoginIntent.setClass(this, EmailLoginActivity.class);
            }
            // Request codes by reason: 0 gives 1013, 1 gives 1012, 2 gives 1017, 3 gives 1019, 4
            // gives 1024, and any other reason launches nothing. onActivityResult acts only on
            // 1012, 1017, 1019 and 1024, so a return under 1013 leaves this screen open.
            toLoginIntent.putExtra("login_reason", loginReason);
            // 不同的登录原因使用不同的请求码
            if (loginReason == 0) {
                ActivityUtils.startActivityForResult(this, toLoginIntent, 1013);
            } else if (loginReason == 1) {
                ActivityUtils.startActivityForResult(this, toLoginIntent, 1012);
            } else if (loginReason == 2) {
                ActivityUtils.startActivityForResult(this, toLoginIntent, 1017);
            } else if (loginReason == 3) {
                ActivityUtils.startActivityForResult(this, toLoginIntent, 1019);
            } else if (loginReason == 4) {
                ActivityUtils.startActivityForResult(this, toLoginIntent, 1024);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEventBusMsg(EventBusMsg busMsg) {
        if (busMsg == null) {
            return;
        }
        int msgType = busMsg.getMsgType();
        // 8: 微信登录授权结果
        if (msgType == 8) {
            wxLoginInfo = (WxLoginInfo) busMsg.getData();
            if (wxLoginInfo == null) {
                return;
            }
            showDefaultLoading(false);
            //使用微信登录凭证
            AGConnectAuthCredential credential = WeixinAuthProvider.credentialWithToken(wxLoginInfo.getAccess_token(), wxLoginInfo.getOpenid());
            AGConnectAuth.getInstance().signIn(credential)
                    .addOnSuccessListener(new OnSuccessListener<SignInResult>() {
                        @Override
                        public void onSuccess(SignInResult signInResult) {
                            //登录成功
                            AGConnectUser user = signInResult.getUser();
                            Log.i(TAG, "\u5fae\u4fe1\u8d26\u53f7\u767b\u5f55\u6210\u529f");
                            Log.i(TAG, "\u7528\u6237ID:" + user.getUid());
                            Log.i(TAG, "\u7528\u6237\u540d:" + user.getDisplayName());
                            Log.i(TAG, "\u7528\u6237\u5934\u50cf:" + user.getPhotoUrl());
                            UserInfo infoUser = new UserInfo();
                            infoUser.setPassword(UUID.randomUUID().toString());
                            infoUser.setAccountId(user.getUid() + "@Wechat.com");
                            infoUser.setType(5);
                            infoUser.setUserName(user.getDisplayName());
                            infoUser.setUid(wxLoginInfo.getOpenid());
                            SharedPreferenceService.setUserInfo(infoUser);
                            SharedPreferenceService.setLogin(true);
                            // Cancels an earlier refresh so only the latest chain reaches
                            // finishWithResult.
                            if (disposable != null && !disposable.isDisposed()) {
                                disposable.dispose();
                            }
                            // refreshVipInfo runs on an IO thread and its exceptions are
                            // swallowed, so both consumers close the screen whether or not the
                            // refresh worked; the login itself is already saved.
                            disposable = Observable.just(1).map(new Function<Integer, Integer>() {
                                @Override
                                public Integer apply(@NonNull Integer integer) throws Exception {
                                    try {
                                        PaintAppUtils.refreshVipInfo();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    return 0;
                                }
                            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
                                @Override
                                public void accept(Integer integer) throws Exception {
                                    finishWithResult();
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    finishWithResult();
                                }
                            });
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.i(TAG, "\u5fae\u4fe1\u8d26\u53f7\u767b\u5f55\u5931\u8d25");
                            // The failure listener's thread is not assumed to be the main one, so
                            // the toast and dialog change are posted to it.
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

    /**
     * Creates the QQ instance and calls HuaweiAuthService.signInAnonymously2. initIntentAndHandler
     * and initViews must run before registerEventBusAndShowViews, since the listeners attach to
     * the views found in initViews.
     */
    @Override
    public void init() {
        setTitleResIdWithColor(R.string.login_method, Color.parseColor("#FF202020"));
        setBackIcon(R.drawable.ic_page_black_back);
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID"
                , getApplicationContext());
        HuaweiAuthService.signInAnonymously2();

        initIntentAndHandler();
        initViews();

        registerEventBusAndShowViews();
    }

    /**
     * QQ's code 11101 goes to the QQ SDK whatever the result code. Any other result that is not
     * RESULT_OK is dropped. Phone and email codes may chain a Xiaomi link, and 1015 carries the
     * Huawei sign-in.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult->requestCode:" + requestCode);
        // 11101: QQ登录的请求码
        if (requestCode == 11101) {
            //这个方法可以保证IUiListerner回调的方法执行
            Tencent.onActivityResultData(requestCode, resultCode, data, this);
            // The QQ outcome goes on to onComplete, onError or onCancel, so nothing more is done
            // here.
            return;
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 1012
                || requestCode == 1017
                || requestCode == 1019
                || requestCode == 1024) {
            // Only for reasons 1 to 4. On a Xiaomi device the stored app account is linked through
            // miLogin(0), which closes this screen on success; on other devices the screen closes
            // at once.
            if (loginReason == 1
                    || loginReason == 2
                    || loginReason == 3
                    || loginReason == 4) {
                if (DeviceUtils.isXiaomiDevice()) {
                    miLogin(0);
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        } else if (requestCode == 1015) {
            Log.i(TAG, "\u534e\u4e3a\u8d26\u53f7\u767b\u5f55\u6210\u529f");
            Task<AuthHuaweiId> authAccountTask = HuaweiIdAuthManager.parseAuthResultFromIntent(data);
            // On success the Huawei open id becomes the union id for a fresh server login of type
            // 1. On failure only the status code is logged and no toast is shown.
            if (authAccountTask.isSuccessful()) {
                AuthHuaweiId huaweiAccount = authAccountTask.getResult();
                final String id = huaweiAccount.getOpenId();
                final String userName = huaweiAccount.getDisplayName();
                Log.i(TAG, "onActivityResult->id:" + id);
                Log.i(TAG, "onActivityResult->userName:" + userName);
                retryCount = 0;
                loginWithUnionId(id, userName, 1);
            } else {
                // 登录失败
                Log.e(TAG, "sign in failed : " + ((ApiException) authAccountTask.getException()).getStatusCode());
            }
        }
    }

    /**
     * IUiListener的接口方法，回调成功返回JSON对象
     */
    @Override
    public void onComplete(Object o) {
        // The payload is read as a JSONObject holding openid and access_token; a missing key lands
        // in the catch with only a stack trace.
        Log.i(TAG, "onComplete->o->className:" + o.getClass().getName());
        JSONObject resultObject = (JSONObject) o;
        try {
            openId = resultObject.getString("openid");
            accessToken = resultObject.getString("access_token");
            // Fetches the nickname next, and that step starts the server login.
            requestQqUserInfo();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * IUiListener的接口方法，回调失败
     */
    @Override
    public void onError(UiError uiError) {

    }

    /**
     * IUiListener的接口方法，用户取消登录操作
     */
    @Override
    public void onCancel() {

    }

    /**
     * Disposes both Rx chains so their main-thread consumers do not run on a finished activity,
     * removes any queued retry, and unregisters from EventBus.
     */
    @Override
    protected void onDestroy() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        if (unionLoginDisposable != null && !unionLoginDisposable.isDisposed()) {
            unionLoginDisposable.dispose();
        }
        if (retryHandler != null) {
            retryHandler.removeMessages(10);
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 调用QQ登录功能
     */
    public void startQqLogin() {
        // A new instance is created on each tap. The result returns through onActivityResult with
        // code 11101 and then reaches this activity as the IUiListener.
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID"
                , getApplicationContext());
        tencent.login(this, "get_user_info", this);
    }

    private void requestQqUserInfo() {
        // onComplete is not assumed to run on the main thread, so the dialog change and
        // subscription are posted to it.
        LoginMethodActivity.this.runOnUiThread(new Runnable() {
            @SuppressLint("CheckResult")
            @Override
            public void run() {
                dismissLoading();
                // Shows a loading dialog with argument true here, where the other calls pass
                // false, while the user-info request runs.
                showDefaultLoading(true);
                // tencent.request is a blocking network call, so it runs on Schedulers.io and the
                // reply is handled on the main thread.
                Observable.just(1).map(new Function<Integer, JSONObject>() {
                    @Override
                    public JSONObject apply(Integer integer) throws Exception {
                        Bundle bundle = new Bundle();
                        bundle.putString("oauth_consumer_key", "YOUR_QQ_APP_ID");
                        // 用access_token和openid来拉取用户信息
                        bundle.putString("access_token", accessToken);
                        bundle.putString("openid", openId);
                        return tencent.request("https://graph.qq.com/user/get_user_info"
                                , bundle, "GET");
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<JSONObject>() {
                            @Override
                            public void accept(JSONObject resultObject) throws Exception {
                                dismissLoading();
                                Log.i(TAG, "requestQQUserInfo->resultObject:" + resultObject);
                                // The QQ nickname becomes the user name and openId the union id,
                                // with type 2 for QQ. The count is reset so this login gets its
                                // full three attempts.
                                String userName = resultObject.getString("nickname");
                                resetRetryCount();
                                loginWithUnionId(openId, userName, 2);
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

    /**
     * Sends one server login attempt on an IO thread and handles the reply on the main thread. The
     * calls shown pass type 1 for Huawei, 2 for QQ and 4 for Xiaomi. Callers reset retryCount
     * before a first attempt. Without a network it returns before counting and leaves the loading
     * dialog as it is.
     */
    @SuppressLint("CheckResult")
    public void loginWithUnionId(String unionId, String userName, int type) {
        if (!NetWorkUtils.isNetworkConnected(this)) {
            return;
        }
        this.unionId = unionId;
        this.userName = userName;
        this.userType = type;
        // Counted before the request so retryLoginWithUnionId sees how many attempts have been
        // made.
        retryCount++;
        dismissLoading();
        showDefaultLoading(false);
        unionLoginDisposable = Observable.just(1).map(new Function<Integer, Integer>() {
            @Override
            public Integer apply(Integer integer) throws Exception {
                // Reads the identity fields set above. execute runs synchronously, which fits this
                // IO thread, and anything thrown here reaches the Throwable consumer, which
                // retries.
                String pkgName = PackageUtils.getPackageName(x.app());
                ResponseBody responseBody = ServerManager.getUrlService().loginWithUnionId(LoginMethodActivity.this.unionId, pkgName,
                        LoginMethodActivity.this.userName, userType, DeviceUtils.getDeviceId()).execute().body();
                String jsonString = responseBody.string();
                JsonObject jsonObject = new Gson().fromJson(jsonString, JsonObject.class);
                // Code 0 means the reply holds a result object, which is parsed into mLoginUser
                // and saved as the local UserInfo with the login flag. Any other code skips saving
                // and is returned for the retry decision.
                errorCode = jsonObject.get("errorCode").getAsInt();
                if (errorCode == 0) {
                    jsonObject = jsonObject.getAsJsonObject("result");
                    mLoginUser = new Gson().fromJson(jsonObject, User.class);
                    Log.i(TAG, "loginWithUnionId->mLoginUser:" + mLoginUser);

                    UserInfo userInfo = new UserInfo();
                    userInfo.setPassword(mLoginUser.getPassword());
                    userInfo.setAccountId(mLoginUser.getAccountId());
                    userInfo.setType(mLoginUser.getType());
                    userInfo.setUserName(mLoginUser.getUserName());
                    userInfo.setUid(mLoginUser.getUid());
                    SharedPreferenceService.setUserInfo(userInfo);
                    SharedPreferenceService.setLogin(true);
                    // A VIP refresh failure is only logged, so it cannot turn a successful login
                    // into a retry.
                    try {
                        PaintAppUtils.refreshVipInfo();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return errorCode;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer errorCode) {
                        // Types 1 and 4 finish at once. Another type such as QQ's 2, on a Xiaomi
                        // device, calls miLogin(2), which takes the app-account branch and
                        // finishes in its own callback.
                        if (errorCode == 0) {
                            // 华为账号和小米账号登录后直接结束
                            if (userType == 1
                                    || userType == 4) {
                                dismissLoading();
                                finishWithResult();
                            } else if (DeviceUtils.isXiaomiDevice()) {
                                miLogin(userType);
                            } else {
                                dismissLoading();
                                finishWithResult();
                            }
                        } else {
                            // A non-zero code hides the dialog and lets retryLoginWithUnionId
                            // repeat or give up; a thrown error takes the same retry path.
                            dismissLoading();
                            retryLoginWithUnionId();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        retryLoginWithUnionId();
                    }
                });
    }

    /**
     * Called before a new login chain so the three-attempt limit counts from zero.
     */
    public void resetRetryCount() {
        retryCount = 0;
    }
}
