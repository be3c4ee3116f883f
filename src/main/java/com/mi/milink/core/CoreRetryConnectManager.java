/*
 * Schedules reconnects for a `CoreLinkClient` on the MiLink looper, with a delay that grows after
 * each attempt. `retryConnect` checks whether a retry is allowed and posts `mReconnectRunnable`,
 * either at once or after the current delay. The runnable checks again, calls `connect(false)`,
 * raises the delay and counts the attempt. It does not re-post itself, so each further retry needs
 * another `retryConnect` call. `releaseRetry` drops pending tasks, clears the count and the
 * cached-task flag, and can reset the delay.
 */
package com.mi.milink.core;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.mi.milink.core.bean.NetState;
import com.mi.milink.core.net.CoreNetStateManager;
import com.mi.milink.core.utils.CoreUtils;
import com.mi.milink.log.MiLinkLog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Core层 重连管理类
 *
 */
public class CoreRetryConnectManager {
    private static final String TAG = "CoreRetryConnectManager";
    /**
     * Milliseconds added to the delay after each attempt, and also the starting delay.
     */
    private static final int RETRY_CONNECT_DURATION = 1000;// 重连周期
    /**
     * Upper bound of the delay: 1000, 2000, 3000, 4000, 5000, then 5000 for every later attempt.
     */
    private static final int RETRY_CONNECT_DURATION_MAX = 5000;// 重连周期,最大值
    private final CoreLinkClient mCoreLinkClient;
    private volatile int mRetryConnectDuration = RETRY_CONNECT_DURATION;// 重连的时间间隔，重连次数越多时间越长
    /**
     * Set by `retryConnect` when the client could retry and was not connected at that moment. A
     * later call with `pUserCacheTask` true only proceeds while this flag is set.
     */
    private volatile boolean mCacheTask = false;// 标记是否需要缓存重连的任务
    private final AtomicInteger mRetryConnectCount = new AtomicInteger(0);
    private final Handler mHandler;
    @NonNull
    private final Runnable mReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Conditions are checked again at run time, because the connection may have changed
            // while the task was waiting.
            final int connectState = mCoreLinkClient.getCurrentState();
            // 只在状态 4 或 5 时重连
            if (canRetry() && (connectState == 4 || connectState == 5)) {
                mCoreLinkClient.connect(false);
                synchronized (CoreRetryConnectManager.this) {
                    // Backoff example: a first delayed retry waits 1000 ms, and after it runs the
                    // next delayed retry waits 2000 ms.
                    mRetryConnectDuration += RETRY_CONNECT_DURATION;
                    if (mRetryConnectDuration > RETRY_CONNECT_DURATION_MAX) {
                        mRetryConnectDuration = RETRY_CONNECT_DURATION_MAX;
                    }
                }
                mRetryConnectCount.incrementAndGet();
            }
        }
    };

    public CoreRetryConnectManager(@NonNull CoreLinkClient pClient) {
        mCoreLinkClient = pClient;
        // Every callback is posted to the shared MiLink looper, so the runnable always runs on
        // that thread.
        mHandler = new Handler(CoreUtils.getMiLinkLooper());
    }

    /**
     * A retry needs three things: the client allows retries, it is not already connected, and the
     * latest known network state is not `NONE`.
     */
    public boolean canRetry() {
        return mCoreLinkClient.isCanRetryConnect()
                && !mCoreLinkClient.isConnected()
                && CoreNetStateManager.getInstance().getLatestNetState() != NetState.NONE;
    }

    /**
     * 释放重连，即还原为初始状态
     *
     * @param pIsDurationOriginal 是否还原重连指数时间，true表示还原（不影响重连任务），false表示不还原
     */
    public void releaseRetry(boolean pIsDurationOriginal) {
        // Removes every pending message on this handler, including a scheduled reconnect.
        mHandler.removeCallbacksAndMessages(null);
        resetRetryConnectCount();
        synchronized (this) {
            mCacheTask = false;
            if (pIsDurationOriginal) {
                mRetryConnectDuration = RETRY_CONNECT_DURATION;
            }
        }
    }

    /**
     * 是否允许缓存重连任务 ，然后尝试重连
     *
     * @param pImmediately 非延迟的重连方式
     * @param pUserCacheTask 是否使用 已经存在的任务
     * @return true表示开始重连了
     */
    public boolean retryConnect(boolean pImmediately, boolean pUserCacheTask) {

        MiLinkLog.get(getId()).i(TAG, "retryConnect immediately=" + pImmediately + "  userCacheTask=" + pUserCacheTask);
        // A caller asking to reuse the cached task gives up when no earlier call left one pending.
        if (pUserCacheTask && !mCacheTask) {// 不是新任务，也不使用缓存的任务（即上次的任务），则返回false
            return false;
        }

        synchronized (this) {
            // The flag is recomputed on every call, so a connected client clears it.
            mCacheTask = needCacheTask();
        }

        // 将上一次的 重连任务 删除
        mHandler.removeCallbacks(mReconnectRunnable);

        final int connectState = mCoreLinkClient.getCurrentState();
        if (canRetry()
                && (connectState == 4 || connectState == 5)) {
            final int delayTime;
            if (pImmediately) {
                delayTime = 0;
            } else {
                // A non-immediate retry uses the current backoff, which grows only when the
                // runnable actually runs.
                delayTime = mRetryConnectDuration;
            }
            MiLinkLog.get(getId()).i(TAG, "开始重试 delay=" + delayTime);
            mHandler.postDelayed(mReconnectRunnable, delayTime);
            return true;
        } else {
            MiLinkLog.get(getId()).i(TAG, "重试中断  cacheTask=" + mCacheTask + ",current state:" + connectState);
            return false;
        }
    }

    /**
     * 是否应该缓存任务
     *
     * @return true表示能缓存重连任务，返回false表示不能缓存重连任务
     */
    private boolean needCacheTask() {
        return mCoreLinkClient.isCanRetryConnect() && !mCoreLinkClient.isConnected();
    }

    public int getId() {
        return mCoreLinkClient.mId;
    }

    public int getRetryConnectCount() {
        return mRetryConnectCount.get();
    }

    public void resetRetryConnectCount() {
        mRetryConnectCount.getAndSet(0);
    }
}
