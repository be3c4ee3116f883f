/*
 * Sets up the app process and tracks activity lifecycles. onCreate does its work only in the main
 * process: it stores the singleton, builds a main-thread Handler that passes each message to the
 * registered listeners, starts preferences and the common service, and registers itself for
 * lifecycle callbacks. The heavier setup in initApp runs at startup only when privacy consent is
 * already stored; the method is public, so other code can also call it. onActivityStarted and
 * onActivityStopped keep a started-activity count, which is used to spot a return from the
 * background and may then show an interstitial ad on the main screen. onTerminate releases the
 * services and any pending handler messages.
 */
package cn.vellelor.edu.paint.system;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;

import cn.vellelor.edu.paint.data.GlobalValue;
import cn.vellelor.edu.paint.listener.OnMainHandlerEventListener;
import cn.vellelor.edu.paint.service.AppCommonService;
import cn.vellelor.edu.paint.service.AppServerManager;
import cn.vellelor.edu.paint.service.DraftService;
import cn.vellelor.edu.paint.service.OnlineParamManager;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.ui.activity.HorizontalInitActivity;
import cn.vellelor.edu.ui.activity.HorizontalSplashActivity;
import cn.vellelor.edu.ui.activity.InitActivity;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.vellelor.edu.ui.activity.SplashActivity;
import cn.vellelor.edu.ui.activity.SplashAdShowActivity;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.service.HuaweiAuthService;
import cn.welrara.baselib.service.HuaweiCloudDBService;
import cn.welrara.baselib.service.HuaweiStorageManagerService;
import cn.welrara.baselib.service.ServerManager;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.AppUtils;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.ViewUtils;
import cn.welrara.baselib.utils.Md5Utils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PackageUtils;

import com.baidu.mobstat.StatService;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bytedance.msdk.api.v2.GMAdConfig;
import com.bytedance.msdk.api.v2.GMConfigUserInfoForSegment;
import com.bytedance.msdk.api.v2.GMMediationAdSdk;
import com.bytedance.msdk.api.v2.GMPangleOption;
import com.bytedance.msdk.api.v2.GMSettingConfigCallback;
import com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Portrait_Activity;
import com.facebook.common.internal.Supplier;
import com.facebook.common.memory.MemoryTrimmableRegistry;
import com.facebook.common.memory.NoOpMemoryTrimmableRegistry;
import com.facebook.common.util.ByteConstants;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.llew.huawei.verifier.LoadedApkHuaWei;
import com.tencent.bugly.crashreport.CrashReport;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class PaintApplication extends Application implements Application.ActivityLifecycleCallbacks{


    /**
     * Set by initDatabase. It stays null if initApp has not run or if opening the database threw.
     */
    private DbManager dbManager;

    /**
     * Assigned in onCreate only in the main process, so getInstance returns null before onCreate
     * and in any other process.
     */
    private static PaintApplication instance;

    /**
     * 主线程Handler
     */
    private Handler mainHandler;

    /**
     * Created in onCreate; addMainHandlerListener and removeMainHandlerListener do nothing while
     * it is still null.
     */
    private List<OnMainHandlerEventListener> mainHandlerListeners;

    /**
     * Created and initialised in initApp, and released in onTerminate only if it exists.
     */
    private AppServerManager serverManager;

    /**
     * Created and initialised in onCreate whether or not privacy consent is given, and released in
     * onTerminate.
     */
    private AppCommonService commonService;

    /**
     * Either getDraftService or initApp may create it, and each creates it only when it is null.
     */
    private DraftService draftService;

    /**
     * Builds the ad mediation config. The ad user id is an MD5 of a random UUID, made once and
     * persisted, so later launches reuse it; it goes into the user segment info with fixed gender,
     * channel, age and value-group values.
     */
    private GMAdConfig buildAdConfig(){
        String adUserId = SharedPreferenceService.getAdUserId();
        // An empty or missing stored id means none has been made yet, so a new one is generated
        // and saved.
        if(TextUtils.isEmpty(adUserId)){
            adUserId = Md5Utils.getMd5(UUID.randomUUID().toString());
            SharedPreferenceService.setAdUserId(adUserId);
        }
        GMAdConfig.Builder builder = new GMAdConfig.Builder()
                .setAppId("YOUR_GROMORE_APP_ID") //填写你的GroMore AppID
                .setAppName(PackageUtils.getAppName(this))//设置需要的appName，最大20个字符,一经设置不能修改。出现在建议屏蔽下的广告界面中
                .setOpenAdnTest(false)
                .setDebug(false);//建议开启debug 出错的时候 ，可以在终端打印更多的错误信息，但是会有一些卡顿
        GMConfigUserInfoForSegment segment = new GMConfigUserInfoForSegment();
        segment.setUserId(adUserId);
        segment.setGender("unknown");//用户性别
        segment.setChannel("qiho");//渠道
        segment.setSubChannel("qiho");//子渠道
        segment.setAge(999);//年龄
        segment.setUserValueGroup("paint_user");//用户价值分组
        builder.setConfigUserInfoForSegment(segment);
        builder.setPangleOption(new GMPangleOption.Builder()
                .setIsPaid(false) //是否为付费应用
                .setAllowShowNotify(true) //是否允许sdk展示通知栏提示
                .setTitleBarTheme(0)  //落地页topbar样式
                .setAllowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
                .setIsUseTextureView(false) //是否使用TextureView控件播放视频
                .setDirectDownloadNetworkType(2,3,5,4,1)//允许直接下载的网络状态集合
                .setNeedClearTaskReset()
                .build());

        return builder.build();
    }

    public static PaintApplication getInstance() {
        return instance;
    }

    /**
     * Initialises the ad SDK with buildAdConfig; the callback only logs when the SDK reports its
     * settings loaded.
     */
    private void initGroMoreAd() {
        GMMediationAdSdk.initialize(this, buildAdConfig());
        GMMediationAdSdk.registerConfigCallback(new GMSettingConfigCallback() {
            @Override
            public void configLoad() {
                Log.i("PaintApplication", "GroMore SDK初始化成功");
            }
        });
    }

    private void initCrashReport() {
        //初始化Bugly崩溃上报
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

    }

    /**
     * Opens version 1 of the local database through xUtils. Each open enables write-ahead logging,
     * and upgrades go to onDbUpgrade; any exception is only printed, which leaves dbManager null.
     */
    private void initDatabase(){
        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
                .setDbName("ex_paint.db")
                .setDbVersion(1)
                .setDbOpenListener(dbManager->{
                    enableWriteAheadLog(dbManager);
                })
                .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                    @Override
                    public void onUpgrade(DbManager db, int oldVersion, int newVersion) throws DbException {
                        onDbUpgrade(db,oldVersion,newVersion);
                    }
                });
        try {
            dbManager = x.getDb(daoConfig);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initFresco(){
        // Fresco calls this supplier to read the bitmap cache limits from createMemoryCacheParams.
        Supplier<MemoryCacheParams> memoryCacheParamsSupplier = ()->createMemoryCacheParams();
        MemoryTrimmableRegistry memoryTrimmableRegistry = NoOpMemoryTrimmableRegistry.getInstance();
        // The registered trimmable ignores every trim level it is given.
        memoryTrimmableRegistry.registerMemoryTrimmable((i)->{});
        // Downsampling and RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888) cut decoded
        // image memory: a 1000x1000 image takes 2,000,000 bytes instead of 4,000,000.
        ImagePipelineConfig config = ImagePipelineConfig
                .newBuilder(this)
                .setDownsampleEnabled(true)
                .setResizeAndRotateEnabledForNetwork(true)
                .setBitmapsConfig(Bitmap.Config.RGB_565)
                .setBitmapMemoryCacheParamsSupplier(memoryCacheParamsSupplier)
                .setMemoryTrimmableRegistry(memoryTrimmableRegistry)
                .build();
        Fresco.initialize(this, config);
    }

    /**
     * Turns off debug logging and marks statistics collection as authorised before starting it.
     */
    private void initStatService(){
        StatService.setDebugOn(false);
        StatService.setAuthorizedState(this,true);
        StatService.start(this);
    }

    /**
     * Asks for the device advertising identifier asynchronously. A non-empty OAID is persisted,
     * while an empty one leaves any earlier stored value in place; exceptions thrown during SDK
     * init are printed and ignored.
     */
    private void initIdentifierSdk(){
        try{
            MdidSdkHelper.InitSdk(this, true, new IIdentifierListener() {
                @Override
                public void OnSupport(boolean b, IdSupplier idSupplier) {
                    if(idSupplier==null){
                        return;
                    }
                    String oaid = idSupplier.getOAID();
                    if(!TextUtils.isEmpty(oaid)){
                        SharedPreferenceService.setDeviceOaid(oaid);
                    }
                    Log.i("PaintApplication", "当前广告标识符:"+oaid);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void initRxJavaErrorHandler(){
        // Undeliverable RxJava errors go to onRxJavaError, which only logs them; without a
        // handler, RxJava passes them to the thread's uncaught-exception handler, which here kills
        // the process.
        RxJavaPlugins.setErrorHandler((e)->{
            onRxJavaError(e);
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so classes in secondary dex files can already be loaded
        // when onCreate runs.
        MultiDex.install(this);  //方法数超过65535时，启用 MultiDex
    }

    /**
     * Listeners get every message handled by mainHandler, on the main thread.
     */
    public void addMainHandlerListener(OnMainHandlerEventListener listener){
        if(mainHandlerListeners!=null){
            mainHandlerListeners.add(listener);
        }
    }

    public void removeMainHandlerListener(OnMainHandlerEventListener listener){
        if(mainHandlerListeners!=null){
            mainHandlerListeners.remove(listener);
        }
    }

    public DbManager getDbManager() {
        return dbManager;
    }



    /**
     * 获取草稿服务
     */
    public DraftService getDraftService(){
        // Creates and initialises the service on first use if initApp has not already done so.
        if(draftService==null){
            draftService = new DraftService();
            draftService.init();
        }
        return draftService;
    }

    /**
     * 获取主线程Handler
     */
    public Handler getMainHandler(){
        return mainHandler;
    }

    public void addActivity(Activity activity){
        // Skips the add when the activity is already at the top, so the same activity is not
        // pushed twice in a row.
        if(ActivityUtils.getTopActivity()!=activity){
            ActivityUtils.addActivity(activity);
        }
    }

    /**
     * Runs the setup that needs privacy consent. It relies on onCreate having initialised
     * SharedPreferenceService, since it reads and writes preferences right away.
     */
    public void initApp(){
        int sdkVersion = Build.VERSION.SDK_INT;
        // The verifier hook is applied only below API 23 and only on devices that DeviceUtils
        // reports as Huawei.
        if (sdkVersion < 23 && DeviceUtils.isHuaweiDevice()) {
            LoadedApkHuaWei.hookHuaWeiVerifier(this);
        }
        ViewUtils.setContext(this);
        ViewUtils.initToast(this);
        ServerManager.init();

        initFresco();
        // Wraps whatever default handler exists at this point, so that handler still runs before
        // ApplicationCarashHandler kills the process.
        Thread.setDefaultUncaughtExceptionHandler(new ApplicationCarashHandler(Thread.getDefaultUncaughtExceptionHandler()));
        //初始化安装包时间戳
        if(SharedPreferenceService.getInstallTime()==-1){
            // -1 is the unset value, so the install time is written only once, on the first launch
            // with consent.
            SharedPreferenceService.setInstallTime(System.currentTimeMillis());
        }

        // Grows by one on each initApp call, so normally once per consented process start.
        SharedPreferenceService.setAppStartCount(SharedPreferenceService.getAppStartCount()+1);
        // serverManager and draftService are created only when null, but init is called on them on
        // every initApp run.
        if(serverManager==null){
            serverManager = new AppServerManager();
        }
        serverManager.init(this);

        if(draftService==null){
            draftService = new DraftService();
        }
        draftService.init();

        //初始化华为云同步服务
        HuaweiCloudDBService.initCloudDB(this);
        initRxJavaErrorHandler();
        initDatabase();
        /*华为登录初始化 */
        HuaweiAuthService.init(this);
        HuaweiAuthService.signInAnonymously2();

        // Cloud storage starts only on API 21 or higher, matching the guard around its release in
        // onTerminate.
        if(sdkVersion>=Build.VERSION_CODES.LOLLIPOP){
            //初始化华为云盘存储服务
            HuaweiStorageManagerService.getInstance().init();
        }

        // The ad, statistics, identifier and crash-report SDKs start last, after the app's own
        // services and the database.
        initGroMoreAd();
        initStatService();
        initIdentifierSdk();
        initCrashReport();

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Log.i("PaintApplication", activity.getClass().getSimpleName()+"->onActivityCreated");
        // Every created activity is tracked, so the crash handler's finishAll can close it.
        ActivityUtils.addActivity(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Keeps the ActivityUtils list limited to activities that have not been destroyed.
        ActivityUtils.removeActivity(activity);
        Log.i("PaintApplication", activity.getClass().getSimpleName()+"->onActivityDestroyed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.i("PaintApplication", activity.getClass().getSimpleName()+"->onActivityPaused");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.i("PaintApplication", activity.getClass().getSimpleName()+"->onActivityResumed");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Log.i("PaintApplication", activity.getClass().getSimpleName()+"->onActivitySaveInstanceState");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.i("PaintApplication", activity.getClass().getSimpleName()+"->onActivityStarted");
        // The count goes up before the foreground check, so the first activity started after a
        // return from the background already counts as foreground.
        ActivityUtils.incrementStartedCount();
        //在APP从后台进入的时候
        if(ActivityUtils.isAppInForeground()){
            Activity topActivity = ActivityUtils.getTopActivity();
            // An ad is considered only if all of these hold: ads are enabled; isAdShowEnabled was
            // re-armed by onActivityStopped; the top activity is not a splash, init or ad-SDK
            // activity; at least 5000 ms have passed since going to the background; the online
            // parameter allows interstitials; privacy is agreed; the network is up; there is no
            // valid VIP; and no ad is already showing. For example, going to the background at
            // t=10,000 and starting at t=13,000 gives 3,000 < 5,000, so no ad. Even then, only the
            // exact PaintMainActivity class shows one.
            if (PaintAppUtils.isAdEnabled()
                    && topActivity != null
                    && topActivity.getClass() != SplashActivity.class
                    && topActivity.getClass() != SplashAdShowActivity.class
                    && topActivity.getClass() != InitActivity.class
                    && GlobalValue.isAdShowEnabled
                    && topActivity.getClass() != HorizontalSplashActivity.class
                    && topActivity.getClass() != HorizontalInitActivity.class
                    && topActivity.getClass() != Stub_Standard_Portrait_Activity.class
                    && Math.abs(System.currentTimeMillis() - SharedPreferenceService.getLastBackgroundTime()) >= 5000
                    && OnlineParamManager.INSTANCE.isShowInsertAd()
                    && SharedPreferenceService.isAgreePrivacy()
                    && NetWorkUtils.isNetworkAvailable(this)
                    && !BaseAppUtils.isVipValid()
                    && !BaseGlobalValue.isAdShowing) {
                //展示插屏广告
                if(topActivity.getClass()==PaintMainActivity.class){
                    ((PaintMainActivity)topActivity).showInsertAd();
                }
            }
            // Cleared on every foreground start, whether or not an ad was shown, so later activity
            // starts in the same session do not try again until the app goes to the background.
            GlobalValue.isAdShowEnabled = false;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.i("PaintApplication", activity.getClass().getSimpleName()+"->onActivityStopped");
        // When the count shows the app has left the foreground, the ad flag is re-armed and the
        // time is saved for the 5000 ms check in onActivityStarted.
        ActivityUtils.decrementStartedCount();
        if(!ActivityUtils.isAppInForeground()){
            GlobalValue.isAdShowEnabled = true;
            SharedPreferenceService.setLastBackgroundTime(System.currentTimeMillis());
        }
    }

    private static void enableWriteAheadLog(DbManager dbManager)throws DbException{
        // Called on every database open through the DaoConfig listener; with write-ahead logging,
        // reads can go on while a write is in progress.
        dbManager.getDatabase().enableWriteAheadLogging();
    }

    /**
     * Limits the bitmap memory cache and its eviction queue to 200 MB each (200 * ByteConstants.MB
     * = 209,715,200 bytes). The entry-count and per-image limits are set to Integer.MAX_VALUE, so
     * in practice they never bind.
     */
    private static MemoryCacheParams createMemoryCacheParams() {
        // 设置图片缓存大小为200M
        return new MemoryCacheParams(
                200 * ByteConstants.MB, // 内存缓存中总图片的最大大小,以字节为单位。200M
                Integer.MAX_VALUE,  // 内存缓存中图片的最大数量。
                200 * ByteConstants.MB, // 内存缓存中准备清除但尚未被删除的总图片的最大大小,以字节为单位。200M
                Integer.MAX_VALUE, // 内存缓存中准备清除的总图片的最大数量。
                Integer.MAX_VALUE      // 内存缓存中单个图片的最大大小。
        );
    }

    /**
     * 数据库升级处理
     * @param oldVersion
     * @param newVersion
     */
    private static void onDbUpgrade(DbManager dbManager,int oldVersion,int newVersion)throws DbException{

    }

    private static void onMiSdkInit(int code,String msg){
        // -2001 is the only code logged as success; every other code is logged as failure, and msg
        // is not used.
        if(code==-2001){
            Log.i("PaintApplication", "小米支付初始化成功");
        }else{
            Log.i("PaintApplication", "小米支付初始化失败");
        }
    }

    private static void onRxJavaError(Throwable e){
        //捕获RxJava的全局异常
        Log.i("PaintApplication", "RxJava发生全局错误");
        e.printStackTrace();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // xUtils is initialised before the process check, so every process gets it; everything
        // after the check runs only in the main process, and an empty process name counts as the
        // main process.
        x.Ext.init(this);
        String processName = AppUtils.getProcessName(android.os.Process.myPid());
        if (!TextUtils.isEmpty(processName) && !this.getPackageName().equals(processName)) {
            //非主进程不做初始化
            return;
        }

        // Assigned before any service starts, so getInstance and getMainHandler return values from
        // this point on.
        instance = this;
        mainHandlerListeners = new ArrayList<>();
        mainHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(@NonNull Message msg) {
                // Listeners run on the main thread in registration order. The loop walks a copy of
                // the list, so listeners added or removed during it take effect from the next message.
                if(mainHandlerListeners!=null){
                    Iterator<OnMainHandlerEventListener> mainHandlerListenerIterator = new ArrayList<>(mainHandlerListeners).iterator();
                    while (mainHandlerListenerIterator.hasNext()){
                        OnMainHandlerEventListener listener = mainHandlerListenerIterator.next();
                        listener.onMainHandlerEvent(msg);
                    }

                }
            }
        };
        // Preferences have to be ready before isAgreePrivacy is read below and before initApp uses
        // them.
        SharedPreferenceService.init(this);
        if(commonService==null){
            commonService = new AppCommonService();
        }
        commonService.init(this);
        // Registered whether or not consent is given, so activity tracking and the foreground ad
        // check always run.
        this.registerActivityLifecycleCallbacks(this);
        // Without stored consent, initApp is skipped here and the consent-dependent services are
        // not started.
        if(SharedPreferenceService.isAgreePrivacy()){
            initApp();
        }
    }

    @Override
    public void onTerminate() {
        // Each service is released only if it was created; removeCallbacksAndMessages(null) drops
        // every pending message and runnable on mainHandler.
        unregisterActivityLifecycleCallbacks(this);
        if(serverManager!=null){
            serverManager.release();
        }
        if(commonService!=null){
            commonService.release();
        }
        if(draftService!=null){
            draftService.release();
        }

        if(mainHandler!=null){
            mainHandler.removeCallbacksAndMessages(null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            HuaweiStorageManagerService.getInstance().release();
        }
        SharedPreferenceService.unregisterListener();
        super.onTerminate();
    }

    public void initMiSdk(Activity activity){
        // Skipped on devices that DeviceUtils reports as Huawei. Otherwise it registers the
        // application, initialises MiCommplatform with the given activity, sends the result to
        // onMiSdkInit and turns off the SDK's toasts.
        if(DeviceUtils.isHuaweiDevice()){
            return;
        }

        MiCommplatform.setApplication(this);
        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId("YOUR_MI_APP_ID");
        appInfo.setAppKey("YOUR_MI_APP_KEY");
        MiCommplatform.Init(activity, appInfo, (code,msg)->{
            onMiSdkInit(code,msg);
        });
        MiCommplatform.getInstance().setToastDisplay(false);
    }

}
