/*
 * Keeps, per session object, each brush's parameters and enabled flag plus the selected brush id,
 * all in maps guarded by the instance lock. getParameters fills the cache on demand with the
 * catalog defaults, or with a fixed fallback for ids not found in the catalog. The two setters
 * only store values for ids that AdvancedBrushCatalog.isBuiltInBrush accepts. reset returns the
 * object to its freshly constructed contents, apart from its id and creation time.
 */
package cn.vellelor.edu.paint.brush.advanced;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-session brush parameters and enabled flags, kept in memory only.
 */
public final class CanvasBrushSessionState {
    /**
     * Shared by all instances and atomic, so objects built at the same time still get distinct ids
     * starting at 1.
     */
    private static final AtomicLong ID_COUNTER = new AtomicLong(1);

    private final long sessionId = ID_COUNTER.getAndIncrement();
    private final long createdTime = System.currentTimeMillis();
    private final Map<Integer, AdvancedBrushParameters> parameterCache = new LinkedHashMap<>();
    private final Map<Integer, Boolean> enabledCache = new LinkedHashMap<>();

    private int selectedBrush;

    public synchronized AdvancedBrushParameters getParameters(int brushId) {
        AdvancedBrushParameters cached = parameterCache.get(brushId);
        if (cached != null) {
            return cached;
        }
        AdvancedBrushCatalog.Brush brush = AdvancedBrushCatalog.getBrushById(brushId);
        // The fallback is a new object on each miss, but it is then cached, so repeated calls for
        // the same id return the same instance.
        AdvancedBrushParameters defaults = brush == null
                ? new AdvancedBrushParameters(20, 100, 50, 50, 50, 50)
                : brush.getParameters();
        // Caches even ids that setParameters would refuse. removeParameters drops the entry, so
        // the next call reads the defaults again.
        parameterCache.put(brushId, defaults);
        return defaults;
    }

    public synchronized void setParameters(int brushId, AdvancedBrushParameters parameters) {
        // A null value or an id that is not built in is silently ignored, leaving any cached entry
        // in place.
        if (parameters != null && AdvancedBrushCatalog.isBuiltInBrush(brushId)) {
            parameterCache.put(brushId, parameters);
        }
    }

    public synchronized boolean isEnabled(int brushId) {
        Boolean cached = enabledCache.get(brushId);
        // An id with no entry counts as disabled.
        return cached != null && cached;
    }

    public synchronized void setEnabled(int brushId, boolean enabled) {
        if (AdvancedBrushCatalog.isBuiltInBrush(brushId)) {
            enabledCache.put(brushId, enabled);
        }
    }

    public synchronized void setSelectedBrush(int brushId) {
        selectedBrush = brushId;
    }

    public synchronized void removeParameters(int brushId) {
        parameterCache.remove(brushId);
    }

    /** Clear all cached parameters and enabled flags and reset the selected brush. */
    public synchronized void reset() {
        parameterCache.clear();
        enabledCache.clear();
        selectedBrush = 0;
    }

}
