/*
 * Loads the "paintbrush" native library at most once and exposes its bitmap compositing and
 * clearing functions. tryLoad is synchronized so concurrent callers load only once, and a failure
 * returns false so a later call can retry. Callers should use the native methods only after
 * tryLoad returned true.
 */
package cn.vellelor.edu.paint.engine.render;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * JNI bridge for native layer compositing.
 */
public class NativeLayerRenderer {
    /**
     * Volatile so isAvailable sees a load completed on another thread.
     */
    private static volatile boolean loaded;

    public static synchronized boolean tryLoad() {
        if (loaded) {
            return true;
        }
        try {
            System.loadLibrary("paintbrush");
            loaded = true;
            Log.d("NativeLayerRenderer", "Native layer renderer loaded");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.w("NativeLayerRenderer", "Native layer renderer not available", e);
            return false;
        }
    }

    public static boolean isAvailable() {
        return loaded;
    }

    public static native boolean nativeCompositeAllLayers(Bitmap bg, Bitmap[] layers, int[] alphas, int count, int opacity);
    public static native boolean nativeCompositeLayer(Bitmap bg, Bitmap layer, int layerAlpha);
    public static native boolean nativeClearBitmap(Bitmap bitmap);
}
