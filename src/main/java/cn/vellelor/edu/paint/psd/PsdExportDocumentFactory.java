/*
 * Turns a canvas export snapshot into a PsdDocument whose pixels are read lazily from bitmaps.
 * create walks the snapshot layers from last to first and wraps each bitmap as a row source. It
 * can append a background layer, then picks the active layer and builds a composite source that
 * blends all visible layers row by row. Bitmaps the factory allocates itself are tracked and
 * handed to PreparedDocument, whose recycle() frees them. Snapshot bitmaps are wrapped rather than
 * copied, so they must stay unrecycled while rows are read.
 */
package cn.vellelor.edu.paint.psd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.engine.export.CanvasExportHelper;
import cn.vellelor.edu.paint.utils.LayerNameUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PsdExportDocumentFactory {

    public static PreparedDocument create(Context context, CanvasExportHelper.ExportSnapshot snapshot, boolean includeBackgroundLayer) throws IOException {
        if (context == null || snapshot == null || snapshot.layers == null) {
            throw new IOException("Missing PSD export snapshot");
        }
        if (snapshot.width <= 0 || snapshot.height <= 0) {
            throw new IOException("Invalid PSD canvas size");
        }

        // Collects only bitmaps created here, meaning a rendered background. Snapshot layer
        // bitmaps are never added, so neither cleanup path recycles them.
        ArrayList<Bitmap> ownedBitmaps = new ArrayList<>();
        try {
            ArrayList<PsdDocument.Layer> layers = new ArrayList<>(snapshot.layers.size() + (includeBackgroundLayer ? 1 : 0));
            int nextOrder = 1;
            int activeIndex = -1;
            // The reversed walk puts the snapshot's last layer at document index 0 with order 1.
            // With three snapshot layers, orders 1, 2 and 3 go to snapshot indices 2, 1 and 0.
            for (int i = snapshot.layers.size() - 1; i >= 0; --i) {
                LayerInfo source = snapshot.layers.get(i);
                if (source == null || source.getBitmap() == null || source.getBitmap().isRecycled()) {
                    throw new IOException("Invalid PSD layer bitmap");
                }
                PsdDocument.Layer layer = new PsdDocument.Layer(
                        LayerNameUtils.getLayerNameOrDefault(context, source, i),
                        new BitmapRowSource(source.getBitmap()),
                        source.getLayerAlpha(),
                        source.isHide(),
                        source.isLocked(),
                        nextOrder++
                );
                if (source.isSelected()) {
                    // Records the position the layer is about to take. If several layers are
                    // selected, the last one reached wins, which is the one with the lowest
                    // snapshot index.
                    activeIndex = layers.size();
                }
                layers.add(layer);
            }

            // The background goes at the end of the list with the next order number, and
            // CompositeRowSource draws that end first, as the bottom.
            if (includeBackgroundLayer) {
                PsdDocument.ArgbRowSource background = createBackground(snapshot.background, snapshot.width, snapshot.height, ownedBitmaps);
                layers.add(new PsdDocument.Layer(
                        context.getString(R.string.psd_background_layer),
                        background,
                        255,
                        false,
                        false,
                        nextOrder
                ));
            }
            // Only reached when the snapshot has no layers and no background was requested.
            if (layers.isEmpty()) {
                throw new IOException("PSD snapshot has no layers");
            }
            if (activeIndex < 0) {
                // When no layer is selected, the first visible layer in list order becomes active.
                activeIndex = findDefaultLayer(layers);
            }

            PsdDocument.ArgbRowSource composite = new CompositeRowSource(snapshot.width, snapshot.height, layers);
            byte[] iccProfile = readRawResource(context, R.raw.srgb_v2_magic);
            return new PreparedDocument(new PsdDocument(snapshot.width, snapshot.height, layers, composite, activeIndex, iccProfile), ownedBitmaps);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            recycleBitmaps(ownedBitmaps);
            throw e;
        }
    }

    /**
     * A ColorDrawable becomes a solid-color source with no bitmap. A usable background bitmap that
     * already matches the canvas size is wrapped as is, and null gives a transparent fill. Any
     * other drawable, including a BitmapDrawable of another size, is drawn over the full canvas
     * bounds into a new bitmap that goes into ownedBitmaps.
     */
    private static PsdDocument.ArgbRowSource createBackground(Drawable background, int width, int height, List<Bitmap> ownedBitmaps) throws IOException {
        if (background instanceof ColorDrawable) {
            return new ColorRowSource(width, height, ((ColorDrawable) background).getColor());
        }
        if (background instanceof BitmapDrawable) {
            Bitmap source = ((BitmapDrawable) background).getBitmap();
            if (source != null && !source.isRecycled() && source.getWidth() == width && source.getHeight() == height) {
                return new BitmapRowSource(source);
            }
        }
        if (background == null) {
            return new ColorRowSource(width, height, Color.TRANSPARENT);
        }
        Bitmap output;
        try {
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        } catch (RuntimeException | OutOfMemoryError e) {
            // Rendering failures surface as IOException, so the catch in create recycles whatever
            // was already created.
            throw new IOException("Unable to render PSD background", e);
        }
        ownedBitmaps.add(output);
        return new BitmapRowSource(output);
    }

    private static int findDefaultLayer(List<PsdDocument.Layer> layers) {
        for (int i = 0; i < layers.size(); ++i) {
            // Returns the first non-hidden layer, or index 0 when every layer is hidden.
            if (!layers.get(i).isHidden()) return i;
        }
        return 0;
    }

    private static byte[] readRawResource(Context context, int resId) throws IOException {
        // Reads the whole resource into memory in 1 KB chunks.
        try (InputStream input = context.getResources().openRawResource(resId);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    // Source-over blend of src, scaled by the layer opacity, onto dst.
    static int blendArgb(int dst, int src, int layerOpacity) {
        // The source alpha is scaled by opacity and divided by 255, rounding by adding 127. For
        // example, opaque black over opaque white at opacity 128 gives srcA 128, dstA 127 and outA
        // 255. Each channel is then (255*127+127)/255 = 127, so the result is 0xff7f7f7f.
        int srcA = (((src >>> 24) * layerOpacity) + 127) / 255;
        // A source with zero effective alpha leaves the destination untouched.
        if (srcA <= 0) return dst;
        // A fully opaque source replaces the pixel without reading dst.
        if (srcA >= 255) return 0xff000000 | (src & 0x00ffffff);
        // dstA is the part of the destination alpha that the source leaves uncovered.
        int dstA = (((dst >>> 24) * (255 - srcA)) + 127) / 255;
        int outA = srcA + dstA;
        if (outA <= 0) return 0;
        // Channels are straight, non-premultiplied values. Each one is an alpha-weighted average
        // of src and dst, divided by outA and rounded by adding outA/2.
        int outR = ((((src >>> 16) & 0xff) * srcA) + (((dst >>> 16) & 0xff) * dstA) + outA / 2) / outA;
        int outG = ((((src >>> 8) & 0xff) * srcA) + (((dst >>> 8) & 0xff) * dstA) + outA / 2) / outA;
        int outB = (((src & 0xff) * srcA) + ((dst & 0xff) * dstA) + outA / 2) / outA;
        return (outA << 24) | (outR << 16) | (outG << 8) | outB;
    }

    private static void recycleBitmaps(List<Bitmap> bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
        bitmaps.clear();
    }

    private PsdExportDocumentFactory() {
    }

    public static final class PreparedDocument {
        private final PsdDocument document;
        private final List<Bitmap> ownedBitmaps;

        PreparedDocument(PsdDocument document, List<Bitmap> ownedBitmaps) {
            this.document = document;
            this.ownedBitmaps = ownedBitmaps;
        }

        public PsdDocument getDocument() { return document; }
        /**
         * Clearing the list makes repeated calls do nothing. After this call, any row source over
         * a rendered background throws IOException when read.
         */
        public void recycle() {
            for (Bitmap bitmap : ownedBitmaps) {
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            }
            ownedBitmaps.clear();
        }
    }

    private static final class BitmapRowSource implements PsdDocument.ArgbRowSource {
        private final Bitmap bitmap;

        BitmapRowSource(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public int getWidth() { return bitmap.getWidth(); }

        @Override
        public int getHeight() { return bitmap.getHeight(); }

        @Override
        public void readRow(int y, int[] rgba) throws IOException {
            // A recycled bitmap is reported as IOException before getPixels is called.
            if (bitmap.isRecycled()) throw new IOException("PSD source bitmap was recycled");
            // Copies one row into rgba from index 0, with the stride equal to the bitmap width.
            // Android returns these pixels as non-premultiplied ARGB, which is what blendArgb
            // expects.
            bitmap.getPixels(rgba, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
        }
    }

    private static final class ColorRowSource implements PsdDocument.ArgbRowSource {
        private final int width;
        private final int height;
        private final int color;

        ColorRowSource(int width, int height, int color) {
            this.width = width;
            this.height = height;
            this.color = color;
        }

        @Override
        public int getWidth() { return width; }

        @Override
        public int getHeight() { return height; }

        @Override
        public void readRow(int y, int[] rgba) {
            // Every row is the same color, so y is ignored.
            Arrays.fill(rgba, 0, width, color);
        }
    }

    private static final class CompositeRowSource implements PsdDocument.ArgbRowSource {
        private final int width;
        private final int height;
        private final List<PsdDocument.Layer> layers;
        /**
         * This single scratch row is reused by every readRow call, so calls on the same instance
         * must not overlap.
         */
        private final int[] layerRow;

        CompositeRowSource(int width, int height, List<PsdDocument.Layer> layers) {
            this.width = width;
            this.height = height;
            this.layers = Collections.unmodifiableList(new ArrayList<>(layers));
            this.layerRow = new int[width];
        }

        @Override
        public int getWidth() { return width; }

        @Override
        public int getHeight() { return height; }

        @Override
        public void readRow(int y, int[] rgba) throws IOException {
            // Starts from transparent and blends from the end of the list to the start. The
            // background, when present, is drawn first, and document index 0 ends up on top.
            Arrays.fill(rgba, 0, width, Color.TRANSPARENT);
            for (int i = layers.size() - 1; i >= 0; --i) {
                PsdDocument.Layer layer = layers.get(i);
                // Hidden or fully transparent layers are skipped without reading their pixels.
                if (layer.isHidden() || layer.getOpacity() <= 0) continue;
                layer.getPixels().readRow(y, layerRow);
                for (int x = 0; x < width; ++x) {
                    rgba[x] = blendArgb(rgba[x], layerRow[x], layer.getOpacity());
                }
            }
        }
    }
}
