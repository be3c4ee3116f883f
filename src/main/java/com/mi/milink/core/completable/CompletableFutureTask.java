/*
 * Adapts FutureTask to ICompletable for devices below API 24, so a result can be pushed in from
 * outside rather than computed by the task. Each ICompletable method maps directly onto the
 * matching FutureTask method, including the protected set and setException.
 */
package com.mi.milink.core.completable;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CompletableFutureTask<V> extends FutureTask<V> implements ICompletable<V> {

    public CompletableFutureTask() {
        // If run() is ever called, this placeholder callable completes the future with null;
        // otherwise the result comes only from completed() or exception().
        super(new Callable<V>() {
            @Override
            public V call() throws Exception {
                return null;
            }
        });
    }

    public CompletableFutureTask(Runnable runnable, V result) {
        super(runnable, result);
    }

    @Override
    public V getCompat() throws ExecutionException, InterruptedException {
        return get();
    }

    @Override
    public V getCompat(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
        return get(timeout, unit);
    }

    @Override
    public boolean cancelCompat(boolean mayInterruptIfRunning) {
        return cancel(mayInterruptIfRunning);
    }

    /**
     * set() is protected in FutureTask, and this override is what exposes it; it is ignored once
     * the task is done or cancelled.
     */
    @Override
    public void completed(V value) {
        set(value);
    }

    /**
     * Makes get() throw an ExecutionException wrapping this exception, unless the task already
     * finished.
     */
    @Override
    public void exception(@NonNull Exception exception) {
        setException(exception);
    }

    @Override
    public boolean isCancelledCompat() {
        return isCancelled();
    }

    @Override
    public boolean isDoneCompat() {
        return isDone();
    }

}
