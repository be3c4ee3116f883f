/*
 * Loads the "paintbrush" native library once per process and declares the static JNI entry points
 * that BrushEngine uses. BrushEngine calls tryLoad before nativeCreate, then passes the returned
 * handle to the reset, configure, draw and release calls. Calling a native method before the
 * library is loaded throws UnsatisfiedLinkError, which BrushEngine catches as a LinkageError.
 */
package cn.vellelor.edu.paint.engine.brush;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * JNI 对接点：封装原生库加载与笔画渲染的 native 接口
 */
public class NativeBrushEngine {

    /**
     * Volatile so a load on one thread is seen by the others. The flag is only ever set to true,
     * so a failed load is not cached and will be tried again.
     */
    private static volatile boolean loaded = false;

    /**
     * 尝试加载原生库，成功返回 true。
     */
    public static synchronized boolean tryLoad() {
        // The method is synchronized, so concurrent first calls do not load the library twice.
        if (loaded) {
            return true;
        }
        try {
            // Searches the app's native library path for the platform-specific file built from
            // this name.
            System.loadLibrary("paintbrush");
            loaded = true;
            Log.d("NativeBrushEngine", "Native brush engine loaded successfully");
            return true;
        } catch (UnsatisfiedLinkError error) {
            Log.e("NativeBrushEngine", "Native brush engine not available", error);
            return false;
        }
    }

    /**
     * 创建 native 上下文，返回句柄。
     */
    public static native long nativeCreate();

    /**
     * 释放 native 上下文。
     */
    public static native void nativeRelease(long handle);

    /**
     * 绘制单个笔画点。
     */
    public static native boolean nativeDrawStroke(long handle,
                                                  Bitmap bitmap,
                                                  int brushType,
                                                  float x,
                                                  float y,
                                                  float pressure,
                                                  float scale,
                                                  int color,
                                                  boolean pressureAvailable,
                                                  float speed);

    /**
     * 执行一次批量笔画渲染，将缓冲中的采样点绘制到 {@code bitmap}。
     */
    public static native boolean nativeDrawStrokeBatch(long handle,
                                                       android.graphics.Bitmap bitmap,
                                                       int brushType,
                                                       ByteBuffer buffer,
                                                       int pointCount,
                                                       float scale,
                                                       int color);

    /**
     * 重置 native 上下文，用于开始新的笔画。
     */
    public static native void nativeReset(long handle);

    /**
     * 设置最近一次的终点坐标。
     */
    public static native void nativeSetLastPosition(long handle, float x, float y);

    /**
     * 钢笔笔画收尾绘制
     *
     * @param handle    native上下文句柄
     * @param bitmap    目标Bitmap
     * @param brushType 笔刷类型（钢笔为 12）
     * @param endX      结束点X坐标
     * @param endY      结束点Y坐标
     * @param scale     笔刷缩放系数
     * @param color     ARGB颜色值
     * @return 是否成功渲染
     */
    public static native boolean nativeDrawStrokeEnd(long handle,
                                                     android.graphics.Bitmap bitmap,
                                                     int brushType,
                                                     float endX,
                                                     float endY,
                                                     float scale,
                                                     int color);

    /** Configure runtime parameters for a layered advanced brush. */
    public static native boolean nativeConfigureAdvancedBrush(long handle, int brushId,
                                                              float opacityRatio,
                                                              float flowRatio,
                                                              float spacingRatio,
                                                              float jitterRatio,
                                                              float scatterRatio, long seed);

    /** Configure a gradient from color stops; when disabled the paint color is used. */
    public static native boolean nativeConfigureGradient(long handle, boolean enabled,
                                                         int[] colorStops, float[] positions,
                                                         int count);
}
