/*
 * Lists permission rows for camera, storage and account, and sends a tap on any of them to the
 * system app-details settings page for this package. init adapts the storage row to the running
 * SDK level.
 */
package cn.vellelor.edu.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.vellelor.edu.paint.R;
import cn.welrara.baselib.utils.ActivityUtils;

import org.xutils.view.annotation.ViewInject;

public class PermissionSettingsActivity extends PaintBaseActivity {
    @ViewInject(R.id.tv_camera_settings)
    private TextView cameraSettingsText;
    @ViewInject(R.id.tv_setting_storage)
    private TextView storageSettingsText;
    @ViewInject(R.id.tv_account_settings)
    private TextView accountSettingsText;

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.tv_camera_settings || viewId == R.id.tv_setting_storage || viewId == R.id.tv_account_settings) {
            // All three rows open the same page, addressed by a package: URI built from this app's
            // package name. The user grants or revokes permissions on that page.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            ActivityUtils.startActivity(this, intent);
        }
    }

    @Override
    public void init() {
        setClickListeners(cameraSettingsText, storageSettingsText, accountSettingsText);
        setTitleTextWithColor("系统权限管理", ContextCompat.getColor(this, R.color.main_text_color));
        int currentVersion = Build.VERSION.SDK_INT;
        // From API 29 up to 32 the storage row is hidden entirely. From 33 it stays but is
        // relabelled as the media-image permission. Below 29 the layout is left unchanged.
        if (currentVersion >= Build.VERSION_CODES.Q && currentVersion < Build.VERSION_CODES.TIRAMISU) {
            findViewById(R.id.layout_storage_permission).setVisibility(View.GONE);
        } else if (currentVersion >= Build.VERSION_CODES.TIRAMISU) {
            TextView permissionNameText = findViewById(R.id.tv_storage_permission_name);
            permissionNameText.setText(R.string.read_media_image_permission);
            TextView permissionDescText = findViewById(R.id.tv_storage_permission_description);
            permissionDescText.setText(R.string.work_photo_permission_history);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_permission_settings;
    }
}
