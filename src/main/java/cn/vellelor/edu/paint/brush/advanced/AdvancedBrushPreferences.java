/*
 * Reads a brush's stroke parameters from the runtime session state, using brush id 1 instead when
 * the catalog does not know the given id.
 */
package cn.vellelor.edu.paint.brush.advanced;

import android.content.Context;

@Deprecated
public final class AdvancedBrushPreferences {

    private AdvancedBrushPreferences() {
    }

    public static AdvancedBrushParameters getBrushParameters(Context context, int brushId) {
        AdvancedBrushCatalog.Brush brush = AdvancedBrushCatalog.getBrushById(brushId);
        if (brush == null) {
            brush = AdvancedBrushCatalog.getBrushById(1);
        }
        return AdvancedBrushRuntime.getSessionState().getParameters(brush.getId());
    }
}
