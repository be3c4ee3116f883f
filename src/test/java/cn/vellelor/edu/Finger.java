package cn.vellelor.edu;

import static cn.vellelor.edu.AppStart.idle;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** One finger (or another tool, such as a stylus) on a view: events 16 ms apart, as the touch screen delivers them. */
public final class Finger {
    private final View view;
    private final int toolType;
    private long time = SystemClock.uptimeMillis();

    public Finger(View view) {
        this(view, MotionEvent.TOOL_TYPE_FINGER);
    }

    /** toolType: a MotionEvent.TOOL_TYPE_* such as TOOL_TYPE_STYLUS. */
    public Finger(View view, int toolType) {
        this.view = view;
        this.toolType = toolType;
    }

    public void touch(int action, float x, float y) {
        time += 16;
        MotionEvent.PointerProperties tool = new MotionEvent.PointerProperties();
        tool.toolType = toolType;
        MotionEvent.PointerCoords point = new MotionEvent.PointerCoords();
        point.x = x;
        point.y = y;
        point.pressure = 1;
        point.size = 1;
        MotionEvent event = MotionEvent.obtain(time, time, action, 1, new MotionEvent.PointerProperties[]{tool},
                new MotionEvent.PointerCoords[]{point}, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Down, ten moves along the line and up; then the main thread's posted work. */
    public void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10f, y0 + (y1 - y0) * i / 10f);
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
        idle();
    }
}
