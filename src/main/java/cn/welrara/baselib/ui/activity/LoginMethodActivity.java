/*
 * Hosts LoginMethodFragment and runs the QQ part of third-party login on its behalf. onCreate
 * creates the Tencent client and starts an anonymous Huawei sign-in. startQqLogin opens the QQ
 * login, and its result comes back through onActivityResult, which hands it to the Tencent SDK.
 * The SDK then calls onComplete on this activity, which stores the openid and access token and
 * calls requestQqUserInfo. That method fetches the user's nickname on an io thread while a loading
 * dialog is shown, then passes openId and nickname to the fragment's loginWithThirdParty. The
 * openId and accessToken fields are the state carried from the callback to the request.
 */
package cn.welrara.baselib.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.base.SingleFragmentActivity;
import cn.welrara.baselib.service.HuaweiAuthService;
import cn.welrara.baselib.ui.fragment.LoginMethodFragment;
import cn.welrara.baselib.utils.DialogUtils;
import cn.welrara.baselib.utils.ViewUtils;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

/**
 * 第三方登注册 包含QQ
 */
public class LoginMethodActivity extends SingleFragmentActivity implements IUiListener {

    /**
     * Tencent SDK client; created in onCreate, created again in startQqLogin before each login,
     * and used from an io thread in requestQqUserInfo.
     */
    private Tencent tencent;
    /**
     * Set in onComplete from the login response, read on the io thread to build the request, and
     * passed to the fragment on success.
     */
    private String openId;
    /**
     * Set in onComplete and read only when building the user-info request bundle.
     */
    private String accessToken;
    /**
     * The loading dialog currently shown; it is dismissed before a new one is created, so this
     * class keeps at most one on screen.
     */
    private AlertDialog loadingDialog;

    /**
     * Must run after onComplete has filled openId and accessToken, because the request bundle
     * reads both fields.
     */
    private void requestQqUserInfo() {

        // runOnUiThread keeps the dialog calls on the main thread, whichever thread the caller is
        // on.
        runOnUiThread(new Runnable() {
            // The Disposable returned by subscribe is not kept, which is what the CheckResult
            // suppression covers.
            @SuppressLint("CheckResult")
            @Override
            public void run() {
                // 清除loading框
                DialogUtils.dismissDialog(loadingDialog);
                loadingDialog = DialogUtils.showLoadingDialog(LoginMethodActivity.this, false);
                // just(1) only supplies one trigger and its value is ignored; map makes the
                // blocking HTTP call, subscribeOn moves it to an io thread, and observeOn brings
                // the result back to the main thread.
                Observable.just(1)
                        .map(new Function<Integer, JSONObject>() {
                            @Override
                            public JSONObject apply(Integer integer) throws Exception {
                                Bundle bundle=new Bundle();
                                bundle.putString("oauth_consumer_key", "YOUR_QQ_APP_ID");
                                bundle.putString("access_token", accessToken);
                                bundle.putString("openid",openId);
                                return tencent.request("https://graph.qq.com/user/get_user_info", bundle, "GET");
                            }
                        }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<JSONObject>() {
                            @Override
                            public void accept(JSONObject resultObject) throws Exception {
                                // 清除loading框
                                DialogUtils.dismissDialog(loadingDialog);
                                Log.i("LoginMethodActivity", "requestQQUserInfo->resultObject:" + resultObject);
                                // getString throws if the response has no nickname key.
                                String nickname = resultObject.getString("nickname");
                                LoginMethodFragment fragment = (LoginMethodFragment) getFragment();
                                // The retry count is reset before openId and nickname are handed
                                // to the fragment to finish the login.
                                fragment.resetRetryCount();
                                fragment.loginWithThirdParty(openId, nickname, 2);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                throwable.printStackTrace();
                                // 清除loading框
                                DialogUtils.dismissDialog(loadingDialog);
                                // A failed request, such as a network error, removes the dialog
                                // and shows the login_failed toast.
                                ViewUtils.showToastById(R.string.login_failed);
                            }
                        });

            }
        });
    }

    @Override
    public AppBaseFragment createFragment() {
        return new LoginMethodFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only this request code goes to Tencent.onActivityResultData, which reports back through
        // onComplete, onError or onCancel on this activity; super still runs afterwards for every
        // code.
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onComplete(Object o) {
        Log.i("LoginMethodActivity", "onComplete");
        Log.i("LoginMethodActivity", "onComplete->o->className:" + o.getClass().getName());
        // The cast expects the login response to be a JSONObject.
        JSONObject jsonObject = (JSONObject) o;
        // A missing openid or access_token key makes getString throw; the exception is caught
        // below, so requestQqUserInfo is skipped and no message appears.
        try {
            openId = jsonObject.getString("openid");
            accessToken = jsonObject.getString("access_token");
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
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This client is replaced by a new instance each time startQqLogin runs.
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());

        // Starts HuaweiAuthService.signInAnonymously2 on each creation, before the user chooses a
        // login method.
        HuaweiAuthService.signInAnonymously2();
    }


    public void startQqLogin() {
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        // Requests the get_user_info scope with this activity as the listener; the
        // onActivityResult branch for code 11101 forwards the result back to the SDK.
        tencent.login(this, "get_user_info", this);
    }
}
