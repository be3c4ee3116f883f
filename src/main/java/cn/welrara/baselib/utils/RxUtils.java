/*
 * Runs a blocking function on the io scheduler and delivers its single result, or its error, to
 * the given consumers on the Android main thread. executeAsync builds the Observable and
 * runAndEmit turns the function's return or exception into onNext/onComplete or onError. logError
 * takes over when no error consumer is passed.
 */
package cn.welrara.baselib.utils;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class RxUtils {

    public static <T> Disposable executeAsync(Function<Void, T> funcCall, Consumer<T> success, Consumer<Throwable> error) {
        return Observable
                .<T>create(emit -> runAndEmit(funcCall, emit))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success,
                        error != null ? error : RxUtils::logError);
    }


    private static void runAndEmit(Function funcCall, ObservableEmitter emitter) throws Exception {
        try {
            // The function is called with null because its Void input carries nothing.
            emitter.onNext(funcCall.apply(null));
            emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    private static void logError(Throwable throwable) throws Exception {
        Log.e("RxUtils", "Error: ", throwable);
    }

}
