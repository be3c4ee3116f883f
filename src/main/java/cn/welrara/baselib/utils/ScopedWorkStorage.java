/*
 * Bridges app image folders on shared storage to MediaStore for Android 10 and later, where such
 * files are reached through content URIs rather than paths. queryImages lists the rows whose
 * relative path matches a folder. listImageFiles and getLocalImageFile copy those rows into an
 * inner work directory through copyImageToFile, so callers get readable Files. saveDownloadedImage
 * inserts a downloaded file as a pending row, publishes it, then removes the app's older rows of
 * the same name.
 */
package cn.welrara.baselib.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.xutils.x;

public final class ScopedWorkStorage {
    /**
     * One MediaStore row: its content URI, its modification time in seconds, and the path it would
     * have inside the queried folder. That path is built from the display name, not read from
     * disk.
     */
    public static final class Image {
        public final Uri uri;
        public final File file;
        public final long dateModified;

        Image(Uri uri, File file, long dateModified) {
            this.uri = uri;
            this.file = file;
            this.dateModified = dateModified;
        }
    }

    /**
     * Copies in 32 KiB chunks and returns the byte total so callers can detect empty or short
     * copies. An interrupt on the current thread aborts the copy between chunks with
     * InterruptedIOException.
     */
    private static long copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        long size = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            output.write(buffer, 0, read);
            size += read;
        }
        return size;
    }

    // 把 MediaStore 中的图片复制到内部工作目录
    private static synchronized File copyImageToFile(Context context, Image image) throws IOException {
        // Synchronized on the class, so two threads never write the same inner target at once.
        // AtomicFile writes beside the target and replaces it only on finishWrite, so a failed
        // copy leaves any earlier target intact.
        File targetFile = new File(BaseAppUtils.getInnerWorkFilePath(image.file.getAbsolutePath()));
        File tempDirectory = targetFile.getParentFile();
        if (!tempDirectory.isDirectory() && !tempDirectory.mkdirs()) {
            throw new IOException("Unable to create inner work directory");
        }

        AtomicFile temp = new AtomicFile(targetFile);
        FileOutputStream output = null;
        try (InputStream input = context.getContentResolver().openInputStream(image.uri)) {
            if (input == null) throw new IOException("Unable to read saved image");
            output = temp.startWrite();
            // A zero-byte copy counts as failure, and the finally block discards the partial
            // write.
            if (copyStream(input, output) == 0) throw new IOException("Saved image is empty");
            temp.finishWrite(output);
            // Cleared so the finally block does not call failWrite on a committed file.
            output = null;
            return targetFile;
        } finally {
            if (output != null) temp.failWrite(output);
        }
    }

    /**
     * Rejects path separators so a display name cannot make new File(directory, name) leave the
     * folder. The suffix check uses Locale.ROOT, so "IMG.JPG" matches.
     */
    private static boolean isImageFileName(String name) {
        if (name == null || name.contains("/") || name.contains("\\")) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    }

    /**
     * The trailing slash means only paths beneath each directory match, not the directory itself
     * or a sibling such as base + "2".
     */
    private static boolean isInAppDirectory(File directory) {
        return directory.getAbsolutePath().startsWith(BaseAppUtils.getBaseDir().getAbsolutePath() + "/")
                || directory.getAbsolutePath().startsWith(BaseAppUtils.getPhotoCacheDir().getAbsolutePath() + "/");
    }

    /**
     * RELATIVE_PATH is matched with and without a trailing slash. Rows come newest first, and
     * columns are read by index 0, 1, 2, so reordering the projection breaks them.
     */
    public static List<Image> queryImages(Context context, File directory) throws IOException {
        List<Image> images = new ArrayList<>();
        String relativePath = getRelativePublicPath(directory);

        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_MODIFIED},
                MediaStore.Images.Media.RELATIVE_PATH + " = ? OR "
                        + MediaStore.Images.Media.RELATIVE_PATH + " = ?",
                new String[]{relativePath, relativePath + "/"},
                MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            // ContentResolver.query may return null.
            if (cursor == null) throw new IOException("Unable to query saved images");
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                if (!isImageFileName(name)) continue;
                images.add(new Image(ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)),
                        new File(directory, name), cursor.getLong(2)));
            }
        }
        return images;
    }

    // 写入新图片后再删除本应用之前保存的同名图片
    public static void saveDownloadedImage(Context context, File source, File target) throws IOException {
        // An invalid public path, a non-image name, or an empty or missing source (length() is 0
        // then) fails before MediaStore is changed.
        String relativePath = getRelativePublicPath(target.getParentFile());
        if (!isImageFileName(target.getName()) || source.length() == 0) {
            throw new IOException("Invalid downloaded image");
        }

        // Old rows are collected before the insert, so the new row is not among them. The owner
        // filter leaves other apps' files alone.
        List<Uri> obsolete = new ArrayList<>();
        try (Cursor existing = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                "(" + MediaStore.Images.Media.RELATIVE_PATH + " = ? OR "
                        + MediaStore.Images.Media.RELATIVE_PATH + " = ?) AND "
                        + MediaStore.Images.Media.DISPLAY_NAME + " = ? AND "
                        + MediaStore.Images.Media.OWNER_PACKAGE_NAME + " = ?",
                new String[]{relativePath, relativePath + "/", target.getName(),
                        context.getPackageName()}, null)) {
            if (existing == null) throw new IOException("Unable to query previous download");
            while (existing.moveToNext()) {
                obsolete.add(ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, existing.getLong(0)));
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, target.getName());
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath + "/");
        // A name not ending in .png passed isImageFileName as .jpg or .jpeg, so it gets
        // image/jpeg.
        values.put(MediaStore.Images.Media.MIME_TYPE, target.getName().toLowerCase(Locale.ROOT).endsWith(".png")
                ? "image/png" : "image/jpeg");
        // A pending row stays hidden from other apps while it is written.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IOException("Unable to create downloaded media");

        boolean published = false;
        try {
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = context.getContentResolver().openOutputStream(uri, "w")) {
                // Comparing the copied count with source.length() catches a short copy.
                if (output == null || copyStream(input, output) != source.length()) {
                    throw new IOException("Incomplete media download");
                }
            }
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            // Publishing clears IS_PENDING, and exactly one row must change.
            if (context.getContentResolver().update(uri, values, null, null) != 1) {
                throw new IOException("Unable to publish download");
            }
            // From here the new row is kept even if a later step throws.
            published = true;
            // Old duplicates are deleted only after the new image is visible, so an earlier
            // failure never leaves the folder without it. Delete results are not checked.
            for (Uri duplicate : obsolete) context.getContentResolver().delete(duplicate, null, null);
            values.clear();
            // The name is written again after the old rows are gone, since MediaStore may have
            // given the new row another name while they existed.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, target.getName());
            if (context.getContentResolver().update(uri, values, null, null) != 1) {
                throw new IOException("Unable to finalize download name");
            }
        } finally {
            // Any failure before publishing removes the pending row.
            if (!published) context.getContentResolver().delete(uri, null, null);
        }
    }

    // Android 10 及以上，公共工作目录中的图片需经 MediaStore 复制到内部目录后使用
    public static File getLocalImageFile(File imageFile) throws IOException {
        // On Android 9 and earlier, or for paths outside the base and photo cache directories, the
        // file is used as is.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || !isInAppDirectory(imageFile)) return imageFile;
        // The first row with a matching name is the newest because of the DESC order, and that row
        // is copied. null means MediaStore has no such image.
        for (Image image : queryImages(x.app(), imageFile.getParentFile())) {
            if (image.file.getName().equals(imageFile.getName())) return copyImageToFile(x.app(), image);
        }
        return null;
    }

    private static String getRelativePublicPath(File directory) throws IOException {
        // Example: with root /storage/emulated/0/, /storage/emulated/0/Pictures/App gives
        // Pictures/App. Paths outside the root or containing /../ are rejected.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        String absolutePath = directory.getAbsolutePath();
        if (!absolutePath.startsWith(root) || absolutePath.contains("/../")) {
            throw new IOException("Invalid public work directory");
        }
        return absolutePath.substring(root.length());
    }

    public static File[] listImageFiles(File imgFolder) throws IOException {
        // File.listFiles may return null here. Otherwise every returned File is an inner work
        // copy.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) return imgFolder.listFiles();
        List<File> files = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (Image image : queryImages(x.app(), imgFolder)) {
            // Because rows come newest first, the name set keeps only the newest row per name. All
            // copies run on the calling thread.
            if (names.add(image.file.getName())) files.add(copyImageToFile(x.app(), image));
        }
        return files.toArray(new File[0]);
    }

    /**
     * Private, since the class offers only static methods.
     */
    private ScopedWorkStorage() {
    }
}
