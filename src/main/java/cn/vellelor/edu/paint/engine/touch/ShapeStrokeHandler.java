/*
 * Turns touch events into live shape geometry for the shape type held in drawContext.shapeType.
 * onTouchDown records the anchor: the start point for most shapes, the centre in zoom and rotation
 * for types 4 and 13, or the next vertex of a polyline for type 1. Each onTouchMove rebuilds the
 * shape from that anchor to the finger, appends its key points, sets the dirty rectangle and calls
 * viewHost.commitChanges. When copyEnabled is nonzero, the same geometry is repeated in view
 * coordinates through toViewX and toViewY. onTouchUp builds DrawInfo records through
 * recoveryHelper and either turns the shape into a selected element or draws the stored paths onto
 * the canvas and passes the record to historyManager. All state between events lives in
 * drawContext, so a move depends on the values that the preceding down wrote.
 */
package cn.vellelor.edu.paint.engine.touch;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import cn.vellelor.edu.paint.bean.DrawInfo;
import cn.vellelor.edu.paint.bean.DrawPointInfo;
import cn.vellelor.edu.paint.bean.PointInfo;
import cn.vellelor.edu.paint.domain.BrokenPoint;
import cn.vellelor.edu.paint.engine.core.DrawViewContext;
import cn.vellelor.edu.paint.engine.core.DrawViewHost;
import cn.vellelor.edu.paint.engine.history.DrawHistoryManager;
import cn.vellelor.edu.paint.engine.recovery.DrawRecoveryHelper;
import cn.vellelor.edu.paint.utils.DrawUtils;

/**
 * Keeps no per-gesture state of its own. Anchors, point lists, paths, paints and dirty bounds are
 * all read from and written to drawContext. Any other code holding the same context therefore sees
 * every change the moment it is made.
 */
public class ShapeStrokeHandler implements StrokeTouchHandler {
    /**
     * Shared drawing state: anchor coordinates, shape type, point lists, path and paint lists,
     * dirty bounds, the canvas and the element-selection fields are all read and written through
     * this object.
     */
    final DrawViewContext drawContext;
    /**
     * Supplies the model-to-view mapping (toViewX, toViewY) used for every mirrored point, and the
     * commitChanges and onResetView callbacks that follow geometry updates.
     */
    final DrawViewHost viewHost;
    /**
     * Receives the DrawInfo records built on touch up, and on each polyline tap.
     */
    final DrawHistoryManager historyManager;
    /**
     * Builds the DrawInfo records: createDefaultDrawInfo for the model-space record and
     * createDrawInfo with a true flag for the mirrored one.
     */
    final DrawRecoveryHelper recoveryHelper;

    /**
     * Only stores the four collaborators; it reads nothing from them, so they may still be filling
     * in when the handler is built.
     */
    public ShapeStrokeHandler(DrawViewContext drawContext,
                              DrawViewHost viewHost,
                              DrawHistoryManager historyManager,
                              DrawRecoveryHelper recoveryHelper) {
        this.drawContext = drawContext;
        this.viewHost = viewHost;
        this.historyManager = historyManager;
        this.recoveryHelper = recoveryHelper;
    }

    @Override
    public void onTouchMove(float x, float y, float pressure) {
        // create receives the finger position and yields the helper whose path and viewPath take
        // the model and view geometry, and whose historyPaint and listPaint give the styles read
        // by cases 18 to 26. prepare runs before the switch, so whatever it sets on drawContext is
        // in place before any branch reads it.
        ShapeDrawTools tools = ShapeDrawTools.create(drawContext, viewHost, x, y);
        ShapeDrawTools.prepare(drawContext);
        // Shape types with no case here, such as the polyline type 1 and the values 7 and 27,
        // leave everything unchanged on move. Each branch keeps one contract: rebuild the path
        // from the anchor to (x, y), append key points to pointList and drawPointList with this
        // event's pressure, set all four dirty bounds, call commitChanges, then repeat the
        // geometry in view space when copyEnabled is nonzero.
        switch (drawContext.shapeType) {
            case 0: { // 画线
                // Resetting first drops the previous move's segment, so the preview shows one line
                // from the anchor to the current finger rather than a trail of earlier positions.
                tools.path.reset();
                tools.path.moveTo(drawContext.startX, drawContext.startY);
                tools.path.lineTo(x, y);
                // Both endpoints are appended on every move and nothing in this method removes
                // earlier pairs, so the list grows by two entries per move event.
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                // The dirty box is the bounding box of the two endpoints. Example: anchor (10, 20)
                // and finger (4, 30) give left 4, top 20, right 10 and bottom 30. All four values
                // are written before commitChanges runs.
                drawContext.dirtyLeft = Math.min(drawContext.startX, x);
                drawContext.dirtyTop = Math.min(drawContext.startY, y);
                drawContext.dirtyRight = Math.max(drawContext.startX, x);
                drawContext.dirtyBottom = Math.max(drawContext.startY, y);
                viewHost.commitChanges();
                // The anchor is stored with this event's pressure, not the pressure seen on touch
                // down, so both recorded endpoints always carry the same value.
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                // copyEnabled acts as a flag: any nonzero value turns on the view-space mirror.
                // Each endpoint is converted on its own, so the mirrored line joins the images of
                // the two model endpoints under viewHost's mapping.
                if (drawContext.copyEnabled != 0) {
                    tools.viewPath.reset();
                    tools.viewPath.moveTo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY));
                    tools.viewPath.lineTo(viewHost.toViewX(x), viewHost.toViewY(y));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                }
                break;
            }
            case 2: { // 画矩形
                // Both paths are cleared up front here because only one of the four branches below
                // runs, and the copy block further down only adds to viewPath without clearing it.
                tools.path.reset();
                tools.viewPath.reset();

                // The branches give addRect a box with left not above right and top not above
                // bottom, and record its top-left then bottom-right corner. Example: anchor (100,
                // 100) and finger (60, 140) fail the first three strict tests and land in the last
                // branch, giving the box (60, 100) to (100, 140).
                if (x > drawContext.startX && y > drawContext.startY) {
                    // 正方向
                    tools.path.addRect(drawContext.startX, drawContext.startY, x, y, Path.Direction.CW);
                    drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                    drawContext.pointList.add(new PointInfo(x, y));
                    drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                    drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                } else if (x > drawContext.startX && y < drawContext.startY) {
                    // 第一象限
                    tools.path.addRect(drawContext.startX, y, x, drawContext.startY, Path.Direction.CW);
                    drawContext.pointList.add(new PointInfo(drawContext.startX, y));
                    drawContext.pointList.add(new PointInfo(x, drawContext.startY));
                    drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, y, pressure));
                    drawContext.drawPointList.add(new DrawPointInfo(x, drawContext.startY, pressure));
                } else if (x < drawContext.startX && y < drawContext.startY) {
                    // 第二象限
                    tools.path.addRect(x, y, drawContext.startX, drawContext.startY, Path.Direction.CW);
                    drawContext.pointList.add(new PointInfo(x, y));
                    drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                    drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                    drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                } else {
                    // 第三象限
                    tools.path.addRect(x, drawContext.startY, drawContext.startX, y, Path.Direction.CW);
                    drawContext.pointList.add(new PointInfo(x, drawContext.startY));
                    drawContext.pointList.add(new PointInfo(drawContext.startX, y));
                    drawContext.drawPointList.add(new DrawPointInfo(x, drawContext.startY, pressure));
                    drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, y, pressure));
                }

                // 设置刷新区域
                drawContext.dirtyLeft = Math.min(drawContext.startX, x);
                drawContext.dirtyTop = Math.min(drawContext.startY, y);
                drawContext.dirtyRight = Math.max(drawContext.startX, x);
                drawContext.dirtyBottom = Math.max(drawContext.startY, y);
                // The dirty box is sorted with min and max separately from the branch choice, so
                // it matches the drawn rectangle for every drag direction.
                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    float left = viewHost.toViewX(drawContext.startX);
                    float right = viewHost.toViewX(x);
                    float top = viewHost.toViewY(drawContext.startY);
                    float bottom = viewHost.toViewY(y);
                    // Sorting after conversion, not before, keeps minX ≤ maxX and minY ≤ maxY in
                    // view space whichever direction toViewX and toViewY run. Only the two sorted
                    // corners are stored in the copy lists.
                    float minX = Math.min(left, right);
                    float maxX = Math.max(left, right);
                    float minY = Math.min(top, bottom);
                    float maxY = Math.max(top, bottom);
                    tools.viewPath.addRect(minX, minY, maxX, maxY, Path.Direction.CW);
                    drawContext.pointListCopy.add(new PointInfo(minX, minY));
                    drawContext.pointListCopy.add(new PointInfo(maxX, maxY));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(minX, minY, pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(maxX, maxY, pressure));
                }
                break;
            }
            case 3: { // 画正方形
                tools.path.reset();
                // d is the distance from anchor to finger divided by 1.41421, close to the square
                // root of two, so the square's half-diagonal equals that distance. Example: anchor
                // (0, 0) and finger (30, 40) give distance 50 and d ≈ 35.36, so a corner lands the
                // same distance from the anchor as the finger.
                float d = (float) Math.sqrt(Math.pow(drawContext.startX - x, 2) + Math.pow(drawContext.startY - y, 2)) / 1.41421F;

                // The square is centred on the anchor rather than spanned from it. Each side is 2d
                // long, so a 50-unit drag yields a square about 70.7 units wide around the anchor,
                // and the drag direction does not change its orientation.
                float leftD = drawContext.startX - d;
                float topD = drawContext.startY - d;
                float rightD = drawContext.startX + d;
                float bottomD = drawContext.startY + d;
                tools.path.addRect(leftD, topD, rightD, bottomD, Path.Direction.CW);
                drawContext.pointList.add(new PointInfo(leftD, topD));
                drawContext.pointList.add(new PointInfo(rightD, bottomD));
                drawContext.drawPointList.add(new DrawPointInfo(leftD, topD, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(rightD, bottomD, pressure));
                // The square is axis-aligned and centred on the anchor, so its own corners are
                // already the exact dirty box; no min or max is needed.
                drawContext.dirtyLeft = leftD;
                drawContext.dirtyTop = topD;
                drawContext.dirtyRight = rightD;
                drawContext.dirtyBottom = bottomD;
                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    tools.viewPath.reset();
                    // The square's corners are converted and then re-sorted the same way as the
                    // rectangle case, so the view rectangle and both stored corners stay ordered
                    // whatever the mapping's direction.
                    float left = viewHost.toViewX(leftD);
                    float top = viewHost.toViewY(topD);
                    float right = viewHost.toViewX(rightD);
                    float bottom = viewHost.toViewY(bottomD);
                    float minX = Math.min(left, right);
                    float maxX = Math.max(left, right);
                    float minY = Math.min(top, bottom);
                    float maxY = Math.max(top, bottom);
                    tools.viewPath.addRect(minX, minY, maxX, maxY, Path.Direction.CW);
                    drawContext.pointListCopy.add(new PointInfo(minX, minY));
                    drawContext.pointListCopy.add(new PointInfo(maxX, maxY));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(minX, minY, pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(maxX, maxY, pressure));
                }
                break;
            }
            case 4: { // 画多边形
                tools.path.reset();
                // The centre comes from zoom and rotation, which onTouchDown sets for types 4 and
                // 13, not from startX and startY. r is the distance from that centre to the
                // finger, so dragging sets the size but never the orientation.
                float r = (float) Math.sqrt((drawContext.zoom - x) * (drawContext.zoom - x) + (drawContext.rotation - y) * (drawContext.rotation - y));
                // The vertices run from the rightmost point (centre x + r) through the lower two,
                // the leftmost and the upper two. Example: centre (100, 100) and r = 10 give (110,
                // 100), (105, 108.66), (95, 108.66), (90, 100), (95, 91.34) and (105, 91.34).
                // Since 0.5² + 0.86603² ≈ 1, every vertex lies about r from the centre.
                tools.path.moveTo(drawContext.zoom + r, drawContext.rotation);
                tools.path.lineTo((float) (drawContext.zoom + 0.5 * r), (float) (drawContext.rotation + 0.86603 * r));
                tools.path.lineTo((float) (drawContext.zoom - 0.5 * r), (float) (drawContext.rotation + 0.86603 * r));
                tools.path.lineTo(drawContext.zoom - r, drawContext.rotation);
                tools.path.lineTo((float) (drawContext.zoom - 0.5 * r), (float) (drawContext.rotation - 0.86603 * r));
                tools.path.lineTo((float) (drawContext.zoom + 0.5 * r), (float) (drawContext.rotation - 0.86603 * r));
                tools.path.close();
                // The six vertices are appended in path order, without repeating the first one,
                // because close() supplies the last edge back to it.
                drawContext.pointList.add(new PointInfo(drawContext.zoom + r, drawContext.rotation));
                drawContext.pointList.add(new PointInfo((float) (drawContext.zoom + 0.5 * r), (float) (drawContext.rotation + 0.86603 * r)));
                drawContext.pointList.add(new PointInfo((float) (drawContext.zoom - 0.5 * r), (float) (drawContext.rotation + 0.86603 * r)));
                drawContext.pointList.add(new PointInfo(drawContext.zoom - r, drawContext.rotation));
                drawContext.pointList.add(new PointInfo((float) (drawContext.zoom - 0.5 * r), (float) (drawContext.rotation - 0.86603 * r)));
                drawContext.pointList.add(new PointInfo((float) (drawContext.zoom + 0.5 * r), (float) (drawContext.rotation - 0.86603 * r)));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.zoom + r, drawContext.rotation, pressure));
                drawContext.drawPointList.add(new DrawPointInfo((float) (drawContext.zoom + 0.5 * r), (float) (drawContext.rotation + 0.86603 * r), pressure));
                drawContext.drawPointList.add(new DrawPointInfo((float) (drawContext.zoom - 0.5 * r), (float) (drawContext.rotation + 0.86603 * r), pressure));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.zoom - r, drawContext.rotation, pressure));
                drawContext.drawPointList.add(new DrawPointInfo((float) (drawContext.zoom - 0.5 * r), (float) (drawContext.rotation - 0.86603 * r), pressure));
                drawContext.drawPointList.add(new DrawPointInfo((float) (drawContext.zoom + 0.5 * r), (float) (drawContext.rotation - 0.86603 * r), pressure));
                // Left and right are the two side vertices at ±r, and top and bottom are the flat
                // edges at ±0.86603·r. For r = 10 the box is 20 wide and about 17.32 tall and
                // holds the whole hexagon.
                drawContext.dirtyLeft = drawContext.zoom - r;
                drawContext.dirtyRight = drawContext.zoom + r;
                drawContext.dirtyTop = (float) (drawContext.rotation - 0.86603 * r);
                drawContext.dirtyBottom = (float) (drawContext.rotation + 0.86603 * r);
                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    tools.viewPath.reset();
                    // The mirror recomputes each model vertex expression and converts it on its
                    // own, so viewPath, pointListCopy and drawPointListCopy list the vertices in
                    // the same order as their model counterparts.
                    tools.viewPath.moveTo(viewHost.toViewX(drawContext.zoom + r), viewHost.toViewY(drawContext.rotation));
                    tools.viewPath.lineTo(viewHost.toViewX((float) (drawContext.zoom + 0.5 * r)), viewHost.toViewY((float) (drawContext.rotation + 0.86603 * r)));
                    tools.viewPath.lineTo(viewHost.toViewX((float) (drawContext.zoom - 0.5 * r)), viewHost.toViewY((float) (drawContext.rotation + 0.86603 * r)));
                    tools.viewPath.lineTo(viewHost.toViewX(drawContext.zoom - r), viewHost.toViewY(drawContext.rotation));
                    tools.viewPath.lineTo(viewHost.toViewX((float) (drawContext.zoom - 0.5 * r)), viewHost.toViewY((float) (drawContext.rotation - 0.86603 * r)));
                    tools.viewPath.lineTo(viewHost.toViewX((float) (drawContext.zoom + 0.5 * r)), viewHost.toViewY((float) (drawContext.rotation - 0.86603 * r)));
                    tools.viewPath.close();
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.zoom + r), viewHost.toViewY(drawContext.rotation)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX((float) (drawContext.zoom + 0.5 * r)), viewHost.toViewY((float) (drawContext.rotation + 0.86603 * r))));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX((float) (drawContext.zoom - 0.5 * r)), viewHost.toViewY((float) (drawContext.rotation + 0.86603 * r))));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.zoom - r), viewHost.toViewY(drawContext.rotation)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX((float) (drawContext.zoom - 0.5 * r)), viewHost.toViewY((float) (drawContext.rotation - 0.86603 * r))));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX((float) (drawContext.zoom + 0.5 * r)), viewHost.toViewY((float) (drawContext.rotation - 0.86603 * r))));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.zoom + r), viewHost.toViewY(drawContext.rotation), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX((float) (drawContext.zoom + 0.5 * r)), viewHost.toViewY((float) (drawContext.rotation + 0.86603 * r)), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX((float) (drawContext.zoom - 0.5 * r)), viewHost.toViewY((float) (drawContext.rotation + 0.86603 * r)), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.zoom - r), viewHost.toViewY(drawContext.rotation), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX((float) (drawContext.zoom - 0.5 * r)), viewHost.toViewY((float) (drawContext.rotation - 0.86603 * r)), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX((float) (drawContext.zoom + 0.5 * r)), viewHost.toViewY((float) (drawContext.rotation - 0.86603 * r)), pressure));
                }
                break;
            }
            case 5: { // 画矩形椭圆
                tools.path.reset();
                // The oval is inscribed in the box whose opposite corners are the anchor and the
                // finger. Example: anchor (0, 0) and finger (80, 40) give an ellipse 80 wide and
                // 40 tall that touches all four sides of that box.
                tools.path.addOval(new RectF(drawContext.startX, drawContext.startY, x, y), Path.Direction.CW);
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                // The dirty box is the sorted anchor-to-finger box, which is exactly the oval's
                // bounding box.
                drawContext.dirtyLeft = Math.min(x, drawContext.startX);
                drawContext.dirtyTop = Math.min(y, drawContext.startY);
                drawContext.dirtyRight = Math.max(x, drawContext.startX);
                drawContext.dirtyBottom = Math.max(y, drawContext.startY);
                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    tools.viewPath.reset();
                    // Both corners are converted first and then sorted, so the RectF handed to
                    // addOval in view space always has its left not above its right and its top
                    // not above its bottom.
                    float left = viewHost.toViewX(drawContext.startX);
                    float right = viewHost.toViewX(x);
                    float top = viewHost.toViewY(drawContext.startY);
                    float bottom = viewHost.toViewY(y);
                    float minX = Math.min(left, right);
                    float maxX = Math.max(left, right);
                    float minY = Math.min(top, bottom);
                    float maxY = Math.max(top, bottom);
                    tools.viewPath.addOval(new RectF(minX, minY, maxX, maxY), Path.Direction.CW);
                    drawContext.pointListCopy.add(new PointInfo(minX, minY));
                    drawContext.pointListCopy.add(new PointInfo(maxX, maxY));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(minX, minY, pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(maxX, maxY, pressure));
                }
                break;
            }
            case 6: { // 画正方形圆
                tools.path.reset();
                // The anchor is the centre and the finger lies on the circle, so the radius is
                // their distance. Example: anchor (50, 50) and finger (80, 90) give radius 50.
                float radius = (float) Math.sqrt(Math.pow(drawContext.startX - x, 2) + Math.pow(drawContext.startY - y, 2));
                tools.path.addCircle(drawContext.startX, drawContext.startY, radius, Path.Direction.CW);
                // This moveTo after addCircle opens a fresh contour at the centre and leaves the
                // path's current point there; it draws no visible segment.
                tools.path.moveTo(drawContext.startX, drawContext.startY);
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                // The dirty box is the square circumscribing the circle. With centre (50, 50) and
                // radius 50 it runs from (0, 0) to (100, 100), often well beyond the
                // anchor-to-finger box.
                drawContext.dirtyLeft = drawContext.startX - radius;
                drawContext.dirtyTop = drawContext.startY - radius;
                drawContext.dirtyRight = drawContext.startX + radius;
                drawContext.dirtyBottom = drawContext.startY + radius;
                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    tools.viewPath.reset();
                    // The view radius is measured again with hypot on converted coordinates rather
                    // than converting the model radius. It therefore follows however toViewX and
                    // toViewY scale distances along the anchor-to-finger direction.
                    tools.viewPath.addCircle(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), (float) Math.hypot(viewHost.toViewX(x) - viewHost.toViewX(drawContext.startX), viewHost.toViewY(y) - viewHost.toViewY(drawContext.startY)), Path.Direction.CW);
                    tools.viewPath.moveTo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                }
                break;
            }
            case 8: { // 画等腰三角形
                tools.path.reset();
                // The apex is the anchor. The base runs from the finger to its mirror image across
                // the vertical line through the anchor, at x = 2·startX − x. Example: anchor (100,
                // 50) and finger (130, 120) give the third vertex (70, 120).
                tools.path.moveTo(drawContext.startX, drawContext.startY);
                tools.path.lineTo(x, y);
                tools.path.lineTo(drawContext.startX * 2 - x, y);
                tools.path.close();
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.pointList.add(new PointInfo(drawContext.startX * 2 - x, y));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX * 2 - x, y, pressure));
                // The anchor's x lies midway between x and its mirror, so those two already bound
                // the triangle horizontally. With the example above the box is left 70, top 50,
                // right 130 and bottom 120.
                drawContext.dirtyLeft = Math.min(x, Math.min(x, drawContext.startX * 2 - x));
                drawContext.dirtyTop = Math.min(y, drawContext.startY);
                drawContext.dirtyRight = Math.max(x, Math.max(x, drawContext.startX * 2 - x));
                drawContext.dirtyBottom = Math.max(y, drawContext.startY);
                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    tools.viewPath.reset();
                    // The mirrored base vertex is computed in model space and then converted, so
                    // the view triangle is the image of the model triangle rather than one
                    // mirrored in view units.
                    tools.viewPath.moveTo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY));
                    tools.viewPath.lineTo(viewHost.toViewX(x), viewHost.toViewY(y));
                    tools.viewPath.lineTo(viewHost.toViewX(drawContext.startX * 2 - x), viewHost.toViewY(y));
                    tools.viewPath.close();
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX * 2 - x), viewHost.toViewY(y)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX * 2 - x), viewHost.toViewY(y), pressure));
                }
                break;
            }
            case 9: { // 画五角星
                tools.path.reset();
                // r1 is the outer radius, the anchor-to-finger distance. The top tip J sits r1
                // directly above the anchor, so dragging in any direction only changes the star's
                // size.
                float r1 = (float) Math.sqrt((drawContext.startX - x) * (drawContext.startX - x) + (drawContext.startY - y) * (drawContext.startY - y));

                // r2 is 0.72654 times r1 and serves as the horizontal gap between A and B, since
                // bx = ax + r2. It also sets the offsets of C and E below.
                float r2 = (float) 0.72654 * r1;
                // 0.3141592653589793 为 18°，0.6283185307179586 为 36°（弧度）
                float ax = (float) (drawContext.startX + r2 * Math.sin(0.3141592653589793));
                float ay = (float) (drawContext.startY - r1 + r2 * Math.cos(0.3141592653589793));
                // Example with r1 = 100 and r2 = 72.654: A sits about 22.45 right of and 30.90
                // above the anchor, and B is 72.654 further right at the same height, about 95.11
                // right of the anchor.
                float bx = ax + r2;
                float by = ay;
                // C is stepped down and to the left from B by r2 using the 36° sine and cosine;
                // with r1 = 100 it lands about 36.33 right of and 11.80 below the anchor.
                float cx = (float) (bx - r2 * Math.cos(0.6283185307179586));
                float cy = (float) (ay + r2 * Math.sin(0.6283185307179586));
                // D is an outer tip r1 from the anchor, on the lower right. With r1 = 100 it sits
                // about 58.78 right of and 80.90 below the anchor.
                float dx = (float) (drawContext.startX + r1 * Math.sin(0.6283185307179586));
                float dy = (float) (drawContext.startY + r1 * Math.cos(0.6283185307179586));
                float ex = drawContext.startX;
                // E is the lower inner corner on the anchor's vertical. With r1 = 100 it sits
                // about 38.20 below the anchor, the same distance from the anchor as A.
                float ey = (float) (dy - r2 * Math.sin(0.6283185307179586));
                float fx = 2 * drawContext.startX - dx;
                float fy = dy;
                float gx = 2 * drawContext.startX - cx;
                float gy = cy;
                float hx = 2 * drawContext.startX - bx;
                float hy = by;
                float ix = 2 * drawContext.startX - ax;
                float iy = by;
                // 2·startX − startX is just startX, so J sits on the anchor's vertical like E.
                float jx = drawContext.startX * 2 - drawContext.startX;
                float jy = drawContext.startY - r1;

                // The outline visits J, A, B, C, D, E, F, G, H, I, alternating outer tips (J, B,
                // D, F, H, at r1) with inner corners (A, C, E, G, I, about 38.2 from the anchor
                // when r1 = 100).
                tools.path.moveTo(jx, jy);
                tools.path.lineTo(ax, ay);
                tools.path.lineTo(bx, by);
                tools.path.lineTo(cx, cy);
                tools.path.lineTo(dx, dy);
                tools.path.lineTo(ex, ey);
                tools.path.lineTo(fx, fy);
                tools.path.lineTo(gx, gy);
                tools.path.lineTo(hx, hy);
                tools.path.lineTo(ix, iy);
                // The ten vertices are stored in outline order, without repeating J, so a consumer
                // rebuilding the outline from this list must join the last point back to the first
                // itself.
                drawContext.pointList.add(new PointInfo(jx, jy));
                drawContext.pointList.add(new PointInfo(ax, ay));
                drawContext.pointList.add(new PointInfo(bx, by));
                drawContext.pointList.add(new PointInfo(cx, cy));
                drawContext.pointList.add(new PointInfo(dx, dy));
                drawContext.pointList.add(new PointInfo(ex, ey));
                drawContext.pointList.add(new PointInfo(fx, fy));
                drawContext.pointList.add(new PointInfo(gx, gy));
                drawContext.pointList.add(new PointInfo(hx, hy));
                drawContext.pointList.add(new PointInfo(ix, iy));

                drawContext.drawPointList.add(new DrawPointInfo(jx, jy, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(ax, ay, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(bx, by, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(cx, cy, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(dx, dy, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(ex, ey, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(fx, fy, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(gx, gy, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(hx, hy, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(ix, iy, pressure));

                // H and B are the widest tips, J the highest and D (level with F) the lowest. With
                // r1 = 100 the box runs from 95.11 left to 95.11 right of the anchor and from 100
                // above to 80.90 below it.
                drawContext.dirtyLeft = hx;
                drawContext.dirtyTop = jy;
                drawContext.dirtyRight = bx;
                drawContext.dirtyBottom = dy;
                viewHost.commitChanges();
                tools.path.close();

                if (drawContext.copyEnabled != 0) {
                    tools.viewPath.reset();
                    // The mirror converts each of the ten model vertices in the same order and
                    // closes the outline, so viewPath matches the model star vertex for vertex.
                    tools.viewPath.moveTo(viewHost.toViewX(jx), viewHost.toViewY(jy));
                    tools.viewPath.lineTo(viewHost.toViewX(ax), viewHost.toViewY(ay));
                    tools.viewPath.lineTo(viewHost.toViewX(bx), viewHost.toViewY(by));
                    tools.viewPath.lineTo(viewHost.toViewX(cx), viewHost.toViewY(cy));
                    tools.viewPath.lineTo(viewHost.toViewX(dx), viewHost.toViewY(dy));
                    tools.viewPath.lineTo(viewHost.toViewX(ex), viewHost.toViewY(ey));
                    tools.viewPath.lineTo(viewHost.toViewX(fx), viewHost.toViewY(fy));
                    tools.viewPath.lineTo(viewHost.toViewX(gx), viewHost.toViewY(gy));
                    tools.viewPath.lineTo(viewHost.toViewX(hx), viewHost.toViewY(hy));
                    tools.viewPath.lineTo(viewHost.toViewX(ix), viewHost.toViewY(iy));
                    tools.viewPath.close();

                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(jx), viewHost.toViewY(jy)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(ax), viewHost.toViewY(ay)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(bx), viewHost.toViewY(by)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(cx), viewHost.toViewY(cy)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(dx), viewHost.toViewY(dy)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(ex), viewHost.toViewY(ey)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(fx), viewHost.toViewY(fy)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(gx), viewHost.toViewY(gy)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(hx), viewHost.toViewY(hy)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(ix), viewHost.toViewY(iy)));

                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(jx), viewHost.toViewY(jy), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(ax), viewHost.toViewY(ay), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(bx), viewHost.toViewY(by), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(cx), viewHost.toViewY(cy), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(dx), viewHost.toViewY(dy), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(ex), viewHost.toViewY(ey), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(fx), viewHost.toViewY(fy), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(gx), viewHost.toViewY(gy), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(hx), viewHost.toViewY(hy), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(ix), viewHost.toViewY(iy), pressure));
                }
                break;
            }
            case 10: { // 画箭头
                // distance is the shaft length from anchor to tip and k is the shaft's slope. The
                // wing points come from this slope and a fixed 50-unit wing.
                double distance = Math.sqrt(Math.pow((x - drawContext.startX), 2) + Math.pow((y - drawContext.startY), 2));
                float k = (y - drawContext.startY) / (x - drawContext.startX);
                // v is 20 degrees in radians; each wing is 50 units long and makes that angle with
                // the shaft.
                double v = 1.0 * 20 / 180 * Math.PI;
                // The foot point sits distance − 50·cos(v) along the shaft, and dividing by sqrt(1
                // + k²) turns that length into an x offset. Example: anchor (0, 0) and finger (60,
                // 80) give distance 100, k = 4/3, v2 ≈ 53.02, v1 ≈ 31.81 and x1 ≈ 31.81.
                double v2 = distance - 50 * Math.cos(v);
                double v1 = v2 / Math.sqrt(1 + k * k);
                float x1 = (float) (drawContext.startX + v1);

                // When x1 lands farther from the tip than the anchor is, the foot was placed on
                // the wrong side and is moved to startX − v1. Example: anchor (60, 80) and finger
                // (0, 0) first give x1 ≈ 91.81, 91.81 from the tip against 60 for the anchor, so
                // x1 becomes about 28.19.
                if (Math.abs(x - x1) > Math.abs(x - drawContext.startX)) {
                    v2 = distance - 50 * Math.cos(v);
                    v1 = v2 / Math.sqrt(1 + k * k);
                    x1 = (float) (drawContext.startX - v1);
                }

                // The foot's y comes from the shaft line through the anchor. In the first example
                // it is 4/3 × 31.81 ≈ 42.42, so the foot lies about 46.98 short of the tip.
                float y1 = k * (x1 - drawContext.startX) + drawContext.startY;

                // k1 is the slope perpendicular to the shaft. The first wing end sits 50·sin(v) ≈
                // 17.10 from the foot along that perpendicular; in the example k1 = −0.75, v1 ≈
                // 13.68 and the wing end is about (45.49, 32.16), about 50 from the tip.
                float k1 = -1 / k;
                v2 = 50 * Math.sin(v);
                v1 = v2 / Math.sqrt(1 + k1 * k1);
                float x3 = (float) (x1 + v1);
                float y3 = k1 * (x3 - x1) + y1;

                // The second wing end uses the same offset with its sign flipped, giving about
                // (18.13, 52.68) in the example, the mirror of the first wing across the shaft.
                float x4 = (float) (x1 + -50 * Math.sin(v) / Math.sqrt(1 + k1 * k1));
                float y4 = k1 * (x4 - x1) + y1;

                // One path holds the shaft and both wings: anchor to tip to first wing end, then a
                // moveTo back to the tip so the second wing starts there instead of joining the
                // first wing end.
                tools.path.reset();
                tools.path.moveTo(drawContext.startX, drawContext.startY);
                tools.path.lineTo(x, y);
                tools.path.lineTo(x3, y3);
                tools.path.moveTo(x, y);
                tools.path.lineTo(x4, y4);
                // The five entries follow the path's points, including the tip twice, because the
                // second wing restarts from the tip with moveTo.
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.pointList.add(new PointInfo(x3, y3));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.pointList.add(new PointInfo(x4, y4));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x3, y3, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x4, y4, pressure));
                // The dirty box spans only the anchor and the tip; the wing ends are not included
                // in it.
                drawContext.dirtyLeft = Math.min(drawContext.startX, x);
                drawContext.dirtyTop = Math.min(drawContext.startY, y);
                drawContext.dirtyRight = Math.max(drawContext.startX, x);
                drawContext.dirtyBottom = Math.max(drawContext.startY, y);
                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    tools.viewPath.reset();
                    tools.viewPath.moveTo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY));
                    tools.viewPath.lineTo(viewHost.toViewX(x), viewHost.toViewY(y));
                    tools.viewPath.lineTo(viewHost.toViewX(x3), viewHost.toViewY(y3));
                    tools.viewPath.moveTo(viewHost.toViewX(x), viewHost.toViewY(y));
                    tools.viewPath.lineTo(viewHost.toViewX(x4), viewHost.toViewY(y4));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x3), viewHost.toViewY(y3)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x4), viewHost.toViewY(y4)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x3), viewHost.toViewY(y3), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x4), viewHost.toViewY(y4), pressure));
                }
                break;
            }
            case 11: { // 画圆弧
                // The helper takes the finger first and the anchor second, writes the arc into
                // tools.path and returns its bounds. Those bounds become the dirty box, so it
                // follows the arc's true extent rather than the anchor-to-finger box.
                RectF rectF = DrawUtils.drawArcBetween(x, y, drawContext.startX, drawContext.startY, tools.path);
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                drawContext.dirtyLeft = rectF.left;
                drawContext.dirtyTop = rectF.top;
                drawContext.dirtyRight = rectF.right;
                drawContext.dirtyBottom = rectF.bottom;
                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    // In view space the helper is called with converted points in the same order
                    // and its returned bounds are not used; only viewPath and the copy lists
                    // change.
                    DrawUtils.drawArcBetween(viewHost.toViewX(x), viewHost.toViewY(y), viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), tools.viewPath);
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                }
                break;
            }
            case 12: { // 画扇形
                // The sector starts from the same arc helper as case 11 and then gets a straight
                // segment from the anchor to the finger, so it differs from the arc only by that
                // one chord.
                RectF rectF1 = DrawUtils.drawArcBetween(x, y, drawContext.startX, drawContext.startY, tools.path);
                tools.path.moveTo(drawContext.startX, drawContext.startY);
                tools.path.lineTo(x, y);
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                drawContext.dirtyLeft = rectF1.left;
                drawContext.dirtyTop = rectF1.top;
                drawContext.dirtyRight = rectF1.right;
                drawContext.dirtyBottom = rectF1.bottom;
                // The dirty box is the arc helper's bounds; the added chord joins the arc's two
                // given points.
                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    // The view-space arc is built from converted points, and the chord is then
                    // added between the same two converted points, in the same order as the model
                    // path.
                    DrawUtils.drawArcBetween(viewHost.toViewX(x), viewHost.toViewY(y), viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), tools.viewPath);
                    tools.viewPath.moveTo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY));
                    tools.viewPath.lineTo(viewHost.toViewX(x), viewHost.toViewY(y));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                }
                break;
            }
            case 13: { // 画五边形
                tools.path.reset();
                // Like the hexagon, the pentagon is centred on zoom and rotation from touch down,
                // and r5 is the centre-to-finger distance.
                float r5 = (float) Math.sqrt((drawContext.zoom - x) * (drawContext.zoom - x) + (drawContext.rotation - y) * (drawContext.rotation - y));

                float O = drawContext.rotation - r5; // 点a点坐标
                tools.path.moveTo(drawContext.zoom, O); // 移动到a点
                // v is 2·r5²·(1 − 0.309), as the inline comment calls CD squared, and v3 its
                // square root. Example: r5 = 100 gives v = 13820, v3 ≈ 117.56 and xd ≈ 95.11.
                double v = 2 * r5 * r5 - 0.309 * (2 * r5 * r5); // 求出CD的平方
                double v3 = Math.sqrt(v); // 求出CD距离
                double xd = v3 * 0.809; // 绝对x距离

                // The second vertex sits xd right of the top vertex and v3·0.5878 below it. For r5
                // = 100 that is about 95.11 right of and 30.90 above the centre, so it lies about
                // 100 from the centre.
                float x1 = (float) (drawContext.zoom + xd); // x坐标
                float y1 = (float) (O + v3 * 0.5878); // y坐标
                tools.path.lineTo(x1, y1);

                // The lower vertices sit 0.5878·r5 to either side of and 0.809·r5 below the
                // centre. For r5 = 100 that is about ±58.78 and 80.90.
                float x2 = (float) (drawContext.zoom + (0.5878 * r5));
                float y2 = (float) (drawContext.rotation + (0.809 * r5));
                tools.path.lineTo(x2, y2);

                float x3 = (float) (drawContext.zoom - (0.5878 * r5));
                float y3 = (float) (drawContext.rotation + (0.809 * r5));
                tools.path.lineTo(x3, y3);

                // The last vertex mirrors the second across the centre's vertical, sharing its y
                // and sitting xd left of the centre.
                float x4 = (float) (drawContext.zoom - xd); // x坐标
                float y4 = (float) (O + v3 * 0.5878); // y坐标
                tools.path.lineTo(x4, y4);
                tools.path.close();
                drawContext.pointList.add(new PointInfo(drawContext.zoom, O));
                drawContext.pointList.add(new PointInfo(x1, y1));
                drawContext.pointList.add(new PointInfo(x2, y2));
                drawContext.pointList.add(new PointInfo(x3, y3));
                drawContext.pointList.add(new PointInfo(x4, y4));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.zoom, O, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x1, y1, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x2, y2, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x3, y3, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x4, y4, pressure));
                // The dirty box runs from the two side vertices (±xd) horizontally and from the
                // top vertex down to the two lower ones. For r5 = 100 that is ±95.11 across and
                // from 100 above to 80.90 below the centre.
                drawContext.dirtyLeft = (float) (drawContext.zoom - xd);
                drawContext.dirtyRight = (float) (drawContext.zoom + xd);
                drawContext.dirtyTop = O;
                drawContext.dirtyBottom = (float) (drawContext.rotation + 0.809 * r5);
                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    tools.viewPath.reset();
                    // The five model vertices are converted one by one in path order and the view
                    // outline is closed the same way, so the view pentagon is the image of the
                    // model one.
                    tools.viewPath.moveTo(viewHost.toViewX(drawContext.zoom), viewHost.toViewY(O));
                    tools.viewPath.lineTo(viewHost.toViewX(x1), viewHost.toViewY(y1));
                    tools.viewPath.lineTo(viewHost.toViewX(x2), viewHost.toViewY(y2));
                    tools.viewPath.lineTo(viewHost.toViewX(x3), viewHost.toViewY(y3));
                    tools.viewPath.lineTo(viewHost.toViewX(x4), viewHost.toViewY(y4));
                    tools.viewPath.close();
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.zoom), viewHost.toViewY(O)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x1), viewHost.toViewY(y1)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x2), viewHost.toViewY(y2)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x3), viewHost.toViewY(y3)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x4), viewHost.toViewY(y4)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.zoom), viewHost.toViewY(O), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x1), viewHost.toViewY(y1), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x2), viewHost.toViewY(y2), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x3), viewHost.toViewY(y3), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x4), viewHost.toViewY(y4), pressure));
                }
                break;
            }
            case 14: { // 画直角三角形
                tools.path.reset();
                // The vertices are the anchor, the finger and (startX, y), which shares the
                // anchor's x and the finger's y, so the right angle sits there. Example: anchor
                // (20, 10) and finger (60, 70) put the right angle at (20, 70).
                tools.path.moveTo(drawContext.startX, drawContext.startY);
                tools.path.lineTo(x, y);
                tools.path.lineTo(drawContext.startX, y);
                tools.path.close();
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.pointList.add(new PointInfo(drawContext.startX, y));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, y, pressure));
                // All three vertices take their x from either startX or x and their y from either
                // startY or y, so the anchor-to-finger box exactly bounds the triangle.
                drawContext.dirtyLeft = Math.min(drawContext.startX, x);
                drawContext.dirtyTop = Math.min(drawContext.startY, y);
                drawContext.dirtyRight = Math.max(drawContext.startX, x);
                drawContext.dirtyBottom = Math.max(drawContext.startY, y);
                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    tools.viewPath.reset();
                    tools.viewPath.moveTo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY));
                    tools.viewPath.lineTo(viewHost.toViewX(x), viewHost.toViewY(y));
                    tools.viewPath.lineTo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(y));
                    tools.viewPath.close();
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(y)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(y), pressure));
                }
                break;
            }
            case 15: { // 画梯形
                // v5 is half the top edge, which is centred on the anchor. Example: anchor (100,
                // 100) and finger (150, 160) give 60 / 1.732 ≈ 34.64 and v5 = |50 − 34.64| ≈
                // 15.36, so the top runs from about 84.64 to 115.36 at y = 100.
                float v5 = Math.abs(x - drawContext.startX - (y - drawContext.startY) / (float) 1.732);
                tools.path.reset();
                // The outline goes top-left, top-right, finger and the finger's mirror across x =
                // startX, so the bottom edge in the example runs from (150, 160) to (50, 160).
                tools.path.moveTo(drawContext.startX - v5, drawContext.startY);
                tools.path.lineTo(drawContext.startX + v5, drawContext.startY);
                tools.path.lineTo(x, y);
                tools.path.lineTo(drawContext.startX * 2 - x, y);
                tools.path.close();
                drawContext.pointList.add(new PointInfo(drawContext.startX - v5, drawContext.startY));
                drawContext.pointList.add(new PointInfo(drawContext.startX + v5, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.pointList.add(new PointInfo(drawContext.startX * 2 - x, y));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX - v5, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX + v5, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX * 2 - x, y, pressure));
                // Both edges are centred on startX, so the wider edge sets the horizontal bounds.
                // In the example the box is left 50, top 100, right 150 and bottom 160.
                drawContext.dirtyLeft = Math.min(drawContext.startX - v5, Math.min(x, drawContext.startX * 2 - x));
                drawContext.dirtyTop = Math.min(y, drawContext.startY);
                drawContext.dirtyRight = Math.max(drawContext.startX + v5, Math.max(x, drawContext.startX * 2 - x));
                drawContext.dirtyBottom = Math.max(y, drawContext.startY);
                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    tools.viewPath.reset();
                    // The four model vertices, including both v5 offsets and the mirrored bottom
                    // corner, are computed in model space and converted one by one.
                    tools.viewPath.moveTo(viewHost.toViewX(drawContext.startX - v5), viewHost.toViewY(drawContext.startY));
                    tools.viewPath.lineTo(viewHost.toViewX(drawContext.startX + v5), viewHost.toViewY(drawContext.startY));
                    tools.viewPath.lineTo(viewHost.toViewX(x), viewHost.toViewY(y));
                    tools.viewPath.lineTo(viewHost.toViewX(drawContext.startX * 2 - x), viewHost.toViewY(y));
                    tools.viewPath.close();
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX - v5), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX + v5), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX * 2 - x), viewHost.toViewY(y)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX - v5), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX + v5), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX * 2 - x), viewHost.toViewY(y), pressure));
                }
                break;
            }
            case 16: { // 绘制平滑曲线
                tools.path.reset();
                // The curve comes entirely from the helper, given the anchor and the finger; only
                // those two points are recorded, so any replay has to rebuild the curve from them.
                DrawUtils.drawSmoothCurve(drawContext.startX, drawContext.startY, x, y, tools.path);
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                // The dirty box is the anchor-to-finger box; only the two ends of the curve are
                // used for it.
                drawContext.dirtyLeft = Math.min(x, drawContext.startX);
                drawContext.dirtyTop = Math.min(y, drawContext.startY);
                drawContext.dirtyRight = Math.max(x, drawContext.startX);
                drawContext.dirtyBottom = Math.max(y, drawContext.startY);
                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    tools.viewPath.reset();
                    DrawUtils.drawSmoothCurve(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), viewHost.toViewX(x), viewHost.toViewY(y), tools.viewPath);
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                }
                break;
            }
            case 17: { // 绘制段线
                tools.path.reset();

                // This helper, unlike the curve helper, returns a RectF, and that drives the dirty
                // box rather than the two endpoints.
                RectF rectf = DrawUtils.drawDividedLine(drawContext.startX, drawContext.startY, x, y, tools.path);

                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.dirtyLeft = rectf.left;
                drawContext.dirtyRight = rectf.right;
                drawContext.dirtyTop = rectf.top;
                drawContext.dirtyBottom = rectf.bottom;

                // commitChanges runs after the dirty box is set but before drawPointList gets its
                // two entries for this move.
                viewHost.commitChanges();

                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));

                if (drawContext.copyEnabled != 0) {
                    tools.viewPath.reset();
                    DrawUtils.drawDividedLine(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY),
                            viewHost.toViewX(x), viewHost.toViewY(y), tools.viewPath);
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX),
                            viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                }
                break;
            }
            case 18: {
                // The fill flag passed to the helper is true when historyPaint's style is FILL, so
                // the same helper can build different geometry for filled and stroked paint. The
                // view copy tests listPaint instead.
                RectF rectf1 = DrawUtils.drawVerticalArc(drawContext.startX, drawContext.startY, x, y, (tools.historyPaint.getStyle() == Paint.Style.FILL), tools.path);

                drawContext.dirtyLeft = rectf1.left;
                drawContext.dirtyRight = rectf1.right;
                drawContext.dirtyTop = rectf1.top;
                drawContext.dirtyBottom = rectf1.bottom;

                // commitChanges runs as soon as the dirty box is set; the point lists are filled
                // after it.
                viewHost.commitChanges();
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));

                if (drawContext.copyEnabled != 0) {
                    // The view-space helper writes into viewPath without a reset here, and its
                    // return value is not used, so only the model call's bounds set the dirty box.
                    DrawUtils.drawVerticalArc(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), viewHost.toViewX(x), viewHost.toViewY(y), (tools.listPaint.getStyle() == Paint.Style.FILL), tools.viewPath);

                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                }
                break;
            }
            case 19: {
                // Built the same way as case 18 but with the circular-arc helper: the fill flag
                // comes from historyPaint in model space and from listPaint in view space.
                RectF rectF2 = DrawUtils.drawCircularArc(drawContext.startX, drawContext.startY, x, y, (tools.historyPaint.getStyle() == Paint.Style.FILL), tools.path);

                drawContext.dirtyLeft = rectF2.left;
                drawContext.dirtyRight = rectF2.right;
                drawContext.dirtyTop = rectF2.top;
                drawContext.dirtyBottom = rectF2.bottom;

                // As in case 18, commitChanges comes before the two points are appended.
                viewHost.commitChanges();
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));

                if (drawContext.copyEnabled != 0) {
                    DrawUtils.drawCircularArc(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), viewHost.toViewX(x), viewHost.toViewY(y), (tools.listPaint.getStyle() == Paint.Style.FILL), tools.viewPath);

                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                }
                break;
            }
            case 20: { // 画菱形
                tools.path.reset();
                // The rhombus has the anchor as its top vertex, the finger as one side vertex,
                // (startX, 2y − startY) as the vertex opposite the anchor and (2·startX − x, y) as
                // the mirrored side. Example: anchor (100, 50) and finger (140, 90) give (100,
                // 130) and (60, 90).
                tools.path.moveTo(drawContext.startX, drawContext.startY);
                tools.path.lineTo(x, y);
                tools.path.lineTo(drawContext.startX, 2 * y - drawContext.startY);
                tools.path.lineTo(drawContext.startX * 2 - x, y);
                tools.path.close();
                // Only the anchor and the finger are stored; the other two vertices follow from
                // them by the same reflections, so a rebuild from these two points yields the same
                // rhombus.
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                // Each bound takes the min or max over the three x or y values involved. With the
                // example the box is left 60, top 50, right 140 and bottom 130.
                drawContext.dirtyLeft = Math.min(drawContext.startX, Math.min(x, drawContext.startX * 2 - x));
                drawContext.dirtyTop = Math.min(drawContext.startY, Math.min(y, 2 * y - drawContext.startY));
                drawContext.dirtyRight = Math.max(drawContext.startX, Math.max(x, drawContext.startX * 2 - x));
                drawContext.dirtyBottom = Math.max(drawContext.startY, Math.max(y, 2 * y - drawContext.startY));

                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    tools.viewPath.reset();
                    // The reflected vertices are computed in model space and then converted,
                    // keeping the view rhombus the image of the model one.
                    tools.viewPath.moveTo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY));
                    tools.viewPath.lineTo(viewHost.toViewX(x), viewHost.toViewY(y));
                    tools.viewPath.lineTo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(2 * y - drawContext.startY));
                    tools.viewPath.lineTo(viewHost.toViewX(drawContext.startX * 2 - x), viewHost.toViewY(y));
                    tools.viewPath.close();
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                }
                break;
            }
            case 21: { //画四角星
                tools.path.reset();
                // radius is the anchor-to-finger distance and sets where the four outer tips sit:
                // directly above, right of, below and left of the anchor.
                float radius = (float) Math.sqrt((drawContext.startX - x) * (drawContext.startX - x) + (drawContext.startY - y) * (drawContext.startY - y));

                float startX = drawContext.startX;
                float startY = drawContext.startY - radius;
                // k45 is a quarter of the radius: the distance from the anchor to each inner
                // corner on the 45° diagonals. For radius 100 each inner corner is about 17.68
                // from the anchor along both x and y.
                float k45 = (float) (radius * 0.25);

                float ppx = (float) (startX + k45 * Math.cos(Math.PI / 4));
                // ppx and ppy give the upper-right inner corner; ppy is measured from the anchor,
                // not from startY − radius, so it stays close to the centre.
                float ppy = (float) (drawContext.startY - k45 * Math.sin(Math.PI / 4));

                float front45x = drawContext.startX + radius;
                float front45y = drawContext.startY;

                // The remaining points are reflections of the upper-right ones: across the
                // anchor's horizontal for y (2·startY − value) and across its vertical for x
                // (2·startX − value).
                float fb45y = drawContext.startY * 2 - ppy;
                float fb90y = drawContext.startY * 2 - startY;
                float fb45x = drawContext.startX * 2 - ppx;
                float fr45x = drawContext.startX * 2 - front45x;


                // frontx and fronty give the upper-left inner corner, which closes the loop back
                // to the top tip.
                float frontx = drawContext.startX * 2 - ppx;
                float fronty = ppy;

                // The outline visits top tip, upper-right inner corner, right tip, lower-right
                // inner corner, bottom tip, lower-left inner corner, left tip and upper-left inner
                // corner, then closes back to the top.
                tools.path.moveTo(startX, startY);
                tools.path.lineTo(ppx, ppy);
                tools.path.lineTo(front45x, front45y);
                tools.path.lineTo(ppx, fb45y);
                tools.path.lineTo(drawContext.startX, fb90y);
                tools.path.lineTo(fb45x, fb45y);
                tools.path.lineTo(fr45x, front45y);
                tools.path.lineTo(frontx, fronty);
                tools.path.close();

                // All eight outline points are stored in path order, unlike the rhombus, which
                // stores only two.
                drawContext.pointList.add(new PointInfo(startX, startY));
                drawContext.pointList.add(new PointInfo(ppx, ppy));
                drawContext.pointList.add(new PointInfo(front45x, front45y));
                drawContext.pointList.add(new PointInfo(ppx, fb45y));
                drawContext.pointList.add(new PointInfo(drawContext.startX, fb90y));
                drawContext.pointList.add(new PointInfo(fb45x, fb45y));
                drawContext.pointList.add(new PointInfo(fr45x, front45y));
                drawContext.pointList.add(new PointInfo(frontx, fronty));

                drawContext.drawPointList.add(new DrawPointInfo(startX, startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(ppx, ppy, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(front45x, front45y, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(ppx, fb45y, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, fb90y, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(fb45x, fb45y, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(fr45x, front45y, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(frontx, fronty, pressure));


                // The four outer tips are the extremes, so the dirty box is the square of side
                // 2·radius centred on the anchor; for radius 100 it runs 100 out in every
                // direction.
                drawContext.dirtyLeft = fr45x;
                drawContext.dirtyTop = startY;
                drawContext.dirtyRight = front45x;
                drawContext.dirtyBottom = fb90y;

                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    tools.viewPath.reset();
                    // Each of the eight model points is converted on its own in the same order,
                    // and the view outline is closed like the model one.
                    tools.viewPath.moveTo(viewHost.toViewX(startX), viewHost.toViewY(startY));
                    tools.viewPath.lineTo(viewHost.toViewX(ppx), viewHost.toViewY(ppy));
                    tools.viewPath.lineTo(viewHost.toViewX(front45x), viewHost.toViewY(front45y));
                    tools.viewPath.lineTo(viewHost.toViewX(ppx), viewHost.toViewY(fb45y));
                    tools.viewPath.lineTo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(fb90y));
                    tools.viewPath.lineTo(viewHost.toViewX(fb45x), viewHost.toViewY(fb45y));
                    tools.viewPath.lineTo(viewHost.toViewX(fr45x), viewHost.toViewY(front45y));
                    tools.viewPath.lineTo(viewHost.toViewX(frontx), viewHost.toViewY(fronty));
                    tools.viewPath.close();

                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(startX), viewHost.toViewY(startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(ppx), viewHost.toViewY(ppy)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(front45x), viewHost.toViewY(front45y)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(ppx), viewHost.toViewY(fb45y)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(fb90y)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(fb45x), viewHost.toViewY(fb45y)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(fr45x), viewHost.toViewY(front45y)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(frontx), viewHost.toViewY(fronty)));


                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(startX), viewHost.toViewY(startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(ppx), viewHost.toViewY(ppy), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(front45x), viewHost.toViewY(front45y), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(ppx), viewHost.toViewY(fb45y), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(fb90y), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(fb45x), viewHost.toViewY(fb45y), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(fr45x), viewHost.toViewY(front45y), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(frontx), viewHost.toViewY(fronty), pressure));
                }
                break;
            }
            case 22: {
                // Cases 22 to 26 need a second path and paint in slot 1 of each list; the dashed
                // paint is paired with undoPaths index 1 when onTouchUp draws them. Each check
                // adds one entry only, so slot 1 exists afterwards only if slot 0 was already
                // filled, as onTouchDown's get(0) requires. Only the first move of a gesture adds;
                // later moves find size 2 and skip.
                if (drawContext.undoPaths.size() < 2) {
                    drawContext.undoPaths.add(new Path());
                }
                if (drawContext.paintHistory.size() < 2) {
                    Paint paint = new Paint(tools.historyPaint);
                    // The copy keeps historyPaint's settings but dashes: dashWidth drawn, twice
                    // that skipped. With dashWidth 5 the pattern is 5 on, 10 off, starting at
                    // phase 0.
                    paint.setPathEffect(new DashPathEffect(new float[]{drawContext.dashWidth, drawContext.dashWidth * 2}, 0));
                    drawContext.paintHistory.add(paint);
                }
                if (drawContext.redoPaths.size() < 2) {
                    drawContext.redoPaths.add(new Path());
                }
                // The view-space lists get the same treatment, using listPaint as the base, so the
                // mirrored secondary path is dashed with the same pattern.
                if (drawContext.paintList.size() < 2) {
                    Paint paint = new Paint(tools.listPaint);
                    paint.setPathEffect(new DashPathEffect(new float[]{drawContext.dashWidth, drawContext.dashWidth * 2}, 0));
                    drawContext.paintList.add(paint);
                }

                // The helper fills tools.path and a second path in undoPaths slot 1, drawn dashed;
                // the RectF it returns bounds the whole figure and becomes the dirty box.
                RectF rectF3 = DrawUtils.drawCuboid(drawContext.startX, drawContext.startY, x, y, tools.path, drawContext.undoPaths.get(1));

                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                drawContext.dirtyLeft = rectF3.left;
                drawContext.dirtyTop = rectF3.top;
                drawContext.dirtyRight = rectF3.right;
                drawContext.dirtyBottom = rectF3.bottom;
                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    // The view call writes its secondary geometry into redoPaths slot 1, the
                    // view-space counterpart of undoPaths slot 1; its return value is not used.
                    DrawUtils.drawCuboid(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY),
                            viewHost.toViewX(x), viewHost.toViewY(y), tools.viewPath, drawContext.redoPaths.get(1));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                }
                break;
            }
            case 23: {
                // Same slot-1 setup as case 22; each list gains at most one entry in this whole
                // gesture.
                if (drawContext.undoPaths.size() < 2) {
                    drawContext.undoPaths.add(new Path());
                }
                if (drawContext.paintHistory.size() < 2) {
                    Paint pb = new Paint(tools.historyPaint);
                    pb.setPathEffect(new DashPathEffect(new float[]{drawContext.dashWidth, drawContext.dashWidth * 2}, 0));
                    drawContext.paintHistory.add(pb);
                }
                if (drawContext.redoPaths.size() < 2) {
                    drawContext.redoPaths.add(new Path());
                }
                if (drawContext.paintList.size() < 2) {
                    Paint pl = new Paint(tools.listPaint);
                    pl.setPathEffect(new DashPathEffect(new float[]{drawContext.dashWidth, drawContext.dashWidth * 2}, 0));
                    drawContext.paintList.add(pl);
                }
                // The rotated-square helper follows the cuboid's contract: main outline in
                // tools.path, secondary dashed geometry in undoPaths slot 1, and bounds returned
                // for the dirty box.
                RectF rz = DrawUtils.drawRotatedSquare(drawContext.startX, drawContext.startY, x, y, tools.path, drawContext.undoPaths.get(1));
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                drawContext.dirtyLeft = rz.left;
                drawContext.dirtyTop = rz.top;
                drawContext.dirtyRight = rz.right;
                drawContext.dirtyBottom = rz.bottom;
                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    DrawUtils.drawRotatedSquare(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY),
                            viewHost.toViewX(x), viewHost.toViewY(y), tools.viewPath, drawContext.redoPaths.get(1));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                }
                break;
            }
            case 24: {
                // Same slot-1 setup again, giving the cylinder helper a dashed second path in
                // model space and in view space.
                if (drawContext.undoPaths.size() < 2) {
                    drawContext.undoPaths.add(new Path());
                }
                if (drawContext.paintHistory.size() < 2) {
                    Paint pb = new Paint(tools.historyPaint);
                    pb.setPathEffect(new DashPathEffect(new float[]{drawContext.dashWidth, drawContext.dashWidth * 2}, 0));
                    drawContext.paintHistory.add(pb);
                }
                if (drawContext.redoPaths.size() < 2) {
                    drawContext.redoPaths.add(new Path());
                }
                if (drawContext.paintList.size() < 2) {
                    Paint pl = new Paint(tools.listPaint);
                    pl.setPathEffect(new DashPathEffect(new float[]{drawContext.dashWidth, drawContext.dashWidth * 2}, 0));
                    drawContext.paintList.add(pl);
                }
                // The cylinder helper writes its main outline and its dashed part into separate
                // paths and returns the combined bounds.
                RectF rectz = DrawUtils.drawCylinder(drawContext.startX, drawContext.startY, x, y, tools.path, drawContext.undoPaths.get(1));
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                drawContext.dirtyLeft = rectz.left;
                drawContext.dirtyTop = rectz.top;
                drawContext.dirtyRight = rectz.right;
                drawContext.dirtyBottom = rectz.bottom;
                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    DrawUtils.drawCylinder(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY),
                            viewHost.toViewX(x), viewHost.toViewY(y), tools.viewPath, drawContext.redoPaths.get(1));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                }
                break;
            }
            case 25: {
                // Same slot-1 setup as the other two-path shapes.
                if (drawContext.undoPaths.size() < 2) {
                    drawContext.undoPaths.add(new Path());
                }
                if (drawContext.paintHistory.size() < 2) {
                    Paint pb = new Paint(tools.historyPaint);
                    pb.setPathEffect(new DashPathEffect(new float[]{drawContext.dashWidth, drawContext.dashWidth * 2}, 0));
                    drawContext.paintHistory.add(pb);
                }
                if (drawContext.redoPaths.size() < 2) {
                    drawContext.redoPaths.add(new Path());
                }
                if (drawContext.paintList.size() < 2) {
                    Paint pl = new Paint(tools.listPaint);
                    pl.setPathEffect(new DashPathEffect(new float[]{drawContext.dashWidth, drawContext.dashWidth * 2}, 0));
                    drawContext.paintList.add(pl);
                }
                // The half-arc helper follows the same two-path contract, with its dashed part in
                // undoPaths slot 1.
                RectF rectz1 = DrawUtils.drawHalfArc(drawContext.startX, drawContext.startY, x, y, tools.path, drawContext.undoPaths.get(1));
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                drawContext.dirtyLeft = rectz1.left;
                drawContext.dirtyTop = rectz1.top;
                drawContext.dirtyRight = rectz1.right;
                drawContext.dirtyBottom = rectz1.bottom;
                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    DrawUtils.drawHalfArc(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY),
                            viewHost.toViewX(x), viewHost.toViewY(y), tools.viewPath, drawContext.redoPaths.get(1));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                }
                break;
            }
            case 26: {
                // Same slot-1 setup, for the circle-and-ellipse helper.
                if (drawContext.undoPaths.size() < 2) {
                    drawContext.undoPaths.add(new Path());
                }
                if (drawContext.paintHistory.size() < 2) {
                    Paint pb = new Paint(tools.historyPaint);
                    pb.setPathEffect(new DashPathEffect(new float[]{drawContext.dashWidth, drawContext.dashWidth * 2}, 0));
                    drawContext.paintHistory.add(pb);
                }
                if (drawContext.redoPaths.size() < 2) {
                    drawContext.redoPaths.add(new Path());
                }
                if (drawContext.paintList.size() < 2) {
                    Paint pl = new Paint(tools.listPaint);
                    pl.setPathEffect(new DashPathEffect(new float[]{drawContext.dashWidth, drawContext.dashWidth * 2}, 0));
                    drawContext.paintList.add(pl);
                }
                // The helper fills both paths and returns the bounds used for the dirty box; only
                // the anchor and finger are recorded, as for cases 22 to 25.
                RectF rectz2 = DrawUtils.drawCircleAndEllipse(drawContext.startX, drawContext.startY, x, y, tools.path, drawContext.undoPaths.get(1));
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                drawContext.dirtyLeft = rectz2.left;
                drawContext.dirtyTop = rectz2.top;
                drawContext.dirtyRight = rectz2.right;
                drawContext.dirtyBottom = rectz2.bottom;
                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    DrawUtils.drawCircleAndEllipse(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY),
                            viewHost.toViewX(x), viewHost.toViewY(y), tools.viewPath, drawContext.redoPaths.get(1));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                }
                break;
            }
            case 28: // 画双向直线箭头
            case 29: // 画双向箭头
            case 30: // 画双向折线箭头
            case 31: { // 画双向折线箭头2
                // One helper serves all four double-ended arrow types; shapeType is passed through
                // to pick the variant. It writes into tools.path and returns nothing used here.
                DrawUtils.drawDoubleArrow(drawContext.shapeType, tools.path, drawContext.startX, drawContext.startY, x, y);
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                // Because the helper returns no bounds, the dirty box is the anchor-to-finger box.
                drawContext.dirtyLeft = Math.min(drawContext.startX, x);
                drawContext.dirtyTop = Math.min(drawContext.startY, y);
                drawContext.dirtyRight = Math.max(drawContext.startX, x);
                drawContext.dirtyBottom = Math.max(drawContext.startY, y);
                viewHost.commitChanges();
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                if (drawContext.copyEnabled != 0) {
                    // The same shapeType is passed in view space, so the mirrored arrow uses the
                    // same variant as the model one.
                    DrawUtils.drawDoubleArrow(drawContext.shapeType, tools.viewPath, viewHost.toViewX(drawContext.startX),
                            viewHost.toViewY(drawContext.startY), viewHost.toViewX(x), viewHost.toViewY(y));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                }
                break;
            }
            case 32: // 画单向直线箭头
            case 33: // 画单向箭头
            case 34: // 画单向折线箭头
            case 35: { // 画单向折线箭头2
                // Unlike the double arrows, this helper returns a RectF, and its bounds drive the
                // dirty box for all four single-arrow variants.
                RectF rectArr = DrawUtils.drawArrowCorner(drawContext.shapeType, tools.path, drawContext.startX, drawContext.startY, x, y);
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.dirtyLeft = rectArr.left;
                drawContext.dirtyTop = rectArr.top;
                drawContext.dirtyRight = rectArr.right;
                drawContext.dirtyBottom = rectArr.bottom;
                viewHost.commitChanges();
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                if (drawContext.copyEnabled != 0) {
                    DrawUtils.drawArrowCorner(drawContext.shapeType, tools.viewPath, viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), viewHost.toViewX(x), viewHost.toViewY(y));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                }
                break;
            }
            case 36: { // 画双向箭头
                // The tip geometry repeats case 10: len is the shaft length, k3 the slope and v11
                // 20° in radians, so the foot sits len − 50·cos(v11) along the shaft.
                double len = Math.sqrt(Math.pow(x - drawContext.startX, 2) + Math.pow(y - drawContext.startY, 2));
                float k3 = (y - drawContext.startY) / (x - drawContext.startX);
                double v11 = 1.0 * 20 / 180 * Math.PI;
                double v21 = len - 50 * Math.cos(v11);
                double v12 = v21 / Math.sqrt(1 + k3 * k3);
                float x5 = (float) (drawContext.startX + v12);

                // The same wrong-side test as case 10 moves the foot to startX − v12 when the
                // first guess lies farther from the tip than the anchor does.
                if (Math.abs(x - x5) > Math.abs(x - drawContext.startX)) {
                    v21 = len - 50 * Math.cos(v11);
                    v12 = v21 / Math.sqrt(1 + k3 * k3);
                    x5 = (float) (drawContext.startX - v12);
                }

                float y5 = k3 * (x5 - drawContext.startX) + drawContext.startY;

                // x7 and x8 are the tip's wing ends, 50·sin(v11) either side of the foot along the
                // perpendicular slope k2.
                float k2 = -1 / k3;
                v21 = 50 * Math.sin(v11);
                v12 = v21 / Math.sqrt(1 + k2 * k2);
                float x7 = (float) (x5 + v12);
                float y7 = k2 * (x7 - x5) + y5;

                float x8 = (float) (x5 + -50 * Math.sin(v11) / Math.sqrt(1 + k2 * k2));
                float y8 = k2 * (x8 - x5) + y5;


                // The first part of the path is identical to case 10's: shaft plus the two wings
                // at the finger end.
                tools.path.reset();
                tools.path.moveTo(drawContext.startX, drawContext.startY);
                tools.path.lineTo(x, y);
                tools.path.lineTo(x7, y7);
                tools.path.moveTo(x, y);
                tools.path.lineTo(x8, y8);

                // 将终点处箭头的两翼平移到起点一侧
                float shiftX = (x5 - (x + drawContext.startX) / 2) * 2;
                // shiftX and shiftY are twice the offset of the foot (x5, y5) from the shaft's
                // midpoint, measured separately along x and y.
                float shiftY = (y5 - (y + drawContext.startY) / 2) * 2;
                // The second pair of wing ends is x7/y7 and x8/y8 moved back by the shift; each is
                // joined to the anchor with its own moveTo and lineTo pair.
                float x9 = x7 - shiftX;
                float y9 = y7 - shiftY;
                float x10 = x8 - shiftX;
                float y10 = y8 - shiftY;
                tools.path.moveTo(drawContext.startX, drawContext.startY);
                tools.path.lineTo(x9, y9);
                tools.path.moveTo(drawContext.startX, drawContext.startY);
                tools.path.lineTo(x10, y10);

                // Nine entries match the path: anchor, tip and first wing; tip and second wing;
                // then the anchor twice, once before each shifted wing end.
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.pointList.add(new PointInfo(x7, y7));
                drawContext.pointList.add(new PointInfo(x, y));
                drawContext.pointList.add(new PointInfo(x8, y8));
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x9, y9));
                drawContext.pointList.add(new PointInfo(drawContext.startX, drawContext.startY));
                drawContext.pointList.add(new PointInfo(x10, y10));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x7, y7, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x8, y8, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x9, y9, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(drawContext.startX, drawContext.startY, pressure));
                drawContext.drawPointList.add(new DrawPointInfo(x10, y10, pressure));
                // As in case 10, the dirty box covers only the anchor and the tip.
                drawContext.dirtyLeft = Math.min(drawContext.startX, x);
                drawContext.dirtyTop = Math.min(drawContext.startY, y);
                drawContext.dirtyRight = Math.max(drawContext.startX, x);
                drawContext.dirtyBottom = Math.max(drawContext.startY, y);
                viewHost.commitChanges();
                if (drawContext.copyEnabled != 0) {
                    tools.viewPath.reset();
                    // The mirror converts every model point, shifted wing ends included, and
                    // repeats the same moveTo structure in viewPath.
                    tools.viewPath.moveTo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY));
                    tools.viewPath.lineTo(viewHost.toViewX(x), viewHost.toViewY(y));
                    tools.viewPath.lineTo(viewHost.toViewX(x7), viewHost.toViewY(y7));
                    tools.viewPath.moveTo(viewHost.toViewX(x), viewHost.toViewY(y));
                    tools.viewPath.lineTo(viewHost.toViewX(x8), viewHost.toViewY(y8));
                    tools.viewPath.moveTo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY));
                    tools.viewPath.lineTo(viewHost.toViewX(x9), viewHost.toViewY(y9));
                    tools.viewPath.moveTo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY));
                    tools.viewPath.lineTo(viewHost.toViewX(x10), viewHost.toViewY(y10));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x7), viewHost.toViewY(y7)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x8), viewHost.toViewY(y8)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x9), viewHost.toViewY(y9)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY)));
                    drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x10), viewHost.toViewY(y10)));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x7), viewHost.toViewY(y7), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x8), viewHost.toViewY(y8), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x9), viewHost.toViewY(y9), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.startX), viewHost.toViewY(drawContext.startY), pressure));
                    drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x10), viewHost.toViewY(y10), pressure));
                }
                break;
            }
        }
    }

    @Override
    public void onTouchDown(float x, float y, float pressure) {
        DrawInfo drawInfo;
        // Slot 0 of undoPaths and redoPaths must exist before any touch down, and redoPaths is
        // read even when copying is off. onTouchUp's second branch sets both lists to null, so
        // they must be refilled before the next gesture reaches this line.
        Path path1 = drawContext.undoPaths.get(0);
        Path path2 = drawContext.redoPaths.get(0);
        switch (drawContext.shapeType) {
            case 0: // 画线 单次绘制
            case 2: // 画矩形 单次绘制
            case 3: // 画正方形 单次绘制 基于Android自带矩形来绘制
            case 5: // 画矩形椭圆 单次绘制 基于Android自带矩形来绘制
            case 6: // 画圆 单次绘制
            case 8: // 画等腰三角形 单次绘制
            case 9: // 画五角星 单次绘制
            case 10: // 画箭头 单次绘制
            case 11: // 画圆弧 单次绘制
            case 12: // 画扇形 单次绘制
            case 14: // 画直角三角形 单次绘制
            case 15: // 画梯形 单次绘制
            case 16: // 平滑曲线 单次绘制
            case 17: // 段线 单次绘制
            case 18:
            case 19:
            case 20:
            case 21: // 四角星
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 28: // 双向直线箭头 单次绘制
            case 29: // 双向箭头 单次绘制
            case 30: // 双向折线箭头 单次绘制
            case 31: // 双向折线箭头2 单次绘制
            case 32: // 单向直线箭头 单次绘制
            case 33: // 单向箭头 单次绘制
            case 34: // 单向折线箭头 单次绘制
            case 35: // 单向折线箭头 2 单次绘制
            case 36:
                // touchDown is set for all these types; the polyline case reads the same flag to
                // tell a first tap from a later one.
                drawContext.touchDown = true;
                // moveTo on slot 0 places its current point at the anchor.
                path1.moveTo(x, y);
                if (drawContext.copyEnabled != 0) {
                    path2.moveTo(viewHost.toViewX(x), viewHost.toViewY(y));
                }
                // The anchor is stored for onTouchMove, which builds the whole shape from it and
                // the current finger.
                drawContext.startX = x;
                drawContext.startY = y;
                break;
            case 1: // 画折线
                // 起点画一个小圆点
                if (drawContext.touchDown) {
                    // touchDown true marks the first tap of a polyline: a 0.5-radius circle marks
                    // the vertex, and the same point is recorded in both lists.
                    path1.addCircle(x, y, 0.5F, Path.Direction.CW);
                    drawContext.pointList.add(new PointInfo(x, y));
                    drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                    if (drawContext.copyEnabled != 0) {
                        path2.addCircle(viewHost.toViewX(x), viewHost.toViewY(y), 0.5F, Path.Direction.CW);
                        drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                        drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                    }
                    // A new BrokenPoint is made only on this first tap; later taps reuse it.
                    // touchDown is cleared so the next tap takes the segment branch.
                    drawContext.brokenPoint = new BrokenPoint();
                    drawContext.touchDown = false;
                    drawContext.brokenPoint.x = x;
                    drawContext.brokenPoint.y = y;
                    // Each first tap adds one model record, plus a mirrored one when copying, to
                    // history straight away rather than waiting for touch up.
                    drawInfo = recoveryHelper.createDefaultDrawInfo(0, 1);
                    historyManager.addDrawInfo(drawInfo);

                    if (drawContext.copyEnabled != 0) {
                        drawInfo = recoveryHelper.createDrawInfo(0, 1, true);
                        historyManager.addDrawInfo(drawInfo);
                    }
                } else {
                    // 画线
                    path1.moveTo(drawContext.brokenPoint.x, drawContext.brokenPoint.y);
                    // Draws the segment from the previous vertex to this tap. Example: a previous
                    // vertex at (10, 10) and a tap at (40, 30) add the segment (10, 10)–(40, 30).
                    path1.lineTo(x, y);
                    drawContext.pointList.add(new PointInfo(drawContext.brokenPoint.x, drawContext.brokenPoint.y));
                    drawContext.pointList.add(new PointInfo(x, y));
                    drawContext.drawPointList.add(new DrawPointInfo(drawContext.brokenPoint.x, drawContext.brokenPoint.y, pressure));
                    drawContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
                    // Every later tap also adds its own record, so a polyline of n taps adds n
                    // model records during the gesture, plus n more when copying.
                    drawInfo = recoveryHelper.createDefaultDrawInfo(0, 1);
                    historyManager.addDrawInfo(drawInfo);
                    if (drawContext.copyEnabled != 0) {
                        path2.moveTo(viewHost.toViewX(drawContext.brokenPoint.x), viewHost.toViewY(drawContext.brokenPoint.y));
                        path2.lineTo(viewHost.toViewX(x), viewHost.toViewY(y));
                        drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(drawContext.brokenPoint.x), viewHost.toViewY(drawContext.brokenPoint.y)));
                        drawContext.pointListCopy.add(new PointInfo(viewHost.toViewX(x), viewHost.toViewY(y)));
                        drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(drawContext.brokenPoint.x), viewHost.toViewY(drawContext.brokenPoint.y), pressure));
                        drawContext.drawPointListCopy.add(new DrawPointInfo(viewHost.toViewX(x), viewHost.toViewY(y), pressure));
                        drawInfo = recoveryHelper.createDrawInfo(0, 1, true);
                        historyManager.addDrawInfo(drawInfo);
                    }
                }
                // The vertex is updated after either branch so the next tap starts its segment
                // here. After a first tap this rewrites the same values.
                drawContext.brokenPoint.x = x;
                drawContext.brokenPoint.y = y;
                break;
            case 4: // 画六边形
            case 13: // 画五边形
                // Types 4 and 13 keep their centre in zoom and rotation and leave startX, startY
                // and the paths untouched; onTouchMove measures the radius from here.
                drawContext.touchDown = true;
                drawContext.zoom = x;
                drawContext.rotation = y;
                break;
        }
    }

    @Override
    public void onTouchUp(float x, float y) {

        // Built for the current shapeType; in the first branch below its element bounds give the
        // selection box.
        DrawInfo drawInfo = recoveryHelper.createDefaultDrawInfo(0, drawContext.shapeType);

        drawContext.currentDrawInfo = drawInfo;
        if (drawContext.copyEnabled != 0) {
            // When copying is off, lastDrawInfo is not written and keeps whatever it held before.
            drawContext.lastDrawInfo = recoveryHelper.createDrawInfo(0, drawContext.shapeType, true);
        }
        // The polyline (type 1) and the isTouchingElement state take the second branch, which draws the
        // paths onto the canvas. Every other shape instead sets up the element state below from
        // drawInfo's bounds.
        if (drawContext.shapeType != 1 && !drawContext.isTouchingElement) {
            // 处理直接绘制图形
            drawContext.isElementSelected = true;
            // previewX and previewY of −1 and zero scaleX and scaleY give the newly selected
            // element a fresh preview and scale state.
            drawContext.previewX = -1;
            drawContext.previewY = -1;
            drawContext.scaleX = 0;
            drawContext.scaleY = 0;
            // The offset is the centre of the element's bounds. Example: left 40 and right 120
            // give offsetX 80.
            drawContext.offsetX = (drawInfo.getElementLeft() + drawInfo.getElementRight()) / 2;
            drawContext.offsetY = (drawInfo.getElementTop() + drawInfo.getElementBottom()) / 2;
            // lastTouchX and lastTouchY take the centre of the mirrored record's bounds, when one
            // exists.
            if (drawContext.lastDrawInfo != null) {
                drawContext.lastTouchX = (drawContext.lastDrawInfo.getElementLeft() + drawContext.lastDrawInfo.getElementRight()) / 2;
                drawContext.lastTouchY = (drawContext.lastDrawInfo.getElementTop() + drawContext.lastDrawInfo.getElementBottom()) / 2;
            }
            // currentPath is replaced by the element's bounding rectangle, so it encloses the
            // whole shape.
            drawContext.currentPath.reset();
            drawContext.currentPath.addRect(drawInfo.getElementLeft(), drawInfo.getElementTop(),
                    drawInfo.getElementRight(), drawInfo.getElementBottom(), Path.Direction.CW);
        } else {
            // Paths are drawn only when every undo path has a matching paint, pairing them by
            // index; if the counts differ nothing is drawn and onResetView is not called, though
            // the record is still added below.
            if (drawContext.undoPaths.size() == drawContext.paintHistory.size()) {
                for (int i = 0; i < drawContext.undoPaths.size(); i++) {
                    drawContext.canvas.drawPath(drawContext.undoPaths.get(i), drawContext.paintHistory.get(i));
                }
                // The view-space paths are drawn with paintList at the same index, so paintList
                // must hold an entry for every redo path.
                if (drawContext.copyEnabled != 0 && drawContext.redoPaths != null) {
                    for (int i = 0; i < drawContext.redoPaths.size(); i++) {
                        drawContext.canvas.drawPath(drawContext.redoPaths.get(i), drawContext.paintList.get(i));
                    }
                }
                // Runs only after the canvas drawing above, so the view is reset once the stored
                // paths are on the canvas.
                viewHost.onResetView();
            }
            // The record goes to history whether or not the paths were drawn.
            historyManager.addDrawInfo(drawInfo);
            // Both lists are set to null, so onTouchDown's get(0) needs them replaced before
            // another gesture starts.
            drawContext.undoPaths=null;
            drawContext.redoPaths=null;
        }
    }
}
