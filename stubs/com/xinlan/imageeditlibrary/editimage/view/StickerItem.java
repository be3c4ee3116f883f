// Stand-in for com.xinlan.imageeditlibrary.editimage.view.StickerItem (image-edit library, not served): one
// sticker, a bitmap placed on the canvas through a matrix. The app reads the fields under the library's short
// names: a = bitmap, h = matrix, j = whether the help frame (selection) is drawn.
package com.xinlan.imageeditlibrary.editimage.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

public class StickerItem {
    static final float HANDLE_RADIUS = 24f;
    private static final float MIN_SIZE = 16f;

    public Bitmap a;
    public Matrix h = new Matrix();
    public boolean j;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    StickerItem(Bitmap bitmap, float centerX, float centerY, float maxWidth, float maxHeight) {
        a = bitmap;
        float scale = 1f;
        if (maxWidth > 0 && maxHeight > 0) {
            scale = Math.min(1f, Math.min(maxWidth / 2f / bitmap.getWidth(), maxHeight / 2f / bitmap.getHeight()));
        }
        h.postScale(scale, scale);
        h.postTranslate(centerX - bitmap.getWidth() * scale / 2f, centerY - bitmap.getHeight() * scale / 2f);
        j = true;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2f);
        framePaint.setColor(Color.WHITE);
        handlePaint.setColor(Color.parseColor("#FF3F8EFC"));
    }

    private float[] corners() {
        float[] pts = {0, 0, a.getWidth(), 0, a.getWidth(), a.getHeight(), 0, a.getHeight()};
        h.mapPoints(pts);
        return pts;
    }

    PointF center() {
        float[] c = {a.getWidth() / 2f, a.getHeight() / 2f};
        h.mapPoints(c);
        return new PointF(c[0], c[1]);
    }

    PointF deleteHandle() {
        float[] pts = corners();
        return new PointF(pts[0], pts[1]);
    }

    PointF rotateHandle() {
        float[] pts = corners();
        return new PointF(pts[4], pts[5]);
    }

    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!h.invert(inverse)) {
            return false;
        }
        float[] p = {x, y};
        inverse.mapPoints(p);
        return p[0] >= 0 && p[1] >= 0 && p[0] <= a.getWidth() && p[1] <= a.getHeight();
    }

    void move(float dx, float dy) {
        h.postTranslate(dx, dy);
    }

    void scaleAndRotate(float fromX, float fromY, float toX, float toY) {
        PointF c = center();
        float d0 = (float) Math.hypot(fromX - c.x, fromY - c.y);
        float d1 = (float) Math.hypot(toX - c.x, toY - c.y);
        if (d0 < 1f || d1 < 1f) {
            return;
        }
        float scale = d1 / d0;
        float[] pts = corners();
        float width = (float) Math.hypot(pts[2] - pts[0], pts[3] - pts[1]);
        if (width * scale < MIN_SIZE) {
            scale = MIN_SIZE / width;
        }
        double a0 = Math.atan2(fromY - c.y, fromX - c.x);
        double a1 = Math.atan2(toY - c.y, toX - c.x);
        h.postScale(scale, scale, c.x, c.y);
        h.postRotate((float) Math.toDegrees(a1 - a0), c.x, c.y);
    }

    void draw(Canvas canvas) {
        canvas.drawBitmap(a, h, null);
        if (j) {
            float[] pts = corners();
            for (int i = 0; i < 4; i++) {
                int n = (i + 1) % 4;
                canvas.drawLine(pts[i * 2], pts[i * 2 + 1], pts[n * 2], pts[n * 2 + 1], framePaint);
            }
            canvas.drawCircle(pts[0], pts[1], HANDLE_RADIUS, handlePaint);
            canvas.drawCircle(pts[4], pts[5], HANDLE_RADIUS, handlePaint);
        }
    }

}
