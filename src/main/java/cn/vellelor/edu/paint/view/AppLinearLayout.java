/*
 * A LinearLayout that reports each change in its size to one optional listener. The listener
 * receives only the new width and height, and does not receive the old values.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class AppLinearLayout extends LinearLayout {
    private OnSizeChangedListener sizeChangeListener;

    public AppLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AppLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AppLinearLayout(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // No listener is set until setOnSizeChangeListener is called, so resizes before that point
        // are silently dropped rather than replayed later.
        if (sizeChangeListener != null) {
            sizeChangeListener.onSizeChange(w, h);
        }
    }

    public void setOnSizeChangeListener(OnSizeChangedListener sizeChangeListener) {
        this.sizeChangeListener = sizeChangeListener;
    }

    public interface OnSizeChangedListener {
        void onSizeChange(int width, int height);
    }
}
