/*
 * Uploads a local file to a per-user remote storage area while keeping the user's total usage
 * within a fixed quota. The first upload loads an index of remote files and the bytes used, then
 * reuses that cached index. Each upload copies the source into a temporary file, hashing it and
 * checking the quota as bytes arrive, and skips sending when the remote size and MD5 already
 * match. Once the session stops, because the thread is interrupted or the backend is inactive, it
 * stays stopped.
 */
package cn.welrara.baselib.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.CancellationException;

public final class CloudStorageUploadSession {
    /**
     * 200 MiB, that is 209,715,200 bytes, shared by all of the user's remote files.
     */
    public static final long QUOTA_BYTES = 200L * 1024 * 1024;

    public interface Backend {
        boolean isActive();
        Map<String, RemoteFile> listFiles(String prefix) throws Exception;
        void uploadFile(String path, File sourceFile, String md5) throws Exception;
        void linkFile(String path, String accessPath, String md5) throws Exception;
    }

    public static final class RemoteFile {
        public final long size;
        public final String md5;

        public RemoteFile(long size, String md5) {
            this.size = size;
            this.md5 = md5;
        }
    }

    public enum Result {
        SUCCESS,
        QUOTA_EXCEEDED,
        USAGE_UNAVAILABLE,
        UPLOAD_FAILED,
        STOPPED
    }

    private final String userId;
    private final Backend backend;
    private final File cacheDir;
    private boolean unavailable;
    private long quotaUsed;
    /**
     * Null until the first successful load, and set back to null after a failed send so the next
     * upload reloads both it and the quota used.
     */
    private Map<String, RemoteFile> remoteFiles;
    /**
     * Volatile so that a write from one thread is seen by others; it is only ever set to true.
     */
    private volatile boolean stopped;
    private boolean quotaNotified;

    public CloudStorageUploadSession(String userId, Backend backend, File cacheDir) {
        this.userId = userId;
        this.backend = backend;
        this.cacheDir = cacheDir;
    }

    /**
     * Accepts only paths under user_photo_1/<id>/ or user_photo/<id>/ for a non-empty
     * lowercase-hex id, and rejects dot segments, backslashes and a trailing slash:
     * "user_photo/ab12/x.jpg" passes, while "user_photo/ab12/../x" fails.
     */
    private boolean isOwnedPath(String remotePath) {
        return userId != null
                && userId.matches("[0-9a-f]+")
                && remotePath != null
                && (remotePath.startsWith("user_photo_1/" + userId + "/")
                || remotePath.startsWith("user_photo/" + userId + "/"))
                && !remotePath.contains("/../")
                && !remotePath.contains("/./")
                && !remotePath.endsWith("/..")
                && !remotePath.endsWith("/.")
                && !remotePath.contains("\\")
                && !remotePath.endsWith("/");
    }

    /**
     * A failed load marks the index unavailable for the rest of the session, and a
     * CancellationException also stops the session.
     */
    private boolean loadIndex() {
        if (unavailable) return false;
        if (remoteFiles != null) return shouldContinue();
        try {
            StorageUsage usage = StorageUsage.load(userId, backend);
            if (!shouldContinue()) return false;
            quotaUsed = usage.usedBytes;
            remoteFiles = usage.files;
            return true;
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            unavailable = true;
            if (e instanceof CancellationException) stopped = true;
            return false;
        }
    }

    /**
     * Reaching the stopped state latches it, so a backend that later becomes active again does not
     * resume the session.
     */
    public boolean shouldContinue() {
        if (Thread.currentThread().isInterrupted() || !backend.isActive()) stopped = true;
        return !stopped;
    }

    /**
     * Returns true at most once per session, and only for QUOTA_EXCEEDED while the session is
     * still running.
     */
    public boolean consumeQuotaRetry(Result result) {
        if (result != Result.QUOTA_EXCEEDED || quotaNotified || !shouldContinue()) return false;
        quotaNotified = true;
        return true;
    }

    public Result upload(String remotePath, File sourceFile) {
        if (!shouldContinue()) return Result.STOPPED;
        if (!isOwnedPath(remotePath) || sourceFile == null || !sourceFile.isFile()) return Result.UPLOAD_FAILED;
        // Reports STOPPED rather than USAGE_UNAVAILABLE when the load failed because the session
        // stopped.
        if (!loadIndex()) return shouldContinue() ? Result.USAGE_UNAVAILABLE : Result.STOPPED;

        File tmp = null;
        try {
            RemoteFile old = remoteFiles.get(remotePath);
            long oldSize = old == null ? 0 : old.size;
            // This early check uses the reported length, and the loop repeats it against the bytes
            // actually read.
            if (!isWithinQuota(quotaUsed, oldSize, sourceFile.length(), old != null)) {
                return Result.QUOTA_EXCEEDED;
            }

            // Sending and hashing the same copied bytes means the MD5 matches exactly what is
            // uploaded; the copy is deleted in the finally block.
            tmp = File.createTempFile("cloud-upload-", ".tmp", cacheDir);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            long size = 0;
            try (FileInputStream in = new FileInputStream(sourceFile);
                 FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                long unchecked = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        return Result.STOPPED;
                    }
                    // Re-check the session state after every mebibyte copied.
                    if (size - unchecked >= 1024 * 1024) {
                        if (!shouldContinue()) {
                            return Result.STOPPED;
                        }
                        unchecked = size;
                    }
                    // Guards the running total against long overflow before adding the chunk.
                    if (size > Long.MAX_VALUE - count) return Result.QUOTA_EXCEEDED;
                    size += count;
                    if (!isWithinQuota(quotaUsed, oldSize, size, old != null)) {
                        return Result.QUOTA_EXCEEDED;
                    }
                    out.write(buffer, 0, count);
                    digest.update(buffer, 0, count);
                }
            }

            // %032x pads to 32 hex digits, restoring leading zeros that the BigInteger value
            // drops.
            String md5 = String.format("%032x", new BigInteger(1, digest.digest()));
            if (!shouldContinue()) return Result.STOPPED;
            if (old == null || old.size != size || !md5.equals(old.md5)) {
                try {
                    backend.uploadFile(remotePath, tmp, md5);
                } catch (Exception e) {
                    // Drop the cached index so it is loaded again.
                    remoteFiles = null;
                    if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                    return shouldContinue() ? Result.UPLOAD_FAILED : Result.STOPPED;
                }
                // Replaces the old size with the new one: used 100, old 10, new 30 gives 120.
                quotaUsed = quotaUsed - oldSize + size;
                remoteFiles.put(remotePath, new RemoteFile(size, md5));
            }
            if (!shouldContinue()) return Result.STOPPED;
            try {
                // Failures while linking are ignored, and the upload still reports SUCCESS.
                backend.linkFile(remotePath, sourceFile.getPath(), md5);
            } catch (Exception ignored) {
            }
            return Result.SUCCESS;
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return shouldContinue() ? Result.UPLOAD_FAILED : Result.STOPPED;
        } finally {
            if (tmp != null) tmp.delete();
        }
    }

    /**
     * Here quota is the bytes already used. With 150 MiB used and an old file of 10 MiB, a size up
     * to 200 − (150 − 10) = 60 MiB fits. When usage is already over the limit, only an overwrite
     * that is no larger than the old file is allowed. Negative values, or an old size above the
     * used total, always fail.
     */
    public static boolean isWithinQuota(long quota, long old, long size, boolean overwrite) {
        if (quota < 0 || old < 0 || size < 0 || old > quota) return false;
        if (quota > QUOTA_BYTES) return overwrite && size <= old;
        return size <= QUOTA_BYTES - (quota - old);
    }
}
