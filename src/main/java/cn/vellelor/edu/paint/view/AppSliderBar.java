/*
 * A horizontal slider that draws a gradient track between two colors, with a filled circular
 * thumb. It reports the color under the thumb to an optional listener. Touch events set a 0–1
 * position ratio and request a redraw. onDraw turns that ratio into the thumb's x coordinate and,
 * through ArgbEvaluator, into the interpolated color. The color is reported on the first draw with
 * a nonzero size, and afterwards only when it changes. The gradient shader is cached until the
 * endpoint colors are replaced.
 */
package cn.vellelor.edu.paint.view;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import cn.vellelor.edu.paint.R;
import cn.welrara.baselib.utils.PixeUtils;

/*
 * 自定义滑动条view
 * */
public class AppSliderBar extends View {
    private int lineSize;
    private final Paint linePaint;
    private final Paint thumbPaint;
    /**
     * Read from the styleable attributes. It is -1 when that attribute is absent, and it sets both
     * the track's end insets and the thumb size.
     */
    private final int thumbRadius;
    /**
     * The thumb position along the track: 0 at the start color and 1 at the end color.
     */
    private float alphaRatio = 1.0f;
    private int startColor; // 透明色
    private int endColor; // 不透明色
    private LinearGradient gradient;
    private OnColorChangeListener colorChangeListener;
    private int currentColor;

    private final ArgbEvaluator argbEvaluator;
    /**
     * Ensures the listener gets the initial color once, even though currentColor already equals
     * endColor before any draw.
     */
    private boolean firstDraw = true;

    public interface OnColorChangeListener {
        void colorChanged(int color);
    }

    public AppSliderBar(Context context) {
        this(context, null);
    }

    public AppSliderBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppSliderBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attributes are read by index within R.styleable.AppSliderBar: 4 thumb radius, 1 line
        // size (default 5dp), 2 start color (default transparent black) and 0 end color (default
        // opaque black).
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AppSliderBar);
        thumbRadius = typedArray.getDimensionPixelSize(4, -1);
        lineSize = typedArray.getDimensionPixelSize(1, PixeUtils.dp2px(context, 5));
        startColor = typedArray.getColor(2, Color.parseColor("#00000000"));
        endColor = typedArray.getColor(0, Color.parseColor("#FF000000"));
        currentColor = endColor;
        typedArray.recycle();

        argbEvaluator = new ArgbEvaluator();

        // 初始化画线画笔
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(lineSize);

        // 初始化圆圈画笔
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setAntiAlias(true);
        thumbPaint.setStyle(Paint.Style.STROKE);
    }


    /**
     * Dropping the cached gradient makes the next onDraw rebuild it with the new colors. No redraw
     * is requested here.
     */
    public void setGradientColors(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        gradient = null;
    }

    public int getCurrColor() {
        return currentColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        if (width > 0 && height > 0) {
            int lineHeight = height / 2;

            if (gradient == null) {
                gradient = new LinearGradient(thumbRadius, lineHeight, getWidth() - thumbRadius, lineHeight,
                        startColor, endColor, Shader.TileMode.CLAMP);
            }

            // The center moves between the two insets. With width 200, radius 10 and ratio 0.5, it
            // is 10 + 180 × 0.5 = 100.
            float thumbCenterX = thumbRadius + (getWidth() - thumbRadius * 2) * alphaRatio;

            // 绘制渐变线
            linePaint.setShader(gradient);
            linePaint.setStrokeWidth(lineSize);
            canvas.drawLine(thumbRadius, lineHeight, getWidth() - thumbRadius, lineHeight, linePaint);

            // 根据滑动位置计算颜色
            int calculatedColor = (int) argbEvaluator.evaluate(alphaRatio, startColor, endColor);

            if (firstDraw) {
                if (colorChangeListener != null) {
                    colorChangeListener.colorChanged(calculatedColor);
                }
                firstDraw = false;
            } else if (colorChangeListener != null && currentColor != calculatedColor) {
                colorChangeListener.colorChanged(calculatedColor);
            }

            currentColor = calculatedColor;

            // 绘制滑动按钮
            thumbPaint.setColor(calculatedColor);
            thumbPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(thumbCenterX, lineHeight, thumbRadius, thumbPaint);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Touches within one radius of either edge leave the ratio unchanged. With width
                // 200 and radius 10, x = 55 gives (55 − 10) / 180 = 0.25.
                if (event.getX() >= thumbRadius && event.getX() <= (getWidth() - thumbRadius)) {
                    alphaRatio = (event.getX() - thumbRadius) / (getWidth() - thumbRadius * 2);
                }
                break;
        }

        // A redraw is requested for every event. Returning true keeps this view receiving the rest
        // of the gesture's MOVE events.
        invalidate();
        return true;
    }


    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * Neither this nor setLineSize requests a redraw; the new value shows on the next onDraw.
     */
    public void setAlphaRation(float alphaRation) {
        this.alphaRatio = alphaRation;
    }

    public void setLineSize(int lineSize) {
        this.lineSize = lineSize;
    }

    public void setOnColorChangeListener(OnColorChangeListener colorChangeListener) {
        this.colorChangeListener = colorChangeListener;
    }


}
