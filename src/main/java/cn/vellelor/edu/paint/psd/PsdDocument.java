/*
 * Holds an immutable description of a layered image for PSD output: canvas size, a non-empty layer
 * list, a composite pixel source, the active layer index and an optional ICC profile. No pixels
 * are stored here. Layers and the composite expose them through ArgbRowSource, and callers read
 * them one row at a time. The constructor rejects bad sizes, an empty layer list and a missing
 * composite, and it clamps or copies the other values.
 */
package cn.vellelor.edu.paint.psd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PsdDocument {
    private final int width;
    private final int height;
    private final byte[] iccProfile;
    private final List<Layer> layers;
    private final int activeIndex;
    private final ArgbRowSource composite;

    public PsdDocument(int width, int height, List<Layer> layers, ArgbRowSource composite, int activeIndex, byte[] iccProfile) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid document dimensions");
        if (layers == null || layers.isEmpty()) throw new IllegalArgumentException("PSD requires at least one layer");
        if (composite == null) throw new IllegalArgumentException("composite == null");
        this.width = width;
        this.height = height;
        // The list is copied before it is wrapped, so later changes to the caller's list do not
        // reach the document.
        this.layers = Collections.unmodifiableList(new ArrayList<>(layers));
        this.composite = composite;
        // Clamped into the layer range. For example, -1 with three layers becomes 0, and 7 becomes
        // 2.
        this.activeIndex = Math.max(0, Math.min(layers.size() - 1, activeIndex));
        this.iccProfile = iccProfile == null ? null : iccProfile.clone();
    }

    public int getActiveIndex() { return activeIndex; }
    public ArgbRowSource getComposite() { return composite; }
    public int getHeight2() { return height; }
    /**
     * Cloned on the way out as well as on the way in, so callers cannot alter the stored profile.
     */
    public byte[] getIccProfile() { return iccProfile == null ? null : iccProfile.clone(); }
    public List<Layer> getLayers() { return layers; }
    public int getWidth2() { return width; }

    public interface ArgbRowSource {
        int getHeight();
        int getWidth();
        /**
         * Fills rgba with row y as packed ints. The implementations in this package write
         * getWidth() entries starting at index 0.
         */
        void readRow(int y, int[] rgba) throws IOException;
    }

    public static final class Layer {
        private final ArgbRowSource pixels;
        private final int order;
        private final int opacity;
        private final boolean hidden;
        private final boolean locked;
        private final String name;

        public Layer(String name, ArgbRowSource pixels, int opacity, boolean hidden, boolean locked, int order) {
            if (pixels == null) throw new IllegalArgumentException("pixels == null");
            this.name = name == null ? "" : name;
            this.pixels = pixels;
            // Opacity is kept within 0..255, so 300 is stored as 255 and -5 as 0.
            this.opacity = Math.max(0, Math.min(255, opacity));
            this.hidden = hidden;
            this.locked = locked;
            this.order = order;
        }

        public int getOrder() { return order; }
        public String getName() { return name; }
        public int getOpacity() { return opacity; }
        public ArgbRowSource getPixels() { return pixels; }
        public boolean isHidden() { return hidden; }
        public boolean isLocked() { return locked; }
    }
}
