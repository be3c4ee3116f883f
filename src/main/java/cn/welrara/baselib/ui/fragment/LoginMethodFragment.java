/*
 * Shows a screen of sign-in choices and carries each one through to a finished login. For Huawei
 * and Xiaomi, the code gets a third-party identity: Huawei's comes back as a sign-in activity
 * result under request 1015, and Xiaomi's arrives in a listener callback. Both identities go to
 * loginWithUnionId, which sends the identity to the server on an I/O thread and stores the user it
 * returns. Back on the main thread, it either finishes or runs a Xiaomi joint login. Failed server
 * logins are retried through a main-looper Handler that initData creates, so retries only happen
 * after initData has run. Phone and other logins run in separate activities, and their results
 * come back through onActivityResult.
 */
package cn.welrara.baselib.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.bean.User;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.listener.OnMiLoginListener;
import cn.welrara.baselib.service.HuaweiStorageManagerService;
import cn.welrara.baselib.service.ServerManager;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.ui.activity.LoginActivity;
import cn.welrara.baselib.ui.activity.LoginMethodActivity;
import cn.welrara.baselib.ui.activity.PhoneLoginActivity;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PackageUtils;
import cn.welrara.baselib.utils.ViewUtils;
import cn.welrara.baselib.utils.XiaoMiPayUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

import org.xutils.x;

public class LoginMethodFragment extends AppBaseFragment {
    private LinearLayout layoutHwLogin;
    private LinearLayout layoutOtherLogin;
    private LinearLayout layoutQqLogin;
    private LinearLayout layoutPhoneLogin;
    private LinearLayout layoutMiLogin;

    /**
     * loginReason is read from the host intent in initData. Values 0 to 3 each pick a different
     * request code for the phone or other login screens, and values 1 to 3 also turn on the
     * follow-up step in onActivityResult.
     */
    private int loginReason = 0;
    /**
     * Set by loginWithType and read back in its Xiaomi callback, to tell a direct Xiaomi SDK login
     * (4) from a joint login that follows another method.
     */
    private int loginType;
    private User loginUser;
    /**
     * unionId, userName and userType keep the arguments of the latest loginWithUnionId call, so a
     * retry sent through the handler repeats it with the same values.
     */
    private String unionId;
    private String userName;
    private int userType;
    /**
     * Counts loginWithUnionId attempts in the current flow. Callers reset it to 0 before starting
     * with a new identity, so the retry limit in handleLoginFailure applies to each login
     * separately.
     */
    private int retryCount;
    private Handler handler;
    /**
     * Set from the background mapping step to the server's errorCode; it stays -1 until the first
     * response is parsed.
     */
    private int errorCode = -1;

    /**
     * Asks for an ID token with the default Huawei ID parameters and starts the Huawei sign-in
     * screen. The result comes back in onActivityResult under request code 1015.
     */
    private void startHuaweiLogin() {
        if (!NetWorkUtils.checkNetworkWithToast(getActivity())) {
            return;
        }
        HuaweiIdAuthParams authParams = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setIdToken().createParams();
        HuaweiIdAuthService mAuthManager = HuaweiIdAuthManager.getService(getActivity(), authParams);
        Intent intent = mAuthManager.getSignInIntent();
        ActivityUtils.startActivityForResult(this, intent, 1015);
    }


    /**
     * Runs the Xiaomi SDK login. Type 4 is a direct Xiaomi account login ("mi_sdk"); any other
     * type is a joint login ("app") that uses the account id already stored in preferences.
     */
    private void loginWithType(int type) {
        if (!NetWorkUtils.checkNetworkWithToast(getActivity())) {
            dismissLoadingDialog();
            return;
        }
        // Sets the field before the local String with the same name is declared on the next line.
        // After that, plain loginType in this method means the local string, which is why the
        // callback reads the field through LoginMethodFragment.this.
        loginType = type;
        String loginType = "";
        String accountId = null;
        if (type == 4) {
            loginType = "mi_sdk";
        } else {
            loginType = "app";
            UserInfo info = SharedPreferenceService.getUserInfo();
            // A joint login needs a stored account; if there is none, the method returns without
            // calling the SDK.
            if (info == null) {
                return;
            }
            accountId = info.getAccountId();
        }
        XiaoMiPayUtils.miLogin2(getActivity(), loginType, accountId, new OnMiLoginListener() {
            @Override
            public void onLoginSuccess(MiAccountInfo accountInfo) {
                // The callback may arrive after the fragment is detached or while the activity is
                // finishing, so it returns early in that case. Otherwise the work is moved onto
                // the UI thread.
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (accountInfo != null) {
                            Log.i("LoginMethodFragment", "小米账号登录成功");
                            String mLoginUid = accountInfo.getUid();
                            String mLoginUserName = accountInfo.getNickName();
                            Log.i("LoginMethodFragment", "miLogin->uid:" + mLoginUid);
                            Log.i("LoginMethodFragment", "miLogin->userName:" + mLoginUserName);
                            // A direct Xiaomi login still has to register the SDK identity with
                            // the server, so the retry count is reset and the uid and nickname go
                            // to loginWithUnionId with type 4. A joint login comes after the
                            // server login has already succeeded, so the flow ends here.
                            if (LoginMethodFragment.this.loginType == 4) {
                                retryCount = 0;
                                loginWithUnionId(mLoginUid, mLoginUserName, 4);
                            } else {
                                LoginMethodFragment.this.onLoginSuccess();
                            }
                        } else {
                            Log.i("LoginMethodFragment", "非小米账号登录成功");
                            LoginMethodFragment.this.onLoginSuccess();
                        }

                    }
                });
            }

            @Override
            public void onLoginCancel() {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoginMethodFragment.this.dismissLoadingDialog();
                        ViewUtils.showToastById(R.string.login_failed);
                    }
                });
            }


        });
    }

    /**
     * Shared exit for every successful flow: reports RESULT_OK to the host activity and closes it.
     */
    private void onLoginSuccess() {
        dismissLoadingDialog();
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK);
        }
        finishActivity();
    }

    /**
     * loginWithUnionId increments the count before each request, so with a limit of 3 a flow makes
     * at most three requests. After failures at counts 1 and 2 a retry is scheduled; at count 3
     * the failure toast is shown instead.
     */
    private void handleLoginFailure() {
        if (retryCount < 3) {
            if (handler != null) {
                // Removing any pending message 10 first keeps at most one retry in the queue. The
                // handler calls loginWithUnionId again using the saved fields.
                handler.removeMessages(10);
                Message message = Message.obtain();
                message.what = 10;
                Bundle bundle = new Bundle();
                bundle.putString("union_id", unionId);
                bundle.putString("user_name", userName);
                bundle.putInt("user_type", userType);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        } else {
            // 登录失败，请重试。
            dismissLoadingDialog();
            ViewUtils.showToastById(R.string.login_failed);
        }
    }

    /**
     * Turns a third-party identity into a server user. Each call saves its arguments for retries,
     * increments retryCount and replaces the loading dialog with a fresh non-cancelable one. The
     * network work runs in map on an I/O thread and returns the server's errorCode. The
     * main-thread subscriber treats 0 as success. A non-zero code or any thrown exception, such as
     * a network or parse error, goes to handleLoginFailure.
     */
    @SuppressLint("CheckResult")
    public void loginWithUnionId(String id, String name, int type) {
        if (!NetWorkUtils.checkNetworkWithToast(getActivity())) {
            dismissLoadingDialog();
            return;
        }
        unionId = id;
        userName = name;
        userType = type;

        retryCount = retryCount + 1;
        dismissLoadingDialog();
        showLoadingDialog(false);
        Observable.just(1).map(new Function<Integer, Integer>() {
            @Override
            public Integer apply(Integer integer) throws Exception {
                String packageName = PackageUtils.getPackageName(x.app());
                String result = ((ResponseBody) ServerManager.getUrlService()
                        .loginWithUnionId(unionId, packageName, userName, userType, DeviceUtils.getDeviceId()).execute().body()).string();
                JsonObject object = new Gson().fromJson(result, JsonObject.class);
                // The response must be a JSON object with an integer errorCode. On success it also
                // carries a result object, which Gson maps onto User.
                errorCode = object.get("errorCode").getAsInt();
                if (errorCode == 0) {
                    JsonObject resultJson = object.getAsJsonObject("result");
                    loginUser = new Gson().fromJson(resultJson, User.class);
                    Log.i("LoginMethodFragment", "loginWithUnionId->mLoginUser:" + loginUser);

                    // The user's credentials and identity are copied into a UserInfo and saved,
                    // and the login flag is set, all before the pay check. So the session is
                    // already stored even if the pay query below throws, and a throw then sends
                    // the flow to the retry path.
                    UserInfo info = new UserInfo();
                    info.setPassword(loginUser.getPassword());
                    info.setAccountId(loginUser.getAccountId());
                    info.setType(loginUser.getType());
                    info.setUserName(loginUser.getUserName());
                    info.setUid(loginUser.getUid());
                    SharedPreferenceService.setUserInfo(info);
                    SharedPreferenceService.setLogin(true);
                    HuaweiStorageManagerService.getInstance().triggerDownload();
                    // 检查这个用户是否已经支付过
                    String accountId = loginUser.getAccountId();
                    // Checks pay status for the account against three fixed product ids; an
                    // errorCode of 4 means the user has paid. The result is only logged and does
                    // not change the value returned below.
                    result = ((ResponseBody) ServerManager.getUrlService()
                            .queryPayInfo(packageName, accountId, "Close_Ad_1", "Unlock_app_1", "Close_Ad_2").execute().body()).string();
                    JsonObject status = new Gson().fromJson(result, JsonObject.class);
                    int code = status.get("errorCode").getAsInt();
                    if (code == 4) {
                        // 支付过
                        Log.i("LoginMethodFragment", "该用户已经支付过");
                    } else {
                        // 未支付过
                        Log.i("LoginMethodFragment", "该用户没有支付过");

                    }
                }
                return errorCode;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) {
                // Huawei (1) and Xiaomi (4) identities finish at once. Other types go on to a
                // Xiaomi joint login through loginWithType on a Xiaomi channel, and that method's
                // own callback ends the flow.
                if (integer == 0) {
                    // 登录成功
                    if (userType == 1 || userType == 4) {
                        // 华为 小米登录不需要联运登录
                        dismissLoadingDialog();
                        onLoginSuccess();
                    } else {
                        if (DeviceUtils.isXiaomiChannel()) {
                            loginWithType(userType);
                        } else {
                            dismissLoadingDialog();
                            onLoginSuccess();
                        }
                    }
                } else {
                    // 登录失败
                    dismissLoadingDialog();
                    handleLoginFailure();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // Exceptions from the requests or from parsing count as failures, just like a
                // non-zero errorCode. A retry shows the loading dialog again, and
                // handleLoginFailure dismisses it once the retries are used up.
                handleLoginFailure();
            }
        });
    }

    /**
     * Gives callers outside this class a way to start a fresh retry budget before calling
     * loginWithUnionId, as the internal flows do themselves.
     */
    public void resetRetryCount() {
        retryCount = 0;
    }

    /**
     * Handles clicks on the views registered in initListener. Phone and other logins open their
     * own activity, pass loginReason along, and use a request code chosen from it: 0 gives 1013, 1
     * gives 1012, 2 gives 1017 and 3 gives 1019. Any other reason starts nothing.
     */
    @Override
    public void onViewClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackClick();
        } else if (id == R.id.layout_hw_login) {
            Log.i("LoginMethodFragment", "点击华为登录");
            startHuaweiLogin();
        } else if (id == R.id.layout_qq_login) {
            Log.i("LoginMethodFragment", "QQ登录");
            // QQ login is handed to the host activity, which must be a LoginMethodActivity for
            // this cast to succeed.
            LoginMethodActivity activity = (LoginMethodActivity) getActivity();
            if (activity != null) {
                activity.startQqLogin();
            }
        } else if (id == R.id.layout_mi_login) {
            Log.i("LoginMethodFragment", "点击小米登录");
            loginWithType(4);
        } else if (id == R.id.layout_other_login || id == R.id.layout_phone_login) {
            Log.i("LoginMethodFragment", "手机号登录");
            Intent intent = new Intent();
            if (id == R.id.layout_phone_login) {
                intent.setClass(getActivity(), PhoneLoginActivity.class);
            } else {
                intent.setClass(getActivity(), LoginActivity.class);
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
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_login_method;
    }

    @Override
    public void initData() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = activity.getIntent();
        if (intent == null){
            return;
        }
        retryCount = 0;
        loginReason = intent.getIntExtra("login_reason", 0);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == 10) {
                    loginWithUnionId(unionId, userName, userType);
                }
            }
        };
    }

    @Override
    public void initListener() {
        setOnClickListeners(layoutHwLogin, layoutOtherLogin, layoutQqLogin, layoutPhoneLogin, layoutMiLogin);
    }

    /**
     * The Huawei and Xiaomi options are shown only on their matching distribution channel.
     */
    @Override
    public void initView() {
        setTitleText(R.string.login_method);
        showBackButton();
        layoutHwLogin = (LinearLayout) findViewById(R.id.layout_hw_login);
        layoutMiLogin = (LinearLayout) findViewById(R.id.layout_mi_login);
        if (!DeviceUtils.isHuaweiChannel()) {
            layoutHwLogin.setVisibility(View.GONE);
        }
        if (!DeviceUtils.isXiaomiChannel()) {
            layoutMiLogin.setVisibility(View.GONE);
        }
        layoutOtherLogin = (LinearLayout) findViewById(R.id.layout_other_login);
        layoutQqLogin = (LinearLayout) findViewById(R.id.layout_qq_login);
        layoutPhoneLogin = (LinearLayout) findViewById(R.id.layout_phone_login);
    }

    /**
     * Acts only on RESULT_OK. Code 1015 carries the Huawei sign-in result, and its open id and
     * display name start a server login with type 1. Codes 1012, 1017 and 1019 come back from the
     * phone or other login screens. When loginReason is 1 to 3, these continue into a Xiaomi joint
     * login with type 0 on a Xiaomi channel, or else close the host with RESULT_OK. Code 1013 has
     * no case in this switch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("LoginMethodFragment", "onActivityResult->requestCode:" + requestCode);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1015:
                    Log.i("LoginMethodFragment", "华为账号登录成功");
                    Task<AuthHuaweiId> authHuaweiIdTask = HuaweiIdAuthManager.parseAuthResultFromIntent(data);
                    if (authHuaweiIdTask.isSuccessful()) {
                        AuthHuaweiId huaweiAccount = authHuaweiIdTask.getResult();
                        String id = huaweiAccount.getOpenId();
                        String name = huaweiAccount.getDisplayName();
                        Log.i("LoginMethodFragment", "onActivityResult->id:" + id);
                        Log.i("LoginMethodFragment", "onActivityResult->userName:" + name);
                        retryCount = 0;
                        loginWithUnionId(id, name, 1);
                    } else {
                        Log.e("LoginMethodFragment", "sign in failed : " + ((ApiException) authHuaweiIdTask.getException()).getStatusCode());
                    }
                    break;
                case 1012:
                case 1017:
                case 1019:
                    if (loginReason == 1
                            || loginReason == 2
                            || loginReason == 3
                    ) {
                        if (DeviceUtils.isXiaomiChannel()) {
                            loginWithType(0);
                        } else {
                            // 关闭页面
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.setResult(Activity.RESULT_OK);
                            }
                            finishActivity();
                        }

                    }
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes any pending retry so that loginWithUnionId cannot run after the fragment is
        // destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onBackClick() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_CANCELED);
        }
        finishActivity();
    }
}
