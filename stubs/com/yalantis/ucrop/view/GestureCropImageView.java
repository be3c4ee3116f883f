// Stand-in for com.yalantis.ucrop.view.GestureCropImageView (uCrop, not served): moves (one finger), scales
// (pinch) and rotates (two fingers) the image under the crop frame, and cropAndSaveImage writes the part of the
// image inside the frame, at image resolution capped by the max result size, to the output Uri.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.yalantis.ucrop.callback.BitmapCropCallback;

import java.io.OutputStream;

/**
 * In this stub the class extends TransformImageView directly, unlike uCrop, where CropImageView
 * sits between them; one finger moves the image, two fingers scale and rotate it about their
 * midpoint, and there is no double-tap zoom as in uCrop.
 */
public class GestureCropImageView extends TransformImageView {
    private final RectF cropRect = new RectF();
    private float targetAspectRatio;
    private int maxResultImageSizeX;
    private int maxResultImageSizeY;
    private boolean scaleEnabled = true;
    private boolean rotateEnabled = true;
    private OverlayView overlayView;
    private float lastX;
    private float lastY;
    private float lastSpan;
    private float lastAngle;
    private int lastPointers;

    public GestureCropImageView(Context context) {
        super(context);
    }

    public GestureCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GestureCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    void setOverlayView(OverlayView overlay) {
        overlayView = overlay;
    }

    void setCropRect(RectF rect) {
        cropRect.set(rect);
        setImageToWrapCropBounds();
    }

    public void setTargetAspectRatio(float ratio) {
        targetAspectRatio = ratio;
        if (overlayView != null) {
            overlayView.setTargetAspectRatio(ratio);
        }
    }

    public void setMaxResultImageSizeX(int size) {
        maxResultImageSizeX = size;
    }

    public void setMaxResultImageSizeY(int size) {
        maxResultImageSizeY = size;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setRotateEnabled(boolean enabled) {
        rotateEnabled = enabled;
    }

    @Override
    protected void onImageLaidOut() {
        super.onImageLaidOut();
        setImageToWrapCropBounds();
    }

    public void setImageToWrapCropBounds() {
        if (bitmap == null || cropRect.isEmpty()) {
            return;
        }
        Matrix inverse = new Matrix();
        if (!currentMatrix.invert(inverse)) {
            return;
        }
        RectF inImage = new RectF(cropRect);
        inverse.mapRect(inImage);
        float need = Math.max(inImage.width() / bitmap.getWidth(), inImage.height() / bitmap.getHeight());
        if (need > 1f) {
            postScale(need, cropRect.centerX(), cropRect.centerY());
            currentMatrix.invert(inverse);
            inImage.set(cropRect);
            inverse.mapRect(inImage);
        }
        float dx = 0;
        float dy = 0;
        if (inImage.left < 0) {
            dx = inImage.left;
        } else if (inImage.right > bitmap.getWidth()) {
            dx = inImage.right - bitmap.getWidth();
        }
        if (inImage.top < 0) {
            dy = inImage.top;
        } else if (inImage.bottom > bitmap.getHeight()) {
            dy = inImage.bottom - bitmap.getHeight();
        }
        if (dx != 0 || dy != 0) {
            float[] d = {dx, dy};
            currentMatrix.mapVectors(d);
            postTranslate(d[0], d[1]);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        int pointers = event.getPointerCount();
        float x = event.getX(0);
        float y = event.getY(0);
        float span = 0;
        float angle = 0;
        if (pointers >= 2) {
            x = (event.getX(0) + event.getX(1)) / 2f;
            y = (event.getY(0) + event.getY(1)) / 2f;
            span = (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
            angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && pointers == lastPointers) {
            postTranslate(x - lastX, y - lastY);
            if (pointers >= 2 && lastSpan > 0) {
                if (scaleEnabled) {
                    postScale(span / lastSpan, x, y);
                }
                if (rotateEnabled) {
                    postRotate(angle - lastAngle, x, y);
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Here the image snaps back over the crop frame at once when the finger lifts, unlike
            // uCrop, which animates this by default.
            setImageToWrapCropBounds();
        }
        lastX = x;
        lastY = y;
        lastSpan = span;
        lastAngle = angle;
        lastPointers = action == MotionEvent.ACTION_POINTER_UP ? pointers - 1 : pointers;
        return true;
    }

    /**
     * The crop is drawn and written on the calling thread and the callback runs before this
     * returns, unlike uCrop, which crops in a background task.
     */
    public void cropAndSaveImage(Bitmap.CompressFormat format, int quality, BitmapCropCallback callback) {
        try {
            if (bitmap == null) {
                throw new IllegalStateException("No image loaded");
            }
            if (outputUri == null) {
                throw new IllegalStateException("No output Uri");
            }
            RectF frame = cropRect.isEmpty() ? new RectF(0, 0, getWidth(), getHeight()) : new RectF(cropRect);
            float scale = getCurrentScale();
            int outWidth = Math.max(1, Math.round(frame.width() / scale));
            int outHeight = Math.max(1, Math.round(frame.height() / scale));
            float limit = 1f;
            if (maxResultImageSizeX > 0 && outWidth > maxResultImageSizeX) {
                limit = Math.min(limit, maxResultImageSizeX / (float) outWidth);
            }
            if (maxResultImageSizeY > 0 && outHeight > maxResultImageSizeY) {
                limit = Math.min(limit, maxResultImageSizeY / (float) outHeight);
            }
            outWidth = Math.max(1, Math.round(outWidth * limit));
            outHeight = Math.max(1, Math.round(outHeight * limit));
            Bitmap result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.scale(outWidth / frame.width(), outHeight / frame.height());
            canvas.translate(-frame.left, -frame.top);
            canvas.concat(currentMatrix);
            canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
            try (OutputStream out = getContext().getContentResolver().openOutputStream(outputUri)) {
                if (out == null || !result.compress(format, quality, out)) {
                    throw new IllegalStateException("Cannot write " + outputUri);
                }
            }
            Matrix inverse = new Matrix();
            currentMatrix.invert(inverse);
            float[] origin = {frame.left, frame.top};
            inverse.mapPoints(origin);
            int offsetX = Math.max(0, Math.round(origin[0] * sampleSize));
            int offsetY = Math.max(0, Math.round(origin[1] * sampleSize));
            result.recycle();
            callback.onBitmapCropped(outputUri, offsetX, offsetY, outWidth, outHeight);
        } catch (Exception e) {
            callback.onCropFailure(e);
        }
    }
}
