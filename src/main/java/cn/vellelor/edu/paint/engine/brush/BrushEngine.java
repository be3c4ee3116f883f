/*
 * Collects stroke samples as seven native-order floats each, up to 256 points, in a direct
 * ByteBuffer, and hands batches to NativeBrushEngine to render into a Bitmap. The native handle is
 * created lazily by ensureNativeEngine. Any native exception makes releaseNative drop it, and the
 * next call that needs it creates it again. A stroke usually starts with resetStroke or
 * prepareStroke, then may set configureAdvancedBrush or configureGradient, then appends points and
 * calls flushStrokeBatch. drawStroke instead does clear, append and flush for one point, and
 * drawFountainPenEnd adds the type-12 stroke end. Instance methods that touch the buffer or handle
 * are synchronized on the engine.
 */
package cn.vellelor.edu.paint.engine.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.util.Log;

import cn.vellelor.edu.paint.bean.BrushGradientInfo;
import cn.vellelor.edu.paint.bean.GradientColorStop;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushCatalog;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushParameters;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushRuntime;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * 主控调度类：集中管理笔刷、压感、数据封装与 JNI 调用
 */
public class BrushEngine {

    /**
     * The fields per point are x, y, pressure, speed, pressure-available flag, accel and
     * fingerPresent, at 4 bytes each, so each point takes 28 bytes.
     */
    private static final int STROKE_FIELD_COUNT = 7;
    /** 缓冲中可暂存的最大采样点数。 */
    private static final int MAX_PENDING_STROKES = 256;

    private final ByteBuffer strokeBuffer;
    private int pendingStrokeCount;

    private long nativeHandle = 0L;
    private boolean nativeReady;
    private final Context appContext;
    private final PressureManager pressureManager;


    public BrushEngine(Context context) {
        appContext = context.getApplicationContext();
        pressureManager = PressureManager.getInstance();
        // 256 × 7 × 4 = 7168 bytes. The buffer is direct and in native byte order so the native
        // side can read the floats as written.
        strokeBuffer = ByteBuffer.allocateDirect(MAX_PENDING_STROKES * STROKE_FIELD_COUNT * 4)
                .order(ByteOrder.nativeOrder());
        // If native setup fails here the engine is still built; it just reports failure from later
        // calls.
        ensureNativeEngine();
    }

    public synchronized boolean hasCapacity() {
        return pendingStrokeCount < MAX_PENDING_STROKES;
    }

    /** 是否为分层高级笔刷。 */
    public static boolean isAdvancedBrush(int brushType) {
        return AdvancedBrushCatalog.isLayeredType(brushType);
    }

    /** 判断笔刷类型是否受 Native 引擎支持（12 为钢笔）。 */
    public static boolean isSupportedBrush(int brushType) {
        // Types 9 to 12 are handled directly; any other type must be a layered type from
        // AdvancedBrushCatalog.
        return brushType == 9
                || brushType == 10
                || brushType == 11
                || brushType == 12
                || isAdvancedBrush(brushType);
    }

    /**
     * Input is first clamped to [0,1]. Type 9 uses a square root (0.25 gives 0.5). Type 10 maps
     * the S-curve output onto 0.3 plus 0.7 times that value. Type 12 uses 0.5 + 0.5p², so 0.5
     * gives 0.625. Any other type stays linear.
     */
    private float applyPressureCurve(int brushType, float pressure) {
        float normalized = Math.max(0f, Math.min(1f, pressure));
        switch (brushType) {
            case 9:
                return (float) Math.sqrt(normalized);
            case 10:
                return 0.3f + pressureManager.applyCurve(normalized, PressureManager.PressureCurve.S_CURVE) * 0.7f;
            case 12:
                return 0.5f + normalized * normalized * 0.5f;
            default:
                return normalized;
        }
    }

    /** 追加一个点（启用压感）。 */
    public synchronized boolean addPoint(int brushType, float x, float y, float pressure) {
        return addPointWithFlag(brushType, x, y, pressure, true);
    }

    /** 追加一个点，显式指定是否启用压感。 */
    public synchronized boolean addPointWithFlag(int brushType, float x, float y, float pressure, boolean pressureEnabled) {
        return addStrokePoint(brushType, x, y, pressure, pressureEnabled, 0f, 0f);
    }

    /** 追加一个点，速度与压感可用状态取自 PressureManager。 */
    public synchronized boolean addStrokePoint(int brushType, float x, float y, float pressure,
                                               boolean pressureEnabled, float accel,
                                               float fingerPresent) {
        // Speed and pressure availability are sampled from PressureManager at the moment the point
        // is appended.
        return appendStrokePoint(brushType, x, y, pressure, pressureEnabled,
                pressureManager.getSpeed(),
                pressureManager.isPressureAvailable(),
                accel, fingerPresent);
    }

    /** 追加一个点，显式传入速度与压感可用状态；缓冲已满时返回 false。 */
    public synchronized boolean appendStrokePoint(int brushType, float x, float y, float pressure,
                                                  boolean pressureEnabled, float speed,
                                                  boolean pressureAvailable,
                                                  float accel, float fingerPresent) {
        // When the buffer is full nothing is written; the caller has to flush before more points
        // fit.
        if (!hasCapacity()) {
            return false;
        }
        // With pressure disabled, pressure, speed, the availability flag, accel and fingerPresent
        // are all written as 0, and only x and y carry data.
        float adjustedPressure = pressureEnabled ? applyPressureCurve(brushType, pressure) : 0f;
        strokeBuffer.putFloat(x);
        strokeBuffer.putFloat(y);
        strokeBuffer.putFloat(adjustedPressure);
        // Negative speed becomes 0 and accel is clamped to [0,1]; fingerPresent is passed through
        // as given.
        strokeBuffer.putFloat(pressureEnabled ? Math.max(0f, speed) : 0f);
        strokeBuffer.putFloat(pressureEnabled && pressureAvailable ? 1f : 0f);
        strokeBuffer.putFloat(pressureEnabled ? Math.max(0f, Math.min(1f, accel)) : 0f);
        strokeBuffer.putFloat(pressureEnabled ? fingerPresent : 0f);
        // The count and the buffer position advance together, and every reset of one also resets
        // the other.
        pendingStrokeCount++;
        return true;
    }

    /** 清空待提交的采样点缓冲。 */
    public synchronized void clearBuffer() {
        ((Buffer) strokeBuffer).clear();
        pendingStrokeCount = 0;
    }

    public synchronized void drawStroke(Bitmap bitmap, Paint paint, int brushType, float x, float y,
                                        float pressure, float scale) {
        // Passes zero for accel and fingerPresent.
        drawStrokeAt(bitmap, paint, brushType, x, y, pressure, scale, 0f, 0f);
    }

    /**
     * 清空缓冲后绘制单个点。
     */
    public synchronized void drawStrokeAt(Bitmap bitmap, Paint paint, int brushType,
                                           float x, float y, float pressure, float scale,
                                           float accel, float fingerPresent) {
        if (bitmap == null || bitmap.isRecycled() || paint == null || !isSupportedBrush(brushType)) {
            return;
        }
        // Any points appended earlier and not yet flushed are thrown away, so this must not be
        // mixed with a batch in progress.
        clearBuffer();
        // Pressure is always enabled on this path.
        if (addStrokePoint(brushType, x, y, pressure, true, accel, fingerPresent)) {
            flushStrokeBatch(bitmap, paint, brushType, scale);
        }
    }

    /** 清空缓冲后以显式速度与压感可用状态绘制单个点。 */
    public synchronized boolean drawStrokeSegment(Bitmap bitmap, Paint paint, int brushType,
                                                  float x, float y, float pressure, float speed,
                                                  boolean pressureAvailable, float scale,
                                                  float accel, float fingerPresent) {
        if (bitmap == null || bitmap.isRecycled() || paint == null || !isSupportedBrush(brushType)) {
            return false;
        }
        clearBuffer();
        if (!appendStrokePoint(brushType, x, y, pressure, true, speed,
                pressureAvailable, accel, fingerPresent)) {
            return false;
        }
        return flushStrokeBatch(bitmap, paint, brushType, scale);
    }

    /**
     * 将缓冲中的采样点批量提交给 native 渲染，并清空缓冲。
     */
    public synchronized boolean flushStrokeBatch(Bitmap bitmap, Paint paint, int brushType, float scale) {
        // An empty batch counts as success without any native call.
        if (pendingStrokeCount == 0) {
            return true;
        }
        if (bitmap == null || bitmap.isRecycled() || paint == null || !isSupportedBrush(brushType)) {
            return false;
        }
        // Creates the native context again if an earlier failure released it.
        ensureNativeEngine();
        if (!nativeReady || nativeHandle == 0L) {
            Log.e("BrushEngine", "Native brush engine unavailable; stroke batch was not rendered");
            return false;
        }
        boolean ok;
        try {
            ok = NativeBrushEngine.nativeDrawStrokeBatch(
                    nativeHandle, bitmap, brushType, strokeBuffer, pendingStrokeCount, scale,
                    packPaintColor(paint));
            if (!ok) {
                Log.e("BrushEngine", "Native brush batch failed, brushType=" + brushType);
            }
        } catch (RuntimeException | LinkageError error) {
            Log.e("BrushEngine", "Native brush batch failed", error);
            releaseNative();
            return false;
        } finally {
            ((Buffer) strokeBuffer).clear();
            pendingStrokeCount = 0;
        }
        return ok;
    }

    /**
     * 钢笔笔画结束时绘制收笔
     *
     * @param bitmap 目标Bitmap
     * @param paint  画笔Paint
     * @param endX   结束点X坐标
     * @param endY   结束点Y坐标
     * @param scale  笔刷缩放系数
     * @return 是否成功
     */
    public synchronized boolean drawFountainPenEnd(Bitmap bitmap, Paint paint,
                                                   float endX, float endY, float scale) {
        // Always renders with brush type 12 whatever brush the caller used, and leaves the pending
        // buffer untouched.
        if (bitmap == null || bitmap.isRecycled() || paint == null) {
            return false;
        }

        ensureNativeEngine();
        if (!nativeReady || nativeHandle == 0L) {
            Log.e("BrushEngine", "Native brush engine unavailable; fountain-pen end was not rendered");
            return false;
        }

        try {
            boolean ok = NativeBrushEngine.nativeDrawStrokeEnd(
                    nativeHandle, bitmap, 12, endX, endY, scale,
                    packPaintColor(paint));
            if (!ok) {
                Log.e("BrushEngine", "Native fountain-pen end failed");
            }
            return ok;
        } catch (RuntimeException | LinkageError error) {
            Log.e("BrushEngine", "Native fountain-pen end failed", error);
            releaseNative();
            return false;
        }
    }

    /**
     * 确保 native 句柄初始化完成；失败时保持不可用状态。
     */
    public synchronized void ensureNativeEngine() {
        // Returns early while a live handle exists, so calling this often is cheap.
        if (nativeReady && nativeHandle != 0L) {
            return;
        }
        try {
            // A failed load is not remembered, so each later call tries the load again and logs
            // again.
            if (!NativeBrushEngine.tryLoad()) {
                nativeHandle = 0L;
                nativeReady = false;
                return;
            }
            nativeHandle = NativeBrushEngine.nativeCreate();
            // A zero handle from nativeCreate means the native context could not be created.
            nativeReady = nativeHandle != 0L;
            if (!nativeReady) {
                Log.e("BrushEngine", "Failed to create native brush context");
            }
        } catch (RuntimeException | LinkageError error) {
            Log.e("BrushEngine", "Failed to initialize native brush engine", error);
            nativeHandle = 0L;
            nativeReady = false;
        }
    }

    /**
     * 准备一次新的笔画：重置 native 状态，并清空当前缓冲。
     */
    public synchronized boolean prepareStroke(int brushType) {
        // Unlike resetStroke, this rejects unsupported types and reports whether the reset
        // happened.
        if (!isSupportedBrush(brushType)) {
            return false;
        }
        ensureNativeEngine();
        if (!nativeReady || nativeHandle == 0L) {
            return false;
        }
        try {
            NativeBrushEngine.nativeReset(nativeHandle);
            clearBuffer();
            return true;
        } catch (RuntimeException | LinkageError error) {
            Log.e("BrushEngine", "Failed to prepare native brush stroke", error);
            releaseNative();
            return false;
        }
    }

    /**
     * 释放 JNI 侧分配的资源。
     */
    public synchronized void releaseNative() {
        // The fields are cleared before the native call, so even if nativeRelease throws, the
        // engine will not use the old handle again; a second call finds 0 and returns.
        long handle = nativeHandle;
        nativeHandle = 0L;
        nativeReady = false;
        pendingStrokeCount = 0;
        ((Buffer) strokeBuffer).clear();
        if (handle == 0L) {
            return;
        }
        try {
            NativeBrushEngine.nativeRelease(handle);
        } catch (RuntimeException | LinkageError error) {
            Log.e("BrushEngine", "Failed to release native brush engine", error);
        }
    }


    /**
     * Does nothing at all when native code is unavailable, and in that case the pending buffer is
     * not cleared either.
     */
    public synchronized void resetStroke() {
        ensureNativeEngine();
        if (nativeReady && nativeHandle != 0L) {
            try {
                NativeBrushEngine.nativeReset(nativeHandle);
                clearBuffer();
            } catch (RuntimeException | LinkageError error) {
                Log.e("BrushEngine", "Failed to reset native brush engine", error);
                releaseNative();
            }
        }
    }

    public synchronized boolean configureAdvancedBrush(int brushId, AdvancedBrushParameters parameters,
                                                       long seed) {
        // Only layered types accept configuration.
        if (!isAdvancedBrush(brushId) || parameters == null) {
            return false;
        }
        ensureNativeEngine();
        if (!nativeReady || nativeHandle == 0L) {
            return false;
        }
        try {
            return NativeBrushEngine.nativeConfigureAdvancedBrush(nativeHandle, brushId,
                    parameters.getOpacityRatio(), parameters.getFlowRatio(),
                    parameters.getSpacingRatio(), parameters.getJitterRatio(),
                    parameters.getScatterRatio(), seed);
        } catch (RuntimeException | LinkageError error) {
            Log.e("BrushEngine", "Failed to configure advanced brush", error);
            releaseNative();
            return false;
        }
    }

    /** Acquire the stroke configuration for an advanced brush and apply it to the native engine. */
    public synchronized AdvancedBrushRuntime.StrokeConfiguration createStrokeConfiguration(int brushId) {
        if (!isAdvancedBrush(brushId)) {
            return null;
        }
        // Returns the configuration only if native code accepted it, and null otherwise.
        AdvancedBrushRuntime.StrokeConfiguration config =
                AdvancedBrushRuntime.acquireStrokeConfiguration(appContext, brushId);
        return configureAdvancedBrush(brushId, config.getParameters(), config.getSeed())
                ? config : null;
    }

    /** Configure the native gradient; null or disabled gradient info turns the gradient off. */
    public synchronized boolean configureGradient(BrushGradientInfo gradientInfo) {
        ensureNativeEngine();
        if (!nativeReady || nativeHandle == 0L) {
            return false;
        }

        try {
            // Null or disabled info switches the native gradient off.
            if (gradientInfo == null || !gradientInfo.isEnabled()) {
                return NativeBrushEngine.nativeConfigureGradient(
                        nativeHandle, false, null, null, 0);
            }

            List<GradientColorStop> stops = gradientInfo.getColorStops();
            // Only 2 to 16 stops are accepted. Otherwise this returns false without calling native
            // code, so the native gradient setting stays as it was.
            if (stops == null || stops.size() < 2 || stops.size() > 16) {
                Log.w("BrushEngine", "Invalid gradient stop count; using solid brush color");
                return false;
            }

            // Colors and positions are sent as parallel arrays with the same index.
            int[] colors = new int[stops.size()];
            float[] positions = new float[stops.size()];
            for (int i = 0; i < stops.size(); i++) {
                GradientColorStop stop = stops.get(i);
                colors[i] = stop.getColor();
                positions[i] = stop.getPosition();
            }

            boolean ok = NativeBrushEngine.nativeConfigureGradient(
                    nativeHandle, true, colors, positions, colors.length);
            if (!ok) {
                Log.e("BrushEngine", "Native gradient configuration failed");
            }
            return ok;
        } catch (RuntimeException | LinkageError error) {
            Log.e("BrushEngine", "Failed to configure native brush gradient", error);
            releaseNative();
            return false;
        }
    }

    /**
     * The paint's alpha replaces the color's top byte. For example, RGB 0x202124 with alpha 128
     * becomes 0x80202124.
     */
    private static int packPaintColor(Paint paint) {
        int rgb = paint.getColor() & 0x00FFFFFF;
        return (paint.getAlpha() << 24) | rgb;
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the native context when the owner never called releaseNative.
        releaseNative();
        super.finalize();
    }
}
