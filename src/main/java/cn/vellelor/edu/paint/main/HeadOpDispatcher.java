/*
 * Translates a top-toolbar operation code from HeadOpInfo into one call on the draw view or the
 * paint activity, or into starting the settings screen. Codes are compared one by one, and codes
 * with no branch do nothing. Only clearing, canvas move mode and the settings screen contain logic
 * of their own; the other codes delegate straight to the activity.
 */
package cn.vellelor.edu.paint.main;

import android.content.Intent;
import android.util.Log;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.HeadOpInfo;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.paint.utils.CommonUtils;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.vellelor.edu.ui.activity.PaintSettingsActivity;
import cn.vellelor.edu.ui.activity.PaperPaintSettingsActivity;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.ViewUtils;

/**
 * Maps top-toolbar operations to the corresponding paint-main actions.
 */
public class HeadOpDispatcher {
  private final PaintMainContext context;

  public HeadOpDispatcher(PaintMainContext context) {
    this.context = context;
  }

  public void dispatch(HeadOpInfo headInfo) {
    PaintMainActivity activity = context.getActivity();
    DrawView drawView = context.getDrawView();
    int type = headInfo.getType();
    // Type 1 clears. In paint mode 6 with pasted photos present, only the photos are removed, so a
    // second press is needed to clear the canvas.
    if (type == 1) {
      if (drawView.getPaintMode() == 6) {
        if (activity.getPastePhotoView().getBank() != null && activity.getPastePhotoView().getBank().size() > 0) {
          activity.getPastePhotoView().clearPhotos();
        } else {
          drawView.clearCanvas();
        }
      } else {
        drawView.clearCanvas();
      }
    } else if (type == 2) {
      // Type 2 undoes on the draw view itself, while type 20 redoes through the activity.
      drawView.undo();
    } else if (type == 3) {
      activity.showPaintSettings();
    } else if (type == 4) {
      activity.openPicture();
    } else if (type == 17) {
      activity.savePicture();
    } else if (type == 5) {
      activity.sharePicture();
    } else if (type == 8) {
      activity.showFixPanel();
    } else if (type == 7) {
      activity.recoverPicture();
    } else if (type == 16) {
      activity.showTextInput(true);
    } else if (type == 6) {
      activity.showManualBrush();
    } else if (type == 12) {
      activity.saveTemplate();
    } else if (type == 9) {
      activity.openTemplate();
    } else if (type == 10) {
      activity.openMyWorks();
    } else if (type == 11) {
      activity.openTutorials();
    } else if (type == 19) {  // 切换画布调整模式
      // Canvas move mode is a static flag on DrawView, so every draw view shares it. Entering
      // saves the current paint mode as the last mode before switching to mode 7; both directions
      // close the float panel when one exists.
      DrawView.isCanvasMoveMode = !DrawView.isCanvasMoveMode;
      if (DrawView.isCanvasMoveMode) {
        drawView.setLastMode(drawView.getPaintMode());// 保存当前画笔
        drawView.setPaintMode(7);// 切换到画布移动模式
        ViewUtils.showToast(R.string.canvas_move_mode);
        if (activity.getFloatPanel() != null) {
          activity.getFloatPanel().close();
        }
        activity.enterCanvasMoveMode();
      } else {
        if (activity.getFloatPanel() != null) {
          activity.getFloatPanel().close();
        }
        activity.exitCanvasMoveMode();
      }
    } else if (type == 13) {  // 快捷键
      activity.showBrushShortcut();
    } else if (type == 14) {  // 屏幕拷贝
      activity.copyScreen();
    } else if (type == 15) {  // App设置
      // Tablets get the paper-style settings screen; the market channel flag from CommonUtils is
      // passed along.
      Class<?> settingsActivityClass = PaintSettingsActivity.class;
      if (DeviceUtils.isTablet()) {
        // 如果是平板
        settingsActivityClass = PaperPaintSettingsActivity.class;
      }
      Intent intent = new Intent(activity, settingsActivityClass);
      intent.putExtra("is_huawei_market", CommonUtils.isHuaweiMarket());//是否是华为渠道
      ActivityUtils.startActivity(activity, intent);
    } else if (type == 18) {
      Log.i("HeadOpDispatcher", "点击了更多");
      activity.showMoreOperations();
    } else if (type == 20) {
      activity.redo();
    } else if (type == 21) {
      activity.showThemeTemplates();
    } else if (type == 22) {
      activity.openVip();
    } else if (type == 23) {
      activity.resizeCanvas();
    } else if (type == 24) {
      activity.switchToolBar();
    } else if (type == 26) {
      activity.openCollectBox();
    }
  }
}
