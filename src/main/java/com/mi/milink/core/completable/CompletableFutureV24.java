/*
 * Adapts CompletableFuture to ICompletable on API 24 and above. Each method delegates straight to
 * the inherited CompletableFuture operation of the same meaning.
 */
package com.mi.milink.core.completable;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Must be instantiated only on API 24 or later, because CompletableFuture is absent below it;
 * CompletableFutureCompat performs that SDK check.
 */
@RequiresApi(api = 24)
public class CompletableFutureV24<V> extends CompletableFuture<V> implements ICompletable<V> {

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
        // CompletableFuture ignores mayInterruptIfRunning and completes the future with a
        // CancellationException instead.
        return cancel(mayInterruptIfRunning);
    }

    @Override
    public void completed(V value) {
        // Returns nothing here, so the caller cannot tell whether this completion or an earlier
        // one won.
        complete(value);
    }

    @Override
    public void exception(@NonNull Exception exception) {
        completeExceptionally(exception);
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
