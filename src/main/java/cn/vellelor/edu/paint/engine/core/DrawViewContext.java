/*
 * Holds the drawing view's shared state as public mutable fields: bitmaps, paints, paths, lists,
 * geometry, flags, dialogs and callbacks, with no logic of its own. The constructor only stores
 * the Context. Every other reference starts null, or at its listed initializer, until other code
 * assigns it. Nothing here synchronizes access, apart from the volatile isRendering flag.
 */
package cn.vellelor.edu.paint.engine.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import cn.vellelor.edu.paint.bean.BrushGradientInfo;
import cn.vellelor.edu.paint.bean.ColorSelectInfo;
import cn.vellelor.edu.paint.bean.DrawInfo;
import cn.vellelor.edu.paint.bean.DrawPointInfo;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.bean.PointInfo;
import cn.vellelor.edu.paint.domain.BrokenPoint;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.paint.engine.brush.BrushEngine;
import cn.vellelor.edu.paint.engine.brush.PressureManager;
import cn.vellelor.edu.paint.engine.render.DrawViewRenderThread;
import cn.vellelor.edu.paint.view.AppColorSelectDialog;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.vellelor.edu.paint.view.AreaSelectDialog;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class DrawViewContext {
    /**
     * Final, and set once from the constructor argument.
     */
    public final Context context;
    /**
     * Not set by the constructor, so it stays null until assigned after construction.
     */
    public DrawViewHost host;

    /**
     * All eight bitmaps start null; this class neither allocates nor recycles them.
     */
    public Bitmap backgroundBitmap;
    public Bitmap layerBitmap;
    public Bitmap overlayBitmap;
    public Bitmap mirrorBitmap;
    public Bitmap cacheBitmap;
    public Bitmap previewBitmap;
    public Bitmap tempBitmap;
    public Bitmap bitmapBuffer;

    public Paint strokePaint;
    public Paint selectionPaint;
    public Paint fillPaint;
    public Paint gridPaint;
    public Paint eraserPaint;
    public Paint paint;

    public Canvas canvas;
    public Path strokePath;
    public Path selectionPath;
    public Path currentPath;
    public Path clipPath;

    public Matrix matrix;

    /**
     * Every list starts null; nothing in this class allocates them.
     */
    public List<LayerInfo> layerList;
    public List<Paint> paintList;
    public List<Paint> paintHistory;
    public List<Float> pressureList;
    public List<DrawPointInfo> drawPointList;
    public List<DrawPointInfo> drawPointListCopy;
    public List<PointInfo> pointList;
    public List<PointInfo> pointListCopy;
    public List<Path> undoPaths;
    public List<Path> redoPaths;

    public RectF bounds;
    /**
     * Allocated once and final, so it is never null; its coordinates are changed in place, because
     * the reference cannot be replaced.
     */
    public final RectF clipBounds = new RectF();
    /**
     * Allocated up front, but unlike clipBounds it is not final, so it may be swapped for another
     * instance.
     */
    public RectF dirtyRect = new RectF();

    public LayerInfo currentLayer;
    public DrawInfo lastDrawInfo;
    public DrawViewRenderThread renderThread;
    public BrushEngine brushEngine;
    /**
     * Null here; PressureManager hands out a shared instance through getInstance, but this class
     * never assigns this field.
     */
    public PressureManager pressureManager;
    public Object renderLock;
    public AppColorSelectDialog colorSelectDialog;

    /**
     * ARGB colors: 0xFF000000 is opaque black, and several color fields below use the same start
     * value.
     */
    public int color = 0xFF000000;
    public int cornerMode = 0;
    public int brushType = 0;
    /**
     * Undo and redo both start capped at seven steps.
     */
    public int maxUndoSteps = 7;
    public int maxRedoSteps = 7;

    public float defaultStrokeWidth = 5.0f;
    public int fillColor = 0xFF000000;
    public int gridColor = 0xFF000000;
    public float maxBrushSize = 5.0f;
    public int selectionColor = 0xFF000000;
    public float pressureValue;
    public float smoothedPressure;
    public float brushSize;
    public float scaleX;
    public float scaleY;
    public float translateX;
    public float translateY;
    public float scale;
    public float rotation;
    public float startX;
    public float startY;
    public float endX;
    public float endY;
    public float centerX;
    public float centerY;
    public float offsetX;
    public float offsetY;
    public float lastPointX;
    public float lastPointY;
    public float lastPointPressure;
    public float strokeDistance;

    public boolean isEnabled = true;
    public boolean isLocked = false;
    public boolean isElementSelected;
    public boolean isTouchable;
    public boolean isAntiAlias = true;
    public boolean isSymmetric;
    public boolean isDrawing;
    public boolean isErasing;
    public boolean hasPendingRender = true;
    /**
     * Volatile makes writes visible to other threads without a lock; the other flags have no such
     * guarantee.
     */
    public volatile boolean isRendering = false;
    public boolean isTouchingElement;

    public int visibleLayers = 0;

    public int blurRadius = 0;
    public int selectedLayerId;
    public int maxLayerCount = 5;
    public int stepSize = 1;
    public int currentIndex = 0;
    public int activeBrush = -1;

    /**
     * These fields start at -1, while fields such as startX or pressureValue start at 0, so any
     * test for "not yet set" must know which convention each field follows.
     */
    public float downX = -1.0F;
    public float downY = -1.0F;
    public float prevX = -1.0F;
    public float prevY = -1.0F;
    public float minX = -1.0F;
    public float minY = -1.0F;
    public float maxX = -1.0F;
    public float maxY = -1.0F;
    public float snapX = -1.0F;
    public float snapY = -1.0F;
    public float lastPressure = -1.0F;
    public float lastSize = -1.0F;
    public float lastAlpha = -1.0F;
    public float lastRotation = -1.0F;

    public float cropLeft = -1.0F;
    public float cropTop = -1.0F;
    public float cropRight = -1.0F;
    public float cropBottom = -1.0F;
    public float cropScale = -1.0F;
    public int nextLayerId = 0;
    public int brushIndex = 0;

    /**
     * Four entries, all starting at -1.
     */
    public float[] cornerPoints = {-1.0F, -1.0F, -1.0F, -1.0F};
    public int activeLayer = -1;
    public int backgroundColor = 0xFF000000;

    public long strokeDuration;
    public long lastStrokeTime;

    public Object lockObject;
    public Object tagObject;

    public AreaSelectDialog areaSelectDialog;
    public AppCommonTipDialog tipDialog;
    public AlertDialog alertDialog;
    public SeekBar alphaSeekBar;
    public SeekBar sizeSeekBar;

    /**
     * RxJava handle, null until assigned; DrawViewHost also declares a setter that accepts a
     * Disposable.
     */
    public Disposable updateDisposable;

    public boolean isSnapToGrid = true;
    public boolean isPressureEnabled = true;

    public DrawInfo currentDrawInfo;
    public ColorSelectInfo colorSelectInfo;
    public BrushGradientInfo brushGradientInfo;
    public BrokenPoint brokenPoint;
    public DrawView.OnUserTouchListener userTouchListener;

    public Context activity;
    public Context appContext;
    /**
     * Final like clipBounds, so it is always present and only its coordinates change.
     */
    public final RectF strokeBounds = new RectF();
    /**
     * Null with no fixed length; anything reading it must check both.
     */
    public float[] symmetryAxis;
    /**
     * These fields have no initializers, so they start as false, 0 or 0f.
     */
    public boolean cacheDirty, dirtyTrackingEnabled, strokeStarted, touchDown;
    public int basePaintColor, copyEnabled, drawMode, drawStepCount, hasCopyLists, initialAlpha, initialColor;
    public int layerIndex, mirrorMode, paintMode, previewX, previewY, recordMode, secondElementState, shapeType;
    public int symmetryMode, toolMode, toolTypeFilter, touchRegion;
    public float brushHardness, brushOpacity, brushScale, brushSpacing, dashWidth, dragStartX, dragStartY;
    public float dirtyLeft, dirtyTop, dirtyRight, dirtyBottom, elementLeft, elementTop, elementRight, elementBottom;
    public float rotationStart, scaleStartDistance, selectLeft, selectTop, selectRight, selectBottom, selectionEndY;
    public float shapeLeft, shapeTop, shapeRight, shapeBottom, strokeHalfWidth, strokeWidth, zoom;
    /**
     * The current and older shape bounds start at -1, unlike shapeLeft and the other fields above,
     * which start at 0.
     */
    public float lastShapeLeft = -1F, lastShapeTop = -1F, lastShapeRight = -1F, lastShapeBottom = -1F;
    public float olderShapeLeft = -1F, olderShapeTop = -1F, olderShapeRight = -1F, olderShapeBottom = -1F;
    public float lastStrokeX = -1F, lastStrokeY = -1F, lastTouchX = -1F, lastTouchY = -1F, touchStartX = -1F, touchStartY = -1F;

    /**
     * The NonNull annotation is a static-analysis hint; the constructor itself does not check for
     * null.
     */
    public DrawViewContext(@androidx.annotation.NonNull Context context) {
        this.context = context;
    }
}
