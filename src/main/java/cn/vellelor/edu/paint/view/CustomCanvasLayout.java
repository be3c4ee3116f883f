/*
 * Canvas container that turns two-finger movement into zoom and pan of PaintMainActivity's canvas.
 * Other touches go to OnUserTouchListener as touch-down and touch-up. onInterceptTouchEvent takes
 * two-finger MOVE events from child views, and onTouchEvent then handles them. It compares the
 * pointer spread with the stored previous positions to zoom, and the first pointer's movement to
 * pan. Any other event clears the stored positions and resets the static processTouchEvent flag,
 * so each new two-finger gesture starts from a fresh baseline.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import cn.vellelor.edu.ui.activity.PaintMainActivity;

/**
 * Description: 自定义画布布局。用于监听画布的触屏事件
 */
public class CustomCanvasLayout extends RelativeLayout {

  /**
   * -1 means no baseline; the checks use <=0, so a coordinate of exactly 0 also counts as unset.
   */
  private float lastX0=-1;
  private float lastY0=-1;
  private float lastX1=-1;
  private float lastY1=-1;
  private float lastDragX=-1;
  private float lastDragY=-1;

  /**
   * Static, so one value is shared by every instance; set true when a two-finger move is taken
   * over and false on any other event.
   */
  private static boolean processTouchEvent;

  public interface OnUserTouchListener {
    void onTouchDown();

    void onTouchUp();
  }

  private Context context;

  public CustomCanvasLayout(Context context) {
    this(context, null);
  }

  private PaintMainActivity getMainActivity() {
    if (context instanceof PaintMainActivity) {
      return (PaintMainActivity) context;
    }
    return null;
  }

  public static void setProcessTouchEvent(boolean b) {
    processTouchEvent = b;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    int speficPointerCount=ev.getPointerCount();
    int action = ev.getAction() & MotionEvent.ACTION_MASK;
    // Claims the gesture from children only while two pointers are moving; single touches still
    // reach them.
    if(speficPointerCount==2&& action==MotionEvent.ACTION_MOVE){
      setProcessTouchEvent(true);
      return true;
    }
    return super.onInterceptTouchEvent(ev);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    Log.i("CustomCanvasLayout", "onSizeChanged:" + w + "x" + h);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int speficPointerCount = event.getPointerCount();
    int action = event.getAction() & MotionEvent.ACTION_MASK;
    if (speficPointerCount == 2 && action == MotionEvent.ACTION_MOVE) {
      // The first two-finger move just records both pointers; zooming starts from the next move.
      if (lastX0 <= 0 || lastY0 <= 0 || lastX1 <= 0 || lastY1 <= 0) {
        lastX0 = event.getX(0);
        lastY0 = event.getY(0);
        lastX1 = event.getX(1);
        lastY1 = event.getY(1);
      } else {
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        //上一个触点之间的距离
        float lastD = (float) Math.sqrt(Math.pow(lastX0 - lastX1, 2) + Math.pow(lastY0 - lastY1, 2));
        float value = (float) Math.sqrt(Math.pow(x0 - x1, 2) + Math.pow(y0 - y1, 2));
        // Absolute change in distance between the two pointers since the stored baseline.
        float gap = Math.abs(value - lastD);
        PaintMainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
          return true;
        }
        // Changes under 3 px leave the baseline untouched, so slow pinches accumulate until they
        // exceed 3 px.
        if (gap < 3) {
          Log.i("CustomCanvasLayout","距离差小于3个像素");
        } else {
          if (value > lastD) {
            //计算缩放因子
            float factor = gap * 0.005f;
            // Example: spread grows from 200 to 240 px, so gap 40 gives zoomInBy(0.2); shrinking
            // by 40 gives zoomOutBy(0.2).
            mainActivity.zoomInBy(factor);
          } else {
            float factor = gap * 0.005f;
            mainActivity.zoomOutBy(factor);
          }
          lastX0 = x0;
          lastY0 = y0;
          lastX1 = x1;
          lastY1 = y1;
        }
      }
      // Panning tracks only the first pointer, with its own baseline separate from the zoom one.
      if (lastDragX <= 0 || lastDragY <= 0) {
        lastDragX = event.getX(0);
        lastDragY = event.getY(0);
      } else {
        //平移画布，两个方向的位移都不小于3个像素时才处理
        PaintMainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
          return true;
        }
        float currentDragX = event.getX(0);
        float currentDragY = event.getY(0);
        float midDragX = currentDragX - lastDragX;
        float midDragY = currentDragY - lastDragY;
        // Both axes must move at least 3 px; a 10 px purely horizontal move is ignored and the
        // baseline stays put.
        if (Math.abs(midDragX) >= 3 && Math.abs(midDragY) >= 3) {
          mainActivity.translateCanvas(midDragX, midDragY);
          lastDragX = currentDragX;
          lastDragY = currentDragY;
        }
      }

      // Two-finger moves are fully consumed here and skip the reset below.
      return true;
    } else {
      if (action == MotionEvent.ACTION_DOWN) {
        if (userTouchListener != null) {
          userTouchListener.onTouchDown();
        }
      } else if (action == MotionEvent.ACTION_UP) {
        if (userTouchListener != null) {
          userTouchListener.onTouchUp();
        }
      }
    }
    // Reached for everything except two-finger moves, such as a finger lifting, so the next pinch
    // re-records its baselines.
    lastY1 = lastX1 = lastY0 = lastX0 = lastDragY = lastDragX = -1;
    setProcessTouchEvent(false);
    return super.onTouchEvent(event);
  }

  private OnUserTouchListener userTouchListener;

  public void setUserTouchListener(OnUserTouchListener listener) {
    this.userTouchListener = listener;
  }

  public CustomCanvasLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }


  public CustomCanvasLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Stored so getMainActivity can reach the hosting PaintMainActivity; any other host disables
    // zoom and pan.
    this.context = context;
  }

}
