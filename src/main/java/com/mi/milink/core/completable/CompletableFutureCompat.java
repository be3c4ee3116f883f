/*
 * Wraps a completable future behind the standard Future interface so producer code can finish it
 * with a value or an exception on any Android API level. The constructor picks the backing
 * implementation once, based on the running SDK. Every method then forwards to that single
 * ICompletable, so all state lives in the delegate.
 */
package com.mi.milink.core.completable;

import android.os.Build;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CompletableFutureCompat<T> implements Future<T> {

    /**
     * Fixed at construction; the same delegate serves every waiter and every completer.
     */
    private final ICompletable<T> mCompletable;

    public CompletableFutureCompat() {
        // CompletableFuture exists on Android only from API 24, so older devices fall back to a
        // FutureTask whose result is set by hand.
        if (Build.VERSION.SDK_INT >= 24)
            mCompletable = new CompletableFutureV24<>();
        else
            mCompletable = new CompletableFutureTask<>();
    }

    @Override
    public T get() throws ExecutionException, InterruptedException {
        return mCompletable.getCompat();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
        return mCompletable.getCompat(timeout, unit);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return mCompletable.cancelCompat(mayInterruptIfRunning);
    }

    /**
     * Wakes any thread blocked in get(); in both backing types a completion after the first has no
     * effect.
     */
    public void complete(T value) {
        mCompletable.completed(value);
    }

    public void completeExceptionally(@NonNull Exception exception) {
        mCompletable.exception(exception);
    }

    @Override
    public boolean isCancelled() {
        return mCompletable.isCancelledCompat();
    }

    @Override
    public boolean isDone() {
        return mCompletable.isDoneCompat();
    }

}
