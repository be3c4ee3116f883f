/*
 * Decides whether writing to a layer is blocked: a locked, non-null layer blocks writes unless the
 * brush type is 7 or large-canvas mode is on.
 */
package cn.vellelor.edu.paint.engine.touch;

import cn.vellelor.edu.paint.bean.LayerInfo;

public final class LayerWriteGuard {

    private LayerWriteGuard() {
    }

    public static boolean isLocked(LayerInfo layerInfo) {
        return layerInfo != null && layerInfo.isLocked();
    }

    public static boolean isWriteBlocked(LayerInfo layerInfo, int brushType, boolean largeCanvasMode) {
        return isLocked(layerInfo) && brushType != 7 && !largeCanvasMode;
    }
}
