/*
 * Vertical scroller that wraps the canvas and scrolls only while move mode is on; otherwise
 * interception and its own touch handling both return false, so drawing gestures go to the canvas.
 * The horizontal scroller uses the same check.
 */
package cn.vellelor.edu.paint.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import cn.vellelor.edu.paint.engine.DrawView;

/**
 * Vertical scroller around the canvas. It scrolls only in canvas move mode, so drawing gestures
 * reach the canvas.
 */
public class DrawScrollView extends ScrollView {
    public DrawScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Move mode counts as on when any of the four DrawView static flags is set, and the flags are
     * read afresh on every event.
     */
    static boolean isMoveMode() {
        return DrawView.canvasMoveMode || DrawView.isCanvasMoveMode || DrawView.isMoveCanvas || DrawView.moveCanvasEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isMoveMode() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isMoveMode() && super.onTouchEvent(ev);
    }
}
