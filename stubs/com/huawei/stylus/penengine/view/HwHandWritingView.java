// Stand-in for com.huawei.stylus.penengine.view.HwHandWritingView (Huawei stylus pen engine, not served): a plain
// view that keeps what is drawn with the stylus (and the finger when supported); the engine reports itself ready
// once the view is attached, and load() has no stored handwriting to bring back.
package com.huawei.stylus.penengine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HwHandWritingView extends PenStrokeView {
    private IPaintViewListener listener;
    private boolean supportFinger;

    public HwHandWritingView(Context context) {
        super(context);
    }

    public HwHandWritingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HwHandWritingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPaintViewListener(final IPaintViewListener paintViewListener) {
        this.listener = paintViewListener;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onEngineInit();
                }
            }
        });
    }

    public void load() {
        if (listener != null) {
            listener.onLoaded();
        }
    }

    public void setSupportFinger(boolean support) {
        supportFinger = support;
    }

    public void setToolViewVisible(int tool, boolean visible) {
    }

    @Override
    protected boolean acceptsInput(MotionEvent event) {
        int tool = event.getToolType(0);
        return tool == MotionEvent.TOOL_TYPE_STYLUS || tool == MotionEvent.TOOL_TYPE_ERASER
                || (supportFinger && tool == MotionEvent.TOOL_TYPE_FINGER);
    }

    @Override
    protected boolean isErasing(MotionEvent event) {
        return event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER;
    }

    @Override
    protected int strokeColor() {
        return 0xFF000000;
    }

    @Override
    protected float strokeWidth(boolean eraser) {
        return eraser ? 20f : 4f;
    }

    @Override
    protected void onStepChanged(int steps) {
        if (listener != null) {
            listener.onStepChanged(steps);
        }
    }
}
