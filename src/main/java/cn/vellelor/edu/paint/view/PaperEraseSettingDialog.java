/*
 * Eraser-size dialog whose slider drives both a square preview view and the eraser width of the
 * host activity, found by casting the context to PaintMainActivity or PaperPaintMainActivity. On
 * show it reads the current size back from the same host, falls back to 5 for other contexts, and
 * sets the slider and preview to it before notifying the optional state listener. Dismiss is
 * passed on as onClose.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.listener.OnDialogStateListener;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.vellelor.edu.ui.activity.PaperPaintMainActivity;
import cn.welrara.creative.flynormalutils.view.BaseSliderBar;

import org.xutils.view.annotation.ViewInject;

public class PaperEraseSettingDialog extends AppBaseDialog
        implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

    @ViewInject(R.id.iv_erase_close)
    private ImageView closeButton;
    @ViewInject(R.id.view_size_effect)
    private View sizePreview;
    @ViewInject(R.id.bsv_erase_size)
    private BaseSliderBar sizeSlider;

    private OnDialogStateListener stateListener;
    /**
     * Host activity; its type decides where slider changes are written and where the starting size
     * is read.
     */
    private Context context;

    public PaperEraseSettingDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_erase_setting;
    }

    @Override
    public void initViews() {
        initDialog();
        bindListeners();
    }

    private void initDialog() {
        makeWindowTransparent();
        adjustWindowWidth();
    }

    private void bindListeners() {
        setOnShowListener(this);
        setOnDismissListener(this);
        setClickListeners(closeButton);
        // Each slider value is used directly as the preview's width and height in pixels and as
        // the eraser size; for example, 30 gives a 30x30 preview.
        sizeSlider.setValueChangeListener(new BaseSliderBar.OnValueChangeListener() {
            @Override
            public void onValueChange(int value) {
                // The cast requires the preview's layout params to be LinearLayout.LayoutParams.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) sizePreview.getLayoutParams();
                lp.width = value;
                lp.height = value;
                sizePreview.setLayoutParams(lp);
                // With a context of any other type, only the preview changes.
                if (context instanceof PaintMainActivity) {
                    ((PaintMainActivity) context).getDrawView().setEraseSize(value);
                } else if (context instanceof PaperPaintMainActivity) {
                    ((PaperPaintMainActivity) context).setEraserWidth(value);
                }
            }
        });
    }

    @Override
    public void onViewClick(int resId) {
        if (resId == R.id.iv_erase_close) {
            dismiss();
        }
    }

    public void setStateListener(OnDialogStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (null != stateListener) {
            stateListener.onClose();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // 读取当前橡皮擦大小
        int eraseSize;
        // Read on every show so the slider reflects size changes made elsewhere.
        if (context instanceof PaintMainActivity) {
            eraseSize = ((PaintMainActivity) context).getDrawView().getEraseSize();
        } else if (context instanceof PaperPaintMainActivity) {
            eraseSize = ((PaperPaintMainActivity) context).getEraserWidth();
        } else {
            // Fallback size for hosts that have no eraser.
            eraseSize = 5;
        }
        sizeSlider.setValue(eraseSize);
        sizeSlider.invalidate();
        // The preview is sized to the starting value so it matches even before the slider is
        // moved.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) sizePreview.getLayoutParams();
        lp.width = eraseSize;
        lp.height = eraseSize;
        sizePreview.setLayoutParams(lp);
        if (null != stateListener) {
            stateListener.onShow();
        }
    }
}
