/*
 * Bottom-anchored colour dialog with two tabs: a single colour taken from an AppColorPickerView,
 * and a left-to-right gradient of two to five stops. Stop colours live in stopInfos, and each stop
 * is edited through its own lazily created AppColorSelectDialog. Each edit rewrites that stop's
 * swatch and redraws the preview from the first stopCount entries. restoreSelection only seeds the
 * fields (selectInfo, tabMode, stopCount, stopInfos) that initViews and selectTab read.
 * confirmSelection turns the active tab into either a ColorSelectInfo or an evenly spaced
 * BrushGradientInfo for the listener, then dismisses.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.BrushGradientInfo;
import cn.vellelor.edu.paint.bean.ColorSelectInfo;
import cn.vellelor.edu.paint.bean.GradientColorStop;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.welrara.baselib.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

public class PaintColorSelectDialog extends AppBaseDialog {

    /**
     * Exactly one of the two methods is called per confirm, chosen by the tab active at that
     * moment.
     */
    public interface OnConfirmListener {
        void onColorConfirmed(ColorSelectInfo info);
        void onGradientConfirmed(BrushGradientInfo info);
    }

    private final Context context;
    /**
     * May be null; confirm then just closes the dialog.
     */
    private final OnConfirmListener confirmListener;

    // Tab 切换
    @ViewInject(R.id.tab_single_color)
    private LinearLayout singleColorTab;
    @ViewInject(R.id.tab_gradient_color)
    private LinearLayout gradientColorTab;
    @ViewInject(R.id.indicator_single_color)
    private View singleIndicator;
    @ViewInject(R.id.indicator_gradient_color)
    private View gradientIndicator;
    @ViewInject(R.id.tv_tab_single_color)
    private TextView singleTabText;
    @ViewInject(R.id.tv_tab_gradient_color)
    private TextView gradientTabText;

    // Tab 内容区域
    @ViewInject(R.id.layout_single_color)
    private View singleColorLayout;
    @ViewInject(R.id.layout_gradient_color)
    private View gradientLayout;

    // 单色选择区域
    @ViewInject(R.id.view_app_color_picker)
    private AppColorPickerView colorPicker;

    // 多色渐变区域
    @ViewInject(R.id.view_gradient_preview)
    private View gradientPreview;
    @ViewInject(R.id.view_color_stop_1)
    private ColorSelectView colorStop1;
    @ViewInject(R.id.view_color_stop_2)
    private ColorSelectView colorStop2;
    @ViewInject(R.id.view_color_stop_3)
    private ColorSelectView colorStop3;
    @ViewInject(R.id.view_color_stop_4)
    private ColorSelectView colorStop4;
    @ViewInject(R.id.view_color_stop_5)
    private ColorSelectView colorStop5;
    @ViewInject(R.id.tv_add_stop)
    private TextView addStopButton;
    @ViewInject(R.id.tv_remove_stop)
    private TextView removeStopButton;
    @ViewInject(R.id.divider_2)
    private View divider2;
    @ViewInject(R.id.divider_3)
    private View divider3;
    @ViewInject(R.id.divider_4)
    private View divider4;

    // 底部按钮
    @ViewInject(R.id.layout_cancel)
    private LinearLayout cancelLayout;
    @ViewInject(R.id.layout_confirm)
    private LinearLayout confirmLayout;

    @ViewInject(R.id.iv_paint_color_close)
    private ImageView closeButton;

    // 当前tab状态：0 单色，1 渐变
    private int tabMode = 0;
    // 渐变色标数量
    private int stopCount = 2;

    private ColorSelectInfo selectInfo;
    /**
     * Fixed at five slots for the five stop views; only the first stopCount take part in the
     * preview and the result, but hidden slots keep their colours, so a stop added back shows its
     * earlier colour.
     */
    private final ColorSelectInfo[] stopInfos = new ColorSelectInfo[5];
    // 每个色标单独的取色弹窗
    private final AppColorSelectDialog[] stopDialogs = new AppColorSelectDialog[5];

    public PaintColorSelectDialog(Context context, OnConfirmListener listener) {
        super(context);
        this.context = context;
        this.confirmListener = listener;
    }

    /**
     * Width always fills the screen; height fills it too only when the horizontal layout applies.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            boolean supportLandscape = PaintAppUtils.isHorizontalLayout(context);
            if (supportLandscape) {
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            }
            window.setAttributes(lp);
        }
    }

    /**
     * Bottom padding applied to the decor view so the dialog sits above the navigation bar; zero
     * means no padding is set.
     */
    private int navBarHeight = 0;

    /**
     * Can be called before or after the views exist, because initViews also reruns
     * applyWindowLayout.
     */
    public void setNavBarHeight(int navBarHeight) {
        this.navBarHeight = navBarHeight;
        applyWindowLayout();
    }

    private void applyWindowLayout() {
        Window window = getWindow();
        if (window != null) {
            // A height of zero or less leaves the existing padding unchanged rather than resetting
            // it.
            if (this.navBarHeight > 0) {
                window.getDecorView().setPadding(0, 0, 0, this.navBarHeight);
            }
            window.setGravity(Gravity.BOTTOM);
        }
    }

    /**
     * Only sets fields; the views reflect them the next time initViews or selectTab runs. A null
     * or disabled gradient selects the single-colour tab.
     */
    public void restoreSelection(ColorSelectInfo baseInfo, BrushGradientInfo gradientInfo) {
        this.selectInfo = baseInfo;
        if (gradientInfo != null && gradientInfo.isEnabled()) {
            this.tabMode = 1;
            List<GradientColorStop> stops = gradientInfo.getStops();
            if (stops != null && !stops.isEmpty()) {
                // Clamps the stop count to 2..5; for example, 7 saved stops give 5, and 1 saved
                // stop gives 2.
                stopCount = Math.min(Math.max(stops.size(), 2), 5);
                // Copies no more than the saved stops, so with one saved stop, slot 1 keeps what
                // it held or gets its default in initViews.
                for (int i = 0; i < Math.min(stopCount, stops.size()); i++) {
                    int color = stops.get(i).getColor();
                    // The saved colour fills every colour field of the info, while the
                    // recent-colour field takes the app's recent colour.
                    stopInfos[i] = new ColorSelectInfo(1, color, color, color, AppUtils.getRecentColor(), color);
                }
            }
        } else {
            this.tabMode = 0;
        }
    }

    @Override
    public void initViews() {
        // 初始化默认色标颜色（超过2个的色标默认隐藏，但也要有初始值）
        int[] defaultColors = new int[]{0xFFFF0000, 0xFF0000FF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF00FF};
        // Fills only empty slots, so colours restored earlier survive.
        for (int i = 0; i < 5; i++) {
            if (stopInfos[i] == null) {
                stopInfos[i] = new ColorSelectInfo(1, defaultColors[i], defaultColors[i], defaultColors[i], AppUtils.getRecentColor(), defaultColors[i]);
            }
        }
        setFullWidthTransparent();

        // 确保窗口从底部弹出
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
        }
        setCancelable(true);

        // Reapplied here so a navigation bar height set before the views existed takes effect now.
        applyWindowLayout();

        // 多色渐变色标按钮关联 stopInfo
        ColorSelectView[] stopViews = getStopViews();
        // Titles each swatch with its 1-based number and shows the stop's current result colour,
        // including stops that are hidden.
        for (int i = 0; i < 5; i++) {
            ColorSelectView view = stopViews[i];
            view.setColorTitle(context.getString(R.string.brush_gradient_stop_n, i + 1));
            int bindIndex = i;
            view.setColor(stopInfos[bindIndex].getResultColor());
        }

        // 初始化 Tab 和可见性
        updateStopVisibility();
        // Visibility and preview are drawn before selectTab, which redraws them again when the
        // gradient tab is chosen.
        updateGradientPreview();
        selectTab(tabMode);

        // AppColorPickerView 监听
        setupPickerListeners();

        setClickListeners(singleColorTab, gradientColorTab,
                cancelLayout, confirmLayout, closeButton);

        // Stop views use the dialog itself as click listener, so onViewClick maps their ids to
        // editStop indices 0..4.
        for (int i = 0; i < 5; i++) {
            stopViews[i].setOnClickListener(this);
        }
        setClickListeners(addStopButton, removeStopButton);
    }

    /**
     * Cancel and close both dismiss without notifying the listener.
     */
    @Override
    public void onViewClick(int resId) {
        if (resId == R.id.tab_single_color) {
            selectTab(0);
        } else if (resId == R.id.tab_gradient_color) {
            selectTab(1);
        } else if (resId == R.id.layout_cancel || resId == R.id.iv_paint_color_close) {
            dismiss();
        } else if (resId == R.id.layout_confirm) {
            confirmSelection();
        } else if (resId == R.id.view_color_stop_1) {
            editStop(0);
        } else if (resId == R.id.view_color_stop_2) {
            editStop(1);
        } else if (resId == R.id.view_color_stop_3) {
            editStop(2);
        } else if (resId == R.id.view_color_stop_4) {
            editStop(3);
        } else if (resId == R.id.view_color_stop_5) {
            editStop(4);
        } else if (resId == R.id.tv_add_stop) {
            addStop();
        } else if (resId == R.id.tv_remove_stop) {
            removeStop();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_paint_color_select;
    }

    /**
     * Stores the mode that confirmSelection later reads, and swaps the visible layouts and tab
     * colours; the inactive indicator is made fully transparent.
     */
    private void selectTab(int mode) {
        tabMode = mode;
        if (mode == 0) {
            singleColorLayout.setVisibility(View.VISIBLE);
            gradientLayout.setVisibility(View.GONE);
            singleTabText.setTextColor(Color.parseColor("#202020"));
            singleIndicator.setBackgroundColor(Color.parseColor("#202020"));
            gradientTabText.setTextColor(Color.parseColor("#909090"));
            gradientIndicator.setBackgroundColor(0x00000000);
            // 恢复之前选择的颜色
            if (selectInfo != null && colorPicker != null) {
                // Pushes the restored single-colour choice back into the picker each time the
                // single tab opens; without selectInfo the picker keeps its own state.
                colorPicker.setSelectColor(
                        selectInfo.getSelectType(),
                        selectInfo.getCommonColor(),
                        selectInfo.getPickerColor(),
                        selectInfo.getResultColor()
                );
            }
        } else {
            singleColorLayout.setVisibility(View.GONE);
            gradientLayout.setVisibility(View.VISIBLE);
            gradientTabText.setTextColor(Color.parseColor("#202020"));
            gradientIndicator.setBackgroundColor(Color.parseColor("#202020"));
            singleTabText.setTextColor(Color.parseColor("#909090"));
            singleIndicator.setBackgroundColor(0x00000000);
            // Gradient views are refreshed on entry so a restored stop count is shown.
            updateStopVisibility();
            updateGradientPreview();
        }
    }

    /**
     * These listeners are set only for the horizontal layout; in any other layout the method
     * returns without changes.
     */
    private void setupPickerListeners() {
        if (!PaintAppUtils.isHorizontalLayout(context)) {
            return;
        }
        // 禁用 AppColorPickerView 内部 RecyclerView 的嵌套滚动，避免与外部 ScrollView 冲突
        ((RecyclerView) colorPicker.findViewById(R.id.rv_common_color)).setNestedScrollingEnabled(false);

        // 给 AppColorPickerView 内部的 ColorPickerView 设置触摸监听，拦截父 ScrollView 的拖动
        colorPicker.findViewById(R.id.color_picker_view).setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            // Parent interception is blocked from the first event of a gesture until it ends or is
            // cancelled, so the scroll view does not take over drags on the picker.
            boolean requestDisallow = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
            v.getParent().requestDisallowInterceptTouchEvent(requestDisallow);
            // Returning false lets the picker view still receive and handle the touch.
            return false;
        });
        // 切换取色 tab 时，ScrollView 回到顶部
        colorPicker.setOnSelectTabListener(pos -> onPickerTabChanged(pos));
    }

    /**
     * Does nothing unless the single-colour layout is a ScrollView; pos is not used.
     */
    private void onPickerTabChanged(int pos) {
        // tab 切换后，滚回顶部
        if (singleColorLayout instanceof ScrollView) {
            // Posted so the scroll runs after the picker has laid out its new tab.
            singleColorLayout.post(this::scrollToTop);
        }
    }

    private void scrollToTop() {
        ((ScrollView) singleColorLayout).scrollTo(0, 0);
    }

    /**
     * Order matches the stop indices 0..4 used by stopInfos and stopDialogs.
     */
    private ColorSelectView[] getStopViews() {
        return new ColorSelectView[]{colorStop1, colorStop2, colorStop3, colorStop4, colorStop5};
    }

    /**
     * addStop and removeStop keep stopCount between 2 and 5 and leave stopInfos untouched.
     */
    private void addStop() {
        if (stopCount < 5) {
            stopCount++;
            updateStopVisibility();
            updateGradientPreview();
        }
    }

    private void removeStop() {
        if (stopCount > 2) {
            stopCount--;
            updateStopVisibility();
            updateGradientPreview();
        }
    }

    /**
     * Divider i is shown only while another stop follows it: with stopCount 3, divider2 (i = 1) is
     * visible while divider3 and divider4 are hidden. Slots 0 and 4 have no divider.
     */
    private void updateStopVisibility() {
        ColorSelectView[] stopViews = getStopViews();
        View[] dividers = new View[]{null, divider2, divider3, divider4, null};
        for (int i = 0; i < 5; i++) {
            boolean show = i < stopCount;
            stopViews[i].setVisibility(show ? View.VISIBLE : View.GONE);
            View divider = dividers[i];
            if (divider != null) {
                divider.setVisibility(i < stopCount - 1 ? View.VISIBLE : View.GONE);
            }
        }
        // Buttons are disabled at the limits, matching the checks in addStop and removeStop.
        removeStopButton.setEnabled(stopCount > 2);
        addStopButton.setEnabled(stopCount < 5);
    }

    /**
     * Replaces the stop's info, repaints its swatch and redraws the preview.
     */
    private void setStopInfo(int index, int type, int commonColor, int pickerColor, int rgbColor, int recentColor, int color) {
        stopInfos[index] = new ColorSelectInfo(type, commonColor, pickerColor, rgbColor, recentColor, color);
        getStopViews()[index].setColor(color);
        updateGradientPreview();
    }

    private void editStop(int index) {
        // One picker dialog per stop, created on first use and then kept; the lambda captures
        // index, so each dialog writes back to its own slot.
        if (stopDialogs[index] == null) {
            stopDialogs[index] = new AppColorSelectDialog(context, (type, commonColor, pickerColor, color) -> {
                // The chosen colour is also stored as the rgb and recent fields.
                setStopInfo(index, type, commonColor, pickerColor, color, color, color);
            });
        }
        // Loads the stop's current info each time so the picker opens on the stored colour.
        stopDialogs[index].setColorSelectInfo(stopInfos[index]);
        stopDialogs[index].show();
    }

    /**
     * Builds a LEFT_RIGHT GradientDrawable from the first stopCount result colours, using opaque
     * black for any empty slot.
     */
    private void updateGradientPreview() {
        int[] gradientColors = new int[stopCount];
        for (int i = 0; i < stopCount; i++) {
            gradientColors[i] = stopInfos[i] != null ? stopInfos[i].getResultColor() : 0xFF000000;
        }
        GradientDrawable drawable =
                new GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
        // The radius is in pixels, not dp.
        drawable.setCornerRadius(8);
        gradientPreview.setBackground(drawable);
    }

    private void confirmSelection() {
        if (confirmListener == null) {
            dismiss();
            return;
        }
        // Any mode other than 0 is treated as the gradient tab.
        if (tabMode != 0) {
            List<GradientColorStop> stops = new ArrayList<>();
            for (int i = 0; i < stopCount; i++) {
                // Stops are spaced evenly over 0..1, so 3 stops give 0, 0.5 and 1; the one-stop
                // guard keeps the division away from zero.
                float position = stopCount == 1 ? 0f : (float) i / (stopCount - 1);
                int color = stopInfos[i] != null ? stopInfos[i].getResultColor() : 0xFF000000;
                stops.add(new GradientColorStop(color, position));
            }
            confirmListener.onGradientConfirmed(new BrushGradientInfo(stops, true));
        } else {
            // Reads the picker's live state, and the final colour fills the rgb, recent and result
            // fields.
            int srcType = colorPicker.getColorType();
            ColorSelectInfo info = new ColorSelectInfo(
                    srcType,
                    colorPicker.getCommonColor(),
                    colorPicker.getPickerColor(),
                    colorPicker.getColor(),
                    colorPicker.getColor(),
                    colorPicker.getColor()
            );
            confirmListener.onColorConfirmed(info);
        }
        // Dismissed only after the listener has run, on both tabs.
        dismiss();
    }
}
