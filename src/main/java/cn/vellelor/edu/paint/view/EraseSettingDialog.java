/*
 * Bottom sheet for the eraser size. A slider drives both a square preview view and the eraser size
 * of the paint activity's DrawView, and each show reloads the slider and preview from the
 * DrawView's current value. The host context must be a PaintMainActivity, since both the slider
 * callback and onShow cast it.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.welrara.baselib.utils.PixeUtils;
import cn.welrara.creative.flynormalutils.view.BaseSliderBar;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class EraseSettingDialog extends AppBaseDialog implements DialogInterface.OnShowListener {
    private Context context;
    @ViewInject(R.id.iv_erase_close)
    private ImageView closeButton;
    @ViewInject(R.id.view_size_effect)
    private View sizePreview;
    @ViewInject(R.id.bsv_erase_size)
    private BaseSliderBar sizeSlider;

    public EraseSettingDialog(Context context) {
        super(context);
        this.context = context;
        // Padding and gravity are set at construction and again on every show, so a rotation
        // between shows is picked up.
        applyWindowPadding();
    }

    private void bindListeners() {
        setOnShowListener(this);
        setClickListeners(closeButton);
        // Each slider value is used directly as the preview's width and height in pixels and as
        // the eraser size; for example, 40 gives a 40 by 40 preview and setEraseSize(40).
        sizeSlider.setValueChangeListener(new BaseSliderBar.OnValueChangeListener() {
            @Override
            public void onValueChange(int value) {
                //动态改变视图大小
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sizePreview.getLayoutParams();
                params.width = value;
                params.height = value;
                sizePreview.setLayoutParams(params);
                //回调给画布设置画笔大小
                ((PaintMainActivity) context).getDrawView().setEraseSize(value);
            }
        });
    }

    private void initContent() {
        setFullWidthTransparent();
    }

    private void applyWindowPadding() {
        Window window = getWindow();
        // Landscape gets no bottom offset and portrait gets 42 dp, unless a PaintMainActivity host
        // in portrait supplies its own bottom offset height.
        int bottomOffset = PaintAppUtils.isHorizontalLayout(x.app()) ? 0 : PixeUtils.dp2px(x.app(), 42);
        //如果存在非全面屏手机，需要扣除底部导航栏高度
        if (context instanceof PaintMainActivity && !PaintAppUtils.isHorizontalLayout(x.app())) {
            bottomOffset = ((PaintMainActivity) context).getBottomOffsetHeight();
        }
        if (null != window) {
            window.getDecorView().setPadding(0, 0, 0, bottomOffset);
            window.setGravity(Gravity.BOTTOM);
        }
        enableBottomTouchDismiss(bottomOffset);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_erase_setting;
    }

    @Override
    public void initViews() {
        initContent();
        bindListeners();
    }

    @Override
    public void onViewClick(int i) {
        if (i == R.id.iv_erase_close) {
            dismiss();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        applyWindowPadding();
        //根据上次最后保存的size显示
        int radius = ((PaintMainActivity) context).getDrawView().getEraseSize();
        // The slider and preview are set from the DrawView, so the dialog keeps no size of its own
        // between shows.
        sizeSlider.setValue(radius);
        sizeSlider.invalidate();

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sizePreview.getLayoutParams();
        params.width = radius;
        params.height = radius;
        sizePreview.setLayoutParams(params);
    }
}
