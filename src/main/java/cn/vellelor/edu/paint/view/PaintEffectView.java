/*
 * Draws one horizontal round-capped line across the middle of the view. Its thickness comes from
 * setDrawHeight, kept at least 1 and at most the view height.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Preview of the brush size: a round-capped line as thick as the chosen size.
 */
public class PaintEffectView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int drawHeight = 1;

    public PaintEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setDrawHeight(int drawHeight) {
        this.drawHeight = Math.max(1, drawHeight);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With round caps the stroke extends half its width past each end, so both endpoints are
        // inset by half. For example, drawHeight 20 in a view 50 high draws from paddingLeft+10 to
        // width-paddingRight-10, so the caps just meet the padding. When drawHeight is larger than
        // the height, both the width and the inset use the height instead.
        float half = Math.min(drawHeight, getHeight()) / 2f;
        paint.setStrokeWidth(Math.min(drawHeight, getHeight()));
        float y = getHeight() / 2f;
        canvas.drawLine(getPaddingLeft() + half, y, getWidth() - getPaddingRight() - half, y, paint);
    }
}
