/*
 * Handles touches for a rectangular area selection, or for stamping an overlay bitmap onto the
 * canvas. Which one runs depends on context.layerIndex: -1 selects a rectangle, and 0 or 1 stamps
 * the overlay. onTouchDown stores the anchor point in context.scale and context.translateX.
 * onTouchMove rebuilds the rectangle from that anchor to the finger and publishes its bounds.
 * onTouchUp checks the extent against context.translateY and context.selectionEndY, puts each pair
 * in ascending order, then refreshes the layers. All state lives in the shared DrawViewContext,
 * except the cached history entry for the current overlay bitmap.
 */
package cn.vellelor.edu.paint.engine.touch;

import android.graphics.Bitmap;
import android.graphics.Path;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.DrawInfo;
import cn.vellelor.edu.paint.bean.DrawPointInfo;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.bean.PointInfo;
import cn.vellelor.edu.paint.engine.core.DrawViewContext;
import cn.vellelor.edu.paint.engine.core.DrawViewHost;
import cn.vellelor.edu.paint.engine.history.DrawHistoryManager;
import cn.vellelor.edu.paint.engine.recovery.DrawRecoveryHelper;
import cn.welrara.baselib.utils.ViewUtils;

public class AreaSelectHandler implements StrokeTouchHandler {
    final DrawViewContext context;
    final DrawViewHost host;
    final DrawHistoryManager history;
    final DrawRecoveryHelper recovery;
    private Bitmap previewBitmap;
    private DrawInfo selectionInfo;

    public AreaSelectHandler(DrawViewContext context, DrawViewHost host, DrawHistoryManager history, DrawRecoveryHelper recovery) {
        this.context = context;
        this.host = host;
        this.history = history;
        this.recovery = recovery;
    }

    // Builds the history entry once per overlay bitmap and hands out copies of it
    private DrawInfo createSelectionInfo() {
        // The cache is rebuilt when there is no entry yet or when the overlay bitmap is a
        // different object; the check compares references, not pixels.
        if (selectionInfo == null || previewBitmap != context.overlayBitmap) {
            previewBitmap = context.overlayBitmap;
            selectionInfo = new DrawInfo();
            selectionInfo.setImgWidth(context.overlayBitmap.getWidth());
            selectionInfo.setImgHeight(context.overlayBitmap.getHeight());
            selectionInfo.setMode(2);
            selectionInfo.setImgType(6);
            selectionInfo.setOriginImgType(6);
            // The image data is saved only when the cache is rebuilt, so stamping the same overlay
            // again reuses the saved data.
            selectionInfo.saveImgDataToFile(context.overlayBitmap, false);
        }
        try {
            // Each caller gets its own clone, so setting imgX and imgY on it leaves the cached
            // template unchanged.
            return selectionInfo.clone();
        } catch (CloneNotSupportedException cloneException) {
            // The checked exception is wrapped because onTouchDown, which reaches this method,
            // cannot throw checked exceptions.
            throw new IllegalStateException("Unable to clone area selection history", cloneException);
        }
    }

    @Override
    public void onTouchMove(float x, float y, float pressure) {
        // While the overlay is being stamped (layerIndex 0 or 1), moves draw no rectangle.
        if (context.layerIndex != -1) {
            return;
        }
        ShapeDrawTools shapeContext = ShapeDrawTools.create(context, host, x, y);
        ShapeDrawTools.prepareShape(context);
        // Only toolMode 2 builds a rectangle; in other modes only the shape setup calls above run.
        if (context.toolMode == 2) {
            // Both paths are reset on every move, so they hold only the current rectangle rather
            // than one per move event.
            shapeContext.path.reset();
            shapeContext.scaledPath.reset();

            // Rectangle corners are stored top-left first, depending on the drag direction
            if (x > context.scale && y > context.translateX) {
                shapeContext.path.addRect(context.scale, context.translateX, x, y, Path.Direction.CW);
                context.pointList.add(new PointInfo(context.scale, context.translateX));
                this.context.pointList.add(new PointInfo(x, y));
                context.drawPointList.add(new DrawPointInfo(context.scale, context.translateX, pressure));
                this.context.drawPointList.add(new DrawPointInfo(x, y, pressure));
            } else if (x > context.scale && y < context.translateX) {
                shapeContext.path.addRect(context.scale, y, x, context.translateX, Path.Direction.CW);
                context.pointList.add(new PointInfo(context.scale, y));
                context.pointList.add(new PointInfo(x, context.translateX));
                context.drawPointList.add(new DrawPointInfo(context.scale, y, pressure));
                context.drawPointList.add(new DrawPointInfo(x, context.translateX, pressure));
            } else if (x < context.scale && y < context.translateX) {
                shapeContext.path.addRect(x, y, context.scale, context.translateX, Path.Direction.CW);
                this.context.pointList.add(new PointInfo(x, y));
                context.pointList.add(new PointInfo(context.scale, context.translateX));
                this.context.drawPointList.add(new DrawPointInfo(x, y, pressure));
                context.drawPointList.add(new DrawPointInfo(context.scale, context.translateX, pressure));
            } else {
                shapeContext.path.addRect(x, context.translateX, context.scale, y, Path.Direction.CW);
                context.pointList.add(new PointInfo(x, context.translateX));
                context.pointList.add(new PointInfo(context.scale, y));
                context.drawPointList.add(new DrawPointInfo(x, context.translateX, pressure));
                context.drawPointList.add(new DrawPointInfo(context.scale, y, pressure));
            }
            // The bounds come from min/max whatever branch ran; the example above gives left 40,
            // top 50, right 100, bottom 80.
            context.selectLeft = Math.min(context.scale, x);
            context.selectTop = Math.min(context.translateX, y);
            context.selectRight = Math.max(context.scale, x);
            context.selectBottom = Math.max(context.translateX, y);
            // The commit runs after the bounds are stored, so it sees this move's rectangle.
            host.commitChanges();
            // A non-zero recordMode also keeps a copy in view coordinates. Taking min/max after
            // conversion keeps left <= right and top <= bottom for any drag direction.
            if (context.recordMode != 0) {
                final float scaledStartX = host.toViewX(context.scale);
                final float scaledEndX = host.toViewX(x);
                final float scaledStartY = host.toViewY(context.translateX);
                final float scaledEndY = host.toViewY(y);
                final float left = Math.min(scaledStartX, scaledEndX);
                final float right = Math.max(scaledStartX, scaledEndX);
                final float top = Math.min(scaledStartY, scaledEndY);
                final float bottom = Math.max(scaledStartY, scaledEndY);

                shapeContext.scaledPath.addRect(left, top, right, bottom, Path.Direction.CW);
                // The view-space copies always store top-left then bottom-right, while the main
                // lists store the corners chosen by the branch above.
                this.context.pointListCopy.add(new PointInfo(left, top));
                this.context.pointListCopy.add(new PointInfo(right, bottom));
                this.context.drawPointListCopy.add(new DrawPointInfo(left, top, pressure));
                this.context.drawPointListCopy.add(new DrawPointInfo(right, bottom, pressure));
            }
        }
    }

    @Override
    public void onTouchDown(float x, float y, float pressure) {
        // undoPaths must hold at least one path; onTouchUp sets it to null, so it has to be
        // assigned again before the next touch down.
        Path path = context.undoPaths.get(0);
        context.scale = x;
        context.translateX = y;
        path.moveTo(x, y);
        if (context.layerIndex == -1) {
            path.moveTo(x, y);
            context.scale = x;
            context.translateX = y;
        } else if (context.layerIndex == 0 || context.layerIndex == 1) {
            if (context.overlayBitmap != null) {
                // Center the overlay bitmap on the touch point
                float saveX = x - context.overlayBitmap.getWidth() * 0.5f;
                float saveY = y - context.overlayBitmap.getHeight() * 0.5f;
                context.canvas.drawBitmap(context.overlayBitmap, saveX, saveY, context.eraserPaint);
                host.onResetView();
                // Each stamp records a separate history entry that holds its own top-left
                // position.
                DrawInfo info = createSelectionInfo();
                info.setImgX(saveX);
                info.setImgY(saveY);
                host.recordDrawInfo(info);
            }
        }
    }

    @Override
    public void onTouchUp(float x, float y) {
        // The first undo path is fetched before the layer check and reset only on the success
        // path.
        Path path = context.undoPaths.get(0);
        if (this.context.layerIndex != -1) {
            return;
        }
        // Rejects a selection whose span on either axis truncates to zero. For example, scale 10.2
        // and translateY 10.9 differ by 0.7, and (int) 0.7 is 0, so the tip is shown.
        if (context.scale == context.translateY ||
                context.translateX == context.selectionEndY ||
                (int) Math.abs(context.translateY - context.scale) == 0 ||
                (int) Math.abs(context.selectionEndY - context.translateX) == 0) {
            ViewUtils.showToast(R.string.sel_correct_area_tip);
            // This early return and the one below leave undoPaths and redoPaths in place.
            return;
        }
        LayerInfo layerInfo = context.currentLayer;
        if (layerInfo == null || layerInfo.getBitmap() == null) {
            ViewUtils.showToast(R.string.operation_failed_try_again);
            return;
        }
        // Swapping puts the pairs in order; scale 100 with translateY 40 becomes 40 and 100.
        if (context.scale > context.translateY) {
            float temp = context.scale;
            context.scale = context.translateY;
            context.translateY = temp;
        }
        if (context.translateX > context.selectionEndY) {
            float temp = context.translateX;
            context.translateX = context.selectionEndY;
            context.selectionEndY = temp;
        }
        // The layers are refreshed only after both pairs are in ascending order.
        host.refreshLayers();
        path.reset();
        context.undoPaths = null;
        context.redoPaths = null;
    }
}
