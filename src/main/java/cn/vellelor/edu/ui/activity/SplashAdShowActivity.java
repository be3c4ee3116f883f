/*
 * Shows a splash ad on the launch layout and finishes itself when the ad ends, fails to load or
 * show, or a timer runs out. onResume decides whether to load through loadAdIfNeeded and arms
 * handler message 1 to close after 5000 ms. A successful load swaps that timer for a 3000 ms
 * fallback, and onAdShow cancels the fallback, so the ad's own dismiss or skip finishes the
 * activity. onPause cancels message 1, so the timer restarts on each resume.
 */
package cn.vellelor.edu.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.vellelor.edu.paint.R;
import cn.welrara.baselib.base.AppBaseActivity;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.PackageUtils;

import com.bytedance.msdk.adapter.gdt.GdtNetworkRequestInfo;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdLoadInfo;
import com.bytedance.msdk.api.v2.ad.splash.GMSplashAd;
import com.bytedance.msdk.api.v2.ad.splash.GMSplashAdListener;
import com.bytedance.msdk.api.v2.ad.splash.GMSplashAdLoadCallback;
import com.bytedance.msdk.api.v2.slot.GMAdSlotSplash;

import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import pub.devrel.easypermissions.EasyPermissions;

public class SplashAdShowActivity extends AppBaseActivity {

    private static final String TAG = "SplashActivity";

    private Handler splashHandler;
    @ViewInject(R.id.tv_app_name)
    private TextView appNameView;
    @ViewInject(R.id.layout_ad)
    private FrameLayout adLayout;
    @ViewInject(R.id.tv_close_ad)
    private TextView closeAdView;

    /**
     * Starts true and is set again in onResume before loadAdIfNeeded reads it; onPause clears it.
     */
    private boolean resumed = true;

    /**
     * Limits each instance to one ad load, since onResume can run many times.
     */
    private boolean adRequested = false;

    private GMSplashAd splashAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        x.view().inject(this);

        // Message 1 is the close timer: when it fires while isAlive reports true, the activity
        // finishes.
        splashHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message message) {

                if (!isAlive()) {
                    return;
                }

                switch (message.what) {
                    case 1:
                        closeActivity();
                        break;
                }
            }
        };

        appNameView.setText(PackageUtils.getAppName(this));
    }

    /**
     * Checks run in order: a valid VIP skips the ad, as does a clear need-show-ad flag, a paused
     * page or a load already started. On any early return, the 5000 ms timer from onResume closes
     * the activity. When every check passes, adRequested is set before loading.
     */
    private void loadAdIfNeeded() {
        if (BaseAppUtils.isVipValid()) {
            Log.i(TAG, "用户已经关闭广告或者已解锁");
            return;
        }

        if (!SharedPreferenceService.isNeedShowAd()) {
            Log.i(TAG, "当前不需要显示广告");
            return;
        }

        if (!resumed) {
            Log.i(TAG, "当前页面不允许加载广告");
            return;
        }

        if (adRequested) {
            Log.i(TAG, "当前已经加载广告");
            return;
        }

        adRequested = true;
        loadSplashAd();
    }

    private void loadSplashAd() {

        final int width = adLayout.getWidth();
        final int height = adLayout.getHeight();
        // The ad is sized from the container in pixels, so while the container is unmeasured the
        // method reposts itself and retries later.
        if (width == 0 || height == 0) {
            adLayout.post(new Runnable() {
                @Override
                public void run() {
                    loadSplashAd();
                }
            });
            return;
        }

        String splashAdId = "YOUR_SPLASH_AD_UNIT_ID";
        splashAd = new GMSplashAd(this, splashAdId);
        //设置开屏广告监听器
        splashAd.setAdSplashListener(splashAdListener);

        String gdtAppId = "YOUR_GDT_APP_ID";
        String gdtSplashId = "YOUR_GDT_SPLASH_AD_ID";

        // Same slot as the launch splash: an image the size of the container, and 6000 ms for the
        // SDK to load.
        GMAdSlotSplash adSlot =
                new GMAdSlotSplash.Builder().setImageAdSize(width,
                                height)
                        .setTimeOut(6000).setSplashButtonType(1)
                        .setDownloadType(0)
                        .build();

        // 三方的 Adapter 请求参数
        // GDT appId 和 开屏广告代码位Id
        GdtNetworkRequestInfo gdtNetworkRequestInfo =
                new GdtNetworkRequestInfo(gdtAppId, gdtSplashId);

        // 可以自己设置三方 Adapter 开屏 RequestInfo
        splashAd.loadAd(adSlot, gdtNetworkRequestInfo,
                new GMSplashAdLoadCallback() {
                    @Override
                    public void onAdLoadTimeout() {
                        Log.i(TAG, "开屏广告加载超时.......");
                        if (splashAd != null) {
                            Log.d(TAG, "ad load infos: " + splashAd.getAdLoadInfoList());
                        }
                        // Timeout and failure finish the activity at once rather than waiting for
                        // the 5000 ms timer.
                        finishOnUiThread();
                    }

                    @Override
                    public void onSplashAdLoadFail(@NonNull AdError adError) {
                        Log.e(TAG,
                                "开屏广告加载失败:" + adError.code + " " + adError.message);
                        if (splashAd != null) {
                            Log.e(TAG, "开屏广告加载失败:" + splashAd.getAdLoadInfoList());
                        }
                        finishOnUiThread();
                    }

                    @Override
                    public void onSplashAdLoadSuccess() {
                        if (splashAd != null) {

                            if (splashHandler != null) {
                                // Replaces the 5000 ms timer with a 3000 ms one before showAd. If
                                // onAdShow never arrives, the activity closes 3 s after the load.
                                // An empty load-info list counts as no ad and finishes.
                                splashHandler.removeMessages(1);
                            }
                            List<AdLoadInfo> loadInfoList = splashAd.getAdLoadInfoList();
                            if (loadInfoList != null && loadInfoList.size() > 0) {
                                if (splashHandler != null) {
                                    splashHandler.sendEmptyMessageDelayed(1, 3000);
                                }
                                splashAd.showAd(adLayout);
                            } else {
                                finishOnUiThread();
                            }

                        }
                        Log.e(TAG, "load splash ad success ");
                    }
                });
    }

    GMSplashAdListener splashAdListener = new GMSplashAdListener() {
        @Override
        public void onAdClicked() {
            Log.d(TAG, "开屏广告被点击");
        }

        @Override
        public void onAdDismiss() {
            Log.d(TAG, "开屏广告消失");
            finishOnUiThread();
        }

        @Override
        public void onAdShow() {
            Log.d(TAG, "开屏广告展示成功");
            // Reveals the label leading to VIPActivity and cancels the timer, so once the ad is on
            // screen only its dismiss, skip or show failure closes the activity.
            closeAdView.setVisibility(View.VISIBLE);
            if (splashHandler != null) {
                splashHandler.removeMessages(1);
            }

        }

        @Override
        public void onAdShowFail(AdError adError) {
            Log.d(TAG, "开屏广告展示失败");
            finishOnUiThread();
        }

        @Override
        public void onAdSkip() {
            Log.i(TAG, "开屏广告被跳过");
            finishOnUiThread();
        }
    };


    /**
     * The single exit point, used by the timer message and, through finishOnUiThread, by the ad
     * callbacks.
     */
    private void closeActivity() {
        finish();
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
        return false;
    }

    /**
     * Results are only passed on; this class starts no permission request of its own.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * The body is empty and does not call super, so back does not leave the ad screen; the timer
     * or the ad callbacks must finish it.
     */
    @Override
    public void onBackPressed() {
        //广告页屏蔽返回键
    }

    @Override
    protected void onDestroy() {
        if (splashHandler != null) {
            // Drops the pending close message so it cannot fire after destruction.
            splashHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        resumed = false;
        if (splashHandler != null) {
            splashHandler.removeMessages(1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        resumed = true;
        loadAdIfNeeded();
        // Restarts the 5000 ms close timer after loadAdIfNeeded; removing the message first keeps
        // only one timer pending.
        if (splashHandler != null) {
            splashHandler.removeMessages(1);
            splashHandler.sendEmptyMessageDelayed(1, 5000);
        }

        // Set again on each resume, replacing the previous listener. The tap opens VIPActivity
        // without finishing this activity.
        closeAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.startActivity(SplashAdShowActivity.this, new Intent(SplashAdShowActivity.this, VIPActivity.class));
            }
        });
    }


    /**
     * runOnUiThread runs closeActivity at once when on the main thread and posts it otherwise, so
     * ad callbacks arriving on any thread finish the activity on the main thread.
     */
    private void finishOnUiThread() {
        runOnUiThread(this::closeActivity);
    }

}
