// Stand-in for com.huawei.agconnect.cloud.storage.core.StorageReference (AppGallery Connect cloud storage, not served): upload copies the file into the
// local bucket folder (custom metadata beside it in a .metadata tree), download copies it back, delete deletes,
// listAll lists the files directly under a folder path.
package com.huawei.agconnect.cloud.storage.core;

import com.huawei.hmf.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StorageReference {
    private static final String METADATA_DIR = ".metadata";

    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path.startsWith("/") ? path.substring(1) : path;
    }

    private File file() {
        return new File(root, path);
    }

    private File metadataFile() {
        return new File(new File(root, METADATA_DIR), path + ".properties");
    }

    public String getName() {
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int slash = trimmed.lastIndexOf('/');
        return slash < 0 ? trimmed : trimmed.substring(slash + 1);
    }

    /**
     * Only plain files are reported and subfolders are dropped, whereas the SDK's list result also
     * names the folders under the path.
     */
    public Task<ListResult> listAll() {
        Task<ListResult> task = new Task<>();
        List<StorageReference> files = new ArrayList<>();
        File[] children = file().listFiles();
        if (children != null) {
            Arrays.sort(children);
            String prefix = path.isEmpty() || path.endsWith("/") ? path : path + "/";
            for (File child : children) {
                if (child.isFile()) {
                    files.add(new StorageReference(root, prefix + child.getName()));
                }
            }
        }
        task.setResult(new ListResult(files));
        return task;
    }

    public Task<FileMetadata> getFileMetadata() {
        Task<FileMetadata> task = new Task<>();
        if (!file().isFile()) {
            task.setException(new IOException("object not found: " + path));
            return task;
        }
        Properties properties = new Properties();
        File meta = metadataFile();
        if (meta.isFile()) {
            try (InputStream in = new FileInputStream(meta)) {
                properties.load(in);
            } catch (IOException e) {
                task.setException(e);
                return task;
            }
        }
        Map<String, String> custom = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            custom.put(name, properties.getProperty(name));
        }
        FileMetadata metadata = new FileMetadata();
        metadata.setCustomMetadata(custom);
        metadata.setSize(file().length());
        task.setResult(metadata);
        return task;
    }

    /**
     * Copies the file and returns a task that has already finished, unlike the cloud storage SDK,
     * whose upload runs in the background and completes later.
     */
    public UploadTask putFile(File source, FileMetadata metadata) {
        UploadTask task = new UploadTask();
        try {
            copy(source, file());
            Properties properties = new Properties();
            if (metadata != null) {
                properties.putAll(metadata.getCustomMetadata());
            }
            File meta = metadataFile();
            meta.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(meta)) {
                properties.store(out, null);
            }
            task.setResult(task.new UploadResult());
        } catch (IOException e) {
            task.setException(e);
        }
        return task;
    }

    /**
     * Likewise finishes the copy before returning, where the SDK's download task completes
     * asynchronously.
     */
    public DownloadTask getFile(File destination) {
        DownloadTask task = new DownloadTask();
        try {
            if (!file().isFile()) {
                throw new IOException("object not found: " + path);
            }
            copy(file(), destination);
            task.setResult(task.new DownloadResult());
        } catch (IOException e) {
            task.setException(e);
        }
        return task;
    }

    public Task<Void> delete() {
        Task<Void> task = new Task<>();
        File target = file();
        if (!target.isFile()) {
            task.setException(new IOException("object not found: " + path));
            return task;
        }
        if (!target.delete()) {
            task.setException(new IOException("cannot delete " + path));
            return task;
        }
        metadataFile().delete();
        task.setResult(null);
        return task;
    }

    private static void copy(File from, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
