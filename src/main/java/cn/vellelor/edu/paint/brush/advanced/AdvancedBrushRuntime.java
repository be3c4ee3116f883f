package cn.vellelor.edu.paint.brush.advanced;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.welrara.baselib.data.BaseGlobalValue;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 高级画笔运行时状态管理器。
 * <p>
 * 维护当前激活的高级画笔 ID、参数、种子、自动配色和会话状态。
 */
public final class AdvancedBrushRuntime {

    /**
     * 笔画配置信息。
     * <p>
     * 封装笔画绘制所需的所有参数，包括笔刷 ID、参数和种子。
     */
    public static final class StrokeConfiguration {
        private final int brushId;
        private final AdvancedBrushParameters parameters;
        private final long seed;
        private final int variantType;
        private final int renderMode;

        StrokeConfiguration(int brushId,
                            AdvancedBrushParameters parameters,
                            long seed) {
            this.brushId = brushId;
            this.parameters = parameters;
            this.seed = seed;
            // If the id is not in the catalog, the variant defaults to 1 and the render mode to 0.
            AdvancedBrushCatalog.Brush brush = AdvancedBrushCatalog.getBrushById(brushId);
            this.variantType = brush != null ? brush.getVersion() : 1;
            this.renderMode = brush != null ? brush.getRevision() : 0;
        }

        /**
         * 获取笔刷参数。
         *
         * @return 笔刷参数
         */
        public AdvancedBrushParameters getParameters() {
            return parameters;
        }

        /**
         * 获取笔画种子。
         *
         * @return 笔画种子
         */
        public long getSeed() {
            return seed;
        }
    }

    /**
     * Writes happen under the class lock. The volatile fields are also read without it by
     * getSeed and getAutoColors.
     */
    private static volatile int brushId;
    private static volatile AdvancedBrushParameters parameters;
    private static volatile long seed;
    private static volatile int[] autoColors;
    /**
     * Touched only inside synchronized methods.
     */
    private static CanvasBrushSessionState sessionState;

    private static final AtomicLong seedCounter =
            new AtomicLong(System.nanoTime());

    /**
     * 请求笔画配置。
     * <p>
     * 如果笔刷 ID 发生变化或尚无参数，会重新读取参数；否则复用已有参数。
     * 每次调用都会生成新的种子并清空自动配色缓存。
     *
     * @param context  上下文
     * @param brushId  笔刷 ID
     * @return 笔画配置
     */
    public static synchronized StrokeConfiguration acquireStrokeConfiguration(
            @NonNull Context context,
            int brushId) {
        // Parameters are reloaded only when the brush changed or reset cleared them.
        // saveParameters keeps this cache current for the active brush.
        if (AdvancedBrushRuntime.brushId != brushId || parameters == null) {
            AdvancedBrushRuntime.brushId = brushId;
            parameters = getSessionState().getParameters(brushId);
        }
        // This mixes a counter that rises on every call with the clock, so back-to-back strokes
        // get different seeds.
        seed = seedCounter.incrementAndGet() ^ System.nanoTime();
        // A palette from the previous seed must not outlive it. computeAutoColors has to run
        // again.
        autoColors = null;
        return new StrokeConfiguration(brushId, parameters, seed);
    }

    /**
     * 重置所有运行时状态。
     * <p>
     * 清空当前笔刷 ID、参数、种子、自动配色和会话状态。
     */
    public static synchronized void reset() {
        // The old state is reset before it is dropped. The next getSessionState creates a new one.
        CanvasBrushSessionState state = sessionState;
        if (state != null) {
            state.reset();
        }
        sessionState = null;
        brushId = 0;
        parameters = null;
        seed = 0;
        autoColors = null;
    }

    /**
     * 获取自动配色数组的副本。
     *
     * @return 自动配色数组副本，如果尚未计算则返回 null
     */
    @Nullable
    public static int[] getAutoColors() {
        int[] colors = autoColors;
        // A copy is returned so callers cannot change the cached palette.
        return colors == null ? null : colors.clone();
    }

    /**
     * 获取指定笔刷的参数。
     * <p>
     * 如果笔刷 ID 匹配当前缓存，直接返回缓存参数；
     * 否则从会话状态读取。
     *
     * @param context 上下文
     * @param brushId 笔刷 ID
     * @return 笔刷参数
     */
    public static synchronized AdvancedBrushParameters getParameters(@NonNull Context context, int brushId) {
        AdvancedBrushParameters current = parameters;
        if (AdvancedBrushRuntime.brushId == brushId && current != null) {
            return current;
        }
        return getSessionState().getParameters(brushId);
    }

    /**
     * 判断指定笔刷是否支持自动配色。
     * <p>
     * 需要笔刷具备自动配色标志且已启用。
     *
     * @param brushId 笔刷 ID
     * @return true 表示支持并已启用自动配色，false 表示不支持或未启用
     */
    public static synchronized boolean supportsAutoColor(int brushId) {
        AdvancedBrushCatalog.Brush brush = AdvancedBrushCatalog.getBrushById(brushId);
        // Flag 8 is the same check used by setAutoColorEnabled.
        return brush != null && brush.hasFlag(8) &&
                getSessionState().isEnabled(brushId);
    }

    /**
     * 计算自动配色数组。
     *
     * @param brushId     笔刷 ID
     * @param count       数量
     * @return 自动配色数组，如果不支持自动配色则返回 null
     */
    @Nullable
    public static synchronized int[] computeAutoColors(int brushId, int count) {
        if (!supportsAutoColor(brushId)) {
            autoColors = null;
            return null;
        }
        // The palette uses the seed from the latest acquireStrokeConfiguration, which is 0 after
        // reset.
        autoColors = AdvancedBrushAutoColor.generatePalette(count, brushId, seed);
        return autoColors.clone();
    }

    /**
     * 选择笔刷（不更新全局状态）。
     * <p>
     * 此方法不修改 BaseGlobalValue.x。
     *
     * @param context 上下文
     * @param brushId 笔刷 ID
     */
    public static synchronized void selectBrush(@NonNull Context context, int brushId) {
        AdvancedBrushCatalog.Brush brush = AdvancedBrushCatalog.getBrushById(brushId);
        // Only built-in catalog brushes can be selected. Others are ignored.
        if (brush == null || !AdvancedBrushCatalog.isBuiltInBrush(brushId)) {
            return;
        }

        CanvasBrushSessionState state = getSessionState();
        // Saved session parameters are dropped, so the brush returns to its catalog defaults.
        state.removeParameters(brushId);
        AdvancedBrushRuntime.brushId = brushId;
        parameters = brush.getParameters();
    }

    /**
     * 应用笔刷（选择并激活）。
     * <p>
     * 更新运行时状态和全局状态（BaseGlobalValue.x）。
     *
     * @param context 上下文
     * @param brushId 笔刷 ID
     */
    public static synchronized void applyBrush(@NonNull Context context, int brushId) {
        AdvancedBrushCatalog.Brush brush = AdvancedBrushCatalog.getBrushById(brushId);
        if (brush == null) {
            return;
        }

        CanvasBrushSessionState state = getSessionState();
        AdvancedBrushRuntime.brushId = brushId;
        // Unlike selectBrush, this keeps any parameters saved in the session.
        parameters = state.getParameters(brushId);
        state.setSelectedBrush(brushId);

        BaseGlobalValue.selectedBrushId = BaseGlobalValue.currentBrush = BaseGlobalValue.currentBrushId = BaseGlobalValue.currentPenType = brushId;
    }

    /**
     * 获取会话状态。
     * <p>
     * 如果会话状态为 null，自动创建新的。
     *
     * @return 会话状态
     */
    @NonNull
    public static synchronized CanvasBrushSessionState getSessionState() {
        if (sessionState == null) {
            sessionState = new CanvasBrushSessionState();
        }
        return sessionState;
    }

    /**
     * 设置自动配色启用状态。
     * <p>
     * 仅对具备自动配色标志的笔刷有效。
     *
     * @param brushId 笔刷 ID
     * @param enabled 是否启用自动配色
     */
    public static synchronized void setAutoColorEnabled(int brushId, boolean enabled) {
        AdvancedBrushCatalog.Brush brush = AdvancedBrushCatalog.getBrushById(brushId);
        if (brush == null || !brush.hasFlag(8)) {
            return;
        }
        getSessionState().setEnabled(brushId, enabled);
    }

    /**
     * 保存笔刷参数。
     * <p>
     * 仅内置笔刷支持参数保存。
     *
     * @param context   上下文
     * @param brushId   笔刷 ID
     * @param params    新参数
     */
    public static synchronized void saveParameters(
            @NonNull Context context,
            int brushId,
            @Nullable AdvancedBrushParameters params) {
        // Non-built-in ids and null are ignored. The cache is updated only for the active brush.
        if (!AdvancedBrushCatalog.isBuiltInBrush(brushId) || params == null) {
            return;
        }

        getSessionState().setParameters(brushId, params);
        if (AdvancedBrushRuntime.brushId == brushId) {
            parameters = params;
        }
    }

    /**
     * 获取当前种子。
     *
     * @return 当前种子值
     */
    public static long getSeed() {
        return seed;
    }

    private AdvancedBrushRuntime() {
    }
}
