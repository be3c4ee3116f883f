/*
 * Dialog for choosing among four pen styles and a stroke width on the main paint activity. Tapping
 * a pen row writes its numeric type to BaseGlobalValue.penType, highlights its image and reports
 * the type through OnPenTypeSelectListener. Two of the rows are VIP-only; for other users they
 * close the dialog and report onPenLocked instead. The slider resizes a square preview and pushes
 * each value to the activity, and onShow copies the activity's current width back into both. The
 * host context must be a PaperPaintMainActivity, since both the slider listener and onShow cast to
 * it.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.listener.OnDialogStateListener;
import cn.vellelor.edu.ui.activity.PaperPaintMainActivity;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.creative.flynormalutils.view.BaseSliderBar;

import org.xutils.view.annotation.ViewInject;

public class PaperPaintSettingDialog extends AppBaseDialog
        implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

    @ViewInject(R.id.iv_paint_setting_close)
    private ImageView closeView;
    @ViewInject(R.id.layout_ball_pen)
    private LinearLayout ballPenLayout;
    @ViewInject(R.id.layout_pencil_pen)
    private LinearLayout pencilPenLayout;
    @ViewInject(R.id.layout_pen)
    private LinearLayout penLayout;
    @ViewInject(R.id.layout_marker_pen)
    private LinearLayout markerPenLayout;
    @ViewInject(R.id.img_ball_pen)
    private ImageView ballPenImage;
    @ViewInject(R.id.img_pencil_pen)
    private ImageView pencilPenImage;
    @ViewInject(R.id.img_marker_pen)
    private ImageView markerPenImage;
    @ViewInject(R.id.img_pen)
    private ImageView penImage;
    @ViewInject(R.id.view_size_effect)
    private View sizePreviewView;
    @ViewInject(R.id.bsv_paint_size)
    private BaseSliderBar sizeSlider;


    private final Context context;
    private View[] penViews;
    /**
     * Highlight for the selected pen image; selectPen clears every other pen image to transparent.
     */
    private int selectedColor;
    private OnDialogStateListener stateListener;

    public PaperPaintSettingDialog(Context context) {
        super(context);
        this.context = context;
        this.selectedColor = Color.parseColor("#bfbfbf");
    }

    private void bindListeners() {
        setClickListeners(closeView, ballPenLayout, pencilPenLayout, penLayout, markerPenLayout);
        setOnShowListener(this);
        setOnDismissListener(this);

        // Each value becomes the preview's width and height in pixels and the activity's pen
        // width, so a value of 20 shows a 20 by 20 square.
        sizeSlider.setValueChangeListener(new BaseSliderBar.OnValueChangeListener() {
            @Override
            public void onValueChange(int value) {
                Log.i("PaintSettingDialog", "onValueChange->value:" + value);

                LinearLayout.LayoutParams layoutParams =
                        (LinearLayout.LayoutParams) sizePreviewView.getLayoutParams();
                layoutParams.width = value;
                layoutParams.height = value;
                sizePreviewView.setLayoutParams(layoutParams);

                ((PaperPaintMainActivity) context).setPenWidth(value);
            }
        });

    }

    private void setupViews() {
        makeWindowTransparent();
        adjustWindowWidth();
    }

    /**
     * Clears all four highlights before marking the given view, so only the tapped pen stays
     * highlighted.
     */
    private void selectPen(int penType, View view) {
        BaseGlobalValue.penType = penType;
        for (View currentView : penViews) {
            currentView.setBackgroundColor(Color.TRANSPARENT);
        }
        view.setBackgroundColor(selectedColor);
    }

    @Override
    public void initViews() {
        collectPenViews();
        setupViews();
        bindListeners();
    }

    /**
     * Row to type mapping is ball 2, pencil 3, pen 1, marker 4. Without VIP, the pen and marker
     * rows change neither penType nor the highlight.
     */
    @Override
    public void onViewClick(int i) {
        if (i == R.id.iv_paint_setting_close) {
            dismiss();

        } else if (i == R.id.layout_ball_pen) {
            selectPen(2, ballPenImage);
            if (penTypeListener != null) {
                penTypeListener.onPenSelected(2);
            }

        } else if (i == R.id.layout_pencil_pen) {
            selectPen(3, pencilPenImage);
            if (penTypeListener != null) {
                penTypeListener.onPenSelected(3);
            }

        } else if (i == R.id.layout_pen) {
            if (!BaseAppUtils.isVip()) {
                dismiss();
                if (penTypeListener != null) {
                    penTypeListener.onPenLocked();
                }
            } else {
                selectPen(1, penImage);
                if (penTypeListener != null) {
                    penTypeListener.onPenSelected(1);
                }
            }

        } else if (i == R.id.layout_marker_pen) {
            if (!BaseAppUtils.isVip()) {
                dismiss();
                if (penTypeListener != null) {
                    penTypeListener.onPenLocked();
                }
            } else {
                selectPen(4, markerPenImage);
                if (penTypeListener != null) {
                    penTypeListener.onPenSelected(4);
                }
            }

        }
    }

    /**
     * Only notifies the state listener; pen type and width were already applied as the user
     * changed them.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (stateListener != null) {
            stateListener.onClose();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The cast to int drops any fraction, so the slider and preview start at the stroke width
        // in use.
        int penWidth = (int) ((PaperPaintMainActivity) context).getPenWidth();
        sizeSlider.setValue(penWidth);
        sizeSlider.invalidate();

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) sizePreviewView.getLayoutParams();
        layoutParams.width = penWidth;
        layoutParams.height = penWidth;
        sizePreviewView.setLayoutParams(layoutParams);

        if (stateListener != null) {
            stateListener.onShow();
        }
    }

    /**
     * Optional; every use is null-checked, so pen clicks still update penType without it.
     */
    private OnPenTypeSelectListener penTypeListener;

    /**
     * Must run before any pen click, since selectPen walks this array; initViews calls it first.
     */
    private void collectPenViews() {
        penViews = new View[]{ballPenImage, pencilPenImage, penImage, markerPenImage};
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_paper_paint_setting;
    }

    public interface OnPenTypeSelectListener {
        void onPenSelected(int penType);

        void onPenLocked();
    }

    public void setPenTypeListener(OnPenTypeSelectListener penTypeListener) {
        this.penTypeListener = penTypeListener;
    }

    public void setStateListener(OnDialogStateListener stateListener) {
        this.stateListener = stateListener;
    }
}
