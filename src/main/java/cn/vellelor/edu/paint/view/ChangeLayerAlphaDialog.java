/*
 * Dialog for setting a layer's alpha from 0 to 255 with a slider and minus and plus buttons. alpha
 * holds the working value and lastAlpha the last value reported. The listener is called only when
 * they differ, so repeated values are not re-sent. setAlpha loads both fields before showing, and
 * onShow pushes alpha into the slider and text. Unlike the other bottom dialogs here, window
 * padding is applied only in onShow, not in the constructor.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.welrara.baselib.utils.PixeUtils;
import cn.welrara.creative.flynormalutils.view.BaseSliderBar;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Description: 图层透明度对话框
 */
public class ChangeLayerAlphaDialog extends AppBaseDialog implements DialogInterface.OnShowListener {
  @ViewInject(R.id.bsv_alpha)
  private BaseSliderBar alphaSlider;
  @ViewInject(R.id.iv_reduce_alpha)
  private ImageView reduceButton;
  @ViewInject(R.id.iv_add_alpha)
  private ImageView addButton;
  @ViewInject(R.id.tv_alpha)
  private TextView alphaText;
  private OnLayerAlphaChangeListener alphaChangeListener;
  /**
   * Working alpha, 255 (fully opaque) until setAlpha or user input changes it.
   */
  private int alpha=255;
  private Context context;
  /**
   * Last value sent to the listener; also updated by setAlpha so the starting value is not
   * reported as a change.
   */
  private int lastAlpha=255;
  public ChangeLayerAlphaDialog(Context context) {
    super(context);
    this.context=context;
  }

  private void applyWindowPadding() {
    Window window = getWindow();
    int offsetHeight=PaintAppUtils.isHorizontalLayout(x.app()) ? 0 : PixeUtils.dp2px(x.app(), 42.0F);
    if (context instanceof PaintMainActivity && !PaintAppUtils.isHorizontalLayout(x.app())) {
      PaintMainActivity mainActivity=(PaintMainActivity) context;
      offsetHeight = mainActivity.getBottomOffsetHeight();
    }
    if (window != null) {
      window.setGravity(Gravity.BOTTOM);
      window.getDecorView().setPadding(0, 0, 0, offsetHeight);
    }
    enableBottomTouchDismiss(offsetHeight);
  }

  @Override
  public void initViews() {
    setFullWidthTransparent();
    Window window = getWindow();
    if (window != null) {
      window.setGravity(Gravity.BOTTOM);
      // Zero dim keeps the canvas behind the dialog visible while the alpha is adjusted.
      window.setDimAmount(0);
    }
    alphaSlider.setValueChangeListener(new BaseSliderBar.OnValueChangeListener() {

      @Override
      public void onValueChange(int value) {
        alpha=value;
        // The text and lastAlpha change only when a listener exists and the value differs, so
        // without a listener the label keeps its old number.
        if (alpha!=lastAlpha && alphaChangeListener != null) {
          alphaChangeListener.onAlphaChanged(alpha);
          alphaText.setText(String.valueOf(alpha));
          lastAlpha=alpha;
        }
      }
    });
    setOnShowListener(this);
    setClickListeners(reduceButton, addButton);
  }

  @Override
  public void onViewClick(int id) {
    if (id == R.id.iv_reduce_alpha) {
      --alpha;
      // Example: at 0, a tap makes -1, which is reset to 0 with no slider update or notification.
      if (alpha < 0) {
        alpha = 0;
      } else {
        alphaSlider.setValue(alpha);
        alphaSlider.invalidate();
        if (alphaChangeListener != null && alpha!=lastAlpha) {
          alphaChangeListener.onAlphaChanged(alpha);
          alphaText.setText(String.valueOf(alpha));
          lastAlpha=alpha;
        }
      }

    } else if (id == R.id.iv_add_alpha) {
      ++alpha;
      // Example: at 255, a tap makes 256, which is reset to 255 and nothing else happens.
      if (alpha > 255) {
        alpha = 255;
      } else {
        alphaSlider.setValue(alpha);
        alphaSlider.invalidate();
        if (alphaChangeListener != null && alpha!=lastAlpha) {
          alphaChangeListener.onAlphaChanged(alpha);
          alphaText.setText(String.valueOf(alpha));
          lastAlpha=alpha;
        }
      }
    }
  }

  @Override
  public void onShow(DialogInterface dialog) {
    applyWindowPadding();
    // Syncs the label and slider to the alpha loaded through setAlpha before the dialog appears.
    alphaText.setText(""+alpha);
    alphaSlider.setValue(alpha);
    alphaSlider.invalidate();
  }

  public void setAlpha(int newAlpha) {
    // Only stores the value; the views show it at the next onShow, and no listener call is made.
    alpha = newAlpha;
    lastAlpha=newAlpha;
  }
  public interface OnLayerAlphaChangeListener {
    void onAlphaChanged(int alpha);
  }

  public void setAlphaChangeListener(OnLayerAlphaChangeListener listener) {
    alphaChangeListener = listener;
  }
  @Override
  public int getLayoutId() {
    return R.layout.dialog_change_layer;
  }
}
