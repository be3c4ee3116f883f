/*
 * Draws a sample stroke of a brush into an offscreen bitmap and copies it to the view in onDraw.
 * Outside custom mode, a built-in brush shows the image from BrushPreviewImageLoader when one
 * loads. Otherwise renderPreview sends layered brush types to the native advanced-brush path and
 * all other ids to Paint drawing, where ids 9–12 try native dabs first. setBrushId and setPreview
 * change the state and mark the bitmap dirty, and it is re-rendered only when dirty or resized.
 * The native engine handle is kept between renders only in custom mode; otherwise each render
 * creates and releases its own.
 */
package cn.vellelor.edu.paint.brush.advanced;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import cn.vellelor.edu.paint.engine.brush.NativeBrushEngine;

public class AdvancedBrushPreviewView extends View {
    private static final int BACKGROUND_COLOR = Color.rgb(248, 248, 250);
    private static final int INK_COLOR = Color.rgb(42, 48, 60);

    /**
     * One Paint shared by every drawing path; configurePaint resets it before each Paint-drawn
     * render, and drawBrushByType clears shader, mask and dash effect afterwards.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Cached render at view size; dirty means its pixels are out of date and is set by
     * invalidatePreview, ensureBitmap and releaseBitmap, then cleared after onDraw renders.
     */
    private Bitmap previewBitmap;
    private boolean dirty = true;

    private int brushId;
    /**
     * True after setPreview and false after setBrushId; chooses between the catalog look (image or
     * height-based widths) and the caller's parameters, width and variant.
     */
    private boolean customMode;

    private AdvancedBrushParameters parameters;
    /**
     * Kept within 1..200 by setPreview.
     */
    private int strokeSize = 1;
    /**
     * Value 2 turns on dashing in applyDashEffect and drawNativeStrokes and reduces the marks
     * drawn by drawRotatedMarks from 13 to 7.
     */
    private int variant = 1;

    /**
     * Zero means no cached engine; it is set only by obtainEngineHandle in custom mode.
     */
    private long engineHandle;

    public AdvancedBrushPreviewView(Context context) {
        super(context);
    }

    public AdvancedBrushPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedBrushPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBrushId(int brushId) {
        // Skips work only when already in catalog mode with the same id; leaving custom mode
        // always resets, even with the same id, and drops the cached parameters and engine handle.
        if (!customMode && this.brushId == brushId) {
            return;
        }

        customMode = false;
        parameters = null;
        this.brushId = brushId;

        releaseEngineHandle();
        invalidatePreview();
    }

    public void setPreview(int brushId,
                           @Nullable AdvancedBrushParameters parameters,
                           int strokeWidth,
                           int variantType) {
        // Example: 0 becomes 1, 350 becomes 200, so the early-return comparison below uses the
        // stored, clamped value.
        int clampedWidth = Math.max(1, Math.min(200, strokeWidth));
        if (customMode
                && this.brushId == brushId
                && this.strokeSize == clampedWidth
                && this.variant == variantType
                && sameParameters(this.parameters, parameters)) {
            return;
        }

        // For layered and special ids the cached handle is kept on an id change; both native paths
        // call nativeReset on it before drawing.
        if (this.brushId != brushId
                && !AdvancedBrushCatalog.isLayeredType(brushId)
                && !isSpecialBrush(brushId)) {
            releaseEngineHandle();
        }

        customMode = true;
        this.brushId = brushId;
        this.parameters = parameters;
        strokeSize = clampedWidth;
        variant = variantType;

        invalidatePreview();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bitmap is dropped here and ensureBitmap creates one of the new size on the next
        // draw.
        releaseBitmap();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        // If the image loader returns null or a recycled bitmap, drawing falls through to a normal
        // render.
        if (!customMode && AdvancedBrushCatalog.isBuiltInBrush(brushId)) {
            Bitmap previewBitmap = BrushPreviewImageLoader.load(getContext(), brushId);
            if (previewBitmap != null && !previewBitmap.isRecycled()) {
                // Filtering is on only while the image is scaled into the view and is turned off
                // again before the 1:1 copy of the cached bitmap.
                paint.setFilterBitmap(true);
                canvas.drawBitmap(previewBitmap, null, new Rect(0, 0, width, height), paint);
                paint.setFilterBitmap(false);
                return;
            }
        }

        ensureBitmap(width, height);
        if (dirty) {
            // Rendering only while dirty keeps native and Paint work out of redraws that change
            // nothing.
            renderPreview(previewBitmap, width, height);
            dirty = false;
        }

        canvas.drawBitmap(previewBitmap, 0f, 0f, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        releaseBitmap();
        releaseEngineHandle();
        super.onDetachedFromWindow();
    }

    private void renderPreview(Bitmap bitmap, int width, int height) {
        // Clears the previous render, since every path below draws on top of the existing pixels.
        bitmap.eraseColor(BACKGROUND_COLOR);
        Canvas canvas = new Canvas(bitmap);

        if (!AdvancedBrushCatalog.isLayeredType(brushId)) {
            drawBrushByType(bitmap, canvas, width, height);
            return;
        }

        drawNativeBrush(bitmap, canvas, width, height);
    }

    private void drawBrushByType(Bitmap bitmap, Canvas canvas, int width, int height) {
        // Example: strokeSize 200 at height 60 gives 56; at height 3, max(1, -1) is 1, so the
        // result is 1.
        float currentStrokeWidth = clampStrokeWidth(strokeSize, height);
        // Ids 9–12 fall back to the default case of the switch when native drawing is unavailable
        // or reports nothing drawn.
        if (isSpecialBrush(brushId) && drawNativeStrokes(bitmap, width, height, currentStrokeWidth)) {
            return;
        }

        // In catalog mode the width follows the height, e.g. height 100 gives 14; custom mode uses
        // the clamped stroke size.
        configurePaint(height, customMode ? currentStrokeWidth : Math.max(3f, height * 0.14f));
        Path path = buildCurvePath(width, height);

        switch (brushId) {
            case 2:
                paint.setColor(customMode ? INK_COLOR : Color.rgb(72, 76, 84));
                paint.setStrokeWidth(customMode ? currentStrokeWidth : Math.max(3f, height * 0.10f));
                paint.setAlpha(185);
                // The dash is applied only in custom mode with variant 2, so catalog previews stay
                // solid.
                applyDashEffect(paint.getStrokeWidth());
                canvas.drawPath(path, paint);

                paint.setPathEffect(null);
                paint.setStrokeWidth(customMode ? Math.max(1f, currentStrokeWidth * 0.22f) : Math.max(1f, height * 0.025f));
                paint.setAlpha(105);
                // Twenty thin ticks spread across the width; x runs from 10% to 10% + 19 × 4.1% =
                // 87.9%.
                for (int i = 0; i < 20; i++) {
                    float x = width * (0.10f + i * 0.041f);
                    // (i % 3) - 1 cycles through -1, 0, 1, placing ticks 4.5% of the height above,
                    // on, or below the sine line.
                    float y = waveY(width, height, x) + ((i % 3) - 1) * height * 0.045f;
                    // Even ticks slope down by 2 px and odd ticks slope up by 2 px.
                    canvas.drawLine(x, y, x + width * 0.018f, y + ((i & 1) == 0 ? 2f : -2f), paint);
                }
                break;
            case 3:
                paint.setStrokeWidth(customMode ? currentStrokeWidth : Math.max(7f, height * 0.22f));
                paint.setAlpha(150);
                // Blur radius is 36% of the stroke width with at least 1 px, e.g. width 20 gives
                // 7.2.
                paint.setMaskFilter(new BlurMaskFilter(Math.max(1f, paint.getStrokeWidth() * 0.36f), BlurMaskFilter.Blur.NORMAL));
                applyDashEffect(paint.getStrokeWidth());
                canvas.drawPath(path, paint);
                break;
            case 4:
                paint.setColor(customMode ? INK_COLOR : Color.rgb(112, 82, 238));
                paint.setStrokeWidth(customMode ? currentStrokeWidth : Math.max(7f, height * 0.18f));
                paint.setAlpha(105);
                // First pass is a wide outer-only glow; the second pass at 30% width and alpha 220
                // draws the core on top of it.
                paint.setMaskFilter(new BlurMaskFilter(Math.max(1f, paint.getStrokeWidth() * 0.83f), BlurMaskFilter.Blur.OUTER));
                applyDashEffect(paint.getStrokeWidth());
                canvas.drawPath(path, paint);

                paint.setMaskFilter(null);
                paint.setStrokeWidth(customMode ? Math.max(1f, currentStrokeWidth * 0.30f) : Math.max(2f, height * 0.055f));
                paint.setAlpha(220);
                applyDashEffect(paint.getStrokeWidth());
                canvas.drawPath(path, paint);
                break;
            case 5:
                paint.setStrokeWidth(customMode ? currentStrokeWidth : Math.max(9f, height * 0.26f));
                // The rainbow gradient appears only in catalog mode; custom mode keeps the ink
                // colour.
                if (!customMode) {
                    paint.setShader(new LinearGradient(
                            width * 0.08f, 0f, width * 0.92f, 0f,
                            new int[]{0xFFFF0000, 0xFFFFA000, 0xFFFFFF00, 0xFF19BD62,
                                    0xFF20A7F8, 0xFF5357D9, 0xFFA13DD0},
                            null,
                            Shader.TileMode.CLAMP
                    ));
                }
                applyDashEffect(paint.getStrokeWidth());
                canvas.drawPath(path, paint);
                break;
            case 6:
                paint.setStrokeWidth(customMode ? currentStrokeWidth : Math.max(10f, height * 0.34f));
                paint.setAlpha(105);
                paint.setMaskFilter(new BlurMaskFilter(Math.max(1f, paint.getStrokeWidth() * 0.53f), BlurMaskFilter.Blur.NORMAL));
                applyDashEffect(paint.getStrokeWidth());
                canvas.drawPath(path, paint);
                break;
            case 7:
                // Square caps and miter joins replace the round ones set by configurePaint.
                paint.setStrokeCap(Paint.Cap.SQUARE);
                paint.setStrokeJoin(Paint.Join.MITER);
                paint.setStrokeWidth(customMode ? currentStrokeWidth : Math.max(9f, height * 0.28f));
                applyDashEffect(paint.getStrokeWidth());
                canvas.drawPath(path, paint);
                break;
            case 8:
                drawRotatedMarks(canvas, width, height, customMode ? currentStrokeWidth : height * 0.11f);
                break;
            default:
                paint.setStrokeWidth(customMode ? currentStrokeWidth : Math.max(3f, height * 0.075f));
                applyDashEffect(paint.getStrokeWidth());
                canvas.drawPath(path, paint);
                break;
        }

        // Clears per-case effects so the next render and drawFallbackStroke start without them.
        paint.setShader(null);
        paint.setMaskFilter(null);
        paint.setPathEffect(null);
        paint.setAlpha(255);
    }

    /**
     * Returns false when the library or the handle is unavailable, or when no call reports
     * drawing, so the caller falls back to Paint drawing.
     */
    private boolean drawNativeStrokes(Bitmap bitmap, int width, int height, float currentStrokeWidth) {
        if (!NativeBrushEngine.tryLoad()) {
            return false;
        }

        long handle = obtainEngineHandle();
        if (handle == 0L) {
            return false;
        }

        // Read before drawing so the finally block releases only a handle created for this call.
        boolean temporary = !customMode;
        try {
            NativeBrushEngine.nativeReset(handle);

            float startX = width * 0.08f;
            float endX = width * 0.92f;
            // Example: width 300 gives 100 samples; width 30 gives the floor of 16, so the
            // division below never divides by zero.
            int segmentCount = Math.max(16, width / 3);
            float size = customMode ? currentStrokeWidth : Math.max(8f, height * 0.30f);
            boolean dashed = customMode && variant == 2;
            // Example: size 10 gives 10 px dashes in a 30 px period, which leaves 20 px gaps.
            float dashPeriod = Math.max(1f, size) * 3f;
            float dashVisible = Math.max(1f, size);
            boolean drewAnySegment = false;
            boolean needsGapBreak = false;
            // Whether the stroke currently ends on a drawn dash rather than in a gap
            boolean lastSegmentDrawn = false;

            for (int i = 0; i < segmentCount; i++) {
                float t = i / (float) (segmentCount - 1);
                if (dashed) {
                    float position = t * (endX - startX);
                    // Position is measured along x, e.g. position 25 with period 30 and dash 10
                    // gives 25 > 10, so that sample is skipped.
                    boolean inGap = position % dashPeriod > dashVisible;
                    if (inGap) {
                        needsGapBreak = true;
                        lastSegmentDrawn = false;
                        continue;
                    }
                    if (needsGapBreak) {
                        // Resetting after a gap makes the next dash start a separate stroke
                        // instead of joining the previous dash across the gap.
                        NativeBrushEngine.nativeReset(handle);
                        needsGapBreak = false;
                    }
                }
                float x = startX + (endX - startX) * t;
                float y = waveY(width, height, x);
                // Alpha rises from 0.58 at both ends to 0.86 at the middle.
                float alpha = 0.58f + (float) Math.sin(t * Math.PI) * 0.28f;
                drewAnySegment = NativeBrushEngine.nativeDrawStroke(
                        handle,
                        bitmap,
                        brushId,
                        x,
                        y,
                        alpha,
                        size,
                        INK_COLOR,
                        true,
                        0.25f
                ) || drewAnySegment;
                lastSegmentDrawn = true;
            }

            // Brush 12 also gets an end dab at endX, but in dashed mode only when the last sample
            // fell on a dash.
            if (brushId == 12 && (!dashed || lastSegmentDrawn)) {
                drewAnySegment = NativeBrushEngine.nativeDrawStrokeEnd(
                        handle,
                        bitmap,
                        brushId,
                        endX,
                        waveY(width, height, endX),
                        size,
                        INK_COLOR
                ) || drewAnySegment;
            }
            return drewAnySegment;
        } finally {
            if (temporary) {
                NativeBrushEngine.nativeRelease(handle);
            }
        }
    }

    /**
     * Falls back to a plain ink stroke when the library fails to load, the id is not in the
     * catalog, no handle is created, or configuration fails.
     */
    private void drawNativeBrush(Bitmap bitmap, Canvas canvas, int width, int height) {
        if (!NativeBrushEngine.tryLoad()) {
            drawFallbackStroke(canvas, width, height, defaultStrokeWidth(height));
            return;
        }

        AdvancedBrushCatalog.Brush brush = AdvancedBrushCatalog.getBrushById(brushId);
        if (brush == null) {
            drawFallbackStroke(canvas, width, height, defaultStrokeWidth(height));
            return;
        }

        // Custom mode uses the caller's parameters when present; otherwise it uses the catalog
        // defaults.
        AdvancedBrushParameters previewParameters = customMode && parameters != null
                ? parameters
                : brush.getParameters();
        long handle = obtainEngineHandle();
        if (handle == 0L) {
            drawFallbackStroke(canvas, width, height, defaultStrokeWidth(height));
            return;
        }

        boolean temporary = !customMode;
        try {
            NativeBrushEngine.nativeReset(handle);
            // Custom mode uses a fixed seed; catalog mode derives one from the id, e.g. id 1 gives
            // 2654435761.
            long previewSeed = customMode ? 1597463007L : brushId * 2654435761L;
            boolean configured = NativeBrushEngine.nativeConfigureAdvancedBrush(
                    handle,
                    brushId,
                    previewParameters.getOpacityRatio(),
                    previewParameters.getFlowRatio(),
                    previewParameters.getSpacingRatio(),
                    previewParameters.getJitterRatio(),
                    previewParameters.getScatterRatio(),
                    previewSeed
            );
            if (!configured) {
                // Returning here still reaches the finally block, so a temporary handle is
                // released.
                drawFallbackStroke(canvas, width, height, defaultStrokeWidth(height));
                return;
            }

            float startX = Math.max(8f, width * 0.08f);
            // endX stays at least 1 px past startX, so even very narrow views have a positive
            // span.
            float endX = Math.max(startX + 1f, width * 0.92f);
            // Example: width 400 gives 100 samples; narrow views get at least 10.
            int segmentCount = Math.max(10, width / 4);
            float basePressure = customMode
                    ? clampStrokeWidth(previewParameters.getSize(), height)
                    : Math.max(7f, Math.min(height * 0.52f, previewParameters.getSize()));

            for (int i = 0; i < segmentCount; i++) {
                float t = segmentCount == 1 ? 0f : i / (float) (segmentCount - 1);
                float x = startX + (endX - startX) * t;
                float y = waveY(width, height, x);
                // Custom pressure rises from 0.52 at the ends to 0.87 at the middle; catalog
                // previews use a constant 0.72.
                float pressure = customMode
                        ? 0.52f + (float) Math.sin(t * Math.PI) * 0.35f
                        : 0.72f;
                float strokeWidth = customMode ? basePressure : basePressure;
                NativeBrushEngine.nativeDrawStroke(
                        handle,
                        bitmap,
                        brushId,
                        x,
                        y,
                        pressure,
                        strokeWidth,
                        INK_COLOR,
                        customMode,
                        0.35f
                );
            }
        } finally {
            if (temporary) {
                NativeBrushEngine.nativeRelease(handle);
            }
        }
    }

    /**
     * Plain ink stroke along the cubic path, dashed only in custom mode with variant 2.
     */
    private void drawFallbackStroke(Canvas canvas, int width, int height, float strokeWidth) {
        configurePaint(height, strokeWidth);
        applyDashEffect(strokeWidth);
        canvas.drawPath(buildCurvePath(width, height), paint);
    }

    private float defaultStrokeWidth(int height) {
        return customMode ? clampStrokeWidth(strokeSize, height) : Math.max(3f, height * 0.14f);
    }

    /**
     * Cubic curve from (8%, 62%) to (92%, 42%) of the view, used by Paint-drawn brushes; the
     * native paths follow waveY instead.
     */
    private Path buildCurvePath(int width, int height) {
        Path path = new Path();
        path.moveTo(width * 0.08f, height * 0.62f);
        path.cubicTo(width * 0.30f, height * 0.20f,
                width * 0.60f, height * 0.82f,
                width * 0.92f, height * 0.42f);
        return path;
    }

    private float waveY(int width, int height, float x) {
        // Maps x from 8% to 92% of the width onto 0..1 and clamps it there, so the same formula
        // also serves the end dab at endX.
        float local = (x - width * 0.08f) / (width * 0.84f);
        local = Math.max(0f, Math.min(1f, local));
        // One full sine period around 52% of the height with a 9% amplitude; local 0.25 gives 0.61
        // of the height.
        return height * 0.52f + (float) Math.sin(local * Math.PI * 2.0) * height * 0.09f;
    }

    private void drawRotatedMarks(Canvas canvas, int width, int height, float currentStrokeWidth) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(INK_COLOR);
        // Half-width is at least 1 px and at most 46% of the height, so marks stay inside the
        // view.
        float halfWidth = Math.max(1f, Math.min(height * 0.46f, currentStrokeWidth / 2f));
        int count = customMode && variant == 2 ? 7 : 13;
        for (int i = 0; i < count; i++) {
            float t = count == 1 ? 0f : i / (float) (count - 1);
            float x = width * (0.09f + t * 0.82f);
            float y = waveY(width, height, x);
            // Mark size cycles through three steps: +0%, +12% and +24% in custom mode, or 5.5%,
            // 6.7% and 7.9% of the height otherwise.
            float w = customMode ? halfWidth * (1f + (i % 3) * 0.12f) : height * (0.055f + (i % 3) * 0.012f);
            // save and restore keep each rotation of i × 23° about the mark's own centre from
            // adding up.
            canvas.save();
            canvas.rotate(i * 23f, x, y);
            canvas.drawRect(x - w, y - w * 0.45f, x + w, y + w * 0.45f, paint);
            canvas.restore();
        }
    }

    private void configurePaint(int height, float strokeWidth) {
        // reset clears the shader, mask filter, path effect and FILL style left by earlier draws.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(INK_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // A non-positive width falls back to 14% of the height, with a 3 px floor.
        paint.setStrokeWidth(strokeWidth > 0f ? strokeWidth : Math.max(3f, height * 0.14f));
    }

    private void applyDashEffect(float strokeWidth) {
        if (!customMode || variant != 2) {
            paint.setPathEffect(null);
            return;
        }
        // Dash length equals the stroke width and gap length is twice the width, with floors of 1
        // and 2 px.
        paint.setPathEffect(new DashPathEffect(new float[]{
                Math.max(1f, strokeWidth),
                Math.max(2f, strokeWidth * 2f)
        }, 0f));
    }

    private long obtainEngineHandle() {
        // Catalog mode gets a new handle on every call, which the caller must release; custom mode
        // reuses one cached handle. Zero is treated as failure by callers.
        if (!customMode) {
            return NativeBrushEngine.nativeCreate();
        }
        if (engineHandle == 0L) {
            engineHandle = NativeBrushEngine.nativeCreate();
        }
        return engineHandle;
    }

    private static boolean isSpecialBrush(int brushId) {
        return brushId == 9 || brushId == 10 || brushId == 11 || brushId == 12;
    }

    private static float clampStrokeWidth(int strokeWidth, int height) {
        return Math.max(1f, Math.min(Math.max(1f, height - 4f), strokeWidth));
    }

    private static boolean sameParameters(@Nullable AdvancedBrushParameters left,
                                          @Nullable AdvancedBrushParameters right) {
        // Identical references, including both null, count as equal; exactly one null counts as
        // different.
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        return left.getSize() == right.getSize()
                && left.getOpacity() == right.getOpacity()
                && left.getFlow() == right.getFlow()
                && left.getSpacing() == right.getSpacing()
                && left.getJitter() == right.getJitter()
                && left.getScatter() == right.getScatter();
    }

    private void ensureBitmap(int width, int height) {
        // The bitmap is reused only when it still exists and matches the view size; otherwise a
        // new ARGB_8888 bitmap is made and marked dirty.
        if (previewBitmap != null
                && !previewBitmap.isRecycled()
                && previewBitmap.getWidth() == width
                && previewBitmap.getHeight() == height) {
            return;
        }
        releaseBitmap();
        previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        dirty = true;
    }

    private void invalidatePreview() {
        dirty = true;
        // Sets dirty before scheduling the redraw, so onDraw re-renders instead of reusing stale
        // pixels.
        postInvalidateOnAnimation();
    }

    private void releaseBitmap() {
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }
        previewBitmap = null;
        // Marks dirty so any bitmap recreated later is rendered before it is shown.
        dirty = true;
    }

    private void releaseEngineHandle() {
        if (engineHandle != 0L) {
            NativeBrushEngine.nativeRelease(engineHandle);
            // Zeroing after release keeps a later call here or in setPreview from releasing the
            // same handle twice.
            engineHandle = 0L;
        }
    }
}
