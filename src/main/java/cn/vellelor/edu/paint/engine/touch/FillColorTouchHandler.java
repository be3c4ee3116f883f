/*
 * Flood-fills the current layer at the lifted touch point; touch down and move do nothing.
 * onTouchUp checks the bitmap, bounds and activity, then runs the native fill on the computation
 * scheduler and handles its result on the main thread. A failed fill shows a toast and calls
 * onUndo. A successful fill starts a second chain on the io scheduler, which saves and records a
 * snapshot through FillColorInfoFunction and then calls the success or error consumer. Both
 * chains' disposables go to the host's setUpdateFullImgDisposable.
 */
package cn.vellelor.edu.paint.engine.touch;

import android.app.Activity;
import android.graphics.Bitmap;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.engine.core.DrawViewContext;
import cn.vellelor.edu.paint.engine.core.DrawViewHost;
import cn.vellelor.edu.paint.engine.history.DrawHistoryManager;
import cn.welrara.baselib.utils.ViewUtils;

import com.xinlan.imageeditlibrary.editimage.fliter.PhotoProcessing;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class FillColorTouchHandler implements StrokeTouchHandler {
    final DrawViewContext context;
    final DrawViewHost host;
    final DrawHistoryManager history;

    public FillColorTouchHandler(DrawViewContext context, DrawViewHost host, DrawHistoryManager history) {
        this.context = context;
        this.host = host;
        this.history = history;
    }

    /**
     * Any Error or Exception from the native call becomes false, so a fill failure reaches
     * onFillFinished rather than onFillError.
     */
    private static Boolean floodFill(Bitmap currentLayer, int x, int y, int fillColor) throws Exception {
        try {
            PhotoProcessing.nativeFloodFill(currentLayer, x, y, fillColor, 0);
            return true;
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void onFillFinished(Boolean success) throws Exception {
        if (!success) {
            ViewUtils.showToast(R.string.fill_color_failed);
            host.onUndo();
        } else {
            Disposable disposable = Observable.just(1)
                    .map(new FillColorInfoFunction(this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new FillColorSuccessConsumer(this), new FillColorErrorConsumer(this));
            // This second disposable is passed to the same setter that received the fill's
            // disposable in onTouchUp.
            host.setUpdateFullImgDisposable(disposable);
        }
    }

    /**
     * This handles errors raised by the Flowable itself, not a false result from floodFill.
     */
    private void onFillError(Throwable throwable) throws Exception {
        ViewUtils.showToast(R.string.fill_color_failed);
        host.onUndo();
        throwable.printStackTrace();
    }

    @Override
    public void onTouchDown(float x, float y, float pressure) {
    }

    @Override
    public void onTouchMove(float x, float y, float pressure) {
    }

    @Override
    public void onTouchUp(float x, float y) {
        // context.currentLayer is dereferenced without a null check, so a current layer must be
        // set before a fill tap.
        Bitmap currentLayer = context.currentLayer.getBitmap();

        if (currentLayer == null || currentLayer.isRecycled()) {
            ViewUtils.showToast(R.string.fill_color_failed);
            return;
        }

        // The cast truncates toward zero, so x = -0.5 becomes 0 and passes the bounds check below.
        int startX = (int) x;
        int startY = (int) y;

        if (startX < 0 || startX >= currentLayer.getWidth() || startY < 0 || startY >= currentLayer.getHeight()) {
            return;
        }
        // A null activity returns without any toast.
        Activity activity = (Activity) context.activity;
        if (activity == null) {
            return;
        }
        host.invalidateView();

        // The fill colour is copied so the background task uses the value from the moment of the
        // tap.
        final int fillColor = context.fillColor;
        // Flood fill runs off the main thread, the result is handled on the main thread
        Disposable disposable = Flowable.fromCallable(() -> floodFill(currentLayer, startX, startY, fillColor))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFillFinished, this::onFillError);
        host.setUpdateFullImgDisposable(disposable);
        // The undo and redo lists are cleared right after subscribing, before the fill has
        // finished.
        context.undoPaths = null;
        context.redoPaths = null;
    }
}
