package cn.vellelor.edu.paint.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroller around the canvas. It scrolls only in canvas move mode, so drawing gestures
 * reach the canvas.
 */
public class DrawHorizontalViw extends HorizontalScrollView {
    public DrawHorizontalViw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawHorizontalViw(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return DrawScrollView.isMoveMode() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return DrawScrollView.isMoveMode() && super.onTouchEvent(ev);
    }
}
