/*
 * Bottom dialog offering copy, cut, zoom, delete, rotate and fill-colour actions for a selected
 * area. Each action button dismisses the dialog first and then calls the OnSelectListener method
 * of the same name; close only dismisses. Window placement is applied in the constructor and again
 * on every show. It sets bottom gravity and a bottom padding of 0 in horizontal layout and 42dp
 * otherwise. When the host is PaintMainActivity and the layout is not horizontal, the activity's
 * bottom offset height replaces the 42dp.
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

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Description: 图层区域选择对话框
 */
public class AreaSelectDialog extends AppBaseDialog implements DialogInterface.OnShowListener {

  @ViewInject(R.id.iv_area_select_close)
  private ImageView closeButton;
  @ViewInject(R.id.tv_copy)
  private TextView copyButton;
  @ViewInject(R.id.tv_cut)
  private TextView cutButton;
  @ViewInject(R.id.tv_zoom)
  private TextView zoomButton;
  @ViewInject(R.id.tv_delete)
  private TextView deleteButton;
  @ViewInject(R.id.tv_rotate)
  private TextView rotateButton;
  @ViewInject(R.id.tv_fill_color)
  private TextView fillColorButton;
  private OnSelectListener selectListener;
  /**
   * Host context, kept so the padding logic can check whether it is PaintMainActivity.
   */
  private Context context;

  private void initListeners() {
    setClickListeners(closeButton, copyButton, cutButton, zoomButton, deleteButton, rotateButton, fillColorButton);
    // Registers this dialog so onShow re-runs the padding logic on each display.
    setOnShowListener(this);
  }

  private void initContent() {
    setFullWidthTransparent();
  }

  public AreaSelectDialog(Context context) {
    super(context);
    // Must be assigned before applyWindowPadding, which reads it.
    this.context=context;
    applyWindowPadding();
  }

  private void applyWindowPadding() {
    Window window = getWindow();
    if (window != null) {
      window.setGravity(Gravity.BOTTOM);
      int bottom=PaintAppUtils.isHorizontalLayout(x.app()) ? 0 : PixeUtils.dp2px(x.app(), 42.0F);
      window.getDecorView().setPadding(0, 0, 0, bottom);
      // This second setPadding overrides the 42dp value set just above.
      if (context instanceof PaintMainActivity && !PaintAppUtils.isHorizontalLayout(x.app())) {
        PaintMainActivity mainActivity=(PaintMainActivity) context;
        window.getDecorView().setPadding(0, 0, 0, mainActivity.getBottomOffsetHeight());
      }
    }
  }


  @Override
  public void initViews() {
    initContent();
    initListeners();
  }

  @Override
  public void onViewClick(int id) {
    // Every branch dismisses before notifying, so the listener runs with the dialog already
    // closing; a null listener makes the button just close the dialog.
    if (id == R.id.iv_area_select_close) {
      dismiss();
    } else if (id == R.id.tv_copy) {
      dismiss();
      if (selectListener != null) {
        selectListener.onCopy();
      }
    } else if (id == R.id.tv_cut) {
      dismiss();
      if (selectListener != null) {
        selectListener.onCut();
      }
    } else if (id == R.id.tv_zoom) {
      dismiss();
      if (selectListener != null) {
        selectListener.onZoom();
      }
    } else if (id == R.id.tv_delete) {
      dismiss();
      if (selectListener != null) {
        selectListener.onDelete();
      }
    } else if (id == R.id.tv_rotate) {
      dismiss();
      if (selectListener != null) {
        selectListener.onRotate();
      }
    } else if (id == R.id.tv_fill_color) {
      dismiss();
      if (selectListener != null) {
        selectListener.onFillColor();
      }
    }
  }

  public void setSelectListener(OnSelectListener selectListener) {
    this.selectListener = selectListener;
  }

  public interface OnSelectListener {
    public void onCopy();

    public void onCut();

    public void onZoom();

    public void onDelete();

    public void onRotate();

    public void onFillColor();
  }


  @Override
  public void onShow(DialogInterface dialog) {
    // Recomputes the padding with the values current at show time instead of keeping the
    // constructor's result.
    applyWindowPadding();
  }

  @Override
  public int getLayoutId() {
    return R.layout.dialog_area_select;
  }
}
