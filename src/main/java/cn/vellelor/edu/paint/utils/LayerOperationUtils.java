/*
 * Static helpers for paint layers: they check an index against its neighbour in a list, wait on
 * and release a layer's bitmap and saved image files, and merge two equally sized layers into a
 * new one. Merging first waits for any pending image writes on both source layers. It then renders
 * each visible layer with its own opacity into fresh ARGB_8888 bitmaps, saves those as image
 * records and wraps the result in a new LayerInfo. The private drawing helpers share one
 * drawability test, so hidden, fully transparent, recycled or empty layers add nothing to any
 * render.
 */
package cn.vellelor.edu.paint.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import cn.vellelor.edu.paint.bean.DrawInfo;
import cn.vellelor.edu.paint.bean.ExtendDrawInfo;
import cn.vellelor.edu.paint.bean.LayerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class LayerOperationUtils {

    private LayerOperationUtils() {
    }

    /**
     * Pins an alpha into the 0 to 255 range a Paint accepts, so 300 becomes 255 and -5 becomes 0.
     */
    private static int clampAlpha(int alpha) {
        return Math.max(0, Math.min(255, alpha));
    }

    /**
     * Returns the lower index of an adjacent pair (index, index + 1) that both fit in a list of
     * stepListSize, or -1 if they do not. Moving down shifts the index back by one first. Examples
     * with size 4: up from 2 gives 2, up from 3 gives -1 because 4 is out of range, down from 0
     * gives -1, and down from 3 gives 2.
     */
    public static int getValidIndex(int localIndex, int stepListSize, boolean up) {
        if (!up) {
            localIndex -= 1;
        }
        if (localIndex < 0 || localIndex + 1 >= stepListSize) {
            return -1;
        }
        return localIndex;
    }

    /**
     * Only the bitmap is recycled; saved image files stay on disk, unlike with releaseLayer.
     */
    public static void recycleLayerBitmap(LayerInfo layerInfo) {
        if (layerInfo != null) {
            recycleBitmap(layerInfo.getBitmap());
        }
    }

    /**
     * Blocks on each record's pending full-image write; a null list or a null entry is skipped.
     */
    private static void awaitPendingWrites(List<DrawInfo> drawInfos) {
        if (drawInfos == null) {
            return;
        }
        for (DrawInfo drawInfo : drawInfos) {
            if (drawInfo != null) {
                drawInfo.awaitPendingFullImageWrite();
            }
        }
    }

    /**
     * Waits on both the saved history records and the full-image records of the layer; a null
     * layer returns at once.
     */
    public static void awaitLayerWrites(LayerInfo layerInfo) {
        if (layerInfo == null) {
            return;
        }
        awaitPendingWrites(layerInfo.getSaveDrawInfos());
        awaitPendingWrites(layerInfo.getFullImageDrawInfos());
    }

    /**
     * Wraps a bitmap as an image record placed at the origin and sized to the bitmap, then writes
     * its pixels to a file through that record.
     */
    private static DrawInfo createImageDrawInfo(Bitmap bitmap) {
        DrawInfo drawInfo = new DrawInfo();
        drawInfo.setMode(8);
        drawInfo.setImgType(11);
        drawInfo.setOriginImgType(11);
        drawInfo.setImgX(0);
        drawInfo.setImgY(0);
        drawInfo.setImgWidth(bitmap.getWidth());
        drawInfo.setImgHeight(bitmap.getHeight());
        drawInfo.saveImgDataToFile(bitmap, true);
        return drawInfo;
    }

    private static void deleteImageFiles(List<DrawInfo> drawInfos) {
        if (drawInfos == null) {
            return;
        }
        for (DrawInfo drawInfo : drawInfos) {
            if (drawInfo == null) {
                continue;
            }
            // Waiting first keeps a file from being deleted while its write is still pending;
            // records without a path are skipped, and the result of delete is not checked.
            drawInfo.awaitPendingFullImageWrite();
            ExtendDrawInfo extendDrawInfo = drawInfo.getExtendDrawInfo();
            if (extendDrawInfo == null || extendDrawInfo.getImgPath() == null) {
                continue;
            }
            File imageFile = new File(extendDrawInfo.getImgPath());
            if (imageFile.exists()) {
                imageFile.delete();
            }
        }
    }

    /**
     * Recycles the layer bitmap and deletes the files behind its saved history records; files of
     * its full-image records are not touched here.
     */
    public static void releaseLayer(LayerInfo layerInfo) {
        if (layerInfo == null) {
            return;
        }
        recycleBitmap(layerInfo.getBitmap());
        deleteImageFiles(layerInfo.getSaveDrawInfos());
    }

    private static void drawLayer(Canvas canvas, LayerInfo layerInfo) {
        // A hidden layer, an alpha of 0 or below, or a bitmap that is not drawable means nothing
        // is drawn; otherwise the bitmap is drawn at the origin with the clamped layer alpha.
        if (!hasDrawableBitmap(layerInfo) || layerInfo.isHide() || layerInfo.getLayerAlpha() <= 0) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setAlpha(clampAlpha(layerInfo.getLayerAlpha()));
        canvas.drawBitmap(layerInfo.getBitmap(), 0, 0, paint);
    }

    /**
     * A bitmap counts as drawable only when it is present, not recycled and at least 1x1.
     */
    private static boolean hasDrawableBitmap(LayerInfo layerInfo) {
        if (layerInfo == null) {
            return false;
        }
        Bitmap bitmap = layerInfo.getBitmap();
        return bitmap != null && !bitmap.isRecycled()
                && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    /**
     * Also false when either layer lacks a drawable bitmap, which makes mergeLayers return null.
     */
    private static boolean sameBitmapSize(LayerInfo firstLayer, LayerInfo secondLayer) {
        if (!hasDrawableBitmap(firstLayer) || !hasDrawableBitmap(secondLayer)) {
            return false;
        }
        Bitmap firstBitmap = firstLayer.getBitmap();
        Bitmap secondBitmap = secondLayer.getBitmap();
        return firstBitmap.getWidth() == secondBitmap.getWidth()
                && firstBitmap.getHeight() == secondBitmap.getHeight();
    }

    /**
     * Returns null unless both layers are drawable and the same size. The second layer is painted
     * over the first, each with its own alpha baked into the pixels, which is why the merged
     * layer's alpha is reset to 255. The merged layer is hidden only when both sources are hidden,
     * is unlocked, and takes the given name.
     */
    public static LayerInfo mergeLayers(LayerInfo firstLayer, LayerInfo secondLayer, String mergedLayerName) {
        if (!sameBitmapSize(firstLayer, secondLayer)) {
            return null;
        }

        // Both sources' pending image writes must finish before their bitmaps are read and new
        // records are written.
        awaitLayerWrites(firstLayer);
        awaitLayerWrites(secondLayer);

        // History of the merged layer: the first layer alone, then both layers combined
        List<DrawInfo> saveDrawInfos = new ArrayList<>(2);
        Bitmap firstLayerBitmap = null;
        Bitmap mergedBitmap = null;
        try {
            Bitmap firstBitmap = firstLayer.getBitmap();
            firstLayerBitmap = Bitmap.createBitmap(firstBitmap.getWidth(), firstBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas firstLayerCanvas = new Canvas(firstLayerBitmap);
            // Snapshot of the first layer alone, saved as the first history entry.
            drawLayer(firstLayerCanvas, firstLayer);

            mergedBitmap = Bitmap.createBitmap(firstBitmap.getWidth(), firstBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mergedBitmap);
            drawLayer(canvas, firstLayer);
            drawLayer(canvas, secondLayer);
            saveDrawInfos.add(createImageDrawInfo(firstLayerBitmap));
            saveDrawInfos.add(createImageDrawInfo(mergedBitmap));

            // The same two records fill two history lists: the list itself and a separate copy of
            // it.
            LayerInfo mergedLayer = new LayerInfo(firstLayer.isHide() && secondLayer.isHide(), mergedBitmap,
                    saveDrawInfos, new ArrayList<DrawInfo>(), new ArrayList<>(saveDrawInfos), 1, true);
            mergedLayer.setLayerName(mergedLayerName);
            mergedLayer.setLocked(false);
            mergedLayer.setLayerAlpha(255);
            return mergedLayer;
        } catch (RuntimeException | Error e) {
            try {
                deleteImageFiles(saveDrawInfos);
            } finally {
                recycleBitmap(mergedBitmap);
            }
            throw e;
        } finally {
            // The merged bitmap is owned by the returned layer; only the temporary one is released here
            recycleBitmap(firstLayerBitmap);
        }
    }

    /**
     * Skips null and already recycled bitmaps, so a repeat call on the same bitmap does nothing.
     */
    private static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
