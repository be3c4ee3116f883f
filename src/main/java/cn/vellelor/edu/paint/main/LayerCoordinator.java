/*
 * Coordinates the paint screen's layer panel: the panel, more-operations, alpha, rename, clear and
 * delete dialogs turn user choices into DrawView calls, and then layer names, the panel and the
 * main view are resynced. Copy, merge and clear build their bitmaps or layers on an RxJava io
 * thread and commit them on the main thread. These tasks share a busy flag and an increasing
 * operation token. beginLayerOperation sets both and blocks canvas touch, endLayerOperation or
 * cancelLayerOperation resets them, and a result carrying a stale token is recycled instead of
 * applied. Locking, renaming, copying and adding layers can be gated by the VIP coordinator.
 */
package cn.vellelor.edu.paint.main;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.paint.utils.LayerNameUtils;
import cn.vellelor.edu.paint.utils.LayerOperationUtils;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.vellelor.edu.paint.view.ChangeLayerAlphaDialog;
import cn.vellelor.edu.paint.view.MoreLayerOpDialog;
import cn.vellelor.edu.paint.view.PhotoLevelDialog;
import cn.vellelor.edu.paint.view.RenameLayerDialog;
import cn.vellelor.edu.paint.view.ViewLayerDialog;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.ViewUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

public class LayerCoordinator {
    private static final String TAG = "LayerCoordinator";

    /**
     * Activity and DrawView are read from here at the start of each action; background tasks
     * capture the instances seen at start and pass them to their main-thread callbacks.
     */
    private final PaintMainContext context;
    private final VipFeatureCoordinator vipCoordinator;

    private PhotoLevelDialog photoLevelDialog;
    private ViewLayerDialog viewLayerDialog;
    private MoreLayerOpDialog moreOpDialog;
    private ChangeLayerAlphaDialog changeAlphaDialog;
    /**
     * Layer the alpha dialog is editing. It is set when that dialog opens and cleared in its
     * dismiss handler, and the alpha callbacks read it instead of a captured layer.
     */
    private LayerInfo alphaLayerInfo;
    /**
     * The tip dialogs are built on first use and reused; the clear and delete dialogs get a new
     * confirm listener on every show.
     */
    private AppCommonTipDialog deleteLayerDialog;
    private AppCommonTipDialog clearLayerDialog;
    private AppCommonTipDialog noVisibleLayerDialog;

    /**
     * True from beginLayerOperation until endLayerOperation or cancelLayerOperation. Copy, merge,
     * clear, delete, move, lock and similar entry points return early while it is set, so one
     * background layer task runs at a time.
     */
    private boolean busy;
    /**
     * Raised on every begin and every cancel. Each task keeps the value it received, and its
     * callback acts only if busy is still set and the value still matches. Example: a copy starts
     * with token 4, a cancel raises it to 5, and the copy result that arrives later is recycled.
     */
    private int operationToken;
    /**
     * Subscription of the running background task; set when a task starts and nulled when the
     * operation ends or is cancelled.
     */
    private Disposable pendingTask;

    public LayerCoordinator(
            PaintMainContext context,
            VipFeatureCoordinator vipCoordinator) {
        this.context = context;
        this.vipCoordinator = vipCoordinator;
    }

    /**
     * 新增图层，并刷新图层名称、图层面板和主界面。
     */
    private void refreshLayerViews() {
        DrawView drawView = context.getDrawView();
        drawView.addLayer();
        // ensureLayerNames runs over the whole list, so the new layer has a name before the panel
        // and the main view read it.
        LayerNameUtils.ensureLayerNames(context.getActivity(), drawView.getLayerInfos());
        if (photoLevelDialog != null) {
            photoLevelDialog.setLayerInfos(drawView.getLayerInfos());
            photoLevelDialog.refreshLayers();
        }
        refreshMainView();
    }

    /**
     * 进入图层操作。后台期间主画布禁止触摸。
     */
    private int beginLayerOperation(boolean keepPhotoLevelDialog) {
        // Raising the token first invalidates any task from an earlier operation; the returned
        // value is what the new task must present when it finishes.
        operationToken++;
        busy = true;
        // Every caller in this class passes true, so the layer panel stays open and is refreshed
        // by syncLayerList when the result lands; the more-operations dialog is closed in every
        // case.
        if (!keepPhotoLevelDialog && photoLevelDialog != null && photoLevelDialog.isShowing()) {
            photoLevelDialog.dismiss();
        }
        if (moreOpDialog != null && moreOpDialog.isShowing()) {
            moreOpDialog.dismiss();
        }
        DrawView drawView = context.getDrawView();
        if (drawView != null) {
            // Canvas touch stays off until the operation ends, so nobody draws on a layer that a
            // background task is copying or replacing.
            drawView.setTouchable(false);
        }
        PaintMainActivity activity = context.getActivity();
        if (!isActivityUnavailable(activity)) {
            activity.showLoading(false);
        }
        return operationToken;
    }

    /**
     * 修改图层透明度。
     * 会先关闭图层面板，再显示修改透明度对话框。
     *
     * @param layerInfo 要修改透明度的图层
     */
    private void changeLayerAlpha(LayerInfo layerInfo) {
        // No alpha dialog opens during a background task or for a layer that is no longer in the
        // DrawView list.
        if (busy || !isLayerValid(layerInfo)) {
            return;
        }
        Log.i(TAG, "changeLayerAlpha->当前图层透明度：" + layerInfo.getLayerAlpha());
        if (photoLevelDialog != null && photoLevelDialog.isShowing()) {
            photoLevelDialog.dismiss();
        }
        showChangeAlphaDialog(layerInfo);
    }

    /**
     * 在后台线程创建空白 bitmap，主线程再交给 DrawView 替换图层内容。
     */
    private void createLayerBitmap(final LayerInfo layerInfo, final int width, final int height) {
        // Bitmap.createBitmap throws on a zero or negative size, so such requests are dropped
        // before any operation begins.
        if (busy || width <= 0 || height <= 0) {
            return;
        }
        final PaintMainActivity activity = context.getActivity();
        final DrawView drawView = context.getDrawView();
        final int operationToken = beginLayerOperation(true);
        // Success goes to applyBitmapToLayer on the main thread; errors go to onClearLayerFailed,
        // which only logs and shows a toast.
        pendingTask = Observable.fromCallable(new Callable<Bitmap>() {
                    @Override
                    public Bitmap call() {
                        // Blank ARGB_8888 bitmap of the old size. At 4 bytes per pixel a 1080 by
                        // 1920 layer needs 1080*1920*4 = 8,294,400 bytes, and this allocation
                        // happens on the io scheduler.
                        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        newBitmap -> applyBitmapToLayer(
                                operationToken,
                                activity,
                                layerInfo,
                                drawView,
                                newBitmap),
                        error -> onClearLayerFailed(operationToken, activity, error));
    }

    /**
     * 发起复制图层请求。
     * 可能需要会员权限。
     *
     * @param layerInfo 要复制的图层
     */
    private void requestCopyLayer(LayerInfo layerInfo) {
        List<LayerInfo> layerInfos = context.getDrawView().getLayerInfos();
        // A layer that has left the list is ignored. Otherwise the copy runs at once for VIP users
        // or when the VIP limit is off; for other users the new-layer VIP check decides whether
        // copyLayerNow runs.
        if (indexOfLayer(layerInfos, layerInfo) < 0) {
            return;
        }
        if (BaseAppUtils.isVip()
                || layerInfos.isEmpty()
                || !PaintAppUtils.isVipLimitEnabled()) {
            copyLayer(layerInfo);
            return;
        }
        vipCoordinator.runAfterNewLayerVipCheck(() -> copyLayerNow(layerInfo));
    }

    /**
     * 立即执行复制图层，不再次检查会员状态。
     */
    private void copyLayerNow(LayerInfo layerInfo) {
        copyLayer(layerInfo);
    }

    /**
     * 在后台线程复制图层，成功后再提交到 DrawView。
     */
    private void copyLayer(final LayerInfo originInfo) {
        if (busy) {
            return;
        }
        final PaintMainActivity activity = context.getActivity();
        final DrawView drawView = context.getDrawView();
        List<LayerInfo> layerInfos = drawView.getLayerInfos();
        // The index is taken from the current list at run time, after any VIP check, and feeds the
        // copy name; a layer that is gone aborts before any operation begins.
        final int originIndex = indexOfLayer(layerInfos, originInfo);
        if (originIndex < 0) {
            return;
        }
        // Names are filled first so buildCopyLayerName sees a name on every layer. The copy name
        // is built on the main thread and captured by the Callable.
        LayerNameUtils.ensureLayerNames(activity, layerInfos);
        final String layerName = LayerNameUtils.buildCopyLayerName(
                activity,
                originInfo,
                layerInfos,
                originIndex);
        final int operationToken = beginLayerOperation(true);
        pendingTask = Observable.fromCallable(new Callable<LayerInfo>() {
                    @Override
                    public LayerInfo call() {
                        // drawView.copyLayer runs on the io thread; with RxJava 2, a null returned
                        // from fromCallable is delivered as an error, so it reaches
                        // onCopyLayerFailed.
                        LayerInfo newLayer = drawView.copyLayer(originInfo);
                        if (newLayer != null) {
                            // The copy gets the prebuilt name, is left unselected and has its
                            // cross-platform layer id cleared, so it does not carry the origin's
                            // id.
                            newLayer.setLayerName(layerName);
                            newLayer.setSelected(false);
                            newLayer.setCrossPlatformLayerId(null);
                        }
                        return newLayer;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        newLayer -> onCopyLayerDone(
                                operationToken,
                                activity,
                                drawView,
                                originInfo,
                                newLayer),
                        error -> onCopyLayerFailed(operationToken, activity, error));
    }

    /**
     * 结束图层操作，恢复主画布输入和操作栏状态。
     */
    private void endLayerOperation(int token) {
        // A stale token means this operation was already superseded or cancelled; the newer state
        // owns busy, touch and the loading indicator, so they are left alone.
        if (token != operationToken) {
            return;
        }
        busy = false;
        pendingTask = null;
        DrawView drawView = context.getDrawView();
        if (drawView != null) {
            drawView.setTouchable(true);
        }
        PaintMainActivity activity = context.getActivity();
        if (!isActivityUnavailable(activity)) {
            activity.hideLoading();
        }
    }

    /**
     * 在主线程替换图层 bitmap。
     */
    private void applyBitmapToLayer(
            int token,
            PaintMainActivity activity,
            LayerInfo layerInfo,
            DrawView drawView,
            Bitmap newBitmap) throws Exception {
        // A result from a superseded or cancelled operation is never applied; its bitmap is
        // recycled here because nothing else references it.
        if (!isCurrentOperation(token)) {
            if (newBitmap != null && !newBitmap.isRecycled()) {
                newBitmap.recycle();
            }
            return;
        }
        // The operation ends before the result is inspected, so busy, touch and loading are
        // restored on every remaining path.
        endLayerOperation(token);
        // The lock state is read again at apply time. A locked layer keeps its old content and the
        // new bitmap is recycled; the locked tip shows only while the activity is usable.
        if (isActivityUnavailable(activity) || layerInfo.isLocked()) {
            if (newBitmap != null && !newBitmap.isRecycled()) {
                newBitmap.recycle();
            }
            if (layerInfo.isLocked() && !isActivityUnavailable(activity)) {
                drawView.showLayerLockedTip();
            }
            return;
        }
        // When DrawView accepts the bitmap it owns it from here; when it refuses, the bitmap is
        // recycled.
        if (drawView.replaceLayerBitmap(layerInfo, newBitmap)) {
            syncLayerList(drawView.getLayerInfos());
            refreshMainView();
        } else {
            if (newBitmap != null && !newBitmap.isRecycled()) {
                newBitmap.recycle();
            }
        }
    }

    /**
     * 在主线程完成清空图层失败提示。
     */
    private void onClearLayerFailed(
            int token,
            PaintMainActivity activity,
            Throwable error) throws Exception {
        // Failures from stale operations are dropped silently; only the current operation ends,
        // logs and shows the retry toast.
        if (!isCurrentOperation(token)) {
            return;
        }
        endLayerOperation(token);
        Log.e(TAG, "clear layer failed", error);
        if (!isActivityUnavailable(activity)) {
            ViewUtils.showToast(R.string.operation_failed_try_again);
        }
    }

    /**
     * 在主线程将复制出来的新图层提交给 DrawView。
     */
    private void onCopyLayerDone(
            int token,
            PaintMainActivity activity,
            DrawView drawView,
            LayerInfo originInfo,
            LayerInfo newLayer) throws Exception {
        // A stale copy was never handed to DrawView, so it is recycled here.
        if (!isCurrentOperation(token)) {
            LayerOperationUtils.recycleLayer(newLayer);
            return;
        }
        endLayerOperation(token);
        if (newLayer == null || isActivityUnavailable(activity)) {
            LayerOperationUtils.recycleLayer(newLayer);
            if (newLayer == null && !isActivityUnavailable(activity)) {
                ViewUtils.showToast(R.string.operation_failed_try_again);
            }
            return;
        }
        // insertCopiedLayer receives the origin so it can place the copy relative to it; on
        // refusal the copy is recycled so its bitmap is released.
        if (drawView.insertCopiedLayer(originInfo, newLayer)) {
            syncLayerList(drawView.getLayerInfos());
            refreshMainView();
        } else {
            LayerOperationUtils.recycleLayer(newLayer);
        }
    }

    /**
     * 在主线程完成复制失败提示。
     */
    private void onCopyLayerFailed(
            int token,
            PaintMainActivity activity,
            Throwable error) throws Exception {
        // Reached when drawView.copyLayer throws on the io thread or returns null.
        if (!isCurrentOperation(token)) {
            return;
        }
        endLayerOperation(token);
        Log.e(TAG, "copy layer failed", error);
        if (!isActivityUnavailable(activity)) {
            ViewUtils.showToast(R.string.operation_failed_try_again);
        }
    }

    /**
     * 在主线程将合并后的新图层提交给 DrawView。
     */
    private void onMergeLayerDone(
            int token,
            PaintMainActivity activity,
            DrawView drawView,
            LayerInfo lowerLayer,
            LayerInfo upperLayer,
            LayerInfo mergedLayer) throws Exception {
        if (!isCurrentOperation(token)) {
            // On every discard path the merged result is released with recycleMergedLayer, not
            // recycleLayer.
            LayerOperationUtils.recycleMergedLayer(mergedLayer);
            return;
        }
        endLayerOperation(token);
        if (mergedLayer == null || isActivityUnavailable(activity)) {
            LayerOperationUtils.recycleMergedLayer(mergedLayer);
            if (mergedLayer == null && !isActivityUnavailable(activity)) {
                ViewUtils.showToast(R.string.operation_failed_try_again);
            }
            return;
        }
        // DrawView receives both source layers captured at start together with the merged layer;
        // on refusal the merged layer is recycled.
        if (drawView.replaceWithMergedLayer(lowerLayer, upperLayer, mergedLayer)) {
            syncLayerList(drawView.getLayerInfos());
            refreshMainView();
        } else {
            LayerOperationUtils.recycleMergedLayer(mergedLayer);
        }
    }

    /**
     * 在主线程完成合并失败提示。
     */
    private void onMergeLayerFailed(
            int token,
            PaintMainActivity activity,
            Throwable error) throws Exception {
        // Reached when copying or merging throws, and also when the Callable returns null, because
        // RxJava 2 turns a null from fromCallable into an error.
        if (!isCurrentOperation(token)) {
            return;
        }
        endLayerOperation(token);
        Log.e(TAG, "merge layer failed", error);
        if (!isActivityUnavailable(activity)) {
            ViewUtils.showToast(R.string.operation_failed_try_again);
        }
    }

    /**
     * 重命名图层。目标图层不存在时不做任何修改。
     */
    private void renameLayer(LayerInfo layerInfo, String layerName) {
        // The rename callback can fire after the layer is gone, so the layer is checked against
        // the current list again.
        if (!isLayerValid(layerInfo)) {
            return;
        }
        layerInfo.setLayerName(layerName);
        syncLayerList(context.getDrawView().getLayerInfos());
        refreshMainView();
    }

    /**
     * 显示重命名图层对话框。
     *
     * @param layerInfo 要重命名的图层
     */
    private void showRenameLayerDialog(LayerInfo layerInfo) {
        DrawView drawView = context.getDrawView();
        // The index is needed by getDisplayName, whose result is passed to RenameLayerDialog; a
        // layer that is not in the list opens no dialog.
        int originIndex = indexOfLayer(drawView.getLayerInfos(), layerInfo);
        if (originIndex < 0) {
            return;
        }
        PaintMainActivity activity = context.getActivity();
        RenameLayerDialog.showDialog(
                activity,
                LayerNameUtils.getDisplayName(activity, layerInfo, originIndex),
                newName -> renameLayer(layerInfo, newName));
    }

    /**
     * 清空未锁定图层内容。
     *
     * @param layerInfo 要清空的图层
     */
    private void clearLayerContent(LayerInfo layerInfo, DrawView drawView) {
        // Runs on confirmation, so validity and lock state are checked again in case they changed
        // while the dialog was open.
        if (!isLayerValid(layerInfo)) {
            return;
        }
        if (layerInfo.isLocked()) {
            drawView.showLayerLockedTip();
        } else {
            // The blank replacement copies the current bitmap's size; a missing or recycled bitmap
            // has no size to copy and ends with the retry toast.
            Bitmap bitmap = layerInfo.getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                ViewUtils.showToast(R.string.operation_failed_try_again);
                return;
            }
            createLayerBitmap(
                    layerInfo,
                    bitmap.getWidth(),
                    bitmap.getHeight());
        }
    }

    /**
     * 删除图层，并同步图层列表。
     */
    private void deleteLayer(DrawView drawView, LayerInfo layerInfo) {
        // Runs synchronously on confirmation; busy is checked again because a background task may
        // have started while the dialog was open.
        if (busy) {
            return;
        }
        if (drawView.deleteLayer(layerInfo)) {
            syncLayerList(drawView.getLayerInfos());
            refreshMainView();
        }
    }

    /**
     * 透明度对话框关闭后通知 DrawView，图层仍有效时刷新主界面。
     */
    private void onAlphaDialogDismissed(DrawView drawView, DialogInterface dialog) {
        // endLayerAlphaChange is called even when the layer was removed meanwhile, closing the
        // change that beginLayerAlphaChange opened.
        LayerInfo layerInfo = alphaLayerInfo;
        drawView.endLayerAlphaChange(layerInfo);
        if (isLayerValid(layerInfo)) {
            refreshMainView();
        }
        // Cleared last, so any later alpha callback sees null and fails isLayerValid.
        alphaLayerInfo = null;
    }

    /**
     * 透明度变化时更新图层；图层已失效则关闭对话框。
     */
    private void onAlphaChanged(DrawView drawView, int alpha) {
        LayerInfo layerInfo = alphaLayerInfo;
        // If the layer vanished while the slider was open, the dialog is dismissed; the dismiss
        // listener set in showChangeAlphaDialog then ends the alpha change.
        if (!isLayerValid(layerInfo)) {
            changeAlphaDialog.dismiss();
            return;
        }
        drawView.setLayerAlpha(layerInfo, alpha);
    }

    /**
     * 锁定图层后同步图层列表。
     */
    private void lockLayer(LayerInfo layerInfo, DrawView drawView) {
        // Runs after the VIP check, so the layer is validated again; a false return from
        // setLayerLocked skips the list sync and the refresh.
        if (!isLayerValid(layerInfo)) {
            return;
        }
        if (!drawView.setLayerLocked(layerInfo, true)) {
            return;
        }
        syncLayerList(drawView.getLayerInfos());
        refreshMainView();
    }

    /**
     * 在后台创建合并后的新图层，成功后再提交到 DrawView。
     */
    private void mergeWithNeighbor(LayerInfo layerInfo, boolean mergeAbove) {
        if (busy) {
            return;
        }
        final PaintMainActivity activity = context.getActivity();
        final DrawView drawView = context.getDrawView();
        List<LayerInfo> layerInfos = drawView.getLayerInfos();
        // The layer index, list size and direction are turned into the lower index of the pair; a
        // negative result, including one caused by a missing layer, aborts. The pair is always
        // originIndex and originIndex + 1.
        int originIndex = LayerOperationUtils.getMergeStartIndex(
                indexOfLayer(layerInfos, layerInfo),
                layerInfos.size(),
                mergeAbove);
        if (originIndex < 0) {
            return;
        }
        int upperIndex = originIndex + 1;
        final LayerInfo lowerLayer = layerInfos.get(originIndex);
        final LayerInfo upperLayer = layerInfos.get(upperIndex);
        // Names are filled first so buildMergedLayerName has a name for both layers.
        LayerNameUtils.ensureLayerNames(activity, layerInfos);
        final String layerName = LayerNameUtils.buildMergedLayerName(
                activity,
                lowerLayer,
                originIndex,
                upperLayer,
                upperIndex);
        final int operationToken = beginLayerOperation(true);
        pendingTask = Observable.fromCallable(new Callable<LayerInfo>() {
                    @Override
                    public LayerInfo call() {
                        // Both source layers are copied on the io thread and the merge works on
                        // those copies. Any result other than two non-null copies recycles
                        // whatever came back and returns null.
                        LayerInfo[] mergeLayers = drawView.copyLayersForMerge(
                                lowerLayer,
                                upperLayer);
                        if (mergeLayers == null
                                || mergeLayers.length != 2
                                || mergeLayers[0] == null
                                || mergeLayers[1] == null) {
                            recycleLayerInfos(mergeLayers);
                            return null;
                        }
                        // The finally block recycles both copies whether mergeLayers returns or
                        // throws, so the copies never outlive the Callable.
                        try {
                            return LayerOperationUtils.mergeLayers(
                                    mergeLayers[0],
                                    mergeLayers[1],
                                    layerName);
                        } finally {
                            recycleLayerInfos(mergeLayers);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        mergedLayer -> onMergeLayerDone(
                                operationToken,
                                activity,
                                drawView,
                                lowerLayer,
                                upperLayer,
                                mergedLayer),
                        error -> onMergeLayerFailed(operationToken, activity, error));
    }

    /**
     * A null array is ignored; every element, null entries included, is passed to recycleLayer.
     */
    private void recycleLayerInfos(LayerInfo[] layers) {
        if (layers == null) {
            return;
        }
        for (LayerInfo layer : layers) {
            LayerOperationUtils.recycleLayer(layer);
        }
    }

    /**
     * 下移图层。
     */
    private void moveLayerDown(LayerInfo layerInfo) {
        if (busy) {
            return;
        }
        DrawView drawView = context.getDrawView();
        // The offset -1 goes to DrawView; a false return means nothing moved, so nothing is synced
        // or refreshed.
        if (!drawView.moveLayer(layerInfo, -1)) {
            return;
        }
        syncLayerList(drawView.getLayerInfos());
        refreshMainView();
    }

    /**
     * 上移图层。
     */
    private void moveLayerUp(LayerInfo layerInfo) {
        if (busy) {
            return;
        }
        DrawView drawView = context.getDrawView();
        // Same as moving down but with offset +1.
        if (!drawView.moveLayer(layerInfo, 1)) {
            return;
        }
        syncLayerList(drawView.getLayerInfos());
        refreshMainView();
    }

    /**
     * 刷新主 UI 中依赖图层数据的显示。
     */
    private void refreshMainView() {
        PaintMainActivity activity = context.getActivity();
        // A null or unusable activity skips the refresh, so background callbacks can call this
        // after the screen is gone.
        if (activity != null && activity.isUiAvailable()) {
            activity.onLayersChanged();
        }
    }

    /**
     * 图层变更成功后统一同步图层名称和图层面板。
     */
    private void syncLayerList(List<LayerInfo> layerInfos) {
        // Adds no layer. It fills missing names and, only when the panel has been created, hands
        // it the list and redraws it, whether or not it is showing.
        LayerNameUtils.ensureLayerNames(context.getActivity(), layerInfos);
        if (photoLevelDialog != null) {
            photoLevelDialog.setLayerInfos(layerInfos);
            photoLevelDialog.refreshLayers();
        }
    }

    private void requestRenameLayer(int position, LayerInfo layerInfo) {
        if (busy) {
            return;
        }
        // Renaming is gated by the general VIP check before the dialog opens.
        runWithVipCheck(() -> showRenameLayerDialog(layerInfo));
    }

    private void runWithVipCheck(Runnable action) {
        // Only non-VIP users with the limit enabled go through the VIP coordinator, which then
        // decides when the action runs; everyone else runs it immediately.
        if (!BaseAppUtils.isVip() && PaintAppUtils.isVipLimitEnabled()) {
            vipCoordinator.runAfterVipCheck(action);
            return;
        }
        action.run();
    }

    /**
     * 确认清空指定图层。
     */
    private void confirmClearLayer(LayerInfo layerInfo) {
        DrawView drawView = context.getDrawView();
        if (busy || !isLayerValid(layerInfo)) {
            return;
        }
        // Locked layers get the locked tip instead of a confirmation dialog.
        if (layerInfo.isLocked()) {
            drawView.showLayerLockedTip();
            return;
        }
        PaintMainActivity activity = context.getActivity();
        if (clearLayerDialog == null) {
            clearLayerDialog = new AppCommonTipDialog(activity);
            clearLayerDialog.setTitleRes(R.string.tip);
            clearLayerDialog.setMessageRes(R.string.confirm_clear_layer_tip);
            clearLayerDialog.setConfirmTextRes(R.string.yes);
            clearLayerDialog.setCancelTextRes(R.string.no);
        }
        // The dialog is reused, so the listener is replaced on every call to bind it to this layer
        // and DrawView.
        clearLayerDialog.setOnConfirmListener(() -> clearLayerContent(layerInfo, drawView));
        clearLayerDialog.show();
    }

    /**
     * 确认删除指定图层。
     */
    private void confirmDeleteLayer(LayerInfo layerInfo) {
        if (busy || !isLayerValid(layerInfo)) {
            return;
        }
        PaintMainActivity activity = context.getActivity();
        DrawView drawView = context.getDrawView();
        if (deleteLayerDialog == null) {
            deleteLayerDialog = new AppCommonTipDialog(activity);
            deleteLayerDialog.setTitleRes(R.string.tip);
            deleteLayerDialog.setMessageRes(R.string.confirm_delete_layer_tip);
            deleteLayerDialog.setConfirmTextRes(R.string.yes);
            deleteLayerDialog.setCancelTextRes(R.string.no);
        }
        // Confirmation goes to deleteLayer, which checks busy again and leaves it to
        // DrawView.deleteLayer whether the layer can still be removed.
        deleteLayerDialog.setOnConfirmListener(() -> deleteLayer(drawView, layerInfo));
        deleteLayerDialog.show();
    }

    private void showMoreOpDialog(int position, LayerInfo layer) {
        PaintMainActivity activity = context.getActivity();
        DrawView drawView = context.getDrawView();
        if (moreOpDialog == null) {
            moreOpDialog = new MoreLayerOpDialog(activity);
        }

        // The reused dialog receives this layer, its position and the current layer count on every
        // show.
        moreOpDialog.setLayerInfo(layer);
        moreOpDialog.setPosition(position);
        moreOpDialog.setLayerCount(drawView.getLayerInfos().size());

        // Merge, delete, copy, clear and move act on the layer captured when the dialog opened.
        // View, rename, lock and alpha use the layer the dialog reports.
        moreOpDialog.setLayerOpListener(new MoreLayerOpDialog.LayerOpListener() {
            @Override
            public void onViewLayer(int position2, LayerInfo layerInfo2) {
                showViewLayerDialog(layerInfo2);
            }

            @Override
            public void onMergeDown(int position2) {
                mergeWithNeighbor(layer, false);
            }

            @Override
            public void onDeleteLayer(int position2) {
                confirmDeleteLayer(layer);
            }

            @Override
            public void onRenameLayer(int position2, LayerInfo layerInfo2) {
                requestRenameLayer(position2, layerInfo2);
            }

            @Override
            public void onToggleLock(int position2, LayerInfo layerInfo2) {
                toggleLayerLock(layerInfo2);
            }

            @Override
            public void onMergeUp(int position2) {
                mergeWithNeighbor(layer, true);
            }

            @Override
            public void onCopyLayer(int position2) {
                requestCopyLayer(layer);
            }

            @Override
            public void onChangeAlpha(LayerInfo layerInfo2) {
                changeLayerAlpha(layerInfo2);
            }

            @Override
            public void onClearLayer(int position2) {
                confirmClearLayer(layer);
            }

            @Override
            public void onMoveDown(int position2) {
                moveLayerDown(layer);
            }

            @Override
            public void onMoveUp(int position2) {
                moveLayerUp(layer);
            }
        });

        moreOpDialog.show();
    }

    private boolean isLayerValid(LayerInfo layerInfo) {
        // Membership is decided by List.indexOf, which uses LayerInfo.equals; a null layer or list
        // gives false.
        return indexOfLayer(context.getDrawView().getLayerInfos(), layerInfo) >= 0;
    }

    private int indexOfLayer(List<LayerInfo> layerInfos, LayerInfo layerInfo) {
        return layerInfos == null || layerInfo == null ? -1 : layerInfos.indexOf(layerInfo);
    }

    private boolean isActivityUnavailable(PaintMainActivity activity) {
        return activity == null || !activity.isUiAvailable();
    }

    private boolean isCurrentOperation(int token) {
        // A result counts only while an operation is running and its token is the latest one
        // handed out; a cancel fails both conditions.
        return busy && token == operationToken;
    }

    /**
     * 显示修改透明度对话框。
     */
    private void showChangeAlphaDialog(LayerInfo layerInfo) {
        PaintMainActivity activity = context.getActivity();
        DrawView drawView = context.getDrawView();
        // DrawView can refuse to start an alpha change; then no dialog opens and alphaLayerInfo
        // keeps its previous value.
        if (!drawView.beginLayerAlphaChange(layerInfo)) {
            return;
        }
        alphaLayerInfo = layerInfo;
        if (changeAlphaDialog == null) {
            changeAlphaDialog = new ChangeLayerAlphaDialog(activity);
        }
        // The slider starts at the layer's current alpha. Both listeners are reset on each show so
        // they use the current DrawView.
        changeAlphaDialog.setAlphaValue(layerInfo.getLayerAlpha());
        changeAlphaDialog.setOnAlphaChangeListener(alpha -> onAlphaChanged(drawView, alpha));
        changeAlphaDialog.setOnDismissListener(
                dialog -> onAlphaDialogDismissed(drawView, dialog));
        changeAlphaDialog.show();
    }

    private void showViewLayerDialog(LayerInfo layerInfo) {
        PaintMainActivity activity = context.getActivity();

        if (viewLayerDialog == null) {
            // Built once with the DrawView of the first call and reused afterwards, with only the
            // layer updated.
            viewLayerDialog = new ViewLayerDialog(activity, context.getDrawView());
        }
        viewLayerDialog.setLayerInfo(layerInfo);
        viewLayerDialog.show();
    }

    /**
     * 锁定或解锁图层。
     */
    private void toggleLayerLock(LayerInfo layerInfo) {
        if (busy || !isLayerValid(layerInfo)) {
            return;
        }
        DrawView drawView = context.getDrawView();
        // Unlocking is applied directly. Locking goes through the VIP gate and then lockLayer,
        // which validates the layer again.
        if (layerInfo.isLocked()) {
            if (!drawView.setLayerLocked(layerInfo, false)) {
                return;
            }
            syncLayerList(drawView.getLayerInfos());
            refreshMainView();
        } else {
            runWithVipCheck(() -> lockLayer(layerInfo, drawView));
        }
    }

    public void cancelLayerOperation() {
        if (photoLevelDialog != null) {
            photoLevelDialog.dismiss();
        }
        if (viewLayerDialog != null) {
            viewLayerDialog.dismiss();
        }
        // Raising the token and clearing busy make every in-flight callback fail
        // isCurrentOperation, so a late result is recycled instead of applied. Touch and loading
        // are restored here because those callbacks will not do it.
        operationToken++;
        pendingTask = null;
        busy = false;
        DrawView drawView = context.getDrawView();
        if (drawView != null) {
            drawView.setTouchable(true);
        }
        PaintMainActivity activity = context.getActivity();
        if (!isActivityUnavailable(activity)) {
            activity.hideLoading();
        }
    }

    /**
     * Show prompt dialog when all layers are hidden.
     */
    public void showNoVisibleLayerTip() {
        PaintMainActivity activity = context.getActivity();
        // Built on first use with only an OK button, then reused.
        if (noVisibleLayerDialog == null) {
            noVisibleLayerDialog = new AppCommonTipDialog(activity);
            noVisibleLayerDialog.setTitleRes(R.string.tip);
            noVisibleLayerDialog.setMessageRes(R.string.no_visible_layer_tip);
            noVisibleLayerDialog.hideCancelButton();
            noVisibleLayerDialog.setConfirmTextRes(R.string.ok);
        }
        noVisibleLayerDialog.show();
    }

    public void showPhotoLevelView() {
        PaintMainActivity activity = context.getActivity();
        DrawView drawView = context.getDrawView();
        Log.i(TAG, "showPhotoLevelView");

        // Missing names are filled first; the main view is refreshed only when ensureLayerNames
        // returns true.
        if (LayerNameUtils.ensureLayerNames(activity, drawView.getLayerInfos())) {
            refreshMainView();
        }

        if (photoLevelDialog == null) {
            photoLevelDialog = new PhotoLevelDialog(activity, drawView);
            // The listener is attached only when the panel is created, so it keeps the DrawView
            // from that first call.
            photoLevelDialog.setOnLayerListener(new PhotoLevelDialog.OnLayerListener() {

                @Override
                public void onDeleteLayer(int position, LayerInfo layerInfo) {
                    Log.i(TAG, "删除图层:" + position);
                    confirmDeleteLayer(layerInfo);
                }

                @Override
                public void onToggleVisibility(int position, LayerInfo layerInfo) {
                    if (busy || !isLayerValid(layerInfo)) {
                        return;
                    }
                    // The target state is the opposite of the current hidden flag; if DrawView
                    // refuses, nothing is logged or refreshed.
                    boolean wantHide = !layerInfo.isHide();
                    if (!drawView.setLayerHidden(layerInfo, wantHide)){
                        return;
                    }
                    if (wantHide) {
                        Log.i(TAG, "隐藏图层:" + position);
                    } else {
                        Log.i(TAG, "显示图层");
                    }
                    photoLevelDialog.refreshLayers();
                    refreshMainView();
                }

                @Override
                public void onMoreOperation(int position, LayerInfo layerInfo) {
                    if (busy || !isLayerValid(layerInfo)) {
                        return;
                    }
                    Log.i(TAG, "更多操作:" + position);
                    showMoreOpDialog(position, layerInfo);
                }

                @Override
                public void onAddLayer() {
                    if (busy) {
                        return;
                    }
                    List<LayerInfo> layerInfos = drawView.getLayerInfos();
                    // Adding is free for VIP users, when the limit is off, or when the list is
                    // null or empty, so the first layer never needs the check; otherwise the
                    // new-layer VIP check guards refreshAll.
                    if (BaseAppUtils.isVip()
                            || layerInfos == null
                            || layerInfos.size() < 1
                            || !PaintAppUtils.isVipLimitEnabled()) {
                        refreshAll();
                        return;
                    }
                    vipCoordinator.runAfterNewLayerVipCheck(() -> refreshAll());
                }

                @Override
                public void onSelectLayer(int position, LayerInfo layerInfo) {
                    if (busy || !isLayerValid(layerInfo)) {
                        return;
                    }
                    // A false return from selectLayer leaves the panel and main view as they are.
                    if (!drawView.selectLayer(layerInfo)) {
                        return;
                    }
                    photoLevelDialog.refreshLayers();
                    refreshMainView();
                }

                @Override
                public void onClearLayer(int position, LayerInfo layerInfo) {
                    Log.i(TAG, "清空图层:" + position);
                    confirmClearLayer(layerInfo);
                }

                // Adds a layer and refreshes everything through refreshLayerViews.
                private void refreshAll() {
                    refreshLayerViews();
                }
            });
        }
        // Width over height as a float, for example 1080 / 1920 = 0.5625, passed to the panel on
        // every show.
        float viewWH = drawView.getWidth() * 1.0f / drawView.getHeight();
        photoLevelDialog.setCanvasRatio(viewWH);
        // The list is passed again on every show so the panel reflects layers that changed while
        // it was closed.
        photoLevelDialog.setLayerInfos(drawView.getLayerInfos());
        photoLevelDialog.show();
    }
}
