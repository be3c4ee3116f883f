/*
 * Keeps favorite and recent brush lists as comma-separated id strings in SharedPreferences. Each
 * public method is synchronized on the class: it parses the string into an insertion-ordered set,
 * and writes join that set back and store it with a schema version via apply. Only ids the catalog
 * marks as built-in are added, and reads drop ids that no longer resolve to built-in brushes.
 */
package cn.vellelor.edu.paint.brush.advanced;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class AdvancedBrushLocalState {

    private static final String LOCAL_STATE_NAME = "brush_library_local_state_v2";

    private static final String KEY_SCHEMA_VERSION = "schema_version";
    private static final String KEY_FAVORITES = "favorite_brush_ids";
    private static final String KEY_RECENTS = "recent_brush_ids";
    /**
     * Recent ids kept on write, and the maximum number of brushes returned on read.
     */
    private static final int MAX_RECENTS = 12;
    private static final int CURRENT_SCHEMA_VERSION = 2;

    private AdvancedBrushLocalState() {
    }

    public static synchronized List<AdvancedBrushCatalog.Brush> getFavoriteBrushes(Context context) {
        SharedPreferences prefs = getLocalStatePreferences(context);
        return toBrushList(parseBrushIds(prefs.getString(KEY_FAVORITES, "")));
    }

    public static synchronized List<AdvancedBrushCatalog.Brush> getRecentBrushes(Context context) {
        SharedPreferences prefs = getLocalStatePreferences(context);
        List<AdvancedBrushCatalog.Brush> recents = toBrushList(parseBrushIds(prefs.getString(KEY_RECENTS, "")));
        if (recents.size() <= MAX_RECENTS) {
            return recents;
        }
        // Copies the sublist so callers do not hold a view into the full list.
        return new ArrayList<>(recents.subList(0, MAX_RECENTS));
    }

    public static synchronized boolean isFavorite(Context context, int brushId) {
        return parseBrushIds(getLocalStatePreferences(context).getString(KEY_FAVORITES, "")).contains(brushId);
    }

    /**
     * Returns the new favorite state. A non-built-in id returns false with nothing written, the
     * same value as a removal.
     */
    public static synchronized boolean toggleFavorite(Context context, int brushId) {
        if (!AdvancedBrushCatalog.isBuiltInBrush(brushId)) {
            return false;
        }
        SharedPreferences prefs = getLocalStatePreferences(context);
        LinkedHashSet<Integer> favorites = parseBrushIds(prefs.getString(KEY_FAVORITES, ""));
        boolean selected;
        if (favorites.contains(brushId)) {
            favorites.remove(brushId);
            selected = false;
        } else {
            favorites.add(brushId);
            selected = true;
        }
        prefs.edit()
                .putInt(KEY_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
                .putString(KEY_FAVORITES, joinBrushIds(favorites))
                .apply();
        return selected;
    }

    /**
     * Puts the id first, then the older ids in order. Because the set ignores duplicates, stored
     * 3,5,7 plus 5 becomes 5,3,7. The loop stops once 12 ids are held.
     */
    public static synchronized void addRecentBrush(Context context, int brushId) {
        if (!AdvancedBrushCatalog.isBuiltInBrush(brushId)) {
            return;
        }
        SharedPreferences prefs = getLocalStatePreferences(context);
        LinkedHashSet<Integer> recents = parseBrushIds(prefs.getString(KEY_RECENTS, ""));
        LinkedHashSet<Integer> updatedRecents = new LinkedHashSet<>();
        updatedRecents.add(brushId);
        for (Integer existingId : recents) {
            if (updatedRecents.size() >= MAX_RECENTS) {
                break;
            }
            updatedRecents.add(existingId);
        }
        prefs.edit()
                .putInt(KEY_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
                .putString(KEY_RECENTS, joinBrushIds(updatedRecents))
                .apply();
    }

    private static List<AdvancedBrushCatalog.Brush> toBrushList(Set<Integer> brushIds) {
        List<AdvancedBrushCatalog.Brush> brushes = new ArrayList<>();
        for (Integer brushId : brushIds) {
            AdvancedBrushCatalog.Brush brush = AdvancedBrushCatalog.getBrushById(brushId);
            // Drops ids the catalog no longer knows or no longer marks built-in, so stale stored
            // ids vanish from results without being rewritten.
            if (brush == null || !AdvancedBrushCatalog.isBuiltInBrush(brushId)) {
                continue;
            }
            brushes.add(brush);
        }
        return brushes;
    }

    /**
     * Null or empty input gives an empty set. Parts that fail to parse, empty ones from ",,"
     * included, are skipped, and repeats keep their first position, so "4,x,4,9" gives 4 then 9.
     */
    private static LinkedHashSet<Integer> parseBrushIds(String value) {
        LinkedHashSet<Integer> brushIds = new LinkedHashSet<>();
        if (value == null || value.isEmpty()) {
            return brushIds;
        }
        String[] parts = value.split(",");
        for (String part : parts) {
            try {
                brushIds.add(Integer.parseInt(part));
            } catch (NumberFormatException ignored) {
            }
        }
        return brushIds;
    }

    /**
     * Writes ids in the set's iteration order, the format parseBrushIds reads back.
     */
    private static String joinBrushIds(Set<Integer> brushIds) {
        StringBuilder builder = new StringBuilder();
        for (Integer brushId : brushIds) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(brushId);
        }
        return builder.toString();
    }

    private static SharedPreferences getLocalStatePreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(LOCAL_STATE_NAME, Context.MODE_PRIVATE);
    }
}
