/*
 * Keeps an anonymous AGConnect Auth session alive through static methods and a shared signingIn
 * flag that skips a sign-in while another is in flight. init registers a token listener that signs
 * in again on TOKEN_INVALID. ensureSignedIn forces a fresh sign-in after three hours; otherwise it
 * signs in only when there is no current user. Each successful sign-in stores its time and, on API
 * 21 or later, starts a storage sync.
 */
package cn.welrara.baselib.service;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.SignInResult;
import com.huawei.agconnect.core.service.auth.OnTokenListener;
import com.huawei.agconnect.core.service.auth.TokenSnapshot;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;

public class HuaweiAuthService {
    private static Application application;

    /**
     * Set just before a sign-in request and cleared in that request's success and failure
     * listeners.
     */
    private static boolean signingIn;

    public static void signInAnonymously2() {
        if (signingIn) {
            Log.i("HuaweiAuthService", "匿名账号正在登录");
            return;
        }
        signingIn = true;
        // Signing out first means the anonymous sign-in starts with no current user.
        AGConnectAuth.getInstance().signOut();
        AGConnectAuth.getInstance().signInAnonymously().addOnSuccessListener(new OnSuccessListener<SignInResult>() {
            @Override
            public void onSuccess(SignInResult signInResult) {
                Log.i("HuaweiAuthService", "华为账号匿名登录成功");
                SharedPreferenceService.setLastAnonymousSignTime(System.currentTimeMillis());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The storage sync starts only after a successful sign-in, and only on
                    // LOLLIPOP (API 21) or later.
                    HuaweiStorageManagerService.getInstance().checkStorageSync();
                }
                signingIn = false;
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                signingIn = false;
                Log.i("HuaweiAuthService", "华为匿名登录失败");
                e.printStackTrace();
            }
        });
    }


    public static void init(Application app) {
        // Each call adds another token listener, so calling init twice handles each token change
        // twice.
        application = app;
        //添加华为token侦听
        registerTokenListener();
    }

    private static void registerTokenListener() {
        //注册onTokenListener以侦听获取AccessToken和IdToken的token。
        AGConnectAuth.getInstance().addTokenListener(new OnTokenListener() {
            @Override
            public void onChanged(TokenSnapshot tokenSnapshot) {
                TokenSnapshot.State state = tokenSnapshot.getState();
                if (state == TokenSnapshot.State.TOKEN_INVALID) {
                    Log.i("HuaweiAuthService", "token已失效");
                    // Only an invalid token triggers the sign-out and anonymous sign-in; the other
                    // states are just logged.
                    signInAnonymously2();
                } else if (state == TokenSnapshot.State.SIGNED_OUT) {
                    Log.i("HuaweiAuthService", "账号已退出");
                } else if (state == TokenSnapshot.State.SIGNED_IN) {
                    Log.i("HuaweiAuthService", "账号已登录");
                } else if (state == TokenSnapshot.State.TOKEN_UPDATED) {
                    Log.i("HuaweiAuthService", "token已更新");
                }
            }
        });
    }

    /**
     * True whenever AGConnect reports a current user.
     */
    public static boolean isSignedIn() {
        AGConnectUser user = AGConnectAuth.getInstance().getCurrentUser();
        if (user != null) {
            return true;
        }
        return false;
    }

    public static void ensureSignedIn() {
        //时间超过3小时，匿名登录
        long now = System.currentTimeMillis();
        long lastTime = SharedPreferenceService.getLastAnonymousSignTime();
        // 3 * 60 * 60 * 1000 = 10,800,000 ms; a sign-in 4 hours ago gives 14,400,000 and forces a
        // new one. This runs before the current-user check, so even a live session that old is
        // replaced.
        if (Math.abs(now - lastTime) >= 3 * 60 * 60 * 1000) {
            Log.i("HuaweiAuthService", "超时，强制匿名登录");
            signInAnonymously2();
            return;
        }

        //判断是否已经登录，
        AGConnectUser user = AGConnectAuth.getInstance().getCurrentUser();
        if (user != null) {
            Log.i("HuaweiAuthService", "华为账号匿名登录成功");
            return;
        }
        // Unlike signInAnonymously2, this path does not sign out first; it is reached only when no
        // current user exists.
        if (signingIn) {
            Log.i("HuaweiAuthService", "华为账号登录中");
            return;
        }
        signingIn = true;
        AGConnectAuth.getInstance().signInAnonymously().addOnSuccessListener(new OnSuccessListener<SignInResult>() {
            @Override
            public void onSuccess(SignInResult signInResult) {
                Log.i("HuaweiAuthService", "华为账号匿名登录成功");
                SharedPreferenceService.setLastAnonymousSignTime(System.currentTimeMillis());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    HuaweiStorageManagerService.getInstance().checkStorageSync();
                }
                signingIn = false;
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                signingIn = false;
                Log.i("HuaweiAuthService", "华为匿名登录失败");
                e.printStackTrace();
            }
        });
    }

}
