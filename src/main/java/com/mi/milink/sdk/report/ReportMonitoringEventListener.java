/*
 * Times the phases of one link call (whole call, connect, request write, response read) with
 * SystemClock.elapsedRealtime and hands the result to an abstract report hook once the call ends
 * or fails. The constructor takes a snapshot of host, port, options and request path from the
 * call's client, and the request phase later records the IP actually connected to. Tracking is off
 * until setTrackable(true); every callback checks it first, so it must be turned on before
 * callStart for any timestamps to be recorded. The reported flag lets at most one of
 * onCallEndReport or onCallFailedReport fire per listener.
 */
package com.mi.milink.sdk.report;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.mi.milink.core.ICoreLinkClient;
import com.mi.milink.core.LinkCall;
import com.mi.milink.core.LinkEventListener;
import com.mi.milink.core.Response;
import com.mi.milink.core.connection.IRequestData;
import com.mi.milink.core.connection.RealLinkCall;
import com.mi.milink.core.exception.CanceledException;
import com.mi.milink.core.exception.ConnectionClosedByManualException;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.log.MiLinkLog;
import com.mi.milink.sdk.MiLinkSdkClient;
import com.mi.milink.sdk.data.MiLinkOptions;
import com.mi.milink.sdk.l.OptionsLinkClient;

/**
 * 用于记录 一个  {@link com.mi.milink.core.Request} 执行各个阶段耗时情况的辅助类，
 * 在调用结束或失败时触发一次上报。
 * 该监控不应该对 Request 有任何影响，也不应该阻塞Request的真实执行操作
 */

public abstract class ReportMonitoringEventListener extends LinkEventListener {
    private static final String TAG = "ReportMonitoring";
    /**
     * 连接的主机，未知时为空串
     */
    public final String host;
    public final int port;
    public final int id;
    public final int callTimeout;
    public final String path;
    public String connectedIp;
    public int connectedPort;
    public MiLinkOptions options;
    /**
     * A timestamp of 0 means the phase was never recorded, and delta reads it that way.
     */
    private long callStart = 0;
    private long callEnd = 0;
    private long connectStart = 0;
    private long connectSuccess = 0;
    private long requestStart = 0;
    private long requestEnd = 0;
    private long responseStart = 0;
    private long responseEnd = 0;
    private boolean reported = false;
    private boolean trackable = false;

    /**
     * 该监控不应该对 Request 有任何影响，也不应该阻塞Request的真实执行操作
     *
     * @param id   该请求channel
     * @param call 被监控的请求
     */
    public ReportMonitoringEventListener(int id, @NonNull LinkCall call) {
        // Host, port, options and path are only taken from a RealLinkCall; any other call gets
        // empty strings, port 0 and null options. An empty client host also forces port 0.
        this.id = id;
        this.callTimeout = call.getTimeout();
        if (call instanceof RealLinkCall) {
            ICoreLinkClient c = ((RealLinkCall) call).client();
            if (!TextUtils.isEmpty(c.getHost())) {
                this.host = c.getHost();
                this.port = c.getPort();
            } else {
                this.host = "";
                this.port = 0;
            }
            if (c instanceof OptionsLinkClient) {
                options = ((OptionsLinkClient) c).getOptions();
            } else if (c instanceof MiLinkSdkClient) {
                options = ((MiLinkSdkClient) c).getOptions();
            } else {
                options = null;
            }
            // The path is the request data's key or path; it stays empty when there is no request
            // data or no key, and isPathValid then returns false.
            IRequestData rd = call.request().getRequestData();
            if (rd != null) {
                String key = rd.requestKeyOrPath();
                if (!TextUtils.isEmpty(key)) {
                    this.path = key;
                } else {
                    this.path = "";
                }
            } else {
                this.path = "";
            }
        } else {
            this.host = "";
            this.port = 0;
            this.path = "";
            this.options = null;
        }
    }

    /**
     * Returns end - start clamped to the range from 0 to limit, and 0 when either timestamp was
     * never recorded. Example: start 1000, end 9000, limit 7000 gives 8000, which is cut to 7000;
     * an end earlier than the start gives 0.
     */
    private long delta(long start, long end, long limit) {
        if (start == 0 || end == 0) {
            return 0L;
        }
        long delta = end - start;
        delta = (delta >= 0) ? delta : 0;
        delta = Math.min(delta, limit);
        return delta;
    }

    public long getCallDuration() {
        // The whole call is allowed twice the call timeout, and 2L makes the product a long before
        // it can overflow int. A 7000 ms timeout gives a cap of 14000.
        return delta(callStart, callEnd, 2L * callTimeout);
    }

    public long getConnectDuration() {
        return delta(connectStart, connectSuccess, callTimeout);
    }

    public long getRequestDuration() {
        return delta(requestStart, requestEnd, callTimeout);
    }

    public long getResponseDuration() {
        return delta(responseStart, responseEnd, callTimeout);
    }

    public long getCorrectCallStart() {
        return callStart;
    }

    /**
     * Moves the end back so that end minus start never exceeds the clamped duration. Example:
     * start 100, end 20100 and timeout 7000 give a duration of 14000 and an end of 14100. An
     * unrecorded end (0) makes the difference negative, so 0 is returned.
     */
    public long getCorrectCallEnd() {
        long duration = getCallDuration();
        long correctEnd;
        if (callEnd - callStart > duration) {
            correctEnd = callStart + duration;
        } else {
            correctEnd = callEnd;
        }
        return correctEnd;
    }

    /**
     * 当前 request 是否合法，存在Path则上报
     */
    public boolean isPathValid() {
        return !TextUtils.isEmpty(this.path);
    }


    /**
     * 是否忽略记录，未开启 trackable 时忽略
     *
     *
     * @see  #onCallEndReport
     * @see  #onCallFailedReport
     */
    public boolean isIgnoreTrack() {
        return !trackable;
    }

    public boolean isTrackable() {
        return trackable;
    }

    /**
     * 设置该event是否允许上报，设置为false时会不做行为，默认为false
     *
     * @param trackable trackable
     */
    public void setTrackable(boolean trackable) {
        this.trackable = trackable;
    }

    /**
     * Prefers the IP recorded at requestDataStart and falls back to the host from the constructor.
     */
    public String getIpOrHost() {
        if (!TextUtils.isEmpty(connectedIp)) {
            return connectedIp;
        } else {
            return host;
        }
    }

    /**
     * The choice is keyed on connectedIp, as in getIpOrHost, so the returned IP and port always
     * come from the same source.
     */
    public int getPort() {
        if (!TextUtils.isEmpty(connectedIp)) {
            return connectedPort;
        } else {
            return port;
        }
    }

    public abstract void onCallFailedReport(@NonNull LinkCall call, @NonNull CoreException e);

    public abstract void onCallEndReport(@NonNull LinkCall call, @NonNull Response response);

    @Override
    public void callStart(@NonNull LinkCall call) {
        // The base listener always runs first, even when tracking is off.
        super.callStart(call);
        if (isIgnoreTrack()) {
            return;
        }
        callStart = SystemClock.elapsedRealtime();
    }

    @Override
    public void connectStart(@NonNull LinkCall call) {
        super.connectStart(call);
        if (isIgnoreTrack()) {
            return;
        }
        connectStart = SystemClock.elapsedRealtime();
    }

    @Override
    public void connectSuccess(@NonNull LinkCall call) {
        super.connectSuccess(call);
        if (isIgnoreTrack()) {
            return;
        }
        connectSuccess = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestDataStart(@NonNull LinkCall call) {
        super.requestDataStart(call);
        if (isIgnoreTrack()) {
            return;
        }
        // The connected endpoint is captured here because the connection is up by the time data is
        // written; connectedPort comes from getPort, the same source the constructor uses.
        if (call instanceof RealLinkCall) {
            ICoreLinkClient linkClient = ((RealLinkCall) call).client();
            connectedIp = linkClient.getConnectedIp();
            connectedPort = linkClient.getPort();
        }
        requestStart = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestDataEnd(@NonNull LinkCall call) {
        super.requestDataEnd(call);
        if (isIgnoreTrack()) {
            return;
        }
        requestEnd = SystemClock.elapsedRealtime();
    }


    @Override
    public void responseDataStart(@NonNull LinkCall call, int timeout) {
        super.responseDataStart(call, timeout);
        if (isIgnoreTrack()) {
            return;
        }
        responseStart = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseDataEnd(@NonNull LinkCall call, long responseDataStartTime, long responseDataEndTime) {
        super.responseDataEnd(call, responseDataStartTime, responseDataEndTime);
        if (isIgnoreTrack()) {
            return;
        }
        responseEnd = SystemClock.elapsedRealtime();
    }

    @Override
    public void callEnd(@NonNull LinkCall call, @NonNull Response response) {
        // callEnd is stamped on every tracked end, but the report fires only if nothing has been
        // reported yet.
        super.callEnd(call, response);
        if (isIgnoreTrack()) {
            return;
        }
        callEnd = SystemClock.elapsedRealtime();
        if (!reported) {
            reported = true;
            // A failing report hook is caught and only logged at debug level, so reporting errors
            // never reach the call's own result.
            try {
                onCallEndReport(call, response);
            } catch (Throwable throwable) {
                MiLinkLog.get(id).d(TAG, "onCallEnd...call onCallEndReport error:" + throwable);
            }
        }
    }

    @Override
    public void callFailed(@NonNull LinkCall call, @NonNull CoreException e) {
        super.callFailed(call, e);
        if (isIgnoreTrack()) {
            return;
        }
        // The end time is recorded even for the excluded failures below; those leave reported
        // false, so a later end or failure can still report.
        callEnd = SystemClock.elapsedRealtime();
        //手动关闭连接与Call自己取消不需要上报，排除
        if (!reported
                && !(e instanceof ConnectionClosedByManualException)
                && !(e instanceof CanceledException)
        ) {
            reported = true;
            try {
                // Setting reported before the hook runs means a hook that throws is not retried on
                // a later callback.
                onCallFailedReport(call, e);
            } catch (Throwable throwable) {
                MiLinkLog.get(id).d(TAG, "callFailed...call onCallFailedReport error:" + throwable);
            }
        }
    }
}
