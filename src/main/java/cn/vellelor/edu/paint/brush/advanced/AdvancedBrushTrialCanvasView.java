/*
 * Gives the user a small drawing surface for trying the chosen brush, kept in an offscreen
 * ARGB_8888 bitmap that onSizeChanged creates and onDraw copies to the screen. Touch input goes
 * through onTouchEvent: ACTION_DOWN sets up brushPaint and resets the BrushEngine, and every
 * sample is then drawn at once through drawPoint into the same bitmap. ACTION_UP or ACTION_CANCEL
 * adds a separate stroke end for type 12. Nothing is drawn until setBrush has supplied parameters
 * and a type that BrushEngine.isSupportedBrush accepts. Switching brushes leaves the bitmap alone,
 * so new strokes land on the existing picture. The package-private ForTest methods read the
 * bitmap's pixels back so that results can be checked.
 */
package cn.vellelor.edu.paint.brush.advanced;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.vellelor.edu.paint.engine.brush.BrushEngine;

/**
 * Use one stroke to show this brush's current parameters. The user can switch brushes while keeping
 * the same picture.
 */
public class AdvancedBrushTrialCanvasView extends View {
    /**
     * Filtering smooths the bitmap if the canvas scales it when it is copied in onDraw.
     */
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Stroke style, round cap and round join are set once in initEngine. Color, width and alpha
     * are set again at each ACTION_DOWN, and BrushEngine packs this paint's color and alpha into
     * the value it sends to native code.
     */
    private final Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BrushEngine engine;
    private Bitmap bitmap;
    private int brushType;
    private AdvancedBrushParameters brushParameters;
    /**
     * Read only at ACTION_DOWN, so a change applies from the next stroke.
     */
    private int brushColor = Color.rgb(32, 33, 36);
    /**
     * Allows one onStrokeStarted call per stroke; ACTION_DOWN clears it and the first ACTION_MOVE
     * sets it.
     */
    private boolean strokeStarted;
    /**
     * lastX and lastY hold the last point drawn, where the type-12 stroke end is placed on
     * ACTION_UP or ACTION_CANCEL.
     */
    private float lastX;
    private float lastY;
    private OnTrialDrawListener trialDrawListener;

    public AdvancedBrushTrialCanvasView(Context context) {
        super(context);
        initEngine(context);
    }

    public AdvancedBrushTrialCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEngine(context);
    }

    public AdvancedBrushTrialCanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initEngine(context);
    }

    public void setOnTrialDrawListener(OnTrialDrawListener listener) {
        trialDrawListener = listener;
    }

    /**
     * Each constructor calls this, so every view owns its own BrushEngine, which tries to create
     * its native context right away.
     */
    private void initEngine(Context context) {
        engine = new BrushEngine(context);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * invalidate only repaints the existing bitmap; the picture is not cleared, which lets a new
     * brush draw over earlier strokes.
     */
    public void setBrush(int type, AdvancedBrushParameters parameters) {
        brushType = type;
        brushParameters = parameters;
        invalidate();
    }

    /**
     * Set the color for trial brushes.
     */
    public void setBrushColor(int color) {
        // Because the color is read only at the next ACTION_DOWN, a stroke in progress keeps its
        // color and no redraw is needed.
        brushColor = color;
    }

    /**
     * Notified once per stroke, when the first move of a trial stroke has been drawn.
     */
    public interface OnTrialDrawListener {
        void onStrokeStarted();
    }

    /**
     * Unlike setBrush this does not invalidate. drawPoint reads the size on every sample, but
     * opacity and the layered-brush configuration are applied only at the next ACTION_DOWN.
     */
    public void setParameters(AdvancedBrushParameters parameters) {
        brushParameters = parameters;
    }

    public void clearCanvas() {
        // Does nothing before the first usable size change or after releaseBitmap.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        bitmap.eraseColor(Color.TRANSPARENT);
        invalidate();
    }

    /**
     * After this, touches are ignored until onSizeChanged allocates a new bitmap. The engine
     * creates its native context again the next time it needs one.
     */
    public void releaseBitmap() {
        if (engine != null) {
            engine.releaseNative();
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    /**
     * Scans every pixel with getPixel, so the cost grows with width times height; returns 0 when
     * there is no live bitmap.
     */
    int getMaxAlphaForTest() {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        int maxAlpha = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                maxAlpha = Math.max(maxAlpha, Color.alpha(bitmap.getPixel(x, y)));
            }
        }
        return maxAlpha;
    }

    int getNonTransparentPixelCountForTest() {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Uses a long sum because a 3000 by 3000 bitmap that is fully opaque gives 9,000,000 × 255 ≈
     * 2.3e9, which is more than an int can hold.
     */
    long getTotalAlphaForTest() {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        long sum = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                sum += Color.alpha(bitmap.getPixel(x, y));
            }
        }
        return sum;
    }

    int getBrushPaintAlphaForTest() {
        // Reflects the alpha set at the last ACTION_DOWN: 255 for layered types, otherwise the
        // opacity ratio scaled to 0–255.
        return brushPaint.getAlpha();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before the first onSizeChanged, only the background drawn by super.onDraw appears.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size keeps the old bitmap, since Bitmap.createBitmap rejects zero dimensions.
        if (w <= 0 || h <= 0) {
            return;
        }
        // A resize throws the drawing away: the old bitmap is recycled and the new one starts
        // fully transparent, with no copy of the old content.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true even when it cannot draw, so the gesture is still consumed and its later
        // events keep arriving here.
        if (bitmap == null || bitmap.isRecycled() || brushParameters == null
                || !BrushEngine.isSupportedBrush(brushType)) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a parent, such as a scrolling container, from taking over the move events
                // during a stroke; ACTION_UP or ACTION_CANCEL lets it intercept again.
                getParent().requestDisallowInterceptTouchEvent(true);
                strokeStarted = false;
                brushPaint.setColor(brushColor);
                brushPaint.setStrokeWidth(brushParameters.getSize());
                // Layered types draw with full paint alpha because their opacity goes to native
                // code through configureAdvancedBrush. Other types scale the ratio instead: 0.5
                // gives Math.round(127.5) = 128.
                brushPaint.setAlpha(AdvancedBrushCatalog.isLayeredType(brushType)
                        ? 255 : Math.round(brushParameters.getOpacityRatio() * 255f));
                // Resets native stroke state and empties the engine's pending buffer before the
                // first point of this stroke.
                engine.resetStroke();
                if (AdvancedBrushCatalog.isLayeredType(brushType)) {
                    // XOR with the current nanoTime gives each stroke a different seed.
                    engine.configureAdvancedBrush(brushType, brushParameters,
                            System.nanoTime() ^ brushType);
                }
                // Drawing the down point right away means a tap with no movement still leaves a
                // mark.
                drawPoint(event.getX(), event.getY(), event.getPressure());
                break;
            case MotionEvent.ACTION_MOVE:
                // Historical samples are the positions batched since the last event. Drawing them
                // first, in order, keeps a fast stroke from being reduced to one point per frame.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    drawPoint(event.getHistoricalX(i), event.getHistoricalY(i),
                            event.getHistoricalPressure(i));
                }
                drawPoint(event.getX(), event.getY(), event.getPressure());
                // The listener fires after the first move's points are drawn, so a tap with no
                // move never notifies it.
                if (!strokeStarted) {
                    strokeStarted = true;
                    if (trialDrawListener != null) {
                        trialDrawListener.onStrokeStarted();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 12: fountain pen, which draws a separate stroke end
                if (brushType == 12) {
                    // Placed at the last drawn point and scaled by the current size; this runs on
                    // ACTION_CANCEL as well as on ACTION_UP.
                    engine.drawFountainPenEnd(bitmap, brushPaint, lastX, lastY,
                            brushParameters.getSize());
                    invalidate();
                }
                // Matches the request made at ACTION_DOWN.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return true;
    }

    /**
     * Each sample is rendered on its own: drawStroke empties the engine buffer, appends this one
     * point and flushes it. The brush size is passed as the native scale, and each point triggers
     * a redraw.
     */
    private void drawPoint(float x, float y, float pressure) {
        engine.drawStroke(bitmap, brushPaint, brushType, x, y, pressure,
                brushParameters.getSize());
        lastX = x;
        lastY = y;
        invalidate();
    }
}
