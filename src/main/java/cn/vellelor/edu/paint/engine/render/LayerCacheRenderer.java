/*
 * Draws a drawing's layer stack onto a canvas. When there are several layers and a current layer,
 * the other visible layers are composited natively. Layers before the current one in list order go
 * into layerBitmap and layers after it go into cacheBitmap. A frame then draws layerBitmap, the
 * current layer at its own alpha, the live paths and cacheBitmap. The caches are rebuilt only
 * while context.cacheDirty is set, which markDirty and any bitmap reallocation do. With one layer,
 * no current layer, a failed rebuild or an active layer still in the list, each visible layer is
 * drawn directly instead.
 */
package cn.vellelor.edu.paint.engine.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.engine.brush.BrushEngine;
import cn.vellelor.edu.paint.engine.core.DrawViewContext;
import cn.vellelor.edu.paint.engine.core.DrawViewHost;
import cn.welrara.baselib.data.BaseGlobalValue;

import java.util.Iterator;
import java.util.List;

/**
 * Draws the layer stack, caching the layers below and above the current layer.
 */
public class LayerCacheRenderer {
    /**
     * Static and shared by all instances: null until the first constructor runs, and refreshCache
     * retries the load while it is not TRUE.
     */
    private static Boolean nativeLoaded;

    private final DrawViewContext context;
    private final DrawViewHost host;
    /**
     * While set and still present in the layer list, the cache is bypassed and every layer is
     * drawn directly.
     */
    private LayerInfo activeLayer;

    public LayerCacheRenderer(DrawViewContext context, DrawViewHost host) {
        this.context = context;
        this.host = host;
        if (nativeLoaded == null) {
            nativeLoaded = NativeLayerRenderer.tryLoad();
        }
    }

    /**
     * Returns true when the current layer's paths were drawn; on the cached route that is always
     * true.
     */
    private boolean drawLayers(Canvas canvas) {
        if (context.layerList == null || context.layerList.size() == 0) {
            return false;
        }

        if (activeLayer != null) {
            if (context.layerList.contains(activeLayer)) {
                return drawVisibleLayers(canvas);
            }
            // The active layer was removed from the list, so it is cleared and the cache marked
            // for rebuild before falling through to the cached route.
            activeLayer = null;
            markDirty();
        }

        if (context.layerList.size() <= 1 || context.currentLayer == null) {
            return drawVisibleLayers(canvas);
        }

        ensureBitmaps();
        if (context.cacheDirty) {
            refreshCache();
            // A rebuild can fail because the library did not load, a bitmap could not be allocated
            // or a native call returned false. The flag then stays set, this frame is drawn
            // directly and the next frame retries.
            if (context.cacheDirty) {
                return drawVisibleLayers(canvas);
            }
        }

        if (context.layerBitmap != null) {
            context.eraserPaint.setAlpha(255);
            canvas.drawBitmap(context.layerBitmap, 0, 0, context.eraserPaint);
        }

        Bitmap currentBitmap = context.currentLayer.getBitmap();
        if (!context.currentLayer.isHide() && currentBitmap != null && !currentBitmap.isRecycled()) {
            // eraserPaint is shared, so its alpha is restored to 255 after each layer with its own
            // alpha.
            context.eraserPaint.setAlpha(context.currentLayer.getLayerAlpha());
            canvas.drawBitmap(currentBitmap, 0, 0, context.eraserPaint);
            context.eraserPaint.setAlpha(255);
        }

        drawPaths(canvas);

        if (context.cacheBitmap != null) {
            context.eraserPaint.setAlpha(255);
            canvas.drawBitmap(context.cacheBitmap, 0, 0, context.eraserPaint);
        }
        return true;
    }

    /**
     * Clears both caches, then sorts each visible layer by whether the current layer has been
     * passed yet. For layers [A, B, C] with B current, A goes into layerBitmap and C into
     * cacheBitmap. Layers with a null or recycled bitmap or alpha 0 are skipped. Any false from a
     * native call returns false so the cache stays dirty; LinkageError is caught too, as a missing
     * native method raises one.
     */
    private boolean rebuildNativeCache() {
        try {
            if (!NativeLayerRenderer.nativeClearBitmap(context.layerBitmap)
                    || !NativeLayerRenderer.nativeClearBitmap(context.cacheBitmap)) {
                return false;
            }

            boolean passedActiveLayer = false;
            Iterator<LayerInfo> iterator = context.layerList.iterator();
            while (iterator.hasNext()) {
                LayerInfo layer = iterator.next();
                // Identity comparison, so only that exact object counts as the current layer.
                if (layer == context.currentLayer) {
                    passedActiveLayer = true;
                } else if (!layer.isHide()) {
                    Bitmap bitmap = layer.getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        int alpha = layer.getLayerAlpha();
                        if (alpha > 0) {
                            boolean composited = !passedActiveLayer
                                    ? NativeLayerRenderer.nativeCompositeLayer(context.layerBitmap, bitmap, alpha)
                                    : NativeLayerRenderer.nativeCompositeLayer(context.cacheBitmap, bitmap, alpha);
                            if (!composited) {
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        } catch (RuntimeException | LinkageError e) {
            Log.w("LayerCacheRenderer", "Native layer cache rebuild failed", e);
            return false;
        }
    }

    /**
     * Holds context.lockObject while drawing when one is set, so the layer list and path lists are
     * read under the same monitor as their writers that use it.
     */
    public boolean draw(Canvas canvas) {
        boolean currentTileDrawn;
        if (context.lockObject == null) {
            currentTileDrawn = drawLayers(canvas);
        } else {
            synchronized (context.lockObject) {
                currentTileDrawn = drawLayers(canvas);
            }
        }
        return currentTileDrawn;
    }

    /**
     * Paths are drawn right after the current layer, giving the same order as the cached route.
     * The layer must also be selected, otherwise no paths are drawn and the result is false.
     */
    public boolean drawVisibleLayers(Canvas canvas) {
        boolean currentTileDrawn = false;
        for (LayerInfo layerInfo : context.layerList) {
            if (layerInfo == null || layerInfo.isHide()) {
                continue;
            }

            Bitmap bitmap = layerInfo.getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                continue;
            }

            context.eraserPaint.setAlpha(layerInfo.getLayerAlpha());
            canvas.drawBitmap(bitmap, 0, 0, context.eraserPaint);
            context.eraserPaint.setAlpha(255);

            if (layerInfo.isSelected() && layerInfo == context.currentLayer) {
                drawPaths(canvas);
                currentTileDrawn = true;
            }
        }
        return currentTileDrawn;
    }

    /**
     * Path and paint lists are paired by index and drawn only when both are non-empty and the same
     * size. With 3 paths and 2 paints, nothing from that pair is drawn.
     */
    public void drawPaths(Canvas canvas) {
        List<Path> pathList = context.undoPaths;
        List<Paint> paintList = context.paintHistory;
        int drawMode = context.drawMode;
        int brushType = context.brushType;
        boolean onlyLiveOesLayer = brushType == 7
                && BrushEngine.isSupportedBrush(BaseGlobalValue.currentBrush)
                && drawMode == 0;
        // With brush type 7, a supported current brush and draw mode 0, the main pair is skipped,
        // but the symmetry pair below is still considered.
        if (!onlyLiveOesLayer && pathList != null && paintList != null) {
            int pathCount = pathList.size();
            int paintCount = paintList.size();
            if (pathCount > 0 && pathCount == paintCount && (drawMode == 0 || drawMode == 2)) {
                for (int drawIndex = 0; drawIndex < pathCount; drawIndex++) {
                    canvas.drawPath(pathList.get(drawIndex), paintList.get(drawIndex));
                }
            }
        }

        // The symmetry pair comes from redoPaths and paintList and is drawn only when the host's
        // symmetry type is nonzero and drawMode is 0.
        if (host.getSymmetryType() != 0) {
            List<Path> symmertyPathList = context.redoPaths;
            List<Paint> symmertyPaintList = context.paintList;
            if (symmertyPathList != null && symmertyPaintList != null) {
                int pathCount = symmertyPathList.size();
                int paintCount = symmertyPaintList.size();
                if (pathCount > 0 && pathCount == paintCount && drawMode == 0) {
                    for (int drawIndex = 0; drawIndex < pathCount; drawIndex++) {
                        canvas.drawPath(symmertyPathList.get(drawIndex), symmertyPaintList.get(drawIndex));
                    }
                }
            }
        }
    }

    public boolean removeActiveLayer(LayerInfo layer) {
        if (!isActiveLayer(layer)) {
            return false;
        }
        activeLayer = null;
        return true;
    }

    /**
     * Reallocates each cache bitmap when it is null, recycled or not at the host's draw size, and
     * marks the cache dirty. OutOfMemoryError leaves the field null, so refreshCache returns early
     * and the frame falls back to direct drawing. A zero or negative size does nothing.
     */
    public void ensureBitmaps() {
        int width = host.getDrawWidth();
        int height = host.getDrawHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        if (context.layerBitmap == null || context.layerBitmap.isRecycled()
                || context.layerBitmap.getWidth() != width || context.layerBitmap.getHeight() != height) {
            if (context.layerBitmap != null && !context.layerBitmap.isRecycled()) {
                context.layerBitmap.recycle();
            }
            try {
                context.layerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                markDirty();
            } catch (OutOfMemoryError e) {
                context.layerBitmap = null;
            }
        }
        if (context.cacheBitmap == null || context.cacheBitmap.isRecycled()
                || context.cacheBitmap.getWidth() != width || context.cacheBitmap.getHeight() != height) {
            if (context.cacheBitmap != null && !context.cacheBitmap.isRecycled()) {
                context.cacheBitmap.recycle();
            }
            try {
                context.cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                markDirty();
            } catch (OutOfMemoryError e) {
                context.cacheBitmap = null;
            }
        }
    }

    /**
     * Needs a current layer and both cache bitmaps. cacheDirty is cleared only after a full native
     * rebuild succeeds, and otherwise stays set so the next frame retries.
     */
    public void refreshCache() {
        if (context.currentLayer == null) {
            return;
        }
        if (context.layerBitmap == null || context.cacheBitmap == null) {
            return;
        }
        if (!Boolean.TRUE.equals(nativeLoaded)) {
            nativeLoaded = NativeLayerRenderer.tryLoad();
        }
        if (!Boolean.TRUE.equals(nativeLoaded) || !rebuildNativeCache()) {
            Log.e("LayerCacheRenderer", "Native layer cache rebuild failed");
            return;
        }
        context.cacheDirty = false;
    }

    /**
     * Does not mark the cache dirty; drawLayers bypasses the cache anyway while the layer stays in
     * the list.
     */
    public boolean setActiveLayer(LayerInfo layer) {
        if (layer == null) {
            return false;
        }
        activeLayer = layer;
        return true;
    }

    public void markDirty() {
        context.cacheDirty = true;
    }

    public boolean isActiveLayer(LayerInfo layer) {
        return layer != null && activeLayer == layer;
    }
}
