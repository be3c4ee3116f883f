/*
 * Lets the user build a two-colour linear gradient for text. Start and end colours each come from
 * their own AppColorSelectDialog, created on first use, and a horizontal list picks one of eight
 * direction codes held in angleType. Every colour or direction change rebuilds the preview
 * drawable from the shared startColorInfo, endColorInfo and angleType. restoreState only stores
 * values, so it must run before initViews; initViews then fills a black start or white end for any
 * colour still missing. Confirming packs the three values into a CustomGradientInfo for the
 * listener.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.GradientAngleAdapter;
import cn.vellelor.edu.paint.bean.ColorSelectInfo;
import cn.vellelor.edu.paint.bean.CustomGradientInfo;
import cn.vellelor.edu.paint.bean.GradientAngleInfo;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;
import cn.welrara.baselib.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

/**
 * 自定义渐变颜色填充的文字对话框
 */
public class TextGradientSelectDialog extends AppBaseDialog implements OnRecyclerItemClickListener<GradientAngleInfo> {
    private final OnGradientConfirmListener confirmListener;
    @ViewInject(R.id.view_start_color)
    private ColorSelectView startColorView;
    @ViewInject(R.id.view_end_color)
    private ColorSelectView endColorView;
    @ViewInject(R.id.rv_gradient_direction)
    private RecyclerView directionList;
    @ViewInject(R.id.btn_gradient_confirm)
    private Button confirmButton;
    @ViewInject(R.id.iv_gradient_close)
    private ImageView closeButton;
    @ViewInject(R.id.view_gradient_preview)
    private View gradientPreview;
    private AppColorSelectDialog endColorDialog;
    private AppColorSelectDialog startColorDialog;
    private ColorSelectInfo endColorInfo;
    private ColorSelectInfo startColorInfo;
    private List<GradientAngleInfo> angleItems;
    private GradientAngleAdapter angleAdapter;
    private int angleType = 0;
    private final Context context;

    public TextGradientSelectDialog(Context context, OnGradientConfirmListener listener) {
        super(context);
        this.context = context;
        this.confirmListener = listener;
    }

    private void showEndColorPicker() {
        if (endColorDialog == null) {
            // The picker callback gives four values; they fill the first four ColorSelectInfo
            // slots, and the last value is repeated into the hue and rgbCode slots. That last
            // value is also what the swatch shows.
            endColorDialog = new AppColorSelectDialog(context, (type, common, picker, color) -> onEndColorChanged(type, common, picker, color, color, color));
        }
        // The cached picker is seeded with the current info each time it opens, so it starts from
        // the last chosen end colour.
        endColorDialog.setColorSelectInfo(endColorInfo);
        endColorDialog.show();
    }

    private void showStartColorPicker() {
        if (startColorDialog == null) {
            startColorDialog = new AppColorSelectDialog(context, (type, common, picker, color) -> onStartColorChanged(type, common, picker, color, color, color));
        }
        startColorDialog.setColorSelectInfo(startColorInfo);
        startColorDialog.show();
    }

    private void updatePreview() {
        // Falls back to opaque black and opaque white when a colour is missing.
        int startColor = startColorInfo != null ? startColorInfo.getResultColor() : 0xFF000000;
        int endColor = endColorInfo != null ? endColorInfo.getResultColor() : 0xFFFFFFFF;
        GradientDrawable.Orientation orientation = getOrientation(angleType);
        
        GradientDrawable gradient = new GradientDrawable(orientation, new int[]{startColor, endColor});
        // GradientDrawable takes the radius in pixels, so this is 8 px, not 8 dp.
        gradient.setCornerRadius(8);
        gradientPreview.setBackground(gradient);
    }

    /**
     * Maps a direction code to a GradientDrawable orientation, and any code outside 0–7 falls back
     * to left-to-right. It is public and static so other code can use the same mapping.
     */
    public static GradientDrawable.Orientation getOrientation(int angle) {
        switch (angle) {
            case 0: return GradientDrawable.Orientation.LEFT_RIGHT;   // 左→右
            case 4: return GradientDrawable.Orientation.RIGHT_LEFT;   // 右→左
            case 2: return GradientDrawable.Orientation.TOP_BOTTOM;   // 上→下
            case 6: return GradientDrawable.Orientation.BOTTOM_TOP;   // 下→上

            case 1: return GradientDrawable.Orientation.TL_BR;        // 左上到右下
            case 3: return GradientDrawable.Orientation.TR_BL;        // 右上到左下
            case 7: return GradientDrawable.Orientation.BR_TL;        // 右下到左上
            case 5: return GradientDrawable.Orientation.BL_TR;        // 左下到右上

            default: return GradientDrawable.Orientation.LEFT_RIGHT;
        }
    }


    private List<GradientAngleInfo> buildAngleItems() {
        List<GradientAngleInfo> items = new ArrayList<>();
        // types and labels are parallel arrays, and their order is the order shown on screen. For
        // example, index 2 pairs code 1 (top-left to bottom-right) with its label.
        int[] types = {0, 2, 1, 3, 5, 7, 4, 6};
        int[] labels = {
                R.string.gradient_left_to_right,
                R.string.gradient_top_to_bottom,
                R.string.gradient_lt_to_rb,
                R.string.gradient_rt_to_lb,
                R.string.gradient_lb_to_rt,
                R.string.gradient_rb_to_lt,
                R.string.gradient_right_to_left,
                R.string.gradient_bottom_to_top
        };
        // The bound of 8 matches both array lengths. An item is pre-selected only if its code
        // equals angleType, so a restored direction is highlighted and an unknown code highlights
        // nothing.
        for (int i = 0; i < 8; i++) {
            boolean selected = types[i] == angleType;
            items.add(new GradientAngleInfo(context.getString(labels[i]), types[i], selected));
        }
        return items;
    }

    /**
     * The listener receives references to the current ColorSelectInfo objects; a null listener
     * still closes the dialog.
     */
    private void confirm() {
        if (confirmListener != null) {
            CustomGradientInfo gradientInfo = new CustomGradientInfo();
            gradientInfo.setStartColorInfo(startColorInfo);
            gradientInfo.setEndColorInfo(endColorInfo);
            gradientInfo.setAngleType(angleType);
            confirmListener.onConfirm(gradientInfo);
        }
        dismiss();
    }

    private void setupViews() {
        setFullWidthTransparent();
        Window window = this.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
        }
        this.setCancelable(true);

        startColorView.setColorTitle(context.getString(R.string.start_gradient_color));
        // Calls getResultColor on both infos without a null check, relying on initViews to have
        // filled any missing colour first.
        startColorView.setColor(startColorInfo.getResultColor());
        endColorView.setColorTitle(context.getString(R.string.end_gradient_color));
        endColorView.setColor(endColorInfo.getResultColor());

        directionList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        angleItems = buildAngleItems();
        angleAdapter = new GradientAngleAdapter(context, angleItems, this);
        directionList.setAdapter(angleAdapter);
        updatePreview();
    }

    private void onEndColorChanged(int alpha, int red, int green, int blue, int hue, int rgbCode) {
        // A new object replaces the old one instead of changing it, so an info object handed in
        // through restoreState stays as it was.
        endColorInfo = new ColorSelectInfo(alpha, red, green, blue, hue, rgbCode);
        endColorView.setColor(rgbCode);
        updatePreview();
    }

    private void onStartColorChanged(int alpha, int red, int green, int blue, int hue, int rgbCode) {
        startColorInfo = new ColorSelectInfo(alpha, red, green, blue, hue, rgbCode);
        startColorView.setColor(rgbCode);
        updatePreview();
    }

    @Override
    public void initViews() {
        if (startColorInfo == null) {
            // Default start colour: opaque black in every colour slot, with the recent colour from
            // AppUtils in the hue slot.
            startColorInfo = new ColorSelectInfo(1, 0xFF000000, 0xFF000000, 0xFF000000, AppUtils.getRecentColor(), 0xFF000000);
        }
        if (endColorInfo == null) {
            endColorInfo = new ColorSelectInfo(1, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, AppUtils.getRecentColor(), 0xFFFFFFFF);
        }
        setupViews();
        bindClickListeners();
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.view_start_color) {
            showStartColorPicker();
        } else if (viewId == R.id.view_end_color) {
            showEndColorPicker();
        } else if (viewId == R.id.btn_gradient_confirm) {
            confirm();
        } else if (viewId == R.id.iv_gradient_close) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        if (window != null) {
            // Runs after super.onCreate so that the window's width is forced to full screen once
            // the dialog's content is set up.
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }

    @Override
    public void onItemLongClick(View view, int position, GradientAngleInfo item) {
        // 长按无操作
    }

    @Override
    public void onItemClick(View view, int position, GradientAngleInfo item) {
        // Clearing every flag before setting the clicked one keeps exactly one direction selected;
        // notifyDataSetChanged then redraws all eight items.
        for (GradientAngleInfo info : angleItems) {
            info.setSelected(false);
        }
        item.setSelected(true);
        angleType = item.getAngleType();
        angleAdapter.notifyDataSetChanged();
        updatePreview();
    }

    /** 恢复之前保存的渐变状态（起始/结束颜色 + 方向） */
    public void restoreState(CustomGradientInfo gradientInfo) {
        // A null argument keeps the current state; no views are updated here, so the values show
        // only when setupViews later reads them.
        if (gradientInfo == null) return;
        this.startColorInfo = gradientInfo.getStartColorInfo();
        this.endColorInfo = gradientInfo.getEndColorInfo();
        this.angleType = gradientInfo.getAngleType();
    }

    private void bindClickListeners() {
        // The views registered here are dispatched by id in onViewClick.
        setClickListeners(startColorView, endColorView, confirmButton, closeButton);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_text_gradient_select;
    }

    public interface OnGradientConfirmListener {
        void onConfirm(CustomGradientInfo gradientInfo);
    }
}
