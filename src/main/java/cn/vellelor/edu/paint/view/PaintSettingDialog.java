/*
 * Lets the user pick a stroke style (solid or dotted), a pen type and a pen size for the drawing
 * screen. Choices take effect at once: style and pen type go into BaseGlobalValue fields, and size
 * goes into the PaintMainActivity's draw view through the slider. Each show reapplies the bottom
 * window padding, replays the stored stroke style to refresh its highlight, and syncs the slider
 * and size preview from the draw view. The context must be a PaintMainActivity wherever the draw
 * view is read.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.utils.PixeUtils;
import cn.welrara.creative.flynormalutils.view.BaseSliderBar;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 画笔设置对话框
 */
public class PaintSettingDialog extends AppBaseDialog implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
    @ViewInject(R.id.iv_paint_setting_close)
    private ImageView closeButton;
    @ViewInject(R.id.layout_solid_line)
    private LinearLayout solidLineLayout;
    @ViewInject(R.id.layout_dotted_line)
    private LinearLayout dottedLineLayout;
    @ViewInject(R.id.img_solid_line)
    private ImageView solidLineImage;
    @ViewInject(R.id.img_dotted_line)
    private ImageView dottedLineImage;
    @ViewInject(R.id.layout_ball_pen)
    private LinearLayout ballPenLayout;
    @ViewInject(R.id.layout_pencil_pen)
    private LinearLayout pencilPenLayout;
    @ViewInject(R.id.layout_air_brush_pen)
    private LinearLayout airBrushPenLayout;
    @ViewInject(R.id.layout_air_brush_pen2)
    private LinearLayout airBrushPen2Layout;
    @ViewInject(R.id.layout_light_pen)
    private LinearLayout lightPenLayout;
    @ViewInject(R.id.layout_rainbow_pen)
    private LinearLayout rainbowPenLayout;
    @ViewInject(R.id.img_ball_pen)
    private ImageView ballPenImage;
    @ViewInject(R.id.img_pencil_pen)
    private ImageView pencilPenImage;
    @ViewInject(R.id.img_air_brush)
    private ImageView airBrushImage;
    @ViewInject(R.id.img_air_brush2)
    private ImageView airBrushImage2;
    @ViewInject(R.id.img_light_pen)
    private ImageView lightPenImage;
    @ViewInject(R.id.img_rainbow_pen)
    private ImageView rainbowPenImage;
    @ViewInject(R.id.view_size_effect)
    private View sizeEffectView;
    @ViewInject(R.id.bsv_paint_size)
    private BaseSliderBar sizeSlider;

    /**
     * Holds every pen icon, so selectPen can clear all highlights before marking one.
     */
    private View[] penImages;
    private final Context context;

    public PaintSettingDialog(Context context) {
        super(context);
        this.context = context;
        // Runs before the views are set up. It needs only the window and the context field
        // assigned just above.
        applyWindowPadding();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_paint_setting;
    }

    private void initPenImages() {
        penImages = new View[]{ballPenImage, pencilPenImage, airBrushImage, airBrushImage2, lightPenImage, rainbowPenImage};
    }

    private void setupListeners() {
        // Taps on all these views arrive in onViewClick, keyed by view id.
        setClickListeners(closeButton, solidLineLayout, dottedLineLayout, ballPenLayout,
                pencilPenLayout, airBrushPenLayout, lightPenLayout, rainbowPenLayout, airBrushPen2Layout);
        setOnShowListener(this);

        setOnShowListener(this);
        setOnDismissListener(this);

        // Size changes apply to the pen as the slider moves; there is no confirm step.
        sizeSlider.setValueChangeListener(new BaseSliderBar.OnValueChangeListener() {
            @Override
            public void onValueChange(int value) {
                Log.i("PaintSettingDialog", "onValueChange->value:" + value);
                // The cast of context to PaintMainActivity below throws ClassCastException for any
                // other context.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sizeEffectView.getLayoutParams();
                // The slider value is used directly as the preview's width and height in pixels,
                // so a value of 20 shows a 20 px square.
                params.width = value;
                params.height = value;
                sizeEffectView.setLayoutParams(params);

                ((PaintMainActivity) context).getDrawView().setPenSize(value);
            }
        });
    }

    private void initViews3() {
        setFullWidthTransparent();
    }

    @Override
    public void initViews() {
        initPenImages();
        initViews3();
        setupListeners();
    }

    /**
     * Stores the mode in a global field, then clears the background of every pen icon and
     * highlights only the selected one.
     */
    private void selectPen(int mode, View selectedItem) {
        // 选择画笔
        BaseGlobalValue.currentPenType = mode;
        // 设置图标背景
        for (View penImage : penImages) {
            penImage.setBackgroundColor(Color.TRANSPARENT);
        }
        selectedItem.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBlack_20));
    }

    private void applyWindowPadding() {
        Window window = getWindow();
        // A horizontal layout gets no bottom gap. A vertical one gets 42 dp, replaced by the
        // activity's bottom offset height when the context is a PaintMainActivity.
        int bottomPadding = PaintAppUtils.isHorizontalLayout(x.app()) ? 0 : PixeUtils.dp2px(x.app(), 42.0F);
        if (context instanceof PaintMainActivity) {
            if (!PaintAppUtils.isHorizontalLayout(x.app())) {
                bottomPadding = ((PaintMainActivity) context).getBottomOffsetHeight();
            }
        }
        if (null != window) {
            window.getDecorView().setPadding(0, 0, 0, bottomPadding);
            window.setGravity(Gravity.BOTTOM);
        }

        enableBottomTouchDismiss(bottomPadding);
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.iv_paint_setting_close) {
            dismiss();
        } else if (viewId == R.id.layout_solid_line) {
            solidLineImage.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBlack_20));
            dottedLineImage.setBackgroundColor(Color.TRANSPARENT);
            // Code 1 marks solid lines and 2 marks dotted ones; onShow reads the same codes back.
            BaseGlobalValue.strokeStyle = 1;
        } else if (viewId == R.id.layout_dotted_line) {
            solidLineImage.setBackgroundColor(Color.TRANSPARENT);
            dottedLineImage.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBlack_20));
            BaseGlobalValue.strokeStyle = 2;
        } else if (viewId == R.id.layout_ball_pen) {
            // Pen codes: ball 1, pencil 2, air brush 3, light 4, rainbow 5, second air brush 6.
            selectPen(1, ballPenImage);
        } else if (viewId == R.id.layout_pencil_pen) {
            selectPen(2, pencilPenImage);
        } else if (viewId == R.id.layout_air_brush_pen) {
            selectPen(3, airBrushImage);
        } else if (viewId == R.id.layout_air_brush_pen2) {
            selectPen(6, airBrushImage2);
        } else if (viewId == R.id.layout_light_pen) {
            selectPen(4, lightPenImage);
        } else if (viewId == R.id.layout_rainbow_pen) {
            selectPen(5, rainbowPenImage);
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Computed again on every show, so a change of layout orientation since construction is
        // picked up.
        applyWindowPadding();

        // performClick goes through onViewClick and refreshes the highlight. Any other stored
        // style leaves both highlights as they were.
        if (BaseGlobalValue.strokeStyle == 1) {
            solidLineLayout.performClick();
        } else if (BaseGlobalValue.strokeStyle == 2) {
            dottedLineLayout.performClick();
        }

        // The float pen size is truncated, so 12.7 becomes 12. The preview uses the same value, as
        // onValueChange does.
        int value = (int) ((PaintMainActivity) context).getDrawView().getPenSize();
        sizeSlider.setValue(value);
        sizeSlider.invalidate();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sizeEffectView.getLayoutParams();
        params.width = value;
        params.height = value;
        sizeEffectView.setLayoutParams(params);

    }

    /**
     * Nothing to do on dismiss; the chosen settings are already stored.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

    }
}
