/*
 * Turns the draw view's touch events into strokes on the current layer, or into move, scale,
 * rotate, discard and commit actions on a selected element. dispatchTouchEvent first applies the
 * gates that consume events outright: no draw size, several pointers, a write-blocked layer, or a
 * filtered tool type. It then branches on the action. DOWN arms the stroke with isTouchable, MOVE
 * feeds points, and UP or CANCEL ends the stroke. Stroke points go through addStrokePoint,
 * beginStroke and extendStroke, which choose a handler from drawMode and paintMode at each call.
 * All state is shared through the DrawViewContext fields.
 */
package cn.vellelor.edu.paint.engine.touch;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushCatalog;
import cn.vellelor.edu.paint.engine.brush.BrushEngine;
import cn.vellelor.edu.paint.engine.core.DrawViewContext;
import cn.vellelor.edu.paint.engine.core.DrawViewHost;
import cn.vellelor.edu.paint.engine.element.ElementTransformHandler;
import cn.vellelor.edu.paint.engine.history.DrawHistoryManager;
import cn.vellelor.edu.paint.engine.recovery.DrawRecoveryHelper;
import cn.vellelor.edu.paint.service.MainCanvasOP;
import cn.vellelor.edu.paint.view.CustomCanvasLayout;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Routes touch events of the draw view to the stroke handler of the current tool, or to the
 * element transform handler while an element is selected.
 */
public class TouchInputDispatcher {
    /**
     * paintMode value that, with drawMode 0, picks the freehand handler and, with a supported
     * brush, the advanced brush path. Any other paintMode under drawMode 0 goes to the shape
     * handler.
     */
    private static final int PAINT_MODE_FREE = 7;

    /**
     * Shared mutable drawing state, read and written by this class, the host and every stroke
     * handler.
     */
    private final DrawViewContext context;
    private final DrawViewHost host;
    private final DrawHistoryManager historyManager;
    private final DrawRecoveryHelper recoveryHelper;
    private final ElementTransformHandler elementTransformHandler;
    /**
     * The handlers are built once in the constructor and are public so other code can reach them
     * directly. Each one receives the same context, host and history manager as this dispatcher.
     */
    public final FreeStrokeHandler freeStrokeHandler;
    public final ShapeStrokeHandler shapeStrokeHandler;
    public final EraserTouchHandler eraserTouchHandler;
    public final FillColorTouchHandler fillColorTouchHandler;
    public final AreaSelectHandler areaSelectHandler;

    public TouchInputDispatcher(DrawViewContext context, DrawViewHost host,
                                DrawHistoryManager historyManager, DrawRecoveryHelper recoveryHelper,
                                ElementTransformHandler elementTransformHandler) {
        this.context = context;
        this.host = host;
        this.historyManager = historyManager;
        this.recoveryHelper = recoveryHelper;
        this.elementTransformHandler = elementTransformHandler;
        this.freeStrokeHandler = new FreeStrokeHandler(context, host, historyManager, recoveryHelper);
        this.shapeStrokeHandler = new ShapeStrokeHandler(context, host, historyManager, recoveryHelper);
        this.eraserTouchHandler = new EraserTouchHandler(context, host, historyManager, recoveryHelper);
        // The fill handler is the only one built without the recovery helper.
        this.fillColorTouchHandler = new FillColorTouchHandler(context, host, historyManager);
        this.areaSelectHandler = new AreaSelectHandler(context, host, historyManager, recoveryHelper);
    }

    /**
     * Maps drawMode to a handler: 0 gives freehand or shape by paintMode, 1 the eraser, 2 area
     * select, 4 fill. Any other value, for example 3, returns null, and the callers then drop the
     * point or up event.
     */
    private StrokeTouchHandler selectStrokeHandler() {
        switch (context.drawMode) {
            case 0:
                return context.paintMode == PAINT_MODE_FREE
                        ? freeStrokeHandler
                        : shapeStrokeHandler;
            case 1:
                return eraserTouchHandler;
            case 2:
                return areaSelectHandler;
            case 4:
                return fillColorTouchHandler;
            default:
                return null;
        }
    }

    /**
     * Entry point for touch handling in the main drawing view.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Read once and reused by the VIP brush check in the DOWN branch. A null activity skips
        // both that check and the draw-size gate.
        MainCanvasOP mainActivity = host.getMainActivity();
        // While a main activity exists and hasDrawSize() is false, every event clears the canvas
        // and is consumed. Nothing below runs, not even the multi-pointer cancel.
        if (mainActivity != null && !host.hasDrawSize()) {
            mainActivity.clearCanvas();
            return true;
        }
        float eventX = event.getX();
        float eventY = event.getY();
        int pointerCount = event.getPointerCount();
        // Any second finger ends stroke input for the rest of the gesture. isTouchable becomes
        // false here or stays false, so the remaining MOVE and UP events of this gesture return
        // early until the next DOWN.
        if (pointerCount > 1) {
            // Multi-pointer gesture: abandon the current stroke and drop its pending data.
            if (context.isTouchable
                    && context.drawMode == 0
                    && context.paintMode == PAINT_MODE_FREE
                    && BrushEngine.isSupportedBrush(BaseGlobalValue.currentBrush)) {
                // Only an advanced freehand stroke in progress is marked as drawing and has its
                // history refreshed before touch is disabled and the pressure stroke stops.
                context.isDrawing = true;
                historyManager.refresh();
                context.isTouchable = false;
                if (context.pressureManager != null) {
                    context.pressureManager.stopStroke();
                }
            }
            // Undo paths and paint history survive while an element is selected (isElementSelected). The
            // copy lists are cleared only when hasCopyLists is nonzero.
            if (context.undoPaths != null && !context.isElementSelected) {
                context.undoPaths.clear();
            }
            if (context.paintHistory != null && !context.isElementSelected) {
                context.paintHistory.clear();
            }
            if (context.pointList != null) {
                context.pointList.clear();
            }
            if (context.drawPointList != null) {
                context.drawPointList.clear();
            }
            if (context.hasCopyLists != 0) {
                if (context.redoPaths != null && !context.isElementSelected) {
                    context.redoPaths.clear();
                }
                if (context.paintList != null && !context.isElementSelected) {
                    context.paintList.clear();
                }
                if (context.pointListCopy != null) {
                    context.pointListCopy.clear();
                }
                if (context.drawPointListCopy != null) {
                    context.drawPointListCopy.clear();
                }
            }
            // Only a two-pointer MOVE sets the layout's touch-processing flag. Three or more
            // pointers, or other actions, still clear buffers but leave the flag alone.
            if (pointerCount == 2
                    && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
                CustomCanvasLayout.setProcessTouchEvent(true);
            }
            host.clearPreview();
            host.onResetView();
            return true;
        }
        // When the layer may not be written in this mode, every single-pointer event is consumed.
        // Only DOWN also clears the selection, so the user sees the selection drop once per touch.
        if (LayerWriteGuard.isWriteBlocked(context.currentLayer, context.drawMode, context.isElementSelected)) {
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                host.clearSelection();
            }
            return true;
        }
        // toolTypeFilter 1 accepts every tool. Otherwise a finger passes only when it is 2 and a
        // stylus only when it is 3. For example, filter 3 drops finger events and keeps stylus
        // ones. Tool types other than finger and stylus are never filtered.
        if (context.toolTypeFilter != 1) {
            int toolType = event.getToolType(0);
            if (toolType == MotionEvent.TOOL_TYPE_FINGER) {
                if (context.toolTypeFilter != 2) {
                    return true;
                }
            } else if (toolType == MotionEvent.TOOL_TYPE_STYLUS && context.toolTypeFilter != 3) {
                return true;
            }
        }
        // The pressure range is set up lazily from the first event that arrives while it is still
        // uninitialized. Every event after that is normalized against it.
        if (context.pressureManager != null && !context.pressureManager.isRangeInitialized()) {
            context.pressureManager.initPressureRange(event);
        }
        // This value is used for the DOWN of a plain stroke and for the current sample of a MOVE.
        // An advanced stroke replaces it with the value from startStroke or updatePressure.
        float pressureValue = context.pressureManager == null
                ? event.getPressure()
                : context.pressureManager.normalizePressure(event.getPressure());
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // These flags are reset before any early return below. A DOWN that is rejected,
                // for example by the VIP check or a failed engine check, therefore leaves
                // isTouchable false, and the rest of the gesture is ignored.
                context.isTouchable = false;
                context.isDrawing = false;
                context.isSymmetric = false;
                boolean advancedBrushAction = context.drawMode == 0 && context.paintMode == PAINT_MODE_FREE;
                // For a VIP advanced brush whose layer the activity reports as not visible, the
                // touch is swallowed before any stroke setup or listener call.
                if (advancedBrushAction
                        && AdvancedBrushCatalog.isVip(BaseGlobalValue.currentBrush)
                        && mainActivity != null
                        && !mainActivity.isLayerVisible(BaseGlobalValue.currentBrush)) {
                    return true;
                }
                if (!context.isElementSelected) {
                    boolean advancedBrushStroke = advancedBrushAction
                            && BrushEngine.isSupportedBrush(BaseGlobalValue.currentBrush);
                    if (advancedBrushStroke) {
                        // The advanced brush checks run in a fixed order: recoverable checkpoint,
                        // live layer bitmap, engine prepared for the brush, then a stroke
                        // configuration for advanced brushes. The first failure shows its toast
                        // and consumes the DOWN with no stroke started.
                        if (!historyManager.hasRecoverableCheckpoint()) {
                            ViewUtils.showToast(R.string.operation_failed_try_again);
                            return true;
                        }
                        Bitmap currentLayerBitmap = context.currentLayer == null ? null : context.currentLayer.getBitmap();
                        if (currentLayerBitmap == null || currentLayerBitmap.isRecycled()) {
                            ViewUtils.showToast(R.string.advanced_brush_engine_unavailable);
                            return true;
                        }
                        BrushEngine engine = context.brushEngine;
                        if (engine == null || !engine.prepareStroke(BaseGlobalValue.currentBrush)) {
                            ViewUtils.showToast(R.string.advanced_brush_engine_unavailable);
                            return true;
                        }
                        if (BrushEngine.isAdvancedBrush(BaseGlobalValue.currentBrush)
                                && engine.createStrokeConfiguration(BaseGlobalValue.currentBrush) == null) {
                            ViewUtils.showToast(R.string.advanced_brush_engine_unavailable);
                            return true;
                        }
                        context.lastStrokeTime = event.getEventTime();
                        // Raw axis values read by index at stroke start. The duration and width
                        // accumulators are zeroed so each advanced stroke starts from nothing.
                        context.brushSize = event.getAxisValue(25);
                        context.brushSpacing = event.getAxisValue(8);
                        context.strokeDuration = 0L;
                        context.strokeWidth = 0.0F;
                        if (context.pressureManager != null) {
                            // startStroke seeds the pressure manager's per-stroke state with the
                            // first sample and time. Its result replaces the normalized pressure
                            // for the first point.
                            pressureValue = context.pressureManager.startStroke(
                                    event.getPressure(), eventX, eventY, event.getEventTime());
                            context.isErasing = context.pressureManager.isPressureAvailable();
                        } else {
                            // With no pressure manager, isErasing is always set true for an
                            // advanced stroke.
                            context.isErasing = true;
                        }
                        context.pressureValue = pressureValue;
                    }
                    if (context.userTouchListener != null) {
                        context.userTouchListener.onUserTouchStart();
                    }
                    if (context.sizeSeekBar != null && context.sizeSeekBar.getVisibility() == View.VISIBLE) {
                        context.sizeSeekBar.setVisibility(View.INVISIBLE);
                    }
                    if (context.alphaSeekBar != null && context.alphaSeekBar.getVisibility() == View.VISIBLE) {
                        context.alphaSeekBar.setVisibility(View.INVISIBLE);
                    }
                    host.onTouchEnd();
                    host.onStrokeStart();
                    // When there is no current layer or canvas but a layer list exists, a blank
                    // ARGB_8888 bitmap of the draw size is appended as a new layer and flushed.
                    // This happens before the first point is drawn.
                    if ((context.currentLayer == null || context.canvas == null) && context.layerList != null) {
                        Bitmap layerBitmap = Bitmap.createBitmap(
                                host.getDrawWidth(), host.getDrawHeight(), Bitmap.Config.ARGB_8888);
                        LayerInfo layerInfo = new LayerInfo(false, layerBitmap,
                                new ArrayList<>(), new LinkedList<>(),
                                new ArrayList<>(), -1, false);
                        context.layerList.add(layerInfo);
                        host.flushStroke();
                    }
                    host.onSymmetryChanged();
                    // The fill paint is taken from the first paint history entry, so paintHistory
                    // must be non-null and non-empty when a stroke starts.
                    context.fillPaint = context.paintHistory.get(0);
                    context.brushScale = 0.0F;
                    context.startX = eventX;
                    context.startY = eventY;
                    context.initialAlpha = context.fillPaint.getAlpha();
                    // Keeps the RGB and drops alpha, which is stored separately. For example,
                    // color 0x80FF0000 gives initialAlpha 128 and initialColor 0xFFFF0000, because
                    // Color.rgb always sets alpha 255.
                    context.initialColor = Color.rgb(
                            Color.red(context.fillPaint.getColor()),
                            Color.green(context.fillPaint.getColor()),
                            Color.blue(context.fillPaint.getColor()));
                    // Advanced strokes leave the host paint untouched, since their look comes from
                    // the brush engine configuration.
                    if (!advancedBrushStroke) {
                        host.applyPaint(context.fillPaint);
                    }
                    host.clearPreview();
                    host.updateFullImage();
                    host.moveViewBy(eventX, eventY);
                    // Touch is armed before beginStroke so the handler's down logic runs with
                    // isTouchable true. MOVE and UP then act on this stroke.
                    context.isTouchable = true;
                    beginStroke(eventX, eventY, pressureValue);
                    host.onClearView();
                    return true;
                } else {
                    // Hit test against the selected element's corner handles and body.
                    float radiusThreshold = (context.backgroundBitmap.getWidth() * 1.0F) / 2.0F;
                    if (eventX >= context.currentDrawInfo.getElementLeft() - radiusThreshold
                            && eventX <= context.currentDrawInfo.getElementLeft() + radiusThreshold
                            && eventY >= context.currentDrawInfo.getElementTop() - radiusThreshold
                            && eventY <= context.currentDrawInfo.getElementTop() + radiusThreshold) {
                        context.isTouchingElement = true;
                        context.touchRegion = 0;
                        // Top-left handle: discards the element. Top-right handle: commits it.
                        // Both end the hit test right away, and touchRegion 0 with no recorded
                        // start point keeps later MOVEs from transforming.
                        host.discardElement();
                        return true;
                    } else if (eventX >= context.currentDrawInfo.getElementRight() - radiusThreshold
                            && eventX <= context.currentDrawInfo.getElementRight() + radiusThreshold
                            && eventY >= context.currentDrawInfo.getElementTop() - radiusThreshold
                            && eventY <= context.currentDrawInfo.getElementTop() + radiusThreshold) {
                        context.isTouchingElement = true;
                        context.touchRegion = 0;
                        host.commitElement();
                        return true;
                    } else if (context.tempBitmap != null && eventX >= context.currentDrawInfo.getElementLeft() - radiusThreshold
                            && eventX <= context.currentDrawInfo.getElementLeft() + radiusThreshold
                            && eventY >= context.currentDrawInfo.getElementBottom() - radiusThreshold
                            && eventY <= context.currentDrawInfo.getElementBottom() + radiusThreshold) {
                        context.isTouchingElement = true;
                        context.touchRegion = 3;
                        context.touchStartX = eventX;
                        context.touchStartY = eventY;
                        float centerX = (context.currentDrawInfo.getElementLeft() + context.currentDrawInfo.getElementRight()) / 2.0F;
                        float centerY = (context.currentDrawInfo.getElementTop() + context.currentDrawInfo.getElementBottom()) / 2.0F;
                        context.rotationStart = (float) Math.atan2(eventY - centerY, eventX - centerX);
                    } else if (context.bitmapBuffer != null
                            && eventX >= context.currentDrawInfo.getElementRight() - radiusThreshold
                            && eventX <= context.currentDrawInfo.getElementRight() + radiusThreshold
                            && eventY >= context.currentDrawInfo.getElementBottom() - radiusThreshold
                            && eventY <= context.currentDrawInfo.getElementBottom() + radiusThreshold) {
                        context.isTouchingElement = true;
                        context.touchRegion = 2;
                        context.touchStartX = eventX;
                        context.touchStartY = eventY;
                        float centerX = (context.currentDrawInfo.getElementLeft() + context.currentDrawInfo.getElementRight()) / 2.0F;
                        float centerY = (context.currentDrawInfo.getElementTop() + context.currentDrawInfo.getElementBottom()) / 2.0F;
                        context.scaleStartDistance = (float) Math.sqrt(Math.pow(eventX - centerX, 2) + Math.pow(eventY - centerY, 2));
                    } else if (eventX >= context.currentDrawInfo.getElementLeft()
                            && eventX <= context.currentDrawInfo.getElementRight()
                            && eventY >= context.currentDrawInfo.getElementTop()
                            && eventY <= context.currentDrawInfo.getElementBottom()) {
                        context.touchRegion = 1;
                        context.touchStartX = eventX;
                        context.touchStartY = eventY;
                    }
                    return true;
                }
            }
            case MotionEvent.ACTION_MOVE:
                // Element touches never reach the stroke handlers. Each MOVE is passed to the
                // transform chosen on DOWN.
                if (context.isElementSelected || context.isTouchingElement) {
                    switch (context.touchRegion) {
                        case 1:
                            elementTransformHandler.moveElement(eventX, eventY);
                            break;
                        case 2:
                            elementTransformHandler.scaleElement(eventX, eventY);
                            break;
                        case 3:
                            elementTransformHandler.rotateElement(eventX, eventY);
                            break;
                        default:
                            // With no region, the element moves only when a start point was
                            // recorded. UP and CANCEL reset the start point to -1, so a stale drag
                            // cannot continue.
                            if (context.touchStartX >= 0 && context.touchStartY >= 0) {
                                elementTransformHandler.moveElement(eventX, eventY);
                            }
                            break;
                    }
                    return true;
                }
                if (!context.isTouchable) {
                    return true;
                }
                int historySize = event.getHistorySize();
                boolean advancedStroke = context.drawMode == 0
                        && context.paintMode == PAINT_MODE_FREE
                        && BrushEngine.isSupportedBrush(BaseGlobalValue.currentBrush);
                boolean syncOffset = context.paintMode == PAINT_MODE_FREE && context.hasCopyLists != 0;
                // An advanced freehand stroke with a live brush engine hands the whole event,
                // batched history included, to the freehand handler. All other strokes replay the
                // samples here.
                boolean freeStrokeBatch = advancedStroke && context.drawMode == 0
                        && context.paintMode == PAINT_MODE_FREE && context.brushEngine != null;
                if (freeStrokeBatch) {
                    freeStrokeHandler.onAdvancedTouchMove(event, pressureValue);
                } else {
                    // Historical samples are replayed oldest first, then the current sample, so no
                    // intermediate touch points are lost. For advanced strokes, pressure comes
                    // from speed-aware updates. Otherwise it is normalized, or left raw when there
                    // is no pressure manager.
                    for (int i = 0; i < historySize; i++) {
                        float x = event.getHistoricalX(i);
                        float y = event.getHistoricalY(i);
                        float historicalPressure = event.getHistoricalPressure(i);
                        if (context.pressureManager != null) {
                            if (advancedStroke) {
                                context.pressureManager.updateSpeed(x, y, event.getHistoricalEventTime(i));
                                historicalPressure = context.pressureManager.updatePressure(historicalPressure);
                            } else {
                                historicalPressure = context.pressureManager.normalizePressure(historicalPressure);
                            }
                        }
                        host.moveViewBy(x, y);
                        // In free paint mode with copy lists present, the canvas offset follows
                        // every replayed point, not only the last one.
                        if (syncOffset) {
                            host.setCanvasOffset(x, y);
                        }
                        addStrokePoint(x, y, historicalPressure);
                    }
                    if (context.pressureManager != null && advancedStroke) {
                        context.pressureManager.updateSpeed(eventX, eventY, event.getEventTime());
                        pressureValue = context.pressureManager.updatePressure(event.getPressure());
                    }
                    host.moveViewBy(eventX, eventY);
                    if (syncOffset) {
                        host.setCanvasOffset(eventX, eventY);
                    }
                    addStrokePoint(eventX, eventY, pressureValue);
                }
                // Non-free modes reset the transform before clearing the view. Free mode only
                // clears the view.
                if (context.paintMode == PAINT_MODE_FREE) {
                    host.onClearView();
                } else {
                    host.resetTransform();
                    host.onClearView();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending an element touch clears the touch region and start point, so the next
                // DOWN starts a fresh hit test. The UP is then consumed by the final return
                // without touching the stroke.
                if (context.isElementSelected || context.isTouchingElement) {
                    context.isTouchingElement = false;
                    context.touchStartX = -1;
                    context.touchStartY = -1;
                    context.touchRegion = 0;
                    break;
                }
                // The end listener fires for every stroke-side UP or CANCEL, including gestures
                // whose DOWN was rejected or disabled by a second pointer.
                if (context.userTouchListener != null) {
                    context.userTouchListener.onUserTouchEnd();
                }
                if (!context.isTouchable) {
                    if (context.pressureManager != null) {
                        context.pressureManager.stopStroke();
                    }
                    return true;
                }
                context.translateY = event.getX();
                context.selectionEndY = event.getY();
                // The stroke is only completed while undo paths and a canvas exist. After
                // extendStroke has nulled undoPaths, later UP events skip completion.
                if (context.undoPaths != null && context.canvas != null) {
                    extendStroke(eventX, eventY);
                }
                // When the stroke was not marked as drawing, the pending cancel draw infos are
                // dropped.
                if (!context.isDrawing) {
                    historyManager.clearCancelDrawInfos();
                }
                // Touch is disabled before the pressure stroke stops. Any late MOVE after this UP
                // is then ignored until the next DOWN re-arms it.
                context.isTouchable = false;
                if (context.pressureManager != null) {
                    context.pressureManager.stopStroke();
                }
                context.isTouchingElement = false;
                host.clearPreview();
                host.onResetView();
                break;
        }
        return true;
    }

    /**
     * The handler is resolved again for each point, so a change to drawMode or paintMode during a
     * stroke sends later points to the new handler. Points are dropped while no handler matches.
     */
    public void addStrokePoint(float x, float y, float pressure) {
        StrokeTouchHandler handler = selectStrokeHandler();
        if (handler != null) {
            handler.onTouchMove(x, y, pressure);
        }
    }

    /**
     * Layers are redrawn and the pressure and point buffers emptied before the handler's down
     * logic runs, so each stroke starts with empty buffers. The three lists must be non-null.
     */
    public void beginStroke(float x, float y, float pressure) {
        host.redrawLayers();
        context.pressureList.clear();
        context.pointList.clear();
        context.drawPointList.clear();
        StrokeTouchHandler handler = selectStrokeHandler();
        if (handler != null) {
            handler.onTouchDown(x, y, pressure);
        }
    }

    /**
     * An empty paint history or empty undo list triggers the host's stroke-start or symmetry
     * callback before the handler finishes the stroke. When no handler matches the mode, both undo
     * and redo lists are set to null instead.
     */
    public void extendStroke(float x, float y) {
        if (context.paintHistory == null || context.paintHistory.size() == 0) {
            host.onStrokeStart();
        }
        if (context.undoPaths == null || context.undoPaths.size() == 0) {
            host.onSymmetryChanged();
        }
        StrokeTouchHandler handler = selectStrokeHandler();
        if (handler != null) {
            handler.onTouchUp(x, y);
        } else {
            context.undoPaths = null;
            context.redoPaths = null;
        }
    }
}
