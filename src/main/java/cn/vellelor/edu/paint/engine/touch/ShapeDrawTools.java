package cn.vellelor.edu.paint.engine.touch;

import android.graphics.Paint;
import android.graphics.Path;

import cn.vellelor.edu.paint.engine.core.DrawViewContext;
import cn.vellelor.edu.paint.engine.core.DrawViewHost;

/**
 * The path and paint a touch handler works on for the current stroke: index 0 of the layer-side
 * lists (undoPaths, paintHistory) and of the copy-side lists (redoPaths, paintList).
 */
public class ShapeDrawTools {
    public final Path path;
    public final Path viewPath;
    public final Path scaledPath;
    public final Path mirrorPath;
    public final Paint paint;
    public final Paint historyPaint;
    public final Paint listPaint;

    private ShapeDrawTools(DrawViewContext context) {
        path = first(context.undoPaths);
        viewPath = first(context.redoPaths);
        scaledPath = viewPath;
        mirrorPath = viewPath;
        paint = first(context.paintHistory);
        historyPaint = paint;
        Paint copyPaint = first(context.paintList);
        listPaint = copyPaint == null ? paint : copyPaint;
    }

    private static <T> T first(java.util.List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public static ShapeDrawTools create(DrawViewContext context, DrawViewHost host, float x, float y) {
        return new ShapeDrawTools(context);
    }

    /**
     * Shapes and the area selection rebuild their geometry from the anchor on every move, so their
     * point lists keep only the latest move; freehand and eraser strokes keep every point.
     */
    public static void prepare(DrawViewContext context) {
        boolean rebuiltEachMove = context.drawMode == 2
                || (context.drawMode == 0 && context.paintMode != 7);
        if (!rebuiltEachMove) {
            return;
        }
        context.pointList.clear();
        context.drawPointList.clear();
        if (context.pointListCopy != null) {
            context.pointListCopy.clear();
        }
        if (context.drawPointListCopy != null) {
            context.drawPointListCopy.clear();
        }
    }

    public static void prepareShape(DrawViewContext context) {
        prepare(context);
    }
}
