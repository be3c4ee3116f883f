/*
 * Shows a bottom-sheet shape picker with two tabs: flat shapes and 3D shapes, each in a six-column
 * grid. The user can also switch shape filling on or off. Picking a shape moves the single
 * selection across both lists. For non-VIP users, a VIP-only shape may instead trigger an unlock
 * prompt. On show, the dialog reads the fill flag and the DrawView's current shape back into its
 * UI. On dismiss, it writes the fill flag, the chosen shape and paint mode 0 into the host
 * PaintMainActivity's DrawView. The dialog therefore expects to be hosted by that activity.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.ShapeAdapter;
import cn.vellelor.edu.paint.bean.ShapeInfo;
import cn.vellelor.edu.paint.data.GlobalValue;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.paint.service.OnlineParamManager;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.vellelor.edu.ui.activity.VIPActivity;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.PixeUtils;
import cn.welrara.baselib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AppShapeSettingDialog extends AppBaseDialog implements OnRecyclerItemClickListener<ShapeInfo>,
        DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
    private final Context context;
    @ViewInject(R.id.rv_shape)
    private RecyclerView shapeRecyclerView;
    @ViewInject(R.id.ssv_fill)
    private PaintSettingSelectView fillSelectView;
    @ViewInject(R.id.iv_shape_close)
    private ImageView closeButton;

    @ViewInject(R.id.layout_flat_graphics)
    private LinearLayout flatGraphicsLayout;
    @ViewInject(R.id.layout_three_graphics)
    private LinearLayout threeGraphicsLayout;

    @ViewInject(R.id.view_line_flat)
    private View flatLine;
    @ViewInject(R.id.view_line_three)
    private View threeLine;
    @ViewInject(R.id.layout_flat_container)
    private LinearLayout flatContainer;
    @ViewInject(R.id.layout_three_container)
    private LinearLayout threeContainer;

    @ViewInject(R.id.rv_three_shape)
    private RecyclerView threeShapeRecyclerView;

    @ViewInject(R.id.tv_flat)
    private TextView flatTab;
    @ViewInject(R.id.tv_three)
    private TextView threeTab;

    /**
     * Taken from fillSelectView in initRecyclerViews. It mirrors GlobalValue.isShapeFill: loaded
     * in onShow and stored in onDismiss.
     */
    private SwitchCompat fillSwitch;

    private ShapeAdapter shapeAdapter;
    private ShapeAdapter threeShapeAdapter;
    private List<ShapeInfo> flatShapes;
    private List<ShapeInfo> threeShapes;
    /**
     * The shape applied to the DrawView on dismiss. It defaults to the first flat entry, free
     * draw, and is updated by item clicks and by onShow.
     */
    private ShapeInfo selectedShape;
    /**
     * Created on first use in showTipDialog and reused afterwards; its buttons and message are
     * reconfigured each time.
     */
    private AppCommonTipDialog tipDialog;

    /**
     * Padding is set before the first show and recomputed in onShow.
     */
    public AppShapeSettingDialog(Context context) {
        super(context);
        this.context = context;
        adjustWindowPadding();
    }

    // 切换到平面图标签
    private void showFlatTab() {
        flatLine.setVisibility(View.VISIBLE);
        threeLine.setVisibility(View.INVISIBLE);
        flatContainer.setVisibility(View.VISIBLE);
        threeContainer.setVisibility(View.GONE);
        // The active tab's label is drawn in the accent color and the other in dark grey;
        // showThreeTab mirrors these four settings.
        flatTab.setTextColor(Color.parseColor("#FFB61D"));
        threeTab.setTextColor(Color.parseColor("#202020"));
    }


    // 切换到立体图标签
    private void showThreeTab() {
        flatLine.setVisibility(View.INVISIBLE);
        threeLine.setVisibility(View.VISIBLE);
        flatContainer.setVisibility(View.GONE);
        threeContainer.setVisibility(View.VISIBLE);
        threeTab.setTextColor(Color.parseColor("#FFB61D"));
        flatTab.setTextColor(Color.parseColor("#202020"));
    }

    /**
     * Selection is a single flag shared across both lists, so both must be cleared before a new
     * item is marked.
     */
    private void clearSelection() {
        for (ShapeInfo info : flatShapes) {
            info.setSelect(false);
        }
        for (ShapeInfo info : threeShapes) {
            info.setSelect(false);
        }
    }

    // 初始化平面图形与立体图形列表
    private void initShapes() {
        flatShapes = new ArrayList<>();
        flatShapes.add(new ShapeInfo(R.drawable.ic_shape_free, 7, true));
        flatShapes.add(new ShapeInfo(R.drawable.ic_shape_line, 0));
        flatShapes.add(new ShapeInfo(R.drawable.ic_shape_broken, 1));
        flatShapes.add(new ShapeInfo(R.drawable.ic_shape_rect, 2));
        flatShapes.add(new ShapeInfo(R.drawable.ic_shape_square, 3));
        flatShapes.add(new ShapeInfo(R.drawable.ic_shape_linxing, 20));
        flatShapes.add(new ShapeInfo(R.drawable.ic_shape_five_area, 13));
        flatShapes.add(new ShapeInfo(R.drawable.ic_shape_six_area, 4));
        flatShapes.add(new ShapeInfo(R.drawable.ic_shape_oval, 5));
        flatShapes.add(new ShapeInfo(R.drawable.ic_shape_circle, 6));
        flatShapes.add(new ShapeInfo(R.drawable.ic_shape_sanjiaoxing, 8));
        flatShapes.add(new ShapeInfo(R.drawable.ic_shape_zhijiaosanjiaoxing, 14));
        flatShapes.add(new ShapeInfo(R.drawable.ic_shape_sijiaoxing, 21, false, true));
        flatShapes.add(new ShapeInfo(R.drawable.ic_shape_wujiaoxing, 9, false, true));
        flatShapes.add(new ShapeInfo(R.drawable.ic_shape_arrow, 10, false, true));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flatShapes.add(new ShapeInfo(R.drawable.ic_shape_colose_half_circle, 12, false, true));
            flatShapes.add(new ShapeInfo(R.drawable.ic_shape_half_circle, 11, false, true));
        }
        flatShapes.add(new ShapeInfo(R.drawable.ic_shape_dengyao1tixing, 15, false, true));
        flatShapes.add(new ShapeInfo(R.drawable.ic_shape_heart_line, 16, false, true));
        flatShapes.add(new ShapeInfo(R.drawable.ic_shape_t, 17, false, true));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flatShapes.add(new ShapeInfo(R.drawable.ic_shape_up_sanxing, 18, false, true));
            flatShapes.add(new ShapeInfo(R.drawable.ic_shape_right_sanxing, 19, false, true));
        }
        selectedShape = flatShapes.get(0);

        // 立体图形
        threeShapes = new ArrayList<>();
        threeShapes.add(new ShapeInfo(R.drawable.ic_changfangti, 22, false, true));
        threeShapes.add(new ShapeInfo(R.drawable.ic_zhengfangti, 23, false, true));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            threeShapes.add(new ShapeInfo(R.drawable.ic_yuanzhu, 24, false, true));
            threeShapes.add(new ShapeInfo(R.drawable.ic_yuanzui, 25, false, true));
            threeShapes.add(new ShapeInfo(R.drawable.ic_qiuti, 26, false, true));
        }
    }

    // 初始化监听器
    private void initListeners() {
        setOnShowListener(this);
        setOnDismissListener(this);
        setClickListeners(closeButton, flatGraphicsLayout, threeGraphicsLayout);
    }

    // 初始化列表项的bind并绑定适配器
    private void initRecyclerViews() {
        setFullWidthTransparent();
        fillSwitch = fillSelectView.getSwitch();

        GridLayoutManager layoutManager = new GridLayoutManager(context, 6, GridLayoutManager.VERTICAL, false);
        shapeRecyclerView.setLayoutManager(layoutManager);
        shapeAdapter = new ShapeAdapter(context, flatShapes, this);
        shapeRecyclerView.setAdapter(shapeAdapter);

        GridLayoutManager layoutManager2 = new GridLayoutManager(context, 6, GridLayoutManager.VERTICAL, false);
        threeShapeRecyclerView.setLayoutManager(layoutManager2);
        threeShapeAdapter = new ShapeAdapter(context, threeShapes, this);
        threeShapeRecyclerView.setAdapter(threeShapeAdapter);
    }

    // 显示解锁全部形状的提示对话框
    private void showTipDialog() {
        if (tipDialog == null) {
            tipDialog = new AppCommonTipDialog(context);
            tipDialog.setCustomTitleRes(R.string.unlock_all_shape);
            tipDialog.setMessageTextRes(R.string.vip_tip_for_all_shape);
            tipDialog.setLookVideoOrBuyVipListener(new cn.vellelor.edu.paint.view.AppCommonTipDialog.OnLookVideoOrBuyVIPListener() {
                @Override
                public void onLookVideo() {
                    if(context instanceof PaintMainActivity) {
                        ((PaintMainActivity)context).reloadVideoAd();
                    }
                }

                @Override
                public void onBuyVip() {
                    ActivityUtils.startActivity(context, VIPActivity.class);
                }
            });
            tipDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    ActivityUtils.startActivity(context, VIPActivity.class);
                }
            });

        }
        if (PaintAppUtils.isAdEnabled()) {
            if (OnlineParamManager.INSTANCE.isShowShapeAd() &&
                    SharedPreferenceService.getCurrVipTryCount() < OnlineParamManager.INSTANCE.getMaxVipTryCount()) {
                tipDialog.hideConfirmLayout();
                tipDialog.showLookVideoAndVip();
                tipDialog.setMessageTextRes(cn.vellelor.edu.paint.R.string.unlock_all_shape_tip);
                if (DeviceUtils.isChineseLanguage(x.app())) {
                    tipDialog.setLookVideoText(x.app().getString(R.string.look_video_unlock, PaintAppUtils.getVideoUnlockCount()));
                }
            } else {
                tipDialog.showConfirmLayout();
                tipDialog.hideNoButton();
                tipDialog.hideLookVideoAndVip();
                tipDialog.setMessageTextRes(R.string.vip_tip_for_all_shape);
            }
        } else {
            tipDialog.showConfirmLayout();
            tipDialog.hideNoButton();
            tipDialog.hideLookVideoAndVip();
            tipDialog.setMessageTextRes(R.string.vip_tip_for_all_shape);
        }
        tipDialog.show();
    }

    // 设置窗口位于底部并调整底部内边距
    private void adjustWindowPadding() {
        Window window = getWindow();
        int padding = PaintAppUtils.isHorizontalLayout(x.app()) ? 0 : PixeUtils.dp2px(x.app(), 42);
        if (!PaintAppUtils.isHorizontalLayout(x.app())) {
            padding = ((PaintMainActivity) context).getBottomOffsetHeight();
        }
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.getDecorView().setPadding(0, 0, 0, padding);
        }
        enableBottomTouchDismiss(padding);
    }


    @Override
    public void onItemLongClick(View view, int i, ShapeInfo shapeInfo) {

    }

    /**
     * This gate applies only to non-VIP users, on shapes needing VIP, with the VIP limit enabled.
     * If the stored count is 0, the shape is allowed and the count becomes 1. Any later such
     * click, with count at least 1, opens the tip dialog and returns with the selection unchanged.
     */
    @Override
    public void onItemClick(View view, int position, ShapeInfo shapeInfo) {
        int tryTime = SharedPreferenceService.getUseShapeCount();
        if (!BaseAppUtils.isVip() && shapeInfo.isNeedVIP()) {
            if (PaintAppUtils.isVipLimitEnabled()) {
                if (tryTime >= 1) {
                    showTipDialog();
                    return;
                } else {
                    SharedPreferenceService.setUseShapeCount(tryTime + 1);
                }
            }
        }
        // Both adapters are refreshed because the previously selected item may be in the other
        // tab's list.
        clearSelection();
        shapeInfo.setSelect(true);
        shapeAdapter.notifyDataSetChanged();
        threeShapeAdapter.notifyDataSetChanged();
        selectedShape = shapeInfo;
        // 7 为自由绘制
        if (shapeInfo.getShapeType() != 7) {
            if (!SharedPreferenceService.isShowFreeDrawTip()) {
                SharedPreferenceService.setShowFreeDrawTip(true);
                ViewUtils.showToastById(R.string.free_draw_tip);
            }
        }
    }

    @Override
    public void initViews() {
        initShapes();
        initRecyclerViews();
        initListeners();
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.iv_shape_close) {
            dismiss();
        } else if (viewId == R.id.layout_flat_graphics) {
            showFlatTab();
        } else if (viewId == R.id.layout_three_graphics) {
            showThreeTab();
        }
    }


    @Override
    public int getLayoutId() {
        return R.layout.dialog_app_shape_setting;
    }

    /**
     * Nothing is applied when the host is not a PaintMainActivity.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!(context instanceof PaintMainActivity)) {
            return;
        }
        PaintMainActivity activity = (PaintMainActivity) context;
        activity.onShapeDialogDismissed();
        activity.refreshToolbarState();
        // The fill switch state is stored in GlobalValue.isShapeFill, which onShow reads back
        // into the switch.
        GlobalValue.isShapeFill = fillSwitch.isChecked();
        // Applies the chosen shape type and refreshes the drawing. If the DrawView was in any
        // paint mode other than 0, it is switched to 0 and a toast announces it.
        DrawView screen = activity.getDrawView();
        screen.setShape(selectedShape.getShapeType());
        screen.refreshShape();
        int paintMode = screen.getPaintMode();
        if (paintMode != 0) {
            screen.setPaintMode(0);
            ViewUtils.showToastById(R.string.paint_mode);
        }
    }

    /**
     * The fill switch is restored even when the host is not a PaintMainActivity; all later steps
     * need that activity.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        fillSwitch.setChecked(GlobalValue.isShapeFill);
        if (!(context instanceof PaintMainActivity)) {
            return;
        }
        adjustWindowPadding();
        clearSelection();
        PaintMainActivity activity = (PaintMainActivity) context;
        boolean isFind = false;
        // The flat list is searched first, then the 3D list. On a match, that item becomes
        // selectedShape and is marked, both grids refresh, and the open tab is left as it was.
        for (ShapeInfo info : flatShapes) {
            if (info.getShapeType() == activity.getDrawView().getCurrentShape()) {
                isFind = true;
                selectedShape = info;
                info.setSelect(true);
                break;
            }
        }
        if (isFind) {
            shapeAdapter.notifyDataSetChanged();
            threeShapeAdapter.notifyDataSetChanged();
            return;
        }
        for (ShapeInfo info : threeShapes) {
            if (info.getShapeType() == activity.getDrawView().getCurrentShape()) {
                isFind = true;
                selectedShape = info;
                info.setSelect(true);
                break;
            }
        }
        if (isFind) {
            shapeAdapter.notifyDataSetChanged();
            threeShapeAdapter.notifyDataSetChanged();
            return;
        }

        // Reached only when the current shape is in neither list, for example type 24 on a
        // pre-Lollipop device. The selection then stays cleared, selectedShape keeps its old
        // value, and only the tab is chosen by the shape's kind.
        if (PaintAppUtils.isThreeDimensionShape(activity.getDrawView().getCurrentShape())) {
            showThreeTab();
        } else {
            showFlatTab();
        }
    }
}
