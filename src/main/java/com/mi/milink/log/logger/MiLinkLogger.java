/*
 * Turns each log call into a task on one shared background thread, where the message is formatted,
 * passed through the interceptor chain, split into chunks and handed to every printer. The calling
 * thread only records its pid and thread name, so output names the thread that logged rather than
 * the worker. Interceptors and printers sit in master lists guarded by this object's monitor; add
 * and remove rebuild the snapshot lists, and the worker copies a snapshot before iterating, so
 * registration can change while messages are being written. With no printer registered, messages
 * are processed and then dropped.
 */
package com.mi.milink.log.logger;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mi.milink.log.interceptor.Interceptor;
import com.mi.milink.log.printer.Printer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 日志实现类，可以通过打印机和拦截器扩展日志能力
 */
public final class MiLinkLogger implements Logger {
    /**
     * Static, so every MiLinkLogger instance shares one worker: one core and one maximum thread
     * over an unbounded queue means tasks run one at a time in submission order and wait in the
     * queue, rather than being rejected, while the thread is busy.
     */
    public static class Pool {
        private static final Executor EXECUTOR = new ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(),
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "ml-log-thread");
                }
            }
        );
    }

    /**
     * Longest chunk handed to a printer in one call; shorter messages go through whole, newlines
     * included.
     */
    private static final int MAX_LOG_LENGTH = 4000;
    private static final String TAG_PREFIX = "MiLinkLog_";

    /**
     * Put in front of the tag only when printing, so interceptors see the tag without it.
     */
    private final String mTagPrefix;
    private final List<Printer> mPrinterList = new ArrayList<>();
    /**
     * The snapshot lists are what the log thread copies, under this object's lock, and iterates;
     * every add or remove rebuilds them from the master lists.
     */
    private final List<Printer> mSnapshotPrinterList = new ArrayList<>();
    private final List<Interceptor> mInterceptors = new ArrayList<>();
    private final List<Interceptor> mSnapshotInterceptors = new ArrayList<>();

    public MiLinkLogger() {
        this(TAG_PREFIX);
    }

    /**
     * A null or empty prefix falls back to TAG_PREFIX.
     */
    public MiLinkLogger(String tagPreFix) {
        if (TextUtils.isEmpty(tagPreFix)) {
            mTagPrefix = TAG_PREFIX;
        } else {
            mTagPrefix = tagPreFix;
        }
    }

    /**
     * Each level method only picks the android.util.Log priority constant and optional throwable;
     * wtf uses Log.ASSERT.
     */
    @Override
    public void d(String tag, String message, Object... args) {
        prepareLogOnIO(Log.DEBUG, tag, message, null, args);
    }

    @Override
    public void d(String tag, String message, @Nullable Throwable throwable, Object... args) {
        prepareLogOnIO(Log.DEBUG, tag, message, throwable, args);
    }

    @Override
    public void e(String tag, String message, Object... args) {
        prepareLogOnIO(Log.ERROR, tag, message, null, args);
    }

    @Override
    public void e(String tag, String message, @Nullable Throwable throwable, Object... args) {
        prepareLogOnIO(Log.ERROR, tag, message, throwable, args);
    }

    @Override
    public void i(String tag, String message, Object... args) {
        prepareLogOnIO(Log.INFO, tag, message, null, args);
    }

    @Override
    public void i(String tag, String message, @Nullable Throwable throwable, Object... args) {
        prepareLogOnIO(Log.INFO, tag, message, throwable, args);
    }

    @Override
    public void v(String tag, String message, Object... args) {
        prepareLogOnIO(Log.VERBOSE, tag, message, null, args);
    }

    @Override
    public void v(String tag, String message, @Nullable Throwable throwable, Object... args) {
        prepareLogOnIO(Log.VERBOSE, tag, message, throwable, args);
    }

    @Override
    public void w(String tag, String message, Object... args) {
        prepareLogOnIO(Log.WARN, tag, message, null, args);
    }

    @Override
    public void w(String tag, String message, @Nullable Throwable throwable, Object... args) {
        prepareLogOnIO(Log.WARN, tag, message, throwable, args);
    }

    @Override
    public void wtf(String tag, String message, Object... args) {
        prepareLogOnIO(Log.ASSERT, tag, message, null, args);
    }

    @Override
    public void wtf(String tag, String message, @Nullable Throwable throwable, Object... args) {
        prepareLogOnIO(Log.ASSERT, tag, message, throwable, args);
    }

    /**
     * 添加拦截器
     *
     * @param interceptor 拦截器
     */
    public synchronized void addInterceptor(Interceptor interceptor) {
        if (interceptor == null) {
            return;
        }
        mInterceptors.add(interceptor);

        // The snapshot is rebuilt while the lock is held, so the worker can never copy a
        // half-updated list.
        mSnapshotInterceptors.clear();
        mSnapshotInterceptors.addAll(Collections.unmodifiableCollection(mInterceptors));
    }

    public synchronized void addPrinter(Printer printer) {
        if (printer == null) {
            return;
        }

        mPrinterList.add(printer);

        mSnapshotPrinterList.clear();
        mSnapshotPrinterList.addAll(Collections.unmodifiableCollection(mPrinterList));
    }

    /**
     * 返回所有拦截器
     */
    public synchronized List<Interceptor> getAllInterceptors() {
        // Hands out the snapshot list itself, not a copy, so its contents follow later add and
        // remove calls.
        return mSnapshotInterceptors;
    }

    public synchronized List<Printer> getAllPrinters() {
        return mSnapshotPrinterList;
    }

    /**
     * Master and snapshot are cleared together so no later copy sees a removed entry.
     */
    public synchronized void removeAllInterceptors() {
        mInterceptors.clear();
        mSnapshotInterceptors.clear();
    }

    public synchronized void removeAllPrinters() {
        mPrinterList.clear();
        mSnapshotPrinterList.clear();
    }

    /**
     * 删除拦截器
     */
    public synchronized void removeInterceptor(Interceptor interceptor) {
        if (interceptor == null) {
            return;
        }
        mInterceptors.remove(interceptor);

        mSnapshotInterceptors.clear();
        mSnapshotInterceptors.addAll(Collections.unmodifiableCollection(mInterceptors));
    }

    public synchronized void removePrinter(Printer printer) {
        if (printer == null) {
            return;
        }

        mPrinterList.remove(printer);

        mSnapshotPrinterList.clear();
        mSnapshotPrinterList.addAll(Collections.unmodifiableCollection(mPrinterList));
    }

    /**
     * When the format specifiers do not match args, String.format throws; the task in
     * prepareLogOnIO catches it and logs that failure instead of the message.
     */
    private String formatMessage(String message, Object... args) {
        return String.format(message, args);
    }

    private void log(int logType, int pid, String threadName, String tag, @NonNull String msg) {
        // Under MAX_LOG_LENGTH the message is printed as one piece. Longer ones are walked line by
        // line: each newline-delimited segment is cut into chunks of at most 4000 characters, and
        // countOfSub++ steps over the newline itself. Example: 9000 characters without a newline
        // print as [0,4000), [4000,8000) and [8000,9000).
        if (msg.length() < MAX_LOG_LENGTH) {
            print(logType, pid, threadName, mTagPrefix + tag, msg);
        } else {
            int length = msg.length();
            int countOfSub = 0;
            while (countOfSub < length) {
                int index = msg.indexOf("\n", countOfSub);
                if (index == -1) {
                    index = length;
                }
                // Runs at least once, so an empty line between two newlines is still printed as an
                // empty chunk.
                do {
                    int end = Math.min(index, countOfSub + MAX_LOG_LENGTH);
                    String sub = msg.substring(countOfSub, end);
                    print(logType, pid, threadName, mTagPrefix + tag, sub);
                    countOfSub = end;
                } while (countOfSub < index);
                countOfSub++;
            }
        }
    }

    /**
     * 性能优化，将拼接日志操作放在 IO 线程中
     */
    private void prepareLogOnIO(int logType, String tag, String msg, @Nullable Throwable throwable, Object... args) {
        // Read on the calling thread; on the worker the thread name would be the worker's own.
        final int pid = android.os.Process.myPid();
        final String threadName = Thread.currentThread().getName();
        Pool.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Any failure in formatting, interceptors or splitting is reported to Logcat under
                // the raw tag and only that message is lost; the worker keeps running.
                try {
                    prepareLog(logType, pid, threadName, tag, msg, throwable, args);
                } catch (Throwable e) {
                    Log.e(tag, "prepareLog error:", e);
                }
            }
        });
    }

    private void prepareLog(
        int logType,
        int pid,
        String threadName,
        String tag,
        String msg,
        @Nullable Throwable throwable,
        Object... args) {
        // An empty message with a throwable logs just the stack trace and ignores args; with
        // neither there is nothing to log.
        if (TextUtils.isEmpty(msg)) {
            if (throwable == null) {
                return;
            } else {
                msg = Log.getStackTraceString(throwable);
            }
        } else {
            // Formatting is skipped when there are no args, so a message containing a bare % is
            // printed literally in that case.
            if (args != null && args.length > 0) {
                msg = formatMessage(msg, args);
            }

            if (throwable != null) {
                String stackTrace = Log.getStackTraceString(throwable);
                // Falls back to toString() when Log.getStackTraceString yields an empty string for
                // this throwable.
                msg += "\n" + (TextUtils.isEmpty(stackTrace) ? throwable.toString() : stackTrace);
            }
        }

        List<Interceptor> interceptors;
        synchronized (this) {
            interceptors = new ArrayList<>(mSnapshotInterceptors);
        }
        // Interceptors run in registration order, each receiving the previous one's output; any of
        // them can rewrite the message or return null or empty to drop it before log is reached.
        for (Interceptor interceptor : interceptors) {
            msg = interceptor.intercept(logType, pid, threadName, tag, msg);
        }

        if (msg == null || msg.length() == 0) {
            return;
        }

        log(logType, pid, threadName, tag, msg);
    }

    /**
     * The printer snapshot is copied again for every chunk, so a printer added partway through a
     * long message receives only the remaining chunks.
     */
    private void print(int logType, int pid, String threadName, String tag, @NonNull String msg) {
        List<Printer> printers;
        synchronized (this) {
            printers = new ArrayList<>(mSnapshotPrinterList);
        }
        for (Printer printer : printers) {
            if (printer == null) {
                continue;
            }

            // A throwing printer is reported to Logcat and skipped so the remaining printers still
            // receive the chunk.
            try {
                printer.print(logType, pid, threadName, tag, msg);
            } catch (Throwable e) {
                Log.e(tag, "Logger print error:", e);
            }
        }
    }
}
