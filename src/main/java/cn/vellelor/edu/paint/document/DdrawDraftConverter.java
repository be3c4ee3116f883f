/*
 * Holds a process-wide concurrent cache keyed by strings, and declares an empty ConversionReport
 * type.
 */
package cn.vellelor.edu.paint.document;

import java.util.concurrent.ConcurrentHashMap;

public final class DdrawDraftConverter {

    private static final ConcurrentHashMap<String, Object> CACHE = new ConcurrentHashMap<>();

    public static final class ConversionReport {
    }

}
