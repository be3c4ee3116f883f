/*
 * Reacts to app-wide events. init stores the context, creates and registers a WeChat API handle,
 * registers one broadcast receiver for locale, connectivity and WeChat refresh actions, and
 * subscribes this object to EventBus. EventBus messages of type 9 and 10 start jobs that query ad
 * settings or fetch online parameters on an io thread. The Disposable of each job is kept, so a
 * repeated request cancels the previous run and release cancels both. release also unregisters the
 * receiver and the EventBus subscription, so it belongs after init on the same instance.
 */
package cn.vellelor.edu.paint.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.vellelor.edu.paint.utils.CommonUtils;
import cn.welrara.baselib.bean.AppConfig;
import cn.welrara.baselib.bean.BaseServerResponse;
import cn.welrara.baselib.bean.EventBusMsg;
import cn.welrara.baselib.bean.QueryAdPlugin;
import cn.welrara.baselib.service.HuaweiAuthService;
import cn.welrara.baselib.service.ServerManager;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.AppUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PackageUtils;

import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.x;

//程序普通服务管理
public class AppCommonService {

    /**
     * Set in init; release uses it to unregister the receiver and skips that step while it is
     * still null.
     */
    private Context context;

    /**
     * Null until init runs, which is why the receiver checks it before re-registering the app id.
     */
    private IWXAPI wxApi;

    /**
     * Handles of the running ad-config and online-param jobs; disposed before a new run of the
     * same job and in release.
     */
    private Disposable adConfigDisposable, onlineParamsDisposable;

    /**
     * A single receiver serves all three actions added to the filter in init and branches on the
     * intent action.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A system language change exits the whole app instead of refreshing it in place.
            if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                //系统语言变化
                AppUtils.exitApp();
            } else {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    // Only a positive network check triggers the Huawei sign-in; a disconnect is
                    // only logged.
                    if (NetWorkUtils.checkNetwork(x.app(), -1)) {
                        Log.i("AppCommonService", "网路已连接");
                        //网络连接后处理华为认证服务
                        HuaweiAuthService.ensureSignedIn();
                    } else {
                        Log.i("AppCommonService", "网络已断开");
                    }
                } else {
                    // The WeChat refresh broadcast re-registers the app id on the handle created
                    // in init.
                    if ("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP".equals(intent.getAction())) {
                        if (wxApi != null) {
                            wxApi.registerApp("YOUR_WECHAT_APP_ID");
                        }
                    }
                }
            }
        }
    };

    /**
     * 查询广告等配置
     */
    private void queryAdConfig() {
        // Cancelling an unfinished earlier run keeps two queries from writing the shared ad
        // preferences at the same time.
        if (adConfigDisposable != null && !adConfigDisposable.isDisposed()) {
            adConfigDisposable.dispose();
        }
        // The emitted 1 only drives map onto the io thread; both its value and the returned 0 are
        // ignored.
        adConfigDisposable = Observable.just(1).map(new Function<Integer, Integer>() {
            @Override
            public Integer apply(@NonNull Integer integer) throws Exception {
                int versionCode = PackageUtils.getVersionCode(x.app());
                //1.查询广告插件配置
                String appPackName = PackageUtils.getPackageName(x.app());
                // Each server step has its own try, so an exception in step 1 (including a null
                // response or result) is printed and step 2 still runs.
                try {
                    BaseServerResponse<QueryAdPlugin> baseServerResponse = ServerManager.getUrlService()
                            .queryAdPlugin(appPackName, versionCode, "qiho").execute().body();
                    QueryAdPlugin queryAdPlugin = baseServerResponse.getResult();
                    // The server flag overwrites the stored one, so a false reply can switch ads
                    // off here before the time check below.
                    SharedPreferenceService.setNeedShowAd(queryAdPlugin.isShowAd());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //2.查询应用配置中的广告策略
                try {
                    BaseServerResponse<AppConfig> configResponse = ServerManager.getUrlService().queryAppConfig(PackageUtils.getPackageName(x.app()))
                            .execute().body();
                    AppConfig appConfig = configResponse.getResult();
                    Log.i("AppCommonService", "当前广告策略:" + appConfig.getAdStrategy());
                    //保存广告策略到本地持久化sharePreference
                    SharedPreferenceService.setAdStrategy(appConfig.getAdStrategy());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This block runs only when SharedPreferenceService.isNeedShowAd() returns false. It can
                // switch the ad flag on but never off.
                if (!SharedPreferenceService.isNeedShowAd()) {
                    //当前时间达到指定时间后才打开广告标志
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    // The fixed start time is parsed as UTC+8 whatever the device time zone, so
                    // every device compares against the same instant.
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                    // Starts false, so a parse failure leaves the stored ad flag unchanged.
                    boolean isShowSplashAd = false;
                    try {
                        Date startTimeDate = simpleDateFormat.parse("2022-03-30 18:00:00");
                        long startTime, timeNow;
                        startTime = startTimeDate.getTime();
                        timeNow = System.currentTimeMillis();
                        // Both sides are epoch milliseconds; a device clock set before the start
                        // instant keeps this false.
                        isShowSplashAd = timeNow >= startTime;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Both the time check and CommonUtils.isAdForbidden() must allow ads before
                    // the flag is set.
                    if (isShowSplashAd && !CommonUtils.isAdForbidden()) {
                        //显示广告
                        SharedPreferenceService.setNeedShowAd(true);
                    }
                }

                //返回状态码
                return 0;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            // Nothing to do on success; every result is stored in shared preferences inside map.
            @Override
            public void accept(Integer integer) throws Exception {

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Receives only exceptions that escape map, such as a failure while reading the
                // stored ad flag; they are printed and not retried.
                throwable.printStackTrace();
            }
        });
    }

    /**
     * 从远程服务器获取在线参数
     */
    private void fetchOnlineParams() {
        // Same cancel-before-restart rule as for the ad query.
        if (onlineParamsDisposable != null && !onlineParamsDisposable.isDisposed()) {
            onlineParamsDisposable.dispose();
        }
        onlineParamsDisposable = Observable.just(1).map(new Function<Integer, Integer>() {
            @Override
            public Integer apply(@NonNull Integer integer) throws Exception {
                // The base URL comes from the system property paint.params.url or its default, and
                // the package name fills the file name, so package a.b fetches base +
                // "config_a.b.json".
                JsonObject result = ServerManager.getUrlService()
                        .fetchUrl(String.format(System.getProperty("paint.params.url", "http://www.doodle-config.example/DoodleDraw/online_params/") + "config_%1$s.json",
                                cn.welrara.baselib.utils.PackageUtils.getPackageName(x.app())))
                        .execute().body();
                // On any exception before this line setParams is skipped, so the shared singleton
                // keeps its earlier parameters.
                OnlineParamManager.INSTANCE.setParams(result);
                Log.i("AppCommonService", "获取在线参数成功");
                //返回状态码
                return 0;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Request or parsing failures end here and are only logged; a new type 10 message
                // is needed to try again.
                throwable.printStackTrace();
                Log.i("AppCommonService", "获取在线参数失败");
            }
        });
    }

    /**
     * Undoes everything init registered and cancels both running jobs.
     */
    public void release() {
        if (context != null) {
            context.unregisterReceiver(connectivityReceiver);
        }
        //取消广告等配置的查询
        if (adConfigDisposable != null && !adConfigDisposable.isDisposed()) {
            adConfigDisposable.dispose();
        }
        if (onlineParamsDisposable != null && !onlineParamsDisposable.isDisposed()) {
            onlineParamsDisposable.dispose();
        }
        //注销EventBus消息注册
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called once before release, because release unregisters what this registers.
     */
    public void init(Context context) {
        this.context = context;
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        // One filter carries all three actions, so the single receiver gets locale, connectivity
        // and WeChat refresh broadcasts.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        context.registerReceiver(connectivityReceiver, intentFilter);

        //注册EventBus消息
        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the main thread, so the Disposable fields are only replaced from that thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEventBusMsg(EventBusMsg msg) {
        // A null message is ignored; every type other than 9 and 10 falls through the switch
        // without effect.
        if (msg == null) {
            return;
        }
        int msgType = msg.getMsgType();
        switch (msgType) {
            case 9: {
                Log.i("AppCommonService", "查询广告配置");
                queryAdConfig();
                break;
            }
            case 10: {
                Log.i("AppCommonService", "获取在线参数");
                fetchOnlineParams();
                break;
            }
        }
    }


}
