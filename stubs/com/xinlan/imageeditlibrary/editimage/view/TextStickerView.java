// Stand-in for com.xinlan.imageeditlibrary.editimage.view.TextStickerView (image-edit library, not served): draws
// a (multi-line) text at a position, which is dragged to move it and scaled/rotated with the bottom-right handle
// of its help box; colour, font, style (1 normal, 2 bold, 3 italic, 4 bold italic), decoration (2 strike-through,
// 3 underline) and a linear gradient (angle types 0-7 as in the app's gradient editor) apply to the text.
// The app calls the library's short names, which differ between its screens for the same operation:
// a()/c() clear the text, h()/l() reset position, scale and rotation, b() drops the overlay, d() drops the
// gradient, i/m(fontType, fontName, fontPath) set the font (type 5 = font file), j/n(text, x, y) set the text
// centred at (x, y), o(startColor, endColor, angleType) sets the gradient.
package com.xinlan.imageeditlibrary.editimage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

/**
 * Draws a possibly multi-line text centred at a point, moved by dragging inside its box and scaled
 * and rotated together by the handle at the box's bottom-right corner; font, style, decoration and
 * gradient setters only change the paint and take effect on the next draw.
 */
public class TextStickerView extends View {
    private static final float HANDLE_RADIUS = 24f;
    private static final float PADDING = 16f;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private float centerX = Float.NaN;
    private float centerY = Float.NaN;
    private float scale = 1f;
    private float rotation;
    private boolean showHelpBox = true;
    private Bitmap overlayBitmap;
    private Typeface baseTypeface = Typeface.DEFAULT;
    private int fontStyle = Typeface.NORMAL;
    private boolean gradient;
    private int gradientStart;
    private int gradientEnd;
    private int gradientAngle;
    private boolean moving;
    private boolean rotating;
    private float lastX;
    private float lastY;

    public TextStickerView(Context context) {
        super(context);
        init();
    }

    public TextStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextStickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(64f);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(2f);
        boxPaint.setColor(Color.GRAY);
        handlePaint.setColor(Color.parseColor("#FF3F8EFC"));
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    public void j(String text, int x, int y) {
        centerX = x;
        centerY = y;
        setText(text);
    }

    public void n(String text, int x, int y) {
        j(text, x, y);
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void i(int fontType, String fontName, String fontPath) {
        Typeface typeface = Typeface.DEFAULT;
        if (fontType == 5 && !TextUtils.isEmpty(fontPath) && new File(fontPath).exists()) {
            try {
                typeface = Typeface.createFromFile(fontPath);
            } catch (RuntimeException e) {
                typeface = Typeface.DEFAULT;
            }
        }
        baseTypeface = typeface;
        applyTypeface();
    }

    public void m(int fontType, String fontName, String fontPath) {
        i(fontType, fontName, fontPath);
    }

    public void setFontStyle(int style) {
        switch (style) {
            case 2:
                fontStyle = Typeface.BOLD;
                break;
            case 3:
                fontStyle = Typeface.ITALIC;
                break;
            case 4:
                fontStyle = Typeface.BOLD_ITALIC;
                break;
            default:
                fontStyle = Typeface.NORMAL;
                break;
        }
        applyTypeface();
    }

    private void applyTypeface() {
        textPaint.setTypeface(Typeface.create(baseTypeface, fontStyle));
        invalidate();
    }

    public void setFontDecoratorType(int type) {
        textPaint.setUnderlineText(type == 3);
        textPaint.setStrikeThruText(type == 2);
        invalidate();
    }

    public void o(int startColor, int endColor, int angleType) {
        gradient = true;
        gradientStart = startColor;
        gradientEnd = endColor;
        gradientAngle = angleType;
        invalidate();
    }

    public void d() {
        gradient = false;
        textPaint.setShader(null);
        invalidate();
    }

    public void setShowHelpBox(boolean show) {
        showHelpBox = show;
        invalidate();
    }

    public void setOverlayBitmap(Bitmap bitmap) {
        overlayBitmap = bitmap;
        invalidate();
    }

    public void b() {
        overlayBitmap = null;
        invalidate();
    }

    public void a() {
        text = "";
        invalidate();
    }

    public void c() {
        a();
    }

    public void h() {
        centerX = Float.NaN;
        centerY = Float.NaN;
        scale = 1f;
        rotation = 0f;
        showHelpBox = true;
        invalidate();
    }

    public void l() {
        h();
    }

    private float cx() {
        return Float.isNaN(centerX) ? getWidth() / 2f : centerX;
    }

    private float cy() {
        return Float.isNaN(centerY) ? getHeight() / 2f : centerY;
    }

    private RectF textBounds() {
        String[] lines = text.split("\n", -1);
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, textPaint.measureText(line));
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        float height = lineHeight * lines.length;
        return new RectF(-width / 2 - PADDING, -height / 2 - PADDING, width / 2 + PADDING, height / 2 + PADDING);
    }

    private void updateShader(RectF box) {
        if (!gradient) {
            return;
        }
        float l = box.left;
        float t = box.top;
        float r = box.right;
        float b = box.bottom;
        float[][] ends = {
                {l, 0, r, 0}, {l, t, r, b}, {0, t, 0, b}, {r, t, l, b},
                {r, 0, l, 0}, {l, b, r, t}, {0, b, 0, t}, {r, b, l, t}};
        float[] e = ends[Math.max(0, Math.min(7, gradientAngle))];
        textPaint.setShader(new LinearGradient(e[0], e[1], e[2], e[3], gradientStart, gradientEnd,
                Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showHelpBox && overlayBitmap != null && !overlayBitmap.isRecycled()) {
            canvas.drawBitmap(overlayBitmap, 0, 0, null);
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }
        RectF box = textBounds();
        updateShader(box);
        canvas.save();
        canvas.translate(cx(), cy());
        canvas.rotate(rotation);
        canvas.scale(scale, scale);
        String[] lines = text.split("\n", -1);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        float y = box.top + PADDING - fm.ascent;
        Paint.Align align = textPaint.getTextAlign();
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (String line : lines) {
            canvas.drawText(line, 0, y, textPaint);
            y += lineHeight;
        }
        textPaint.setTextAlign(align);
        if (showHelpBox) {
            canvas.drawRect(box, boxPaint);
            canvas.drawCircle(box.right, box.bottom, HANDLE_RADIUS / scale, handlePaint);
        }
        canvas.restore();
    }

    private float[] toLocal(float x, float y) {
        double angle = Math.toRadians(-rotation);
        float dx = x - cx();
        float dy = y - cy();
        float lx = (float) (dx * Math.cos(angle) - dy * Math.sin(angle)) / scale;
        float ly = (float) (dx * Math.sin(angle) + dy * Math.cos(angle)) / scale;
        return new float[]{lx, ly};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (TextUtils.isEmpty(text)) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF box = textBounds();
                float[] local = toLocal(x, y);
                rotating = Math.hypot(local[0] - box.right, local[1] - box.bottom) * scale <= HANDLE_RADIUS * 1.5f;
                moving = !rotating && box.contains(local[0], local[1]);
                lastX = x;
                lastY = y;
                return rotating || moving || super.onTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                if (moving) {
                    centerX = cx() + x - lastX;
                    centerY = cy() + y - lastY;
                } else if (rotating) {
                    float cx = cx();
                    float cy = cy();
                    float d0 = (float) Math.hypot(lastX - cx, lastY - cy);
                    float d1 = (float) Math.hypot(x - cx, y - cy);
                    if (d0 > 1f && d1 > 1f) {
                        scale = Math.max(0.1f, scale * d1 / d0);
                        rotation += (float) Math.toDegrees(Math.atan2(y - cy, x - cx) - Math.atan2(lastY - cy, lastX - cx));
                    }
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            default:
                moving = false;
                rotating = false;
                return true;
        }
    }
}
