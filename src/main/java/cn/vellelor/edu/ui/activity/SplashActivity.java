/*
 * Runs the launch screen. It sweeps the image cache in the background, gets the user past a
 * one-time permission prompt, may load a splash ad, and then opens PaintMainActivity and finishes.
 * Moving on needs two flags: tryEnterMain sets splashDone, the cache sweep sets cacheCleaned, and
 * whichever happens second opens the main screen. tryEnterMain is reached either through handler
 * message 1, armed as a countdown by scheduleAdTimeout or after an ad loads, or through an ad
 * callback when the ad closes, fails or is skipped. Once the user agrees to the permission step,
 * it ends in postStartEvent and startAdFlow, and startAdFlow also runs on every onResume.
 */
package cn.vellelor.edu.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.utils.CommonUtils;
import cn.vellelor.edu.paint.view.PermissionRequestTipDialog;
import cn.welrara.baselib.base.AppBaseActivity;
import cn.welrara.baselib.bean.AppConfig;
import cn.welrara.baselib.bean.EventBusMsg;
import cn.welrara.baselib.bean.QueryAdPlugin;
import cn.welrara.baselib.data.BaseConfigs;
import cn.welrara.baselib.service.ServerManager;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.PackageUtils;

import com.bytedance.msdk.adapter.gdt.GdtNetworkRequestInfo;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdLoadInfo;
import com.bytedance.msdk.api.v2.ad.splash.GMSplashAd;
import com.bytedance.msdk.api.v2.ad.splash.GMSplashAdListener;
import com.bytedance.msdk.api.v2.ad.splash.GMSplashAdLoadCallback;
import com.bytedance.msdk.api.v2.slot.GMAdSlotSplash;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import pub.devrel.easypermissions.EasyPermissions;

public class SplashActivity extends AppBaseActivity implements EasyPermissions.PermissionCallbacks {
    private static final String TAG = "SplashActivity";

    /**
     * Main-thread handler whose only handled message, what == 1, means the splash time is up and
     * calls tryEnterMain; removeMessages(1) cancels or restarts that countdown.
     */
    private Handler splashHandler;
    @ViewInject(R.id.tv_app_name)
    private TextView appNameView;
    @ViewInject(R.id.layout_ad)
    private FrameLayout adLayout;
    @ViewInject(R.id.tv_close_ad)
    private TextView closeAdView;

    /**
     * Background cache sweep started in onCreate and disposed in onDestroy, so its result callback
     * does not reach a destroyed activity.
     */
    private Disposable cacheCleanDisposable;
    /**
     * Pending server query for the ad settings. A new query disposes the previous one, and
     * onDestroy disposes the last.
     */
    private Disposable adConfigDisposable;
    /**
     * True between onResume and onPause. scheduleAdTimeout only arms the countdown while it is
     * true.
     */
    private boolean resumed = false;

    private PermissionRequestTipDialog permissionTipDialog;
    /**
     * Set on the main thread once the sweep ends, whether it succeeds or fails; tryEnterMain waits
     * for it.
     */
    private boolean cacheCleaned;
    /**
     * Set by tryEnterMain when the splash should end. If the sweep is still running, its callback
     * sees this flag and calls tryEnterMain again.
     */
    private boolean splashDone;
    /**
     * Keeps postStartEvent to one post of each event, even though several permission paths call
     * it.
     */
    private boolean eventPosted = false;
    /**
     * Set by beginAdLoad so that fetchAdConfig starts at most one ad load per instance, although
     * startAdFlow runs on every resume.
     */
    private boolean adRequested = false;

    private GMSplashAd splashAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops the screen from dimming while the splash waits on the countdown, the ad and the
        // cache sweep.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_splash);
        // Fills the @ViewInject fields from the layout; they are null before this call.
        x.view().inject(this);

        splashHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message message) {

                // Drops a message that arrives when isAlive reports false.
                if (!isAlive()) {
                    return;
                }
                switch (message.what) {
                    case 1:
                        tryEnterMain();
                        break;
                }
            }
        };
        appNameView.setText(PackageUtils.getAppName(this));

        // When the stored flag says permissions still need checking, the tip dialog comes first,
        // and checkPermissions runs only after the user agrees. Otherwise checking starts at once.
        if (SharedPreferenceService.isNeedCheckAllPermission()) {
            showPermissionTip();
        } else {
            checkPermissions();
        }

        // Tapping the close-ad label opens VIPActivity without finishing the splash; the label is
        // made visible in onAdShow.
        closeAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.startActivity(SplashActivity.this, new Intent(SplashActivity.this, VIPActivity.class));
            }
        });
        // Started here so the sweep runs in parallel with the permission step and the countdown.
        clearImageCache();

        // Posted on every creation, unlike events 1 and 2, which wait for the permission step in
        // postStartEvent.
        EventBus.getDefault().post(new EventBusMsg(9));
    }

    /**
     * Called from checkPermissions, the permission result, onResume and after the ad settings
     * arrive. Each call may start the ad load and re-arms the countdown, because scheduleAdTimeout
     * removes message 1 before posting it.
     */
    private void startAdFlow() {
        fetchAdConfig();
        scheduleAdTimeout();
    }

    /**
     * The ad slot is sized in pixels from the container. A width or height of zero means the
     * layout has not been measured yet, so the method reposts itself to the container and retries
     * on a later main-thread turn until both are non-zero.
     */
    private void loadSplashAd() {
        final int width = adLayout.getWidth();
        final int height = adLayout.getHeight();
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

        // Asks for an image the size of the container and gives the SDK 6000 ms to load before
        // onAdLoadTimeout.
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
                    // A load timeout and a load failure both go to tryEnterMain, so a missing ad
                    // moves the splash on instead of waiting for the countdown.
                    @Override
                    public void onAdLoadTimeout() {
                        Log.i(TAG, "开屏广告加载超时.......");
                        if (splashAd != null) {
                            Log.d(TAG, "ad load infos: " + splashAd.getAdLoadInfoList());
                        }
                        tryEnterMain();
                    }

                    @Override
                    public void onSplashAdLoadFail(@NonNull AdError adError) {
                        Log.e(TAG,
                                "开屏广告加载失败:" + adError.code + " " + adError.message);
                        if (splashAd != null) {
                            Log.e(TAG, "开屏广告加载失败:" + splashAd.getAdLoadInfoList());
                        }
                        tryEnterMain();
                    }

                    @Override
                    public void onSplashAdLoadSuccess() {
                        if (splashAd != null) {

                            if (splashHandler != null) {
                                // Cancels the running countdown so it cannot end the splash while
                                // the ad is about to show.
                                splashHandler.removeMessages(1);
                            }
                            List<AdLoadInfo> loadInfoList = splashAd.getAdLoadInfoList();
                            // A success with no load info is treated as no ad. Otherwise a 3000 ms
                            // fallback is armed before showAd, and onAdShow cancels it. If the ad
                            // never reports being shown, message 1 ends the splash 3 s after the
                            // load.
                            if (loadInfoList != null && loadInfoList.size() > 0) {
                                if (splashHandler != null) {
                                    splashHandler.sendEmptyMessageDelayed(1, 3000);
                                }
                                splashAd.showAd(adLayout);
                            } else {
                                tryEnterMain();
                            }

                        }
                        Log.e(TAG, "load splash ad success ");
                    }
                });
    }

    /**
     * Each way the ad can end (dismissed, skipped or failing to show) calls tryEnterMain; a click
     * only logs.
     */
    GMSplashAdListener splashAdListener = new GMSplashAdListener() {
        @Override
        public void onAdClicked() {
            Log.d(TAG, "开屏广告被点击");

        }

        @Override
        public void onAdDismiss() {
            Log.d(TAG, "开屏广告消失");
            tryEnterMain();
        }

        @Override
        public void onAdShow() {
            Log.d(TAG, "开屏广告展示成功");
            // Shows the label that leads to VIPActivity and cancels the fallback from
            // onSplashAdLoadSuccess, so the ad's own dismiss or skip decides when the splash ends.
            closeAdView.setVisibility(View.VISIBLE);
            if (splashHandler != null) {
                splashHandler.removeMessages(1);
            }

        }

        @Override
        public void onAdShowFail(AdError adError) {
            Log.d(TAG, "开屏广告展示失败");
            tryEnterMain();
        }

        @Override
        public void onAdSkip() {
            Log.i(TAG, "开屏广告被跳过");
            tryEnterMain();
        }
    };

    private void beginAdLoad() {
        // Set before loading so that a repeat call to fetchAdConfig during the asynchronous load
        // sees it and returns.
        adRequested = true;
        loadSplashAd();
    }

    /**
     * Posts events 1 and 2 once per instance; eventPosted is set only after both posts.
     */
    private void postStartEvent() {
        if (!eventPosted) {
            EventBus.getDefault().post(new EventBusMsg(1));
            EventBus.getDefault().post(new EventBusMsg(2));
            eventPosted = true;
        }
    }

    private void showPermissionTip() {
        // The dialog is built once and reused on later calls. Disagreeing finishes the activity
        // without opening the main screen.
        if (permissionTipDialog == null) {
            permissionTipDialog = new PermissionRequestTipDialog(this);
            permissionTipDialog.setOnAgreeListener(new PermissionRequestTipDialog.OnAgreeListener() {
                @Override
                public void onDisagree() {
                    finish();
                }

                @Override
                public void onAgree() {
                    checkPermissions();
                }
            });
        }
        permissionTipDialog.show();
    }

    /**
     * The first of the two conditions to hold records splashDone and returns, and the sweep
     * callback calls back here when it sees that flag. For example, a 2000 ms countdown that fires
     * while the sweep is still summing file sizes only sets splashDone, and the main screen opens
     * when the sweep ends.
     */
    private void tryEnterMain() {
        if (!isAlive()) return;
        splashDone = true;
        if (!cacheCleaned) {
            return;
        }
        // runOnUiThread runs at once when already on the main thread and posts otherwise, so
        // callers on any thread can use this.
        runOnUiThread(this::enterMainActivity);
    }

    /**
     * Returns false on every call, so fetchAdConfig returns before any ad work and
     * scheduleAdTimeout uses the 2000 ms delay.
     */
    private boolean isAdAllowed() {
        Log.i(TAG, "当前不允许显示广告");
        return false;
    }


    /**
     * Below API 23, permissions are granted at install, so the stored flag is cleared and the flow
     * starts. When all REQUIRED_PERMISSIONS are already held, the same happens. Otherwise the
     * system request is shown with code 1000, and the flow continues in
     * onRequestPermissionsResult. When the flag is already clear, the flow starts without any
     * check.
     */
    private void checkPermissions() {
        if (SharedPreferenceService.isNeedCheckAllPermission()) {
            if (Build.VERSION.SDK_INT < 23) {
                postStartEvent();
                SharedPreferenceService.setNeedCheckAllPermission(false);
                startAdFlow();
            } else {
                // 先检查权限，无权限则向用户申请
                String[] perms = BaseConfigs.REQUIRED_PERMISSIONS;
                if (!EasyPermissions.hasPermissions(this, perms)) {
                    EasyPermissions.requestPermissions(this,
                            getString(R.string.permission_agree_tip),
                            1000, perms);
                } else {
                    postStartEvent();
                    SharedPreferenceService.setNeedCheckAllPermission(false);
                    startAdFlow();
                }
            }
        } else {
            postStartEvent();
            startAdFlow();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only logs. The flow continues from onRequestPermissionsResult whether the user grants or
        // denies.
        if (requestCode == 1000) {
            Log.i(TAG, "onPermissionsGranted: 用户已授权");
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (requestCode == 1000) {
            Log.i(TAG, "onPermissionsDenied： 用户拒绝授权");
        }
    }

    /**
     * Reports false for every permission.
     */
    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        // Whatever the grant results, code 1000 clears the stored need-check flag and continues
        // the flow, so a denial does not block entry to the app.
        if (requestCode == 1000) {
            Log.i(TAG, "onRequestPermissionsResult");
            postStartEvent();
            SharedPreferenceService.setNeedCheckAllPermission(false);
            startAdFlow();
        }
    }

    /**
     * On an IO thread, sums the sizes of the plain files directly inside the CacheImg folder under
     * the app's files directory, and deletes them all once the total reaches the limit; subfolders
     * are neither counted nor removed. Success or error is delivered on the main thread and marks
     * the sweep as done.
     */
    private void clearImageCache() {
        cacheCleanDisposable = Observable.just(1)
                .map(new Function<Integer, Integer>() {
                    @Override
                    public Integer apply(@NonNull Integer integer) throws Exception {
                        File imageDir = new File(x.app().getFilesDir(), "CacheImg");
                        long startTime = System.currentTimeMillis();
                        if (imageDir.exists()) {
                            File[] files = imageDir.listFiles();

                            if (files != null && files.length > 0) {
                                //查看当前文件夹大小，如果超过了10G，那么就全部删除
                                long totalSize = 0;
                                for (File file : files) {
                                    if (file.isFile()) {
                                        totalSize += file.length();
                                    }
                                }
                                // 10 * 1024 * 1024 is 10,485,760 and fits in an int; multiplying
                                // by 1024L widens to long before it can overflow, giving
                                // 10,737,418,240 bytes (10 GiB). For example, three files of 4 GiB
                                // each sum to 12 GiB, and all three are deleted.
                                if (totalSize >= 10 * 1024 * 1024 * 1024L) {
                                    for (File file : files) {
                                        if (file.isFile()) {
                                            // The result of delete is ignored. A file that cannot
                                            // be deleted stays and is counted again in the next
                                            // sweep.
                                            file.delete();
                                        }
                                    }
                                }
                            }
                        }
                        long endTime = System.currentTimeMillis();
                        Log.i(TAG, "删除缓存文件耗费时间:" + (endTime - startTime));
                        return 0;
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (!isAlive()) return;
                        cacheCleaned = true;
                        if (splashDone) {
                            tryEnterMain();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // An error also ends the sweep, so a failed cache check cannot keep the
                        // splash from advancing.
                        if (!isAlive()) return;
                        cacheCleaned = true;
                        if (splashDone) {
                            tryEnterMain();
                        }
                    }
                });
    }

    /**
     * The body is empty and does not call super, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        //启动页屏蔽返回键
    }

    /**
     * Not armed while paused or while permissions still need checking, so the countdown cannot end
     * the splash under the permission dialogs. Removing message 1 first means repeated calls
     * restart one countdown rather than stacking several. The 5000 ms delay applies only when
     * isAdAllowed returns true.
     */
    private void scheduleAdTimeout() {
        if (splashHandler == null || !resumed) {
            return;
        }
        if (SharedPreferenceService.isNeedCheckAllPermission()) {
            return;
        }
        splashHandler.removeMessages(1);
        splashHandler.sendEmptyMessageDelayed(1, isAdAllowed() ? 5000 : 2000);
    }

    private void enterMainActivity() {
        Intent intent = new Intent(this, PaintMainActivity.class);
        ActivityUtils.startActivity(this, intent);
        // finish removes the splash from the back stack, so pressing back from the main screen
        // does not return here.
        finish();
    }


    /**
     * With the stored need-show-ad flag set, the ad loads at once. Otherwise the server is queried
     * on an IO thread, and if the flag has become set, startAdFlow is called, which comes back
     * here and takes the load branch.
     */
    private void fetchAdConfig() {

        if (!isAdAllowed()) {
            return;
        }

        if (adRequested) {
            Log.i(TAG, "当前已经加载广告");
            return;
        }

        //已经确定需要显示广告，就直接加载
        if (SharedPreferenceService.isNeedShowAd()) {
            beginAdLoad();
        } else {
            // Cancels a query still running from an earlier resume, so only the latest one
            // delivers its result.
            if (adConfigDisposable != null && !adConfigDisposable.isDisposed()) {
                adConfigDisposable.dispose();
            }
            adConfigDisposable = Observable.just(1)
                    .map(new Function<Integer, Integer>() {
                        @Override
                        public Integer apply(@NonNull Integer integer) throws Exception {
                            int versionCode = PackageUtils.getVersionCode(x.app());
                            String channel = PackageUtils.getChannel(x.app());

                            // Each server call has its own try block. A failed plugin query still
                            // lets the ad strategy be fetched, and a failed call leaves the stored
                            // value it would have set unchanged.
                            try {
                                QueryAdPlugin queryAdPlugin = ServerManager.getUrlService()
                                        .queryAdPlugin(channel, versionCode, "qiho").execute().body().getResult();
                                SharedPreferenceService.setNeedShowAd(queryAdPlugin.isShowAd());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            //获取广告策略
                            try {
                                AppConfig appConfig = ServerManager
                                        .getUrlService()
                                        .queryAppConfig(PackageUtils.getChannel(x.app()))
                                        .execute()
                                        .body()
                                        .getResult();
                                Log.i(TAG, "当前广告策略:" + appConfig.getAdStrategy());
                                SharedPreferenceService.setAdStrategy(appConfig.getAdStrategy());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            //判定时间
                            if (!SharedPreferenceService.isNeedShowAd()) {
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                                boolean needDelayShowAd = false;
                                try {
                                    long dateLong = simpleDateFormat.parse("2022-03-30 18:00:00").getTime();
                                    needDelayShowAd = (System.currentTimeMillis() >= dateLong);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                if (needDelayShowAd && !CommonUtils.isAdForbidden()) {
                                    SharedPreferenceService.setNeedShowAd(true);
                                }
                            }

                            return 0;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {

                            if (!isAlive()) return;

                            // Runs on the main thread. startAdFlow re-enters fetchAdConfig, which
                            // now sees the flag and begins the load, and it also re-arms the
                            // countdown.
                            if (SharedPreferenceService.isNeedShowAd()) {
                                startAdFlow();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // Errors are only printed, and no ad load is started from this query.
                            throwable.printStackTrace();
                        }
                    });

        }

    }

    @Override
    protected void onDestroy() {
        // Clears every pending handler message, disposes both background chains and destroys the
        // ad, so pending work does not call back into this instance.
        if (splashHandler != null) {
            splashHandler.removeCallbacksAndMessages(null);
        }
        if (cacheCleanDisposable != null && !cacheCleanDisposable.isDisposed()) {
            cacheCleanDisposable.dispose();
        }

        if (adConfigDisposable != null && !adConfigDisposable.isDisposed()) {
            adConfigDisposable.dispose();
        }

        if (splashAd != null) {
            splashAd.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // Clearing the flag and cancelling message 1 here, then re-arming in onResume, means time
        // spent paused (for example under the system permission dialog) does not count toward the
        // splash timeout.
        resumed = false;
        if (splashHandler != null) {
            splashHandler.removeMessages(1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Runs startAdFlow again on each resume. adRequested and removeMessages keep repeated
        // resumes from loading twice or stacking countdowns.
        resumed = true;
        startAdFlow();
    }
}
