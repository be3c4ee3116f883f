/*
 * Static logging entry point: the level methods d, e, i, v, w and wtf all forward to one
 * MiLinkLogger created at class load, so printers and interceptors added to defaultLogger() shape
 * their output. Separate Logger instances can be registered by integer id with put and fetched
 * with get, which falls back to that same shared logger.
 */
package com.mi.milink.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mi.milink.log.logger.Logger;
import com.mi.milink.log.logger.MiLinkLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 日志门面类
 */
public final class MiLinkLog {
    private static final MiLinkLogger sLogger = new MiLinkLogger();
    /**
     * Concurrent so put and get can run on different threads; a second put for an id replaces the
     * first, and no method here removes entries.
     */
    private static final Map<Integer, Logger> LOGGER_MAP = new ConcurrentHashMap<>();

    public static void d(String tag, String message, Object... args) {
        sLogger.d(tag, message, args);
    }

    public static void e(String tag, String message, Object... args) {
        sLogger.e(tag, message, args);
    }

    /**
     * Never returns null: a null id or one never passed to put yields the shared logger, e.g.
     * get(7) gives defaultLogger() until put(7, x) makes it return x.
     */
    @NonNull
    public static Logger get(Integer id) {
        if (id == null) {
            return sLogger;
        }

        Logger find = LOGGER_MAP.get(id);
        return find == null ? sLogger : find;
    }

    public static void i(String tag, String message, Object... args) {
        sLogger.i(tag, message, args);
    }

    public static void v(String tag, String message, Object... args) {
        sLogger.v(tag, message, args);
    }

    public static void w(String tag, String message, Object... args) {
        sLogger.w(tag, message, args);
    }

    public static void wtf(String tag, String message, Object... args) {
        sLogger.wtf(tag, message, args);
    }

    public static void d(String tag, String message, @Nullable Throwable throwable, Object... args) {
        sLogger.d(tag, message, throwable, args);
    }

    public static void e(String tag, String message, @Nullable Throwable throwable, Object... args) {
        sLogger.e(tag, message, throwable, args);
    }

    public static void i(String tag, String message, @Nullable Throwable throwable, Object... args) {
        sLogger.i(tag, message, throwable, args);
    }

    public static void v(String tag, String message, @Nullable Throwable throwable, Object... args) {
        sLogger.v(tag, message, throwable, args);
    }

    public static void w(String tag, String message, @Nullable Throwable throwable, Object... args) {
        sLogger.w(tag, message, throwable, args);
    }

    public static void wtf(String tag, String message, @Nullable Throwable throwable, Object... args) {
        sLogger.wtf(tag, message, throwable, args);
    }

    public static MiLinkLogger defaultLogger() {
        return sLogger;
    }

    /**
     * Null ids or loggers are ignored without error.
     */
    public static void put(Integer id, Logger logger) {
        if (id == null || logger == null) {
            return;
        }

        LOGGER_MAP.put(id, logger);
    }
}
