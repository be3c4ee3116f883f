/*
 * Erases along a smoothed path. onTouchDown sets the anchor in context.scale and
 * context.translateX. Each move draws the current path on the canvas, then extends it with a
 * quadratic segment once the finger has moved far enough. The running distance between segment
 * midpoints is kept in context.brushScale, and the last midpoint in brushOpacity and
 * brushHardness. onTouchUp redraws every undo path with its matching paint and adds a history
 * entry.
 */
package cn.vellelor.edu.paint.engine.touch;

import android.graphics.Path;

import cn.vellelor.edu.paint.bean.DrawPointInfo;
import cn.vellelor.edu.paint.bean.PointInfo;
import cn.vellelor.edu.paint.engine.core.DrawViewContext;
import cn.vellelor.edu.paint.engine.core.DrawViewHost;
import cn.vellelor.edu.paint.engine.history.DrawHistoryManager;
import cn.vellelor.edu.paint.engine.recovery.DrawRecoveryHelper;

public class EraserTouchHandler implements StrokeTouchHandler {
    final DrawViewContext context;
    final DrawViewHost host;
    final DrawHistoryManager history;
    final DrawRecoveryHelper recovery;

    public EraserTouchHandler(DrawViewContext context, DrawViewHost host, DrawHistoryManager history, DrawRecoveryHelper recovery) {
        this.context = context;
        this.host = host;
        this.history = history;
        this.recovery = recovery;
    }

    @Override
    public void onTouchMove(float x, float y, float pressure) {
        ShapeDrawTools shapeContext = ShapeDrawTools.create(context, host, x, y);
        ShapeDrawTools.prepareShape(context);

        if (context.canvas != null) {
            // The path is drawn before this move's segment is added, so the canvas lags one
            // segment behind the path.
            context.canvas.drawPath(shapeContext.path, shapeContext.paint);
        }
        float dx = Math.abs(x - context.scale);
        float dy = Math.abs(y - context.translateX);

        // Moves below 8 units on both axes are ignored and the anchor stays put. For example,
        // anchor (10,10) and finger (15,19) pass because dy is 9, giving midpoint (12.5,14.5).
        if (dx >= 8 || dy >= 8) {
            float controlX = (context.scale + x) / 2;
            float controlY = (context.translateX + y) / 2;
            // Accumulate the distance travelled since the previous midpoint
            float deltaX = controlX - context.brushOpacity;
            float deltaY = controlY - context.brushHardness;
            // For example, midpoints (12.5,14.5) and then (15.5,18.5) add 5 to brushScale.
            context.brushScale += (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            context.brushOpacity = controlX;
            context.brushHardness = controlY;
            host.applyPaint(shapeContext.paint);
            // The previous touch is the control point and the midpoint is the end point, so
            // consecutive segments join smoothly at midpoints.
            shapeContext.path.quadTo(context.scale, context.translateX, controlX, controlY);
            context.pointList.add(new PointInfo(context.scale, context.translateX));
            this.context.pointList.add(new PointInfo(controlX, controlY));
            context.drawPointList.add(new DrawPointInfo(context.scale, context.translateX, pressure));
            this.context.drawPointList.add(new DrawPointInfo(controlX, controlY, pressure));
            if (context.recordMode != 0) {
                shapeContext.scaledPath.quadTo(host.toViewX(context.scale), host.toViewY(this.context.translateX), host.toViewX(controlX), host.toViewY(controlY));
                context.pointListCopy.add(new PointInfo(host.toViewX(context.scale), host.toViewY(this.context.translateX)));
                this.context.pointListCopy.add(new PointInfo(host.toViewX(controlX), host.toViewY(controlY)));
                context.drawPointListCopy.add(new DrawPointInfo(host.toViewX(context.scale), host.toViewY(this.context.translateX), pressure));
                this.context.drawPointListCopy.add(new DrawPointInfo(host.toViewX(controlX), host.toViewY(controlY), pressure));
            }
            // The anchor moves only when a segment was added.
            context.scale = x;
            context.translateX = y;
        }
    }

    @Override
    public void onTouchDown(float x, float y, float pressure) {
        Path path = context.undoPaths.get(0);
        context.scale = x;
        context.translateX = y;
        path.moveTo(x, y);
    }

    @Override
    public void onTouchUp(float x, float y) {
        // Paths and paints are paired by index, so the redraw is skipped entirely when the two
        // list sizes differ.
        if (context.undoPaths.size() == context.paintHistory.size()) {
            for (int index = 0; index < context.undoPaths.size(); index++) {
                context.canvas.drawPath(context.undoPaths.get(index), context.paintHistory.get(index));
            }
        }
        // The history entry is added whether or not the redraw ran.
        history.addDrawInfo(recovery.createDefaultDrawInfo(1, 7));
        // Nulling these means undoPaths must be assigned again before the next onTouchDown, which
        // calls get(0) on it.
        context.undoPaths = null;
        context.redoPaths = null;
    }
}
