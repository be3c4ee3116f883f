/*
 * Merges one user's remote files from two prefixes into one map and sums their sizes into
 * usedBytes.
 */
package cn.welrara.baselib.service;

import java.util.HashMap;
import java.util.Map;

/**
 * The files of one user's storage area under both photo prefixes, and the bytes they use.
 */
final class StorageUsage {
    final long usedBytes;
    final Map<String, CloudStorageUploadSession.RemoteFile> files;

    private StorageUsage(long usedBytes, Map<String, CloudStorageUploadSession.RemoteFile> files) {
        this.usedBytes = usedBytes;
        this.files = files;
    }

    static StorageUsage load(String userId, CloudStorageUploadSession.Backend backend) throws Exception {
        Map<String, CloudStorageUploadSession.RemoteFile> files = new HashMap<>();
        // Both prefixes are listed in turn; a key returned by both listings is kept once, with the
        // second listing's entry.
        for (String prefix : new String[]{"user_photo_1/" + userId + "/", "user_photo/" + userId + "/"}) {
            Map<String, CloudStorageUploadSession.RemoteFile> listed = backend.listFiles(prefix);
            // A null listing counts as empty rather than failing the load.
            if (listed != null) {
                files.putAll(listed);
            }
        }
        long used = 0;
        for (CloudStorageUploadSession.RemoteFile file : files.values()) {
            // Plain long sum; e.g. files of 100 and 250 bytes give usedBytes 350, and no files
            // give 0.
            used += file.size;
        }
        return new StorageUsage(used, files);
    }
}
