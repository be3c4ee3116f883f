/*
 * Appends log lines straight into a memory-mapped file whose length header tells where content
 * ends. On the first print the file for the current day and index is opened, old files are pruned
 * and a marker line is written; each later print appends one line, growing the mapping as needed.
 * When a line would push the content past mMaxSize, the next numbered file is opened, its own
 * header sets the write position, and a marker follows the line there. The day directory is chosen
 * only when a file is opened, so writing stays in it until the next rotation.
 */
package com.mi.milink.log.printer;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 使用 MMAP 进行高性能的文件写入
 *
 * 文件开头 4 字节记录已写入的内容长度，之后为日志内容
 */
@Deprecated
public class FilePrinter implements Printer {
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final String CHAR_SEPARATOR = "--------------------";
    private static final String FILE_NAME_PREFIX = "milink_log_";
    private static final String FILE_SUFFIX = ".log";

    private final String mFilePath;
    private final int mMaxSize;
    private final FileEncoder mEncoder;
    private final int mMaxKeepDays;
    private final String mFileNamePrefix;

    /**
     * Starts at 0 for each instance and only grows, through rotation or by skipping files that are
     * already full.
     */
    private final AtomicInteger mCurrentIndexAtomic = new AtomicInteger(0);
    /**
     * Includes the 4 header bytes, so it equals the file offset where the next line goes.
     */
    private int mDataEnd = 0; // 用于标记总共写入多少个字节
    /**
     * Replaced whenever the mapping grows or a file is opened; null after a failed map, in which
     * case lines are not stored.
     */
    private volatile MappedByteBuffer mBuffer;
    private volatile SimpleDateFormat mDayFormat;
    private volatile SimpleDateFormat mTimestampFormat;
    private volatile FileChannel mFileChannel;
    private volatile boolean mIsInit = false;// 用于标记是否初始化文件

    private FilePrinter(Builder builder) {
        mFilePath = builder.filePath;
        mMaxSize = builder.maxSize;
        mEncoder = builder.encoder;
        mMaxKeepDays = builder.maxKeepDays;
        if (TextUtils.isEmpty(builder.fileNamePrefix)) {
            mFileNamePrefix = FILE_NAME_PREFIX;
        } else {
            mFileNamePrefix = builder.fileNamePrefix;
        }
    }

    @NonNull
    public String getFilePath() {
        return mFilePath == null ? "" : mFilePath;
    }

    /**
     * Positions at or past capacity are ignored instead of raising an exception.
     */
    private void bufferPositionTo(int position) {
        if (mBuffer == null) {
            return;
        }
        if (mBuffer.capacity() > position) {
            ((Buffer) mBuffer).position(position);
        }
    }

    /**
     * Only grows the mapping. The old one is flushed with force() before a new aligned region is
     * mapped from offset 0; mapping READ_WRITE past the end extends the file, so its size on disk
     * follows the mapping, not the content. A fresh mapping starts at position 0, which is why
     * callers reposition afterwards.
     */
    private void checkBufferSize(int finalSize) {
        if (mBuffer == null) {
            return;
        }
        if (finalSize > mBuffer.capacity()) {
            // 申请新内存
            mBuffer.force();
            Utils.closeBuffer(mBuffer);
            long size = Utils.alignLength(finalSize);
            try {
                mBuffer = mFileChannel.map(FileChannel.MapMode.READ_WRITE, 0, size);
            } catch (Exception e) {
                mBuffer = null;
                e.printStackTrace();
            }
        }
    }

    /**
     * Holding the monitor makes init run once even if several threads print first at the same
     * time.
     */
    private synchronized boolean checkInitFile() {
        if (!mIsInit) {
            init();
            mIsInit = true;
            return true;
        }
        return false;
    }

    private File createFileByNumber(@NonNull Date now, int index) {
        String dayFormat = getDayFormat().format(now);
        return new File(mFilePath + dayFormat, mFileNamePrefix + index + FILE_SUFFIX);
    }

    /**
     * Maps more if the header claims more bytes than are mapped, then sets mDataEnd and places the
     * write position right after the existing content.
     */
    private void ensureInitSize(int size) {
        checkBufferSize(size);
        mDataEnd = size;
        bufferPositionTo(size);
    }

    /**
     * @return 返回是否有重新生成新的 buffer
     */
    private boolean ensureSize(int allocate) {
        // If content plus the new bytes would exceed mMaxSize, switches to the next numbered file
        // and returns true so the caller writes a marker into it. Either way it grows the mapping
        // as needed and positions at mDataEnd.
        int finalSize = mDataEnd + allocate;
        // Example: mDataEnd 104 and 30 new bytes give 134; with mMaxSize at least 134 the line
        // fits here, otherwise the next file is opened and the 30 bytes are measured against its
        // own mDataEnd.
        if (finalSize > mMaxSize) {
            // 当前文件已经写不下，重新写到一个新的文件
            Utils.closeBuffer(mBuffer);
            mBuffer = null;
            // initFile opens the next index; if it fails mBuffer stays null and the two calls
            // below return early.
            mCurrentIndexAtomic.incrementAndGet();
            try {
                initFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            checkBufferSize(mDataEnd + allocate);
            bufferPositionTo(mDataEnd);
            return true;
        } else {
            checkBufferSize(finalSize);
            bufferPositionTo(mDataEnd);
            return false;
        }
    }

    private synchronized SimpleDateFormat getDayFormat() {
        if (mDayFormat == null) {
            mDayFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault());
        }
        return mDayFormat;
    }

    private synchronized SimpleDateFormat getTimestampFormat() {
        if (mTimestampFormat == null) {
            mTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ", Locale.getDefault());
        }
        return mTimestampFormat;
    }

    /**
     * Walks forward from the current index past every file whose size on disk already reaches
     * mMaxSize; returns null when a file cannot be created.
     */
    private File getValidFile() {
        File targetFile = createFileByNumber(new Date(), mCurrentIndexAtomic.get());
        if (!Utils.createOrExistsFile(targetFile)) {
            return null;
        }

        if (targetFile.length() >= mMaxSize) {
            // 当前文件大小已经超过最大限制，使用下一份文件
            mCurrentIndexAtomic.incrementAndGet();
            targetFile = getValidFile();
        }
        return targetFile;
    }

    private synchronized void init() {
        mCurrentIndexAtomic.getAndAdd(0);
        try {
            initFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Pruning runs after the file is open, and its failures are ignored.
            Utils.deleteByDate(mFilePath, mMaxKeepDays);
        } catch (Exception ignored) {
        }

    }

    private synchronized void initFile() throws IOException {
        File targetFile = getValidFile();
        if (targetFile == null) {
            return;
        }

        // The previous mapping and channel are released before the new file is mapped.
        Utils.closeBuffer(mBuffer);

        if (mFileChannel != null) {
            mFileChannel.close();
        }
        RandomAccessFile raf = new RandomAccessFile(targetFile, "rw");
        mFileChannel = raf.getChannel();
        // The length is rounded by Utils.alignLength before mapping, so the mapping can be larger
        // than the file was.
        long size = raf.length();
        // 文件内存对齐
        size = Utils.alignLength(size);
        mBuffer = mFileChannel.map(FileChannel.MapMode.READ_WRITE, 0, size);
        if (mBuffer != null) {
            // Relative getInt reads the header at offset 0 and moves the position to 4. Example: a
            // header of 100 gives mDataEnd 104.
            int initSize = mBuffer.getInt();
            // 指向文件真实内容末尾
            ensureInitSize(initSize + 4); // +4 代表开头记录长度的 int
        }

    }

    /**
     * @return true if create another new file to write
     */
    private synchronized boolean writeLog(int logType, int pid, String threadName, String tag, String msg) {
        Date now = new Date();
        String timestamp = getTimestampFormat().format(now);
        String content = LINE_SEPARATOR
            + timestamp
            + "pid_"
            + pid
            + "/"
            + threadName
            + " "
            + getLogType(logType)
            + "/"
            + tag
            + ": "
            + msg;
        byte[] bytesToWrite = null;
        if (mEncoder != null) {
            bytesToWrite = mEncoder.encode(content);
        } else {
            bytesToWrite = content.getBytes(StandardCharsets.UTF_8);
        }

        boolean retCreateAnotherFile = false;

        // mDataEnd advances even when mBuffer is null and nothing was written.
        if (bytesToWrite != null) {
            retCreateAnotherFile = ensureSize(bytesToWrite.length);

            if (mBuffer != null) {
                // Absolute getInt and putInt touch the header without moving the write position
                // set by ensureSize. Example: header 100 and 30 bytes give 130, and the bytes land
                // at offsets 104 to 133.
                int curSize = mBuffer.getInt(0);
                mBuffer.putInt(0, curSize + bytesToWrite.length);
                mBuffer.put(bytesToWrite);
            }

            // 记录累加所有写入的内容大小
            mDataEnd += bytesToWrite.length;
        }
        return retCreateAnotherFile;
    }

    @Override
    public void print(int logType, int pid, String threadName, String tag, String msg) {
        // The first marker precedes the first line of the freshly opened file; after a rotation
        // the line is already in the new file, so that file's marker comes right after it.
        if (checkInitFile()) {
            writeInitLog(); // 写入文件初始化标记
        }

        if (writeLog(logType, pid, threadName, tag, msg)) {
            writeInitLog(); // 写入文件初始化标记
        }
    }

    private String getLogType(int logType) {
        switch (logType) {
            case Log.DEBUG:
                return "D";
            case Log.VERBOSE:
                return "V";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
        }

        return "A";
    }

    /**
     * Uses -1 as the type, printed as A, and ignores writeLog's result, so a marker that itself
     * forces a rotation adds no second marker.
     */
    private synchronized void writeInitLog() {
        writeLog(
            -1,
            android.os.Process.myPid(),
            Thread.currentThread().getName(),
            "FilePrinter",
            CHAR_SEPARATOR + " FilePrinter init file or reopen file " + CHAR_SEPARATOR
        );
    }

    /**
     * maxSize and maxKeepDays stay 0 unless set; only the file name prefix gets a fallback.
     */
    public static class Builder {
        private final String filePath;
        private String fileNamePrefix;
        private int maxSize;
        private int maxKeepDays;
        private FileEncoder encoder;

        public Builder(String filePath) {
            this.filePath = filePath;
        }

        public FilePrinter build() {
            return new FilePrinter(this);
        }

        public Builder setEncoder(FileEncoder encoder) {
            this.encoder = encoder;
            return this;
        }

        public Builder setFileNamePrefix(String fileNamePrefix) {
            this.fileNamePrefix = fileNamePrefix;
            return this;
        }

        public Builder setMaxKeepDays(int maxKeepDays) {
            this.maxKeepDays = maxKeepDays;
            return this;
        }

        public Builder setMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }
    }

}
