/*
 * Enables the advanced brush feature only when both the catalog and its asset check report valid.
 */
package cn.vellelor.edu.paint.brush.advanced;

import android.content.Context;

public final class AdvancedBrushFeature {

    private AdvancedBrushFeature() {
    }

    public static boolean isFeatureEnabled(Context context) {
        return AdvancedBrushCatalog.isValid()
                && AdvancedBrushAssetValidator.hasValidAssets(context);
    }
}
