/*
 * Stores app settings, counters, timestamps and the signed-in user in one private
 * SharedPreferences file named "shared_configs", with a static getter and setter for each setting.
 * init must run first: it opens the file, registers a change logger and loads the stored user so
 * that accountId is ready. Every read and write passes its key through resolveKey, which adds the
 * current account id or the package name to a few keys, so those values are kept apart while
 * sharing one file. Writes use apply, so they return before the disk write finishes.
 */
package cn.welrara.baselib.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.PackageUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only static members; the private constructor keeps callers from making instances, so every
 * caller shares the file and the account id held in the static fields.
 */
public class SharedPreferenceService {
    /**
     * Kept for resolveKey, which needs it to look up the package name for the per-package ad key.
     */
    private static Context context;
    /**
     * Null until init runs; every getter and setter dereferences it, so any call before init
     * throws NullPointerException.
     */
    private static SharedPreferences preferences;

    /**
     * Current account id used as the suffix for cloud-sync keys; it starts empty, is loaded in
     * init from the stored user, and is replaced by setUserInfo.
     */
    private static String accountId = "";

    /**
     * Held in a static final field because SharedPreferences keeps registered listeners only
     * weakly; without this strong reference the logger could be garbage-collected and stop firing.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The key logged is the stored key after resolveKey, so per-account entries show up
            // with their suffix.
            Log.i("SharedPreferenceService", "onSharedPreferenceChanged->key:" + key);
        }
    };

    private SharedPreferenceService() {
    }

    /**
     * Must be called before any other method; the package name of this context is what the
     * per-package key uses.
     */
    public static void init(Context context) {
        SharedPreferenceService.context = context;
        preferences = context.getSharedPreferences("shared_configs", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        // Reading the user here restores accountId from the previous session, so cloud-sync reads
        // right after startup hit the right account's keys; with no stored user it keeps its
        // initial value.
        UserInfo userInfo = getUserInfo();
        if (userInfo != null) {
            accountId = userInfo.getAccountId();
        }
    }
    public static void setUseShapeCount(int count){
        putInt2("use_shape_count", count);
    }

    public static boolean isAgreePrivacy() {
        return getBoolean("is_agree_privacy");
    }

    public static boolean isDefaultUsePressureDraw() {
        return getBooleanWithDefault("is_default_use_pressure_draw", false);
    }

    public static boolean isForceHorizontal() {
        // Until a value is stored, the result follows DeviceUtils.isTablet(), so the default
        // differs between tablets and phones.
        return getBooleanWithDefault("is_force_horizontal", DeviceUtils.isTablet());
    }

    public static boolean isFullScreen() {
        return getBoolean("is_full_screen");
    }

    public static boolean isHideMainActionButton() {
        return getBoolean("is_hide_main_action_button");
    }

    public static boolean isHideVipAction() {
        return getBooleanWithDefault("is_hide_vip_action", false);
    }

    public static boolean isInstalled() {
        return getBoolean("is_installed");
    }

    public static boolean isLogin() {
        return getBoolean("is_login");
    }

    public static boolean isNeedCheckAllPermission() {
        // Defaults to true, unlike most flags here, so this stays true until something stores
        // false.
        return getBooleanWithDefault("is_need_check_all_permission", true);
    }

    public static boolean isNeedCheckVip() {
        return getBoolean("is_need_check_vip");
    }

    public static boolean isNeedShowAd() {
        // Read from a key suffixed with the package name by resolveKey; setNeedShowAd writes the
        // same suffixed key.
        return getBooleanWithDefault("is_need_show_ad", false);
    }

    public static boolean isRememberPassword() {
        return getBooleanWithDefault("is_remember_password", false);
    }

    public static boolean isShowFreeDrawTip() {
        return getBoolean("is_show_free_draw_tip");
    }

    public static boolean isShowCloudSyncTip() {
        return getBooleanWithDefault("is_show_cloud_sync_tip", false);
    }

    /**
     * The account id is switched before saving, so later cloud-sync reads and writes go to the new
     * account's keys; passing null clears both the id and the stored user.
     */
    public static void setUserInfo(UserInfo userInfo) {
        if (userInfo != null) {
            accountId = userInfo.getAccountId();
        } else {
            accountId = "";
        }
        // The user_info key is not per-account, so it holds only the latest user.
        putObject("user_info", userInfo);
    }

    public static void setAdStrategy(int strategy) { putInt2("ad_strategy", strategy); }

    public static void setAdUserId(String adUserId) {
        putString2("ad_user_id", adUserId);
    }

    public static void setAgreePrivacy(boolean isAgree) {
        putBoolean2("is_agree_privacy", isAgree);
    }

    public static void setInstallTime(long time) {
        putLong2("install_time", time);
    }

    public static void setAppStartCount(int count) {
        putInt2("app_start_count", count);
    }

    private static void putBoolean2(String key, boolean isAgree) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after already sees the new value.
        preferences.edit().putBoolean(resolveKey(key), isAgree).apply();
    }

    public static void setDeviceOaid(String oaid) {
        putString2("device_oaid", oaid);
    }

    public static void setDrawMode(int mode) {
        putInt2("draw_mode", mode);
    }

    public static void setDrawTextCount(int count) {
        putInt2("draw_text_count", count);
    }

    public static void setFillColorCount(int count) {
        putInt2("fill_color_count", count);
    }

    public static void unregisterListener() {
        // Writes are no longer logged after this; reads and writes keep working.
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    public static void setForceHorizontal(boolean isForceHorizontal) {
        putBoolean2("is_force_horizontal", isForceHorizontal);
    }

    public static String getAdUserId() {
        return getString("ad_user_id");
    }

    public static void setShowFreeDrawTip(boolean isShow) {
        putBoolean2("is_show_free_draw_tip", isShow);
    }

    public static long getInstallTime() {
        // Returns -1 when the time was never stored, so callers can tell an unset time from zero.
        return getLongOrMinusOne("install_time");
    }

    public static void setFullScreen(boolean isFullScreen) {
        putBoolean2("is_full_screen", isFullScreen);
    }

    public static int getAppStartCount() {
        return getInt("app_start_count", 0);
    }

    public static void setHideMainActionButton(boolean isHide) {
        putBoolean2("is_hide_main_action_button", isHide);
    }

    private static boolean getBoolean(String key) {
        // Most boolean flags here go through this helper and so read false until they are stored.
        return getBooleanWithDefault(key, false);
    }

    public static void setHideVipAction(boolean isHideVipAction) {
        putBoolean2("is_hide_vip_action", isHideVipAction);
    }

    private static boolean getBooleanWithDefault(String key, boolean defaultValue) {
        return preferences.getBoolean(resolveKey(key), defaultValue);
    }

    public static void setInstalled(boolean isAgree) {
        putBoolean2("is_installed", isAgree);
    }

    public static int getDrawMode() {
        // Unlike the counters, which default to 0, the draw mode reads 1 when never set.
        return getInt("draw_mode", 1);
    }

    /**
     * Public, so callers outside this class can store ints under any key; the key still passes
     * through resolveKey.
     */
    public static void putInt2(String key, int count) {
        preferences.edit().putInt(resolveKey(key), count).apply();
    }

    public static int getDrawTextCount() {
        return getInt("draw_text_count", 0);
    }

    public static void setLogin(boolean login) {
        putBoolean2("is_login", login);
    }

    public static int getFillColorCount() {
        return getInt("fill_color_count", 0);
    }

    public static void setLastAnonymousSignTime(long time) {
        putLong2("last_anonymous_sign_time", time);
    }

    public static int getInt(String key, int defaultValue) {
        return preferences.getInt(resolveKey(key), defaultValue);
    }

    public static void setLastBackgroundTime(long time) {
        putLong2("last_background_time", time);
    }

    // cloud sync keys are stored per account, the ad flag per package
    private static String resolveKey(String key) {
        // Keys are matched by exact string; any key not listed is stored under its own name.
        switch (key) {
            case "is_buy_cloud_sync":
            case "last_cloud_sync_time":
            case "is_cloud_sync":
                // Example: with accountId "u1", "last_cloud_sync_time" is stored as
                // "last_cloud_sync_time_u1"; after setUserInfo switches to "u2" the same getter
                // reads "last_cloud_sync_time_u2". accountId is read at call time, so each account
                // keeps its own sync state.
                key = key + "_" + accountId;
                break;
            case "is_need_show_ad":
                // The suffix is the package name of the context passed to init, so this key needs
                // init to have run first.
                key = key + "_" + PackageUtils.getPackageName(context);
                break;
            default:
                break;
        }
        return key;
    }

    public static void setLastCloudSyncTime(long time) {
        putLong2("last_cloud_sync_time", time);
    }

    public static long getLastAnonymousSignTime() {
        return getLongOrMinusOne("last_anonymous_sign_time");
    }

    public static void setLastLookVideoTime(long time) {
        putLong2("last_look_video_time", time);
    }

    public static long getLastBackgroundTime() {
        return getLongOrMinusOne("last_background_time");
    }

    public static void putLong2(String key, long time) {
        preferences.edit().putLong(resolveKey(key), time).apply();
    }

    public static long getLastCloudSyncTime() {
        return getLongOrMinusOne("last_cloud_sync_time");
    }

    public static void setNeedCheckAllPermission(boolean isNeedCheck) {
        putBoolean2("is_need_check_all_permission", isNeedCheck);
    }

    public static long getLastLookVideoTime() {
        return getLongOrMinusOne("last_look_video_time");
    }

    public static void setNeedCheckVip(boolean needCheckVip) {
        putBoolean2("is_need_check_vip", needCheckVip);
    }

    /**
     * Boxes the primitive from getLongWithDefault into a Long; callers assigning it to a long
     * unbox it again.
     */
    public static Long getLongOrMinusOne(String key) {
        return getLongWithDefault(key, -1L);
    }

    /**
     * A null value is saved as an empty string rather than removing the key, and getObject reads
     * that back as null. Each call builds a new Gson, which serializes the object's fields by
     * reflection.
     */
    public static void putObject(String key, Object value) {
        if (value == null) {
            preferences.edit().putString(resolveKey(key), "").apply();
        } else {
            preferences.edit().putString(resolveKey(key), new Gson().toJson(value)).apply();
        }
    }

    public static Long getLongWithDefault(String key, long defaultTime) {
        return preferences.getLong(resolveKey(key), defaultTime);
    }

    public static void setPictureFormat(int format) {
        putInt2("picture_format", format);
    }

    public static <T> T getObject(String key, Class<T> cls) {
        String json = preferences.getString(resolveKey(key), "");
        // This covers both a missing key, read with an empty default, and a value cleared by
        // putObject(null).
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // Malformed stored JSON makes Gson throw instead of returning null.
        return new Gson().fromJson(json, cls);
    }

    public static void setRememberPassword(boolean isRemember) {
        putBoolean2("is_remember_password", isRemember);
    }

    public static int getPictureFormat() {
        return getInt("picture_format", 0);
    }

    public static void setNeedShowAd(boolean isNeed) {
        putBoolean2("is_need_show_ad", isNeed);
    }

    private static String getString(String key) {
        // Missing keys read as an empty string, not null.
        return preferences.getString(resolveKey(key), "");
    }

    public static void setShowGuidePage(boolean isShowGuidePage) {
        putBoolean2("is_show_guide_page", isShowGuidePage);
    }

    public static int getTodayLookVideoCount() {
        return getInt("today_look_video_count", 0);
    }

    public static void setShowCloudSyncTip(boolean isShow) {
        putBoolean2("is_show_cloud_sync_tip", isShow);
    }

    public static int getCurrVipTryCount() {
        return getInt("curr_vip_try_count", 0);
    }

    private static void putString2(String key, String id) {
        // A null id makes SharedPreferences remove the key, so getString then returns its empty
        // default.
        preferences.edit().putString(resolveKey(key), id).apply();
    }

    public static String getUnlockQqWechat() {
        return getString("unlock_qq_wechat");
    }

    public static void setTodayLookVideoCount(int count) {
        putInt2("today_look_video_count", count);
    }

    public static int getUseGradientBgCount() {
        return getInt("use_gradient_bg_count", 0);
    }

    public static void setCurrVipTryCount(int count) {
        putInt2("curr_vip_try_count", count);
    }

    public static int getUseShapeCount() {
        return getInt("use_shape_count", 0);
    }

    public static void setUnlockQqWechat(String unlockStr) {
        putString2("unlock_qq_wechat", unlockStr);
    }

    public static UserInfo getUserInfo() {
        // Null when no user was ever saved or setUserInfo(null) has cleared it.
        return getObject("user_info", UserInfo.class);
    }

    public static void setUseGradientBgCount(int count){
        putInt2("use_gradient_bg_count", count);
    }

    public static boolean isAdClosed() {
        return getBoolean("is_ad_closed");
    }

    public static void setAdClosed(boolean isClosed) {
        putBoolean2("is_ad_closed", isClosed);
    }

    public static boolean isDebugMode() {
        return getBoolean("is_debug_mode");
    }

    public static boolean isPayPending() {
        return getBoolean("is_pay_pending");
    }

    public static void setPayPending(boolean isPending) {
        putBoolean2("is_pay_pending", isPending);
    }

    public static boolean isPersonalizedAdOpen() {
        return getBooleanWithDefault("is_personalized_ad_open", true);
    }

    public static void setPersonalizedAdOpen(boolean isOpen) {
        putBoolean2("is_personalized_ad_open", isOpen);
    }

    public static boolean isSaveTipShown() {
        return getBoolean("is_save_tip_shown");
    }

    public static void setSaveTipShown(boolean isShown) {
        putBoolean2("is_save_tip_shown", isShown);
    }

    public static boolean isTransparentBackground() {
        return getBoolean("is_transparent_background");
    }

    public static int getExportScale() {
        // Export scale reads 1 and JPEG quality below reads 100 when they were never set.
        return getInt("export_scale", 1);
    }

    public static int getJpegQuality() {
        return getInt("jpeg_quality", 100);
    }

    public static int getCustomBrushUseCount() {
        return getInt("custom_brush_use_count", 0);
    }

    public static void setCustomBrushUseCount(int count) {
        putInt2("custom_brush_use_count", count);
    }

    public static int getCustomGradientCount() {
        return getInt("custom_gradient_count", 0);
    }

    public static void setCustomGradientCount(int count) {
        putInt2("custom_gradient_count", count);
    }

    public static void setPushToken(String token) {
        putString2("push_token", token);
    }

    public static boolean isBuyCloudSync() {
        // The key is suffixed with the current account id, so the answer changes with the
        // signed-in account and is false for an account that never stored it.
        return getBoolean("is_buy_cloud_sync");
    }

    /**
     * Parses the stored string as a JSON array of numbers, e.g. "[3,5]" gives [3, 5]; a missing
     * value gives an empty list. A stored value that is not an array, or holds an element that is
     * not a number, makes Gson throw.
     */
    public static List<Integer> getRecentColors() {
        List<Integer> colors = new ArrayList<>();
        String json = getString("recent_colors");
        if (!TextUtils.isEmpty(json)) {
            for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
                colors.add(element.getAsInt());
            }
        }
        return colors;
    }
}
