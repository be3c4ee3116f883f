/*
 * Restores an editable drawing from one serialized work file. The file must start with a
 * CanvasInfo, followed by either only LayerInfo objects (layered mode 1) or only DrawInfo objects
 * (stroke-list mode 0). The object list is read up to a boundary marker that ObjectStreamBoundary
 * appends, so a declared count is checked exactly and legacy files without a count still stop
 * cleanly. Bitmaps and extracted temp files created along the way are freed on any failure; on
 * success they pass to the returned Result, whose release() frees them once.
 */
package cn.vellelor.edu.paint.engine.recovery;

import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.vellelor.edu.paint.bean.CanvasInfo;
import cn.vellelor.edu.paint.bean.DrawInfo;
import cn.vellelor.edu.paint.bean.ExtendDrawInfo;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.welrara.baselib.utils.BitmapUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xutils.x;

public final class WorkFileRestoreReader {
    /**
     * Holds the restored state. In layer mode drawInfos and fullImageDrawInfos are empty and
     * lastFullImgIndex is -1; in stroke mode layers is empty.
     */
    public static final class Result {
        public final CanvasInfo canvasInfo;
        public final Bitmap background;
        public final int mode;
        public final List<LayerInfo> layers;
        public final List<DrawInfo> drawInfos;
        public final List<DrawInfo> fullImageDrawInfos;
        public final int lastFullImgIndex;

        /**
         * tempFiles are inline images written out during restore. released makes release() run at
         * most once even across threads, and cancelled is volatile so a cancel from another thread
         * is seen.
         */
        private final List<File> tempFiles;
        private final AtomicBoolean released = new AtomicBoolean();
        private volatile boolean cancelled;

        Result(CanvasInfo canvasInfo, Bitmap background, int mode, List<LayerInfo> layers,
               List<DrawInfo> drawInfos, List<DrawInfo> fullImageDrawInfos,
               int lastFullImgIndex, List<File> tempFiles) {
            this.canvasInfo = canvasInfo;
            this.background = background;
            this.mode = mode;
            this.layers = layers;
            this.drawInfos = drawInfos;
            this.fullImageDrawInfos = fullImageDrawInfos;
            this.lastFullImgIndex = lastFullImgIndex;
            this.tempFiles = tempFiles;
        }

        /**
         * Recycles the background and every layer bitmap and deletes the temp files. After
         * cancel() this returns without touching anything, so whoever cancelled keeps those
         * resources.
         */
        public void release() {
            if (cancelled || !released.compareAndSet(false, true)) {
                return;
            }
            recycleBitmap(background);
            for (LayerInfo layer : layers) {
                if (layer != null) {
                    recycleBitmap(layer.getBitmap());
                }
            }
            deleteFiles(tempFiles);
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Throws IOException for a missing file, a wrong first object, a corrupt background, a bad
     * object count, an empty or mixed object list, or unreadable layers and checkpoints. Any such
     * failure frees what was built so far before rethrowing.
     */
    public static Result restoreWorkFile(File workFile) throws Exception {
        if (workFile == null || !workFile.isFile()) {
            throw new IOException("Editable work file is missing");
        }

        Bitmap background = null;
        List<LayerInfo> layers = new ArrayList<>();
        List<File> tempFiles = new ArrayList<>();
        // A fresh random marker per call means a string stored in the file is very unlikely to
        // equal it by chance.
        String objectEndMarker = ObjectStreamBoundary.createBoundaryToken();
        try (FileInputStream fis = new FileInputStream(workFile);
             ObjectInputStream ois = new ObjectInputStream(
                     ObjectStreamBoundary.appendBoundary(fis, objectEndMarker))) {
            Object canvasObject = ois.readObject();
            if (!(canvasObject instanceof CanvasInfo)) {
                throw new IOException("Editable work does not start with CanvasInfo");
            }
            CanvasInfo canvasInfo = (CanvasInfo) canvasObject;
            // Background type 1 carries encoded image bytes plus a size inside CanvasInfo; other
            // types leave background null.
            if (canvasInfo.getBackgroundType() == 1) {
                background = BitmapUtils.createBitmapFromBytes(canvasInfo.getBackgroundData(),
                        canvasInfo.getBackgroundWith(), canvasInfo.getBackgroundHeight());
                if (background == null) {
                    throw new IOException("Editable work background is corrupt");
                }
            }

            // 200000 caps both declared and legacy reads, so a damaged count cannot make the loop
            // read without bound; 0 selects legacy marker-terminated reading.
            int objectCount = canvasInfo.getSerializedObjectCount();
            if (objectCount < 0 || objectCount > 200000) {
                throw new IOException("Invalid editable-work object count");
            }
            List<Object> serializedObjects = readObjects(ois, objectCount, objectEndMarker);
            if (serializedObjects.isEmpty()) {
                throw new IOException("Editable work contains no drawing objects");
            }
            Object firstObject = serializedObjects.get(0);
            // The first object fixes the mode, and every later object must match it.
            if (firstObject instanceof LayerInfo) {
                for (Object serializedObject : serializedObjects) {
                    if (!(serializedObject instanceof LayerInfo)) {
                        throw new IOException("Mixed editable-work object types");
                    }
                    LayerInfo layer = (LayerInfo) serializedObject;
                    loadLayerBitmap(layer);
                    layers.add(layer);
                    List<DrawInfo> layerDrawInfos = layer.getSaveDrawInfos();
                    // The baseline is the layer's path and its saved stroke count, for example 12
                    // when getSaveDrawInfos holds 12 entries, or 0 when that list is null.
                    layer.setRecoveryBaseline(layer.getLayerPath(),
                            layerDrawInfos == null ? 0 : layerDrawInfos.size(), true);
                    initRestoreState(layer);
                }
                return new Result(canvasInfo, background, 1, layers, new ArrayList<>(),
                        new ArrayList<>(), -1, tempFiles);
            }
            if (firstObject instanceof DrawInfo) {
                List<DrawInfo> drawInfos = new ArrayList<>();
                List<DrawInfo> fullImageDrawInfos = new ArrayList<>();
                for (Object serializedObject : serializedObjects) {
                    if (!(serializedObject instanceof DrawInfo)) {
                        throw new IOException("Mixed editable-work object types");
                    }
                    DrawInfo drawInfo = (DrawInfo) serializedObject;
                    // Inline image data is written under the app files dir's CacheImg folder; each
                    // file created is tracked so release() or the failure path deletes it.
                    File inlineImage = drawInfo.materializeInlineImage(
                            new File(x.app().getFilesDir(), "CacheImg"));
                    if (inlineImage != null) {
                        tempFiles.add(inlineImage);
                    }
                    ExtendDrawInfo extendInfo = drawInfo.getExtendDrawInfo();
                    // In stroke mode a checkpoint that cannot be decoded fails the whole restore.
                    // The decoded bitmap is only a readability probe and is recycled at once.
                    if (extendInfo != null && extendInfo.isFullImg()) {
                        Bitmap checkpoint = drawInfo.getImgFromFile();
                        if (checkpoint == null) {
                            throw new IOException("Editable-work checkpoint is unreadable");
                        }
                        recycleBitmap(checkpoint);
                        drawInfo.markFullImageCheckpointReady();
                        fullImageDrawInfos.add(drawInfo);
                    }
                    drawInfos.add(drawInfo);
                }
                // Position in drawInfos of the last checkpoint, found with indexOf. For example,
                // with checkpoints at positions 2 and 5 the result is 5; with none it is -1.
                int lastFullImgIndex = fullImageDrawInfos.isEmpty()
                        ? -1 : drawInfos.indexOf(fullImageDrawInfos.get(fullImageDrawInfos.size() - 1));
                return new Result(canvasInfo, background, 0, new ArrayList<>(), drawInfos,
                        fullImageDrawInfos, lastFullImgIndex, tempFiles);
            }
            throw new IOException("Unsupported editable-work object type");
        } catch (Exception e) {
            recycleBitmap(background);
            for (LayerInfo layer : layers) {
                recycleBitmap(layer == null ? null : layer.getBitmap());
            }
            deleteFiles(tempFiles);
            throw e;
        }
    }

    /**
     * The layer image is decoded from its path and replaced by a mutable ARGB_8888 copy, so later
     * drawing can write into it.
     */
    private static void loadLayerBitmap(LayerInfo layer) throws IOException {
        String layerPath = layer.getLayerPath();
        if (TextUtils.isEmpty(layerPath)) {
            throw new IOException("Layer resource path is missing");
        }
        if (!new File(layerPath).isFile()) {
            throw new IOException("Layer resource is missing");
        }
        Bitmap decodedBitmap = BitmapUtils.decodeBitmapFile(layerPath);
        if (decodedBitmap == null) {
            throw new IOException("Layer resource cannot be decoded");
        }
        Bitmap mutableBitmap;
        // The decoded source is recycled in finally, whether the copy succeeds, returns null or
        // throws.
        try {
            mutableBitmap = decodedBitmap.copy(Bitmap.Config.ARGB_8888, true);
        } finally {
            recycleBitmap(decodedBitmap);
        }
        if (mutableBitmap == null) {
            throw new IOException("Layer resource cannot be copied");
        }
        layer.setBitmap(mutableBitmap);
    }

    // A count of zero marks a legacy file: objects are read until the boundary token appears.
    private static List<Object> readObjects(ObjectInputStream ois, int expectedCount,
                                            String objectEndMarker) throws Exception {
        List<Object> objects = new ArrayList<>();
        // With a declared count exactly that many objects are read, and the next read must return
        // the marker. Extra objects or an early end are both errors.
        if (expectedCount > 0) {
            for (int index = 0; index < expectedCount; index++) {
                try {
                    objects.add(ois.readObject());
                } catch (EOFException e) {
                    throw new IOException("Editable work is truncated", e);
                }
            }
            try {
                if (!objectEndMarker.equals(ois.readObject())) {
                    throw new IOException("Editable work contains unexpected trailing objects");
                }
            } catch (EOFException e) {
                throw new IOException("Editable work is truncated", e);
            }
        } else {
            try {
                // Legacy loop: stops at the marker. If 200000 objects come first, the next read
                // must be the marker or the file is rejected as too large.
                while (objects.size() < 200000) {
                    Object object = ois.readObject();
                    if (objectEndMarker.equals(object)) {
                        return objects;
                    }
                    objects.add(object);
                }
                if (!objectEndMarker.equals(ois.readObject())) {
                    throw new IOException("Editable work contains too many objects");
                }
            } catch (EOFException e) {
                throw new IOException("Legacy editable work is truncated", e);
            }
        }
        return objects;
    }

    /**
     * Rebuilds a layer's checkpoint index from its saved strokes and clears its cancel list.
     * Checkpoints that are unreadable or have the wrong size are still listed and still move
     * lastFullImgIndex, but are not marked ready. Unlike stroke mode, this never fails the
     * restore.
     */
    private static void initRestoreState(LayerInfo layer) {
        List<DrawInfo> drawInfos = layer.getSaveDrawInfos();
        List<DrawInfo> fullImageDrawInfos = new ArrayList<>();
        int lastFullImgIndex = -1;
        if (drawInfos != null) {
            for (int index = 0; index < drawInfos.size(); index++) {
                DrawInfo info = drawInfos.get(index);
                ExtendDrawInfo extendInfo = info == null ? null : info.getExtendDrawInfo();
                if (extendInfo != null && extendInfo.isFullImg()) {
                    fullImageDrawInfos.add(info);
                    Bitmap checkpoint = info.getImgFromFile();
                    if (checkpoint != null) {
                        // A stored width or height of 0 or less means unknown and is not checked.
                        // For example, stored 800×0 accepts any 800-wide image.
                        boolean sizeMatches = (info.getImgWidth() <= 0
                                || checkpoint.getWidth() == info.getImgWidth())
                                && (info.getImgHeight() <= 0
                                || checkpoint.getHeight() == info.getImgHeight());
                        recycleBitmap(checkpoint);
                        if (sizeMatches) {
                            info.markFullImageCheckpointReady();
                        }
                    }
                    lastFullImgIndex = index;
                }
            }
        }
        layer.setLastFullImgIndex(lastFullImgIndex);
        layer.setFullImageDrawInfos(fullImageDrawInfos);
        layer.setCancelDrawInfos(new ArrayList<>());
    }

    private static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private static void deleteFiles(List<File> files) {
        if (files == null) {
            return;
        }
        for (File file : files) {
            // If deletion fails, the file is scheduled for deletion when the JVM exits.
            if (file != null && file.exists() && !file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    private WorkFileRestoreReader() {
    }
}
