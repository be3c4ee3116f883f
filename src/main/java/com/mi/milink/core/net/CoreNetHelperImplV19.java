/*
 * Tracks the device's network type and IP address through the connectivity broadcast, and notifies
 * two sets of listeners when either changes. Adding the first listener of either kind records a
 * baseline state and registers this object for CONNECTIVITY_ACTION; this work is posted to the
 * handler. Removing the last listener of both kinds unregisters it. Each broadcast schedules
 * dispatchChange 50 ms later on the handler. dispatchChange re-queries the state through
 * queryNetState, compares it with lastState and lastIpAddress, updates the shared fields under the
 * object lock and calls the listeners. While the baseline is NONE, scheduleRetry keeps re-running
 * the check with a growing delay until a network appears.
 */
package com.mi.milink.core.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.mi.milink.core.CoreLink;
import com.mi.milink.core.bean.NetState;
import com.mi.milink.core.utils.CoreUtils;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CoreNetHelperImplV19 extends BroadcastReceiver implements INetHelper {
    /**
     * Listener changes, broadcast follow-ups and retries are all posted to this handler, so the
     * size checks on the listener sets and the receiver registration happen on one thread in a
     * fixed order.
     */
    public final Handler handler;
    /**
     * currentState holds the last query made from any thread, lastState is the baseline that
     * dispatchChange compares against, and latestState is what getLatestNetState returns. They are
     * volatile so that reads from other threads see the writes made under the lock.
     */
    public volatile NetState currentState, lastState, latestState;
    /**
     * Delay in milliseconds for the next retry while offline; it is 0 until scheduleRetry first
     * sets it to 2000.
     */
    public int retryDelay;
    /**
     * Concurrent sets let dispatchChange iterate while another thread adds or removes a listener.
     * Adding the same listener twice leaves the size unchanged, and the size checks in the
     * register methods rely on that.
     */
    public final Set<OnNetStateChangedListener> stateListeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    public final Set<OnNetStateOrIpChangedListener> ipListeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Address seen at the last dispatch, or an empty string when there are no IP listeners or the
     * last query found NONE.
     */
    public String lastIpAddress;

    public CoreNetHelperImplV19(@NonNull final Handler handler) {
        this.handler = handler;
    }

    //检测网络类型变化任务
    public final Runnable connectivityTask = new Runnable() {
        @Override
        public void run() {
            dispatchChange(CoreNetHelperImplV19.this);
        }
    };
    //重试检测网络类型变化任务
    public final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            dispatchChange(CoreNetHelperImplV19.this);
        }
    };

    /**
     * Runs on the handler thread. The new state is compared with lastState, the listeners'
     * baseline. A getCurrentNetState call on another thread may already have stored the new value
     * in currentState, but lastState still shows the change to listeners.
     */
    public static void dispatchChange(@NonNull final CoreNetHelperImplV19 self) {
        // This call also refreshes currentState and empties lastIpAddress when offline, so an IP
        // listener sees ipChanged after reconnecting even if the address is the same as before.
        final NetState newNetState = self.getCurrentNetState();

        // 检测网络ip
        final boolean checkIpAddress = !self.ipListeners.isEmpty();
        final String newIpAddress;
        final boolean ipChanged;
        if (checkIpAddress) {
            newIpAddress = CoreUtils.getIPAddress(true);
            ipChanged = !TextUtils.equals(self.lastIpAddress, newIpAddress);
        } else {
            newIpAddress = "";
            ipChanged = false;
        }

        // 检测网络状态
        final boolean stateChanged = self.lastState != newNetState;

        // 尝试更新网络状态
        if (!stateChanged && !ipChanged) {
            self.scheduleRetry();
        } else {
            synchronized (self) {
                // state的更新是异步放置在其他线程中执行的
                // getCurrentNetState()是同步调用
                // 并发更新需要加锁
                self.lastState = newNetState;
                self.latestState = newNetState;
                self.lastIpAddress = newIpAddress;
            }
            self.scheduleRetry();

            // State listeners hear only type changes, while IP listeners are called for either
            // kind of change and get ipChanged to tell the two apart. For example, MOBILE_4G to
            // WIFI with an unchanged address calls both sets, and IP listeners get ipChanged
            // false.
            if (stateChanged) {
                for (final OnNetStateChangedListener listener : self.stateListeners) {
                    if (listener != null) {
                        listener.onNetStateChanged(newNetState);
                    }
                }
            }
            for (final OnNetStateOrIpChangedListener listener : self.ipListeners) {
                if (listener != null) {
                    listener.onNetStateOrIpChanged(newNetState, newIpAddress, ipChanged);
                }
            }
        }
    }


    @NonNull
    public final NetState queryNetState() {
        final ConnectivityManager connectivityManager = CoreUtils.getConnectivityManager();
        // A null service is treated as no network.
        if (connectivityManager == null) {
            return NetState.NONE;
        }

        final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        if (networkInfo != null && networkInfo.getState() != null && (
                networkInfo.getState() == NetworkInfo.State.CONNECTED
                        || networkInfo.getState() == NetworkInfo.State.CONNECTING)) {
            return NetState.ETHERNET;
        }

        // This can correctly detect whether there is no network while in airplane mode.
        final NetworkInfo networkInfo2 = connectivityManager.getActiveNetworkInfo();
        if (networkInfo2 == null || !networkInfo2.isAvailable()) {
            return NetState.NONE;
        }

        final NetState state;
        final int networkType = networkInfo2.getType();
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            state = NetState.WIFI;
        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            switch (networkInfo2.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    state = NetState.MOBILE_2G;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    state = NetState.MOBILE_4G;
                    break;

                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    state = NetState.MOBILE_3G;
                    break;
                // Subtype value 20 is matched by number and reported as MOBILE_5G.
                case 20:
                    state = NetState.MOBILE_5G;
                    break;
                default:
                    // Subtypes not listed above fall back to the subtype name, so an unlisted code
                    // named WCDMA still counts as 3G; any other name gives UNKNOWN.
                    final String subtypeName = networkInfo2.getSubtypeName();
                    if ("TD-SCDMA".equalsIgnoreCase(subtypeName)
                            || "WCDMA".equalsIgnoreCase(subtypeName)
                            || "CDMA2000".equalsIgnoreCase(subtypeName)) {
                        state = NetState.MOBILE_3G;
                    } else {
                        state = NetState.UNKNOWN;
                    }
                    break;
            }
        } else {
            state = NetState.UNKNOWN;
        }
        return state;
    }

    @NonNull
    @Override
    public NetState getCurrentNetState() {
        synchronized (this) {
            // 此方法可能在其他线程中被调用
            currentState = queryNetState();
            if (currentState == NetState.NONE) {
                // 网络断开后底层库不会通知ip变化
                // 下次监听ip变化前清空后即是非法地址
                lastIpAddress = "";
            }
        }
        return null != currentState ? currentState : NetState.NONE;
    }

    @NonNull
    @Override
    public NetState getLatestNetState() {
        if (null == latestState) {
            // 首次调用场景
            final NetState netState = getCurrentNetState();
            synchronized (this) {
                latestState = netState;
            }
        }

        return null != latestState ? latestState : NetState.NONE;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        // Other actions are ignored. Several broadcasts arriving within 50 ms collapse into one
        // check, because each broadcast cancels the pending tasks before posting.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            /*
             * 检测ip地址变化, 需要额外注册监听
             */

            // 首先强制移除待执行的任务
            handler.removeCallbacks(retryTask);
            handler.removeCallbacks(connectivityTask);
            // 等待50ms 有可能此时连接未就绪, 可能会事件过后才就绪
            // 耗时操作可能涉及异步操作
            handler.postDelayed(connectivityTask, 50);
        }
    }

    /**
     * While the baseline is NONE, posts one retry and grows the delay by 1000 ms per attempt up to
     * 60000, so delays run 2000, 3000, ... 60000 and then stay at 60000. Any other state posts
     * nothing and resets the delay to 2000, so the next outage starts again from 2 s.
     */
    public final void scheduleRetry() {
        if (lastState == NetState.NONE) {
            if (retryDelay == 0) {
                retryDelay = 2000;
            }
            handler.postDelayed(retryTask, retryDelay);
            if (retryDelay < 60 * 1000) {
                //重试间隔逐次增加1s, 最长60s
                retryDelay += 1000;
            }
        } else {
            retryDelay = 2000;
        }
    }

    @Override
    public void registerNetStateChangedListener(final OnNetStateChangedListener listener) {
        if (null == listener) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                final int oldSize = stateListeners.size();
                stateListeners.add(listener);
                if (0 == oldSize && 1 == stateListeners.size()) {
                    lastState = getCurrentNetState();
                    synchronized (CoreNetHelperImplV19.this) {
                        // state的更新是异步放置在其他线程中执行的
                        // getCurrentNetState()是同步调用
                        // 并发更新需要加锁
                        latestState = lastState;
                    }

                    // 已有相同的Receiver则重复注册会抛出异常
                    if (0 == ipListeners.size()) {
                        final IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                        CoreLink.getApp().registerReceiver(CoreNetHelperImplV19.this, intentFilter);
                    }
                }
            }
        });
    }

    @Override
    public void registerNetStateOrIpChangedListener(final OnNetStateOrIpChangedListener listener) {
        if (null == listener) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                final int oldSize = ipListeners.size();
                ipListeners.add(listener);
                if (0 == oldSize && 1 == ipListeners.size()) {
                    lastState = getCurrentNetState();
                    synchronized (CoreNetHelperImplV19.this) {
                        // state的更新是异步放置在其他线程中执行的
                        // getCurrentNetState()是同步调用
                        // 并发更新需要加锁
                        latestState = lastState;
                    }
                    lastIpAddress = CoreUtils.getIPAddress(true);

                    // 已有相同的Receiver则重复注册会抛出异常
                    if (0 == stateListeners.size()) {
                        final IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                        CoreLink.getApp().registerReceiver(CoreNetHelperImplV19.this, intentFilter);
                    }
                }
            }
        });
    }

    @Override
    public void unregisterNetStateChangedListener(final OnNetStateChangedListener listener) {
        if (null == listener) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                final int oldSize = stateListeners.size();
                stateListeners.remove(listener);
                if (1 == oldSize && 0 == stateListeners.size()) {
                    if (0 == ipListeners.size()) {
                        CoreLink.getApp().unregisterReceiver(CoreNetHelperImplV19.this);
                    }
                }
            }
        });
    }

    @Override
    public void unregisterNetStateOrIpChangedListener(final OnNetStateOrIpChangedListener listener) {
        if (null == listener) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                final int oldSize = ipListeners.size();
                ipListeners.remove(listener);
                if (1 == oldSize && 0 == ipListeners.size()) {
                    if (0 == stateListeners.size()) {
                        CoreLink.getApp().unregisterReceiver(CoreNetHelperImplV19.this);
                    }
                }
            }
        });
    }
}
