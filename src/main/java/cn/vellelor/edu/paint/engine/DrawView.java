/*
 * A TextureView that keeps all shared drawing state in one DrawViewContext and hands it to helpers
 * for dirty tracking, layer rendering, element transforms, history, recovery replay, touch
 * dispatch and export. Touches reach the dispatcher unless a canvas-move flag or mode 7 is set.
 * Its handlers call back through the DrawViewHost methods here to shape paints, record history and
 * mark areas dirty. Layer changes go through bindCurrentLayer, which picks the current layer and
 * points ctx.canvas at its bitmap, then refreshAll, which marks everything dirty and wakes the
 * render thread. The render thread lives from surface available to surface destroyed.
 */
package cn.vellelor.edu.paint.engine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.TextureView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.BrushGradientInfo;
import cn.vellelor.edu.paint.bean.CanvasInfo;
import cn.vellelor.edu.paint.bean.DrawInfo;
import cn.vellelor.edu.paint.bean.ExtendDrawInfo;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.bean.PastePhotoSaveInfo;
import cn.vellelor.edu.paint.data.GlobalValue;
import cn.vellelor.edu.paint.engine.brush.BrushEngine;
import cn.vellelor.edu.paint.engine.brush.PressureManager;
import cn.vellelor.edu.paint.engine.core.DrawViewContext;
import cn.vellelor.edu.paint.engine.core.DrawViewHost;
import cn.vellelor.edu.paint.engine.element.ElementTransformHandler;
import cn.vellelor.edu.paint.engine.export.CanvasExportHelper;
import cn.vellelor.edu.paint.engine.history.DrawHistoryManager;
import cn.vellelor.edu.paint.engine.recovery.DrawRecoveryHelper;
import cn.vellelor.edu.paint.engine.render.DirtyRectTracker;
import cn.vellelor.edu.paint.engine.render.DrawViewRenderThread;
import cn.vellelor.edu.paint.engine.render.LayerCacheRenderer;
import cn.vellelor.edu.paint.engine.render.NativeLayerRenderer;
import cn.vellelor.edu.paint.engine.touch.TouchInputDispatcher;
import cn.vellelor.edu.paint.service.MainCanvasOP;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.paint.view.AreaSelectDialog;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ViewUtils;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The drawing canvas. Strokes, shapes, fills and images are drawn into the layer bitmaps (the
 * model) on the main thread by the engine's touch handlers; the render thread only shows the
 * layers on the surface.
 */
public class DrawView extends TextureView implements DrawViewHost, TextureView.SurfaceTextureListener {
    /**
     * These flags are static and so shared by every DrawView; any of the first four being true
     * makes onTouchEvent decline touches.
     */
    public static boolean canvasMoveMode;
    public static boolean isCanvasMoveMode;
    public static boolean isMoveCanvas;
    public static boolean moveCanvasEnabled;
    /**
     * Set true when a stroke ends with an element selected; commit, discard, clear and selection
     * reset turn it off.
     */
    public static boolean isTransforming;
    public static boolean stateFlag;

    /**
     * The one mutable state object every helper receives; values set in the constructor are the
     * defaults they all start from.
     */
    private final DrawViewContext ctx;
    private final DirtyRectTracker dirtyTracker;
    private final LayerCacheRenderer layerRenderer;
    private final ElementTransformHandler elementHandler;
    private final DrawHistoryManager historyManager;
    private final DrawRecoveryHelper recoveryHelper;
    private final TouchInputDispatcher dispatcher;
    private final CanvasExportHelper exportHelper;
    /**
     * getPathsInUse copies this set while holding its lock, because iterating a synchronized set
     * requires the caller to hold it.
     */
    private final Set<String> pinnedPaths = Collections.synchronizedSet(new HashSet<String>());
    private final Paint selectionRectPaint;

    /**
     * Drawn under the layers at draw size; null draws nothing underneath.
     */
    private Drawable background = new ColorDrawable(Color.WHITE);
    private CanvasInfo crossPlatformCanvasInfo;
    private int paintColor = Color.BLACK;
    private float penSize = 5f;
    /**
     * Stroke width of the eraser in pixels; applyPaint uses it instead of penSize in mode 1.
     */
    private int eraseSize = 30;
    /**
     * Only stored and returned for callers; nothing here reads it.
     */
    private int lastMode;
    private String paintText;
    private int paintTextSize;
    private int paintTextColor = Color.BLACK;
    private int paintTextColorProgress;
    /**
     * One volatile pair keeps a brush path and its decoded bitmap together, so a reader on any
     * thread sees both from the same update.
     */
    private volatile Pair<String, Bitmap> customBrush;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = new DrawViewContext(context);
        // host and both context fields are set before any helper is built, since every helper is
        // given ctx.
        ctx.host = this;
        ctx.activity = context;
        ctx.appContext = context;
        // lockObject guards the layer list and layer bitmaps (resetLayers, saveLayerBitmap,
        // addNewLayer, the fallback in drawCanvas); tagObject guards a layer's history lists in
        // saveLayerBitmap.
        ctx.renderLock = new Object();
        ctx.lockObject = new Object();
        ctx.tagObject = new Object();
        ctx.layerList = new ArrayList<>();
        ctx.pressureList = new ArrayList<>();
        ctx.pointList = new ArrayList<>();
        ctx.drawPointList = new ArrayList<>();
        ctx.pointListCopy = new ArrayList<>();
        ctx.drawPointListCopy = new ArrayList<>();
        ctx.eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        ctx.currentPath = new Path();
        ctx.strokePath = new Path();
        ctx.selectionPath = new Path();
        ctx.clipPath = new Path();
        ctx.matrix = new Matrix();
        ctx.bounds = new RectF();
        // Filter 1 until onWindowFocusChanged reads the saved setting.
        ctx.toolTypeFilter = 1;
        ctx.toolMode = 2;
        // -1 means no cut piece is in the hand; applyAreaOperation sets 0 after a copy and 1 after
        // a cut, enlarge or turn.
        ctx.layerIndex = -1;
        ctx.touchDown = true;
        ctx.dirtyTrackingEnabled = true;
        ctx.color = paintColor;
        ctx.basePaintColor = paintColor;
        // -1 on all four sides means no selection; applyAreaOperation returns early while
        // selectLeft is negative.
        ctx.selectLeft = ctx.selectTop = ctx.selectRight = ctx.selectBottom = -1;
        ctx.brushEngine = new BrushEngine(context);
        ctx.pressureManager = PressureManager.getInstance();
        float density = getResources().getDisplayMetrics().density;
        // 24 dp in pixels, at least 1: on a density 2.75 screen, 24 × 2.75 = 66 px.
        int handleSize = Math.max(1, Math.round(24 * density));
        // Four filled circles of that size in different colours; strokeHalfWidth becomes half the
        // diameter, 33 px in the example above.
        ctx.backgroundBitmap = createHandleBitmap(0xFFE53935, handleSize);
        ctx.previewBitmap = createHandleBitmap(0xFF43A047, handleSize);
        ctx.tempBitmap = createHandleBitmap(0xFF1E88E5, handleSize);
        ctx.bitmapBuffer = createHandleBitmap(0xFFFB8C00, handleSize);
        ctx.strokeHalfWidth = handleSize / 2f;
        ctx.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ctx.strokePaint.setStyle(Paint.Style.STROKE);
        // Outline one dp wide, but never thinner than 1 px.
        ctx.strokePaint.setStrokeWidth(Math.max(1f, density));
        ctx.strokePaint.setColor(0xFF1E88E5);
        selectionRectPaint = new Paint(ctx.strokePaint);
        // Copies strokePaint, then dashes it 6 dp on and 4 dp off for the selection rectangle
        // drawn in drawCanvas.
        selectionRectPaint.setPathEffect(new DashPathEffect(new float[]{6 * density, 4 * density}, 0));

        // Order matters: elementHandler exists before recoveryHelper takes it, and historyManager
        // before the two setters hand it on. All three exist before the dispatcher that takes
        // them. The setters close links that constructor arguments cannot.
        dirtyTracker = new DirtyRectTracker(ctx, this);
        layerRenderer = new LayerCacheRenderer(ctx, this);
        elementHandler = new ElementTransformHandler(ctx, this);
        historyManager = new DrawHistoryManager(ctx, this);
        recoveryHelper = new DrawRecoveryHelper(ctx, this, elementHandler);
        elementHandler.setHistoryManager(historyManager);
        elementHandler.setRecoveryHelper(recoveryHelper);
        recoveryHelper.setHistoryManager(historyManager);
        dispatcher = new TouchInputDispatcher(ctx, this, historyManager, recoveryHelper, elementHandler);
        exportHelper = new CanvasExportHelper(ctx, this);
        // Not opaque, so the view may show transparent areas where neither background nor layers
        // draw.
        setOpaque(false);
        setSurfaceTextureListener(this);
        // Starts with freehand (7); setShape also sets paintMode, brushType and touchDown.
        setShape(7);
    }

    /**
     * A circle of diameter size, centred in an otherwise transparent square.
     */
    private static Bitmap createHandleBitmap(int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return bitmap;
    }

    public interface OnSavePhotoListener {
        void onSaveComplete(boolean saved);
    }

    /**
     * Every method defaults to doing nothing. The combined start and end calls fan out to the two
     * narrower callbacks, so an implementation may override either level.
     */
    public interface OnUserTouchListener {
        default void onTouchDown() {
        }

        default void onTouchUp() {
        }

        default void onTouchStart() {
        }

        default void onTouchEnd() {
        }

        default void onUserTouchStart() {
            onTouchStart();
            onTouchDown();
        }

        default void onUserTouchEnd() {
            onTouchEnd();
            onTouchUp();
        }
    }

    /**
     * Both default to nothing; drawPastePhotos calls onPastePhotoDrawn and then
     * onDrawPastePhotoFinished.
     */
    public interface OnDrawPastePhotoFinishedListener {
        default void onPastePhotoDrawn() {
        }

        default void onDrawPastePhotoFinished() {
        }
    }

    // ---------------------------------------------------------------- surface and touch

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A new render thread for each surface; it is started and its handler set up before it is
        // published in ctx.
        DrawViewRenderThread thread = new DrawViewRenderThread("DrawViewRender", surface, this, dirtyTracker);
        thread.start();
        thread.initHandler();
        ctx.renderThread = thread;
        // A full redraw onto the fresh surface.
        invalidateView();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        invalidateView();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        DrawViewRenderThread thread = ctx.renderThread;
        // Removed from ctx before quitting, so later notifications find no thread. Returning true
        // lets TextureView release the surface texture.
        ctx.renderThread = null;
        if (thread != null) {
            thread.quitSafely();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size comes while the view is not laid out; layers are made only for a real size.
        if (w > 0 && h > 0) {
            ensureLayers(w, h);
        }
    }

    /**
     * The input mode of the settings (1 finger and pen, 2 finger only, 3 pen only), taken when the
     * screen starts and when it comes back from the settings.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            ctx.toolTypeFilter = SharedPreferenceService.getDrawMode();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposes an update still running from setUpdateFullImgDisposable before the view
        // detaches.
        Disposable disposable = ctx.updateDisposable;
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed for canvas moving. A disabled view consumes
        // the event and drops it.
        if (canvasMoveMode || isCanvasMoveMode || isMoveCanvas || moveCanvasEnabled || ctx.drawMode == 7) {
            return false;
        }
        if (!ctx.isEnabled) {
            return true;
        }
        return dispatcher.dispatchTouchEvent(event);
    }

    // ---------------------------------------------------------------- layers: internals

    /**
     * Gives the view one empty layer of its size when it has none, or when the size changed and no
     * layer holds any drawing yet.
     */
    private void ensureLayers(int width, int height) {
        // Rotating a blank canvas from 1080×1920 to 1920×1080 resets it to one new layer of the
        // new size. Once any layer has a saved record, bitmaps keep their old size and are only
        // rebound.
        boolean blank = true;
        boolean sizeMatches = true;
        for (LayerInfo layer : ctx.layerList) {
            Bitmap bitmap = layer.getBitmap();
            if (layer.getSaveDrawInfos() != null && !layer.getSaveDrawInfos().isEmpty()) {
                blank = false;
            }
            if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                sizeMatches = false;
            }
        }
        if (ctx.layerList.isEmpty() || (blank && !sizeMatches)) {
            resetLayers(width, height);
        } else {
            bindCurrentLayer();
            refreshAll();
        }
    }

    private LayerInfo createLayer(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // New layers start selected, with lastFullImgIndex -1, empty ArrayLists for the save and
        // full-image lists and an empty LinkedList for the cancel list.
        return new LayerInfo(false, bitmap, new ArrayList<>(), new LinkedList<>(), new ArrayList<>(), -1, true);
    }

    private void resetLayers(int width, int height) {
        // Clearing and adding happen under lockObject, so the locked drawing path never sees the
        // list half rebuilt. Nulling currentLayer makes bindCurrentLayer choose the new layer.
        synchronized (ctx.lockObject) {
            ctx.layerList.clear();
            if (width > 0 && height > 0) {
                ctx.layerList.add(createLayer(width, height));
            }
            ctx.currentLayer = null;
        }
        bindCurrentLayer();
        refreshAll();
    }

    /**
     * Makes the selected layer current (the top layer when none is selected) and points the
     * drawing canvas at its bitmap.
     */
    private void bindCurrentLayer() {
        List<LayerInfo> layers = ctx.layerList;
        LayerInfo current = ctx.currentLayer;
        // The current layer is kept only while it is still listed and still selected. Otherwise
        // the first selected layer wins, and with none selected the last one in the list.
        if (current == null || layers == null || !layers.contains(current) || !current.isSelected()) {
            current = null;
            if (layers != null) {
                for (LayerInfo layer : layers) {
                    if (layer.isSelected()) {
                        current = layer;
                        break;
                    }
                }
                if (current == null && !layers.isEmpty()) {
                    current = layers.get(layers.size() - 1);
                }
            }
        }
        if (layers != null) {
            // Leaves exactly one layer selected, or none when the list is empty.
            for (LayerInfo layer : layers) {
                layer.setSelected(layer == current);
            }
        }
        ctx.currentLayer = current;
        Bitmap bitmap = current == null ? null : current.getBitmap();
        // No canvas for a missing, recycled or immutable bitmap; tools that check ctx.canvas then
        // do nothing.
        ctx.canvas = bitmap == null || bitmap.isRecycled() || !bitmap.isMutable() ? null : new Canvas(bitmap);
        if (current != null) {
            // Missing history lists are filled in, so later code can append without null checks.
            if (current.getCancelDrawInfos() == null) {
                current.setCancelDrawInfos(new LinkedList<>());
            }
            if (current.getFullImageDrawInfos() == null) {
                current.setFullImageDrawInfos(new ArrayList<>());
            }
            if (current.getSaveDrawInfos() == null) {
                current.setSaveDrawInfos(new ArrayList<>());
            }
        }
        // -1 when there is no current layer.
        ctx.activeLayer = layers == null ? -1 : layers.indexOf(current);
    }

    /**
     * Marks the layer cache and the whole view dirty, then wakes the render thread. render() only
     * wakes it, with whatever dirty area is already tracked.
     */
    private void refreshAll() {
        layerRenderer.markDirty();
        dirtyTracker.markFullRedraw();
        dirtyTracker.notifyRenderThread();
    }

    private void render() {
        dirtyTracker.notifyRenderThread();
    }

    /**
     * Adds the layer's own file, its recovery baseline file and every image file named in its
     * three history lists.
     */
    private static void collectPaths(LayerInfo layer, Set<String> paths) {
        if (layer == null) {
            return;
        }
        addPath(paths, layer.getLayerPath());
        addPath(paths, layer.getRecoveryBaselinePath());
        collectPaths(layer.getSaveDrawInfos(), paths);
        collectPaths(layer.getCancelDrawInfos(), paths);
        collectPaths(layer.getFullImageDrawInfos(), paths);
    }

    private static void collectPaths(List<DrawInfo> infos, Set<String> paths) {
        if (infos == null) {
            return;
        }
        // Walks a snapshot of the list; null entries and records without extended data add
        // nothing.
        for (DrawInfo info : new ArrayList<>(infos)) {
            ExtendDrawInfo ext = info == null ? null : info.getExtendDrawInfo();
            if (ext != null) {
                addPath(paths, ext.getImgPath());
            }
        }
    }

    /**
     * Null and empty paths are not added.
     */
    private static void addPath(Set<String> paths, String path) {
        if (!TextUtils.isEmpty(path)) {
            paths.add(path);
        }
    }

    /**
     * Builds a layer with the given bitmap and new copies of the three lists; the records in them
     * are shared with the source. A baseline carries over only if it passes
     * getVerifiedRecoveryBaseline against the copied save count, and it stays marked verified.
     */
    private LayerInfo copyLayerInfo(LayerInfo source, Bitmap bitmap) {
        List<DrawInfo> save = source.getSaveDrawInfos() == null ? new ArrayList<>() : new ArrayList<>(source.getSaveDrawInfos());
        List<DrawInfo> full = source.getFullImageDrawInfos() == null ? new ArrayList<>() : new ArrayList<>(source.getFullImageDrawInfos());
        List<DrawInfo> cancel = source.getCancelDrawInfos() == null
                ? new LinkedList<>() : new LinkedList<>(source.getCancelDrawInfos());
        LayerInfo copy = new LayerInfo(source.isHide(), bitmap, save, cancel, full, source.getLastFullImgIndex(), source.isSelected());
        copy.setLayerAlpha(source.getLayerAlpha());
        copy.setLocked(source.isLocked());
        copy.setLayerName(source.getLayerName());
        copy.setLayerPath(source.getLayerPath());
        LayerInfo.RecoveryBaseline baseline = source.getVerifiedRecoveryBaseline(save.size());
        if (baseline != null) {
            copy.setRecoveryBaseline(baseline.getPath(), baseline.getDrawCount(), true);
        }
        return copy;
    }

    private Bitmap copyBitmap(LayerInfo layer) {
        Bitmap bitmap = layer == null ? null : layer.getBitmap();
        // A mutable ARGB_8888 copy, or null for a missing or recycled bitmap.
        return bitmap == null || bitmap.isRecycled() ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    // ---------------------------------------------------------------- DrawViewHost

    @Override
    public void saveFullImage(DrawInfo drawInfo) {
        // The pen type comes from the global current pen, not from the record.
        historyManager.updateToFullImage(drawInfo, BaseGlobalValue.currentPenType);
    }

    @Override
    public boolean applyDrawInfos(List<DrawInfo> infos) {
        // Replays the records onto the current layer and passes on the helper's result.
        return recoveryHelper.replayToCurrentLayer(infos);
    }

    /**
     * Gives the paint the current tool's look: the eraser clears, the pen uses the brush colour
     * (or the gradient colour at the stroke's length so far) and size.
     */
    @Override
    public void applyPaint(Paint paint) {
        if (paint == null) {
            return;
        }
        // Round joins and caps for every tool.
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Eraser: DST_IN keeps the layer's pixels scaled by the paint's alpha, so alpha 0 makes
        // every pixel under the stroke transparent. It returns before the colour step so that
        // alpha stays 0.
        if (ctx.drawMode == 1) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(eraseSize);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            paint.setAlpha(0);
            return;
        }
        paint.setXfermode(null);
        if (ctx.drawMode == 0 && ctx.brushGradientInfo != null && ctx.brushGradientInfo.isEnabled()) {
            // Gradient pen: the colour is sampled at ctx.brushScale, and its alpha is scaled by
            // the pen colour's alpha. Gradient alpha 200 with pen alpha 128 gives round(200 × 128
            // / 255) = 100.
            int color = ctx.brushGradientInfo.sampleColor(ctx.brushScale);
            paint.setColor(color);
            paint.setAlpha(Math.round(Color.alpha(color) * Color.alpha(paintColor) / 255f));
        } else if (ctx.drawMode == 2) {
            // Area select (mode 2) draws in ctx.selectionColor; every other mode uses the pen
            // colour.
            paint.setColor(ctx.selectionColor);
        } else {
            paint.setColor(paintColor);
        }
        // Every non-eraser mode takes the pen size.
        paint.setStrokeWidth(penSize);
    }

    /**
     * A custom brush image is laid along the stroke as a repeating shader. Of the paint dialog's
     * pens (1 ball pen, 2 pencil, 3 airbrush, 4 light pen, 5 rainbow pen, 6 airbrush 2) the pencil
     * leaves a grain and airbrush 2 a spray of dots in the paint's colour, the rainbow pen runs
     * through the colours of the rainbow; the others draw plain colour. Each custom brush file has
     * a name of its own and is never rewritten, so the last one read is kept, with its path in one
     * pair, for the next strokes and for replays on the history thread.
     */
    @Override
    public Shader createShader(int mode, String shaderName, Paint paint) {
        if (!TextUtils.isEmpty(shaderName)) {
            // The volatile field is read once, so the check and the use see the same pair.
            Pair<String, Bitmap> brush = customBrush;
            if (brush == null || !shaderName.equals(brush.first)) {
                // A different path is decoded once and replaces the kept pair. A file that does
                // not decode stores a null bitmap, so that path gives no shader until another path
                // is read.
                brush = Pair.create(shaderName, BitmapFactory.decodeFile(shaderName));
                customBrush = brush;
            }
            return brush.second == null ? null
                    : new BitmapShader(brush.second, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        if (mode == 2 || mode == 6) {
            // An alpha-only texture: the paint keeps its colour and takes the texture's alpha.
            Bitmap grain = Bitmap.createBitmap(8, 8, Bitmap.Config.ALPHA_8);
            // Seeding with the mode gives the same 8×8 tile on every call, so replays match the
            // live stroke. Pencil alphas spread over 96 to 255. Airbrush 2 sets each pixel fully,
            // one chance in three, or leaves it empty.
            Random random = new Random(mode);
            for (int i = 0; i < 64; i++) {
                int alpha = mode == 2 ? 96 + random.nextInt(160) : (random.nextInt(3) == 0 ? 255 : 0);
                grain.setPixel(i % 8, i / 8, Color.argb(alpha, 0, 0, 0));
            }
            return new BitmapShader(grain, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        if (mode == 5) {
            // The rainbow runs from (0, 0) to (120, 120) in the coordinates of the canvas being
            // drawn on, and mirrors back beyond that.
            return new LinearGradient(0, 0, 120, 120, new int[]{Color.RED, 0xFFFF8000, Color.YELLOW, Color.GREEN,
                    Color.CYAN, Color.BLUE, 0xFF8000FF}, null, Shader.TileMode.MIRROR);
        }
        // Pens 1, 3 and 4, and any other number, get no shader.
        return null;
    }

    /**
     * The airbrushes spray softly past the stroke's edge; the light pen glows around a solid core.
     */
    @Override
    public MaskFilter createMaskFilter(int maskId, float radius) {
        // buildToolPaint passes the pen size as the radius, so a 5 px pen blurs 5 px. NORMAL blurs
        // both inside and outside the edge; SOLID keeps the inside solid and blurs only outward.
        if (maskId == 3 || maskId == 6) {
            return new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
        }
        if (maskId == 4) {
            return new BlurMaskFilter(radius, BlurMaskFilter.Blur.SOLID);
        }
        return null;
    }

    @Override
    public void setCanvasOffset(float x, float y) {
        // Only records (x, y) as a touch dirty area; nothing is moved.
        dirtyTracker.addTouchDirtyRect(x, y);
    }

    @Override
    public void drawLayerContents(Canvas canvas) {
        layerRenderer.drawVisibleLayers(canvas);
    }

    @Override
    public void layerDraw() {
        refreshAll();
    }

    @Override
    public void invalidateView() {
        // Unlike refreshAll, this does not call layerRenderer.markDirty.
        dirtyTracker.markFullRedraw();
        render();
    }

    @Override
    public int getViewWidth() {
        return getWidth();
    }

    @Override
    public int getViewHeight() {
        return getHeight();
    }

    /**
     * Maps a layer point to its mirror image across the symmetry axis; without symmetry the point
     * stays where it is.
     */
    @Override
    public float toViewX(float x) {
        // Mode 1 mirrors across the vertical line at symmetryAxis[0]: with the axis at 540, x =
        // 100 maps to 980. Mode 2 does the same for y with symmetryAxis[1].
        if (ctx.symmetryMode == 1 && ctx.symmetryAxis != null) {
            return 2f * ctx.symmetryAxis[0] - x;
        }
        return x;
    }

    @Override
    public float toViewY(float y) {
        if (ctx.symmetryMode == 2 && ctx.symmetryAxis != null) {
            return 2f * ctx.symmetryAxis[1] - y;
        }
        return y;
    }

    @Override
    public void setUpdateFullImgDisposable(Disposable disposable) {
        Disposable previous = ctx.updateDisposable;
        // A new disposable disposes the previous one if that is still running. Passing null or the
        // same object only stores it and leaves the previous one running.
        if (previous != null && previous != disposable && !previous.isDisposed() && disposable != null) {
            previous.dispose();
        }
        ctx.updateDisposable = disposable;
    }

    @Override
    public void updateFullImage() {
        // Only rebinds the current layer and its canvas; nothing is redrawn here.
        bindCurrentLayer();
    }

    @Override
    public Set<String> getPathsInUse(List<LayerInfo> layers) {
        // The union of pinned paths, files referenced by the live layers and files referenced by
        // the layers passed in.
        Set<String> paths = new HashSet<>();
        synchronized (pinnedPaths) {
            paths.addAll(pinnedPaths);
        }
        // Walks a copy of the live list; the layers passed in are walked directly.
        for (LayerInfo layer : new ArrayList<>(ctx.layerList)) {
            collectPaths(layer, paths);
        }
        if (layers != null) {
            for (LayerInfo layer : layers) {
                collectPaths(layer, paths);
            }
        }
        return paths;
    }

    @Override
    public void unpinPath(String name) {
        if (name != null) {
            pinnedPaths.remove(name);
        }
    }

    @Override
    public void pinPath(String path) {
        if (path != null) {
            pinnedPaths.add(path);
        }
    }

    @Override
    public boolean hasDrawSize() {
        // True only when the current layer's bitmap, or else the view, has positive width and
        // height.
        return getDrawWidth() > 0 && getDrawHeight() > 0;
    }

    @Override
    public boolean isCurrentLayerVisible() {
        return ctx.currentLayer != null && !ctx.currentLayer.isHide();
    }

    @Override
    public void clearPreview() {
        // Drops the tracked last points and checkpoint points, then redraws everything.
        dirtyTracker.clearLastPoints();
        dirtyTracker.clearCheckpointPoints();
        invalidateView();
    }

    @Override
    public void onClearView() {
        render();
    }

    @Override
    public void onResetView() {
        invalidateView();
    }

    /**
     * The delete handle of a selected shape, and undo while a shape is selected: the shape is
     * dropped.
     */
    @Override
    public void discardElement() {
        elementHandler.clearTransform();
        isTransforming = false;
    }

    @Override
    public void onUndo() {
        // Rebinds ctx.canvas to the bitmap the current layer now holds, then redraws everything.
        bindCurrentLayer();
        refreshAll();
    }

    @Override
    public CanvasExportHelper.ExportSnapshot createExportSnapshot() {
        // Under lockObject each layer's bitmap is copied and wrapped with copied lists, so the
        // snapshot does not change when the live layers do. Layers with a missing or recycled
        // bitmap are left out.
        synchronized (ctx.lockObject) {
            List<LayerInfo> layers = new ArrayList<>();
            for (LayerInfo layer : ctx.layerList) {
                Bitmap copy = copyBitmap(layer);
                if (copy != null) {
                    layers.add(copyLayerInfo(layer, copy));
                }
            }
            return new CanvasExportHelper.ExportSnapshot(getDrawWidth(), getDrawHeight(),
                    copyBackground(), layers, crossPlatformCanvasInfo);
        }
    }

    private Drawable copyBackground() {
        // A bitmap background is copied immutable, and a recycled or missing one becomes white. A
        // colour background is rebuilt with the same colour. Any other drawable is shared as is,
        // and null becomes white.
        if (background instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) background).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                return new BitmapDrawable(getResources(), bitmap.copy(Bitmap.Config.ARGB_8888, false));
            }
            return new ColorDrawable(Color.WHITE);
        }
        if (background instanceof ColorDrawable) {
            return new ColorDrawable(((ColorDrawable) background).getColor());
        }
        return background == null ? new ColorDrawable(Color.WHITE) : background;
    }

    @Override
    public int getDrawWidth() {
        // The current layer's bitmap size, or the view's size when there is no usable bitmap.
        LayerInfo layer = ctx.currentLayer;
        Bitmap bitmap = layer == null ? null : layer.getBitmap();
        return bitmap != null && !bitmap.isRecycled() ? bitmap.getWidth() : getWidth();
    }

    @Override
    public int getDrawHeight() {
        LayerInfo layer = ctx.currentLayer;
        Bitmap bitmap = layer == null ? null : layer.getBitmap();
        return bitmap != null && !bitmap.isRecycled() ? bitmap.getHeight() : getHeight();
    }

    /**
     * Installs a rebuilt layer bitmap with the history lists it was rebuilt from.
     */
    @Override
    public boolean saveLayerBitmap(LayerInfo layer, Bitmap bitmap, List<DrawInfo> drawList,
                                   List<DrawInfo> pointList, List<DrawInfo> pathList,
                                   int width, String path, int hardness, boolean symmetric) {
        // A layer no longer in the list is refused, so a rebuilt bitmap for a removed layer is not
        // installed.
        if (layer == null || bitmap == null || bitmap.isRecycled() || !ctx.layerList.contains(layer)) {
            return false;
        }
        // The bitmap is swapped under lockObject, which the locked drawing path also holds; the
        // history lists are swapped under tagObject.
        synchronized (ctx.lockObject) {
            layer.setBitmap(bitmap);
        }
        synchronized (ctx.tagObject) {
            layer.setSaveDrawInfos(drawList);
            layer.setCancelDrawInfos(pointList);
            layer.setFullImageDrawInfos(pathList);
            // The parameter names do not match their use: width is stored as lastFullImgIndex,
            // pointList as the cancel list, pathList as the full-image list, and hardness as the
            // baseline's record count.
            layer.setLastFullImgIndex(width);
            // A baseline is stored only when symmetric is true and a path is given; otherwise the
            // old one stays.
            if (symmetric && path != null) {
                layer.setRecoveryBaseline(path, hardness, true);
            }
        }
        // Only the current layer needs its canvas rebuilt on the new bitmap.
        if (layer == ctx.currentLayer) {
            bindCurrentLayer();
        }
        refreshAll();
        return true;
    }

    @Override
    public MainCanvasOP getMainActivity() {
        // Null when the context is not a MainCanvasOP.
        return getContext() instanceof MainCanvasOP ? (MainCanvasOP) getContext() : null;
    }

    @Override
    public void flushStroke() {
        bindCurrentLayer();
        refreshAll();
    }

    @Override
    public void redrawLayers() {
        bindCurrentLayer();
        refreshAll();
    }

    @Override
    public void onTouchEnd() {
        dirtyTracker.clearLastPoints();
    }

    @Override
    public void resetTransform() {
        dirtyTracker.clearLastPoints();
    }

    /**
     * The confirm handle of a selected shape: the shape is drawn into the layer.
     */
    @Override
    public void commitElement() {
        elementHandler.commitTransform();
        isTransforming = false;
    }

    /**
     * Fresh paths for the new stroke: index 0 on the layer side, and on the copy side for the
     * mirrored stroke.
     */
    @Override
    public void onSymmetryChanged() {
        ctx.undoPaths = new ArrayList<>();
        ctx.undoPaths.add(new Path());
        ctx.redoPaths = new ArrayList<>();
        ctx.redoPaths.add(new Path());
        ctx.paintList = new ArrayList<>();
        // The paint is copied from the stroke's first saved paint, or built from the current tool
        // when no stroke has saved one.
        Paint base = ctx.paintHistory == null || ctx.paintHistory.isEmpty() ? buildToolPaint() : ctx.paintHistory.get(0);
        ctx.paintList.add(new Paint(base));
        // Each of these five state fields takes the symmetry mode's value.
        ctx.mirrorMode = ctx.symmetryMode;
        ctx.copyEnabled = ctx.symmetryMode;
        ctx.hasCopyLists = ctx.symmetryMode;
        ctx.recordMode = ctx.symmetryMode;
        ctx.secondElementState = ctx.symmetryMode;
        // Empties the copy-side point lists for the new stroke.
        ctx.pointListCopy.clear();
        ctx.drawPointListCopy.clear();
    }

    @Override
    public void clearSelection() {
        elementHandler.clearTransform();
        isTransforming = false;
        // Also drops any cut piece in the hand and the selection rectangle.
        ctx.layerIndex = -1;
        ctx.overlayBitmap = null;
        ctx.selectLeft = ctx.selectTop = ctx.selectRight = ctx.selectBottom = -1;
        invalidateView();
    }

    @Override
    public void setTouchable(boolean touchable) {
        ctx.isEnabled = touchable;
    }

    @Override
    public void onStrokeStart() {
        // Each stroke starts a new paint history whose first entry is the tool paint at that
        // moment; onSymmetryChanged copies it from here. dashWidth keeps the pen size the stroke
        // began with.
        ctx.paintHistory = new ArrayList<>();
        ctx.paintHistory.add(buildToolPaint());
        ctx.dashWidth = penSize;
    }

    /**
     * The pen's paint also takes the pen type and the solid or dotted line of the paint dialog and,
     * for a closed flat shape, the shape dialog's fill switch (kept in GlobalValue.isShapeFill); the stroke's
     * record keeps them, and DrawRecoveryHelper builds the same paint again on replay.
     */
    private Paint buildToolPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        applyPaint(paint);
        // Shader, blur, dashes and fill apply only to the pen (mode 0).
        if (ctx.drawMode == 0) {
            paint.setShader(createShader(BaseGlobalValue.currentPenType, BaseGlobalValue.customStylePath, paint));
            paint.setMaskFilter(createMaskFilter(BaseGlobalValue.currentPenType, penSize));
            if (BaseGlobalValue.strokeStyle == 2) {
                // Dotted: dashes one pen width long with gaps of two widths; a 5 px pen gives 5 on
                // and 10 off.
                paint.setPathEffect(new DashPathEffect(new float[]{penSize, 2 * penSize}, 0));
            }
            // Fill applies to shape types above 1 except 7 (freehand) and the three-dimensional
            // shapes.
            if (ctx.shapeType > 1 && ctx.shapeType != 7 && !PaintAppUtils.isThreeDimensionShape(ctx.shapeType)
                    && GlobalValue.isShapeFill) {
                paint.setStyle(Paint.Style.FILL);
            }
        }
        return paint;
    }

    @Override
    public void onStrokeEnd() {
        // The finished step reaches history first, then the view is fully redrawn.
        historyManager.notifyDrawStep();
        if (ctx.isElementSelected) {
            isTransforming = true;
        }
        invalidateView();
    }

    @Override
    public int getSymmetryType() {
        return ctx.symmetryMode;
    }

    @Override
    public void recordDrawInfo(DrawInfo drawInfo) {
        historyManager.addDrawInfo(drawInfo);
    }

    @Override
    public void onLayerChanged() {
        refreshAll();
    }

    @Override
    public void moveViewBy(float dx, float dy) {
        dirtyTracker.addStrokeDirtyRect(dx, dy);
    }

    /**
     * The bounds just computed by a shape handler become the shape's repaint area and the element
     * bounds its history record keeps.
     */
    @Override
    public void commitChanges() {
        ctx.shapeLeft = ctx.dirtyLeft;
        ctx.shapeTop = ctx.dirtyTop;
        ctx.shapeRight = ctx.dirtyRight;
        ctx.shapeBottom = ctx.dirtyBottom;
        // Only the pen mode records element bounds; other modes only mark the shape area dirty.
        if (ctx.drawMode == 0) {
            ctx.elementLeft = ctx.dirtyLeft;
            ctx.elementTop = ctx.dirtyTop;
            ctx.elementRight = ctx.dirtyRight;
            ctx.elementBottom = ctx.dirtyBottom;
        }
        dirtyTracker.addShapeDirtyRect();
    }

    @Override
    public void drawCanvas(Canvas canvas) {
        // Paint order: background at draw size, layers, selection outline, element handles.
        int width = getDrawWidth();
        int height = getDrawHeight();
        Drawable bg = background;
        if (bg != null) {
            bg.setBounds(0, 0, width, height);
            bg.draw(canvas);
        }
        // The native path draws through layerRenderer.draw without taking lockObject here. The
        // fallback draws the visible layers while holding it, so the list and bitmaps are not
        // swapped mid-draw.
        if (NativeLayerRenderer.isAvailable()) {
            layerRenderer.draw(canvas);
        } else {
            synchronized (ctx.lockObject) {
                layerRenderer.drawVisibleLayers(canvas);
            }
        }
        // Only a selection with positive width and height is outlined; -1 on all sides fails the
        // test.
        if (ctx.drawMode == 2 && ctx.selectRight > ctx.selectLeft && ctx.selectBottom > ctx.selectTop) {
            canvas.drawRect(ctx.selectLeft, ctx.selectTop, ctx.selectRight, ctx.selectBottom, selectionRectPaint);
        }
        elementHandler.drawHandles(canvas);
    }

    @Override
    public void refreshView() {
        refreshAll();
    }

    /**
     * An area was selected: the selection stays outlined and the area tools are offered.
     */
    @Override
    public void refreshLayers() {
        ctx.selectLeft = ctx.scale;
        ctx.selectTop = ctx.translateX;
        ctx.selectRight = ctx.translateY;
        ctx.selectBottom = ctx.selectionEndY;
        refreshAll();
        // No dialog when the context is not an Activity, or when that Activity is finishing.
        if (!(getContext() instanceof Activity) || ((Activity) getContext()).isFinishing()) {
            return;
        }
        // The dialog and its listener are built once and reused; each button passes one operation
        // number to applyAreaOperation.
        if (ctx.areaSelectDialog == null) {
            ctx.areaSelectDialog = new AreaSelectDialog(getContext());
            ctx.areaSelectDialog.setSelectListener(new AreaSelectDialog.OnSelectListener() {
                @Override
                public void onCopy() {
                    applyAreaOperation(0);
                }

                @Override
                public void onCut() {
                    applyAreaOperation(1);
                }

                @Override
                public void onZoom() {
                    applyAreaOperation(2);
                }

                @Override
                public void onDelete() {
                    applyAreaOperation(3);
                }

                @Override
                public void onRotate() {
                    applyAreaOperation(4);
                }

                @Override
                public void onFillColor() {
                    applyAreaOperation(5);
                }
            });
        }
        ctx.areaSelectDialog.show();
    }

    // ---------------------------------------------------------------- area selection tools

    /**
     * Works on the selected rectangle of the current layer. 0 copy, 1 cut, 2 cut and enlarge,
     * 3 delete, 4 cut and turn a quarter, 5 fill with the fill colour. Copy, cut, enlarge and turn
     * put the piece in the hand; each later touch stamps it centred on the touch point.
     */
    void applyAreaOperation(int operation) {
        LayerInfo layer = ctx.currentLayer;
        Bitmap bitmap = layer == null ? null : layer.getBitmap();
        if (bitmap == null || ctx.canvas == null || ctx.selectLeft < 0) {
            return;
        }
        // Clamps the selection to the bitmap and rounds the far edges up. A selection from (10.6,
        // 20.2) to (50.3, 60.9) gives left 10, top 20, right 51 and bottom 61.
        int left = Math.max(0, (int) ctx.selectLeft);
        int top = Math.max(0, (int) ctx.selectTop);
        int right = Math.min(bitmap.getWidth(), (int) Math.ceil(ctx.selectRight));
        int bottom = Math.min(bitmap.getHeight(), (int) Math.ceil(ctx.selectBottom));
        // An area under one pixel wide or high only shows a tip.
        if (right - left < 1 || bottom - top < 1) {
            ViewUtils.showToastById(R.string.sel_correct_area_tip);
            return;
        }
        Bitmap piece = null;
        if (operation == 0 || operation == 1 || operation == 2 || operation == 4) {
            // The piece is cut before the area is cleared below, so cut, enlarge and turn still
            // hold the pixels.
            piece = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
            if (operation == 2 || operation == 4) {
                Matrix matrix = new Matrix();
                if (operation == 2) {
                    // Doubles each side, so a 40×40 area becomes 80×80; a quarter turn swaps width
                    // and height instead.
                    matrix.setScale(2f, 2f);
                } else {
                    matrix.setRotate(90f);
                }
                piece = Bitmap.createBitmap(piece, 0, 0, piece.getWidth(), piece.getHeight(), matrix, true);
            }
        }
        // Copy leaves the layer unchanged and records nothing. Every other operation records one
        // mode 2 record with the rectangle's two corners.
        if (operation != 0) {
            DrawInfo info = new DrawInfo();
            info.setMode(2);
            ArrayList<cn.vellelor.edu.paint.bean.PointInfo> points = new ArrayList<>();
            points.add(new cn.vellelor.edu.paint.bean.PointInfo(left, top));
            points.add(new cn.vellelor.edu.paint.bean.PointInfo(right, bottom));
            info.setPointInfos(points);
            // The fill record keeps the fill colour, so a replay can paint the same rectangle.
            if (operation == 5) {
                info.setImgType(10);
                info.setOriginImgType(10);
                info.setPaintColor(ctx.fillColor);
                Paint fill = new Paint();
                fill.setColor(ctx.fillColor);
                fill.setStyle(Paint.Style.FILL);
                ctx.canvas.drawRect(left, top, right, bottom, fill);
            } else {
                // Delete records type 8. Cut, enlarge and turn all record type 2, since each
                // clears the area the same way.
                int imgType = operation == 3 ? 8 : 2;
                info.setImgType(imgType);
                info.setOriginImgType(imgType);
                Paint clear = new Paint();
                clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                ctx.canvas.drawRect(left, top, right, bottom, clear);
            }
            historyManager.addDrawInfo(info);
        }
        // The selection is dropped after any operation.
        ctx.selectLeft = ctx.selectTop = ctx.selectRight = ctx.selectBottom = -1;
        if (piece != null) {
            ctx.overlayBitmap = piece;
            // layerIndex 0 after a copy, 1 after a cut, enlarge or turn; delete and fill leave it
            // unchanged.
            ctx.layerIndex = operation == 0 ? 0 : 1;
        }
        refreshAll();
    }

    // ---------------------------------------------------------------- tool state

    public void setUserTouchListener(OnUserTouchListener listener) {
        ctx.userTouchListener = listener;
    }

    /**
     * 0 paint, 1 eraser, 2 area select, 4 fill, 5 text, 6 paste photo, 7 move canvas.
     */
    public void setPaintMode(int mode) {
        ctx.drawMode = mode;
        // Leaving area select drops the selection and any piece in the hand.
        if (mode != 2) {
            ctx.layerIndex = -1;
            ctx.overlayBitmap = null;
            ctx.selectLeft = ctx.selectTop = ctx.selectRight = ctx.selectBottom = -1;
        }
        invalidateView();
    }

    public int getPaintMode() {
        return ctx.drawMode;
    }

    public void setLastMode(int lastMode) {
        this.lastMode = lastMode;
    }

    public int getLastMode() {
        return lastMode;
    }

    /**
     * The shape type of the pen; 7 is freehand.
     */
    public void setShape(int shape) {
        // The same number is stored as shape, paint mode and brush type; touchDown makes the next
        // touch start a new shape.
        ctx.shapeType = shape;
        ctx.paintMode = shape;
        ctx.brushType = shape;
        ctx.touchDown = true;
    }

    public int getCurrentShape() {
        return ctx.shapeType;
    }

    /**
     * Finishes a selected shape and starts the chosen shape afresh (a new polyline).
     */
    public void applyShape() {
        commitCurrentOperation();
        ctx.touchDown = true;
        // Clearing the last vertex makes the next tap start a new polyline.
        ctx.brokenPoint = null;
    }

    public void refreshShape() {
        applyShape();
    }

    /**
     * -1 starts a new rectangle selection and drops a piece still in the hand.
     */
    public void setAreaSelectType(int type) {
        ctx.layerIndex = type;
        // Any selection type also sets toolMode back to 2.
        ctx.toolMode = 2;
        if (type == -1) {
            ctx.overlayBitmap = null;
            ctx.selectLeft = ctx.selectTop = ctx.selectRight = ctx.selectBottom = -1;
        }
        invalidateView();
    }

    public void setPenSize(float size) {
        penSize = size;
        // Also copied to ctx.brushSize for the engine's handlers.
        ctx.brushSize = size;
    }

    public float getPenSize() {
        return penSize;
    }

    public void setEraseSize(int size) {
        eraseSize = size;
    }

    public int getEraseSize() {
        return eraseSize;
    }

    public void setColor(int color) {
        // Kept in three places: the field applyPaint reads, ctx.color and ctx.basePaintColor.
        paintColor = color;
        ctx.color = color;
        ctx.basePaintColor = color;
    }

    public void setFillColor(int color) {
        ctx.fillColor = color;
    }

    public void setBrushGradientInfo(BrushGradientInfo info) {
        // The same value goes to applyPaint's field and to the brush engine.
        ctx.brushGradientInfo = info;
        ctx.brushEngine.configureGradient(info);
    }

    public BrushGradientInfo getBrushGradientInfo() {
        return ctx.brushGradientInfo;
    }

    public void setPaintText(String text) {
        paintText = text;
    }

    public void setPaintTextSize(int size) {
        paintTextSize = size;
    }

    public void setPaintTextColor(int color) {
        paintTextColor = color;
    }

    public int getPaintTextColor() {
        return paintTextColor;
    }

    public void setPaintTextColorProgress(int progress) {
        paintTextColorProgress = progress;
    }

    public int getPaintTextColorProgress() {
        return paintTextColorProgress;
    }

    // ---------------------------------------------------------------- background and geometry

    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap clears the background: drawCanvas then draws layers over transparency, and
        // copyBackground exports white.
        background = bitmap == null ? null : new BitmapDrawable(getResources(), bitmap);
        invalidateView();
    }

    public void setImageDrawable(Drawable drawable) {
        background = drawable;
        invalidateView();
    }

    public Drawable getDrawable() {
        return background;
    }

    public void initCanvasPosition() {
        // Does nothing until the view has a size.
        if (getWidth() > 0 && getHeight() > 0) {
            ensureLayers(getWidth(), getHeight());
        }
    }

    /**
     * Picks up layers the caller changed in the list (order, visibility, alpha, new or removed
     * layers).
     */
    public void refreshCanvas() {
        bindCurrentLayer();
        refreshAll();
    }

    // ---------------------------------------------------------------- history

    public void undo() {
        historyManager.undo();
    }

    public void redo() {
        historyManager.redo();
    }

    /**
     * Starts a new work: one empty layer of the view size, nothing selected.
     */
    public void clearCanvas() {
        // Drops any selected shape without drawing it, unlike commitCurrentOperation.
        elementHandler.clearTransform();
        isTransforming = false;
        ctx.layerIndex = -1;
        ctx.overlayBitmap = null;
        ctx.brokenPoint = null;
        ctx.touchDown = true;
        ctx.selectLeft = ctx.selectTop = ctx.selectRight = ctx.selectBottom = -1;
        // Uses the view's size, or the current draw size while the view is not measured.
        resetLayers(getWidth() > 0 ? getWidth() : getDrawWidth(), getHeight() > 0 ? getHeight() : getDrawHeight());
    }

    public void commitCurrentOperation() {
        // Only a selected element is committed; the transform flag is cleared either way.
        if (ctx.isElementSelected) {
            elementHandler.commitTransform();
        }
        isTransforming = false;
    }

    // ---------------------------------------------------------------- layers

    public List<LayerInfo> getLayerInfos() {
        return ctx.layerList;
    }

    public boolean selectLayer(LayerInfo layer) {
        if (layer == null || !ctx.layerList.contains(layer)) {
            return false;
        }
        // A selected shape is committed into the old layer before the switch.
        commitCurrentOperation();
        for (LayerInfo item : ctx.layerList) {
            item.setSelected(item == layer);
        }
        ctx.currentLayer = layer;
        bindCurrentLayer();
        refreshAll();
        return true;
    }

    /**
     * A new empty layer above the current one becomes the current layer.
     */
    public void addNewLayer() {
        int width = getDrawWidth();
        int height = getDrawHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        LayerInfo layer = createLayer(width, height);
        synchronized (ctx.lockObject) {
            // Inserted just above the current layer, or at the top when there is none. With [A, B,
            // C] and B current, the new layer goes to index 2, between B and C.
            int index = ctx.layerList.indexOf(ctx.currentLayer);
            ctx.layerList.add(index < 0 ? ctx.layerList.size() : index + 1, layer);
        }
        // selectLayer makes the new layer current and redraws.
        selectLayer(layer);
    }


    public void setLayerAlpha(LayerInfo layer, int alpha) {
        if (layer == null) {
            return;
        }
        // Clamped to 0 to 255: 300 becomes 255 and -5 becomes 0.
        layer.setLayerAlpha(Math.max(0, Math.min(255, alpha)));
        refreshAll();
    }




    public boolean hasVisibleLayer() {
        for (LayerInfo layer : ctx.layerList) {
            if (!layer.isHide()) {
                return true;
            }
        }
        return false;
    }


    public void restoreLayers(List<LayerInfo> layers) {
        elementHandler.clearTransform();
        synchronized (ctx.lockObject) {
            // A null list is replaced by an empty one. currentLayer is nulled so bindCurrentLayer
            // picks from the restored layers.
            recoveryHelper.setLayers(layers == null ? new ArrayList<LayerInfo>() : layers);
            ctx.currentLayer = null;
        }
        bindCurrentLayer();
        refreshAll();
    }

    // ---------------------------------------------------------------- restore


    public void drawAllLayers(List<DrawInfo> drawInfos, Canvas canvas) {
        // Replays the records into a temporary bitmap of the canvas's size, draws it at the origin
        // and recycles it. A canvas with no size is left untouched.
        if (canvas == null || canvas.getWidth() <= 0 || canvas.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        recoveryHelper.replayDrawInfos(drawInfos, bitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        bitmap.recycle();
    }

    /**
     * Makes the bitmap the only layer, with the given history and checkpoint list.
     */
    public void restoreDrawState(List<DrawInfo> saveDrawInfos, List<DrawInfo> fullImageDrawInfos,
                                 int lastFullImgIndex, Bitmap bitmap) {
        elementHandler.clearTransform();
        synchronized (ctx.lockObject) {
            // Null lists are replaced by empty ones before the helper installs the single layer.
            recoveryHelper.setSingleLayer(saveDrawInfos == null ? new ArrayList<DrawInfo>() : saveDrawInfos,
                    fullImageDrawInfos == null ? new ArrayList<DrawInfo>() : fullImageDrawInfos,
                    lastFullImgIndex, bitmap);
            ctx.currentLayer = null;
        }
        bindCurrentLayer();
        refreshAll();
    }


    // ---------------------------------------------------------------- paste

    /**
     * Draws each sticker with its matrix into the current layer, one history step each.
     */
    public void drawPastePhotos(List<PastePhotoSaveInfo> photos, OnDrawPastePhotoFinishedListener listener) {
        // With no list or no canvas nothing is drawn, but the listener still hears both callbacks.
        if (photos != null && ctx.canvas != null) {
            for (PastePhotoSaveInfo photo : photos) {
                Bitmap bitmap = photo == null ? null : photo.getBitmap();
                // Null entries and missing or recycled bitmaps are skipped without a record.
                if (bitmap == null || bitmap.isRecycled()) {
                    continue;
                }
                // A sticker without a matrix is drawn at the origin, unscaled.
                Matrix matrix = photo.getMatrix() == null ? new Matrix() : photo.getMatrix();
                ctx.canvas.drawBitmap(bitmap, matrix, ctx.eraserPaint);
                DrawInfo info = new DrawInfo();
                info.setMode(6);
                info.setImgWidth(bitmap.getWidth());
                info.setImgHeight(bitmap.getHeight());
                // The matrix's nine values and the image file go into the record, so a replay can
                // draw the sticker again.
                float[] values = new float[9];
                matrix.getValues(values);
                info.setMartixValues(values);
                info.saveImgDataToFile(bitmap, false);
                historyManager.addDrawInfo(info);
            }
            refreshAll();
        }
        if (listener != null) {
            listener.onPastePhotoDrawn();
            listener.onDrawPastePhotoFinished();
        }
    }

    public void drawPastePhotos(List<PastePhotoSaveInfo> photos, Runnable onFinished) {
        // Adapts a Runnable to the listener; only the finished callback runs it, and a null
        // Runnable does nothing.
        drawPastePhotos(photos, new OnDrawPastePhotoFinishedListener() {
            @Override
            public void onDrawPastePhotoFinished() {
                if (onFinished != null) {
                    onFinished.run();
                }
            }
        });
    }

    /**
     * Draws the bitmap into the current layer at (x, y) as one history step.
     */
    public void addBitmap(Bitmap bitmap, int x, int y) {
        if (bitmap == null || bitmap.isRecycled() || ctx.canvas == null) {
            return;
        }
        // Drawn unscaled with its top-left corner at (x, y); the record keeps the position, the
        // size and the image file.
        ctx.canvas.drawBitmap(bitmap, x, y, ctx.eraserPaint);
        DrawInfo info = new DrawInfo();
        info.setMode(5);
        info.setImgX(x);
        info.setImgY(y);
        info.setImgWidth(bitmap.getWidth());
        info.setImgHeight(bitmap.getHeight());
        info.saveImgDataToFile(bitmap, false);
        historyManager.addDrawInfo(info);
        refreshAll();
    }

    // ---------------------------------------------------------------- export

    /**
     * Type 1 also writes the editable work; the listener hears the result on the main thread.
     */
    public void saveImage(String path, int type, boolean publicStorage, OnSavePhotoListener listener) {
        // A selected shape is committed first, so it appears in the export.
        commitCurrentOperation();
        exportHelper.exportPhoto(path, type, publicStorage, listener);
    }

    public void saveToFile(String path, int type, boolean publicStorage, OnSavePhotoListener listener) {
        // Same as saveImage.
        saveImage(path, type, publicStorage, listener);
    }
}
