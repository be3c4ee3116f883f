/*
 * Writes PSD export messages and their detail maps to the Android info log under a fixed tag.
 */
package cn.vellelor.edu.paint.main;

import android.util.Log;

import java.util.Map;

/**
 * Logs PSD export events.
 */
public final class PsdExportAnalytics {
    private PsdExportAnalytics() {
    }

    public static void logExport(String message, Map<String, String> details) {
        Log.i("PsdExportAnalytics", message + " " + details);
    }
}
