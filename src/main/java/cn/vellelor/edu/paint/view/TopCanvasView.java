/*
 * View that draws nothing itself: it logs each size change and the pointer count of every touch
 * event. It returns true from onTouchEvent, so it consumes every touch gesture it receives.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class TopCanvasView extends View {
    public TopCanvasView(Context context) {
        super(context);
    }

    public TopCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopCanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.i("TopCanvasView", "onSizeChanged->size:"+w+"x"+h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i("TopCanvasView", "onTouchEvent->pointerCount:"+event.getPointerCount());
        // Returning true claims the gesture, so later events of the same gesture are also
        // delivered here.
        return true;
    }


}
