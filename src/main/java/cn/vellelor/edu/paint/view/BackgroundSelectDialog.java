/*
 * Bottom dialog for choosing a canvas background from camera, album, solid colour, gradient or a
 * self option. Each option dismisses the dialog and then calls the matching OnSelectListener
 * method; close only dismisses. The bottom offset is 0 in horizontal layout and 42dp otherwise.
 * PaintMainActivity's bottom offset height replaces it when that activity hosts the dialog outside
 * horizontal layout. The offset becomes the window's bottom padding and is also passed to
 * enableBottomTouchDismiss. The offset is applied at construction and on every show.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.welrara.baselib.utils.PixeUtils;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Description: 选择背景对话框
 */
public class BackgroundSelectDialog extends AppBaseDialog implements DialogInterface.OnShowListener {

  @ViewInject(R.id.iv_sel_bg_close)
  private ImageView closeButton;
  @ViewInject(R.id.layout_bg_camera)
  private LinearLayout cameraLayout;
  @ViewInject(R.id.layout_bg_album)
  private LinearLayout albumLayout;
  @ViewInject(R.id.layout_bg_solid_color)
  private LinearLayout solidColorLayout;
  @ViewInject(R.id.layout_bg_gradient)
  private LinearLayout gradientLayout;
  @ViewInject(R.id.layout_bg_self)
  private LinearLayout selfLayout;
  /**
   * Host context, read by applyWindowPadding to detect PaintMainActivity.
   */
  private final Context context;
  private OnSelectListener selectListener;

  public BackgroundSelectDialog(Context context) {
    super(context);
    // Assigned before applyWindowPadding because that method reads it.
    this.context=context;
    applyWindowPadding();
  }

  private void initListeners() {
    // The two calls together register all six clickable views with the base dialog's click
    // handling.
    setClickListeners(closeButton, cameraLayout, albumLayout, solidColorLayout);
    setClickListeners(gradientLayout, selfLayout);
    setOnShowListener(this);
  }

  private void initContent() {
    setFullWidthTransparent();
    //API 21 以下隐藏自定义背景和渐变背景
    selfLayout.setVisibility(Build.VERSION.SDK_INT < 21 ? View.GONE : View.VISIBLE);
    gradientLayout.setVisibility(Build.VERSION.SDK_INT>=21?View.VISIBLE:View.GONE);
  }

  private void applyWindowPadding() {
    Window window = getWindow();
    // Example: portrait layout outside PaintMainActivity gives 42dp converted to pixels; any
    // horizontal layout gives 0.
    int offsetHeight=PaintAppUtils.isHorizontalLayout(x.app()) ? 0 : PixeUtils.dp2px(x.app(), 42.0F);
    if (context instanceof PaintMainActivity && !PaintAppUtils.isHorizontalLayout(x.app())) {
      PaintMainActivity mainActivity=(PaintMainActivity) context;
      offsetHeight = mainActivity.getBottomOffsetHeight();
    }
    if (window != null) {
      window.setGravity(Gravity.BOTTOM);
      window.getDecorView().setPadding(0, 0, 0, offsetHeight);
    }
    // Receives the same offset used for the padding.
    enableBottomTouchDismiss(offsetHeight);
  }

  @Override
  public void initViews() {
    initContent();
    initListeners();
  }

  @Override
  public void onViewClick(int id) {
    // Every option dismisses before notifying; with no listener set, tapping an option only closes
    // the dialog.
    if (id == R.id.iv_sel_bg_close) {
      dismiss();
    } else if (id == R.id.layout_bg_camera) {
      dismiss();
      if (selectListener != null) {
        selectListener.onCamera();
      }
    } else if (id == R.id.layout_bg_album) {
      dismiss();
      if (selectListener != null) {
        selectListener.onAlbum();
      }
    } else if (id == R.id.layout_bg_solid_color) {
      dismiss();
      if (selectListener != null) {
        selectListener.onSolidColor();
      }
    } else if (id == R.id.layout_bg_gradient) {
      dismiss();
      if (selectListener != null) {
        selectListener.onGradient();
      }
    } else if (id == R.id.layout_bg_self) {
      dismiss();
      if (selectListener != null) {
        selectListener.onSelf();
      }
    }
  }

  public void setSelectListener(OnSelectListener selectListener) {
    this.selectListener = selectListener;
  }

  public interface OnSelectListener {
    public void onCamera();

    public void onAlbum();

    public void onSolidColor();

    public void onGradient();

    public void onSelf();
  }


  @Override
  public void onShow(DialogInterface dialog) {
    // Re-applies placement on each show, using the layout and activity offset at that moment.
    applyWindowPadding();
  }

  @Override
  public int getLayoutId() {
    return R.layout.dialog_background_select;
  }
}
