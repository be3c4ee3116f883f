/*
 * Shows a progress dialog built from layout dialog_progress; setIcon swaps the image shown in the
 * iv_icon view.
 */
package cn.welrara.baselib.dialog;

import android.content.Context;
import android.widget.ImageView;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseDialog;

import org.xutils.view.annotation.ViewInject;

public class LoadingDialog extends AppBaseDialog {

    @ViewInject(R.id.iv_icon)
    private ImageView iconView;

    @Override
    public void setIcon(int icon) {
        // Relies on iconView having been injected from R.id.iv_icon; until then the field is null.
        iconView.setImageResource(icon);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_progress;
    }

    @Override
    public void initData() {
    }

    protected LoadingDialog() {
        super(null);
    }

    public LoadingDialog(Context context) {
        super(context);
    }

}
