/*
 * Tracks time-limited unlocks of paid brushes per category in SharedPreferences, with a cap of two
 * grants per day, reward-token deduplication and a one-time copy of data from an older store.
 * Every path that touches the store takes one static lock, runs the migration, and then reads a
 * clock that never moves backward before comparing expiry times. grantEntitlement writes a
 * 30-minute expiry for a category. getRemainingMillis takes the later of that category expiry and
 * any migrated per-brush expiry, and deletes both once they have passed. VIP status bypasses
 * storage entirely.
 */
package cn.vellelor.edu.paint.brush.advanced;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.welrara.baselib.utils.BaseAppUtils;

import java.util.Calendar;

public final class AdvancedBrushEntitlementManager {

    /**
     * Outcomes of grantEntitlement; INVALID_PACK is also returned when the final commit fails, not
     * only for out-of-range ids.
     */
    public enum GrantResult {
        GRANTED,
        ALREADY_ACTIVE,
        DAILY_LIMIT_REACHED,
        DUPLICATE_REWARD,
        VIP_ACTIVE,
        INVALID_PACK
    }

    private static final String STORE_NAME = "advanced_brush_entitlement_v2";
    private static final String KEY_DAILY_KEY = "daily_key";
    private static final String KEY_DAILY_COUNT = "daily_count";
    private static final String KEY_LAST_REWARD_TOKEN = "last_reward_token";
    private static final String KEY_REWARD_TOKEN_HISTORY = "reward_token_history";
    /**
     * These three keys anchor the backward-proof clock and are rewritten on every time read, reads
     * included.
     */
    private static final String KEY_BASE_WALL_TIME = "base_wall_time";
    private static final String KEY_BASE_ELAPSED_TIME = "base_elapsed_time";
    private static final String KEY_MAX_WALL_TIME = "max_wall_time";

    /**
     * Suffixed with a category id from 1 to CATEGORY_COUNT, and holds the expiry time in the
     * monotonic clock's milliseconds.
     */
    private static final String CATEGORY_KEY_PREFIX = "category_expiry_";
    /**
     * Suffixed with a brush id; only the migration writes these, one per listed brush.
     */
    private static final String LEGACY_BRUSH_KEY_PREFIX = "legacy_brush_expiry_";
    private static final String KEY_LEGACY_MIGRATED = "legacy_v1_migrated";

    private static final int CATEGORY_COUNT = 10;
    private static final int DAILY_LIMIT = 2;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms per grant.
     */
    private static final long FULL_UNLOCK_DURATION_MILLIS = 30L * 60L * 1000L;

    private static final String LEGACY_STORE_NAME = "advanced_brush_entitlement_v1";

    /**
     * Serialises the read-modify-write sequences so two threads cannot both pass the daily-limit
     * check on the same count.
     */
    private static final Object lock = new Object();

    private AdvancedBrushEntitlementManager() {
    }

    /**
     * Unknown ids are locked and free brushes are always open; otherwise the result is VIP or
     * positive remaining time.
     */
    public static boolean isBrushUnlocked(Context context, int brushId) {
        AdvancedBrushCatalog.Brush brush = AdvancedBrushCatalog.getBrushById(brushId);
        if (brush == null) {
            return false;
        }
        if (brush.isFree()) {
            return true;
        }
        return BaseAppUtils.isVip() || getRemainingMillis(context, brushId) > 0L;
    }

    /**
     * Missing keys read as 0, which is never after the current time, so removing them is harmless;
     * one apply writes every deletion together.
     */
    public static void pruneExpiredEntitlements(Context context) {
        synchronized (lock) {
            SharedPreferences preferences = getEntitlementPreferences(context);
            migrateLegacyPreferences(context, preferences);
            long currentTime = getMonotonicTimeMillis(preferences);
            SharedPreferences.Editor editor = preferences.edit();
            for (int categoryId = 1; categoryId <= CATEGORY_COUNT; categoryId++) {
                long expiryAt = preferences.getLong(CATEGORY_KEY_PREFIX + categoryId, 0L);
                if (expiryAt <= currentTime) {
                    editor.remove(CATEGORY_KEY_PREFIX + categoryId);
                }
            }
            for (AdvancedBrushCatalog.Brush brush : AdvancedBrushCatalog.getAllBrushes()) {
                long expiryAt = preferences.getLong(LEGACY_BRUSH_KEY_PREFIX + brush.getId(), 0L);
                if (expiryAt <= currentTime) {
                    editor.remove(LEGACY_BRUSH_KEY_PREFIX + brush.getId());
                }
            }
            editor.apply();
        }
    }

    /**
     * Returns 0 for free brushes as well as locked ones, so callers must check isFree first, as
     * isBrushUnlocked does.
     */
    public static long getRemainingMillis(Context context, int brushId) {
        AdvancedBrushCatalog.Brush brush = AdvancedBrushCatalog.getBrushById(brushId);
        if (brush == null || brush.isFree()) {
            return 0L;
        }
        if (BaseAppUtils.isVip()) {
            return Long.MAX_VALUE;
        }

        synchronized (lock) {
            SharedPreferences preferences = getEntitlementPreferences(context);
            migrateLegacyPreferences(context, preferences);
            long currentTime = getMonotonicTimeMillis(preferences);
            long brushExpiryAt = preferences.getLong(CATEGORY_KEY_PREFIX + brush.getCategory(), 0L);
            long legacyExpiryAt = preferences.getLong(LEGACY_BRUSH_KEY_PREFIX + brushId, 0L);
            // Example: category expiry 1,000,000, legacy 0, current time 400,000 gives 600,000 ms
            // remaining.
            long effectiveExpiryAt = Math.max(brushExpiryAt, legacyExpiryAt);
            if (effectiveExpiryAt <= currentTime) {
                SharedPreferences.Editor editor = preferences.edit();
                // Only keys that actually hold a value are removed, so an expired lookup does not
                // queue needless deletions.
                if (brushExpiryAt != 0L) {
                    editor.remove(CATEGORY_KEY_PREFIX + brush.getCategory());
                }
                if (legacyExpiryAt != 0L) {
                    editor.remove(LEGACY_BRUSH_KEY_PREFIX + brushId);
                }
                editor.apply();
                return 0L;
            }
            return effectiveExpiryAt - currentTime;
        }
    }

    public static int getRemainingDailyGrants(Context context) {
        // VIP users are reported as having the full quota without the store being read.
        if (BaseAppUtils.isVip()) {
            return DAILY_LIMIT;
        }
        synchronized (lock) {
            SharedPreferences preferences = getEntitlementPreferences(context);
            migrateLegacyPreferences(context, preferences);
            long currentTime = getMonotonicTimeMillis(preferences);
            resetDailyCountIfNewDay(preferences, currentTime);
            // Clamps the stored count into 0..2 first, so a stored 3 yields 0 and a stored -1
            // yields 2.
            return DAILY_LIMIT - Math.max(0, Math.min(DAILY_LIMIT, preferences.getInt(KEY_DAILY_COUNT, 0)));
        }
    }

    /**
     * Checks run in this order: pack range, VIP, already active, reused token, then daily limit.
     * An early return leaves the count and the token history unchanged.
     */
    public static GrantResult grantEntitlement(Context context, int packId, String rewardToken) {
        if (!isValidCategory(packId)) {
            return GrantResult.INVALID_PACK;
        }
        if (BaseAppUtils.isVip()) {
            return GrantResult.VIP_ACTIVE;
        }

        synchronized (lock) {
            SharedPreferences preferences = getEntitlementPreferences(context);
            migrateLegacyPreferences(context, preferences);
            long currentTime = getMonotonicTimeMillis(preferences);
            // apply updates the in-memory values at once, so the count read below already reflects
            // a new day.
            resetDailyCountIfNewDay(preferences, currentTime);

            long packExpiryAt = preferences.getLong(CATEGORY_KEY_PREFIX + packId, 0L);
            if (packExpiryAt > currentTime) {
                return GrantResult.ALREADY_ACTIVE;
            }

            // A null or empty token skips deduplication and is not recorded, so such grants are
            // limited only by the daily cap.
            String appliedToken = rewardToken == null ? "" : rewardToken;
            if (!TextUtils.isEmpty(appliedToken) && isRewardTokenUsed(preferences, appliedToken)) {
                return GrantResult.DUPLICATE_REWARD;
            }
            int dailyCount = preferences.getInt(KEY_DAILY_COUNT, 0);
            if (dailyCount >= DAILY_LIMIT) {
                return GrantResult.DAILY_LIMIT_REACHED;
            }

            // The new expiry counts from the monotonic time, not the raw wall clock.
            SharedPreferences.Editor editor = preferences.edit()
                    .putInt(KEY_DAILY_COUNT, dailyCount + 1)
                    .putLong(CATEGORY_KEY_PREFIX + packId, currentTime + FULL_UNLOCK_DURATION_MILLIS);
            if (!TextUtils.isEmpty(appliedToken)) {
                editor.putString(KEY_LAST_REWARD_TOKEN, appliedToken)
                        .putString(KEY_REWARD_TOKEN_HISTORY, appendRewardTokenHistory(preferences, appliedToken));
            }
            // commit is synchronous, so GRANTED is only reported once the new count and expiry are
            // stored.
            return editor.commit() ? GrantResult.GRANTED : GrantResult.INVALID_PACK;
        }
    }

    /**
     * Matches exactly against the last token and each comma-separated history entry.
     */
    private static boolean isRewardTokenUsed(SharedPreferences preferences, String rewardToken) {
        if (rewardToken.equals(preferences.getString(KEY_LAST_REWARD_TOKEN, ""))) {
            return true;
        }
        String history = preferences.getString(KEY_REWARD_TOKEN_HISTORY, "");
        if (TextUtils.isEmpty(history)) {
            return false;
        }
        String[] tokens = history.split(",");
        for (String usedToken : tokens) {
            if (rewardToken.equals(usedToken)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the newest 31 entries and appends the new token, so the history holds at most 32. With
     * 40 stored entries, start is 9, entries 9..39 are kept, and the result has 32. Empty pieces
     * are dropped.
     */
    private static String appendRewardTokenHistory(SharedPreferences preferences, String rewardToken) {
        String history = preferences.getString(KEY_REWARD_TOKEN_HISTORY, "");
        String[] parts = TextUtils.isEmpty(history) ? new String[0] : history.split(",");
        int start = Math.max(0, parts.length - 31);
        StringBuilder builder = new StringBuilder();
        for (int i = start; i < parts.length; i++) {
            if (TextUtils.isEmpty(parts[i])) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(parts[i]);
        }
        if (builder.length() > 0) {
            builder.append(',');
        }
        builder.append(rewardToken);
        return builder.toString();
    }

    /**
     * Year times 1000 plus day of year, which is at most 366, so keys increase across a year
     * change. Day 45 gives year*1000+45. Uses the default calendar and time zone.
     */
    private static int toDayKey(long currentTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Runs its body once per store; the flag is written in the same commit as the copied values.
     * The flag is also set when the old store is empty, so later calls return immediately.
     */
    private static void migrateLegacyPreferences(Context context, SharedPreferences preferences) {
        if (preferences.getBoolean(KEY_LEGACY_MIGRATED, false)) {
            return;
        }
        SharedPreferences legacyPreferences = context.getApplicationContext()
                .getSharedPreferences(LEGACY_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        copyLongPreference(legacyPreferences, editor, KEY_MAX_WALL_TIME);
        copyLongPreference(legacyPreferences, editor, KEY_BASE_WALL_TIME);
        copyLongPreference(legacyPreferences, editor, KEY_BASE_ELAPSED_TIME);

        // Day key and count are copied as they stood; resetDailyCountIfNewDay later zeroes the
        // count if the day has changed.
        if (legacyPreferences.contains("daily_key")) {
            editor.putInt(KEY_DAILY_KEY, legacyPreferences.getInt("daily_key", 0));
        }
        if (legacyPreferences.contains("daily_count")) {
            editor.putInt(KEY_DAILY_COUNT, legacyPreferences.getInt("daily_count", 0));
        }
        // Each old pack expiry is spread onto the listed brush ids rather than onto a category
        // key.
        migrateLegacyExpiry(legacyPreferences, editor, 1, new int[]{1002, 1003, 1004, 1005, 1006, 1007, 1008});
        migrateLegacyExpiry(legacyPreferences, editor, 2, new int[]{1102, 1103, 1104, 1105, 1106, 1107, 1108});
        migrateLegacyExpiry(legacyPreferences, editor, 3, new int[]{1202, 1203, 1204, 1205, 1206, 1207, 1208});
        editor.putBoolean(KEY_LEGACY_MIGRATED, true).commit();
    }

    private static void copyLongPreference(SharedPreferences source, SharedPreferences.Editor editor, String key) {
        if (source.contains(key)) {
            editor.putLong(key, source.getLong(key, 0L));
        }
    }

    /**
     * Reads "expiry_" plus the pack id from the old store; a missing or non-positive value writes
     * nothing.
     */
    private static void migrateLegacyExpiry(SharedPreferences source, SharedPreferences.Editor editor,
                                            int packId, int[] brushIds) {
        long packExpiryAt = source.getLong("expiry_" + packId, 0L);
        if (packExpiryAt <= 0L) {
            return;
        }
        for (int brushId : brushIds) {
            editor.putLong(LEGACY_BRUSH_KEY_PREFIX + brushId, packExpiryAt);
        }
    }

    private static void resetDailyCountIfNewDay(SharedPreferences preferences, long currentTime) {
        int todayKey = toDayKey(currentTime);
        int storedKey = preferences.getInt(KEY_DAILY_KEY, 0);
        // A stored key of 0 means no day has been recorded yet; a key lower than the stored one
        // never resets the count.
        if (storedKey == 0 || todayKey > storedKey) {
            preferences.edit()
                    .putInt(KEY_DAILY_KEY, todayKey)
                    .putInt(KEY_DAILY_COUNT, 0)
                    .apply();
        }
    }

    private static boolean isValidCategory(int categoryId) {
        return categoryId >= 1 && categoryId <= CATEGORY_COUNT;
    }

    // Never returns a time earlier than one already seen, so turning the device clock back does not extend entitlements.
    private static long getMonotonicTimeMillis(SharedPreferences preferences) {
        long wallTime = System.currentTimeMillis();
        long elapsedTime = SystemClock.elapsedRealtime();
        long baseWallTime = preferences.getLong(KEY_BASE_WALL_TIME, wallTime);
        long baseElapsedTime = preferences.getLong(KEY_BASE_ELAPSED_TIME, elapsedTime);
        // elapsedRealtime restarts near zero at boot, so when it is below the stored base the
        // estimate falls back to the wall clock; the stored maximum still keeps the result from
        // dropping.
        long estimatedWallTime = elapsedTime >= baseElapsedTime
                ? baseWallTime + (elapsedTime - baseElapsedTime)
                : wallTime;
        // Example: base wall 10,000, base elapsed 500, elapsed now 1,500, wall 8,000 after being
        // set back; the estimate is 11,000, so 11,000 is returned and stored.
        long nextWallTime = Math.max(preferences.getLong(KEY_MAX_WALL_TIME, 0L),
                Math.max(wallTime, estimatedWallTime));

        preferences.edit()
                .putLong(KEY_BASE_WALL_TIME, nextWallTime)
                .putLong(KEY_BASE_ELAPSED_TIME, elapsedTime)
                .putLong(KEY_MAX_WALL_TIME, nextWallTime)
                .apply();
        return nextWallTime;
    }

    private static SharedPreferences getEntitlementPreferences(Context context) {
        // The application context keeps the store independent of any activity lifetime.
        return context.getApplicationContext()
                .getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }
}
