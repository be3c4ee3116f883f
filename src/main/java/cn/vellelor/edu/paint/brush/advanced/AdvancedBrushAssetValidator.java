/*
 * Decides once per process whether the bundled v2 brush assets are usable. It first compares the
 * SHA-256 of the manifest asset with a fixed hex digest, then checks that every catalog brush has
 * a thumbnail that opens and has at least one byte. The outcome is cached in a volatile field
 * using double-checked locking, so later calls return the stored answer without reading assets
 * again. Any read error makes the result false.
 */
package cn.vellelor.edu.paint.brush.advanced;

import android.content.Context;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

/** 校验本地 v2 笔刷资产是否完整，且 manifest SHA-256 与编译期基线一致。 */
public final class AdvancedBrushAssetValidator {

    private static volatile Boolean cachedResult;

    private AdvancedBrushAssetValidator() {}

    public static boolean hasValidAssets(Context context) {
        Boolean result = cachedResult;
        if (result != null) {
            return result;
        }
        synchronized (AdvancedBrushAssetValidator.class) {
            if (cachedResult != null) {
                return cachedResult;
            }
            // Uses the application context so that no Activity is held during verification.
            Context app = context.getApplicationContext();
            boolean valid = verifyAssets(app);
            cachedResult = valid;
            return valid;
        }
    }

    private static boolean verifyAssets(Context context) {
        // On any read error sha256OfAsset returns "", which never matches the expected digest, so
        // a missing manifest yields false.
        String manifestHash = sha256OfAsset(context, "brushes/v2/manifest.json");
        if (!"bae5822877fd073251d8552cb8d1c93dd045c06772c990099dc73aa702aa55d1".equals(manifestHash)) {
            return false;
        }
        for (AdvancedBrushCatalog.Brush brush : AdvancedBrushCatalog.getAllBrushes()) {
            int index = AdvancedBrushCatalog.getCatalogIndex(brush.getId());
            // %03d zero-pads the catalog index, so index 7 with id 1203 gives
            // "brushes/v2/thumbnails/007_1203.png".
            String thumb = String.format(Locale.US, "brushes/v2/thumbnails/%03d_%d.png", index, brush.getId());
            if (!canOpenAsset(context, thumb)) {
                return false;
            }
        }
        return true;
    }

    private static String sha256OfAsset(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                // Zero-length reads are skipped, and the loop ends only at end of stream (-1).
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder sb = new StringBuilder(64);
            for (byte b : digest.digest()) {
                // Masking with 0xFF makes negative bytes print as two lowercase hex digits, giving
                // 64 characters to compare with the constant.
                sb.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static boolean canOpenAsset(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            // An empty file returns -1 here, so it counts as missing.
            return in.read() >= 0;
        } catch (Exception ignored) {
            return false;
        }
    }
}
