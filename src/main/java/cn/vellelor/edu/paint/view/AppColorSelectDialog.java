/*
 * Shows the color picker view as a full-width dialog anchored to the bottom, with confirm and
 * cancel buttons. When the content is taller than the dialog, adjustDialogHeight shrinks the
 * preset grid or the palette by the overflow. It runs on each layout change of the root and,
 * through a post, after each tab switch. Initial colors come from setColorSelectInfo and are
 * applied again in onShow, since the picker view exists only after onCreate. Confirm passes the
 * picker's type, both tab colors and the active color to the listener, then closes the dialog.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.ColorSelectInfo;
import cn.welrara.baselib.utils.PixeUtils;

import net.margaritov.preference.colorpicker.ColorPickerView;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AppColorSelectDialog extends AppBaseDialog implements DialogInterface.OnShowListener {
    /**
     * 颜色选择视图，包含常用色和调色板
     */
    @ViewInject(R.id.view_app_color_picker)
    private AppColorPickerView pickerView;
    @ViewInject(R.id.tv_color_select_title)
    private TextView titleText;
    /**
     * The palette inside pickerView's layout, injected here by id so its height can be set.
     */
    @ViewInject(R.id.color_picker_view)
    private ColorPickerView colorPicker;
    /**
     * 确定，取消
     */
    @ViewInject(R.id.layout_confirm)
    private LinearLayout confirmLayout;
    @ViewInject(R.id.layout_cancel)
    private LinearLayout cancelLayout;
    /**
     * The preset grid inside pickerView; its height is cut when the content overflows on the
     * preset tab.
     */
    @ViewInject(R.id.rv_common_color)
    private RecyclerView commonColorList;
    @ViewInject(R.id.layout_dialog_root)
    private LinearLayout dialogRootLayout;
    @ViewInject(R.id.layout_palette)
    private LinearLayout paletteLayout;

    /**
     * 上下文
     */
    private final Context context2;
    /**
     * 初始化色彩信息
     */
    private ColorSelectInfo selectInfo;

    private OnColorSelectListener colorSelectListener;
    /**
     * 标题信息
     */
    private String title;

    /**
     * 窗口底部距离
     */
    private int bottomPadding;

    public AppColorSelectDialog(Context context, OnColorSelectListener listener) {
        super(context);
        this.context2 = context;
        this.colorSelectListener = listener;
    }

    /**
     * 根据对话框内容与实际的高度，调整颜色选择面板的大小
     */
    private void adjustDialogHeight() {

        /*
        确保pickerView已完成测量
         */
        int pickerHeight = pickerView.getHeight();
        // Skips until the picker has been laid out; the next layout change calls this method
        // again.
        if (pickerHeight <= 0) {
            return;
        }
        int pickerWidth = pickerView.getWidth();
        if (pickerWidth <= 0) {
            return;
        }

        // The root's real size as laid out in the window, which the wanted height is compared
        // against.
        int realDialogWidth = dialogRootLayout.getWidth();
        int realDialogHeight = dialogRootLayout.getHeight();

        /*
        完全根据内容测量出来的高度，即wrap_content的高度
         */
        dialogRootLayout.measure(
                View.MeasureSpec.makeMeasureSpec(realDialogWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST)
        );
        // Measuring with the exact real width and an AT_MOST bound of 10000 px gives the height
        // the content wants.
        int measuredDialogHeight = dialogRootLayout.getMeasuredHeight();
        Log.i("ColorSelectDialog", "根实际宽度:" + realDialogWidth);
        Log.i("ColorSelectDialog", "根实际高度:" + realDialogHeight);
        Log.i("ColorSelectDialog", "根测量高度:" + measuredDialogHeight);

        /*
        overflow代表溢出高度
         */
        int overflow = measuredDialogHeight - realDialogHeight;
        // For example, a wanted 1400 px in a 1200 px root gives an overflow of 200, and nothing is
        // done when the content already fits.
        if (overflow <= 0) {
            return;
        }

        if (pickerView.getColorType() == 1) {
            /*
            如果通用色列表尚未绘制完成，则直接返回
             */
            int commonColorHeight = commonColorList.getHeight();
            if (commonColorHeight <= 0) {
                return;
            }
            // 调整大小
            int finalHeight = commonColorHeight - overflow;
            // For example, a 600 px grid with 200 px of overflow becomes 400 px; an overflow as
            // large as the grid leaves it unchanged.
            if (finalHeight <= 0) {
                return;
            }
            ViewGroup.LayoutParams layoutParams = commonColorList.getLayoutParams();
            layoutParams.height = finalHeight;
            // New layout params trigger a new layout, which fires the root's layout listener and
            // runs this method again with the new sizes.
            commonColorList.setLayoutParams(layoutParams);
        } else if (pickerView.getColorType() == 2) {
            /*
            调色板模式下，根据溢出高度缩小调色板
             */
            int pickerColorHeight = colorPicker.getHeight();
            Log.i("ColorSelectDialog", "调色板高度:" + pickerColorHeight);
            if (pickerColorHeight <= 0) {
                return;
            }
            // 先隐藏调色板布局，再重新测量根布局的高度
            paletteLayout.setVisibility(View.GONE);
            dialogRootLayout.measure(
                    View.MeasureSpec.makeMeasureSpec(realDialogWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST)
            );
            int measuredDialogHeight2 = dialogRootLayout.getMeasuredHeight() + PixeUtils.dp2px(x.app(), 10.0F);
            Log.i("ColorSelectDialog", "根测量高度:" + measuredDialogHeight2);
            // Made visible again before the next layout pass, so GONE is only used for this
            // measurement.
            paletteLayout.setVisibility(View.VISIBLE);
            int measureHeight = measuredDialogHeight2 + pickerColorHeight;
            int overflow2 = measureHeight - realDialogHeight;
            if (overflow2 <= 0) {
                return;
            }
            // For example, 700 px without the palette plus a 500 px palette is 1200 px; in a 1100
            // px root the overflow is 100, and the palette becomes 400 px.
            int finalHeight = pickerColorHeight - overflow2;
            if (finalHeight <= 0) {
                return;
            }
            ViewGroup.LayoutParams layoutParams = colorPicker.getLayoutParams();
            layoutParams.height = finalHeight;
            colorPicker.setLayoutParams(layoutParams);
        }
    }

    private void initEvent() {
        // 绑定可点击事件
        setClickListeners(confirmLayout, cancelLayout);
        // initViews runs in onCreate, so this listener is in place before the dialog first shows.
        setOnShowListener(this);
        dialogRootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.i("ColorSelectDialog", "initEvent->onLayoutChange");
                // Runs after every layout of the root, including those caused by this method's own
                // size changes.
                adjustDialogHeight();
            }
        });

        // A tab switch changes which panel is visible, so the height is checked again once the
        // switch is laid out.
        pickerView.setOnSelectTabListener(AppColorSelectDialog.this::onSelectTab);
    }

    private void initView() {
        // 让对话框的背景变透明
        setFullWidthTransparent();

        applyWindowGravity();

        commonColorList.setItemAnimator(null);
        pickerView.setColorEffectVisible(true);
    }

    private void onSelectTabChanged() {
        Log.i("ColorSelectDialog", "initEvent->onSelectTab");
        adjustDialogHeight();
    }

    private void onSelectTab(int selectType) {
        // 通过post将重新调整尺寸的操作放到队列最后，等待切换tab后的布局完成
        pickerView.post(AppColorSelectDialog.this::onSelectTabChanged);
    }

    /**
     * 应用窗口的重力属性
     */
    private void applyWindowGravity() {
        Window window = getWindow();
        if (window != null) {
            // Decor padding together with BOTTOM gravity leaves a gap of bottomPadding pixels
            // under the content, and touches in that gap dismiss the dialog.
            if (bottomPadding > 0) {
                // 让窗口底部留出一定的空间
                window.getDecorView().setPadding(0, 0, 0, bottomPadding);
            }
            window.setGravity(Gravity.BOTTOM);
        }
        // A zero or negative offset adds neither padding nor touch dismissal.
        if (bottomPadding > 0) {
            // 允许点击底部空白区域，dismiss当前对话框
            enableBottomTouchDismiss(bottomPadding);
        }
    }

    @Override
    public void initViews() {
        initView();
        initEvent();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_app_color_select;
    }

    @Override
    public void onViewClick(int id) {
        if (id == R.id.layout_cancel) {
            dismiss();
        } else if (id == R.id.layout_confirm) {
            // Without a listener, confirm neither reports nor closes the dialog; only cancel
            // closes it then.
            if (colorSelectListener != null) {
                // getColor picks by the active tab, so resultColor equals commonColor on tab 1 and
                // pickerColor on tab 2.
                colorSelectListener.onColorSelected(pickerView.getColorType(), pickerView.getCommonColor(), pickerView.getPickerColor(), pickerView.getColor());
                dismiss();
            }
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // 自定义标题
        if (!TextUtils.isEmpty(title)) {
            // Applied only when non-empty, so otherwise the layout's own title stays.
            titleText.setText(title);
        }
        // 设置初始化的颜色
        if (selectInfo != null) {
            // This applies the selection again on show, because applyColorSelection skips a null
            // pickerView when setColorSelectInfo is called before creation.
            applyColorSelection(selectInfo.getSelectType(), selectInfo.getCommonColor(), selectInfo.getPickerColor(), selectInfo.getResultColor());
        }
    }

    /**
     * 设置对话框底部边距
     *
     * @param bottomPadding 底部边距
     */
    public void setBottomOffset(int bottomPadding) {
        // Applies the padding and gravity to the window at once, and each call replaces the bottom
        // touch listener.
        this.bottomPadding = bottomPadding;
        // 刷新窗口的重力属性
        applyWindowGravity();
    }

    /**
     * 应用颜色选择的部分数据，包括常用色 调色板等
     *
     * @param selectType   选择类型
     * @param commonColor  常用色
     * @param pickerColor  选择器颜色
     * @param effectColor 效果颜色
     */
    public void applyColorSelection(int selectType, int commonColor, int pickerColor, int effectColor) {
        // A call before creation is ignored here.
        if (pickerView != null) {
            pickerView.setSelectColor(selectType, commonColor, pickerColor, effectColor);
        }
    }

    /**
     * 一般作为当前对话框的初始化颜色选择结果
     *
     * @param colorSelectInfo 颜色选择信息
     */
    public void setColorSelectInfo(ColorSelectInfo colorSelectInfo) {
        // Stored so that onShow can apply it once the views exist; resultColor is passed as the
        // effect color.
        this.selectInfo = colorSelectInfo;
        if (this.selectInfo != null) {
            applyColorSelection(selectInfo.getSelectType(), selectInfo.getCommonColor(), selectInfo.getPickerColor(), selectInfo.getResultColor());
        }
    }

    /**
     * 设置AppColorSelectDialog的标题信息
     *
     * @param title 标题信息
     */
    public void setDialogTitle(String title) {
        // Read only in onShow, so a title set while the dialog is showing appears the next time it
        // is shown.
        this.title = title;
    }

    /**
     * 点击颜色选择之后的回调
     */
    public interface OnColorSelectListener {
        /**
         * 当确认之后调用
         *
         * @param selectType  颜色选择类型，普通颜色还是自定义颜色
         * @param commonColor 普通色值
         * @param customColor 自定义色值
         * @param resultColor 最终选择的颜色
         */
        void onColorSelected(int selectType, int commonColor, int customColor, int resultColor);
    }
}
