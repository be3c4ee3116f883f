/*
 * Renders the drawing's layers into one bitmap off the main thread and saves it. For type 1 it
 * saves the image together with an editable work file; other types save only the image.
 * exportPhoto takes a snapshot from the host, renderBitmap composites it, saveRenderedImage writes
 * it and then frees the bitmap and snapshot, and notifySaveResult reports back on the main thread.
 * The paired save writes a properties journal, stages a serialized work file plus per-layer PNGs
 * in a CacheImg transaction directory, and commits by renaming with a .bak backup. It then
 * publishes the image and prunes layer files nothing still refers to, and runs recovery steps
 * first to clear leftovers from interrupted saves.
 */
package cn.vellelor.edu.paint.engine.export;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.CanvasInfo;
import cn.vellelor.edu.paint.bean.DrawInfo;
import cn.vellelor.edu.paint.bean.ExtendDrawInfo;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.paint.engine.core.DrawViewContext;
import cn.vellelor.edu.paint.engine.core.DrawViewHost;
import cn.vellelor.edu.paint.engine.render.NativeLayerRenderer;
import cn.vellelor.edu.paint.utils.ImageExportWriter;
import cn.vellelor.edu.paint.utils.ImageExportWriter.PendingWrite;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.BitmapUtils;
import cn.welrara.baselib.utils.ViewUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.xutils.x;

/**
 * Owns image rendering and work-file transactions.
 */
public class CanvasExportHelper {
    /**
     * Supplies the activity used for toasts, string lookup and media scanning.
     */
    private final DrawViewContext context;
    /**
     * Supplies export snapshots and the set of layer paths still in use, and is told via
     * onLayerChanged when the save tip is first shown.
     */
    private final DrawViewHost host;

    public CanvasExportHelper(DrawViewContext context, DrawViewHost host) {
        this.context = context;
        this.host = host;
    }

    /**
     * Canvas fallback renderer. It draws the background, then every visible layer scaled to the
     * full output, so it also works when computeScaledSize has enlarged the output. It returns
     * false only when the background cannot be drawn or the layer list is null.
     */
    private boolean drawSnapshot(Bitmap bitmap, ExportSnapshot snapshot, boolean pngTransparent) {
        Canvas canvas = new Canvas(bitmap);
        // With the flag set the background is skipped, so pixels keep the transparent zero value a
        // freshly created ARGB_8888 bitmap starts with.
        if (!pngTransparent && !drawDrawable(canvas, snapshot.background, bitmap.getWidth(), bitmap.getHeight())) {
            return false;
        }
        if (snapshot.layers == null) {
            return false;
        }
        Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Paint layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        for (LayerInfo layer : snapshot.layers) {
            // Null, hidden and zero-alpha layers contribute nothing, so they are skipped rather
            // than treated as failures.
            if (layer == null || layer.isHide() || layer.getLayerAlpha() <= 0) {
                continue;
            }
            Bitmap layerBitmap = layer.getBitmap();
            if (layerBitmap == null || layerBitmap.isRecycled()) {
                continue;
            }
            // Clamps the layer alpha into the 0..255 range Paint accepts, e.g. 300 becomes 255.
            layerPaint.setAlpha(Math.max(0, Math.min(255, layer.getLayerAlpha())));
            canvas.drawBitmap(layerBitmap, null, dst, layerPaint);
        }
        return true;
    }

    /**
     * Native path for backgrounds that are neither transparent nor a plain color. The background
     * is drawn with Canvas, then each layer is blended natively in list order. A false result
     * makes renderBitmap retry with drawSnapshot on the same bitmap.
     */
    private boolean compositeNative(Bitmap bitmap, Drawable background,
                                    List<LayerInfo> layers) {
        Canvas canvas = new Canvas(bitmap);
        if (!drawDrawable(canvas, background, bitmap.getWidth(), bitmap.getHeight())) {
            return false;
        }
        if (layers == null) {
            return false;
        }
        for (LayerInfo layer : layers) {
            if (layer == null || layer.isHide() || layer.getLayerAlpha() <= 0) {
                continue;
            }
            Bitmap layerBitmap = layer.getBitmap();
            // Unlike drawSnapshot, a missing or recycled layer bitmap fails the whole composite
            // here, and so does a size mismatch, because the native call blends pixels one-to-one
            // without scaling.
            if (layerBitmap == null || layerBitmap.isRecycled()
                    || layerBitmap.getWidth() != bitmap.getWidth()
                    || layerBitmap.getHeight() != bitmap.getHeight()
                    || !NativeLayerRenderer.nativeCompositeLayer(
                            bitmap, layerBitmap, layer.getLayerAlpha())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Selects directories whose names start with the buildTransactionId prefix of one work file.
     */
    private static boolean isPrefixedDirectory(String prefix, File file) {
        return file.isDirectory() && file.getName().startsWith(prefix);
    }

    /**
     * Runs on the io scheduler as the map step. Type 1 goes through the paired work-file save;
     * other types write only the image. A null bitmap (renderBitmap failed) and any exception or
     * OutOfMemoryError become FALSE instead of an Rx error.
     */
    private Boolean saveRenderedImage(int type, File saveFile, ExportOptions options,
                                      boolean publicStorage, RenderResult result) throws Exception {
        ExportSnapshot snapshot = result.snapshot;
        Bitmap bitmap = result.bitmap;
        try {
            if (snapshot == null || bitmap == null) {
                return Boolean.FALSE;
            }
            if (type == 1) {
                saveWorkImage(snapshot, bitmap, saveFile, options.format, options.quality, publicStorage);
                return Boolean.TRUE;
            }
            return ImageExportWriter.saveBitmap(
                    x.app(), bitmap, saveFile, options.format,
                    options.quality, publicStorage);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            return Boolean.FALSE;
        } finally {
            // Runs on every outcome, so the rendered bitmap and all snapshot bitmaps are recycled
            // and must not be drawn after this method returns.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (snapshot != null) {
                snapshot.release();
            }
        }
    }

    /**
     * Runs on the main thread after the save. The listener hears the result before any toast or
     * media scan happens.
     */
    private void notifySaveResult(DrawView.OnSavePhotoListener listener,
                                  boolean publicStorage, String path, int type,
                                  Boolean result) throws Exception {
        if (listener != null) {
            listener.onSaveComplete(result);
        }
        if (result) {
            // Only on Android 9 and below, and only for public storage, is the saved file handed
            // to the media scanner so it becomes visible to other apps.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && publicStorage) {
                MediaScannerConnection.scanFile(
                        context.activity, new String[]{path}, null, null);
            }
            if (type == 1) {
                ViewUtils.showTextToast(context.activity.getString(R.string.file_save_to, path));
                // The save tip flag is set before host.onLayerChanged is called, so the tip is
                // triggered at most once across saves.
                if (!SharedPreferenceService.isSaveTipShown()
                        && !BaseAppUtils.isVip() && PaintAppUtils.shouldShowSaveTip()) {
                    SharedPreferenceService.setSaveTipShown(true);
                    host.onLayerChanged();
                }
            }
        } else {
            ViewUtils.showToast(R.string.save_file_error);
        }
    }

    /**
     * Error consumer of the Rx chain; it reports failure to the listener exactly as a FALSE result
     * would, after logging and a toast.
     */
    private static void notifySaveError(DrawView.OnSavePhotoListener listener,
                                        Throwable error) throws Exception {
        error.printStackTrace();
        ViewUtils.showToast(R.string.save_file_error);
        if (listener != null) {
            listener.onSaveComplete(false);
        }
    }

    /**
     * Gives every work file a stable directory-name prefix: the SHA-256 of its canonical path,
     * with the first 12 digest bytes as 24 lowercase hex digits between "work_txn_" and "_". That
     * makes 34 characters, and the same file always maps to the same prefix.
     */
    static String buildTransactionId(File workFile) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] source = digest.digest(
                    workFile.getCanonicalPath().getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder("work_txn_");
            // Each byte is masked to 0..255 before formatting, so a negative byte such as -1
            // prints as "ff" rather than a sign-extended value.
            for (int i = 0; i < 12; i++) {
                out.append(String.format(Locale.US, "%02x", source[i] & 0xff));
            }
            return out.append('_').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 is unavailable", e);
        }
    }

    /**
     * Settles a .bak left by an interrupted commit. If the target is gone, the backup is the last
     * committed work and is renamed back. If both exist, the target is the newer commit, so the
     * backup is deleted and the layer files only it referenced are pruned.
     */
    private void restoreBackup(File targetFile, File backupFile) throws IOException {
        if (!backupFile.exists()) {
            return;
        }
        // A missing target means the commit stopped between moving the target to .bak and renaming
        // staging into place.
        if (!targetFile.exists()) {
            if (!backupFile.renameTo(targetFile)) {
                throw new IOException("Unable to restore editable-work backup");
            }
            syncDirectory(targetFile.getParentFile());
            return;
        }
        // The backup's layer list must be read before the backup is deleted, since it cannot be
        // read afterwards.
        List<File> obsoleteLayers = readLayerFiles(backupFile);
        if (!backupFile.delete()) {
            throw new IOException("Unable to remove stale editable-work backup");
        }
        syncDirectory(targetFile.getParentFile());
        // Keeps files the live canvas still uses and files the surviving target refers to, so
        // pruning removes only what the discarded backup alone referenced.
        Set<String> active = new HashSet<>();
        Set<String> live = host.getPathsInUse(null);
        if (live != null) {
            active.addAll(live);
        }
        for (File layerFile : readLayerFiles(targetFile)) {
            active.add(layerFile.getAbsolutePath());
        }
        // Pruning failures are ignored because the backup is already gone and leftovers are
        // removed by later recovery.
        try {
            pruneLayerFiles(obsoleteLayers, targetFile, active);
        } catch (IOException ignored) {
        }
    }

    /**
     * Produces the output bitmap or null. The native paths are tried only at unscaled size,
     * because they require layer and output sizes to match. The Canvas path runs whenever the
     * native path is skipped, fails or throws.
     */
    private Bitmap renderBitmap(ExportSnapshot snapshot, ExportOptions options) {
        int[] size = computeScaledSize(snapshot.width, snapshot.height,
                options.maxSide);
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        } catch (Exception | Error e) {
            e.printStackTrace();
            return null;
        }
        // The output counts as scaled when computeScaledSize returned a size other than the canvas
        // size, e.g. 1000x800 enlarged to 3872x3098.
        boolean scaled = size[0] != snapshot.width
                || size[1] != snapshot.height;
        boolean rendered = false;
        // The library is loaded on first use; LinkageError catches a missing or broken native
        // library so rendering falls back instead of crashing.
        if (!scaled
                && (NativeLayerRenderer.isAvailable() || NativeLayerRenderer.tryLoad())) {
            try {
                // A background color of 0 is fully transparent, so with keepBackground set only
                // the layers are composited.
                if (options.keepBackground) {
                    rendered = compositeLayersNative(bitmap, snapshot.layers, 0);
                } else if (snapshot.background instanceof ColorDrawable) {
                    int pixel = ((ColorDrawable) snapshot.background).getColor();
                    rendered = compositeLayersNative(bitmap, snapshot.layers, pixel);
                } else {
                    rendered = compositeNative(bitmap, snapshot.background, snapshot.layers);
                }
            } catch (RuntimeException | LinkageError e) {
                e.printStackTrace();
            }
        }
        if (!rendered) {
            try {
                rendered = drawSnapshot(bitmap, snapshot, options.keepBackground);
            } catch (RuntimeException | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        if (!rendered && !bitmap.isRecycled()) {
            bitmap.recycle();
            return null;
        }
        return bitmap;
    }

    /**
     * Builds the new editable work without touching the target yet. The serialized work goes to
     * <name>.tmp and each layer goes to a PNG in a fresh CacheImg transaction directory. The
     * returned transaction still has to be committed or rolled back. On any failure, staging and
     * the new directory are removed and the error is rethrown.
     */
    private WorkTransaction stageEditableWork(ExportSnapshot snapshot,
                                              File targetFile) throws Exception {
        File staging = new File(targetFile.getParentFile(), targetFile.getName() + ".tmp");
        File backup = new File(targetFile.getParentFile(), targetFile.getName() + ".bak");
        restoreBackup(targetFile, backup);
        // A stale staging file from an earlier attempt would otherwise be overwritten silently;
        // failing here avoids writing next to a file that cannot be removed.
        if (staging.exists() && !staging.delete()) {
            throw new IOException("Unable to remove stale editable-work staging file");
        }

        File root = new File(x.app().getFilesDir(), "CacheImg");
        if (!root.exists() && !root.mkdirs()) {
            throw new IOException("Unable to create editable-work layer directory");
        }
        // Runs before the new directory exists, so only directories from earlier attempts are
        // judged. Those no file refers to are deleted, while those used by the target or by the
        // live canvas are kept.
        recoverLayerDirs(targetFile, root, host.getPathsInUse(null));
        // Layer files of the currently committed work, captured now so the transaction can prune
        // them once the new work is committed.
        List<File> oldLayerFiles = readLayerFiles(targetFile);
        List<File> newLayerFiles = new ArrayList<>();
        // The shared prefix lets recovery and pruning recognise this work file's directories, and
        // the UUID keeps each attempt's directory distinct.
        File journalDir = new File(root, buildTransactionId(targetFile) + UUID.randomUUID());
        if (!journalDir.mkdirs()) {
            throw new IOException("Unable to create editable-work transaction directory");
        }
        File pending = new File(journalDir, ".pending");
        // The .pending marker is written and fsynced, and its directory and CacheImg are synced,
        // before any layer is written, so an interrupted transaction is visible on disk.
        try (FileOutputStream marker = new FileOutputStream(pending, false)) {
            marker.write(1);
            marker.flush();
            marker.getFD().sync();
        }
        syncDirectory(journalDir);
        syncDirectory(root);

        try {
            try (FileOutputStream out = new FileOutputStream(staging, false);
                 ObjectOutputStream objectOut = new ObjectOutputStream(out)) {
                objectOut.writeObject(buildCanvasInfo(snapshot));
                // Null layers are skipped here just as buildCanvasInfo skips them when counting,
                // so the header count matches the number of layer objects written.
                for (LayerInfo layer : snapshot.layers) {
                    if (layer == null) {
                        continue;
                    }
                    // Pending full-image writes must finish before the layer is saved and
                    // serialized, so the files it references are complete.
                    awaitLayerWrites(layer);
                    Bitmap layerBitmap = layer.getBitmap();
                    if (layerBitmap == null || layerBitmap.isRecycled()) {
                        throw new IOException("Editable-work layer bitmap is unavailable");
                    }
                    // Files are numbered by how many have been written, e.g. layer_0000.png and
                    // layer_0001.png; a skipped null layer does not use up a number.
                    File layerFile = new File(journalDir,
                            String.format(Locale.US, "layer_%04d.png", newLayerFiles.size()));
                    // The file is recorded before it is written, so a half-written PNG is also
                    // cleaned up on failure.
                    newLayerFiles.add(layerFile);
                    if (!BitmapUtils.saveBitmapPng(
                            layerBitmap, layerFile.getAbsolutePath())) {
                        throw new IOException("Unable to save editable-work layer bitmap");
                    }
                    // The layer is pointed at its new PNG, with a recovery baseline at the current
                    // history length, before it is serialized, so the stored object refers to the
                    // transaction directory.
                    layer.setLayerPath(layerFile.getAbsolutePath());
                    List<DrawInfo> history = layer.getSaveDrawInfos();
                    layer.setRecoveryBaseline(layerFile.getAbsolutePath(),
                            history == null ? 0 : history.size(), true);
                    objectOut.writeObject(layer);
                }
                objectOut.flush();
                // The staged file is fsynced before the directory sync and before the marker is
                // removed, so a directory without .pending always holds complete layers.
                out.getFD().sync();
            }
            syncDirectory(journalDir);
            if (!pending.delete()) {
                throw new IOException("Unable to finalize staged layer transaction");
            }
            syncDirectory(journalDir);
            return new WorkTransaction(staging, targetFile, backup,
                    journalDir, oldLayerFiles, snapshot);
        } catch (Throwable e) {
            if (staging.exists() && !staging.delete()) {
                staging.deleteOnExit();
            }
            // The new PNGs sit in a prefixed directory under CacheImg, so pruning with no active
            // paths removes that directory; deleteRecursively then handles anything pruning left
            // behind.
            cleanupQuietly(newLayerFiles, targetFile);
            deleteRecursively(journalDir);
            throw e;
        }
    }

    /**
     * Paired save of the image and the editable work, serialised per target file by the writer's
     * lock. The journal is written before either file changes, so recovery can settle an
     * interrupted save on the next attempt. Order: recover, stage image, write journal, stage and
     * commit work, publish image, record IMAGE_COMMITTED, finish both, delete journal.
     */
    private void saveWorkImage(ExportSnapshot snapshot, Bitmap bitmap, File saveFile,
                               Bitmap.CompressFormat format, int quality,
                               boolean publicStorage) throws Exception {
        File dir = BaseAppUtils.getObjDir();
        String path = BaseAppUtils.getUserMd5Dir();
        if (!TextUtils.isEmpty(path)) {
            dir = new File(dir, path);
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Unable to create editable-work directory");
        }
        String fileName = saveFile.getName();
        // Rejects names with no dot and names whose only dot is the first character, such as
        // ".png".
        if (fileName.lastIndexOf('.') <= 0) {
            throw new IOException("Saved work image has no extension");
        }
        File targetFile = new File(dir, BaseAppUtils.toWorkFileName(fileName));
        PendingWrite pending = null;
        WorkTransaction transaction = null;
        File journal;
        // Threads in this process that save the same target wait here, so journal, backup and
        // staging names are never used by two saves at once.
        synchronized (ImageExportWriter.getLock(targetFile)) {
            journal = new File(dir, targetFile.getName() + ".pair-journal");
            boolean committed = false;
            try {
                // Leftovers of an earlier interrupted save are settled before a new journal
                // replaces the old one.
                ImageExportWriter.recoverPairJournal(x.app(), journal);
                ImageExportWriter.recoverEditableWork(x.app(), targetFile);
                restoreBackup(targetFile, new File(
                        dir, targetFile.getName() + ".bak"));
                pending = ImageExportWriter.createPendingWrite(
                        x.app(), bitmap, saveFile, format, quality,
                        publicStorage);
                if (pending == null) {
                    throw new IOException("Unable to stage saved-work image");
                }
                // The journal holds the PREPARED phase, the old layer list and the pending image's
                // details before the work file is replaced.
                writeJournal(journal, pending, targetFile);
                transaction = stageEditableWork(snapshot, targetFile);
                transaction.commit();
                pending.publish();
                // Once the image is published, later failures are not rolled back.
                committed = true;
                // Records in the journal that the image is published before the cleanup in both
                // finish calls runs.
                advancePhase(journal, "IMAGE_COMMITTED");
                pending.finish();
                transaction.finish();
                // A journal that cannot be removed is reported as an error even though both files
                // are already saved.
                if (!journal.delete()) {
                    throw new IOException("Unable to clear paired-save journal");
                }
                syncDirectory(journal.getParentFile());
            } catch (Exception | OutOfMemoryError failure) {
                if (committed) {
                    if (failure instanceof Exception) {
                        throw (Exception) failure;
                    }
                    throw (OutOfMemoryError) failure;
                }
                boolean rollbackComplete = true;
                if (pending != null) {
                    try {
                        pending.rollback();
                    } catch (IOException e) {
                        rollbackComplete = false;
                        failure.addSuppressed(e);
                    }
                }
                if (transaction != null) {
                    try {
                        transaction.rollback();
                    } catch (IOException e) {
                        rollbackComplete = false;
                        failure.addSuppressed(e);
                    }
                }
                if (rollbackComplete && journal.exists()) {
                    if (!journal.delete()) {
                        failure.addSuppressed(new IOException(
                                "Unable to clear rolled-back journal"));
                    } else {
                        syncDirectory(journal.getParentFile());
                    }
                }
                // The cast is safe because the catch admits only Exception or OutOfMemoryError.
                if (failure instanceof Exception) {
                    throw (Exception) failure;
                }
                throw (OutOfMemoryError) failure;
            }
        }
    }

    /**
     * Flushes directory entries so that creates, renames and deletes done in it are durable after
     * a crash. A null directory, as from a file with no parent, does nothing.
     */
    private static void syncDirectory(File directory) throws IOException {
        if (directory == null) {
            return;
        }
        FileDescriptor descriptor = null;
        try {
            // A directory cannot be opened as a Java stream, so the POSIX open and fsync calls
            // from android.system.Os are used.
            descriptor = Os.open(directory.getAbsolutePath(), OsConstants.O_RDONLY, 0);
            Os.fsync(descriptor);
        } catch (ErrnoException e) {
            throw new IOException("Unable to sync directory: " + directory, e);
        } finally {
            if (descriptor != null) {
                try {
                    Os.close(descriptor);
                } catch (ErrnoException ignored) {
                }
            }
        }
    }

    /**
     * Rewrites the journal with a new transaction.phase while keeping its other keys. The new
     * content is written and fsynced as <journal>.phase first, then swapped in by two renames. At
     * every step some file holds a complete copy: the journal, the .phase-bak or the .phase file.
     */
    private void advancePhase(File journal, String phase) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(journal)) {
            properties.load(in);
        }
        properties.setProperty("transaction.phase", phase);
        File next = new File(journal.getParentFile(), journal.getName() + ".phase");
        try (FileOutputStream out = new FileOutputStream(next, false)) {
            properties.store(out, "DoodleDraw paired save journal");
            out.flush();
            out.getFD().sync();
        }
        File phaseBackup = new File(
                journal.getParentFile(), journal.getName() + ".phase-bak");
        if (phaseBackup.exists() && !phaseBackup.delete()) {
            throw new IOException("Unable to clear paired-save phase backup");
        }
        // Moving the current journal aside first means the second rename never has to replace an
        // existing file.
        if (!journal.renameTo(phaseBackup)) {
            throw new IOException("Unable to back up paired-save journal phase");
        }
        // If the new journal cannot be moved into place, the old one is moved back before the
        // error is thrown.
        if (!next.renameTo(journal)) {
            phaseBackup.renameTo(journal);
            throw new IOException("Unable to advance paired-save journal");
        }
        syncDirectory(journal.getParentFile());
        if (!phaseBackup.delete()) {
            phaseBackup.deleteOnExit();
        }
    }

    /**
     * Writes the journal in the PREPARED phase. It records the target and backup paths, whether
     * the target already existed, and the old layer paths as object.oldLayer.0 to
     * object.oldLayer.(count-1). Two old layers, for example, give count 2 and keys .0 and .1. The
     * pending image then adds its own keys.
     */
    private void writeJournal(File journal, PendingWrite pending,
                              File targetFile) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("transaction.phase", "PREPARED");
        properties.setProperty("object.target", targetFile.getAbsolutePath());
        properties.setProperty("object.backup", new File(
                targetFile.getParentFile(),
                targetFile.getName() + ".bak").getAbsolutePath());
        properties.setProperty("object.original",
                Boolean.toString(targetFile.exists()));
        // Old layers are read from the target before stageEditableWork replaces it, so the journal
        // lists what the committed work referenced.
        List<File> oldLayers = readLayerFiles(targetFile);
        properties.setProperty("object.oldLayer.count", Integer.toString(oldLayers.size()));
        for (int i = 0; i < oldLayers.size(); i++) {
            properties.setProperty("object.oldLayer." + i,
                    oldLayers.get(i).getAbsolutePath());
        }
        pending.writeToJournal(properties);
        // The journal is fully written and fsynced under a .tmp name and only then renamed in, so
        // a reader never sees a half-written journal.
        File staging = new File(journal.getParentFile(), journal.getName() + ".tmp");
        if (staging.exists() && !staging.delete()) {
            throw new IOException("Unable to clear stale paired-save journal staging");
        }
        boolean committed = false;
        try {
            try (FileOutputStream out = new FileOutputStream(staging, false)) {
                properties.store(out, "DoodleDraw paired save journal");
                out.flush();
                out.getFD().sync();
            }
            // An existing journal is deleted before the rename so the rename never has to replace
            // it.
            if (journal.exists() && !journal.delete()) {
                throw new IOException("Unable to replace paired-save journal");
            }
            if (!staging.renameTo(journal)) {
                throw new IOException("Unable to commit paired-save journal");
            }
            committed = true;
            syncDirectory(journal.getParentFile());
        } finally {
            if (!committed && staging.exists() && !staging.delete()) {
                staging.deleteOnExit();
            }
        }
    }

    /**
     * Blocks until each entry's pending full-image write completes; a null list or null entries
     * are skipped. It runs on the io thread inside stageEditableWork.
     */
    private void awaitFullImageWrites(List<DrawInfo> drawInfos) {
        if (drawInfos == null) {
            return;
        }
        for (DrawInfo drawInfo : drawInfos) {
            if (drawInfo != null) {
                drawInfo.awaitPendingFullImageWrite();
            }
        }
    }

    /**
     * Both the saved history and the full-image list can hold images still being written.
     */
    private void awaitLayerWrites(LayerInfo layer) {
        awaitFullImageWrites(layer.getSaveDrawInfos());
        awaitFullImageWrites(layer.getFullImageDrawInfos());
    }

    /**
     * Returns {width, height} of the export. Sizes come back unchanged when either side is not
     * positive or maxSide is 1 or less, which is the non-premium case. Example: 1000x800 with
     * maxSide 4 gives min(4, sqrt(12,000,000 / 800,000) = 3.873) = 3.873, so the output is
     * 3872x3098.
     */
    public static int[] computeScaledSize(int srcW, int srcH, int maxSide) {
        if (srcW <= 0 || srcH <= 0 || maxSide <= 1) {
            return new int[]{srcW, srcH};
        }

        // Upscale by at most maxSide, limited to about 12 million pixels; never shrink.
        long srcPixels = (long) srcW * srcH;
        double scale = Math.min(
                maxSide,
                Math.sqrt(12_000_000d / srcPixels)
        );
        scale = Math.max(1.0, scale);
        // Taking the larger of the source and the floored value keeps rounding from ever making a
        // side smaller than the source.
        int outW = Math.max(srcW, (int) Math.floor(srcW * scale));
        int outH = Math.max(srcH, (int) Math.floor(srcH * scale));
        return new int[]{outW, outH};
    }

    /**
     * Recovery for this work file's transaction directories. A directory is kept when a layer file
     * of the target or an in-use path lives directly in it, and its leftover .pending marker is
     * removed. Every other prefixed directory is deleted, whether its transaction finished or not.
     */
    private void recoverLayerDirs(File targetFile, File root,
                                  Set<String> activeFiles) throws IOException {
        List<File> owningFiles = readLayerFiles(targetFile);
        if (activeFiles != null) {
            for (String path : activeFiles) {
                if (!TextUtils.isEmpty(path)) {
                    owningFiles.add(new File(path));
                }
            }
        }
        final String prefix = buildTransactionId(targetFile);
        // A null listing, meaning the root cannot be listed, ends recovery without deleting
        // anything.
        File[] directories = root.listFiles(file ->
                isPrefixedDirectory(prefix, file));
        if (directories == null) {
            return;
        }
        for (File directory : directories) {
            // Both sides are compared in canonical form so symbolic links or relative segments
            // cannot hide a match.
            File canonicalDirectory = directory.getCanonicalFile();
            boolean active = false;
            for (File layer : owningFiles) {
                if (layer != null && canonicalDirectory.equals(
                        layer.getCanonicalFile().getParentFile())) {
                    active = true;
                    break;
                }
            }
            File pending = new File(directory, ".pending");
            if (active) {
                if (pending.exists() && !pending.delete()) {
                    throw new IOException("Unable to finalize recovered layer transaction");
                }
            } else {
                deleteRecursively(directory);
            }
        }
        syncDirectory(root);
    }

    /**
     * Adds the image path of each full-image entry; entries without extended info or without a
     * path are skipped.
     */
    private static void collectImagePaths(List<DrawInfo> drawInfos, List<File> layerFiles) {
        if (drawInfos == null) {
            return;
        }
        for (DrawInfo drawInfo : drawInfos) {
            ExtendDrawInfo extend = drawInfo == null ? null : drawInfo.getExtendDrawInfo();
            if (extend != null && extend.isFullImg()) {
                addPathIfPresent(layerFiles, extend.getImgPath());
            }
        }
    }

    /**
     * Gathers every file a layer can refer to: its layer path, its recovery baseline and the
     * full-image paths in its save, cancel and full-image lists. Duplicates are allowed.
     */
    private static void collectLayerPaths(LayerInfo layer, List<File> layerFiles) {
        addPathIfPresent(layerFiles, layer.getLayerPath());
        addPathIfPresent(layerFiles, layer.getRecoveryBaselinePath());
        collectImagePaths(layer.getSaveDrawInfos(), layerFiles);
        collectImagePaths(layer.getCancelDrawInfos(), layerFiles);
        collectImagePaths(layer.getFullImageDrawInfos(), layerFiles);
    }

    /**
     * Lists the layer files a serialized work file refers to. The first object is the CanvasInfo
     * header and is skipped, and objects are then read until the stream ends. Any read failure,
     * including end of stream, returns what was gathered so far, so the method never throws. A
     * null or non-regular file yields an empty list.
     */
    private List<File> readLayerFiles(File workFile) {
        List<File> layerFiles = new ArrayList<>();
        if (workFile == null || !workFile.isFile()) {
            return layerFiles;
        }
        try (FileInputStream input = new FileInputStream(workFile);
             ObjectInputStream in = new ObjectInputStream(input)) {
            in.readObject();
            while (true) {
                Object object = in.readObject();
                if (object instanceof LayerInfo) {
                    collectLayerPaths((LayerInfo) object, layerFiles);
                }
            }
        } catch (Exception ignored) {
        }
        return layerFiles;
    }

    /**
     * Builds the header object written before the layers, with the non-null layer count and the
     * background. Plain colors are stored as type 2, and bitmaps as type 1 with encoded bytes and
     * size. Any other drawable fails the editable save, even though drawDrawable can still render
     * it for the image.
     */
    private CanvasInfo buildCanvasInfo(ExportSnapshot snapshot) throws IOException {
        CanvasInfo info = new CanvasInfo();
        info.copyCrossPlatformMetadataFrom(snapshot.canvasInfo);
        int layerCount = 0;
        for (LayerInfo layer : snapshot.layers) {
            if (layer != null) {
                layerCount++;
            }
        }
        // A work file with no layers is rejected before anything is written.
        if (layerCount == 0) {
            throw new IOException("Editable work contains no layers");
        }
        info.setSerializedObjectCount(layerCount);
        if (snapshot.background instanceof ColorDrawable) {
            info.setBackgroundType(2);
            info.setBackgroundColor(
                    ((ColorDrawable) snapshot.background).getColor());
        } else if (snapshot.background instanceof BitmapDrawable) {
            Bitmap background =
                    ((BitmapDrawable) snapshot.background).getBitmap();
            if (background == null || background.isRecycled()) {
                throw new IOException("Editable-work background bitmap is unavailable");
            }
            info.setBackgroundType(1);
            byte[] data = BitmapUtils.bitmapToBytes(background);
            if (data == null || data.length == 0) {
                throw new IOException("Unable to encode editable-work background");
            }
            info.setBackgroundData(data);
            info.setBackgroundWith(background.getWidth());
            info.setBackgroundHeight(background.getHeight());
        } else {
            throw new IOException("Unsupported editable-work background");
        }
        info.setCanvasWidth(snapshot.width);
        info.setCanvasHeight(snapshot.height);
        return info;
    }

    /**
     * Deletes obsolete layer files, but only those inside CacheImg. A file directly in CacheImg is
     * deleted unless its path is active. A file in one of this work file's transaction directories
     * causes the whole directory to be deleted, once, unless any active file lives in it. Files
     * anywhere else are ignored.
     */
    private void pruneLayerFiles(List<File> oldLayerFiles, File targetFile,
                                 Set<String> activeFiles) throws IOException {
        if (oldLayerFiles == null || oldLayerFiles.isEmpty()) {
            return;
        }
        File root = new File(x.app().getFilesDir(), "CacheImg").getCanonicalFile();
        String prefix = buildTransactionId(targetFile);
        Set<File> pruned = new HashSet<>();
        Set<String> activePaths = new HashSet<>();
        Set<File> activeDirs = new HashSet<>();
        if (activeFiles != null) {
            for (String path : activeFiles) {
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                File active = new File(path).getCanonicalFile();
                activePaths.add(active.getCanonicalPath());
                File parent = active.getParentFile();
                if (parent != null) {
                    activeDirs.add(parent);
                }
            }
        }
        for (File oldLayer : oldLayerFiles) {
            if (oldLayer == null) {
                continue;
            }
            File canonicalLayer = oldLayer.getCanonicalFile();
            File parent = canonicalLayer.getParentFile();
            // Example: for CacheImg/work_txn_..._<uuid>/layer_0000.png the parent is not CacheImg
            // itself, so the directory branch is taken.
            if (root.equals(parent)) {
                if (!activePaths.contains(canonicalLayer.getCanonicalPath())
                        && canonicalLayer.exists()
                        && !canonicalLayer.delete()) {
                    throw new IOException("Unable to remove obsolete layer file");
                }
            } else if (parent != null && root.equals(parent.getParentFile())
                    && parent.getName().startsWith(prefix)
                    && !activeDirs.contains(parent)
                    && pruned.add(parent)) {
                // The strict variant is used so a directory that cannot be fully removed is
                // reported to the caller.
                deleteRecursivelyStrict(parent);
            }
        }
        syncDirectory(root);
    }

    /**
     * Best-effort delete: children go first because a non-empty directory cannot be deleted, and
     * anything that fails is left to deleteOnExit instead of throwing.
     */
    private static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (!file.delete()) {
            file.deleteOnExit();
        }
    }

    /**
     * Same walk as deleteRecursively, but an unlistable directory or a failed delete throws, so
     * callers learn that pruning was incomplete.
     */
    private static void deleteRecursivelyStrict(File file) throws IOException {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new IOException("Unable to list obsolete layer transaction");
            }
            for (File child : children) {
                deleteRecursivelyStrict(child);
            }
        }
        if (!file.delete()) {
            throw new IOException("Unable to remove obsolete layer transaction");
        }
    }

    /**
     * Fills the whole canvas with the background. Colors are drawn directly and bitmaps are scaled
     * to width by height. A null drawable, or a missing or recycled bitmap, returns false so the
     * render path fails.
     */
    private boolean drawDrawable(Canvas canvas, Drawable drawable, int width, int height) {
        if (drawable instanceof ColorDrawable) {
            canvas.drawColor(((ColorDrawable) drawable).getColor());
            return true;
        }
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                return false;
            }
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height),
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
            return true;
        }
        if (drawable == null) {
            return false;
        }
        // When the drawable has a constant state, a mutated copy is drawn, so setBounds does not
        // change the bounds of the original drawable.
        Drawable target = drawable.getConstantState() != null
                ? drawable.getConstantState().newDrawable().mutate()
                : drawable;
        target.setBounds(0, 0, width, height);
        target.draw(canvas);
        return true;
    }

    /**
     * Collects visible layer bitmaps and their alphas into arrays for a single native call that
     * also fills bgColor. Zero-alpha layers are passed through with alpha 0 rather than skipped. A
     * size mismatch returns false so the caller falls back.
     */
    private boolean compositeLayersNative(Bitmap dst,
                                          List<LayerInfo> infos,
                                          int bgColor) {
        if (infos == null) {
            return false;
        }
        List<Bitmap> bitmaps = new ArrayList<>(infos.size());
        List<Integer> alphas = new ArrayList<>(infos.size());
        for (LayerInfo info : infos) {
            if (info == null || info.isHide()) {
                continue;
            }
            Bitmap bitmap = info.getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                continue;
            }
            if (dst.getWidth() != bitmap.getWidth()
                    || dst.getHeight() != bitmap.getHeight()) {
                return false;
            }
            bitmaps.add(bitmap);
            alphas.add(info.getLayerAlpha());
        }
        // Lists are converted to arrays because the native call takes arrays plus an explicit
        // count.
        Bitmap[] layerBitmaps = bitmaps.toArray(new Bitmap[0]);
        int[] layerAlphas = new int[alphas.size()];
        for (int i = 0; i < alphas.size(); i++) {
            layerAlphas[i] = alphas.get(i);
        }
        return NativeLayerRenderer.nativeCompositeAllLayers(
                dst, layerBitmaps, layerAlphas, layerBitmaps.length, bgColor);
    }

    /**
     * Entry point for saving. Without an activity it returns without calling the listener. An
     * empty snapshot fails immediately. Otherwise rendering and saving run on the io scheduler and
     * the result is delivered on the main thread. Exceptions thrown while setting up the chain are
     * reported the same way as a failed save.
     */
    public void exportPhoto(String filePath, final int type,
                            final boolean publicStorage,
                            final DrawView.OnSavePhotoListener listener) {
        try {
            if (context.activity == null) {
                return;
            }
            final File saveFile = new File(filePath);
            final ExportOptions options = ExportOptions.fromSettings();
            final ExportSnapshot snapshot = host.createExportSnapshot();
            // An unusable snapshot is released here, because no later stage will run to release
            // it.
            if (snapshot == null || snapshot.width <= 0 || snapshot.height <= 0) {
                if (snapshot != null) {
                    snapshot.release();
                }
                ViewUtils.showToast(R.string.save_file_error);
                if (listener != null) {
                    listener.onSaveComplete(false);
                }
                return;
            }
            Observable.fromCallable(new Callable<RenderResult>() {
                        @Override
                        public RenderResult call() {
                            try {
                                // If rendering throws, saveRenderedImage never runs, so the
                                // snapshot is released here before the error moves on to
                                // notifySaveError.
                                return new RenderResult(renderBitmap(snapshot, options), snapshot);
                            } catch (RuntimeException | Error throwable) {
                                snapshot.release();
                                throw throwable;
                            }
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .map(result -> saveRenderedImage(type, saveFile, options,
                            publicStorage, result))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(success -> notifySaveResult(listener, publicStorage,
                                    filePath, type, success),
                                    e -> notifySaveError(listener, e));
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            ViewUtils.showToast(R.string.save_file_error);
            if (listener != null) {
                listener.onSaveComplete(false);
            }
        }
    }

    /**
     * Holds what an export needs. release recycles the background bitmap and each layer's bitmap,
     * so none of them may be drawn after release.
     */
    public static final class ExportSnapshot {
        public final int width;
        public final int height;
        public final Drawable background;
        public final List<LayerInfo> layers;
        public final CanvasInfo canvasInfo;

        /**
         * Leaves canvasInfo null.
         */
        public ExportSnapshot(int width, int height, Drawable background,
                              List<LayerInfo> layers) {
            this(width, height, background, layers, null);
        }

        public ExportSnapshot(int width, int height, Drawable background,
                                  List<LayerInfo> layers,
                                  CanvasInfo canvasInfo) {
            this.width = width;
            this.height = height;
            this.background = background;
            this.layers = layers;
            this.canvasInfo = canvasInfo;
        }

        public void release() {
            if (background instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) background).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            if (layers == null) {
                return;
            }
            for (LayerInfo layer : layers) {
                if (layer == null) {
                    continue;
                }
                Bitmap bitmap = layer.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Export settings read once per export, so one save uses consistent values even if preferences
     * change meanwhile.
     */
    private static final class ExportOptions {
        final Bitmap.CompressFormat format;
        final int quality;
        final int maxSide;
        final boolean keepBackground;

        ExportOptions(Bitmap.CompressFormat format, int quality, int maxSide,
                      boolean keepBackground) {
            this.format = format;
            this.quality = quality;
            this.maxSide = maxSide;
            this.keepBackground = keepBackground;
        }

        static ExportOptions fromSettings() {
            // Picture format 1 selects JPEG; every other value selects PNG.
            boolean jpeg = SharedPreferenceService.getPictureFormat() == 1;
            Bitmap.CompressFormat format = jpeg
                    ? Bitmap.CompressFormat.JPEG
                    : Bitmap.CompressFormat.PNG;
            boolean premium = BaseAppUtils.isVip();
            // Only premium users get upscaling and transparency; others get maxSide 1, which
            // computeScaledSize treats as no scaling.
            int maxSide = premium ? SharedPreferenceService.getExportScale() : 1;
            // Transparency needs PNG, since JPEG has no alpha channel.
            boolean keepBackground = premium && !jpeg
                    && SharedPreferenceService.isTransparentBackground();
            // PNG is lossless, so its quality is fixed at 100.
            int quality = jpeg ? SharedPreferenceService.getJpegQuality() : 100;
            return new ExportOptions(format, quality, maxSide, keepBackground);
        }
    }

    /**
     * One editable-work commit. hasBackup records that the old target was moved to .bak, applied
     * records that staging replaced the target, and done stops all further calls once finish or
     * rollback completes.
     */
    private final class WorkTransaction {
        final File stagingFile;
        final File targetFile;
        final File backupFile;
        final File journalDir;
        final List<File> layerFiles;
        final ExportSnapshot snapshot;
        boolean hasBackup;
        boolean applied;
        boolean done;

        WorkTransaction(File stagingFile, File targetFile, File backupFile,
                          File journalDir, List<File> layerFiles,
                          ExportSnapshot snapshot) {
            this.stagingFile = stagingFile;
            this.targetFile = targetFile;
            this.backupFile = backupFile;
            this.journalDir = journalDir;
            this.layerFiles = layerFiles;
            this.snapshot = snapshot;
        }

        /**
         * Moves the target to .bak and then renames staging into place. Calling it again after it
         * has applied does nothing.
         */
        void commit() throws IOException {
            if (done || applied) {
                return;
            }
            if (backupFile.exists() && !backupFile.delete()) {
                throw new IOException("Unable to clear editable-work backup");
            }
            if (targetFile.exists()) {
                if (!targetFile.renameTo(backupFile)) {
                    throw new IOException("Unable to back up editable work");
                }
                hasBackup = true;
            }
            // If staging cannot be renamed, the backup is moved back. If that also fails,
            // hasBackup stays true so rollback can try again.
            if (!stagingFile.renameTo(targetFile)) {
                if (hasBackup && backupFile.renameTo(targetFile)) {
                    hasBackup = false;
                }
                throw new IOException("Unable to commit editable work");
            }
            applied = true;
            syncDirectory(targetFile.getParentFile());
        }

        /**
         * Deletes the backup, then prunes old layer files that neither the live canvas nor the new
         * target still uses. If a step throws, done stays false.
         */
        void finish() throws IOException {
            if (done) {
                return;
            }
            if (backupFile.exists() && !backupFile.delete()) {
                throw new IOException("Unable to finalize editable-work backup");
            }
            syncDirectory(targetFile.getParentFile());
            Set<String> active = host.getPathsInUse(snapshot.layers);
            for (File layerFile : readLayerFiles(targetFile)) {
                active.add(layerFile.getAbsolutePath());
            }
            pruneLayerFiles(layerFiles, targetFile, active);
            done = true;
        }

        /**
         * Removes the new target if it was applied, restores the backup, deletes staging and the
         * transaction directory. Any failing step throws before done is set, so the call can be
         * repeated.
         */
        void rollback() throws IOException {
            if (done) {
                return;
            }
            if (applied && targetFile.exists() && !targetFile.delete()) {
                throw new IOException("Unable to remove new editable work during rollback");
            }
            if (hasBackup && backupFile.exists()
                    && !backupFile.renameTo(targetFile)) {
                throw new IOException("Unable to restore editable-work backup");
            }
            syncDirectory(targetFile.getParentFile());
            if (stagingFile.exists() && !stagingFile.delete()) {
                throw new IOException("Unable to remove staged editable work during rollback");
            }
            deleteRecursively(journalDir);
            done = true;
        }
    }

    /**
     * Skips null and empty paths so later canonical-path calls never see an empty File.
     */
    private static void addPathIfPresent(List<File> files, String path) {
        if (!TextUtils.isEmpty(path)) {
            files.add(new File(path));
        }
    }

    /**
     * Used only while a staging failure is already being handled, so cleanup errors must not
     * replace the original one.
     */
    private void cleanupQuietly(List<File> oldLayerFiles, File targetFile) {
        try {
            cleanupObsolete(oldLayerFiles, targetFile);
        } catch (IOException ignored) {
        }
    }

    /**
     * With an empty active set, every listed file inside CacheImg and every listed transaction
     * directory of this work file is removed.
     */
    private void cleanupObsolete(List<File> oldLayerFiles, File targetFile) throws IOException {
        pruneLayerFiles(oldLayerFiles, targetFile, new HashSet<>());
    }

    /**
     * Carries the rendered bitmap, which may be null, together with its snapshot, so the save step
     * can free both whatever the outcome.
     */
    private static final class RenderResult {
        final Bitmap bitmap;
        final ExportSnapshot snapshot;

        RenderResult(Bitmap bitmap, ExportSnapshot snapshot) {
            this.bitmap = bitmap;
            this.snapshot = snapshot;
        }
    }
}
