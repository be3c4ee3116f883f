/*
 * Undo, redo and refresh for the current drawing layer work by rebuilding the layer bitmap off the
 * main thread from a snapshot of its history lists, while new entries are appended to that history
 * and periodically marked as full-image checkpoints. A public operation copies the layer's save,
 * cancel and full-image lists into a RebuildSnapshot, picks the cheapest starting point (a
 * recoverable checkpoint entry or a verified baseline file), and hands the snapshot to a single
 * background thread. The worker replays entries into a fresh bitmap and may persist it as a new
 * baseline PNG, then posts the result to the main thread. On the main thread the result is either
 * given to the host to install with the new lists, or dropped if a newer request, a cancellation
 * or a layer switch made it stale. The generation counter, the rebuilding flag and host touch
 * locking keep only one rebuild in flight.
 */
package cn.vellelor.edu.paint.engine.history;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.DrawInfo;
import cn.vellelor.edu.paint.bean.ExtendDrawInfo;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.bean.PointInfo;
import cn.vellelor.edu.paint.engine.brush.BrushEngine;
import cn.vellelor.edu.paint.engine.core.DrawViewContext;
import cn.vellelor.edu.paint.engine.core.DrawViewHost;
import cn.vellelor.edu.paint.engine.element.ElementTransformHandler;
import cn.vellelor.edu.paint.engine.recovery.DrawRecoveryHelper;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.welrara.baselib.utils.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DrawHistoryManager {
    private static final String TAG = "DrawHistoryManager";

    private final DrawViewContext context;
    private final DrawViewHost host;
    /**
     * Worker results come back through this handler so that history lists and host calls are only
     * touched on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One daemon worker runs rebuilds in submission order; the rebuilding flag also stops a second
     * rebuild from being queued while one runs.
     */
    private final ExecutorService rebuildExecutor =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "DrawHistoryRebuilder");
                    thread.setDaemon(true);
                    return thread;
                }
            });
    /**
     * Incremented by each started rebuild and by cancelRebuild; a posted result whose captured
     * value no longer matches is treated as stale.
     */
    private volatile int generation;
    /**
     * True from startRebuild until the result is applied or the rebuild is cancelled; it blocks
     * new rebuilds and marks results as wanted.
     */
    private volatile boolean rebuilding;
    /**
     * Snapshot of the rebuild in flight, kept so cancelRebuild can unpin its baseline path;
     * cleared by finishRebuild only if it still points to that snapshot.
     */
    private volatile RebuildSnapshot pendingTask;

    public DrawHistoryManager(DrawViewContext context, DrawViewHost host) {
        this.context = context;
        this.host = host;
    }

    /**
     * Writes the rebuilt bitmap as a uniquely named lossless PNG under the app's files directory
     * and returns its absolute path. It throws IOException if the folder cannot be created or
     * encoding fails.
     */
    private String saveBaselineToFile(Bitmap bitmap) throws IOException {
        File baselineDir = new File(context.appContext.getFilesDir(), "CacheImg");
        if (!baselineDir.exists() && !baselineDir.mkdirs()) {
            throw new IOException("Unable to create recovery baseline directory");
        }
        File baselineFile = new File(baselineDir,
                "history_baseline_" + UUID.randomUUID() + ".png");
        boolean complete = false;
        try (FileOutputStream fos = new FileOutputStream(baselineFile)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                throw new IOException("Unable to encode recovery baseline");
            }
            fos.flush();
            // The file descriptor is synced before the path is returned, so a baseline that is
            // reported as saved is already on disk.
            fos.getFD().sync();
            complete = true;
            return baselineFile.getAbsolutePath();
        } finally {
            // On any failure after the file was created, the partial PNG is deleted. If deletion
            // fails, it is scheduled for deletion at VM exit so no half-written baseline lingers
            // under a returned name.
            if (!complete && baselineFile.exists() && !baselineFile.delete()) {
                baselineFile.deleteOnExit();
            }
        }
    }

    /**
     * Chooses the replay start from the newest recoverable checkpoint and the verified baseline,
     * whichever covers more entries. Example with 10 save entries: checkpoint 6 and baseline count
     * 4 give start 6, no baseline path and entries 6 to 9. Checkpoint 3 and baseline 4 give start
     * 4 with the baseline path. With neither, both are -1, so start is 0 and all 10 entries replay
     * onto a blank bitmap. It returns null when there is no layer or no positive size.
     */
    private RebuildSnapshot buildRebuildTask(
            List<DrawInfo> saveDrawInfos,
            List<DrawInfo> cancelDrawInfos,
            List<DrawInfo> fullImageDrawInfos,
            boolean persistBaseline) {
        LayerInfo layer = context.currentLayer;
        if (layer == null) {
            return null;
        }
        Bitmap baseBitmap = layer.getBitmap();
        int width = host.getDrawWidth();
        int height = host.getDrawHeight();
        // The host's draw size wins; the layer bitmap's own size is used only for a dimension the
        // host reports as zero or negative.
        if (width <= 0 && baseBitmap != null && !baseBitmap.isRecycled()) {
            width = baseBitmap.getWidth();
        }
        if (height <= 0 && baseBitmap != null && !baseBitmap.isRecycled()) {
            height = baseBitmap.getHeight();
        }
        if (width <= 0 || height <= 0) {
            return null;
        }
        int checkpointIndex = findCheckpointIndex(saveDrawInfos, fullImageDrawInfos);
        // The baseline is asked for by the new list size, so a baseline that does not fit the
        // shortened or lengthened history is expected to come back as null.
        LayerInfo.RecoveryBaseline baseline = context.currentLayer
                .getVerifiedRecoveryBaseline(saveDrawInfos == null ? 0 : saveDrawInfos.size());
        int baselineDrawCount = baseline == null ? -1 : baseline.getDrawCount();
        // Ties go to the checkpoint: when the checkpoint index equals the baseline count, the
        // replay starts from the checkpoint entry and no file is decoded.
        boolean replayFromCheckpoint = checkpointIndex >= 0 && checkpointIndex >= baselineDrawCount;
        int replayStart = replayFromCheckpoint ? checkpointIndex : Math.max(0, baselineDrawCount);
        String baselinePath = replayFromCheckpoint || baselineDrawCount < 0 ? null : baseline.getPath();
        return new RebuildSnapshot(
                context.currentLayer,
                saveDrawInfos,
                cancelDrawInfos,
                fullImageDrawInfos,
                new ArrayList<>(saveDrawInfos.subList(replayStart, saveDrawInfos.size())),
                checkpointIndex,
                baselinePath,
                baselineDrawCount,
                context.overlayBitmap,
                width,
                height,
                persistBaseline);
    }

    /**
     * Removes the PNG this rebuild wrote and clears the field, so later cleanup calls for the same
     * snapshot do nothing.
     */
    private void discardBaselineFile(RebuildSnapshot task) {
        if (task == null || task.savedBaselineFile == null) {
            return;
        }
        File file = new File(task.savedBaselineFile);
        if (file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
        task.savedBaselineFile = null;
    }

    /**
     * Searches the full-image list from newest to oldest and returns the position in the save list
     * of the first recoverable checkpoint that is still there. Entries removed by undo are
     * skipped, and -1 means there is no usable checkpoint.
     */
    private int findCheckpointIndex(
            List<DrawInfo> saveDrawInfos,
            List<DrawInfo> fullImageDrawInfos) {
        if (saveDrawInfos == null || fullImageDrawInfos == null) {
            return -1;
        }
        for (int i = fullImageDrawInfos.size() - 1; i >= 0; i--) {
            DrawInfo checkpoint = fullImageDrawInfos.get(i);
            if (checkpoint == null || !checkpoint.isFullImageCheckpointRecoverable()) {
                continue;
            }
            int index = saveDrawInfos.indexOf(checkpoint);
            if (index >= 0) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Runs on the main thread with the worker's bitmap or error. A current result goes to
     * host.saveLayerBitmap, which installs the bitmap and the snapshot lists. Any failure recycles
     * the bitmap, removes the new baseline file and shows a retry toast.
     */
    private void onRebuildFinished(
            int requestGeneration,
            RebuildSnapshot task,
            Bitmap result,
            Throwable error) {
        // Stale result: a newer rebuild was requested, it was cancelled, or the layer changed
        if (requestGeneration != generation || !rebuilding || context.currentLayer != task.layer) {
            // The stale path releases the bitmap and the unsaved baseline file. If only the layer
            // changed, it also ends the rebuild and re-enables touch, but does not notify the host.
            if (result != null) {
                recycleBitmap(result);
            }
            discardBaselineFile(task);
            finishRebuild(task);
            // Reached only when generation and the flag still match, which means the layer changed
            // during the rebuild, so the lock taken in startRebuild must be released here.
            if (requestGeneration == generation && rebuilding) {
                rebuilding = false;
                host.setTouchable(true);
            }
            return;
        }
        // The flag is cleared before applying, so a rebuild requested from inside the host
        // callbacks below is not dropped as a duplicate.
        rebuilding = false;
        boolean applied = false;
        try {
            if (error == null && result != null && !result.isRecycled()) {
                if (host.saveLayerBitmap(
                        task.layer,
                        result,
                        task.saveDrawInfos,
                        task.cancelDrawInfos,
                        task.fullImageDrawInfos,
                        task.checkpointIndex,
                        task.savedBaselineFile,
                        task.saveDrawInfos.size(),
                        task.persistBaseline)) {
                    applied = true;
                    // Once the host accepts, it owns the bitmap and the baseline file, so the
                    // field is cleared to keep later cleanup from deleting a file now in use.
                    task.savedBaselineFile = null;
                    updateLastPoint(task.saveDrawInfos);
                    host.onStrokeEnd();
                } else {
                    recycleBitmap(result);
                    discardBaselineFile(task);
                    ViewUtils.showToast(R.string.operation_failed_try_again);
                }
            } else {
                if (error != null) {
                    Log.e(TAG, "history rebuild failed", error);
                }
                discardBaselineFile(task);
                ViewUtils.showToast(R.string.operation_failed_try_again);
            }
        } catch (RuntimeException | Error e) {
            Log.e(TAG, "apply history rebuild failed", e);
            if (!applied) {
                recycleBitmap(result);
                discardBaselineFile(task);
            }
            ViewUtils.showToast(R.string.operation_failed_try_again);
        } finally {
            // Every current result, whether applied or failed, unpins the baseline, restores touch
            // and notifies the host through onUndo, including for redo and refresh.
            finishRebuild(task);
            host.setTouchable(true);
            host.onUndo();
        }
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Undoes the pinPath from startRebuild for this snapshot's baseline path, which may be null,
     * and forgets the pending snapshot if it is the same one.
     */
    private void finishRebuild(RebuildSnapshot task) {
        if (task == null) {
            return;
        }
        host.unpinPath(task.baselinePath);
        if (pendingTask == task) {
            pendingTask = null;
        }
    }

    /**
     * Runs on the worker thread. The baseline PNG, if chosen, must decode to exactly the snapshot
     * size and is drawn first; the replay list is then drawn over it. Either failure throws so the
     * caller reports an error instead of applying a partial bitmap.
     */
    private void replayHistory(RebuildSnapshot task, Bitmap output) {
        if (task.baselinePath != null) {
            Bitmap baseline = BitmapFactory.decodeFile(task.baselinePath);
            if (baseline == null
                    || baseline.getWidth() != task.width
                    || baseline.getHeight() != task.height) {
                recycleBitmap(baseline);
                throw new IllegalStateException("Layer recovery baseline is unavailable");
            }
            try {
                new Canvas(output).drawBitmap(baseline, 0f, 0f, null);
            } finally {
                recycleBitmap(baseline);
            }
        }

        // Replay uses its own context, paint copy and brush engine, so the worker never shares
        // drawing state with the live view on the main thread.
        DrawViewContext replayContext = new DrawViewContext(context.appContext);
        replayContext.eraserPaint = context.eraserPaint == null
                ? new Paint(Paint.ANTI_ALIAS_FLAG)
                : new Paint(context.eraserPaint);
        // The snapshot's baseBitmap holds the live context's overlay bitmap captured when the task
        // was built.
        replayContext.overlayBitmap = task.baseBitmap;
        replayContext.brushEngine = new BrushEngine(context.appContext);
        ElementTransformHandler elementHandler =
                new ElementTransformHandler(replayContext, host);
        DrawRecoveryHelper replayHelper =
                new DrawRecoveryHelper(replayContext, host, elementHandler);
        try {
            if (!replayHelper.replayDrawInfos(task.replayDrawInfos, output, false)) {
                throw new IllegalStateException("Native history replay failed");
            }
        } finally {
            // The replay brush engine's native resources are released even when replay throws.
            replayContext.brushEngine.releaseNative();
        }
    }

    /**
     * Starts a rebuild for a snapshot from buildRebuildTask. A null snapshot shows a retry toast,
     * and a request made while another rebuild runs is ignored with no feedback.
     */
    private void startRebuild(RebuildSnapshot task) {
        if (task == null) {
            ViewUtils.showToast(R.string.operation_failed_try_again);
            return;
        }
        if (rebuilding) {
            return;
        }
        rebuilding = true;
        pendingTask = task;
        // The baseline path stays pinned until finishRebuild so the host does not remove the file
        // while the worker still decodes it.
        host.pinPath(task.baselinePath);
        final int requestGeneration = ++generation;
        // Drawing input is blocked until onRebuildFinished or cancelRebuild turns it back on.
        host.setTouchable(false);
        host.invalidateView();
        try {
            rebuildExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap result = null;
                    Throwable error = null;
                    try {
                        result = Bitmap.createBitmap(
                                task.width,
                                task.height,
                                Bitmap.Config.ARGB_8888);
                        replayHistory(task, result);
                        // Failing to save the baseline only loses the shortcut for later rebuilds;
                        // the rebuilt bitmap is still delivered.
                        if (task.persistBaseline) {
                            try {
                                task.savedBaselineFile = saveBaselineToFile(result);
                            } catch (Throwable baselineError) {
                                Log.e(TAG, "Unable to persist rebuilt recovery baseline",
                                        baselineError);
                            }
                        }
                    } catch (Throwable replayError) {
                        recycleBitmap(result);
                        result = null;
                        error = replayError;
                    }
                    final Bitmap finishedBitmap = result;
                    final Throwable finishedError = error;
                    mainHandler.post(
                            () -> onRebuildFinished(
                                    requestGeneration,
                                    task,
                                    finishedBitmap,
                                    finishedError));
                }
            });
        } catch (RuntimeException submitError) {
            onRebuildFinished(requestGeneration, task, null, submitError);
        }
    }

    /**
     * After an applied rebuild, sets brokenPoint from the last entry if it has mode 0 and shape
     * type 1. It uses the second point when there are two or more points and the only point
     * otherwise.
     */
    private void updateLastPoint(List<DrawInfo> drawInfos) {
        if (drawInfos == null || drawInfos.isEmpty() || context.brokenPoint == null) {
            return;
        }
        DrawInfo lastDraw = drawInfos.get(drawInfos.size() - 1);
        if (lastDraw.getMode() != 0 || lastDraw.getShapeType() != 1) {
            return;
        }
        List<PointInfo> points = lastDraw.getPointInfos();
        if (points == null || points.isEmpty()) {
            return;
        }
        PointInfo last = points.size() == 1 ? points.get(0) : points.get(1);
        context.brokenPoint.x = last.getX();
        context.brokenPoint.y = last.getY();
    }

    /**
     * Turns the entry into a full-layer image at origin 0,0 sized to the current layer bitmap and
     * stores its pixels with the pen type. A missing or recycled bitmap only logs, leaving the
     * entry's origin reset but its size and data unchanged.
     */
    public void updateToFullImage(DrawInfo saveDrawInfo, int penType) {
        saveDrawInfo.setImgX(0);
        saveDrawInfo.setImgY(0);
        Bitmap currTopLayerBitmap = context.currentLayer.getBitmap();
        if (currTopLayerBitmap != null && !currTopLayerBitmap.isRecycled()) {
            int width = currTopLayerBitmap.getWidth();
            int height = currTopLayerBitmap.getHeight();
            saveDrawInfo.setImgWidth(width);
            saveDrawInfo.setImgHeight(height);
            saveDrawInfo.saveImgDataToFileWithPenType(currTopLayerBitmap, true, penType);
        } else {
            Log.e("DrawRecoveryHelper", "updateToFullImgWithPenType: currTopLayerBitmap is null or recycled!");
        }
    }

    /**
     * Appends an entry to the layer under the shared lock and decides whether it becomes a
     * checkpoint in the full-image list. An entry flagged as full image always does. Otherwise it
     * does once the entry is at least 50 positions past the last checkpoint and carries no image
     * data.
     */
    public void addDrawInfo(DrawInfo saveDrawInfo) {
        synchronized (context.tagObject) {
            context.currentLayer.addDrawInfo(saveDrawInfo);
            List<DrawInfo> saveInfos = context.currentLayer.getSaveDrawInfos();
            List<DrawInfo> fullImgInfos = context.currentLayer.getFullImageDrawInfos();

            int size = saveInfos.size();
            int index = size - 1;
            ExtendDrawInfo extendDrawInfo = saveDrawInfo.getExtendDrawInfo();
            if (extendDrawInfo != null && extendDrawInfo.isFullImg()){
                fullImgInfos.add(saveDrawInfo);
                context.currentLayer.setLastFullImgIndex(index);
            } else {
                // 1 when the entry already holds image data in memory or has an image path in its
                // extended info; such entries are never auto-promoted.
                int imgData = saveDrawInfo.getImgData() != null || (extendDrawInfo != null && !TextUtils.isEmpty(extendDrawInfo.getImgPath())) ? 1 : 0;
                // Example: last checkpoint at 10, so the entry at index 60 is snapshotted as a
                // full image and becomes the new checkpoint, while index 59 is not.
                if (index - context.currentLayer.getLastFullImgIndex() >= 50 && imgData == 0) {
                    saveFullImage(saveDrawInfo);
                    fullImgInfos.add(saveDrawInfo);
                    context.currentLayer.setLastFullImgIndex(index);
                }
            }
        }
        // onStrokeEnd must run on the UI thread; from another thread it is posted only when the
        // app context is an Activity, and otherwise it is skipped.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            host.onStrokeEnd();
        } else if (context.appContext instanceof Activity) {
            ((Activity) context.appContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    host.onStrokeEnd();
                }
            });
        }
    }

    /**
     * Walks back from the newest entry down to the verified baseline count. It returns true at the
     * first recoverable checkpoint and false at a mode 0, shape type 7 entry whose pen type the
     * brush engine supports. Example: 8 entries and baseline 5 check indexes 7, 6 and 5 only, and
     * no match returns true.
     */
    public boolean hasRecoverableCheckpoint() {
        if (context.currentLayer == null) {
            return true;
        }
        synchronized (context.tagObject) {
            List<DrawInfo> saveDrawInfos = context.currentLayer.getSaveDrawInfos();
            int size = saveDrawInfos == null ? 0 : saveDrawInfos.size();
            LayerInfo.RecoveryBaseline baseline =
                    context.currentLayer.getVerifiedRecoveryBaseline(size);
            int baselineDrawCount = baseline == null ? -1 : baseline.getDrawCount();
            for (int i = size - 1; i >= Math.max(0, baselineDrawCount); i--) {
                DrawInfo drawInfo = saveDrawInfos.get(i);
                if (drawInfo != null && drawInfo.isFullImageCheckpointRecoverable()) {
                    return true;
                }
                ExtendDrawInfo extendDrawInfo = drawInfo == null ? null : drawInfo.getExtendDrawInfo();
                if (drawInfo != null && extendDrawInfo != null
                        && drawInfo.getMode() == 0
                        && drawInfo.getShapeType() == 7
                        && BrushEngine.isSupportedBrush(extendDrawInfo.getPenType())) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Erases the current layer bitmap to transparent in place, keeping the same bitmap object and
     * size.
     */
    public void clearLayerBitmap() {
        if (context.currentLayer != null) {
            Bitmap topLayerBitmap = context.currentLayer.getBitmap();
            if (topLayerBitmap != null && !topLayerBitmap.isRecycled()) {
                topLayerBitmap.eraseColor(Color.TRANSPARENT);
            }
        }
    }

    public void clearCancelDrawInfos() {
        LayerInfo currentLayer = context.currentLayer;
        if (currentLayer == null) {
            return;
        }
        List<DrawInfo> cancelDrawInfos = currentLayer.getCancelDrawInfos();
        if (cancelDrawInfos != null) {
            cancelDrawInfos.clear();
        }
    }

    /**
     * Makes any in-flight result stale, unpins its baseline and stops the worker for good, since
     * shutdownNow leaves the executor unusable for later rebuilds.
     */
    public void cancelRebuild() {
        generation++;
        rebuilding = false;
        finishRebuild(pendingTask);
        rebuildExecutor.shutdownNow();
    }

    /**
     * Always runs on the main thread by re-posting itself. It moves the newest cancelled entry
     * back onto a copy of the save list, and back into the full-image list if it is flagged full
     * image. The layer's own lists stay untouched until the rebuild result is accepted.
     */
    public void redo() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::redo);
            return;
        }
        if (!host.isCurrentLayerVisible()) {
            ViewUtils.showToast(R.string.empty_visible_layer_tip);
            return;
        }

        List<DrawInfo> redoInfos = context.currentLayer.getCancelDrawInfos();
        if (redoInfos == null || redoInfos.isEmpty()) {
            return;
        }
        List<DrawInfo> saveInfos = context.currentLayer.getSaveDrawInfos() == null
                ? new ArrayList<>()
                : new ArrayList<>(context.currentLayer.getSaveDrawInfos());
        List<DrawInfo> nextCancelInfos = new ArrayList<>(redoInfos);
        DrawInfo redoInfo = nextCancelInfos.remove(nextCancelInfos.size() - 1);
        saveInfos.add(redoInfo);

        List<DrawInfo> fullImageInfos = context.currentLayer.getFullImageDrawInfos() == null
                ? new ArrayList<>()
                : new ArrayList<>(context.currentLayer.getFullImageDrawInfos());
        ExtendDrawInfo extendDrawInfo = redoInfo.getExtendDrawInfo();
        if (extendDrawInfo != null && extendDrawInfo.isFullImg()) {
            fullImageInfos.add(redoInfo);
        }
        startRebuild(buildRebuildTask(
                saveInfos,
                nextCancelInfos,
                fullImageInfos,
                true));
    }

    /**
     * Rebuilds the current layer from copies of its unchanged lists without saving a new baseline,
     * e.g. to redraw after the layer bitmap was lost or altered.
     */
    public void refresh() {
        if (context.currentLayer == null) {
            return;
        }
        startRebuild(buildRebuildTask(
                context.currentLayer.getSaveDrawInfos() == null
                        ? new ArrayList<>()
                        : new ArrayList<>(context.currentLayer.getSaveDrawInfos()),
                context.currentLayer.getCancelDrawInfos() == null
                        ? new ArrayList<>()
                        : new ArrayList<>(context.currentLayer.getCancelDrawInfos()),
                context.currentLayer.getFullImageDrawInfos() == null
                        ? new ArrayList<>()
                        : new ArrayList<>(context.currentLayer.getFullImageDrawInfos()),
                false));
    }

    /**
     * Counts every draw step and, when the app context is PaintMainActivity, submits the canvas on
     * every fifth step, e.g. counts 5 and 10.
     */
    public void notifyDrawStep() {
        int drawStepCount = ++context.drawStepCount;
        if (context.appContext instanceof PaintMainActivity) {
            PaintMainActivity activity = (PaintMainActivity) context.appContext;
            if (drawStepCount % 5 == 0) {
                activity.submitCanvasToApp();
            }
        }
    }

    /**
     * Redraws the layer synchronously through the host instead of through the worker. It also sets
     * brokenPoint only when the last entry (mode 0, shape type 1) has one or two points. An empty
     * history just clears and resets the view.
     */
    public void reloadLayers() {
        List<DrawInfo> saveDrawInfos = context.currentLayer.getSaveDrawInfos();
        if (saveDrawInfos.size() > 0) {
            DrawInfo lastDraw = saveDrawInfos.get(saveDrawInfos.size() - 1);
            if (lastDraw.getMode() == 0 && lastDraw.getShapeType() == 1) {
                if (context.brokenPoint != null) {
                    List<PointInfo> pointInfos = lastDraw.getPointInfos();
                    if (pointInfos != null && pointInfos.size() > 0) {
                        if (pointInfos.size() == 1) {
                            context.brokenPoint.x = pointInfos.get(0).getX();
                            context.brokenPoint.y = pointInfos.get(0).getY();
                        } else if (pointInfos.size() == 2) {
                            context.brokenPoint.x = pointInfos.get(1).getX();
                            context.brokenPoint.y = pointInfos.get(1).getY();
                        }
                    }
                }
            }
        }
        if (saveDrawInfos.size() == 0) {
            clearLayerBitmap();
            host.flushStroke();
            host.onResetView();
            return;
        }
        List<DrawInfo> fullImageDrawInfos = context.currentLayer.getFullImageDrawInfos();
        if (fullImageDrawInfos != null && fullImageDrawInfos.size() > 0) {
            DrawInfo lastFullImgDrawInfo = fullImageDrawInfos.get(fullImageDrawInfos.size() - 1);
            // Also resets the layer's checkpoint position, to -1 if the newest full-image entry is
            // no longer in the save list, which then falls through to a full replay below.
            int lastFullImgIndex = saveDrawInfos.indexOf(lastFullImgDrawInfo);
            context.currentLayer.setLastFullImgIndex(lastFullImgIndex);
            if (lastFullImgIndex >= 0) {
                List<DrawInfo> subSaveDrawInfos = saveDrawInfos.subList(lastFullImgIndex, saveDrawInfos.size());
                clearLayerBitmap();
                if (!host.applyDrawInfos(subSaveDrawInfos)) {
                    ViewUtils.showToast(R.string.operation_failed_try_again);
                }
                host.flushStroke();
                host.onResetView();
                return;
            }
        }

        // No checkpoint found in the history, so every saved entry is replayed onto a cleared
        // bitmap.
        clearLayerBitmap();
        if (!host.applyDrawInfos(saveDrawInfos)) {
            ViewUtils.showToast(R.string.operation_failed_try_again);
        }
        host.flushStroke();
        host.onResetView();
    }

    /**
     * Main thread only, like redo. A selected element is discarded instead of touching history.
     * Otherwise the newest save entry moves to a copy of the cancel list and a background rebuild
     * produces the previous state.
     */
    public void undo() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::undo);
            return;
        }
        if (!host.isCurrentLayerVisible()) {
            ViewUtils.showToast(R.string.empty_visible_layer_tip);
            return;
        }
        // While isElementSelected is set, undo is passed to host.discardElement instead of rebuilding.
        if (context.isElementSelected) {
            host.discardElement();
            return;
        }
        List<DrawInfo> saveDrawInfos = context.currentLayer.getSaveDrawInfos();
        if (saveDrawInfos != null && !saveDrawInfos.isEmpty()) {
            List<DrawInfo> nextSaveInfos = new ArrayList<>(saveDrawInfos);
            DrawInfo undoInfo = nextSaveInfos.remove(nextSaveInfos.size() - 1);
            List<DrawInfo> cancelInfos = context.currentLayer.getCancelDrawInfos() == null
                    ? new ArrayList<>()
                    : new ArrayList<>(context.currentLayer.getCancelDrawInfos());
            cancelInfos.add(undoInfo);

            List<DrawInfo> fullImageInfos = context.currentLayer.getFullImageDrawInfos() == null
                    ? new ArrayList<>()
                    : new ArrayList<>(context.currentLayer.getFullImageDrawInfos());
            // The undone entry may have been a checkpoint, so it leaves the full-image copy too
            // and cannot be picked as the replay start.
            fullImageInfos.remove(undoInfo);
            startRebuild(buildRebuildTask(
                    nextSaveInfos,
                    cancelInfos,
                    fullImageInfos,
                    true));
        }
    }

    /**
     * Same as updateToFullImage without a pen type, but it expects a live layer bitmap and does
     * not check for null or recycled.
     */
    public void saveFullImage(DrawInfo saveDrawInfo) {
        saveDrawInfo.setImgX(0);
        saveDrawInfo.setImgY(0);
        Bitmap currTopLayerBitmap = context.currentLayer.getBitmap();
        int width = currTopLayerBitmap.getWidth();
        int height = currTopLayerBitmap.getHeight();
        saveDrawInfo.setImgWidth(width);
        saveDrawInfo.setImgHeight(height);
        saveDrawInfo.saveImgDataToFile(currTopLayerBitmap, true);
    }

    /**
     * Immutable inputs for one background rebuild, captured on the main thread so the worker never
     * reads the live layer lists. Only savedBaselineFile changes afterwards.
     */
    private static final class RebuildSnapshot {
        final LayerInfo layer;
        final List<DrawInfo> saveDrawInfos;
        final List<DrawInfo> cancelDrawInfos;
        final List<DrawInfo> fullImageDrawInfos;
        final List<DrawInfo> replayDrawInfos;
        final int checkpointIndex;
        /**
         * Baseline file to draw first, or null when the replay starts from a checkpoint entry or
         * from a blank bitmap.
         */
        final String baselinePath;
        final int baselineDrawCount;
        final Bitmap baseBitmap;
        final int width;
        final int height;
        final boolean persistBaseline;
        /**
         * Set on the worker after a successful save and read or cleared on the main thread, so it
         * is volatile.
         */
        volatile String savedBaselineFile;

        RebuildSnapshot(
                LayerInfo layer,
                List<DrawInfo> saveDrawInfos,
                List<DrawInfo> cancelDrawInfos,
                List<DrawInfo> fullImageDrawInfos,
                List<DrawInfo> replayDrawInfos,
                int checkpointIndex,
                String baselinePath,
                int baselineDrawCount,
                Bitmap baseBitmap,
                int width,
                int height,
                boolean persistBaseline) {
            this.layer = layer;
            this.saveDrawInfos = saveDrawInfos;
            this.cancelDrawInfos = cancelDrawInfos;
            this.fullImageDrawInfos = fullImageDrawInfos;
            this.replayDrawInfos = replayDrawInfos;
            this.checkpointIndex = checkpointIndex;
            this.baselinePath = baselinePath;
            this.baselineDrawCount = baselineDrawCount;
            this.baseBitmap = baseBitmap;
            this.width = width;
            this.height = height;
            this.persistBaseline = persistBaseline;
        }
    }
}
