/*
 * Turns touch input into free-hand strokes in one of two ways. Advanced brushes hand sampled
 * points to a brush engine that paints straight into the current layer bitmap. Ordinary brushes
 * build a smoothed quadratic Path. onTouchDown starts a stroke, onTouchMove or onAdvancedTouchMove
 * extend it, and onTouchUp commits it to the history manager as a DrawInfo. All calls share state
 * through viewContext: scale and translateX hold the previous touch point, brushOpacity and
 * brushHardness hold the last point counted toward the running length in brushScale, and pointList
 * and drawPointList collect (start, end) segment pairs. Any engine failure raises isDrawing, after
 * which onAdvancedTouchMove and addFreePoint add nothing and onTouchUp drops an advanced stroke
 * with a toast.
 */
package cn.vellelor.edu.paint.engine.touch;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.view.MotionEvent;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.DrawInfo;
import cn.vellelor.edu.paint.bean.DrawPointInfo;
import cn.vellelor.edu.paint.bean.PointInfo;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushAutoColor;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushRuntime;
import cn.vellelor.edu.paint.engine.brush.BrushEngine;
import cn.vellelor.edu.paint.engine.core.DrawViewContext;
import cn.vellelor.edu.paint.engine.core.DrawViewHost;
import cn.vellelor.edu.paint.engine.history.DrawHistoryManager;
import cn.vellelor.edu.paint.engine.recovery.DrawRecoveryHelper;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.utils.ViewUtils;

/**
 * 自由笔画的触点事件处理器，负责管理笔刷绘制过程
 */
public class FreeStrokeHandler implements StrokeTouchHandler {
    final DrawViewContext viewContext;
    final DrawViewHost viewHost;
    final DrawHistoryManager historyManager;
    final DrawRecoveryHelper recoveryHelper;

    public FreeStrokeHandler(DrawViewContext viewContext, DrawViewHost viewHost,
                             DrawHistoryManager historyManager, DrawRecoveryHelper recoveryHelper) {
        this.viewContext = viewContext;
        this.viewHost = viewHost;
        this.historyManager = historyManager;
        this.recoveryHelper = recoveryHelper;
    }

    /**
     * Extends the stroke by one touch sample, as engine dabs for an advanced brush or as one
     * smoothed Path segment otherwise; the advanced branch always advances the previous point, the
     * Path branch only once the move passes its 8 px threshold.
     */
    @Override
    public void onTouchMove(float x, float y, float pressure) {
        ShapeDrawTools tools = ShapeDrawTools.create(viewContext, viewHost, x, y);
        ShapeDrawTools.prepare(viewContext);
        // Any brush type other than 7 leaves the stroke untouched, although ShapeDrawTools has
        // already been created and prepared.
        if (viewContext.brushType != 7) {
            return;
        }
        // 高级画笔交由笔刷引擎按插值点绘制，其余画笔用 Path 二次贝塞尔平滑绘制
        if (BrushEngine.isAdvancedBrush(BaseGlobalValue.currentBrushId)) {
            int brushId = BaseGlobalValue.currentBrushId;
            // The fill paint's stroke width sets both the dab size and the interpolation step
            // below.
            float size = viewContext.fillPaint.getStrokeWidth();
            Bitmap layerBitmap = viewContext.currentLayer == null ? null
                    : viewContext.currentLayer.getBitmap();
            // Without an engine or a usable layer bitmap, the length and point bookkeeping still
            // runs but nothing is painted.
            boolean canNativeDraw = viewContext.brushEngine != null
                    && layerBitmap != null && !layerBitmap.isRecycled();
            float moveDx = x - viewContext.scale;
            float moveDy = y - viewContext.translateX;
            float rawDist = (float) Math.sqrt(moveDx * moveDx + moveDy * moveDy);
            // The step is 30% of the brush size but never below 2 px: size 20 gives 6, size 4
            // gives 2.
            float minStep = Math.max(size * 0.3F, 2F);
            // 移动距离较大时按步长插值
            if (rawDist > minStep * 2F) {
                int steps = (int) Math.ceil(rawDist / minStep);
                for (int i = 1; i <= steps; i++) {
                    float t = (float) i / steps;
                    float sx = viewContext.scale + moveDx * t;
                    float sy = viewContext.translateX + moveDy * t;
                    // brushScale grows by the distance from the last counted point, and this
                    // interpolated point then becomes the last counted point.
                    float segDist = (float) Math.sqrt(
                            (sx - viewContext.brushOpacity) * (sx - viewContext.brushOpacity)
                                    + (sy - viewContext.brushHardness) * (sy - viewContext.brushHardness));
                    viewContext.brushScale += segDist;
                    viewContext.brushOpacity = sx;
                    viewContext.brushHardness = sy;
                    // 在每个插值点绘制笔触
                    if (canNativeDraw) {
                        viewContext.brushEngine.drawStroke(layerBitmap,
                                viewContext.fillPaint, brushId, sx, sy, pressure, size);
                    }
                }
            } else if (rawDist > 0.5F) {
                viewContext.brushScale += rawDist;
                viewContext.brushOpacity = x;
                viewContext.brushHardness = y;
                if (canNativeDraw) {
                    viewContext.brushEngine.drawStroke(layerBitmap,
                            viewContext.fillPaint, brushId, x, y, pressure, size);
                }
            }
            // Each call appends the pair (previous point, new point) to both lists, so each list
            // grows by two entries per move.
            viewContext.pointList.add(new PointInfo(viewContext.scale, viewContext.translateX));
            viewContext.pointList.add(new PointInfo(x, y));
            viewContext.drawPointList.add(new DrawPointInfo(viewContext.scale, viewContext.translateX, pressure));
            viewContext.drawPointList.add(new DrawPointInfo(x, y, pressure));
            viewContext.scale = x;
            viewContext.translateX = y;
            return;
        }
        // Ordinary brushes ignore a move until it reaches 8 px on either axis. Smaller moves keep
        // the old previous point, so several small steps add up until one crosses the threshold.
        float dx = Math.abs(x - viewContext.scale);
        float dy = Math.abs(viewContext.translateX - y);
        if (dx >= 8.0F || dy >= 8.0F) {
            // Midpoint smoothing: the previous touch point is the control point and the midpoint
            // to the new touch is the segment end. Example: previous (0,0) and new (10,4) give a
            // curve ending at (5,2), and the next segment starts there.
            float controlX = (viewContext.scale + x) / 2F;
            float controlY = (viewContext.translateX + y) / 2F;
            // Here the length is measured between successive segment ends, which are midpoints,
            // not between raw touches.
            viewContext.brushScale += (float) Math.sqrt(
                    (controlX - viewContext.brushOpacity) * (controlX - viewContext.brushOpacity)
                            + (controlY - viewContext.brushHardness) * (controlY - viewContext.brushHardness));
            viewContext.brushOpacity = controlX;
            viewContext.brushHardness = controlY;
            viewHost.applyPaint(tools.paint);
            tools.path.quadTo(viewContext.scale, viewContext.translateX, controlX, controlY);
            // 渐变笔刷逐段绘制到画布，并从当前终点重新开始路径
            if (viewContext.brushGradientInfo != null && viewContext.brushGradientInfo.isEnabled()
                    && viewContext.canvas != null) {
                viewContext.canvas.drawPath(tools.path, tools.paint);
                tools.path.reset();
                tools.path.moveTo(controlX, controlY);
            }
            // The recorded pair ends at the midpoint, matching the curve that was drawn, not at
            // the raw touch.
            viewContext.pointList.add(new PointInfo(viewContext.scale, viewContext.translateX));
            viewContext.pointList.add(new PointInfo(controlX, controlY));
            viewContext.drawPointList.add(new DrawPointInfo(
                    viewContext.scale, viewContext.translateX, pressure));
            viewContext.drawPointList.add(new DrawPointInfo(controlX, controlY, pressure));
            // In mirror mode the same segment is repeated on mirrorPath and in the copy lists,
            // with every coordinate passed through toViewX and toViewY.
            if (viewContext.mirrorMode != 0) {
                tools.mirrorPath.quadTo(
                        viewHost.toViewX(viewContext.scale),
                        viewHost.toViewY(viewContext.translateX),
                        viewHost.toViewX(controlX),
                        viewHost.toViewY(controlY));
                viewContext.pointListCopy.add(new PointInfo(
                        viewHost.toViewX(viewContext.scale),
                        viewHost.toViewY(viewContext.translateX)));
                viewContext.pointListCopy.add(new PointInfo(
                        viewHost.toViewX(controlX),
                        viewHost.toViewY(controlY)));
                viewContext.drawPointListCopy.add(new DrawPointInfo(
                        viewHost.toViewX(viewContext.scale),
                        viewHost.toViewY(viewContext.translateX),
                        pressure));
                viewContext.drawPointListCopy.add(new DrawPointInfo(
                        viewHost.toViewX(controlX),
                        viewHost.toViewY(controlY),
                        pressure));
            }
            // The raw touch becomes the previous point, and so the control point of the next
            // segment.
            viewContext.scale = x;
            viewContext.translateX = y;
        }
    }

    /**
     * Starts a stroke from the paths at index 0 of undoPaths and redoPaths, so both lists must be
     * non-null and non-empty. onTouchUp sets both to null, so they need replacing before each new
     * stroke.
     */
    @Override
    public void onTouchDown(float x, float y, float pressure) {
        Path normalPath = viewContext.undoPaths.get(0);
        Path mirrorNormalPath = viewContext.redoPaths.get(0);
        viewContext.strokeStarted = true;
        normalPath.moveTo(x, y);
        if (viewContext.mirrorMode != 0) {
            mirrorNormalPath.moveTo(viewHost.toViewX(x), viewHost.toViewY(y));
        }
        // Seeds the previous point that every later move measures from.
        viewContext.scale = x;
        viewContext.translateX = y;
        // Without an engine, for an ordinary brush, or with no current layer, the method returns
        // here and records no start points in pointList or drawPointList.
        if (viewContext.brushEngine == null) {
            return;
        }
        // 仅高级画笔且有当前图层时才交给笔刷引擎
        if (!BrushEngine.isAdvancedBrush(BaseGlobalValue.currentBrushId)
                || viewContext.currentLayer == null) {
            return;
        }
        float brushSize = viewContext.fillPaint.getStrokeWidth();
        Bitmap buffer = viewContext.currentLayer.getBitmap();
        // An unusable bitmap raises isDrawing, so onTouchUp will later drop the stroke; the start
        // points are still recorded below.
        if (buffer == null || buffer.isRecycled()) {
            // Bitmap 不可用则放弃引擎绘制
            viewContext.isDrawing = true;
        } else {
            // When computeAutoColors returns colors, a gradient built from them replaces the one
            // in viewContext. A false result from configureGradient marks the stroke as failed.
            int[] autoColors = AdvancedBrushRuntime.computeAutoColors(
                    BaseGlobalValue.currentBrushId,
                    viewContext.fillPaint.getColor()
            );
            boolean autoGradientApplied = viewContext.brushEngine.configureGradient(
                    autoColors == null
                            ? viewContext.brushGradientInfo
                            : AdvancedBrushAutoColor.buildGradient(autoColors)
            );
            if (!autoGradientApplied) {
                viewContext.isDrawing = true;
            }
            viewContext.brushEngine.clearBuffer();
            // 首点压力按 0.6 倍传入
            boolean beginOk = !viewContext.isDrawing
                    && viewContext.brushEngine.addPoint(BaseGlobalValue.currentBrushId, x, y, pressure * 0.6F);
            // A successful first point is flushed straight into the layer bitmap; a failed
            // addPoint or a failed flush both raise isDrawing.
            if (beginOk
                    && !viewContext.brushEngine.flushStrokeBatch(buffer,
                    viewContext.fillPaint, BaseGlobalValue.currentBrushId, brushSize)) {
                viewContext.isDrawing = true;
            }
            if (!beginOk) viewContext.isDrawing = true;
        }
        // The start point is stored twice, so the lists open with a zero-length pair shaped like
        // the (previous, current) pairs each move adds.
        viewContext.pointList.add(new PointInfo(x, y));
        viewContext.pointList.add(new PointInfo(x, y));
        // Only x, y and pressure come from this event. Tilt, orientation, timestamp, velocity and
        // the real-pressure flag are read from the fields that addFreePoint fills from its last
        // sample. The second entry is a separate object with equal values.
        DrawPointInfo drawPointInfo = createPointInfo(
                x, y, pressure, viewContext.brushSize, viewContext.brushSpacing,
                viewContext.strokeDuration, viewContext.strokeWidth, viewContext.isErasing);
        viewContext.drawPointList.add(drawPointInfo);
        viewContext.drawPointList.add(copyPointInfo(drawPointInfo));
    }

    /**
     * Ends the stroke, and every exit sets undoPaths and redoPaths to null. Advanced brushes were
     * painted into the layer during the moves, so only their history entry is added. Ordinary
     * brushes first have their paths replayed onto the canvas.
     */
    @Override
    public void onTouchUp(float x, float y) {
        if (BrushEngine.isAdvancedBrush(BaseGlobalValue.currentBrushId)) {
            // A stroke that hit any engine failure is dropped: the history is refreshed, a toast
            // is shown, and no DrawInfo is added.
            if (viewContext.isDrawing) {
                historyManager.refresh();
                ViewUtils.showToast(R.string.advanced_brush_engine_unavailable);
                viewContext.undoPaths = null;
                viewContext.redoPaths = null;
                return;
            }
            // Brush id 12 gets a final engine call at the lift point. A missing or recycled
            // bitmap, or a false result, drops the stroke the same way as above.
            if (BaseGlobalValue.currentBrushId == 12
                    && viewContext.brushEngine != null && viewContext.currentLayer != null) {
                Bitmap strokeBitmap = viewContext.currentLayer.getBitmap();
                if (strokeBitmap == null || strokeBitmap.isRecycled()
                        || !viewContext.brushEngine.drawFountainPenEnd(strokeBitmap,
                        viewContext.fillPaint, x, y,
                        viewContext.fillPaint.getStrokeWidth())) {
                    viewContext.isDrawing = true;
                    historyManager.refresh();
                    ViewUtils.showToast(R.string.advanced_brush_engine_unavailable);
                    viewContext.undoPaths = null;
                    viewContext.redoPaths = null;
                    return;
                }
            }
            viewHost.refreshView();
            // The entry carries the stroke's gradient and passes through updateToFullImage with
            // the current brush id before it is added.
            DrawInfo normalDrawInfo = recoveryHelper.createDefaultDrawInfo(0, viewContext.brushType);
            normalDrawInfo.setBrushGradientInfo(viewContext.brushGradientInfo);
            historyManager.updateToFullImage(normalDrawInfo, BaseGlobalValue.currentBrushId);
            historyManager.addDrawInfo(normalDrawInfo);
            viewContext.undoPaths = null;
            viewContext.redoPaths = null;
            return;
        }
        DrawInfo normalDrawInfo = recoveryHelper.createDefaultDrawInfo(0, viewContext.brushType);
        normalDrawInfo.setBrushGradientInfo(viewContext.brushGradientInfo);
        viewContext.currentDrawInfo = normalDrawInfo;
        // Mirror mode also builds a second entry into lastDrawInfo, passing true.
        if (viewContext.mirrorMode != 0) {
            viewContext.lastDrawInfo = recoveryHelper.createDrawInfo(
                    0, viewContext.brushType, true);
        }
        // Paths are replayed only when each one has a paint at the same index in paintHistory. If
        // the sizes differ, nothing is drawn or refreshed, but the entry is still added. undoPaths
        // must be non-null here, and paintList must be at least as long as redoPaths.
        if (viewContext.undoPaths.size() == viewContext.paintHistory.size()) {
            for (int i = 0; i < viewContext.undoPaths.size(); i++) {
                viewContext.canvas.drawPath(viewContext.undoPaths.get(i),
                        viewContext.paintHistory.get(i));
            }
            if (viewContext.mirrorMode != 0 && viewContext.redoPaths != null) {
                for (int i = 0; i < viewContext.redoPaths.size(); i++) {
                    viewContext.canvas.drawPath(viewContext.redoPaths.get(i),
                            viewContext.paintList.get(i));
                }
            }
            viewHost.refreshView();
        }
        historyManager.addDrawInfo(normalDrawInfo);
        viewContext.undoPaths = null;
        viewContext.redoPaths = null;
    }

    /**
     * Engine path for advanced brushes. It feeds a MotionEvent's batched samples oldest first,
     * then the current sample, and flushes the batch into the layer bitmap at the end; it does
     * nothing once isDrawing is set.
     */
    public void onAdvancedTouchMove(MotionEvent event, float touchWidth) {
        if (viewContext.isDrawing) {
            return;
        }
        // A missing engine, layer or fill paint fails the stroke before the brush is checked, so
        // an ordinary brush fails here too.
        boolean canUseEngine = viewContext.brushEngine != null
                && viewContext.currentLayer != null
                && viewContext.fillPaint != null;
        if (!canUseEngine) {
            viewContext.isDrawing = true;
            return;
        }
        int brushId = BaseGlobalValue.currentBrushId;
        // 非高级画笔不经此路径处理
        if (!BrushEngine.isAdvancedBrush(brushId)) {
            return;
        }
        Bitmap layerBitmap = viewContext.currentLayer.getBitmap();
        if (layerBitmap == null || layerBitmap.isRecycled()) {
            viewContext.isDrawing = true;
            return;
        }

        ShapeDrawTools.prepare(viewContext);
        viewContext.brushEngine.clearBuffer();
        // 先处理历史采样点，再处理当前点
        int historySize = event.getHistorySize();
        for (int i = 0; i < historySize; i++) {
            float historicalX = event.getHistoricalX(i);
            float historicalY = event.getHistoricalY(i);
            float historicalPressure = event.getHistoricalPressure(i);
            float historicalTilt = event.getHistoricalAxisValue(MotionEvent.AXIS_TILT, i);
            float historicalOrientation = event.getHistoricalAxisValue(MotionEvent.AXIS_ORIENTATION, i);
            long historicalTime = event.getHistoricalEventTime(i);
            // With a pressure manager, the speed is updated from position and time first, then the
            // raw pressure is replaced by the manager's adjusted value.
            if (viewContext.pressureManager != null) {
                viewContext.pressureManager.updateSpeed(historicalX, historicalY, historicalTime);
                historicalPressure = viewContext.pressureManager.updatePressure(historicalPressure);
            }
            // Timestamps are relative to lastStrokeTime and clamped at 0, so an event time earlier
            // than lastStrokeTime gives 0, not a negative value.
            long timestamp = Math.max(0L, historicalTime - viewContext.lastStrokeTime);
            addFreePoint(brushId, layerBitmap, historicalX, historicalY,
                    historicalPressure, historicalTilt, historicalOrientation, timestamp);
        }
        // Process current point
        float x = event.getX();
        float y = event.getY();
        float pressure = event.getPressure();
        if (viewContext.pressureManager != null) {
            viewContext.pressureManager.updateSpeed(x, y, event.getEventTime());
            pressure = viewContext.pressureManager.updatePressure(event.getPressure());
        }
        long timestamp = Math.max(0L, event.getEventTime() - viewContext.lastStrokeTime);
        addFreePoint(brushId, layerBitmap, x, y, pressure,
                event.getAxisValue(MotionEvent.AXIS_TILT),
                event.getAxisValue(MotionEvent.AXIS_ORIENTATION), timestamp);

        // The final flush is skipped if a sample already failed, and a false result fails the
        // stroke.
        if (!viewContext.isDrawing && !applyEngineStroke(layerBitmap, brushId)) {
            viewContext.isDrawing = true;
        }
    }

    /**
     * 将高级画笔采样点交给笔刷引擎，并记录到点列表中
     */
    private void addFreePoint(int brushId, Bitmap layerBitmap, float x, float y,
                              float pressure, float tilt, float orientation, long timestamp) {
        // Does nothing after a failure. The segment length is measured from the previous point in
        // scale and translateX.
        if (viewContext.isDrawing) return;
        float lastX = viewContext.scale;
        float lastY = viewContext.translateX;
        float segmentDx = x - lastX;
        float segmentDy = y - lastY;
        float segmentLength = (float) Math.sqrt(segmentDx * segmentDx + segmentDy * segmentDy);

        viewHost.moveViewBy(x, y);
        if (viewContext.mirrorMode != 0) {
            viewHost.setCanvasOffset(x, y);
        }

        // When the engine reports no capacity, the pending batch is flushed first; a failed flush
        // fails the stroke and drops this sample.
        if (!viewContext.brushEngine.hasCapacity()
                && !applyEngineStroke(layerBitmap, brushId)) {
            viewContext.isDrawing = true;
            return;
        }
        // The flag tells the engine whether the point moved more than 0.5 px from the previous
        // one; a rejected point fails the stroke.
        if (!viewContext.brushEngine.addStrokePoint(brushId, x, y, pressure,
                segmentLength > 0.5F, tilt, orientation)) {
            viewContext.isDrawing = true;
            return;
        }
        // Only moves over 0.5 px add to the running length and become the last counted point.
        if (segmentLength > 0.5F) {
            viewContext.brushScale += segmentLength;
            viewContext.brushOpacity = x;
            viewContext.brushHardness = y;
        }

        // 首次记录时清空已有的点列表
        if (!viewContext.isSymmetric) {
            viewContext.pointList.clear();
            viewContext.drawPointList.clear();
            viewContext.isSymmetric = true;
        }
        viewContext.pointList.add(new PointInfo(lastX, lastY));
        viewContext.pointList.add(new PointInfo(x, y));
        // The first entry of the pair rebuilds the previous sample from fields stored at the end
        // of the last call. The second uses this sample, with the manager's speed as velocity (0
        // without a manager) and real pressure assumed when there is no manager.
        viewContext.drawPointList.add(createPointInfo(lastX, lastY,
                viewContext.pressureValue, viewContext.brushSize,
                viewContext.brushSpacing, viewContext.strokeDuration, viewContext.strokeWidth,
                viewContext.isErasing));
        float pressureValue = viewContext.pressureManager != null
                ? viewContext.pressureManager.getSpeed() : 0F;
        boolean hasRealPressureValue = viewContext.pressureManager == null
                || viewContext.pressureManager.isPressureAvailable();
        viewContext.drawPointList.add(createPointInfo(x, y, pressure, tilt,
                orientation, timestamp, pressureValue, hasRealPressureValue));
        // Stores this sample for the next call and for onTouchDown's start point.
        viewContext.pressureValue = pressure;
        viewContext.brushSize = tilt;
        viewContext.brushSpacing = orientation;
        viewContext.strokeDuration = timestamp;
        viewContext.strokeWidth = pressureValue;
        viewContext.isErasing = hasRealPressureValue;
        viewContext.scale = x;
        viewContext.translateX = y;
    }

    /**
     * Builds a new DrawPointInfo with every field of the source, so the two list entries are
     * distinct objects.
     */
    private static DrawPointInfo copyPointInfo(DrawPointInfo source) {
        return createPointInfo(source.getPointX(), source.getPointY(),
                source.getPressure(), source.getTilt(), source.getOrientation(),
                source.getTimestamp(), source.getVelocity(),
                source.hasRealPressure());
    }

    /**
     * Sets the timestamp, velocity and real-pressure flag, which the five-argument constructor
     * does not take.
     */
    private static DrawPointInfo createPointInfo(float x, float y, float pressure, float tilt,
                                                 float orientation, long timestamp, float velocity,
                                                 boolean hasRealPressure) {
        DrawPointInfo pointInfo = new DrawPointInfo(x, y, pressure, tilt, orientation);
        pointInfo.setTimestamp(timestamp);
        pointInfo.setVelocity(velocity);
        pointInfo.setHasRealPressure(hasRealPressure);
        return pointInfo;
    }

    /**
     * Flushes the engine's pending points into the layer bitmap at the current stroke width; false
     * means the engine failed.
     */
    private boolean applyEngineStroke(Bitmap layerBitmap, int brushId) {
        return viewContext.brushEngine.flushStrokeBatch(layerBitmap, viewContext.fillPaint, brushId,
                viewContext.fillPaint.getStrokeWidth());
    }
}
