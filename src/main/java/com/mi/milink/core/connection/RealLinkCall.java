/*
 * Runs one request, once, through an interceptor chain, either synchronously in execute or on a
 * dispatcher executor through enqueue and AsyncCall. Both paths mark the call executed under a
 * lock and enter the AsyncTimeout. They then build the chain from the client's interceptors
 * followed by the retry, short-connection, connect and BrushPreviewImageLoader stages. Afterwards
 * they exit the timeout, report callEnd or callFailed to the composite listener and the client's
 * call listener, and tell the dispatcher and finish(). The timeout's timedOut hook calls cancel,
 * which interrupts the thread recorded in targetThread while the chain runs. Outcomes of sending
 * and receiving are reported back through sendDataSuccess, receiveData and related methods, which
 * complete futures held by the last stage.
 */
package com.mi.milink.core.connection;

import milink.internal.core.connection.impl.BrushPreviewImageLoader;
import milink.internal.core.connection.impl.CompositeEventListener;
import milink.internal.core.connection.impl.ConnectInterceptor;
import milink.internal.core.connection.impl.RetryAndFollowUpInterceptor;
import milink.internal.core.connection.impl.ShortConnRequestInterceptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mi.milink.core.ICoreLinkClient;
import com.mi.milink.core.Interceptor;
import com.mi.milink.core.LinkCall;
import com.mi.milink.core.LinkCallback;
import com.mi.milink.core.LinkEventListener;
import com.mi.milink.core.Request;
import com.mi.milink.core.Response;
import com.mi.milink.core.exception.CallTimeoutException;
import com.mi.milink.core.exception.CanceledException;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.core.utils.AsyncTimeout;
import com.mi.milink.core.utils.CoreUtils;
import com.mi.milink.log.MiLinkLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 真实的LinkCall接口实现类
 */

public class RealLinkCall implements LinkCall {

    /**
     * Fallback timeout in milliseconds, used by getTimeout only when there is no client.
     */
    private static final int DEFAULT_TIMEOUT = 15000;

    /**
     * Milliseconds ensureCancelException waits for a late cancel before choosing which exception
     * to return.
     */
    private static final int DEFAULT_INTERRUPTED_TIMEOUT = 100;

    private static final String TAG = "RealLinkCall";

    /**
     * Carries an enqueued call's callback onto a dispatcher executor; every outcome ends with
     * dispatcher().finished(this) and finish().
     */
    public class AsyncCall implements Runnable {

        public final LinkCallback callback;

        public AsyncCall(LinkCallback callback) {
            this.callback = callback;
        }

        /**
         * If the executor is null or execute throws, the call fails at once with code -1020 and
         * the callback gets onFailure; the finally block still reports the task to the dispatcher
         * and marks the call finished.
         */
        public void enqueueOn(ExecutorService executorService) {
            try {
                if (executorService == null) {
                    throw new NullPointerException("Dispatcher ExecutorService is null.");
                }
                executorService.execute(this);
            } catch (Throwable e) {
                try {
                    CoreException exception = CoreUtils.safeException(-1020, e);
                    RealLinkCall.this.callFailed(exception);
                    LinkCallback linkCallback = callback;
                    if (linkCallback != null) {
                        linkCallback.onFailure(RealLinkCall.this, exception);
                    }
                } finally {
                    coreLinkClient.dispatcher().finished(this);
                    RealLinkCall.this.finish();
                }
            }
        }

        @Override
        public void run() {
            // Clears any interrupt flag left on the executor thread, so a stale interrupt does not
            // abort blocking work in the chain.
            Thread.interrupted();
            // The timeout starts counting only when the task actually runs, not when it is queued.
            timeout.enter();
            Response r;
            try {
                r = getResponseWithInterceptorChain();
                // The timeout is stopped before the listeners and the callback run, so their time
                // does not count toward it.
                timeoutExit();
                callEnd(r);
                // A throw from onResponse is only printed, so it cannot reach the outer catch and
                // report a failure after a success.
                try {
                    LinkCallback linkCallback = callback;
                    if (linkCallback != null) {
                        linkCallback.onResponse(RealLinkCall.this, r);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } catch (Throwable e) {
                try {
                    // When the timeout has fired this becomes a CallTimeoutException with code
                    // -1005; otherwise the throwable passes through ensureCancelException and is
                    // wrapped with code -1020.
                    CoreException exception = timeoutExit(e);
                    callFailed(exception);
                    LinkCallback linkCallback = callback;
                    if (linkCallback != null) {
                        linkCallback.onFailure(RealLinkCall.this, exception);
                    }
                } catch (Throwable t) {
                    // If reporting the failure itself throws, the dispatcher and the finished flag
                    // are still updated before the error propagates; the normal path does the same
                    // two steps after the try.
                    coreLinkClient.dispatcher().finished(this);
                    RealLinkCall.this.finish();
                    throw t;
                }
            }
            coreLinkClient.dispatcher().finished(this);
            RealLinkCall.this.finish();
        }
    }

    private final ICoreLinkClient coreLinkClient;

    private final AsyncTimeout timeout;

    private final Request request;

    /**
     * Set once under the lock by execute or enqueue; any later attempt gets code -1022.
     */
    private boolean executed = false;

    private volatile boolean finished = false;

    private volatile boolean canceled = false;

    /**
     * Internal calls skip the wait for a late cancel in ensureCancelException.
     */
    final boolean internal;

    /**
     * Random per call; the only field equals and hashCode compare.
     */
    private final String uuid;

    @NonNull
    private final LinkEventListener eventListener;

    private final RetryAndFollowUpInterceptor retryAndFollowUpInterceptor;

    private final ShortConnRequestInterceptor shortConnRequestInterceptor;

    private final ConnectInterceptor connectInterceptor;

    /**
     * Last stage of the chain; its send and response futures are completed by sendDataSuccess,
     * receiveData and the failure methods below.
     */
    private final BrushPreviewImageLoader callServerInterceptor;

    /**
     * Thread running the interceptor chain, null before it starts and after it ends; written under
     * this object's lock and interrupted by cancel.
     */
    private volatile Thread targetThread = null;

    public RealLinkCall(@NonNull ICoreLinkClient coreLinkClient, @NonNull Request request, boolean internal) {
        this(coreLinkClient, request, internal, true);
    }

    /**
     * The timeout is configured here but only starts in execute or AsyncCall.run. With
     * needEventTrack false, or no listener factories on the client, the composite listener is
     * built from a null list.
     */
    public RealLinkCall(@NonNull ICoreLinkClient coreLinkClient, @NonNull Request request, boolean internal,
            boolean needEventTrack) {
        this.coreLinkClient = coreLinkClient;
        this.request = request;
        this.internal = internal;
        this.uuid = UUID.randomUUID().toString();
        // On expiry the call is cancelled, which interrupts the chain thread if one is running.
        this.timeout = new AsyncTimeout() {
            @Override
            public void timedOut() {
                super.timedOut();
                MiLinkLog.get(RealLinkCall.this.getId()).d(TAG, "current call is timeout.");
                RealLinkCall.this.cancel();
            }
        };
        int realTimeout = getTimeout();
        MiLinkLog.get(getId()).d(TAG, "current call timeout is:" + realTimeout);
        this.timeout.timeout(realTimeout, TimeUnit.MILLISECONDS);
        this.retryAndFollowUpInterceptor = new RetryAndFollowUpInterceptor();
        this.shortConnRequestInterceptor = new ShortConnRequestInterceptor();
        this.connectInterceptor = new ConnectInterceptor();
        this.callServerInterceptor = new BrushPreviewImageLoader();
        ArrayList<LinkEventListener> listeners = null;
        if (needEventTrack) {
            List<LinkEventListener.Factory> eventListenerFactories = coreLinkClient.eventListenerFactories();
            if (eventListenerFactories != null && !eventListenerFactories.isEmpty()) {
                listeners = new ArrayList<>(eventListenerFactories.size());
                for (LinkEventListener.Factory factory : eventListenerFactories) {
                    // Each factory creates one listener for this call, tagged with the client's
                    // id.
                    LinkEventListener eventListener = factory.create(this.coreLinkClient.getId(), this);
                    listeners.add(eventListener);
                }
            }
        }
        this.eventListener = new CompositeEventListener(listeners);
    }

    /**
     * Stops the timeout; when exit returns true, a CallTimeoutException replaces whatever the
     * chain threw.
     */
    private CoreException timeoutExit(@Nullable Throwable throwable) {
        boolean isBreak = timeout.exit();
        if (!isBreak) {
            return CoreUtils.safeException(-1020, ensureCancelException(throwable));
        } else {
            return new CallTimeoutException(-1005, "RealLinkCall:timeout.");
        }
    }

    private void timeoutExit() {
        timeout.exit();
    }

    @NonNull
    public ICoreLinkClient client() {
        return coreLinkClient;
    }

    /**
     * 取消此次发送
     */
    @Override
    public void cancel() {
        // Unlocked fast path, so repeated cancels do nothing.
        if (canceled) {
            return;
        }
        synchronized (this) {
            canceled = true;
            MiLinkLog.get(getId()).d(TAG, "call canceled,current Thread is:" + targetThread);
            // Wakes a thread waiting in ensureCancelException, so it returns CanceledException at
            // once rather than after the full 100 ms.
            notifyAll();
            // targetThread is null until the chain starts and again once it ends; while the chain
            // runs, blocking work in it gets interrupted.
            if (targetThread != null) {
                targetThread.interrupt();
            }
        }
    }

    /**
     * Success goes first to the composite listener, then to the client's optional call listener;
     * callFailed follows the same order.
     */
    private void callEnd(@NonNull Response response) {
        this.eventListener.callEnd(this, response);
        ICallEventListener listener = this.coreLinkClient.getCallEventListener();
        if (listener != null) {
            listener.callEnd(this, response);
        }
    }

    private void callFailed(@NonNull CoreException e) {
        this.eventListener.callFailed(this, e);
        ICallEventListener listener = this.coreLinkClient.getCallEventListener();
        if (listener != null) {
            listener.callFailed(this, e);
        }
    }

    /**
     * 把已经获取到的异常转换为对调用方更合适的异常：对于外部调用，若出错后短时间内此call被取消，则返回取消异常
     */
    private Throwable ensureCancelException(@Nullable Throwable e) {
        // Internal calls, calls already cancelled and errors that are not CoreException keep their
        // error unchanged.
        if (internal) {
            return e;
        }
        if (canceled) {
            return e;
        }
        if (!(e instanceof CoreException)) {
            return e;
        }
        int errorCode = ((CoreException) e).getErrorCode();
        // Example: an external call fails with -1025 and is cancelled 30 ms later; cancel's
        // notifyAll ends the wait and CanceledException (-1016) is returned. If no cancel arrives
        // within 100 ms, the original error is returned.
        if (errorCode == -1025 || errorCode == -1008) {
            synchronized (this) {
                MiLinkLog.get(getId()).d(TAG, "ensureCancelException...errorCode:" + errorCode);
                // An interrupt of this wait is swallowed; the canceled check below still runs.
                try {
                    wait(DEFAULT_INTERRUPTED_TIMEOUT);
                } catch (InterruptedException ex) {
                }
            }
            if (canceled) {
                return new CanceledException(-1016, "call is canceled.");
            }
        }
        return e;
    }

    /**
     * 此call已经结束发送
     */
    private void finish() {
        // The flag only goes from false to true, so repeat calls do nothing.
        if (finished) {
            return;
        }
        synchronized (this) {
            finished = true;
        }
    }

    /**
     * 以异步的方式将此call添加至链接发送队列，在Callback中接收发送结果
     */
    @Override
    public void enqueue(LinkCallback linkCallback) {
        // The unlocked read rejects repeats cheaply, and the re-check under the lock lets only one
        // of two racing callers proceed; rejection goes to the callback instead of being thrown.
        if (executed) {
            if (linkCallback != null) {
                linkCallback.onFailure(this, new CoreException(-1022, "Already Executed"));
            }
            return;
        }
        synchronized (this) {
            if (executed) {
                if (linkCallback != null) {
                    linkCallback.onFailure(this, new CoreException(-1022, "Already Executed"));
                }
                return;
            }
            executed = true;
        }
        MiLinkLog.get(getId()).d(TAG, "enqueue...start.");
        eventListener.callStart(this);
        // callStart fires before queuing, while the timeout is not entered until the AsyncCall
        // runs.
        coreLinkClient.dispatcher().enqueue(new AsyncCall(linkCallback));
    }

    /**
     * 同步执行，在函数执行完成之前进行阻塞
     *
     * @throws CoreException 发送过程中的异常信息
     */
    @NonNull
    @Override
    public Response execute() throws CoreException {
        if (executed) {
            throw new CoreException(-1022, "Already Executed");
        }
        synchronized (this) {
            if (executed) {
                throw new CoreException(-1022, "Already Executed");
            }
            executed = true;
        }
        // Clears a stale interrupt flag on the caller's thread before blocking work starts.
        Thread.interrupted();
        timeout.enter();
        eventListener.callStart(this);
        Response result;
        try {
            // Registered with the dispatcher before the chain, and removed in finally whether the
            // chain returns or throws.
            coreLinkClient.dispatcher().executed(this);
            result = getResponseWithInterceptorChain();
            timeoutExit();
            callEnd(result);
        } catch (Throwable throwable) {
            // Every failure, including unchecked errors, is rethrown as a CoreException.
            CoreException e = timeoutExit(throwable);
            callFailed(e);
            throw e;
        } finally {
            coreLinkClient.dispatcher().finished(this);
            finish();
        }
        return result;
    }

    /**
     * Fails both pending futures of the last stage with the same error.
     */
    public void failed(@NonNull CoreException e) {
        this.callServerInterceptor.sendFuture.completeExceptionally(e);
        this.callServerInterceptor.responseFuture.completeExceptionally(e);
    }

    @NonNull
    public Response getResponseWithInterceptorChain() throws IOException {
        // Recorded so cancel can interrupt this thread; cleared in finally so a later cancel does
        // not interrupt the thread after it has left the chain.
        synchronized (this) {
            targetThread = Thread.currentThread();
        }
        // Build a full stack of interceptors.
        List<Interceptor> interceptors = new ArrayList<>(coreLinkClient.getInterceptors());
        // The copied list leaves the client's list untouched; the built-in stages always follow
        // the client's interceptors, in this order.
        interceptors.add(retryAndFollowUpInterceptor);
        interceptors.add(shortConnRequestInterceptor);
        interceptors.add(connectInterceptor);
        interceptors.add(callServerInterceptor);
        // The chain starts at index 0 with the same timeout given to the AsyncTimeout;
        // interceptors can only lower it.
        int timeout = getTimeout();
        Interceptor.Chain chain = new RealRequestInterceptorChain(
                this, request, coreLinkClient, eventListener, interceptors, 0, timeout);
        try {
            return chain.proceed(request);
        } finally {
            synchronized (this) {
                targetThread = null;
            }
        }
    }

    /**
     * Returns an empty string, never null, when the request has no request data or no seq id.
     */
    @NonNull
    public String getSeqId() {
        IRequestData requestData = request.getRequestData();
        String seqId = "";
        if (requestData != null) {
            String tempSeqId = requestData.getSeqId();
            if (tempSeqId != null) {
                seqId = tempSeqId;
            }
        }
        return seqId;
    }

    private int getId() {
        return coreLinkClient.getId();
    }

    @Override
    public boolean isExecuted() {
        return executed;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    public boolean isNeedResponse() {
        return request.isNeedResponse();
    }

    @Override
    public boolean isInternal() {
        return internal;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Example: a request timeout of 5000 gives 5000; a null, 0 or negative value falls back to the
     * client's request timeout, or to 15000 when there is no client.
     */
    @Override
    public int getTimeout() {
        Integer requestTimeout = request != null ? request.getTimeout() : null;
        int realTimeout = (requestTimeout != null && requestTimeout > 0) ? requestTimeout : 0;
        if (realTimeout <= 0) {
            realTimeout = coreLinkClient != null ? coreLinkClient.getRequestTimeout() : DEFAULT_TIMEOUT;
        }
        return realTimeout;
    }

    @NonNull
    @Override
    public Request request() {
        return request;
    }

    @NonNull
    @Override
    public String uuid() {
        return uuid;
    }

    @NonNull
    @Override
    public String toString() {
        return "RealLinkCall{" +
                "uuid='" + uuid + '\'' +
                ", request=" + request +
                ", internal=" + internal +
                ", finished=" + finished +
                ", canceled=" + canceled +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RealLinkCall that = (RealLinkCall) o;
        return Objects.equals(uuid, that.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }


    /**
     * Marks the send step as done by completing the last stage's send future with TRUE.
     */
    public void sendDataSuccess() {
        this.callServerInterceptor.sendFuture.complete(Boolean.TRUE);
    }

    public void sendDataFail(@NonNull CoreException ex) {
        this.callServerInterceptor.sendFuture.completeExceptionally(ex);
    }

    /**
     * The timestamps are stored before the response future completes, so they are already set when
     * a waiter receives the response.
     */
    public void receiveData(Response response, long responseStartTimeStamp, long responseEndTimeStamp) {
        BrushPreviewImageLoader callServerInterceptor = this.callServerInterceptor;
        callServerInterceptor.responseStartTimeStamp.getAndSet(responseStartTimeStamp);
        callServerInterceptor.responseEndTimeStamp.getAndSet(responseEndTimeStamp);
        callServerInterceptor.responseFuture.complete(response);
    }

    public void receiveDataFail(@NonNull CoreException e) {
        this.callServerInterceptor.responseFuture.completeExceptionally(e);
    }

    public void resetReceiveData() {
    }
}
