/*
 * Writes bitmaps to a file or to a pending MediaStore row in staged, crash-recoverable steps, and
 * deletes editable work objects together with their previews. A save is staged by
 * createPendingWrite and then published and finished, or rolled back, through PendingWrite; a
 * caller may record it in a Properties pair journal, which applyPairJournal later rolls forward or
 * back. Deletions go through a delete journal and a .delete-pending rename before layer files
 * under CacheImg are removed. Monitors from getLock serialize saves, deletions and recovery on one
 * path, and activeSaveIds lets the pending-media sweep tell live saves from orphaned ones.
 * recoverAll replays every journal and pending file under a root in a fixed order.
 */
package cn.vellelor.edu.paint.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Log;

import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.welrara.baselib.utils.BaseAppUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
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
import java.util.concurrent.ConcurrentHashMap;

public final class ImageExportWriter {

    /**
     * Returned by recoverAll. recovered counts each journal or pending file handled without an
     * IOException; failed counts each one that threw, plus one if the pending-media sweep failed.
     */
    public static final class RecoveryReport {
        public int recovered;
        public int failed;
    }

    /**
     * Keyed by canonical path, so two File objects that spell the same path differently share one
     * monitor; every writer and every recovery step for a target must lock through getLock for
     * this to hold.
     */
    private static final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();
    /**
     * Save ids of MediaStore rows this process has inserted and not yet finished or rolled back;
     * cleanPendingMediaExports skips rows whose id is here, so a sweep during a live save leaves
     * that save's pending row in place.
     */
    private static final Set<String> activeSaveIds = ConcurrentHashMap.newKeySet();

    private ImageExportWriter() {
    }

    /**
     * getCanonicalPath can throw for paths it cannot resolve. computeIfAbsent is atomic, so two
     * threads racing on a new path receive the same monitor.
     */
    public static Object getLock(File target) throws IOException {
        if (target == null) {
            throw new IOException("Paired-save target is missing");
        }
        String key = target.getCanonicalPath();
        return locks.computeIfAbsent(key, k -> new Object());
    }

    /**
     * The staged name sits beside the target, e.g. "a.obj" becomes "a.obj.delete-pending";
     * collectDeletePending and stripDeletePending depend on this exact suffix.
     */
    private static File getDeletePendingFile(File target) {
        return new File(target.getParentFile(), target.getName() + ".delete-pending");
    }

    /**
     * Stages the encoded bitmap without touching target. It returns null for an unusable bitmap, a
     * folder that cannot be created, a failed compress or a size mismatch, and the caller then
     * publishes and finishes, or rolls back. On API 29+ with preferMediaStore the bytes go to a
     * pending MediaStore row instead.
     */
    public static PendingWrite createPendingWrite(Context context,
                                                  Bitmap bitmap,
                                                  File target,
                                                  Bitmap.CompressFormat format,
                                                  int quality,
                                                  boolean preferMediaStore) throws Exception {
        if (bitmap == null || bitmap.isRecycled() || target == null) {
            return null;
        }
        if (preferMediaStore && Build.VERSION.SDK_INT >= 29) {
            return createMediaStoreWrite(context, bitmap, target, format, quality);
        }

        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return null;
        }
        // Earlier name.image-*.tmp and .bak files beside the target are removed first, so crashed
        // attempts do not pile up; any that cannot be deleted now are scheduled for deletion at VM
        // exit.
        File[] stale = parent.listFiles(item -> isStagedImageFile(target, item));
        if (stale != null) {
            for (File item : stale) {
                if (!item.delete()) {
                    item.deleteOnExit();
                }
            }
        }
        // Staging and backup get separate random suffixes. The backup file is only named here;
        // publish later moves the current target into it.
        File staging = new File(parent, target.getName()
                + ".image-" + UUID.randomUUID() + ".tmp");
        File backup = new File(parent, target.getName()
                + ".image-" + UUID.randomUUID() + ".bak");
        try (FileOutputStream stream = new FileOutputStream(staging, false)) {
            if (!bitmap.compress(format, quality, stream)) {
                staging.delete();
                return null;
            }
            // Flush then fsync, so the image bytes are on disk before the folder entry is synced
            // and before publish renames the file over the target.
            stream.flush();
            stream.getFD().sync();
        }
        // Verify the staged file decodes to the bitmap's size before accepting it.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read. A file that cannot be decoded leaves outWidth and outHeight at
        // -1, which fails the comparison below just as a wrong size does.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(staging.getAbsolutePath(), bounds);
        if (bounds.outWidth != bitmap.getWidth()
                || bounds.outHeight != bitmap.getHeight()) {
            staging.delete();
            return null;
        }
        // Syncing the parent makes the staging file's folder entry durable, so a journal written
        // after this call points at a file that survives a crash.
        syncDirectory(parent);
        // The file-mode transaction id is a fresh UUID that is not added to activeSaveIds, so
        // removing it later in finish or rollback does not affect the media sweep.
        return new PendingWrite(context, false, target, staging, backup, null,
                UUID.randomUUID().toString());
    }

    /**
     * Inserts a row marked IS_PENDING, tags DESCRIPTION with the save id so
     * cleanPendingMediaExports can find it, and writes the compressed bitmap through the resolver.
     * A null row, null stream or failed compress deletes the row and returns null; a thrown error
     * deletes the row and is rethrown.
     */
    private static PendingWrite createMediaStoreWrite(Context context,
                                                     Bitmap bitmap,
                                                     File target,
                                                     Bitmap.CompressFormat format,
                                                     int quality) throws Exception {
        android.content.ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // The relative path comes from target's parent, so the row is placed in the matching
        // shared-storage folder; getRelativePath supplies the fallback.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, getRelativePath(target));
        values.put(MediaStore.Images.Media.MIME_TYPE,
                format == Bitmap.CompressFormat.JPEG ? "image/jpeg" : "image/png");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, target.getName());
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        String saveId = UUID.randomUUID().toString();
        values.put(MediaStore.Images.Media.DESCRIPTION, "ddraw-save:" + saveId);
        // The id is registered before the insert, so a concurrent sweep never sees the new pending
        // row while its id is still inactive.
        activeSaveIds.add(saveId);
        Uri pending = null;
        try {
            pending = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (pending != null) {
                try (OutputStream stream = resolver.openOutputStream(pending, "w")) {
                    if (stream != null && bitmap.compress(format, quality, stream)) {
                        stream.flush();
                        PendingWrite pendingWrite = new PendingWrite(context, true, target,
                                null, null, pending, saveId);
                        activeSaveIds.add(saveId);
                        return pendingWrite;
                    }
                }
            }
            // Reached when the insert returned null, the stream was null or compress failed; the
            // id is released before the row is deleted.
            activeSaveIds.remove(saveId);
            if (pending != null) {
                try {
                    resolver.delete(pending, null, null);
                } catch (RuntimeException ignored) {
                }
            }
            return null;
        } catch (Throwable error) {
            activeSaveIds.remove(saveId);
            if (pending != null) {
                try {
                    resolver.delete(pending, null, null);
                } catch (RuntimeException cleanupError) {
                }
            }
            throw error;
        }
    }

    /**
     * Journals are java.util.Properties text files, such as those written by writeDeleteJournal.
     */
    private static Properties readJournal(File journal) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream stream = new FileInputStream(journal)) {
            properties.load(stream);
        }
        return properties;
    }

    private static Properties readJournalProperties(File journal) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream stream = new FileInputStream(journal)) {
            properties.load(stream);
        }
        return properties;
    }

    /**
     * Resumes or undoes a deletion recorded by deleteEditableWork. The journal is read once
     * outside the lock only to learn which target to lock, then read again inside it, because
     * another thread may have completed and removed it in between; the second target check rejects
     * a journal rewritten for a different object.
     */
    private static void recoverDeleteJournal(Context context, File journal) throws IOException {
        File target = getRequiredFile(readJournalProperties(journal), "object.target");
        synchronized (getLock(target)) {
            if (!journal.isFile()) {
                return;
            }
            Properties properties = readJournalProperties(journal);
            File checkedTarget = getRequiredFile(properties, "object.target");
            if (!checkedTarget.getCanonicalFile().equals(target.getCanonicalFile())) {
                throw new IOException("Editable-work deletion target changed during recovery");
            }
            // A preview that still exists means the deletion did not happen, so undo it.
            if (isPreviewPublished(context, properties)) {
                // Rollback case: an object already moved to the delete-pending name is moved back,
                // but only while nothing occupies the original name. If the preview is present but
                // no staged file exists, only the journal needs clearing.
                File staged = getDeletePendingFile(target);
                if (staged.exists()) {
                    if (target.exists() || !staged.renameTo(target)) {
                        throw new IOException("Unable to roll back editable-work deletion");
                    }
                    syncDirectory(target.getParentFile());
                }
                clearDeleteJournal(journal);
                return;
            }

            // Forward case: the preview is gone, so the deletion is completed. A target already
            // renamed in an earlier run fails the isFile check and is skipped, and a missing
            // staged file means the final delete had already happened.
            File staged = getDeletePendingFile(target);
            if (target.isFile() && !target.renameTo(staged)) {
                throw new IOException("Unable to resume editable-work deletion");
            }
            syncDirectory(target.getParentFile());
            if (staged.exists()) {
                finishDeletePending(context, staged);
            }
            clearDeleteJournal(journal);
        }
    }

    /**
     * Public entry for one pair journal; a missing journal is a no-op. It uses the same read, lock
     * and reread pattern as recoverDeleteJournal, so concurrent recoveries of one target apply the
     * journal only once.
     */
    public static void recoverPairJournal(Context context, File journal) throws IOException {
        if (journal == null || !journal.isFile()) {
            return;
        }
        File lockTarget = getRequiredFile(readJournal(journal), "object.target");
        synchronized (getLock(lockTarget)) {
            if (!journal.isFile()) {
                return;
            }
            Properties properties = readJournal(journal);
            File target = getRequiredFile(properties, "object.target");
            if (!target.getCanonicalFile().equals(lockTarget.getCanonicalFile())) {
                throw new IOException("Paired-save journal target changed during recovery");
            }
            applyPairJournal(context, journal, properties, target);
        }
    }

    /**
     * Decides whether an interrupted paired save of object and image rolls forward or back. It
     * applies the decision first to the image (file or MediaStore row), then to the object, then
     * removes the layer files the chosen outcome no longer uses. The journal is deleted last, so a
     * failing step throws and leaves the journal for another attempt.
     */
    private static void applyPairJournal(Context context, File journal, Properties properties,
                                         File target) throws IOException {
        File backup = getRequiredFile(properties, "object.backup");
        boolean originalExisted = Boolean.parseBoolean(
                properties.getProperty("object.original", "false"));
        // A missing phase defaults to PREPARED, which is treated as not yet committed.
        String phase = properties.getProperty("transaction.phase", "PREPARED");
        // The new object may be kept only if it exists and the old one was backed up
        // (or never existed), or the image was already committed.
        boolean forward = target.isFile() && (!originalExisted || backup.isFile()
                || "IMAGE_COMMITTED".equals(phase));
        // Trace: target present, object.original=true, no backup file and phase PREPARED give
        // forward=false; target present with object.original=false gives true. retainedLayers are
        // the new object's layers, removed only on rollback, while obsoleteLayers belong to the
        // old object and are removed only on a forward outcome.
        List<File> retainedLayers = forward ? readLayerFiles(target) : new ArrayList<>();
        List<File> obsoleteLayers = readOldLayers(properties);
        // When the journal lists no old layers, they are read from the backup object if it still
        // exists.
        if (obsoleteLayers.isEmpty() && backup.isFile()) {
            obsoleteLayers = readLayerFiles(backup);
        }

        // Starts from the object decision. The image handling below can turn a keep into a
        // rollback, but when forward is false it never turns the rollback into a keep.
        boolean imageRollback = !forward;
        if (Boolean.parseBoolean(properties.getProperty("image.media", "false"))) {
            String uriText = properties.getProperty("image.uri", "");
            if (!uriText.isEmpty()) {
                Uri uri = Uri.parse(uriText);
                try {
                    // Forward publishes the row by clearing IS_PENDING. An update that touches no
                    // row means the row is gone, so the whole save falls back to rollback.
                    if (forward) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.IS_PENDING, 0);
                        if (context.getContentResolver().update(uri, values,
                                null, null) <= 0) {
                            context.getContentResolver().delete(uri, null, null);
                            imageRollback = true;
                        }
                    } else {
                        context.getContentResolver().delete(uri, null, null);
                        imageRollback = true;
                    }
                } catch (RuntimeException error) {
                    try {
                        context.getContentResolver().delete(uri, null, null);
                    } catch (RuntimeException cleanupError) {
                        error.addSuppressed(cleanupError);
                    }
                    imageRollback = true;
                }
            } else {
                // A media save with no recorded URI has nothing to publish, so it is rolled back.
                imageRollback = true;
            }
        } else {
            // File-mode journals must carry all three image paths; a missing one makes
            // getRequiredFile throw, and the journal stays for a later attempt.
            File imageTarget = getRequiredFile(properties, "image.target");
            File imageStaging = getRequiredFile(properties, "image.staging");
            File imageBackup = getRequiredFile(properties, "image.backup");
            boolean imageOriginalExisted = Boolean.parseBoolean(
                    properties.getProperty("image.original", "false"));
            if (forward) {
                // Staging still present means publish did not complete: the current image moves to
                // the backup name unless a backup already exists, and staging is renamed in only
                // when the target name is free.
                if (imageStaging.exists()) {
                    if (imageTarget.exists() && !imageBackup.exists()
                            && !imageTarget.renameTo(imageBackup)) {
                        throw new IOException("Unable to back up image during recovery");
                    }
                    if (!imageTarget.exists() && !imageStaging.renameTo(imageTarget)) {
                        throw new IOException("Unable to commit image during recovery");
                    }
                    syncDirectory(imageTarget.getAbsoluteFile().getParentFile());
                    imageRollback = false;
                } else if ("IMAGE_COMMITTED".equals(phase)) {
                    imageRollback = false;
                } else {
                    imageRollback = true;
                }
                // A kept image must exist as a file; otherwise recovery stops here and the journal
                // stays.
                if (!imageRollback && !imageTarget.isFile()) {
                    throw new IOException("Committed editable work has no recoverable image");
                }
                if (!imageRollback && imageBackup.exists() && !imageBackup.delete()) {
                    throw new IOException("Unable to finalize recovered image backup");
                }
            }
            // Image rollback: staging is dropped, and then the backup is restored over any new
            // image. Without a backup, a target that did not exist before the save is deleted, and
            // one that did exist is left as it is.
            if (imageRollback) {
                if (imageStaging.exists() && !imageStaging.delete()) {
                    throw new IOException("Unable to remove image staging during recovery");
                }
                if (imageBackup.exists()) {
                    if (imageTarget.exists() && !imageTarget.delete()) {
                        throw new IOException("Unable to remove new image during recovery");
                    }
                    if (!imageBackup.renameTo(imageTarget)) {
                        throw new IOException("Unable to roll back image during recovery");
                    }
                } else if (!imageOriginalExisted && imageTarget.exists() && !imageTarget.delete()) {
                    throw new IOException("Unable to remove new image during recovery");
                }
                syncDirectory(imageTarget.getAbsoluteFile().getParentFile());
            }
        }

        // Object rollback mirrors the image: the new object is deleted only when forward had found
        // it, and the backup is renamed back. A missing backup is an error only when an original
        // existed and is now absent. The new object's layers are removed afterwards.
        if (imageRollback) {
            if (target.exists() && forward && !target.delete()) {
                throw new IOException("Unable to remove new editable object during recovery");
            }
            if (backup.exists()) {
                if (!backup.renameTo(target)) {
                    throw new IOException("Unable to restore editable object during recovery");
                }
            } else if (originalExisted && !target.isFile()) {
                throw new IOException("Editable-object backup is unavailable for rollback");
            }
            syncDirectory(target.getAbsoluteFile().getParentFile());
            deleteObsoleteLayers(context, retainedLayers, target);
        } else {
            // Forward outcome: the backup object is discarded and the old object's layers are
            // removed.
            if (backup.exists() && !backup.delete()) {
                throw new IOException("Unable to finalize editable-object backup");
            }
            syncDirectory(target.getAbsoluteFile().getParentFile());
            deleteObsoleteLayers(context, obsoleteLayers, target);
        }
        // Journal removal comes after every file move, so an interruption before it leaves the
        // journal in place for the next recovery pass.
        if (!journal.delete()) {
            throw new IOException("Unable to clear paired-save journal");
        }
        syncDirectory(journal.getAbsoluteFile().getParentFile());
    }

    /**
     * Walks root recursively and recovers in a fixed order: pair journals, then delete journals,
     * then leftover delete-pending files, then the MediaStore sweep. Each item is isolated: its
     * IOException is counted and logged, and the walk continues.
     */
    public static RecoveryReport recoverAll(Context context, File root) {
        RecoveryReport report = new RecoveryReport();
        Set<String> blockedTargets = new HashSet<>();
        if (root != null && root.exists()) {
            ArrayList<File> pairJournals = new ArrayList<>();
            collectPairJournals(root, pairJournals);
            for (File journal : pairJournals) {
                try {
                    recoverPairJournal(context, journal);
                    report.recovered++;
                } catch (IOException error) {
                    report.failed++;
                    try {
                        // A target whose paired save could not be recovered is blocked, so its
                        // delete journal and pending file are not acted on while object and image
                        // may disagree.
                        blockedTargets.add(stripPairJournal(journal).getCanonicalPath());
                    } catch (IOException ignored) {
                    }
                    logWarning("Unable to recover one paired-save transaction", error);
                }
            }
            ArrayList<File> journals = new ArrayList<>();
            ArrayList<File> pendingFiles = new ArrayList<>();
            collectDeleteJournals(root, journals);
            for (File journal : journals) {
                try {
                    // Blocked targets are skipped and counted neither as recovered nor as failed.
                    if (blockedTargets.contains(stripDeleteJournal(journal)
                            .getCanonicalPath())) {
                        continue;
                    }
                    recoverDeleteJournal(context, journal);
                    report.recovered++;
                } catch (IOException error) {
                    report.failed++;
                    try {
                        blockedTargets.add(stripDeleteJournal(journal).getCanonicalPath());
                    } catch (IOException ignored) {
                    }
                    logWarning("Unable to recover one editable-work deletion", error);
                }
            }
            // Collected only after the delete journals ran, so pending files those journals
            // already finished are not visited again.
            collectDeletePending(root, pendingFiles);
            for (File pending : pendingFiles) {
                try {
                    if (blockedTargets.contains(stripDeletePending(pending).getCanonicalPath())) {
                        continue;
                    }
                    finishDeletePending(context, pending);
                    report.recovered++;
                } catch (IOException error) {
                    report.failed++;
                    logWarning("Unable to finish one editable-work deletion", error);
                }
            }
        }
        // The sweep runs even when root is null or missing, because pending MediaStore rows do not
        // live under root.
        try {
            cleanPendingMediaExports(context);
        } catch (IOException error) {
            report.failed++;
            logWarning("Unable to clean orphaned pending media exports", error);
        }
        return report;
    }
    /**
     * Recovers deletion state for one target: an existing delete journal is resumed or undone,
     * then any delete-pending file that remains is finished. No lock is taken here; the two
     * helpers lock on the target themselves.
     */
    public static void recoverEditableWork(Context context, File target) throws IOException {
        File deleteJournal = new File(target.getParentFile(), target.getName()
                + ".delete-journal");
        if (deleteJournal.exists()) {
            recoverDeleteJournal(context, deleteJournal);
        }
        File stagedTarget = getDeletePendingFile(target);
        if (stagedTarget.exists()) {
            finishDeletePending(context, stagedTarget);
        }
    }

    /**
     * Pair recovery runs first, so object and image agree before a deletion of the same target is
     * resumed.
     */
    private static void recoverPairedSave(Context context, File target) throws IOException {
        File journal = new File(target.getParentFile(), target.getName() + ".pair-journal");
        recoverPairJournal(context, journal);
        recoverEditableWork(context, target);
    }

    /**
     * An absent or empty key makes the journal unusable; it is reported as an IOException so
     * callers count a failure.
     */
    private static File getRequiredFile(Properties properties, String key) throws IOException {
        String path = properties.getProperty(key);
        if (path == null || path.isEmpty()) {
            throw new IOException("Invalid paired-save journal");
        }
        return new File(path);
    }

    // Directory fsync is only attempted on the Android runtime.
    private static void syncDirectory(File directory) throws IOException {
        if (directory == null
                || !"Android Runtime".equals(System.getProperty("java.runtime.name"))) {
            return;
        }
        FileDescriptor descriptor = null;
        try {
            // Opening the folder read-only and fsyncing it makes the renames and deletes done in
            // it durable; a close failure is ignored because the sync has already succeeded or
            // thrown.
            descriptor = Os.open(directory.getAbsolutePath(), OsConstants.O_RDONLY, 0);
            Os.fsync(descriptor);
        } catch (ErrnoException error) {
            throw new IOException("Unable to sync directory: " + directory, error);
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
     * Stages, publishes and finishes in one call. Rollback is tried only when publish did not
     * complete; once the new image is published, a failing finish propagates without undoing it.
     * Unusable input or a null staging result gives false rather than an exception.
     */
    public static boolean saveBitmap(Context context,
                                     Bitmap bitmap,
                                     File target,
                                     Bitmap.CompressFormat format,
                                     int quality,
                                     boolean preferMediaStore) throws Exception {
        if (bitmap == null || bitmap.isRecycled() || target == null) {
            return false;
        }
        PendingWrite pendingWrite = createPendingWrite(context, bitmap, target, format,
                quality, preferMediaStore);
        if (pendingWrite == null) {
            return false;
        }
        boolean published = false;
        try {
            pendingWrite.publish();
            published = true;
            pendingWrite.finish();
            return true;
        } catch (Exception error) {
            if (!published) {
                try {
                    pendingWrite.rollback();
                } catch (IOException rollbackError) {
                    error.addSuppressed(rollbackError);
                }
            }
            throw error;
        }
    }

    /**
     * Records the object path, preview path and optional preview URI that recoverDeleteJournal
     * uses to decide whether the preview was deleted. It is written to a .tmp sibling and fsynced
     * before it replaces the old journal, so an interruption leaves either a complete journal or a
     * .tmp file that collectDeleteJournals does not pick up.
     */
    private static File writeDeleteJournal(File target, String previewPath,
                                           Uri previewUri) throws IOException {
        File journal = new File(target.getParentFile(), target.getName()
                + ".delete-journal");
        Properties properties = new Properties();
        properties.setProperty("object.target", target.getAbsolutePath());
        properties.setProperty("preview.path", previewPath);
        if (previewUri != null) {
            properties.setProperty("preview.uri", previewUri.toString());
        }
        File temporary = new File(journal.getParentFile(), journal.getName() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temporary, false)) {
            properties.store(stream, "DoodleDraw work deletion journal");
            stream.flush();
            stream.getFD().sync();
        }
        if (journal.exists() && !journal.delete()) {
            throw new IOException("Unable to replace editable-work deletion journal");
        }
        if (!temporary.renameTo(journal)) {
            throw new IOException("Unable to commit editable-work deletion journal");
        }
        syncDirectory(journal.getParentFile());
        return journal;
    }

    // Removes pending MediaStore exports whose save is no longer in progress.
    private static void cleanPendingMediaExports(Context context) throws IOException {
        // IS_PENDING and the query below need API 29, so older systems skip the sweep.
        if (context == null || Build.VERSION.SDK_INT <= 28) {
            return;
        }
        android.content.ContentResolver resolver = context.getContentResolver();
        String[] projection = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DESCRIPTION};
        // Only pending rows tagged with the ddraw-save prefix match, so other pending rows are
        // left alone.
        String selection = MediaStore.Images.Media.IS_PENDING + "=1 AND "
                + MediaStore.Images.Media.DESCRIPTION + " LIKE ?";
        String[] arguments = {"ddraw-save:%"};
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, arguments, null)) {
            if (cursor == null) {
                throw new IOException("Unable to scan pending media exports");
            }
            int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int descriptionIndex = cursor.getColumnIndexOrThrow(
                    MediaStore.Images.Media.DESCRIPTION);
            while (cursor.moveToNext()) {
                String description = cursor.getString(descriptionIndex);
                // The id is the text after the prefix; a row whose id is still in activeSaveIds
                // belongs to a live save in this process and is skipped.
                String saveId = description != null
                        && description.startsWith("ddraw-save:")
                        ? description.substring("ddraw-save:".length())
                        : "";
                if (activeSaveIds.contains(saveId)) {
                    continue;
                }
                resolver.delete(ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(idIndex)), null, null);
            }
        } catch (RuntimeException error) {
            throw new IOException("Unable to clean pending media exports", error);
        }
    }

    /**
     * A missing journal is accepted; only a failed delete throws.
     */
    private static void clearDeleteJournal(File journal) throws IOException {
        if (journal.exists() && !journal.delete()) {
            throw new IOException("Unable to clear editable-work deletion journal");
        }
        syncDirectory(journal.getParentFile());
    }

    /**
     * Depth-first walk collecting every file ending in .delete-journal; a folder whose listFiles
     * returns null is skipped.
     */
    private static void collectDeleteJournals(File directory, List<File> journals) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectDeleteJournals(child, journals);
            } else if (child.getName().endsWith(".delete-journal")) {
                journals.add(child);
            }
        }
    }

    /**
     * Same walk as collectDeleteJournals, for .pair-journal files.
     */
    private static void collectPairJournals(File directory, List<File> journals) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectPairJournals(child, journals);
            } else if (child.getName().endsWith(".pair-journal")) {
                journals.add(child);
            }
        }
    }

    /**
     * Same walk, for .delete-pending files.
     */
    private static void collectDeletePending(File directory, List<File> pendingFiles) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectDeletePending(child, pendingFiles);
            } else if (child.getName().endsWith(".delete-pending")) {
                pendingFiles.add(child);
            }
        }
    }

    // Reads layer paths from a serialized object until the stream ends.
    private static List<File> readLayerFiles(File objectFile) {
        // The first object in the stream is skipped, and each later LayerInfo with a non-empty
        // path becomes a File. The loop ends only by an exception, normally end of stream, and any
        // failure, including an unreadable or corrupt file, returns the paths gathered so far.
        ArrayList<File> result = new ArrayList<>();
        if (objectFile == null || !objectFile.isFile()) {
            return result;
        }
        try (FileInputStream input = new FileInputStream(objectFile);
             ObjectInputStream stream = new ObjectInputStream(input)) {
            stream.readObject();
            while (true) {
                Object value = stream.readObject();
                if (value instanceof LayerInfo) {
                    String path = ((LayerInfo) value).getLayerPath();
                    if (!TextUtils.isEmpty(path)) {
                        result.add(new File(path));
                    }
                }
            }
        } catch (Exception ignored) {
            return result;
        }
    }

    private static boolean isPreviewPublished(Context context,
                                              Properties properties) throws IOException {
        // A recorded URI decides: the preview counts as published while its row can still be
        // queried. Query errors throw, so recovery fails instead of completing or undoing a
        // deletion on a guess.
        String uriText = properties.getProperty("preview.uri");
        if (uriText != null && !uriText.isEmpty()) {
            try (Cursor cursor = context.getContentResolver().query(Uri.parse(uriText),
                    new String[]{MediaStore.Images.Media._ID}, null, null, null)) {
                if (cursor == null) {
                    throw new IOException("Unable to inspect work preview");
                }
                return cursor.moveToFirst();
            } catch (RuntimeException error) {
                throw new IOException("Unable to inspect work preview", error);
            }
        }
        // Without a URI, the presence of the preview file decides.
        String path = properties.getProperty("preview.path");
        return path != null && !path.isEmpty() && new File(path).isFile();
    }

    /**
     * Deletes only inside filesDir/CacheImg. A layer directly in that folder is deleted as a file;
     * a layer one level down, in a folder whose name starts with this object's transaction prefix,
     * causes that whole folder to be removed. Layers anywhere else are left alone.
     */
    private static void deleteObsoleteLayers(Context context, List<File> layers,
                                             File objectFile) throws IOException {
        if (context == null || layers == null || layers.isEmpty()) {
            return;
        }
        File root = new File(context.getFilesDir(), "CacheImg").getCanonicalFile();
        String transactionPrefix = getTransactionPrefix(objectFile);
        HashSet<File> transactionDirs = new HashSet<>();
        for (File layer : layers) {
            if (layer == null) {
                continue;
            }
            // Canonical forms let the comparisons with root hold for relative paths and symlinks.
            File filePath = layer.getCanonicalFile();
            File parent = filePath.getParentFile();
            if (root.equals(parent)) {
                if (filePath.exists() && !filePath.delete()) {
                    throw new IOException("Unable to remove obsolete layer file");
                }
            } else if (parent != null && root.equals(parent.getParentFile())
                    && parent.getName().startsWith(transactionPrefix)) {
                // The set removes each transaction folder only once, even when many layers live in
                // it.
                if (transactionDirs.add(parent)) {
                    deleteRecursively(parent);
                }
            }
        }
        syncDirectory(root);
    }

    /**
     * Post-order removal empties a folder before deleting it; any entry that cannot be deleted
     * throws.
     */
    private static void deleteRecursively(File path) throws IOException {
        if (path == null || !path.exists()) {
            return;
        }
        File[] children = path.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!path.delete()) {
            throw new IOException("Unable to remove obsolete layer transaction");
        }
    }

    /**
     * Removes the preview; returning false means the preview was kept, which cancels deletion of
     * the editable object.
     */
    public interface PreviewDeleteAction {
        boolean delete() throws Exception;
    }

    /**
     * Deletes a preview together with its editable object. Object and alternate paths are derived
     * from the preview path, and if either is empty only the preview is deleted. Both paths are
     * locked and their pending saves recovered; then the chosen object is journaled, the preview
     * deleted, and the object staged under .delete-pending and finished.
     */
    public static boolean deleteEditableWork(Context context, String previewPath,
                                             Uri previewUri,
                                             PreviewDeleteAction previewDeleteAction)
            throws Exception {
        if (context == null || TextUtils.isEmpty(previewPath)
                || previewDeleteAction == null) {
            return false;
        }
        String targetPath = BaseAppUtils.getObjPath(previewPath);
        String alternatePath = BaseAppUtils.getAlternateObjectPath(previewPath);
        if (TextUtils.isEmpty(targetPath) || TextUtils.isEmpty(alternatePath)) {
            return previewDeleteAction.delete();
        }

        File target = new File(targetPath);
        File alternate = new File(alternatePath);
        // Locks are taken as target then alternate. If both resolve to the same canonical path
        // they share one monitor, and the nested synchronized simply re-enters it.
        Object firstLock = getLock(target);
        Object secondLock = getLock(alternate);
        synchronized (firstLock) {
            synchronized (secondLock) {
                recoverPairedSave(context, target);
                recoverPairedSave(context, alternate);
                // The primary object path is used when it exists; otherwise the alternate is used.
                File selected = target.isFile() ? target : alternate;
                // With no object, or when hasSiblingConflict reports another preview tied to it,
                // only the preview is deleted and the object is kept.
                if (!selected.isFile()
                        || hasSiblingConflict(previewPath, selected)) {
                    return previewDeleteAction.delete();
                }
                // The journal is durable before the preview is deleted, so if the process stops
                // once the preview is gone, recoverDeleteJournal can finish removing the object.
                File journal = writeDeleteJournal(selected, previewPath, previewUri);
                // If the action declines, nothing has changed, so the journal is simply cleared.
                if (!previewDeleteAction.delete()) {
                    clearDeleteJournal(journal);
                    return false;
                }
                File stagedObject = getDeletePendingFile(selected);
                if (!selected.renameTo(stagedObject)) {
                    throw new IOException("Unable to stage editable-work deletion");
                }
                syncDirectory(selected.getParentFile());
                finishDeletePending(context, stagedObject);
                // The deletion is already complete here. A journal that cannot be cleared is only
                // logged; a later recovery finds preview and object gone and just clears it.
                try {
                    clearDeleteJournal(journal);
                } catch (IOException error) {
                    logWarning("Unable to clear completed editable-work deletion", error);
                }
                return true;
            }
        }
    }

    private static void finishDeletePending(Context context, File stagedTarget)
            throws IOException {
        // Files without the suffix are ignored. The lock is on the original target name and is
        // re-entered when the caller already holds it.
        if (!stagedTarget.getName().endsWith(".delete-pending")) {
            return;
        }
        File target = stripDeletePending(stagedTarget);
        synchronized (getLock(target)) {
            // Layers are read from the staged object before it is deleted, since they are listed
            // in that file.
            deleteObsoleteLayers(context, readLayerFiles(stagedTarget), target);
            if (stagedTarget.exists() && !stagedTarget.delete()) {
                throw new IOException("Unable to finalize editable-work deletion");
            }
            syncDirectory(target.getParentFile());
        }
    }

    /**
     * Maps a file's folder to a MediaStore RELATIVE_PATH. Example: external root
     * /storage/emulated/0 and parent /storage/emulated/0/Pictures/Paint give "Pictures/Paint"; a
     * parent outside that root, no parent, or the root itself falls back to the Pictures
     * directory.
     */
    private static String getRelativePath(File target) {
        File parent = target.getParentFile();
        if (parent == null) {
            return Environment.DIRECTORY_PICTURES;
        }
        String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        String parentPath = parent.getAbsolutePath();
        if (!parentPath.startsWith(externalRoot)) {
            return Environment.DIRECTORY_PICTURES;
        }
        String relativePath = parentPath.substring(externalRoot.length());
        while (relativePath.startsWith(File.separator)) {
            relativePath = relativePath.substring(1);
        }
        return relativePath.length() == 0
                ? Environment.DIRECTORY_PICTURES : relativePath;
    }

    // True when another preview with the same stem still owns a usable object.
    private static boolean hasSiblingConflict(String previewPath, File selected)
            throws IOException {
        // Returns false for a preview with no extension or with its only dot at index 0, and when
        // selected already has the work-file name derived from this preview. Otherwise each other
        // file in the preview's folder with the same stem is checked; if the folder cannot be
        // listed the result is true and the object is kept.
        File preview = new File(previewPath).getCanonicalFile();
        String previewName = preview.getName();
        int previewDot = previewName.lastIndexOf('.');
        if (previewDot <= 0) {
            return false;
        }
        String selectedName = BaseAppUtils.toWorkFileName(previewName);
        if (selected.getName().equals(selectedName)) {
            return false;
        }
        String previewStem = previewName.substring(0, previewDot);
        File[] original = preview.getParentFile() == null
                ? null : preview.getParentFile().listFiles();
        if (original == null) {
            return true;
        }
        for (File item : original) {
            if (!item.isFile() || item.getCanonicalFile().equals(preview)) {
                continue;
            }
            String itemName = item.getName();
            int itemDot = itemName.lastIndexOf('.');
            // Example: preview "a.png" and sibling "a.jpg" share stem "a"; if the sibling's work
            // file in selected's folder is absent or has any in-flight sidecar, this counts as a
            // conflict.
            if (itemDot > 0 && previewStem.equals(itemName.substring(0, itemDot))
                    && !isOrphanFile(new File(selected.getParentFile(),
                    BaseAppUtils.toWorkFileName(itemName)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the file exists and none of the journal, tmp, bak, delete-journal or
     * delete-pending sidecars exists beside it.
     */
    private static boolean isOrphanFile(File file) {
        File parent = file.getParentFile();
        if (!file.isFile() || parent == null) {
            return false;
        }
        String name = file.getName();
        return !new File(parent, name + ".pair-journal").exists()
                && !new File(parent, name + ".tmp").exists()
                && !new File(parent, name + ".bak").exists()
                && !new File(parent, name + ".delete-journal").exists()
                && !new File(parent, name + ".delete-pending").exists();
    }

    /**
     * Reads object.oldLayer.0 up to object.oldLayer.(count-1). A missing, zero, negative or
     * non-numeric count yields an empty list, and empty entries are skipped.
     */
    private static List<File> readOldLayers(Properties properties) {
        ArrayList<File> result = new ArrayList<>();
        try {
            int count = Integer.parseInt(
                    properties.getProperty("object.oldLayer.count", "0"));
            for (int index = 0; index < count; index++) {
                String path = properties.getProperty("object.oldLayer." + index);
                if (!TextUtils.isEmpty(path)) {
                    result.add(new File(path));
                }
            }
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    /**
     * Matches names such as "<target>.image-<uuid>.tmp" or ".bak", as created by
     * createPendingWrite.
     */
    private static boolean isStagedImageFile(File target, File item) {
        return item.isFile()
                && item.getName().startsWith(target.getName() + ".image-")
                && (item.getName().endsWith(".tmp") || item.getName().endsWith(".bak"));
    }

    /**
     * Builds the transaction folder prefix from the SHA-256 of the canonical path: "work_txn_",
     * then the first 12 digest bytes as 24 lowercase hex digits, then "_", 34 characters in all.
     * The same canonical path always gives the same prefix, so deleteObsoleteLayers recognises an
     * object's folders across runs.
     */
    private static String getTransactionPrefix(File target) throws IOException {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256")
                    .digest(target.getCanonicalPath().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 is unavailable", error);
        }
        StringBuilder result = new StringBuilder("work_txn_");
        for (int index = 0; index < 12; index++) {
            result.append(String.format(Locale.US, "%02x",
                    digest[index] & 0xff));
        }
        return result.append('_').toString();
    }

    /**
     * Uses the same runtime check as syncDirectory, so the Log call is made only on the Android
     * runtime.
     */
    private static void logWarning(String message, IOException error) {
        if ("Android Runtime".equals(System.getProperty("java.runtime.name"))) {
            Log.w("ImageExportWriter", message, error);
        }
    }

    /**
     * Example: "w1.obj.delete-journal" maps back to "w1.obj" in the same folder; a name without
     * the suffix is returned unchanged.
     */
    private static File stripDeleteJournal(File journal) {
        String name = journal.getName();
        return new File(journal.getParentFile(), name.endsWith(".delete-journal")
                ? name.substring(0, name.length() - ".delete-journal".length()) : name);
    }

    /**
     * Same mapping for the .pair-journal suffix.
     */
    private static File stripPairJournal(File journal) {
        String name = journal.getName();
        return new File(journal.getParentFile(), name.endsWith(".pair-journal")
                ? name.substring(0, name.length() - ".pair-journal".length()) : name);
    }

    /**
     * Same mapping for the .delete-pending suffix.
     */
    private static File stripDeletePending(File pending) {
        String name = pending.getName();
        return new File(pending.getParentFile(), name.endsWith(".delete-pending")
                ? name.substring(0, name.length() - ".delete-pending".length()) : name);
    }

    /**
     * One staged image save. Expected order: createPendingWrite, optionally writeToJournal into a
     * pair journal, then publish and finish, or rollback on failure. finished turns finish and
     * rollback into no-ops once either has run, and committed keeps publish from running twice.
     */
    public static final class PendingWrite {
        private final Context context;
        private final boolean media;
        private final File target;
        private final File staging;
        private final File backup;
        private final boolean originalExisted;
        private final String transactionId;
        private Uri uri;
        private boolean committed;
        private boolean finished;

        private PendingWrite(Context context, boolean media, File target, File staging,
                             File backup, Uri uri, String transactionId) {
            this.context = context;
            this.media = media;
            this.target = target;
            this.staging = staging;
            this.backup = backup;
            this.uri = uri;
            // Captured before publish can move anything, so the journal records whether an image
            // existed before this save.
            this.originalExisted = target.exists();
            this.transactionId = transactionId;
        }

        /**
         * Writes the image.* keys that applyPairJournal reads; staging and backup paths appear
         * only in file mode, and the URI only when one exists.
         */
        public void writeToJournal(Properties properties) {
            properties.setProperty("image.media", Boolean.toString(media));
            properties.setProperty("image.original", Boolean.toString(originalExisted));
            properties.setProperty("image.target", target.getAbsolutePath());
            if (staging != null) {
                properties.setProperty("image.staging", staging.getAbsolutePath());
                properties.setProperty("image.backup", backup.getAbsolutePath());
            }
            if (uri != null) {
                properties.setProperty("image.uri", uri.toString());
            }
            properties.setProperty("image.transaction", transactionId);
        }

        public void publish() throws IOException {
            if (finished || committed) {
                return;
            }
            // Media publish clears IS_PENDING so the row becomes visible; an update that touches
            // no row counts as failure.
            if (media) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                if (uri == null || context.getContentResolver()
                        .update(uri, values, null, null) <= 0) {
                    throw new IOException("Unable to publish staged MediaStore image");
                }
                committed = true;
                return;
            }
            // File publish clears any old backup, moves the current image to the backup name, then
            // renames staging into place. If that last rename fails, the backup is moved back so
            // the target name again holds the old image.
            if (backup.exists() && !backup.delete()) {
                throw new IOException("Unable to clear image backup");
            }
            if (target.exists() && !target.renameTo(backup)) {
                throw new IOException("Unable to back up existing image");
            }
            if (!staging.renameTo(target)) {
                if (backup.exists()) {
                    backup.renameTo(target);
                }
                throw new IOException("Unable to commit staged image");
            }
            // committed is set before the folder sync, so if the sync throws, rollback knows the
            // target holds the new image and deletes it.
            committed = true;
            syncDirectory(target.getAbsoluteFile().getParentFile());
        }

        public void finish() throws IOException {
            if (finished) {
                return;
            }
            // Deleting the backup is the point after which the old file image can no longer be
            // restored.
            if (!media && backup.exists() && !backup.delete()) {
                throw new IOException("Unable to finalize image backup");
            }
            if (!media) {
                syncDirectory(target.getAbsoluteFile().getParentFile());
            }
            // Releases the save id; in the normal order a media row has been published by publish
            // before this.
            activeSaveIds.remove(transactionId);
            finished = true;
        }

        /**
         * Media rollback deletes the row whether or not it was published. File rollback deletes
         * the new image only if publish renamed it in, restores the backup, and deletes leftover
         * staging.
         */
        public void rollback() throws IOException {
            if (finished) {
                return;
            }
            if (media) {
                if (uri != null) {
                    try {
                        context.getContentResolver().delete(uri, null, null);
                    } catch (RuntimeException error) {
                        throw new IOException("Unable to roll back MediaStore image", error);
                    }
                }
            } else {
                if (committed && target.exists() && !target.delete()) {
                    throw new IOException("Unable to remove committed image during rollback");
                }
                if (backup.exists() && !backup.renameTo(target)) {
                    throw new IOException("Unable to restore image backup");
                }
                if (staging.exists() && !staging.delete()) {
                    throw new IOException("Unable to remove staged image during rollback");
                }
                syncDirectory(target.getAbsoluteFile().getParentFile());
            }
            activeSaveIds.remove(transactionId);
            finished = true;
        }

    }
}
