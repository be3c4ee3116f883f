/*
 * Deletes PNG files in the app's CacheImg directory that are older than one day and that no saved
 * drawing object refers to. It first walks the drafts, obj and base directories, deserializing
 * each .obj, .obj.bak and .obj.tmp file and gathering canonical image paths from LayerInfo and
 * DrawInfo objects, and only then scans the image folder. If a directory or a committed object
 * file cannot be read, nothing is deleted, so an image whose reference went unread is never
 * removed.
 */
package cn.vellelor.edu.paint.utils;

import android.util.Log;

import cn.vellelor.edu.paint.bean.DrawInfo;
import cn.vellelor.edu.paint.bean.ExtendDrawInfo;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.welrara.baselib.utils.BaseAppUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.xutils.x;

public final class DrawHistoryCacheCleaner {
    private static final String TAG = "DrawHistoryCache";
    /**
     * Images modified within the last day are kept even when nothing refers to them.
     */
    private static final long MAX_AGE_MS = TimeUnit.DAYS.toMillis(1);

    private DrawHistoryCacheCleaner() {
    }

    public static void cleanOrphanHistoryImages() {
        File imageDir = new File(x.app().getFilesDir(), "CacheImg");
        int deleted = deleteOrphanImages(imageDir, Arrays.asList(
                        BaseAppUtils.getDraftsDir(),
                        BaseAppUtils.getObjDir(),
                        BaseAppUtils.getBaseDir()),
                System.currentTimeMillis() - MAX_AGE_MS);
        if (deleted > 0) {
            Log.i(TAG, "Deleted orphan history images: " + deleted);
        }
    }

    /**
     * Returns the number of files actually deleted. A null or missing image directory, an
     * unreadable saved object or an unlistable image directory all return 0 before anything is
     * removed.
     */
    static int deleteOrphanImages(File imageDir, List<File> savedObjects, long cutoffTimeMillis) {
        if (imageDir == null || !imageDir.isDirectory()) {
            return 0;
        }

        Set<String> referencedPaths = new HashSet<>();
        if (savedObjects != null) {
            for (File savedObject : savedObjects) {
                if (!collectReferencedPaths(savedObject, referencedPaths)) {
                    Log.w(TAG, "Skip history cleanup because a saved object could not be read");
                    return 0;
                }
            }
        }

        File[] files = imageDir.listFiles();
        if (files == null) {
            return 0;
        }

        int deleted = 0;
        for (File file : files) {
            if (file == null
                    || !file.isFile()
                    || !file.getName().endsWith(".png")
                    || file.lastModified() > cutoffTimeMillis) {
                continue;
            }
            // Both sides use canonical paths, so a reference written through a symlink or with
            // relative segments still matches the image; an image whose path cannot be
            // canonicalized is kept.
            String canonicalPath = canonicalPathOf(file);
            if (canonicalPath == null || referencedPaths.contains(canonicalPath)) {
                continue;
            }
            if (file.delete()) {
                deleted++;
            } else {
                Log.w(TAG, "Unable to delete orphan history image: " + file);
            }
        }
        return deleted;
    }

    private static boolean collectReferencedPaths(File objectFile, Set<String> referencedPaths) {
        if (objectFile == null || !objectFile.exists()) {
            // A missing object counts as readable with no references; an unlistable directory does not.
            return true;
        }
        if (objectFile.isDirectory()) {
            File[] children = objectFile.listFiles();
            if (children == null) {
                return false;
            }
            for (File child : children) {
                if (!collectReferencedPaths(child, referencedPaths)) {
                    return false;
                }
            }
            return true;
        }

        String fileName = objectFile.getName();
        // Files with any other name hold no references and are skipped.
        boolean committedObjectFile = fileName.endsWith(".obj") || fileName.endsWith(".obj.bak");
        boolean temporaryObjectFile = fileName.endsWith(".obj.tmp");
        if (!committedObjectFile && !temporaryObjectFile) {
            return true;
        }
        // A failed temporary file does not abort the cleanup, and any paths it yielded before
        // failing still protect their images.
        return collectFromObjectFile(objectFile, referencedPaths) || temporaryObjectFile;
    }

    private static boolean collectFromObjectFile(File objectFile, Set<String> referencedPaths) {
        // A file holding no objects at all counts as unreadable.
        boolean readAnyObject = false;
        try (FileInputStream input = new FileInputStream(objectFile);
             ObjectInputStream inputStream = new ObjectInputStream(input)) {
            while (true) {
                // Reads top-level objects until end of stream; only LayerInfo and DrawInfo objects
                // add paths, and anything else is passed over.
                Object object = inputStream.readObject();
                readAnyObject = true;
                if (object instanceof LayerInfo) {
                    LayerInfo layerInfo = (LayerInfo) object;
                    // A layer protects its own image, its recovery baseline and the images of
                    // entries in its saved, cancelled and full-image lists.
                    addPath(layerInfo.getLayerPath(), referencedPaths);
                    addPath(layerInfo.getRecoveryBaselinePath(), referencedPaths);
                    collectDrawInfos(layerInfo.getSaveDrawInfos(), referencedPaths);
                    collectDrawInfos(layerInfo.getCancelDrawInfos(), referencedPaths);
                    collectDrawInfos(layerInfo.getFullImageDrawInfos(), referencedPaths);
                } else if (object instanceof DrawInfo) {
                    collectImagePaths((DrawInfo) object, referencedPaths);
                }
            }
        } catch (EOFException ignored) {
            // End of stream is the normal exit from the read loop.
            return readAnyObject;
        } catch (Exception exception) {
            Log.w(TAG, "Unable to inspect saved object: " + objectFile, exception);
            // Any other failure, such as corrupt data or a class that no longer matches, marks the
            // file as unreadable.
            return false;
        }
    }

    private static void collectDrawInfos(List<DrawInfo> drawInfos, Set<String> referencedPaths) {
        if (drawInfos == null) {
            return;
        }
        for (DrawInfo drawInfo : drawInfos) {
            collectImagePaths(drawInfo, referencedPaths);
        }
    }

    private static void collectImagePaths(DrawInfo drawInfo, Set<String> referencedPaths) {
        if (drawInfo == null) {
            return;
        }
        ExtendDrawInfo extendDrawInfo = drawInfo.getExtendDrawInfo();
        if (extendDrawInfo != null) {
            addPath(extendDrawInfo.getImgPath(), referencedPaths);
        }
    }

    private static void addPath(String path, Set<String> referencedPaths) {
        // Null or empty paths add nothing to the set.
        if (path == null || path.isEmpty()) {
            return;
        }
        String canonicalPath = canonicalPathOf(new File(path));
        if (canonicalPath != null) {
            referencedPaths.add(canonicalPath);
        }
    }

    private static String canonicalPathOf(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException exception) {
            Log.w(TAG, "Unable to canonicalize path: " + file, exception);
            return null;
        }
    }
}
