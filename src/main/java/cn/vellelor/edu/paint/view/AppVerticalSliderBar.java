/*
 * Vertical slider that draws a grey track, an orange fill rising from the bottom to the current
 * progress, and a bitmap thumb at that height. Touch DOWN and MOVE turn the finger's Y into a
 * progress of 0 to 100. The listener gets onStart on DOWN, onProgress on MOVE, and onStop on UP or
 * CANCEL. setProgress updates the same field from code. onDraw then renders whatever value the
 * field holds.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import cn.vellelor.edu.paint.R;
import cn.welrara.baselib.utils.PixeUtils;

import org.xutils.x;

/**
 * Description: 自定义垂直滑动条
 */
public class AppVerticalSliderBar extends View {
  //当前进度，初始值为 5
  private int progress=5;
  /**
   * Square thumb image, scaled to the view's width on each side, created in onDraw rather than in
   * the constructor because the width is unknown until layout.
   */
  private Bitmap thumbBitmap;
  /**
   * Stays true until the first draw with a positive size decodes and scales the thumb, then stays
   * false.
   */
  private boolean thumbNeedsLoad=true;
  private final  Paint trackPaint;
  private final Paint thumbPaint;

  public interface OnProgressChangedListener {
    public void onProgress(int progress);

    public void onStart();
    public  void onStop();
  }

  private OnProgressChangedListener progressChangeListener;

  public AppVerticalSliderBar(Context context) {
    this(context, null);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int width = getWidth();
    int height = getHeight();
    // Skips drawing before layout; createScaledBitmap would throw on a zero width.
    if (width<=0||height<=0) {
      return;
    }
    if (thumbNeedsLoad) {
      Bitmap temp=BitmapFactory.decodeResource(getResources(), R.drawable.ic_slider_thumb);
      thumbBitmap=Bitmap.createScaledBitmap(temp,getWidth(), getWidth(),true);
      thumbNeedsLoad=false;
    }
    //轨道的中心 X 轴坐标
    int middleX=width/2;
    //画底部灰色轨道
    trackPaint.setColor(Color.parseColor("#C4C4C4"));
    // The track is inset by half the width at both ends, so a thumb centred on either end stays
    // inside the view.
    canvas.drawLine(middleX, middleX,middleX, height-middleX,trackPaint);
    //当前滑块的 Y 坐标
    int nowY=(height-middleX)-(height-2*middleX)*progress/100;
    //画当前进度前景
    trackPaint.setColor(Color.parseColor("#FFB61D"));
    // Fills from the bottom of the track up to nowY, which is computed just above with integer
    // maths. Example: width 40 and height 240 give middleX 20; progress 50 gives nowY = 220 -
    // 200*50/100 = 120.
    canvas.drawLine(middleX, height-middleX,middleX, nowY,trackPaint);

    // The thumb's top is half a width above nowY, so its width-by-width square is centred on the
    // fill's end.
    canvas.drawBitmap(thumbBitmap, 0,nowY-middleX, thumbPaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int width = getWidth();
    int middleX=width/2;
    // Masking drops the pointer index so multi-pointer variants compare equal to the plain action
    // codes.
    int action=event.getAction() & MotionEvent.ACTION_MASK;
    switch (action) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
        // Touches above or below the inset track leave progress unchanged, but the callbacks below
        // still fire.
        if (event.getY()>=middleX && event.getY()<=getHeight()-middleX) {
          float height=event.getY();
          // This inverts the onDraw formula, and the cast truncates. Example: height 240, middleX
          // 20, touch at y=70 gives (240-20-70)/200*100 = 75.
          progress = (int) ((getHeight()-middleX-height)* 1.f/ (getHeight()-2*middleX) * 100);
        }
        // DOWN reports only onStart; MOVE reports the new progress.
        if(action== MotionEvent.ACTION_DOWN){
          if(this.progressChangeListener!=null){
            this.progressChangeListener.onStart();
          }
        }else{
          if(this.progressChangeListener!=null){
            this.progressChangeListener.onProgress(progress);
          }
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if(this.progressChangeListener!=null){
          this.progressChangeListener.onStop();
        }
        break;
    }
    invalidate();
    // Consuming every event keeps the following MOVE and UP events coming to this view.
    return true;
  }
  public void setProgress(int progress){
    // Stored unclamped; onDraw maps 0 to the track's bottom end and 100 to its top end.
    this.progress=progress;
    invalidate();
  }
  public void setProgressChangeListener(OnProgressChangedListener listener) {
    progressChangeListener=listener;
  }
  public AppVerticalSliderBar(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AppVerticalSliderBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // The stroke width is 4dp converted to pixels, so the track and fill lines are drawn with this
    // thickness.
    trackPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    trackPaint.setAntiAlias(true);
    trackPaint.setStyle(Paint.Style.STROKE);
    trackPaint.setStrokeWidth(PixeUtils.dp2px(x.app(), 4.0F));

    thumbPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    thumbPaint.setAntiAlias(true);
    thumbPaint.setDither(true);
    thumbPaint.setStyle(Paint.Style.STROKE);
  }
}
