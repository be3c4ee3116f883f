/*
 * A static, synchronized lookup of brush thumbnails. A size-bounded cache answers repeat calls,
 * and a set remembers ids whose asset failed so they are not tried again. Everything else is
 * decoded from an asset named after the brush's catalog index and id.
 */
package cn.vellelor.edu.paint.brush.advanced;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Loads the prepared v2 thumbnail of a built-in brush from assets, cached per brush id. */
public final class BrushPreviewImageLoader {

    /**
     * Capacity is 8 MiB counted in bitmap bytes, so larger thumbnails push older ones out sooner.
     */
    private static final LruCache<Integer, Bitmap> cache = new LruCache<Integer, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(Integer key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private static final Set<Integer> missing = new HashSet<>();

    private BrushPreviewImageLoader() {
    }

    public static synchronized Bitmap load(Context context, int brushId) {
        Bitmap cached = cache.get(brushId);
        // A recycled cached bitmap is not returned; the asset is decoded again.
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }
        int index = AdvancedBrushCatalog.getCatalogIndex(brushId);
        if (index < 0 || missing.contains(brushId)) {
            return null;
        }
        // Index 5 and id 42 give brushes/v2/thumbnails/005_42.png.
        String path = String.format(Locale.US, "brushes/v2/thumbnails/%03d_%d.png", index, brushId);
        Bitmap bitmap = null;
        try (InputStream in = context.getAssets().open(path)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception ignored) {
        }
        // A missing asset and a failed decode both end here; the id is never removed from the
        // missing set afterwards.
        if (bitmap == null) {
            missing.add(brushId);
            return null;
        }
        cache.put(brushId, bitmap);
        return bitmap;
    }
}
