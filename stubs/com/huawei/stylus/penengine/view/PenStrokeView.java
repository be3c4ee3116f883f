// Helper of the Huawei stylus pen-engine stand-ins (not an SDK class): a plain view that keeps the strokes
// drawn on it (pen and eraser), with undo/redo, a background and thumbnails.
package com.huawei.stylus.penengine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class PenStrokeView extends View {
    private static final class Stroke {
        final Path path = new Path();
        final Paint paint;
        final RectF bounds = new RectF();

        Stroke(Paint paint) {
            this.paint = paint;
        }
    }

    private final List<Stroke> strokes = new ArrayList<>();
    private final List<Stroke> undone = new ArrayList<>();
    private Stroke current;
    private float lastX;
    private float lastY;
    private int backgroundColor = Color.TRANSPARENT;
    private Bitmap backgroundBitmap;

    public PenStrokeView(Context context) {
        super(context);
    }

    public PenStrokeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PenStrokeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected abstract boolean acceptsInput(MotionEvent event);

    protected abstract boolean isErasing(MotionEvent event);

    protected abstract int strokeColor();

    protected abstract float strokeWidth(boolean eraser);

    protected void onPoint(MotionEvent event) {
    }

    protected void onStepChanged(int steps) {
    }

    public void setBackground(int color) {
        backgroundColor = color;
        invalidate();
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!acceptsInput(event)) {
            return false;
        }
        onPoint(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                boolean eraser = isErasing(event);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeWidth(strokeWidth(eraser));
                if (eraser) {
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                } else {
                    paint.setColor(strokeColor());
                }
                current = new Stroke(paint);
                current.path.moveTo(x, y);
                current.path.lineTo(x, y);
                current.bounds.set(x, y, x, y);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    current.bounds.union(x, y);
                    lastX = x;
                    lastY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    current.path.lineTo(x, y);
                    current.bounds.union(x, y);
                    float half = current.paint.getStrokeWidth() / 2;
                    current.bounds.inset(-half, -half);
                    strokes.add(current);
                    undone.clear();
                    current = null;
                    invalidate();
                    onStepChanged(strokes.size());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                current = null;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        render(canvas, getWidth(), getHeight(), null);
    }

    private void render(Canvas canvas, int width, int height, RectF area) {
        if (width <= 0 || height <= 0) {
            return;
        }
        canvas.save();
        if (area != null) {
            canvas.scale(width / area.width(), height / area.height());
            canvas.translate(-area.left, -area.top);
        } else if (getWidth() > 0 && getHeight() > 0) {
            canvas.scale(width / (float) getWidth(), height / (float) getHeight());
        }
        canvas.drawColor(backgroundColor);
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            canvas.drawBitmap(backgroundBitmap, null, new RectF(0, 0, getWidth(), getHeight()), null);
        }
        int layerW = Math.max(1, getWidth());
        int layerH = Math.max(1, getHeight());
        Bitmap layer = Bitmap.createBitmap(layerW, layerH, Bitmap.Config.ARGB_8888);
        Canvas layerCanvas = new Canvas(layer);
        for (Stroke stroke : strokes) {
            layerCanvas.drawPath(stroke.path, stroke.paint);
        }
        if (current != null) {
            layerCanvas.drawPath(current.path, current.paint);
        }
        canvas.drawBitmap(layer, 0, 0, null);
        layer.recycle();
        canvas.restore();
    }

    public void getThumbnail(Bitmap bitmap) {
        render(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight(), null);
    }

    public void getThumbnail(Bitmap bitmap, RectF area) {
        if (area == null || area.width() <= 0 || area.height() <= 0) {
            getThumbnail(bitmap);
            return;
        }
        render(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight(), area);
    }

    public Rect getContentRange() {
        RectF bounds = null;
        for (Stroke stroke : strokes) {
            if (stroke.paint.getXfermode() != null) {
                continue;
            }
            if (bounds == null) {
                bounds = new RectF(stroke.bounds);
            } else {
                bounds.union(stroke.bounds);
            }
        }
        Rect range = new Rect();
        if (bounds != null) {
            bounds.roundOut(range);
            range.intersect(0, 0, Math.max(range.right, getWidth()), Math.max(range.bottom, getHeight()));
            if (range.left < 0) {
                range.left = 0;
            }
            if (range.top < 0) {
                range.top = 0;
            }
        }
        return range;
    }

    public boolean canUndo() {
        return !strokes.isEmpty();
    }

    public boolean canRedo() {
        return !undone.isEmpty();
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            undone.add(strokes.remove(strokes.size() - 1));
            invalidate();
            onStepChanged(strokes.size());
        }
    }

    public void redo() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            invalidate();
            onStepChanged(strokes.size());
        }
    }

    public void clear() {
        strokes.clear();
        undone.clear();
        current = null;
        invalidate();
        onStepChanged(0);
    }
}
