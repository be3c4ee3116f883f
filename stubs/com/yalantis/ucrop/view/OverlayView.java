// Stand-in for com.yalantis.ucrop.view.OverlayView (uCrop, not served): the crop frame over the image, at the
// target aspect ratio, centred inside the padding; dims outside it, draws frame and grid, and in freestyle mode
// its corners can be dragged.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lays the crop frame out at the target aspect ratio, centred within the padding, and dims the
 * rest, with an oval cutout when circleDimmedLayer is set. Each frame change goes straight to the
 * linked GestureCropImageView, where uCrop reports it through a listener.
 */
public class OverlayView extends View {
    private static final float CORNER_TOUCH = 48f;
    private static final float MIN_FRAME = 64f;

    private final RectF cropViewRect = new RectF();
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float targetAspectRatio;
    private boolean circleDimmedLayer;
    private boolean showCropGrid = true;
    private boolean showCropFrame = true;
    private boolean freestyleCropEnabled;
    private GestureCropImageView cropImageView;
    private int draggedCorner = -1;

    public OverlayView(Context context) {
        this(context, null);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dimPaint.setColor(Color.parseColor("#8C000000"));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3f);
        framePaint.setColor(Color.WHITE);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f);
        gridPaint.setColor(Color.parseColor("#80FFFFFF"));
    }

    void setCropImageView(GestureCropImageView view) {
        cropImageView = view;
    }

    public void setCircleDimmedLayer(boolean circle) {
        circleDimmedLayer = circle;
        invalidate();
    }

    public void setShowCropGrid(boolean show) {
        showCropGrid = show;
        invalidate();
    }

    public void setShowCropFrame(boolean show) {
        showCropFrame = show;
        invalidate();
    }

    public void setFreestyleCropEnabled(boolean enabled) {
        freestyleCropEnabled = enabled;
    }

    void setTargetAspectRatio(float ratio) {
        targetAspectRatio = ratio;
        layoutFrame();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutFrame();
    }

    private void layoutFrame() {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float frameW = width;
        float frameH = height;
        if (targetAspectRatio > 0) {
            if (width / height > targetAspectRatio) {
                frameW = height * targetAspectRatio;
            } else {
                frameH = width / targetAspectRatio;
            }
        }
        cropViewRect.set(left + (width - frameW) / 2f, top + (height - frameH) / 2f,
                left + (width + frameW) / 2f, top + (height + frameH) / 2f);
        frameChanged();
    }

    private void frameChanged() {
        if (cropImageView != null) {
            cropImageView.setCropRect(cropViewRect);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropViewRect.isEmpty()) {
            return;
        }
        Path hole = new Path();
        if (circleDimmedLayer) {
            hole.addOval(cropViewRect, Path.Direction.CW);
        } else {
            hole.addRect(cropViewRect, Path.Direction.CW);
        }
        Path dim = new Path();
        dim.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        dim.op(hole, Path.Op.DIFFERENCE);
        canvas.drawPath(dim, dimPaint);
        if (showCropGrid) {
            for (int i = 1; i < 3; i++) {
                float x = cropViewRect.left + cropViewRect.width() * i / 3f;
                float y = cropViewRect.top + cropViewRect.height() * i / 3f;
                canvas.drawLine(x, cropViewRect.top, x, cropViewRect.bottom, gridPaint);
                canvas.drawLine(cropViewRect.left, y, cropViewRect.right, y, gridPaint);
            }
        }
        if (showCropFrame) {
            canvas.drawRect(cropViewRect, framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!freestyleCropEnabled || cropViewRect.isEmpty()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedCorner = -1;
                float[][] corners = {{cropViewRect.left, cropViewRect.top}, {cropViewRect.right, cropViewRect.top},
                        {cropViewRect.right, cropViewRect.bottom}, {cropViewRect.left, cropViewRect.bottom}};
                for (int i = 0; i < 4; i++) {
                    if (Math.hypot(corners[i][0] - x, corners[i][1] - y) <= CORNER_TOUCH) {
                        draggedCorner = i;
                    }
                }
                // In this stub only the four corners can be dragged. A touch inside the frame away
                // from the corners is not taken, unlike uCrop's freestyle mode, which moves the
                // whole frame.
                return draggedCorner >= 0;
            case MotionEvent.ACTION_MOVE:
                if (draggedCorner < 0) {
                    return false;
                }
                float minX = getPaddingLeft();
                float minY = getPaddingTop();
                float maxX = getWidth() - getPaddingRight();
                float maxY = getHeight() - getPaddingBottom();
                x = Math.max(minX, Math.min(maxX, x));
                y = Math.max(minY, Math.min(maxY, y));
                if (draggedCorner == 0 || draggedCorner == 3) {
                    cropViewRect.left = Math.min(x, cropViewRect.right - MIN_FRAME);
                } else {
                    cropViewRect.right = Math.max(x, cropViewRect.left + MIN_FRAME);
                }
                if (draggedCorner == 0 || draggedCorner == 1) {
                    cropViewRect.top = Math.min(y, cropViewRect.bottom - MIN_FRAME);
                } else {
                    cropViewRect.bottom = Math.max(y, cropViewRect.top + MIN_FRAME);
                }
                frameChanged();
                return true;
            default:
                boolean handled = draggedCorner >= 0;
                draggedCorner = -1;
                return handled;
        }
    }
}
