/*
 * Base for printers that write rolling log files: print turns each message into one timestamped
 * line, encodes it with the optional FileEncoder or as UTF-8, and passes the bytes to the
 * subclass's onWrite. For choosing the target, createLogFile hands out files named prefix plus a
 * running index plus .log inside a directory built from the path and the current date, moving on
 * to the next index while a file is full. The index and the day are shared counters: each file
 * request advances the index, decrementFileIndex steps it back, and a change of day of year resets
 * it to 0 after pruning old files.
 */
package com.mi.milink.log.printer;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseFilePrinter implements Printer {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public static final String CHAR_SEPARATOR = "--------------------";
    public static final String FILE_NAME_PREFIX = "milink_log_";
    public static final String FILE_SUFFIX = ".log";
    public static final int DEFAULT_MAX_LOG_FILE_COUNT = 50;

    private final String mFilePath;
    private final int mMaxSize;
    private final FileEncoder mEncoder;
    private final int mMaxKeepDays;
    private final int mMaxLogFileCount;
    private final String mFileNamePrefix;
    /**
     * Set to today in the constructor, so the first request on the same day prunes nothing.
     */
    private final AtomicInteger mCurrentDay = new AtomicInteger(0);
    /**
     * Next index to hand out; createFileByDate advances it on every call, whether or not the file
     * is then used.
     */
    private final AtomicInteger mCurrentFileIndex = new AtomicInteger(0);
    private final SimpleDateFormat mDayFormat;
    private final SimpleDateFormat mTimestampFormat;

    public BaseFilePrinter(Builder<?> builder) {
        mFilePath = builder.filePath;
        if (TextUtils.isEmpty(builder.fileNamePrefix)) {
            mFileNamePrefix = FILE_NAME_PREFIX;
        } else {
            mFileNamePrefix = builder.fileNamePrefix;
        }

        mMaxSize = builder.maxSize;
        mEncoder = builder.encoder;
        mMaxKeepDays = builder.maxKeepDays;
        // Zero or negative counts fall back to DEFAULT_MAX_LOG_FILE_COUNT.
        if (builder.maxLogFileCount <= 0) {
            mMaxLogFileCount = DEFAULT_MAX_LOG_FILE_COUNT;
        } else {
            mMaxLogFileCount = builder.maxLogFileCount;
        }
        mDayFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault());
        mTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ", Locale.getDefault());
        mCurrentDay.getAndSet(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
    }

    @Nullable
    private File createFileByDate() {
        Date now = new Date();
        int currentDayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // day changed,delete old file and regain index
        if (currentDayOfYear != mCurrentDay.get()) {
            try {
                // Failures while pruning are ignored so a file for the new day is still produced.
                Utils.deleteByDate(mFilePath, mMaxKeepDays);
            } catch (Throwable ignored) {
            }
            // reset index and day value
            mCurrentDay.getAndSet(currentDayOfYear);
            mCurrentFileIndex.getAndSet(0);
        }

        int fileIndex = mCurrentFileIndex.getAndIncrement();
        // The check uses >, so indexes 0 through mMaxLogFileCount are accepted; with the default
        // of 50 that is 51 files per day.
        if (fileIndex > mMaxLogFileCount) {
            return null;
        }
        String dayFormat = mDayFormat.format(now);
        // The day string is appended to mFilePath with no separator added, giving one directory
        // per day.
        File file = new File(mFilePath + dayFormat, mFileNamePrefix + fileIndex + FILE_SUFFIX);
        return Utils.createOrExistsFile(file) ? file : null;
    }

    @Nullable
    public File createLogFile(int lengthToWrite) {
        File targetFile = createFileByDate();

        // A file counts as full once its size plus the pending bytes reaches mMaxSize. Example
        // with mMaxSize 1000: file 0 holding 990 bytes and 20 to write gives 1010, so index 1 is
        // tried and the counter ends at 2. Once the counter reaches mMaxLogFileCount the loop
        // stops and the last candidate is returned, even if null or full.
        while (targetFile == null || targetFile.length() + lengthToWrite >= mMaxSize) {
            if (mCurrentFileIndex.get() < mMaxLogFileCount) {
                targetFile = createFileByDate();
            } else {
                break;
            }
        }

        return targetFile;
    }

    /**
     * Lets a caller undo one advance so the next createLogFile call starts from the index just
     * handed out; it never goes below 0.
     */
    public void decrementFileIndex() {
        if (mCurrentFileIndex.get() > 0) {
            mCurrentFileIndex.decrementAndGet();
        }
    }

    @Override
    public void print(int logType, int pid, String threadName, String tag, String msg) {
        Date now = new Date();
        String timestamp = mTimestampFormat.format(now);
        // Each entry starts with the line separator, so it begins on a new line without a trailing
        // newline after the previous one.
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
        byte[] bytesToWrite;
        if (mEncoder != null) {
            bytesToWrite = mEncoder.encode(content);
        } else {
            bytesToWrite = content.getBytes(StandardCharsets.UTF_8);
        }

        // An encoder returning null or no bytes causes the entry to be skipped.
        if (bytesToWrite != null && bytesToWrite.length > 0) {
            onWrite(bytesToWrite);
        }
    }

    /**
     * Log.ASSERT and any other value, including -1, map to A.
     */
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

    @NonNull
    public String getFilePath() {
        return (mFilePath == null ? "" : mFilePath);
    }

    public int getMaxSize() {
        return mMaxSize;
    }

    public abstract void onWrite(@NonNull byte[] mBytesToWrite);

    /**
     * Self-typed so subclass builders keep their own type through the chained setters; unset
     * fields stay 0 or null, and the printer's constructor supplies defaults only for the prefix
     * and the file count.
     */
    public abstract static class Builder<T extends Builder<?>> {
        private final String filePath;
        private String fileNamePrefix;
        private int maxSize;
        private int maxKeepDays;
        private int maxLogFileCount;
        private FileEncoder encoder;

        public Builder(String filePath) {
            this.filePath = filePath;
        }

        public abstract BaseFilePrinter build();

        public T setEncoder(FileEncoder encoder) {
            this.encoder = encoder;
            return (T) this;
        }

        public T setFileNamePrefix(String fileNamePrefix) {
            this.fileNamePrefix = fileNamePrefix;
            return (T) this;
        }

        public T setMaxKeepDays(int maxKeepDays) {
            this.maxKeepDays = maxKeepDays;
            return (T) this;
        }

        public T setMaxLogFileCount(int maxLogFileCount) {
            this.maxLogFileCount = maxLogFileCount;
            return (T) this;
        }

        public T setMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return (T) this;
        }
    }
}
