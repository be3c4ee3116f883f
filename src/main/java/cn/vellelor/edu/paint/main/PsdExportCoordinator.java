/*
 * Drives the PSD export flow for one activity. An entry click checks VIP status, then offers
 * save-to-file or system share in an action dialog. Save first asks the system document picker for
 * a destination and resumes in onActivityResult, while share goes straight to startExport.
 * startExport shows a progress dialog, then on a later main-loop turn captures a snapshot and
 * hands it to a single background thread, which writes a temp PSD, copies it to the chosen Uri if
 * there is one, and posts progress and the outcome back through the main handler. Three atomic
 * flags coordinate the threads: exporting blocks overlapping runs, cancelled is polled by the
 * worker, and destroyed, set once by release, turns later UI work into no-ops.
 */
package cn.vellelor.edu.paint.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.FileProvider;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.engine.export.CanvasExportHelper;
import cn.vellelor.edu.paint.psd.PsdExportDocumentFactory;
import cn.vellelor.edu.paint.psd.PsdWriter;
import cn.vellelor.edu.paint.utils.CommonUtils;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.vellelor.edu.paint.view.PsdExportActionDialog;
import cn.vellelor.edu.paint.view.PsdExportProgressDialog;
import cn.vellelor.edu.ui.activity.PaperVIPActivity;
import cn.vellelor.edu.ui.activity.VIPActivity;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.ViewUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Coordinates PSD export from one entry point: VIP gating, snapshot capture,
 * save/share action selection, progress, failures and lifecycle cleanup.
 */
public final class PsdExportCoordinator {

    /**
     * Supplied by the host screen. createSnapshot is called on the main thread in beginExport, and
     * a null result is reported as a snapshot failure. canExport is passed to the document
     * factory, and getDocumentName feeds buildFileName, where an empty name falls back to a
     * timestamped default.
     */
    public interface SnapshotProvider {
        CanvasExportHelper.ExportSnapshot createSnapshot();
        boolean canExport();
        String getDocumentName();
    }

    private final Activity activity;
    private final SnapshotProvider snapshotProvider;
    /**
     * Label for where the export was launched, added to every analytics event; a null constructor
     * argument becomes "unknown".
     */
    private final String entry;
    private final int vipTipResId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs the export; release shuts it down, so any later submit is
     * rejected.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set from startExport until a success, cancel or failure handler runs on the main thread. The
     * compareAndSet in startExport lets only one export start at a time, and the option dialogs
     * refuse to open while it is set.
     */
    private final AtomicBoolean exporting = new AtomicBoolean(false);
    /**
     * Cleared at each startExport and set by the progress dialog's cancel button or by release.
     * The worker polls it between writer steps and between copy chunks.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Set once by release; it makes isAborted true, so posted callbacks skip all dialog and toast
     * work.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    private PsdExportActionDialog actionDialog;
    private PsdExportProgressDialog progressDialog;
    private AppCommonTipDialog vipDialog;
    private AppCommonTipDialog flattenedDialog;
    private AppCommonTipDialog successDialog;
    /**
     * Handle of the latest submitted export; release cancels it with interruption so the worker's
     * interrupt checks fire.
     */
    private Future<?> exportTask;
    /**
     * Destination of the last saved export, kept so the success dialog's share button can share
     * it; startExport clears it.
     */
    private Uri savedUri;
    private String savedName;

    /**
     * Uses the default VIP tip message.
     */
    public PsdExportCoordinator(Activity activity, SnapshotProvider snapshotProvider, String entry) {
        this(activity, snapshotProvider, entry, R.string.psd_vip_tip);
    }

    public PsdExportCoordinator(Activity activity, SnapshotProvider snapshotProvider,
                                String entry, int vipTipResId) {
        this.activity = activity;
        this.snapshotProvider = snapshotProvider;
        this.entry = entry == null ? "unknown" : entry;
        this.vipTipResId = vipTipResId;
    }

    /**
     * Entry for the export button: logs the click, then shows non-VIP users the purchase prompt
     * and VIP users the save/share choices.
     */
    public void onEntryClick() {
        PsdExportAnalytics.logExport("psd_entry_click", singletonMap("entry", entry));
        if (!BaseAppUtils.isVip()) {
            showVipPrompt();
            return;
        }
        showSaveOptions();
    }

    /**
     * Consumes the picker result started by startCreateDocument. It returns true for request code
     * 1034 even when the user backed out, so the host treats the result as handled. The picker's
     * Uri becomes the copy target, and a fresh file name is built for the success message.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 1034) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            String name = buildFileName();
            startExport(data.getData(), name, false);
        }
        return true;
    }

    /**
     * Shows the action dialog with only the flattened item, action 3, which leads to
     * showFlattenedTip.
     */
    public void showFlattenedOption() {
        if (exporting.get() || isAborted()) {
            return;
        }
        showActionDialog(R.string.more,
                new PsdExportActionDialog.ActionItem(3,
                        R.drawable.ic_main_export_psd, R.string.paper_export_psd_flattened_vip));
    }

    /**
     * Built once and reused. Confirming re-enters onEntryClick, so the VIP check runs again before
     * any export.
     */
    public void showFlattenedTip() {
        if (exporting.get() || isAborted()) {
            return;
        }
        if (flattenedDialog == null) {
            flattenedDialog = new AppCommonTipDialog(activity);
            flattenedDialog.setCustomTitleRes(R.string.export_psd);
            flattenedDialog.setMessageTextRes(R.string.psd_paper_flattened_tip);
            flattenedDialog.setYesTextRes(R.string.confirm);
            flattenedDialog.setNoTextRes(R.string.button_cancel);
            flattenedDialog.setConfirmListener(this::onEntryClick);
        }
        showTipDialog(flattenedDialog);
    }

    /**
     * Call from the host's teardown; the compareAndSet makes repeat calls no-ops. The cancel flag
     * and the task interrupt stop a running worker. Clearing the main handler drops posted
     * progress, results and a queued beginExport, so no dialog is shown for a screen that is gone.
     */
    public void release() {
        if (!destroyed.compareAndSet(false, true)) {
            return;
        }
        cancelled.set(true);
        if (exportTask != null) {
            exportTask.cancel(true);
        }
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        dismissProgress();
        dismissDialog(actionDialog);
        dismissDialog(vipDialog);
        dismissDialog(flattenedDialog);
        dismissDialog(successDialog);
        actionDialog = null;
        vipDialog = null;
        flattenedDialog = null;
        successDialog = null;
    }

    /**
     * Executor target; it only forwards to runExport.
     */
    private void runExportTask(CanvasExportHelper.ExportSnapshot snapshot, Uri target,
                               String name, boolean share, Map<String, String> base) {
        runExport(snapshot, target, name, share, base);
    }

    /**
     * Handler target posted from the worker; it forwards to finishExport.
     */
    private void finishExportOnUi(Uri target, String name, boolean share, File shareFile) {
        finishExport(target, name, share, shareFile);
    }

    /**
     * Confirm action of the success dialog; shareUri toasts if no saved Uri is set.
     */
    private void shareSavedFile() {
        shareUri(savedUri, savedName);
    }

    private void showTooLargeError() {
        showFailure(R.string.psd_export_too_large, "too_large");
    }

    private void showOutOfMemoryError() {
        showFailure(R.string.psd_export_memory_error, "oom");
    }

    private void showErrorAt(int messageRes, String reason) {
        showFailure(messageRes, reason);
    }

    private void showRuntimeError() {
        showFailure(R.string.psd_export_failed, "runtime");
    }

    /**
     * Posted from the worker on cancellation, and called directly by beginExport when cancel came
     * before capture. It clears exporting so a new export can start, and toasts only while the
     * activity is live.
     */
    private void showCancelled() {
        dismissProgress();
        exporting.set(false);
        if (!isAborted()) {
            ViewUtils.showToast(R.string.psd_export_cancelled);
        }
    }

    /**
     * Shared failure path. Progress is dismissed and exporting cleared before the toast check, so
     * the entry can be used again even when the toast is skipped.
     */
    private void showFailure(int messageRes, String reason) {
        dismissProgress();
        exporting.set(false);
        if (!isAborted()) {
            ViewUtils.showToast(messageRes);
        }
    }

    /**
     * Runs on the main thread after a successful write. If the screen is gone, the kept share temp
     * file is deleted because nothing will hand it on. Share exports open the chooser on the temp
     * file. Saves remember the Uri and name and show the reusable success dialog with the file
     * name.
     */
    private void finishExport(Uri target, String name, boolean share, File shareFile) {
        if (isAborted()) {
            exporting.set(false);
            if (shareFile != null) {
                shareFile.delete();
            }
            return;
        }
        dismissProgress();
        exporting.set(false);
        if (share && shareFile != null) {
            shareFile(shareFile, name);
        } else {
            savedUri = target;
            savedName = name;
            if (successDialog == null) {
                successDialog = new AppCommonTipDialog(activity);
                successDialog.setCustomTitleRes(R.string.psd_export_success);
                successDialog.setNoTextRes(R.string.done);
                successDialog.setYesTextRes(R.string.share_now);
                successDialog.setConfirmListener(this::shareSavedFile);
            }
            successDialog.setMessage(activity.getString(R.string.psd_export_success_file, name));
            showTipDialog(successDialog);
        }
    }

    /**
     * True once release ran or the activity is finishing or destroyed; every UI step checks it.
     */
    private boolean isAborted() {
        return destroyed.get() || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Ids match the ActionItem ids: 1 opens the document picker, 2 exports to a temp file for
     * sharing, and 3 shows the flattened tip.
     */
    private void onActionSelected(int action) {
        if (action == 1) {
            startCreateDocument();
        } else if (action == 2) {
            startExport(null, buildFileName(), true);
        } else if (action == 3) {
            showFlattenedTip();
        }
    }

    /**
     * compareAndSet lets only the first tap switch the dialog to its cancelling state. The worker
     * sees the flag at its next check, and showCancelled then closes the dialog.
     */
    private void onProgressCancelled() {
        if (cancelled.compareAndSet(false, true) && progressDialog != null) {
            progressDialog.showCancelling();
        }
    }

    private void openVip() {
        PsdExportAnalytics.logExport("psd_vip_click", singletonMap("entry", entry));
        // Paper devices open their own VIP screen.
        Class<? extends Activity> target = DeviceUtils.isPaperDevice() ? PaperVIPActivity.class : VIPActivity.class;
        ActivityUtils.startActivity(activity, target);
    }

    /**
     * Posted progress can arrive after the dialog is dismissed or nulled, so those calls are
     * dropped. The value is clamped to 0..100, e.g. 105 becomes 100 and -3 becomes 0.
     */
    private void updateProgress(int value) {
        if (isAborted() || progressDialog == null || !progressDialog.isShowing()) {
            return;
        }
        int next = Math.max(0, Math.min(100, value));
        progressDialog.setProgress(next);
    }

    /**
     * Asks the system to create a PSD file named by buildFileName. The result returns in
     * onActivityResult under request code 1034, and a toast covers devices with no app to handle
     * the intent.
     */
    private void startCreateDocument() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/vnd.adobe.photoshop");
        intent.putExtra(Intent.EXTRA_TITLE, buildFileName());
        try {
            activity.startActivityForResult(intent, 1034);
        } catch (Exception e) {
            ViewUtils.showToast(R.string.psd_no_file_app);
        }
    }

    /**
     * Worker-thread body. It writes to a uniquely named temp file, so the destination only
     * receives a finished document. Each exception type maps to a failure event and a posted UI
     * handler. The finally block always recycles the prepared document and releases the snapshot,
     * and it deletes the temp file unless that file is kept for sharing.
     */
    private void runExport(CanvasExportHelper.ExportSnapshot snapshot, Uri target, String name,
                           boolean share, Map<String, String> base) {
        File output = new File(CommonUtils.getTempDir(activity),
                "psd_" + UUID.randomUUID() + ".psd");
        long start = System.currentTimeMillis();
        PsdExportDocumentFactory.PreparedDocument preparedDocument = null;
        boolean keepShareFile = false;
        try {
            throwIfCancelled();
            preparedDocument = PsdExportDocumentFactory.create(activity.getApplicationContext(),
                    snapshot, snapshotProvider.canExport());
            // With a destination, writing reports 0-90% and the copy fills 90-100%.
            boolean hasCopyPhase = target != null;
            long length = PsdWriter.write(output, preparedDocument.getDocument(),
                    this::isCancelRequested,
                    percent -> reportProgress(hasCopyPhase, percent));
            throwIfCancelled();
            if (target != null) {
                copyToUri(output, target);
                throwIfCancelled();
            }
            Map<String, String> params = new HashMap<>(base);
            params.put("size", sizeBucket(length));
            params.put("duration", durationBucket(System.currentTimeMillis() - start));
            PsdExportAnalytics.logExport("psd_export_success", params);
            // For shares the temp file outlives this method, and finishExport becomes responsible
            // for it.
            File shareFile = share ? output : null;
            keepShareFile = share;
            mainHandler.post(() -> finishExportOnUi(target, name, share, shareFile));
        } catch (PsdWriter.CancelledException e) {
            PsdExportAnalytics.logExport("psd_export_cancel", base);
            mainHandler.post(this::showCancelled);
        } catch (PsdWriter.DocumentTooLargeException e) {
            logFailure(base, "too_large");
            mainHandler.post(this::showTooLargeError);
        } catch (OutOfMemoryError e) {
            logFailure(base, "oom");
            mainHandler.post(this::showOutOfMemoryError);
        } catch (IOException e) {
            String error = "io";
            int message = R.string.psd_export_failed;
            // A message containing "Insufficient storage" is reported as a storage-specific error,
            // and other IO errors as a generic failure.
            if (e.getMessage() != null && e.getMessage().contains("Insufficient storage")) {
                error = "no_space";
                message = R.string.psd_export_storage_error;
            }
            logFailure(base, error);
            // Effectively final copies so the lambda can capture them.
            int messageRes = message;
            String errorKind = error;
            mainHandler.post(() -> showErrorAt(messageRes, errorKind));
        } catch (RuntimeException e) {
            logFailure(base, "runtime");
            mainHandler.post(this::showRuntimeError);
        } finally {
            if (preparedDocument != null) {
                preparedDocument.recycle();
            }
            snapshot.release();
            if (!keepShareFile) {
                output.delete();
            }
        }
    }

    /**
     * Exposes the temp file through the FileProvider authority built from the package name plus
     * ".fileprovider". Any exception, such as a path the provider does not cover, becomes a toast.
     */
    private void shareFile(File file, String name) {
        try {
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", file);
            shareUri(uri, name);
        } catch (Exception e) {
            ViewUtils.showToast(R.string.no_share_app);
        }
    }

    /**
     * EXTRA_STREAM carries the Uri. The ClipData and the read-grant flag let the chosen app open a
     * content Uri it has no permission for.
     */
    private void shareUri(Uri uri, String name) {
        if (uri == null) {
            ViewUtils.showToast(R.string.share_failed);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/vnd.adobe.photoshop");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TITLE, name);
        intent.setClipData(ClipData.newRawUri("shared_psd", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            Intent chooser = Intent.createChooser(intent, activity.getString(R.string.share_select));
            activity.startActivity(chooser);
        } catch (Exception e) {
            ViewUtils.showToast(R.string.no_share_app);
        }
    }

    /**
     * One action dialog is reused; its title, items and listener are reset on each show.
     */
    private void showActionDialog(int titleRes, PsdExportActionDialog.ActionItem... actions) {
        if (actionDialog == null) {
            actionDialog = new PsdExportActionDialog(activity);
        }
        actionDialog.setTitleRes(titleRes);
        actionDialog.setItems(actions);
        actionDialog.setActionListener(this::onActionSelected);
        actionDialog.show();
    }

    /**
     * Paper styling is applied after show, because the window and its content view only exist
     * then.
     */
    private void showTipDialog(AppCommonTipDialog dialog) {
        dialog.show();
        if (DeviceUtils.isPaperDevice()) {
            dialog.setFullWidthTransparent();
            View root = dialog.findViewById(android.R.id.content);
            if (root != null) {
                root.setBackgroundResource(R.drawable.paper_common_dialog_bg);
            }
        }
    }

    private void showSaveOptions() {
        if (!exporting.get() && !isAborted()) {
            showActionDialog(R.string.export_psd,
                    new PsdExportActionDialog.ActionItem(1,
                            R.drawable.ic_main_save, R.string.psd_save_to_file),
                    new PsdExportActionDialog.ActionItem(2,
                            R.drawable.ic_main_share, R.string.psd_system_share));
        }
    }

    /**
     * Each export gets a new progress dialog, and progress is reset after show so it starts at
     * zero.
     */
    private void showProgressDialog() {
        progressDialog = new PsdExportProgressDialog(activity);
        progressDialog.setCancelListener(this::onProgressCancelled);
        progressDialog.show();
        progressDialog.resetProgress();
    }

    /**
     * Non-cancelable, so the user must choose buy or cancel. The prompt is logged on each show,
     * and the dialog is built only once.
     */
    private void showVipPrompt() {
        PsdExportAnalytics.logExport("psd_vip_prompt", singletonMap("entry", entry));
        if (vipDialog == null) {
            vipDialog = new AppCommonTipDialog(activity);
            vipDialog.setCancelable(false);
            vipDialog.setCustomTitleRes(R.string.export_psd);
            vipDialog.setMessageTextRes(vipTipResId);
            vipDialog.setYesTextRes(R.string.buy_vip);
            vipDialog.setNoTextRes(R.string.button_cancel);
            vipDialog.setConfirmListener(this::openVip);
        }
        vipDialog.show();
    }

    /**
     * Main-thread start. Claiming exporting first stops a second start. Cancel state and the
     * previous saved target are reset. Capture is posted, so it runs on a later main-loop turn,
     * after the progress dialog's show call has returned.
     */
    private void startExport(Uri target, String name, boolean share) {
        if (isAborted() || !exporting.compareAndSet(false, true)) {
            return;
        }
        cancelled.set(false);
        savedUri = null;
        savedName = null;
        showProgressDialog();
        mainHandler.post(() -> beginExport(target, name, share));
    }

    private void logFailure(Map<String, String> base, String error) {
        Map<String, String> params = new HashMap<>(base);
        params.put("error", error);
        PsdExportAnalytics.logExport("psd_export_failure", params);
    }

    /**
     * Builds the output name: one trailing .psd is stripped case-insensitively, path-unsafe and
     * control characters become underscores, and whitespace is trimmed. Example: "My:Sketch.PSD"
     * becomes "My_Sketch", then "My_Sketch.psd". An empty result becomes "drawing", and the base
     * is cut to 100 characters before ".psd" is added.
     */
    private String buildFileName() {
        String name = snapshotProvider.getDocumentName();
        if (TextUtils.isEmpty(name)) {
            String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                    .format(new Date());
            name = activity.getString(R.string.psd_default_file_name, date);
        }
        String base = name.replaceFirst("(?i)\\.psd$", "")
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")
                .trim();
        if (TextUtils.isEmpty(base)) {
            base = "drawing";
        }
        if (base.length() > 100) {
            base = base.substring(0, 100);
        }
        return base + ".psd";
    }

    /**
     * Re-checks cancellation, since the user may cancel between startExport and this turn. Any
     * capture error, including a null snapshot, ends as a failure before the executor is used.
     */
    private void beginExport(Uri target, String name, boolean share) {
        if (cancelled.get() || isAborted()) {
            showCancelled();
            return;
        }
        CanvasExportHelper.ExportSnapshot snapshot;
        try {
            snapshot = snapshotProvider.createSnapshot();
            if (snapshot == null) {
                throw new IOException("Unable to capture PSD snapshot");
            }
        } catch (OutOfMemoryError e) {
            showFailure(R.string.psd_export_memory_error, "snapshot_oom");
            return;
        } catch (Exception e) {
            showFailure(R.string.psd_export_failed, "snapshot_failed");
            return;
        }
        Map<String, String> base = new HashMap<>();
        base.put("entry", entry);
        base.put("action", share ? "share" : "save");
        base.put("canvas", canvasSizeBucket(snapshot.width, snapshot.height));
        // Null layers count as zero, which falls in the "1" bucket.
        base.put("layers", layerCountBucket(snapshot.layers == null ? 0 : snapshot.layers.size()));
        PsdExportAnalytics.logExport("psd_export_start", base);
        try {
            // If submission is rejected, the worker's finally never runs, so the snapshot is
            // released here instead.
            exportTask = executor.submit(() -> runExportTask(snapshot, target, name, share, base));
        } catch (RuntimeException e) {
            snapshot.release();
            showFailure(R.string.psd_export_failed, "executor");
        }
    }

    /**
     * Checks both the cancel flag and the thread interrupt set by release, so either one stops the
     * worker.
     */
    private void throwIfCancelled() throws PsdWriter.CancelledException {
        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new PsdWriter.CancelledException();
        }
    }

    /**
     * Same check as a boolean, passed to PsdWriter so it can stop mid-write.
     */
    private boolean isCancelRequested() {
        return cancelled.get() || Thread.currentThread().isInterrupted();
    }

    /**
     * Copies in 64 KiB chunks and checks for cancel before each write. Progress is 90 +
     * copied*10/total: for a 1,000,000-byte file, 500,000 copied gives 95. total is at least 1, so
     * an empty file cannot divide by zero. On any error the partial destination is deleted, and
     * non-IO exceptions are wrapped in IOException.
     */
    private void copyToUri(File source, Uri target) throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        long total = Math.max(1L, source.length());
        try (FileInputStream input = new FileInputStream(source);
             OutputStream output = resolver.openOutputStream(target, "w")) {
            if (output == null) {
                throw new IOException("Unable to open PSD destination");
            }
            byte[] buffer = new byte[64 * 1024];
            long copied = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                throwIfCancelled();
                output.write(buffer, 0, read);
                copied += read;
                postProgress(90 + (int) Math.min(10, copied * 10 / total));
            }
            output.flush();
        } catch (Exception e) {
            try {
                resolver.delete(target, null, null);
            } catch (Exception ignored) {
                // Best effort removal of the partial destination.
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException("Unable to copy PSD to destination", e);
        }
    }

    // Writing fills 0-90% when a copy to the destination follows, else 0-100%.
    private void reportProgress(boolean hasCopyPhase, int value) {
        // Example: 50% written before a copy posts 45, and 100% posts 90.
        postProgress(hasCopyPhase ? value * 9 / 10 : value);
    }

    /**
     * The worker calls this, so the UI update is posted to the main thread.
     */
    private void postProgress(int value) {
        mainHandler.post(() -> updateProgress(value));
    }

    private void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Nulling the field makes late progress posts and cancel taps no-ops.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns a mutable single-entry map for analytics parameters.
     */
    private static Map<String, String> singletonMap(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * Bounds are inclusive, so exactly 10 MiB reports "0_10mb".
     */
    private static String sizeBucket(long bytes) {
        if (bytes <= 10L * 1024 * 1024) return "0_10mb";
        if (bytes <= 50L * 1024 * 1024) return "10_50mb";
        if (bytes <= 200L * 1024 * 1024) return "50_200mb";
        if (bytes <= 500L * 1024 * 1024) return "200_500mb";
        return "500mb_plus";
    }

    /**
     * Inclusive millisecond bounds, e.g. 5000 ms is "2_5s".
     */
    private static String durationBucket(long millis) {
        if (millis <= 2_000L) return "0_2s";
        if (millis <= 5_000L) return "2_5s";
        if (millis <= 15_000L) return "5_15s";
        if (millis <= 60_000L) return "15_60s";
        return "60s_plus";
    }

    /**
     * Zero layers also report "1".
     */
    private static String layerCountBucket(int count) {
        if (count <= 1) return "1";
        if (count <= 5) return "2_5";
        if (count <= 10) return "6_10";
        if (count <= 20) return "11_20";
        return "21_plus";
    }

    /**
     * Long multiplication keeps large canvases exact: 50000 × 50000 is 2.5 billion, beyond int
     * range, and lands in "16mp_plus".
     */
    private static String canvasSizeBucket(int width, int height) {
        long pixels = (long) width * (long) height;
        if (pixels <= 1_000_000L) return "0_1mp";
        if (pixels <= 4_000_000L) return "1_4mp";
        if (pixels <= 8_000_000L) return "4_8mp";
        if (pixels <= 16_000_000L) return "8_16mp";
        return "16mp_plus";
    }
}
