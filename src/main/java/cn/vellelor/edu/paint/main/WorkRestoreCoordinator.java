/*
 * Restores paint work into the main drawing screen from launch intents: either a background image
 * decoded off the main thread, or a saved work file read on an io thread and applied on the main
 * thread. Each work restore captures a generation number and a RestoreRequest kept in
 * pendingRestore. A newer restore or cancelRestore bumps the generation, disposes the running
 * subscription and releases any result the older request held, so stale results are dropped
 * instead of applied. Applying a result sizes the canvas first, then hands draw infos, layers and
 * background to the shared PaintMainContext and its draw view. The canvas views' pan and zoom can
 * also be reset, and the restore-canvas button is shown whenever they drift.
 */
package cn.vellelor.edu.paint.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.CanvasInfo;
import cn.vellelor.edu.paint.bean.DrawInfo;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.engine.recovery.WorkFileRestoreReader;
import cn.vellelor.edu.paint.system.PaintApplication;
import cn.vellelor.edu.paint.utils.ImageExportWriter;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.ViewUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

import org.xutils.x;

public class WorkRestoreCoordinator {

    private final PaintMainContext context;
    /**
     * Holds the one request whose result may still be applied; whoever swaps a request out of this
     * slot cancels it, which releases any result it had already stored.
     */
    private final AtomicReference<RestoreRequest> pendingRestore = new AtomicReference<>();
    /**
     * Bumped by every startRestore and cancelRestore; a request compares its captured id against
     * it on the io thread and again on the main thread, so any later start or cancel makes earlier
     * results stale.
     */
    private volatile int generation;
    /**
     * Tags each background decode; onBackgroundDecoded compares against it so only the most
     * recently started decode reaches the draw view.
     */
    private int backgroundLoadId;
    private Disposable backgroundDisposable;

    public WorkRestoreCoordinator(PaintMainContext context) {
        this.context = context;
    }

    /**
     * Casts x.app() to PaintApplication and caps its image cache at the given number of bytes.
     */
    public void setImageCacheLimit(long bytes) {
        PaintApplication app = (PaintApplication) x.app();
        app.getImageCache().setMaxSize(bytes);
    }

    /**
     * Bumping the generation first means an in-flight callback sees a mismatch even if it runs
     * before disposal takes effect; cancelling the pending request releases a result the io thread
     * already stored in it.
     */
    public void cancelRestore() {
        generation++;
        Disposable oldDisposable = context.getFileDisposable();
        if (oldDisposable != null && !oldDisposable.isDisposed()) {
            oldDisposable.dispose();
        }
        RestoreRequest oldRestore = pendingRestore.getAndSet(null);
        if (oldRestore != null) {
            oldRestore.cancel();
        }
        if (backgroundDisposable != null && !backgroundDisposable.isDisposed()) {
            backgroundDisposable.dispose();
        }
    }

    /**
     * The "opration_type" extra selects the action: 1 loads a background image if the file exists,
     * 2 restores the work paired with an edited photo, 3 restores from the given work file path; a
     * null intent or any other value does nothing.
     */
    public void handleIntent(Intent data) {
        if (data == null) {
            return;
        }
        context.getActivity();
        int type = data.getIntExtra("opration_type", -1);
        if (type == 1) {
            String backgroundPath = data.getStringExtra("background_path");
            if (!TextUtils.isEmpty(backgroundPath) && new File(backgroundPath).exists()) {
                loadBackground(backgroundPath);
            }
        } else if (type == 2) {
            startRestore(data.getStringExtra("edit_photo_path"), true);
        } else if (type == 3) {
            Log.i("WorkRestoreCoordinator", "恢复草稿");
            startRestore(data.getStringExtra("restore_obj_path"), false);
        }
    }

    /**
     * Any earlier decode is disposed and the new one gets a fresh id; decode errors are routed
     * into the same callback with a null bitmap, so the id check and failure toast apply to both
     * outcomes.
     */
    private void loadBackground(final String path) {
        final PaintMainActivity activity = context.getActivity();
        if (activity == null) {
            return;
        }
        if (backgroundDisposable != null && !backgroundDisposable.isDisposed()) {
            backgroundDisposable.dispose();
        }
        final int loadId = ++backgroundLoadId;
        backgroundDisposable = Observable.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                return BitmapFactory.decodeFile(path);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> onBackgroundDecoded(loadId, activity, bitmap), e -> {
                    Log.e("WorkRestoreCoordinator", "load intent background failed", e);
                    onBackgroundDecoded(loadId, activity, null);
                });
    }

    private void onBackgroundDecoded(int loadId, PaintMainActivity activity, Bitmap background) throws Exception {
        // A newer load or a finishing activity makes this bitmap obsolete
        if (loadId != backgroundLoadId || activity.isFinishing()) {
            recycleBitmap(background);
            return;
        }
        // BitmapFactory.decodeFile returns null for a file it cannot decode, and the error path
        // also passes null, so both end in the toast.
        if (background == null) {
            ViewUtils.showToast(R.string.operation_failed_try_again);
            return;
        }
        context.getDrawView().setImageBitmap(background);
    }

    /**
     * With editPhoto the path is the photo, mapped by BaseAppUtils.getObjPath to its work file,
     * with getAlternateObjectPath as the second candidate; otherwise the path is the work file
     * itself.
     */
    private void startRestore(String path, boolean editPhoto) {
        PaintMainActivity activity = context.getActivity();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        String restoreFilePath = editPhoto ? BaseAppUtils.getObjPath(path) : path;
        if (TextUtils.isEmpty(restoreFilePath)) {
            return;
        }
        final File restoreObjFile = new File(restoreFilePath);
        final File photoPairFile = editPhoto ? new File(BaseAppUtils.getAlternateObjectPath(path)) : null;
        final int requestId = ++generation;
        final RestoreRequest request = new RestoreRequest(requestId);
        Disposable oldDisposable = context.getFileDisposable();
        if (oldDisposable != null && !oldDisposable.isDisposed()) {
            oldDisposable.dispose();
        }
        // Installs the new request and retires the previous one in a single atomic step;
        // cancelling the old one releases a result it may already hold.
        RestoreRequest oldRequest = pendingRestore.getAndSet(request);
        if (oldRequest != null) {
            oldRequest.cancel();
        }
        // The dialog is hidden only by a callback whose request is still current; a replaced
        // request leaves it to the newer one.
        activity.showLoadingDialog(false);
        context.setFileDisposable(Observable.fromCallable(new Callable<RestoreResult>() {
                    @Override
                    public RestoreResult call() throws Exception {
                        RestoreResult result = editPhoto
                                ? readRestoreFiles(restoreObjFile, photoPairFile)
                                : readRestoreFile(restoreObjFile);
                        // Hand the result to the request only while it is still the pending one
                        if (pendingRestore.get() != request || !request.result.compareAndSet(null, result)) {
                            releaseResult(result);
                            throw new CancellationException("Restore request was replaced");
                        }
                        // The result is already stored in the request here, so request.cancel()
                        // takes it back out and releases it. For example, request 3 stores its
                        // result, then cancelRestore moves generation to 4: the mismatch cancels
                        // request 3 and its result is released rather than left unused.
                        if (requestId != generation || activity.isFinishing()) {
                            request.cancel();
                            throw new CancellationException("Restore request was replaced");
                        }
                        return result;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RestoreResult>() {
                    @Override
                    public void accept(RestoreResult result) {
                        // Both compareAndSets must succeed: the request must still be pending and
                        // must still hold this result. Taking it out of both slots keeps a later
                        // cancel from releasing a result that is about to be applied.
                        boolean current = pendingRestore.compareAndSet(request, null)
                                && request.result.compareAndSet(result, null);
                        if (!current || requestId != generation || activity.isFinishing()) {
                            releaseResult(result);
                            return;
                        }
                        activity.hideLoadingDialog();
                        applyRestoreResult(result);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        // The CancellationExceptions thrown on the io thread also arrive here;
                        // only a still-current request hides the dialog and shows the toast, and
                        // cancelled ones are just logged.
                        if (requestId == generation && !activity.isFinishing()) {
                            activity.hideLoadingDialog();
                            ViewUtils.showToast(R.string.operation_failed_try_again);
                        }
                        Log.e("WorkRestoreCoordinator", "restore work failed", e);
                    }
                }));
        context.syncToActivity();
    }

    /**
     * Each candidate is recovered and read under its own ImageExportWriter lock. Recovery
     * processes the sibling journal named after the file (for "a.obj", "a.obj.pair-journal" in the
     * same directory) and then the editable work. The primary file is read only if it is a regular
     * file afterwards; otherwise the pair file goes through the same steps. photoPairFile is
     * non-null only on the editPhoto path, which is the only caller.
     */
    private RestoreResult readRestoreFiles(File restoreObjFile, File photoPairFile) throws Exception {
        synchronized (ImageExportWriter.getLock(restoreObjFile)) {
            File targetDir = restoreObjFile.getAbsoluteFile().getParentFile();
            ImageExportWriter.recoverPairJournal(x.app(), new File(targetDir, restoreObjFile.getName() + ".pair-journal"));
            ImageExportWriter.recoverEditableWork(x.app(), restoreObjFile);
            if (restoreObjFile.isFile()) {
                return readRestoreFile(restoreObjFile);
            }
        }
        synchronized (ImageExportWriter.getLock(photoPairFile)) {
            File targetDir = photoPairFile.getAbsoluteFile().getParentFile();
            ImageExportWriter.recoverPairJournal(x.app(), new File(targetDir, photoPairFile.getName() + ".pair-journal"));
            ImageExportWriter.recoverEditableWork(x.app(), photoPairFile);
            return readRestoreFile(photoPairFile);
        }
    }

    /**
     * Any exception from the reader propagates to the Observable's error consumer.
     */
    private RestoreResult readRestoreFile(File restoreObjFile) throws Exception {
        WorkFileRestoreReader.Result result = WorkFileRestoreReader.restoreWorkFile(restoreObjFile);
        return new RestoreResult(result);
    }

    /**
     * The canvas size must be set before anything else because the mode-0 branch allocates its
     * layer bitmap from the context's draw width and height. If sizing fails, the result is
     * released and nothing is handed to the context.
     */
    private void applyRestoreResult(RestoreResult result) {
        if (result == null || result.canvasInfo == null || !applyCanvasSize(result.canvasInfo)) {
            releaseResult(result);
            ViewUtils.showToast(R.string.operation_failed_try_again);
            return;
        }
        PaintMainActivity activity = context.getActivity();
        activity.prepareForRestore();
        context.setDrawInfos(result.drawInfos);
        context.setDrawInfoBackup(result.extraDrawInfos);
        context.setLayerIndex(result.flags);
        context.setLayers(result.layers);
        result.releaseBitmap();
        context.syncToActivity();
        context.getDrawView().setCrossPlatformCanvasInfo(result.canvasInfo);
        // Background type 2 paints the stored solid color; otherwise the decoded background is
        // used if present, else plain white.
        if (result.canvasInfo.getBackgroundType() == 2) {
            context.getDrawView().setImageDrawable(new ColorDrawable(result.canvasInfo.getBackgroundColor()));
        } else if (result.background != null) {
            context.getDrawView().setImageBitmap(result.background);
        } else {
            context.getDrawView().setImageDrawable(new ColorDrawable(Color.WHITE));
        }
        // Mode 0 replays the draw infos into a fresh ARGB_8888 bitmap of canvas size, stopping
        // with a toast if that fails. Mode 1 first fills any missing canvas dimension from the
        // layers, then restores them. Other modes stop after the background.
        if (result.mode == 0) {
            Bitmap layerBitmap = Bitmap.createBitmap(context.getDrawWidth(), context.getDrawHeight(), Bitmap.Config.ARGB_8888);
            if (!context.getDrawView().drawInfosToBitmap(context.getDrawInfos(), layerBitmap)) {
                ViewUtils.showToast(R.string.operation_failed_try_again);
                return;
            }
            context.getDrawView().restoreDrawInfos(context.getDrawInfos(), context.getDrawInfoBackup(), context.getLayerIndex(), layerBitmap);
        } else if (result.mode == 1) {
            fitCanvasToLayers(result.canvasInfo);
            context.getDrawView().restoreLayers(context.getLayers());
        }
    }

    private void releaseResult(RestoreResult result) {
        if (result == null) {
            return;
        }
        result.release();
    }

    /**
     * A dimension is taken from the canvas info when positive, else from the draw view. For
     * example, saved 0x1080 with a 1920x1200 view gives 1920x1080. It fails only when both sources
     * are non-positive for some dimension.
     */
    private boolean applyCanvasSize(CanvasInfo canvasInfo) {
        int drawWidth = canvasInfo.getCanvasWidth() > 0 ? canvasInfo.getCanvasWidth() : context.getDrawView().getDrawWidth();
        int drawHeight = canvasInfo.getCanvasHeight() > 0 ? canvasInfo.getCanvasHeight() : context.getDrawView().getDrawHeight();
        if (drawWidth <= 0 || drawHeight <= 0) {
            Log.e("WorkRestoreCoordinator", "Invalid restored canvas size: "
                    + canvasInfo.getCanvasWidth() + "x" + canvasInfo.getCanvasHeight());
            return false;
        }
        context.setDrawWidth(drawWidth);
        context.setDrawHeight(drawHeight);
        context.syncToActivity();
        context.getActivity().updateCanvasSize();
        return true;
    }

    /**
     * Runs only when a saved dimension is missing. It then overrides the fallback that
     * applyCanvasSize took from the draw view. For example, saved width 0 with a first usable
     * layer of 2048x1536 sets the draw width to 2048 and leaves the height as saved.
     */
    private void fitCanvasToLayers(CanvasInfo canvasInfo) {
        if (canvasInfo.getCanvasWidth() > 0 && canvasInfo.getCanvasHeight() > 0) {
            return;
        }
        List<LayerInfo> layers = context.getLayers();
        if (layers == null) {
            return;
        }
        // Take the missing canvas size from the first usable layer bitmap
        for (LayerInfo layer : layers) {
            Bitmap bitmap = layer == null ? null : layer.getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                continue;
            }
            if (canvasInfo.getCanvasWidth() <= 0) {
                context.setDrawWidth(bitmap.getWidth());
            }
            if (canvasInfo.getCanvasHeight() <= 0) {
                context.setDrawHeight(bitmap.getHeight());
            }
            context.syncToActivity();
            context.getActivity().updateCanvasSize();
            return;
        }
    }

    /**
     * Skips null and already recycled bitmaps, so obsolete decodes can be passed in unchecked.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        bitmap.recycle();
    }

    /**
     * Copies the reader's fields for use on the main thread; flags carries lastFullImgIndex, which
     * becomes the context's layer index. release and releaseBitmap delegate to the reader result's
     * release and cancel.
     */
    private static final class RestoreResult {
        final WorkFileRestoreReader.Result result;
        final CanvasInfo canvasInfo;
        final Bitmap background;
        final int mode;
        final List<LayerInfo> layers;
        final List<DrawInfo> drawInfos;
        final List<DrawInfo> extraDrawInfos;
        final int flags;

        RestoreResult(WorkFileRestoreReader.Result result) {
            this.result = result;
            this.canvasInfo = result.canvasInfo;
            this.background = result.background;
            this.mode = result.mode;
            this.layers = result.layers;
            this.drawInfos = result.drawInfos;
            this.extraDrawInfos = result.fullImageDrawInfos;
            this.flags = result.lastFullImgIndex;
        }

        void release() {
            result.release();
        }

        void releaseBitmap() {
            result.cancel();
        }
    }

    /**
     * The io thread parks its result in this slot. cancel empties it with getAndSet, so repeated
     * cancels find nothing and release it only once.
     */
    private static final class RestoreRequest {
        final int id;
        final AtomicReference<RestoreResult> result = new AtomicReference<>();

        RestoreRequest(int id) {
            this.id = id;
        }

        void cancel() {
            RestoreResult current = result.getAndSet(null);
            if (current != null) {
                current.release();
            }
        }
    }

    /**
     * All four canvas views move to the activity's canvas origin at scale 1, so the layers stay
     * aligned; the restore button is then hidden.
     */
    public void restoreCanvasTransform() {
        PaintMainActivity activity = context.getActivity();
        Log.i("WorkRestoreCoordinator", "restoreCanvas");
        float left = activity.getCanvasOriginX();
        float top = activity.getCanvasOriginY();
        context.getDrawView().setY(top);
        context.getDrawView().setX(left);
        context.getDrawView().setScaleX(1.0f);
        context.getDrawView().setScaleY(1.0f);
        activity.getPreviewCanvasView().setY(top);
        activity.getPreviewCanvasView().setX(left);
        activity.getPreviewCanvasView().setScaleX(1.0f);
        activity.getPreviewCanvasView().setScaleY(1.0f);
        activity.getTempCanvasView().setY(top);
        activity.getTempCanvasView().setX(left);
        activity.getTempCanvasView().setScaleX(1.0f);
        activity.getTempCanvasView().setScaleY(1.0f);
        activity.getSelectionCanvasView().setY(top);
        activity.getSelectionCanvasView().setX(left);
        activity.getSelectionCanvasView().setScaleX(1.0f);
        activity.getSelectionCanvasView().setScaleY(1.0f);
        activity.getRestoreCanvasButton().setVisibility(8);
    }

    /**
     * The flag is set if the draw view's position differs from the origin or its scale differs
     * from 1. The comparisons are exact, so any nonzero drift shows the button. Only the draw view
     * is checked, on the basis that restoreCanvasTransform moves all four views together.
     */
    public void updateCanvasVisibility() {
        PaintMainActivity activity = context.getActivity();
        float left = activity.getCanvasOriginX();
        float top = activity.getCanvasOriginY();
        int restore = 0;
        restore |= Math.abs(context.getDrawView().getX() - left) > 0 ? 1 : 0;
        restore |= Math.abs(context.getDrawView().getY() - top) > 0 ? 1 : 0;
        restore |= Math.abs(context.getDrawView().getScaleX() - 1) > 0 ? 1 : 0;
        restore |= Math.abs(context.getDrawView().getScaleY() - 1) > 0 ? 1 : 0;
        activity.getRestoreCanvasButton().setVisibility(restore == 0 ? View.GONE : View.VISIBLE);
    }
}
