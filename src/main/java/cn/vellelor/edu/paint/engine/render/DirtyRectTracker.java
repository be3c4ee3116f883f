/*
 * Accumulates the screen area that input has changed into context.clipBounds, so the renderer can
 * repaint a partial rectangle instead of the whole view. Strokes, touches and shapes each pad
 * their points by the brush size and remember previous positions, so the area left by the last
 * frame is repainted too. Sentinel values of -1 mean no previous position. clipBounds and the
 * full-redraw flag are shared and guarded by context.renderLock. consumeDirtyRect reads and resets
 * the accumulated area in one locked step.
 */
package cn.vellelor.edu.paint.engine.render;

import android.graphics.Rect;

import cn.vellelor.edu.paint.engine.core.DrawViewContext;
import cn.vellelor.edu.paint.engine.core.DrawViewHost;

/**
 * Tracks the partial repaint regions touched by strokes, touches, shapes and symmetry,
 * or requests a full redraw.
 * 跟踪笔画、触摸、形状和 symmetry 后的局部重绘与全量重绘脏矩形。
 */
public class DirtyRectTracker {
    private final DrawViewContext context;
    private final DrawViewHost host;

    public DirtyRectTracker(DrawViewContext context, DrawViewHost host) {
        this.context = context;
        this.host = host;
    }

    /**
     * All four edges being -1 is the cleared sentinel. NaN, infinite or inverted edges are also
     * rejected.
     */
    private boolean isValidRect(float l, float t, float r, float b) {
        boolean isInvalid = (l == -1f && t == -1f && r == -1f && b == -1f);
        return !isInvalid && !Float.isNaN(l) && !Float.isInfinite(l) && !Float.isNaN(t) && !Float.isInfinite(t) && !Float.isNaN(r) && !Float.isInfinite(r) && !Float.isNaN(b) && !Float.isInfinite(b) && r >= l && b >= t;
    }

    /**
     * Returns the accumulated area clipped to the view, and clears it in every case. Returns null
     * after markFullRedraw, when nothing is accumulated, when the view has no size, or when the
     * clipped area spans the full width and height.
     */
    public Rect consumeDirtyRect() {
        synchronized (context.renderLock) {
            if (context.isAntiAlias) {
                context.isAntiAlias = false;
                context.clipBounds.setEmpty();
                return null;
            }
            if (context.clipBounds.isEmpty()) {
                return null;
            }
            Rect dirtyRect = null;
            int width = host.getViewWidth();
            int height = host.getViewHeight();
            if (width > 0 && height > 0) {
                // Floor and ceil round outward so partly covered pixels stay inside. For example,
                // bounds (-5.5, 10.2, 300.4, 50.9) in a 1080×1920 view become Rect(0, 10, 301,
                // 51).
                int left = Math.max(0, (int) Math.floor(context.clipBounds.left));
                int top = Math.max(0, (int) Math.floor(context.clipBounds.top));
                int right = Math.min(width, (int) Math.ceil(context.clipBounds.right));
                int bottom = Math.min(height, (int) Math.ceil(context.clipBounds.bottom));
                dirtyRect = new Rect(left, top, right, bottom);
            }
            context.clipBounds.setEmpty();
            // A rect that covers the whole view returns null, the same as a full redraw.
            return dirtyRect != null && !dirtyRect.isEmpty() && (dirtyRect.width() < width || dirtyRect.height() < height) ? dirtyRect : null;
        }
    }

    /**
     * Does nothing when no render thread is attached.
     */
    public void notifyRenderThread() {
        DrawViewRenderThread renderThread = context.renderThread;
        if (renderThread != null) {
            renderThread.requestRender();
        }
    }

    /**
     * Sets the flag so the next consumeDirtyRect returns null and drops any partial area gathered
     * until then.
     */
    public void markFullRedraw() {
        synchronized (context.renderLock) {
            context.isAntiAlias = true;
            context.clipBounds.setEmpty();
        }
    }

    /**
     * Resetting to -1 makes the next stroke or touch point start a fresh rectangle instead of
     * joining the last point.
     */
    public void clearLastPoints() {
        context.strokeBounds.setEmpty();
        context.lastStrokeX = -1f;
        context.lastStrokeY = -1f;
        context.lastTouchX = -1f;
        context.lastTouchY = -1f;
    }

    /**
     * Forgets both previous shape rectangles, so the next addShapeDirtyRect covers only the
     * current shape.
     */
    public void clearCheckpointPoints() {
        context.lastShapeLeft = -1f;
        context.lastShapeTop = -1f;
        context.lastShapeRight = -1f;
        context.lastShapeBottom = -1f;
        context.olderShapeLeft = -1f;
        context.olderShapeTop = -1f;
        context.olderShapeRight = -1f;
        context.olderShapeBottom = -1f;
    }

    /**
     * Only runs when dirty tracking is enabled. Padding is the brush size plus 50. For example,
     * brush 10, previous point (100,100) and new point (130,90) give padding 60 and a rectangle
     * (40, 30, 190, 160). That same rectangle goes into both strokeBounds and clipBounds.
     */
    public void addStrokeDirtyRect(float x, float y) {
        if (!context.dirtyTrackingEnabled) return;
        float padding = context.brushSize + 50f;
        if (!(context.lastStrokeX < 0) && !(context.lastStrokeY < 0)) {
            context.strokeBounds.union(Math.min(context.lastStrokeX, x) - padding, Math.min(context.lastStrokeY, y) - padding, Math.max(context.lastStrokeX, x) + padding, Math.max(context.lastStrokeY, y) + padding);
        } else {
            context.strokeBounds.set(x - padding, y - padding, x + padding, y + padding);
        }
        float l = x - padding;
        float t = y - padding;
        float r = x + padding;
        float b = y + padding;
        if (context.lastStrokeX >= 0 && context.lastStrokeY >= 0) {
            l = Math.min(l, context.lastStrokeX - padding);
            t = Math.min(t, context.lastStrokeY - padding);
            r = Math.max(r, context.lastStrokeX + padding);
            b = Math.max(b, context.lastStrokeY + padding);
        }
        // An empty clipBounds is replaced rather than unioned, so union never grows from an empty
        // rect.
        synchronized (context.renderLock) {
            if (context.clipBounds.isEmpty()) {
                context.clipBounds.set(l, t, r, b);
            } else {
                context.clipBounds.union(l, t, r, b);
            }
        }
        context.lastStrokeX = x;
        context.lastStrokeY = y;
    }

    /**
     * Returns early when the current shape bounds are unset or invalid. The final rectangle covers
     * the shape, its mirror image and the two previous frames' shapes.
     */
    public void addShapeDirtyRect() {
        if (!isValidRect(context.shapeLeft, context.shapeTop, context.shapeRight, context.shapeBottom)) return;
        float padding = context.brushSize / 2f + 10f + 50f;
        float primaryLeft = context.shapeLeft;
        float primaryTop = context.shapeTop;
        float primaryRight = context.shapeRight;
        float primaryBottom = context.shapeBottom;
        float mirrorLeft = primaryLeft;
        float mirrorTop = primaryTop;
        float mirrorRight = primaryRight;
        float mirrorBottom = primaryBottom;
        // Mode 1 mirrors across the vertical line x = axis[0]; any other nonzero mode mirrors
        // across y = axis[1]. For example, axis x 200 and shape x 150..180 give a mirror at
        // 220..250, so the span becomes 150..250.
        if (context.symmetryMode != 0 && context.symmetryAxis != null) {
            if (context.symmetryMode == 1) {
                float axisX2 = 2f * context.symmetryAxis[0];
                mirrorLeft = Math.min(primaryLeft, axisX2 - primaryRight);
                mirrorRight = Math.max(primaryRight, axisX2 - context.shapeLeft);
            } else {
                float axisY2 = 2f * context.symmetryAxis[1];
                mirrorTop = Math.min(primaryTop, axisY2 - primaryBottom);
                mirrorBottom = Math.max(primaryBottom, axisY2 - context.shapeTop);
            }
        }
        float l = mirrorLeft - padding;
        float t = mirrorTop - padding;
        float r = mirrorRight + padding;
        float b = mirrorBottom + padding;
        // Including the last two frames' rectangles repaints where the shape was drawn before it
        // moved or resized.
        if (isValidRect(context.lastShapeLeft, context.lastShapeTop, context.lastShapeRight, context.lastShapeBottom)) {
            l = Math.min(l, context.lastShapeLeft - padding);
            t = Math.min(t, context.lastShapeTop - padding);
            r = Math.max(r, context.lastShapeRight + padding);
            b = Math.max(b, context.lastShapeBottom + padding);
        }
        if (isValidRect(context.olderShapeLeft, context.olderShapeTop, context.olderShapeRight, context.olderShapeBottom)) {
            l = Math.min(l, context.olderShapeLeft - padding);
            t = Math.min(t, context.olderShapeTop - padding);
            r = Math.max(r, context.olderShapeRight + padding);
            b = Math.max(b, context.olderShapeBottom + padding);
        }
        // The history shifts by one frame: last becomes older, and the unpadded current span,
        // including its mirror, becomes last.
        context.olderShapeLeft = context.lastShapeLeft;
        context.olderShapeTop = context.lastShapeTop;
        context.olderShapeRight = context.lastShapeRight;
        context.olderShapeBottom = context.lastShapeBottom;
        context.lastShapeLeft = mirrorLeft;
        context.lastShapeTop = mirrorTop;
        context.lastShapeRight = mirrorRight;
        context.lastShapeBottom = mirrorBottom;
        synchronized (context.renderLock) {
            if (context.clipBounds.isEmpty()) {
                context.clipBounds.set(l, t, r, b);
            } else {
                context.clipBounds.union(l, t, r, b);
            }
        }
    }

    /**
     * Touch points are converted to view coordinates first, and the previous view point is joined
     * in the same way as for strokes.
     */
    public void addTouchDirtyRect(float x, float y) {
        float padding = context.brushSize + 50f;
        float viewX = host.toViewX(x);
        float viewY = host.toViewY(y);
        float l, t, r, b;
        if (!(context.lastTouchX < 0) && !(context.lastTouchY < 0)) {
            l = Math.min(context.lastTouchX, viewX) - padding;
            t = Math.min(context.lastTouchY, viewY) - padding;
            r = Math.max(context.lastTouchX, viewX) + padding;
            b = Math.max(context.lastTouchY, viewY) + padding;
        } else {
            l = viewX - padding;
            t = viewY - padding;
            r = viewX + padding;
            b = viewY + padding;
        }
        context.lastTouchX = viewX;
        context.lastTouchY = viewY;
        synchronized (context.renderLock) {
            if (context.clipBounds.isEmpty()) {
                context.clipBounds.set(l, t, r, b);
            } else {
                context.clipBounds.union(l, t, r, b);
            }
        }
    }
}
