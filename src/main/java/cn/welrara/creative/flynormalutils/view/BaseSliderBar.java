/*
 * Custom view that draws a track, a filled part and a round thumb for an int value and updates it
 * from touch. setValue clamps and redraws without notifying; touches map x to a value, redraw, and
 * notify the listener only when the value changes. The thumb radius is half the view height, which
 * also insets the track at both ends.
 */
package cn.welrara.creative.flynormalutils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal slider from android:min (default 0) to android:max (default 100).
 */
public class BaseSliderBar extends View {

    public interface OnValueChangeListener {
        void onValueChange(int value);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int min = 0;
    private int max = 100;
    private int value;
    private OnValueChangeListener valueChangeListener;

    public BaseSliderBar(Context context) {
        this(context, null);
    }

    public BaseSliderBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseSliderBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max, android.R.attr.min});
            // Index 0 is max and 1 is min, following the attribute array; missing ones keep 100
            // and 0.
            max = a.getInt(0, max);
            min = a.getInt(1, min);
            a.recycle();
        }
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setColor(Color.DKGRAY);
        thumbPaint.setColor(Color.DKGRAY);
    }

    public void setValueChangeListener(OnValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    public void setValue(int value) {
        // Clamped into min..max; e.g. with 0..100, 150 becomes 100 and -5 becomes 0.
        this.value = Math.max(min, Math.min(max, value));
        invalidate();
    }

    private float thumbRadius() {
        // The thumb spans the full height, so the track is inset by this much at each end to keep
        // the thumb inside.
        return getHeight() / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = thumbRadius();
        float left = radius;
        float right = getWidth() - radius;
        float cy = getHeight() / 2f;
        // Track thickness is a quarter of the height, at least 2 px.
        float trackHalf = Math.max(1f, getHeight() / 8f);
        // Linear map; e.g. width 220 and height 20 give left 10 and right 210, and value 25 of
        // 0..100 puts x at 60. When max is not above min the thumb rests at the left.
        float x = max > min ? left + (right - left) * (value - min) / (float) (max - min) : left;
        canvas.drawRect(left, cy - trackHalf, right, cy + trackHalf, trackPaint);
        canvas.drawRect(left, cy - trackHalf, x, cy + trackHalf, progressPaint);
        // Drawn at 80% of the radius so it sits inside the view's height.
        canvas.drawCircle(x, cy, radius * 0.8f, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float radius = thumbRadius();
                float width = getWidth() - 2 * radius;
                // Inverse of the onDraw mapping; e.g. in the same 220-wide view a touch at x 110
                // gives fraction 0.5 and value 50. Zero track width gives fraction 0.
                float fraction = width > 0 ? (event.getX() - radius) / width : 0;
                // Clamping pins drags past either end at min or max.
                fraction = Math.max(0f, Math.min(1f, fraction));
                int newValue = Math.round(min + fraction * (max - min));
                // Moves that land on the same value neither redraw nor notify.
                if (newValue != value) {
                    value = newValue;
                    invalidate();
                    if (valueChangeListener != null) {
                        valueChangeListener.onValueChange(value);
                    }
                }
                // Consuming DOWN is needed to receive the MOVE and UP events that follow.
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
