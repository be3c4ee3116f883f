/*
 * Tells the user a permission was refused and offers two buttons. Cancel just dismisses. Setting
 * opens this app's system details page, where the permission can be granted, and then dismisses.
 */
package cn.welrara.baselib.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseDialog;
import cn.welrara.baselib.utils.ActivityUtils;

import org.xutils.view.annotation.ViewInject;

public class PermissionRefuseTipDialog extends AppBaseDialog {

    @ViewInject(R.id.tv_cancel)
    private TextView tvCancel;
    @ViewInject(R.id.tv_setting)
    private TextView tvSetting;
    /**
     * Kept from the constructor to build the package URI and to start the settings activity.
     */
    private Context context;
    @Override
    public int getLayoutId() {
        return R.layout.dialog_permission_refuse;
    }

    @Override
    public void initData() {
        // Back press and a tap outside both close the dialog, the same as the cancel button.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setClickListeners(tvCancel, tvSetting);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            dismiss();
        } else if (id == R.id.tv_setting) {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            // NEW_TASK lets the settings screen start even when context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Builds a URI such as package:com.example.app, which the details-settings action uses
            // to pick the app.
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            ActivityUtils.startActivity(context, intent);
            dismiss();
        }
    }

    protected PermissionRefuseTipDialog() {
        super(null);
    }

    public PermissionRefuseTipDialog(Context context) {
        super(context);
        this.context = context;
    }
}
