/*
 * Sends install and launch statistics to the server when EventBus delivers message type 1 or 2.
 * init stores the context, subscribes to EventBus and creates a main-looper Handler that maps
 * message 3 to reportInstall and 4 to reportLaunch; release unsubscribes and clears that Handler.
 * The install report is repeated on each request until a server success stores the installed flag.
 * Both failure callbacks remove any pending Handler message of their own kind.
 */
package cn.vellelor.edu.paint.service;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.welrara.baselib.bean.BaseServerResponse;
import cn.welrara.baselib.bean.EventBusMsg;
import cn.welrara.baselib.bean.PhoneInfo;
import cn.welrara.baselib.service.OnServerCallback;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.ServerUtils;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//应用服务管理类
public class AppServerManager {

    private Context context;

    private Handler handler;

    /**
     * Skipped once the installed flag is stored or while offline, so a success stops further
     * install reports.
     */
    private void reportInstall() {
        if (SharedPreferenceService.isInstalled() || !NetWorkUtils.isNetworkConnected(context)) {
            return;
        }
        PhoneInfo phoneInfo = DeviceUtils.getDeviceInfo(context);
        if (phoneInfo == null) {
            return;
        }
        String phoneImei = phoneInfo.getPhoneImei();
        if (TextUtils.isEmpty(phoneImei)) {
            // A device without an IMEI gets a random UUID, and a new one on every attempt until
            // one succeeds.
            phoneImei = UUID.randomUUID().toString();
        }
        phoneInfo.setPhoneImei(phoneImei);
        //发送安装消息到远程服务器
        ServerUtils.uploadWork(context.getPackageName(), phoneInfo.getPhoneImei(), System.currentTimeMillis(), phoneInfo.getPhoneBrand(), Build.VERSION.SDK_INT, phoneInfo.getAppVersion(), phoneInfo.getCpuInfo(), new OnServerCallback() {
            @Override
            public void onSuccess(BaseServerResponse response) {
                Log.i("AppServerManager", "应用安装成功");
                //保存安装标志到持久化SharePreference
                SharedPreferenceService.setInstalled(true);
            }

            @Override
            public void onFailure() {
                Log.i("AppServerManager", "应用安装失败");
                // Failure only clears a pending message 3; no retry is scheduled here.
                handler.removeMessages(3);
            }
        });
    }

    private void reportLaunch() {
        if (!NetWorkUtils.isNetworkConnected(context)) {
            return;
        }
        // The device info is fetched only to stop the report when it is null; fetchById gets just
        // the timestamp.
        PhoneInfo phoneInfo = DeviceUtils.getDeviceInfo(context);
        if (phoneInfo == null) {
            return;
        }
        //发送启动统计消息到远程服务器
        ServerUtils.fetchById(System.currentTimeMillis(), new OnServerCallback() {
            @Override
            public void onSuccess(BaseServerResponse response) {
                Log.i("AppServerManager", "启动统计成功");
            }

            @Override
            public void onFailure() {
                Log.i("AppServerManager", "启动统计失败");
                handler.removeMessages(4);
            }
        });
    }

    /**
     * init must run first: it sets the context used by both reports and the Handler used by
     * release and the failure callbacks.
     */
    public void init(Context context) {
        this.context = context;
        EventBus.getDefault().register(this);
        // The Handler runs on the main looper, the same thread as the EventBus handler below.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 3: {
                        reportInstall();
                        break;
                    }
                    case 4: {
                        reportLaunch();
                        break;
                    }
                }
            }
        };
    }

    public void release() {
        //注销EventBus消息注册
        EventBus.getDefault().unregister(this);
        //清除Handler的所有消息
        handler.removeCallbacksAndMessages(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEventBusMsg(EventBusMsg msg) {
        // Type 1 reports the install and type 2 the launch; other types are ignored.
        int msgType = msg.getMsgType();
        switch (msgType) {
            //安装应用
            case 1: {
                Log.i("AppServerManager", "应用安装统计");
                reportInstall();
                break;
            }
            //启动应用
            case 2: {
                Log.i("AppServerManager", "启动应用");
                reportLaunch();
                break;
            }
        }
    }


}
