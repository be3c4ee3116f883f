/*
 * Bottom sheet for building a brush colour gradient from two to five stops. Each of five slots
 * keeps its own colour info and a colour picker created on first use. The stop count only decides
 * how many leading slots are shown, previewed and confirmed, so colours in hidden slots survive
 * removing and re-adding a stop. Picking a colour updates that slot's swatch and the left-to-right
 * preview. Confirming spreads the visible stops evenly from 0 to 1 into a gradient info for the
 * listener and then closes the dialog.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.BrushGradientInfo;
import cn.vellelor.edu.paint.bean.ColorSelectInfo;
import cn.vellelor.edu.paint.bean.GradientColorStop;
import cn.welrara.baselib.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

public class BrushGradientSelectDialog extends AppBaseDialog {

    public interface OnBrushGradientConfirmListener {
        void onConfirm(BrushGradientInfo gradientInfo);
    }

    /**
     * Set only by the public constructor; used for slot titles and for creating pickers.
     */
    private Context context;
    private OnBrushGradientConfirmListener confirmListener;
    /**
     * Number of leading slots in use, kept between 2 and 5 by addStop and removeStop.
     */
    private int stopCount = 2;
    /**
     * One entry per slot, hidden ones included; initViews fills any empty entry with a default.
     */
    private ColorSelectInfo[] stopInfos = new ColorSelectInfo[5];
    /**
     * A picker is created the first time its slot is tapped and reused after that.
     */
    private AppColorSelectDialog[] pickerDialogs = new AppColorSelectDialog[5];

    public void setOnBrushGradientConfirmListener(OnBrushGradientConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @ViewInject(R.id.view_gradient_preview)
    private View gradientPreview;
    @ViewInject(R.id.view_color_stop_1)
    private ColorSelectView colorStop1View;
    @ViewInject(R.id.view_color_stop_2)
    private ColorSelectView colorStop2View;
    @ViewInject(R.id.view_color_stop_3)
    private ColorSelectView colorStop3View;
    @ViewInject(R.id.view_color_stop_4)
    private ColorSelectView colorStop4View;
    @ViewInject(R.id.view_color_stop_5)
    private ColorSelectView colorStop5View;
    @ViewInject(R.id.divider_2)
    private View divider2View;
    @ViewInject(R.id.divider_3)
    private View divider3View;
    @ViewInject(R.id.divider_4)
    private View divider4View;
    @ViewInject(R.id.tv_remove_stop)
    private TextView removeStopButton;
    @ViewInject(R.id.tv_add_stop)
    private TextView addStopButton;
    @ViewInject(R.id.btn_gradient_confirm)
    private Button confirmButton;
    @ViewInject(R.id.iv_gradient_close)
    private ImageView closeButton;

    @Override
    public void initViews() {
        // Only null slots get a default, so colours already chosen survive a repeat call.
        int[] defaultColors = new int[]{0xFFFF0000, 0xFF0000FF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF00FF};
        for (int i = 0; i < 5; i++) {
            if (stopInfos[i] == null) {
                int defaultColor = defaultColors[i];
                stopInfos[i] = new ColorSelectInfo(1, defaultColor, defaultColor, defaultColor, AppUtils.getRecentColor(), defaultColor);
            }
        }
        refreshStops();
        bindClickListeners();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stretches the dialog to the full window width.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_brush_gradient_select;
    }

    private void bindClickListeners() {
        for (ColorSelectView view : getColorStopViews()) {
            view.setOnClickListener(this);
        }
        setClickListeners(addStopButton, removeStopButton, confirmButton, closeButton);
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.view_color_stop_1) {
            pickStopColor(0);
        } else if (viewId == R.id.view_color_stop_2) {
            pickStopColor(1);
        } else if (viewId == R.id.view_color_stop_3) {
            pickStopColor(2);
        } else if (viewId == R.id.view_color_stop_4) {
            pickStopColor(3);
        } else if (viewId == R.id.view_color_stop_5) {
            pickStopColor(4);
        } else if (viewId == R.id.tv_add_stop) {
            addStop();
        } else if (viewId == R.id.tv_remove_stop) {
            removeStop();
        } else if (viewId == R.id.btn_gradient_confirm) {
            confirmSelection();
        } else if (viewId == R.id.iv_gradient_close) {
            dismiss();
        }
    }

    /**
     * Besides setting bottom gravity and cancelability, gives each slot its 1-based title and
     * current colour, then syncs visibility and the preview.
     */
    private void refreshStops() {
        setFullWidthTransparent();
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
        }
        setCancelable(true);
        ColorSelectView[] views = getColorStopViews();
        for (int i = 0; i < 5; i++) {
            views[i].setColorTitle(context.getString(R.string.brush_gradient_stop_n, i + 1));
            views[i].setColor(stopInfos[i].getResultColor());
        }
        updateStopVisibility();
        updatePreview();
    }

    private void updateStopVisibility() {
        ColorSelectView[] views = getColorStopViews();
        // Divider before each stop; the first and last slots have none
        View[] dividers = new View[]{
                null,
                divider2View,
                divider3View,
                divider4View,
                null
        };
        // With 3 stops, slots 0 to 2 are shown and slots 3 and 4 are hidden; of the dividers only
        // divider2View stays visible, since index 1 is below 2.
        for (int i = 0; i < 5; i++) {
            views[i].setVisibility(i < stopCount ? View.VISIBLE : View.GONE);
            if (dividers[i] != null) {
                dividers[i].setVisibility(i < stopCount - 1 ? View.VISIBLE : View.GONE);
            }
        }
        // The buttons are disabled at the limits, matching the guards in addStop and removeStop.
        removeStopButton.setEnabled(stopCount > 2);
        addStopButton.setEnabled(stopCount < 5);
    }

    /**
     * Only the count changes; the colour stored for the newly shown slot reappears as it was.
     */
    private void addStop() {
        if (stopCount < 5) {
            stopCount++;
            updateStopVisibility();
            updatePreview();
        }
    }

    private void removeStop() {
        if (stopCount > 2) {
            stopCount--;
            updateStopVisibility();
            updatePreview();
        }
    }

    private void pickStopColor(final int stopIndex) {
        if (pickerDialogs[stopIndex] == null) {
            // The callback is tied to this slot's index, so a picker only ever updates its own
            // stop.
            pickerDialogs[stopIndex] = new AppColorSelectDialog(context, (isAlpha, rcA, rcR, resultColor) -> onStopColorChanged(stopIndex, isAlpha, rcA, rcR, resultColor, resultColor, resultColor));
        }
        // The slot's stored info is handed to the picker before each show.
        pickerDialogs[stopIndex].setColorSelectInfo(stopInfos[stopIndex]);
        pickerDialogs[stopIndex].show();
    }

    /**
     * Replaces the slot's info, then repaints its swatch and the preview.
     */
    private void onStopColorChanged(int stopIndex, int isAlpha, int rcA, int rcR, int rcG, int rcB, int resultColor) {
        stopInfos[stopIndex] = new ColorSelectInfo(isAlpha, rcA, rcR, rcG, rcB, resultColor);
        getColorStopViews()[stopIndex].setColor(resultColor);
        updatePreview();
    }

    private void updatePreview() {
        // Only the visible stops are used; black is used for a null entry.
        int[] previewColors = new int[stopCount];
        for (int i = 0; i < stopCount; i++) {
            previewColors[i] = stopInfos[i] != null ? stopInfos[i].getResultColor() : Color.BLACK;
        }
        // Colours run left to right in slot order, with corners rounded at radius 8.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, previewColors);
        drawable.setCornerRadius(8);
        gradientPreview.setBackground(drawable);
    }

    // Stops are spread evenly from 0 to 1
    private void confirmSelection() {
        List<GradientColorStop> stops = new ArrayList<>();
        for (int i = 0; i < stopCount; i++) {
            float position;
            if (stopCount == 1) {
                position = 0f;
            } else {
                // With 3 stops the positions are 0, 0.5 and 1; with 4 stops they are 0, 1/3, 2/3
                // and 1.
                position = i / (float) (stopCount - 1);
            }
            int color = stopInfos[i] != null ? stopInfos[i].getResultColor() : Color.BLACK;
            stops.add(new GradientColorStop(color, position));
        }
        BrushGradientInfo gradientInfo = new BrushGradientInfo(stops, true);
        if (confirmListener != null) {
            confirmListener.onConfirm(gradientInfo);
        }
        dismiss();
    }

    /**
     * Builds a new array on each call, in slot order, so index i matches stopInfos[i].
     */
    private ColorSelectView[] getColorStopViews() {
        return new ColorSelectView[]{colorStop1View, colorStop2View, colorStop3View, colorStop4View, colorStop5View};
    }

    protected BrushGradientSelectDialog() {
        super(null);
    }

    public BrushGradientSelectDialog(Context context) {
        super(context);
        this.context = context;
    }
}
