// Stand-in for net.margaritov.preference.colorpicker.ColorPickerView (colour picker library, not served): an HSV
// picker with a saturation/value square, a hue bar on the right and an optional alpha bar below; touching a
// part picks the colour and reports it to the listener.
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    private static final int PANEL_NONE = 0;
    private static final int PANEL_SAT_VAL = 1;
    private static final int PANEL_HUE = 2;
    private static final int PANEL_ALPHA = 3;

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF satValRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF alphaRect = new RectF();
    private final float spacing;
    private final float barSize;
    private float hue = 0f;
    private float sat = 0f;
    private float val = 0f;
    private int alpha = 0xFF;
    private boolean alphaSliderVisible;
    private int touchedPanel = PANEL_NONE;
    private OnColorChangedListener listener;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        spacing = 10 * density;
        barSize = 30 * density;
        trackerPaint.setStyle(Paint.Style.STROKE);
        trackerPaint.setStrokeWidth(2 * density);
        trackerPaint.setColor(Color.WHITE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        layoutPanels();
        invalidate();
    }

    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
        alpha = Color.alpha(color);
        invalidate();
    }

    public int getColor() {
        return Color.HSVToColor(alpha, new float[]{hue, sat, val});
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutPanels();
    }

    private void layoutPanels() {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        if (right <= left || bottom <= top) {
            return;
        }
        float svBottom = alphaSliderVisible ? bottom - barSize - spacing : bottom;
        satValRect.set(left, top, right - barSize - spacing, svBottom);
        hueRect.set(right - barSize, top, right, svBottom);
        alphaRect.set(left, bottom - barSize, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (satValRect.isEmpty()) {
            return;
        }
        int pure = Color.HSVToColor(new float[]{hue, 1f, 1f});
        Shader valShader = new LinearGradient(satValRect.left, satValRect.top, satValRect.left, satValRect.bottom,
                Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader satShader = new LinearGradient(satValRect.left, satValRect.top, satValRect.right, satValRect.top,
                Color.WHITE, pure, Shader.TileMode.CLAMP);
        paint.setShader(new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(satValRect, paint);
        canvas.drawCircle(satValRect.left + sat * satValRect.width(),
                satValRect.top + (1f - val) * satValRect.height(), barSize / 4f, trackerPaint);

        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
        }
        paint.setShader(new LinearGradient(hueRect.left, hueRect.top, hueRect.left, hueRect.bottom, hues, null,
                Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        float hueY = hueRect.top + (1f - hue / 360f) * hueRect.height();
        canvas.drawRect(hueRect.left, hueY - 2, hueRect.right, hueY + 2, trackerPaint);

        if (alphaSliderVisible && !alphaRect.isEmpty()) {
            int opaque = Color.HSVToColor(new float[]{hue, sat, val});
            paint.setShader(new LinearGradient(alphaRect.left, alphaRect.top, alphaRect.right, alphaRect.top,
                    opaque, opaque & 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
            float alphaX = alphaRect.left + (1f - alpha / 255f) * alphaRect.width();
            canvas.drawRect(alphaX - 2, alphaRect.top, alphaX + 2, alphaRect.bottom, trackerPaint);
        }
        paint.setShader(null);
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (satValRect.contains(x, y)) {
                touchedPanel = PANEL_SAT_VAL;
            } else if (hueRect.contains(x, y)) {
                touchedPanel = PANEL_HUE;
            } else if (alphaSliderVisible && alphaRect.contains(x, y)) {
                touchedPanel = PANEL_ALPHA;
            } else {
                touchedPanel = PANEL_NONE;
                return super.onTouchEvent(event);
            }
        }
        if (touchedPanel == PANEL_NONE) {
            return super.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            if (touchedPanel == PANEL_SAT_VAL) {
                sat = clamp((x - satValRect.left) / satValRect.width(), 0f, 1f);
                val = 1f - clamp((y - satValRect.top) / satValRect.height(), 0f, 1f);
            } else if (touchedPanel == PANEL_HUE) {
                hue = 360f - clamp((y - hueRect.top) / hueRect.height(), 0f, 1f) * 360f;
                if (hue >= 360f) {
                    hue = 0f;
                }
            } else {
                alpha = Math.round(255 - clamp((x - alphaRect.left) / alphaRect.width(), 0f, 1f) * 255);
            }
            invalidate();
            if (listener != null) {
                listener.onColorChanged(getColor());
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchedPanel = PANEL_NONE;
        }
        return true;
    }
}
