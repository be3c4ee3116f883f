/*
 * Logs analytics events for the advanced brush feature, but only after the user has agreed to the
 * privacy policy. logEvent builds the device-level common parameters, overlays the caller's
 * parameters filtered through the fixed key whitelist, and writes the merged map to logcat at info
 * level. buildEventParams builds the brush and entitlement part of that caller map. The anonymous
 * id is stored in a private SharedPreferences file, so later events reuse it until that storage is
 * cleared.
 */
package cn.vellelor.edu.paint.brush.advanced;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.AppUtils;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.PackageUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 高级笔刷分析事件：只保留白名单内的参数键，并附加公共上下文后输出日志。
 */
public final class AdvancedBrushAnalytics {

    /**
     * Whitelist of caller-supplied keys; any other key passed to logEvent is silently dropped.
     */
    private static final Set<String> allowedKeys;
    static {
        HashSet<String> s = new HashSet<>();
        java.util.Collections.addAll(s,
                "brush_id", "category_id", "pack_id", "entitlement",
                "source", "action", "entry",
                "orientation", "form_factor", "duration_bucket",
                "last_view", "from_view", "to_view",
                "from_category", "to_category",
                "query_length_bucket", "result_count_bucket",
                "changed_parameter_count", "reset",
                "mode", "remaining_quota", "stage", "result", "error_class",
                "asset_type", "context", "abi", "api_bucket",
                "unique_brush_count_bucket");
        // Wrapped as unmodifiable so the whitelist cannot change after class initialization.
        allowedKeys = java.util.Collections.unmodifiableSet(s);
    }

    private AdvancedBrushAnalytics() {}

    /** 所有事件自动附加的设备级上下文（非个人标识）。 */
    private static Map<String, String> buildCommonParams() {
        Application context = AppUtils.getApp();
        Map<String, String> p = new LinkedHashMap<>();
        p.put("anonymous_user_id", getOrCreateAnonymousId(context));
        p.put("app_version", "9.3.4");
        p.put("channel", PackageUtils.getChannel(context));
        p.put("os_tier", osTier());
        p.put("performance_bucket", performanceBucket());
        p.put("catalog_version", String.valueOf(2));
        p.put("is_vip", String.valueOf(BaseAppUtils.isVip()));
        p.put("entry", "main_canvas_brush_library");
        return p;
    }

    /** 匿名随机标识：不是设备号、IMEI、AndroidID，应用重装后会变。 */
    private static String getOrCreateAnonymousId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("advanced_brush_analytics_v1", Context.MODE_PRIVATE);
        String id = sp.getString("anonymous_id", null);
        // An empty stored value is treated like a missing one and replaced with a fresh random
        // UUID.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("anonymous_id", id).apply();
        }
        return id;
    }

    /** 设备档位分桶（low/medium/high），不含具体型号。 */
    private static String performanceBucket() {
        // maxMemory is this VM's heap limit, not device RAM. For example, a 512 MB heap with 8
        // cores gives "high", 512 MB with 4 cores gives "medium", and a 192 MB heap gives "low".
        long memMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        int cores = Runtime.getRuntime().availableProcessors();
        if (memMb >= 512 && cores >= 8) return "high";
        if (memMb >= 256 && cores >= 4) return "medium";
        return "low";
    }

    /** Android API 大版本桶。 */
    private static String osTier() {
        int api = Build.VERSION.SDK_INT;
        // Checks run from highest to lowest, so API 30 returns "29_32". Any level below 26 falls
        // into "21_25", including levels below 21.
        if (api >= 33) return "33_plus";
        if (api >= 29) return "29_32";
        if (api >= 26) return "26_28";
        return "21_25";
    }

    private static Map<String, String> filterAllowed(Map<String, String> params) {
        Map<String, String> out = new LinkedHashMap<>();
        // A null map yields an empty result, so the event then carries only the common parameters.
        if (params == null) {
            return out;
        }
        for (Map.Entry<String, String> e : params.entrySet()) {
            String k = e.getKey();
            if (!allowedKeys.contains(k)) {
                continue;
            }
            // Keeps the caller's iteration order, and keeps null values as they are.
            out.put(k, e.getValue());
        }
        return out;
    }

    public static void logEvent(String eventName, Map<String, String> params) {
        // Any RuntimeException from preferences, channel lookup or logging is swallowed, so
        // analytics can never break the calling flow.
        try {
            // Returning here, before buildCommonParams, means no anonymous id is created or stored
            // until consent is given.
            if (!SharedPreferenceService.isAgreePrivacy()) {
                return;
            }
            Map<String, String> filtered = buildCommonParams();
            // Caller values are applied after the common ones, so a whitelisted "entry" from the
            // caller replaces the default "main_canvas_brush_library".
            filtered.putAll(filterAllowed(params));
            Log.i("AdvancedBrushAnalytics", eventName + " " + filtered);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Both keys produced here are on the whitelist. A null brush or a null entitlement simply
     * omits its keys.
     */
    public static Map<String, String> buildEventParams(AdvancedBrushCatalog.Brush brush, String entitlement) {
        Map<String, String> params = new LinkedHashMap<>();
        if (brush != null) {
            params.put("brush_id", String.valueOf(brush.getId()));
            params.put("category_id", String.valueOf(brush.getCategory()));
        }
        if (entitlement != null) {
            params.put("entitlement", entitlement);
        }
        return params;
    }
}
