/*
 * Sends periodic heartbeat requests through a Handler on the MiLink looper and reports the
 * connection dead after too many failures. startHeartbeatEngine checks the settings, resets the
 * error count and posts a DefaultHeartbeatRunnable. Each run asks the protocol for heartbeat data
 * and enqueues it on the client. The request callback then schedules the next runnable through
 * postRunnable: a success stretches the interval toward the maximum, and a failure returns it to
 * the base interval and counts toward mMaxHeartMissCount. postRunnable and stopHeartbeatEngine
 * both stop the previous runnable and clear the handler, so at most one chain is active.
 */
package com.mi.milink.core.heartbeat;

import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mi.milink.core.CoreLinkClient;
import com.mi.milink.core.IHeartbeatProtocol;
import com.mi.milink.core.LinkCall;
import com.mi.milink.core.LinkCallback;
import com.mi.milink.core.Request;
import com.mi.milink.core.Response;
import com.mi.milink.core.connection.IRequestData;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.core.exception.HeartbeatException;
import com.mi.milink.core.utils.CoreUtils;
import com.mi.milink.log.MiLinkLog;

/**
 * 默认自动心跳实现
 */
public class DefaultHeartbeatStrategy extends BaseHeartbeatStrategy {

    private static final String TAG = "DefHeartStrategy";

    private final Handler handler;

    /**
     * 心跳超时时间
     */
    private int mHeartTimeout;

    /**
     * 长连心跳间隔，默认1分钟
     */
    private int mHeartInterval;
    /**
     * 心跳最大时间间隔，默认2分钟
     */
    private int mHeartMaxInterval;
    /**
     * 容错数，默认1，最小值1次
     */
    private int mMaxHeartMissCount;

    private volatile int errorCount;
    private volatile boolean isRunning;
    private DefaultHeartbeatRunnable autoHeartRunnable;

    public DefaultHeartbeatStrategy(@NonNull CoreLinkClient coreLinkClient, @Nullable IHeartbeatProtocol heartBeatProtocol,
                                    @NonNull OnHeartbeatDeadListener listener) {
        super(coreLinkClient, heartBeatProtocol, listener);

        handler = new Handler(CoreUtils.getMiLinkLooper());
        // The defaults are a 1 s request timeout and a 60 s base interval that can grow to 120 s,
        // and a single failure ends the connection.
        mHeartTimeout = 1000;
        mHeartInterval = 60000;
        mHeartMaxInterval = 120000;
        mMaxHeartMissCount = 1;

        errorCount = 0;
        isRunning = false;
    }

    /**
     * Returns false when the engine is already stopped, or when this failure reaches the limit; in
     * that case it notifies the listener and stops the engine first. With the default limit of 1,
     * the first failure reaches it.
     */
    private synchronized boolean increaseErrorCount() {
        if (!isRunning) {
            return false;
        }

        errorCount++;
        if (errorCount >= mMaxHeartMissCount) {
            MiLinkLog.get(getId()).i(TAG, "errorCount:" + errorCount + " maxHeartMissCount:"
                    + mMaxHeartMissCount + " 心跳异常");
            notifyHeartbeatDead(new HeartbeatException(-1015, "心跳异常"));
            stopHeartbeatEngine();
            return false;
        }
        return true;
    }

    /**
     * The old runnable is marked dumped and its request is cancelled, so a late callback from it
     * cannot schedule a second chain. spaceDuration becomes the new runnable's interval, and a
     * delay of zero or less, for example after a request slower than the interval, posts at once.
     */
    private synchronized void postRunnable(long delayed, long spaceDuration) {
        if (autoHeartRunnable != null) {
            autoHeartRunnable.stopRunnable();
            autoHeartRunnable = null;
        }

        handler.removeCallbacksAndMessages(null);
        autoHeartRunnable = new DefaultHeartbeatRunnable(true, spaceDuration);
        MiLinkLog.get(getId()).i(TAG, "即将发送心跳 delayed=" + delayed);
        if (delayed <= 0) {
            handler.post(autoHeartRunnable);
        } else {
            handler.postDelayed(autoHeartRunnable, delayed);
        }
    }

    /**
     * This posts an auto runnable, so a running engine continues its chain from here at the base
     * interval; when the engine is stopped, checkContinue makes the run return without sending.
     */
    public void heartbeat() {
        if (!canHeartbeat()) {
            return;
        }
        MiLinkLog.get(getId()).i(TAG, "手动心跳发送");
        postRunnable(0, mHeartInterval);
    }

    public void startHeartbeatEngine() {
        stopHeartbeatEngine();
        // stopHeartbeatEngine has already run, so a restart with invalid settings, such as a
        // maximum below the base interval, ends any previous heartbeat and leaves the engine
        // stopped.
        if (mHeartTimeout <= 0 || mHeartInterval <= 0 || mMaxHeartMissCount <= 0 || mHeartMaxInterval < mHeartInterval) {
            return;
        }
        if (!canHeartbeat()) {
            return;
        }
        initErrorCount();
        if (!isRunning) {
            isRunning = true;
            MiLinkLog.get(getId()).i(TAG, "开启自动心跳任务");
        }
        postRunnable(0, mHeartInterval);
    }

    public synchronized void stopHeartbeatEngine() {
        if (isRunning) {
            isRunning = false;
            MiLinkLog.get(getId()).i(TAG, "关闭自动心跳任务");
        }
        if (autoHeartRunnable != null) {
            autoHeartRunnable.stopRunnable();
            autoHeartRunnable = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    private synchronized void initErrorCount() {
        errorCount = 0;
    }

    public int getHeartInterval() {
        return mHeartInterval;
    }

    public long getHeartMaxInterval() {
        return mHeartMaxInterval;
    }

    public int getHeartTimeout() {
        return mHeartTimeout;
    }

    public int getMaxHeartMissCount() {
        return mMaxHeartMissCount;
    }

    public void setHeartInterval(int heartInterval) {
        this.mHeartInterval = heartInterval;
    }

    public void setHeartMaxInterval(int heartMaxInterval) {
        this.mHeartMaxInterval = heartMaxInterval;
    }

    public void setHeartTimeout(int heartTimeout) {
        this.mHeartTimeout = heartTimeout;
    }

    public void setMaxHeartMissCount(int maxHeartMissCount) {
        this.mMaxHeartMissCount = maxHeartMissCount;
    }

    /**
     * A single scheduled heartbeat. curDuration is the time from this send to the next one.
     */
    public class DefaultHeartbeatRunnable implements Runnable {

        private final boolean auto;
        private final long curDuration;

        private LinkCall heartLinkCall;
        private volatile boolean isDump = false;

        public DefaultHeartbeatRunnable(boolean isAuto, long duration) {
            this.auto = isAuto;
            this.curDuration = duration;
        }

        private boolean checkContinue() {
            if (isDump) {
                return false;
            }
            if (!canHeartbeat()) {
                return false;
            }
            return !(auto && !isRunning);
        }

        @Override
        public void run() {
            if (!checkContinue()) {
                return;
            }
            final long nowTime = SystemClock.elapsedRealtime();
            IRequestData heartRequestData = null;

            if (mHeartBeatProtocol != null) {
                heartRequestData = mHeartBeatProtocol.getHeartbeatData(mCoreLinkClient);
            }
            // A missing protocol or null data is treated as fatal: the engine is stopped instead
            // of retrying later.
            if (heartRequestData == null) {
                MiLinkLog.get(getId()).e(TAG, "心跳数据为空");
                notifyHeartbeatDead(new HeartbeatException(-1015, "心跳数据为空"));
                stopHeartbeatEngine();
                return;
            }
            if (heartLinkCall != null) {
                heartLinkCall.cancel();
                heartLinkCall = null;
            }
            MiLinkLog.get(getId()).i(TAG, "开始发送心跳");
            heartLinkCall = mCoreLinkClient.newCall(new Request.Builder()
                            .setNeedResponse(true).setRequestData(heartRequestData).setTimeout(mHeartTimeout).build(),
                    true);
            heartLinkCall.enqueue(new LinkCallback() {
                @Override
                public void onFailure(@NonNull LinkCall linkCall, @NonNull CoreException e) {
                    if (!checkContinue()) {
                        return;
                    }
                    MiLinkLog.get(getId()).i(TAG, "心跳请求失败");

                    boolean errorCountLimit = increaseErrorCount();

                    // These conditions are checked again because increaseErrorCount may have just
                    // stopped the engine.
                    if (isDump || !auto || !isRunning || !canHeartbeat() || !errorCountLimit) {
                        return;
                    }

                    // 跟随请求耗时的不同，调整下次发送间隔
                    long delayed = curDuration - (SystemClock.elapsedRealtime() - nowTime);
                    // Example: with curDuration 60000 and a failure after 1000 ms, the next run is
                    // posted 59000 ms later, 60 s after this send, and it uses the base interval.
                    postRunnable(delayed, mHeartInterval);
                }

                @Override
                public void onResponse(@NonNull LinkCall linkCall, @NonNull Response liveResponse) {
                    if (!checkContinue()) {
                        return;
                    }
                    MiLinkLog.get(getId()).i(TAG, "心跳请求成功");

                    // If the protocol rejects the response, the chain ends without resetting
                    // errors or rescheduling.
                    if (isDump || !auto || !isRunning || !canHeartbeat() || mHeartBeatProtocol != null &&
                            !mHeartBeatProtocol.getHeartResponse(mCoreLinkClient, liveResponse)) {
                        return;
                    }
                    initErrorCount();

                    // Each success adds a fifth of the gap between the maximum and the base
                    // interval, capped at the maximum. With the defaults this gives 72000, 84000,
                    // and so on up to 120000.
                    long newDuration = curDuration + (mHeartMaxInterval - mHeartInterval) / 5;
                    if (newDuration > mHeartMaxInterval) {
                        newDuration = mHeartMaxInterval;
                    }

                    // 跟随请求耗时的不同，调整下次发送间隔
                    long delayed = curDuration - (SystemClock.elapsedRealtime() - nowTime);
                    // The delay uses curDuration, so newDuration only takes effect for the gap
                    // after the next send.
                    postRunnable(delayed, newDuration);
                }
            });

        }

        /**
         * Once isDump is set, checkContinue makes any pending run or callback of this runnable
         * return early.
         */
        public void stopRunnable() {
            isDump = true;

            if (heartLinkCall != null) {
                heartLinkCall.cancel();
                heartLinkCall = null;
            }
        }
    }

}
