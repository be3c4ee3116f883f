// Stand-in for com.yalantis.ucrop.view.TransformImageView (uCrop, not served): an ImageView showing a bitmap
// through a matrix that can be moved, scaled and rotated.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * setImageUri decodes the image on the calling thread, unlike uCrop, which decodes in the
 * background. The bitmap is then fitted and centred in the view, and later moves, scales and
 * rotations build on currentMatrix.
 */
public class TransformImageView extends ImageView {
    /**
     * This cap is fixed here, whereas uCrop works out the largest bitmap size for the device. The
     * image is halved until its long side fits: 10000 px takes sampleSize 4, giving 2500 px.
     */
    private static final int MAX_BITMAP_SIZE = 4096;

    public interface TransformImageListener {
        void onLoadComplete();

        void onLoadFailure(Exception e);

        void onRotate(float currentAngle);

        void onScale(float currentScale);
    }

    protected final Matrix currentMatrix = new Matrix();
    protected TransformImageListener transformListener;
    protected Bitmap bitmap;
    protected int sampleSize = 1;
    protected Uri outputUri;
    private boolean imageLaidOut;

    public TransformImageView(Context context) {
        this(context, null);
    }

    public TransformImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransformImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    public void setTransformImageListener(TransformImageListener listener) {
        transformListener = listener;
    }

    public void setImageUri(Uri imageUri, Uri outputUri) throws Exception {
        this.outputUri = outputUri;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContext().getContentResolver().openInputStream(imageUri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            sampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_BITMAP_SIZE) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap decoded;
            try (InputStream in = getContext().getContentResolver().openInputStream(imageUri)) {
                decoded = BitmapFactory.decodeStream(in, null, options);
            }
            if (decoded == null) {
                throw new IOException("cannot decode " + imageUri);
            }
            bitmap = decoded;
            imageLaidOut = false;
            setImageBitmap(decoded);
            if (getWidth() > 0 && getHeight() > 0) {
                layoutImage();
            } else {
                requestLayout();
            }
        } catch (Exception e) {
            if (transformListener != null) {
                transformListener.onLoadFailure(e);
            }
            throw e;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (bitmap != null && !imageLaidOut && getWidth() > 0 && getHeight() > 0) {
            layoutImage();
        }
    }

    private void layoutImage() {
        imageLaidOut = true;
        onImageLaidOut();
        if (transformListener != null) {
            transformListener.onLoadComplete();
        }
    }

    protected void onImageLaidOut() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        currentMatrix.reset();
        currentMatrix.postScale(scale, scale);
        currentMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f,
                (getHeight() - bitmap.getHeight() * scale) / 2f);
        applyMatrix();
    }

    protected void applyMatrix() {
        setImageMatrix(currentMatrix);
    }

    public float getCurrentScale() {
        float[] v = new float[9];
        currentMatrix.getValues(v);
        return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
    }

    public float getCurrentAngle() {
        float[] v = new float[9];
        currentMatrix.getValues(v);
        return (float) -Math.toDegrees(Math.atan2(v[Matrix.MSKEW_X], v[Matrix.MSCALE_X]));
    }

    public void postTranslate(float dx, float dy) {
        currentMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    public void postScale(float factor, float px, float py) {
        currentMatrix.postScale(factor, factor, px, py);
        applyMatrix();
        if (transformListener != null) {
            transformListener.onScale(getCurrentScale());
        }
    }

    public void postRotate(float degrees, float px, float py) {
        currentMatrix.postRotate(degrees, px, py);
        applyMatrix();
        if (transformListener != null) {
            transformListener.onRotate(getCurrentAngle());
        }
    }
}
