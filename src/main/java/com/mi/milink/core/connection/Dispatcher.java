/*
 * Schedules link calls. Asynchronous calls wait in ready queues until they are moved to running
 * queues and started on thread pools; synchronous calls are only recorded while they run.
 * Non-internal async calls are capped by mMaxRequests, while internal ones run uncapped on a
 * separate pool. enqueue, setMaxRequests and finished each run promoteAndExecute, which picks
 * calls under the lock and starts them outside it, and finished also fires the idle callback once
 * nothing is running. A started call that never reports finished keeps its slot, so capacity is
 * only released through finished.
 */
package com.mi.milink.core.connection;

import androidx.annotation.NonNull;

import com.mi.milink.core.LinkCall;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class Dispatcher {

    // Limits only the running non-internal async calls; internal and synchronous calls do not
    // count toward it.
    private int mMaxRequests = 64;
    @SuppressWarnings("all")
    private Runnable mIdleCallback;
    // Either passed in or created lazily by getExecutorService; shutdownAllExecutors resets it to
    // null, so the next use builds a new pool.
    private ExecutorService mExecutorService;
    private final ArrayDeque<RealLinkCall.AsyncCall> mReadyAsyncCalls = new ArrayDeque<>();
    // Internal calls wait here only briefly, because every promotion drains this queue completely.
    private final ArrayDeque<RealLinkCall.AsyncCall> mReadyInternalAsyncCalls = new ArrayDeque<>();
    /**
     * Running asynchronous calls.
     */
    private final ArrayDeque<RealLinkCall.AsyncCall> mRunningAsyncCalls = new ArrayDeque<>();
    private final ArrayDeque<RealLinkCall.AsyncCall> mRunningInternalAsyncCalls = new ArrayDeque<>();
    /**
     * Running synchronous calls. Includes canceled calls that haven't finished yet.
     */
    private final ArrayDeque<RealLinkCall> mRunningSyncCalls = new ArrayDeque<>();

    // Lazily created and reset in the same way as mExecutorService, but kept apart so internal
    // calls never compete with capped ones for threads.
    private ExecutorService mInternalExecutorService;

    public Dispatcher() {
    }

    public Dispatcher(ExecutorService mExecutorService) {
        this.mExecutorService = mExecutorService;
    }

    private boolean promoteAndExecute() {
        // Calls are chosen under the lock but started after releasing it, so handing work to an
        // executor never happens while holding the dispatcher monitor.
        List<RealLinkCall.AsyncCall> executableAsyncCalls = new ArrayList<>();
        boolean isRunning;
        synchronized (this) {
            for (Iterator<RealLinkCall.AsyncCall> i = mReadyAsyncCalls.iterator(); i.hasNext(); ) {
                RealLinkCall.AsyncCall asyncCall = i.next();

                // Order is kept: promotion stops at the first call that does not fit rather than
                // skipping ahead. Example: with 64 running and 3 ready, nothing moves; when one
                // finishes, finished reruns this and exactly one ready call moves.
                if (mRunningAsyncCalls.size() >= mMaxRequests) break; // Max capacity.
                i.remove();
                executableAsyncCalls.add(asyncCall);
                mRunningAsyncCalls.add(asyncCall);
            }
            // Internal ready calls are all moved on every pass, whatever mMaxRequests is.
            for (Iterator<RealLinkCall.AsyncCall> i = mReadyInternalAsyncCalls.iterator(); i.hasNext(); ) {
                RealLinkCall.AsyncCall asyncCall = i.next();

                i.remove();
                executableAsyncCalls.add(asyncCall);
                mRunningInternalAsyncCalls.add(asyncCall);
            }
            // Includes synchronous calls, so the idle callback is held back while any executed
            // call has not reported finished.
            isRunning = runningCallsCount() > 0;
        }

        for (int i = 0, size = executableAsyncCalls.size(); i < size; i++) {
            RealLinkCall.AsyncCall asyncCall = executableAsyncCalls.get(i);
            // Routes each call to the pool matching the running deque it was placed in.
            if (asyncCall.call.internal)
                asyncCall.enqueueOn(getInternalExecutorService());
            else
                asyncCall.enqueueOn(getExecutorService());
        }
        return isRunning;
    }

    /**
     * Cancel all calls.
     */
    public synchronized void cancelAll() {
        // Calls are only cancelled in place and nothing is removed from the deques here, so they
        // leave only when finished is called.
        for (RealLinkCall.AsyncCall call : mReadyAsyncCalls) {
            call.call.cancel();
        }
        for (RealLinkCall.AsyncCall call : mRunningAsyncCalls) {
            call.call.cancel();
        }
        for (RealLinkCall.AsyncCall call : mRunningInternalAsyncCalls) {
            call.call.cancel();
        }
        for (RealLinkCall call : mRunningSyncCalls) {
            call.cancel();
        }
    }

    // The call is queued under the lock, then promotion may start it at once if capacity allows.
    public void enqueue(RealLinkCall.AsyncCall call) {
        synchronized (this) {
            if (call.call.internal)
                mReadyInternalAsyncCalls.add(call);
            else
                mReadyAsyncCalls.add(call);
        }
        promoteAndExecute();
    }

    // Only records the call for cancelAll, runningCalls and the running count; nothing schedules
    // it.
    public void executed(RealLinkCall call) {
        synchronized (this) {
            mRunningSyncCalls.add(call);
        }
    }

    public void finished(RealLinkCall.AsyncCall asyncCall) {
        // The call must be removed from the same deque it was promoted into, which is chosen by
        // its internal flag.
        if (asyncCall.call.internal)
            finished(mRunningInternalAsyncCalls, asyncCall);
        else
            finished(mRunningAsyncCalls, asyncCall);
    }

    public void finished(RealLinkCall call) {
        finished(mRunningSyncCalls, call);
    }

    @NonNull
    public synchronized ExecutorService getExecutorService() {
        if (mExecutorService == null)
            mExecutorService = createExecutorService("call-thread-");
        return mExecutorService;
    }

    @NonNull
    public synchronized ExecutorService getInternalExecutorService() {
        if (mInternalExecutorService == null)
            mInternalExecutorService = createExecutorService("in-call-thread-");
        return mInternalExecutorService;
    }

    // Lists only non-internal ready calls, as a read-only snapshot that does not track later
    // changes.
    public synchronized List<LinkCall> queuedCalls() {
        List<LinkCall> result = new ArrayList<>(mReadyAsyncCalls.size());
        for (RealLinkCall.AsyncCall asyncCall : this.mReadyAsyncCalls)
            result.add(asyncCall.call);
        return Collections.unmodifiableList(result);
    }

    // The result lists async calls first, then internal ones, then synchronous ones.
    public synchronized List<LinkCall> runningCalls() {
        List<LinkCall> result = new ArrayList<>(mRunningSyncCalls.size() + mRunningAsyncCalls.size() + mRunningInternalAsyncCalls.size());
        for (RealLinkCall.AsyncCall asyncCall : this.mRunningAsyncCalls)
            result.add(asyncCall.call);
        for (RealLinkCall.AsyncCall asyncCall : this.mRunningInternalAsyncCalls)
            result.add(asyncCall.call);
        result.addAll(mRunningSyncCalls);
        return Collections.unmodifiableList(result);
    }

    /**
     * Set the maximum number of requests to execute concurrently. Above this requests queue in
     * memory, waiting for the running calls to complete.
     * <p>
     * <p>If more than {@code maxRequests} requests are in flight when this is invoked, those
     * requests will remain in flight.
     */
    public void setMaxRequests(int maxRequests) {
        // Validated before taking the lock; raising the limit promotes waiting calls immediately.
        if (maxRequests < 1) {
            throw new IllegalArgumentException("maxRequests must be >=1.");
        }
        synchronized (this) {
            this.mMaxRequests = maxRequests;
        }
        promoteAndExecute();
    }

    // shutdownNow also interrupts running workers, while shutdown lets queued tasks finish; either
    // way the cleared fields let later calls create fresh pools.
    public synchronized void shutdownAllExecutors(boolean isNow) {
        if (mInternalExecutorService != null) {
            if (isNow)
                mInternalExecutorService.shutdownNow();
            else
                mInternalExecutorService.shutdown();
            mInternalExecutorService = null;
        }
        if (mExecutorService != null) {
            if (isNow)
                mExecutorService.shutdownNow();
            else
                mExecutorService.shutdown();
            mExecutorService = null;
        }
    }

    /**
     * Removes a finished call and runs the idle callback once nothing is running anymore.
     */
    private <T> void finished(Deque<T> observableDeque, T call) {
        Runnable idleCallback;
        synchronized (this) {
            // Removes by equality; if the call is absent this does nothing and promotion still
            // runs.
            observableDeque.remove(call);
            idleCallback = mIdleCallback;
        }
        // The callback runs outside the lock and only when promotion finds nothing running, for
        // example when the only running call finishes and both ready queues are empty.
        boolean isRunning = promoteAndExecute();
        if (!isRunning && idleCallback != null) {
            idleCallback.run();
        }
    }

    private ExecutorService createExecutorService(@NonNull final String namePrefix) {
        // With no core threads, an unbounded maximum and a SynchronousQueue, each task takes an
        // idle thread or gets a new one, and idle threads exit after 60 seconds; concurrency is
        // limited by mMaxRequests, not by the pool.
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new ThreadFactory() {
            // incrementAndGet runs before use, so the first thread is named with the prefix plus
            // 2.
            final AtomicInteger threadCount = new AtomicInteger(1);

            @Override
            public Thread newThread(@NonNull Runnable runnable) {
                return new Thread(runnable, namePrefix + threadCount.incrementAndGet());
            }
        });
    }

    /**
     * Returns the number of running calls.
     */
    public synchronized int runningCallsCount() {
        // This is the same total that promoteAndExecute uses to decide whether the dispatcher is
        // idle.
        return mRunningAsyncCalls.size() + mRunningInternalAsyncCalls.size() + mRunningSyncCalls.size();
    }

    /**
     * Set a callback to be invoked each time the dispatcher becomes idle (when the number of running
     * calls returns to zero).
     */
    public synchronized void setIdleCallback(Runnable idleCallback) {
        this.mIdleCallback = idleCallback;
    }

}
