// Stand-in for com.huawei.stylus.penengine.view.HwEinkSurfaceView (Huawei e-ink pen engine, not served): a plain
// view that keeps pen and eraser strokes from the configured input tool. Action mode 0 = input off, 1 = pen,
// 2 = eraser; a tool type of 3 accepts any tool, otherwise it is a MotionEvent tool type.
package com.huawei.stylus.penengine.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.huawei.stylus.penengine.eink.listener.IHwEinkListener;

public class HwEinkSurfaceView extends PenStrokeView {
    private static final int TOOL_ANY = 3;

    private IHwEinkListener listener;
    private int actionMode = 1;
    private int inputToolType = TOOL_ANY;
    private int eraserInputToolType = TOOL_ANY;
    private int eraserType;
    private int penType;
    private int penColor = 0xFF000000;
    private float penWidth = 4f;
    private int eraserWidth = 20;

    public HwEinkSurfaceView(Context context) {
        super(context);
    }

    public HwEinkSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HwEinkSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHwEinkListener(IHwEinkListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK view, which is a SurfaceView and hands its own SurfaceHolder to these
     * callbacks, this stub passes null as the holder to surfaceCreated, surfaceChanged and
     * surfaceDestroyed, so a listener must not use that argument here.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null) {
            listener.surfaceCreated(null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) {
            listener.surfaceChanged(null, PixelFormat.RGBA_8888, w, h);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (listener != null) {
            listener.surfaceDestroyed(null);
        }
        super.onDetachedFromWindow();
    }

    private static boolean toolMatches(int wanted, int actual) {
        return wanted == TOOL_ANY || wanted == actual;
    }

    @Override
    protected boolean acceptsInput(MotionEvent event) {
        int tool = event.getToolType(0);
        if (actionMode == 1) {
            return toolMatches(inputToolType, tool);
        }
        if (actionMode == 2) {
            return toolMatches(eraserInputToolType, tool);
        }
        return false;
    }

    @Override
    protected boolean isErasing(MotionEvent event) {
        return actionMode == 2;
    }

    @Override
    protected int strokeColor() {
        return penColor;
    }

    @Override
    protected float strokeWidth(boolean eraser) {
        return eraser ? eraserWidth : penWidth;
    }

    @Override
    protected void onPoint(MotionEvent event) {
        if (listener != null) {
            listener.onAddPoint(event);
        }
    }

    @Override
    protected void onStepChanged(int steps) {
        if (listener != null) {
            listener.onStepChanged(steps);
        }
    }

    public void setInputToolType(int toolType) {
        inputToolType = toolType;
    }

    public void setEraserInputToolType(int toolType) {
        eraserInputToolType = toolType;
    }

    /**
     * This stub only stores the eraser type and never reads it, so erasing looks the same whatever
     * type is set.
     */
    public void setEraserType(int type) {
        eraserType = type;
    }

    public void setActionMode(int mode) {
        actionMode = mode;
    }

    public int getActionMode() {
        return actionMode;
    }

    /**
     * This stub only stores the pen type and never reads it, so strokes look the same whatever
     * type is set.
     */
    public void setPenType(int type) {
        penType = type;
    }

    public void setPenColor(int color) {
        penColor = color;
    }

    public int getPenColor() {
        return penColor;
    }

    public void setPenWidth(float width) {
        penWidth = width;
    }

    public float getPenWidth() {
        return penWidth;
    }

    public void setEraserWidth(int width) {
        eraserWidth = width;
    }

    public int getEraserWidth() {
        return eraserWidth;
    }
}
