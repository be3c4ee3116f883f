/*
 * File-system helpers: create a directory tree, delete a file or whole tree depth-first, list
 * every file path under a folder in sorted order, extract a zip beside itself, and copy a stream
 * while counting bytes. Failures stay quiet: missing inputs are skipped, unreadable folders add
 * nothing, and unzip reports errors as false.
 */
package cn.welrara.creative.flynormalutils.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    private FileUtils() {
    }

    public static void createDir(File dir) {
        if (dir != null && !dir.exists()) {
            // mkdirs also creates missing parents; its result is not checked.
            dir.mkdirs();
        }
    }

    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles gives null for a plain file, so the same method handles files and directories.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // Children are removed first because a directory must be empty to be deleted.
        file.delete();
    }

    /**
     * The paths of all files under the directory, its sub-directories included, sorted.
     */
    public static List<String> listFilePaths(String dirPath) {
        List<String> paths = new ArrayList<>();
        collectFiles(new File(dirPath), paths);
        // Sorting is by full path string, so the order is lexicographic, not by folder depth.
        Collections.sort(paths);
        return paths;
    }

    private static void collectFiles(File dir, List<String> paths) {
        File[] files = dir.listFiles();
        // null when dir is not a directory or cannot be read; that folder then adds nothing.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectFiles(file, paths);
            } else {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    /**
     * Extracts the zip into the folder that holds it. Entries that would leave that folder are
     * refused.
     */
    public static boolean unzip(String zipPath) {
        File zipFile = new File(zipPath);
        File targetDir = zipFile.getParentFile();
        // A path that is not an existing file, or has no parent folder, is refused before opening.
        if (!zipFile.isFile() || targetDir == null) {
            return false;
        }
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            // The trailing separator keeps a sibling such as /a/bc from matching the prefix /a/b.
            String targetPath = targetDir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(targetDir, entry.getName());
                // Canonical form resolves .. and links, so an entry like ../x lands outside and
                // ends the whole extraction with false; files already written stay in place.
                if (!out.getCanonicalPath().startsWith(targetPath)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    createDir(out);
                    continue;
                }
                // File entries may come before their folder entries, so parents are created here
                // too.
                createDir(out.getParentFile());
                try (OutputStream os = new FileOutputStream(out)) {
                    int count;
                    // in.read stops at the end of the current entry, so each output file gets only
                    // its own bytes.
                    while ((count = in.read(buffer)) != -1) {
                        os.write(buffer, 0, count);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the total bytes copied; neither stream is closed here.
     */
    static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            total += count;
        }
        return total;
    }
}
