/*
 * Base activity that gives subclasses a gallery-pick and crop flow, lifecycle hooks gated on
 * privacy consent, and forwarding of window focus to child fragments. selectPhoto(listener) and
 * cropPhoto store a listener in a field and launch an activity for a result. cropPhoto also stores
 * an output path. onActivityResult matches the request code and hands back the picked uri or the
 * stored crop path. Only one listener of each kind is held, so a second call replaces the first.
 * onCreate applies full screen before super.onCreate, and onPause/onResume report to StatService
 * only after isAgreePrivacy returns true.
 */
package cn.welrara.baselib.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.service.HuaweiAuthService;
import cn.welrara.baselib.service.SharedPreferenceService;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.UUID;

public abstract class AppBaseActivity extends AppCompatActivity {
    final String TAG = AppBaseActivity.class.getSimpleName();
    /**
     * These codes are private, so onActivityResult can tell this class's pick and crop results
     * apart. A selectPhoto(int) caller using another code gets no listener callback from here.
     */
    private static final int REQUEST_SELECT_PHOTO = 2101;
    private static final int REQUEST_CROP_PHOTO = 2102;

    public interface OnSelectPhotoListener {
        void onPhotoSelected(Uri uri);
    }

    public interface OnCropPhotoListener {
        void onPhotoCropped(String path);
    }

    private OnSelectPhotoListener selectPhotoListener;
    private OnCropPhotoListener cropPhotoListener;
    /**
     * Output file chosen by the latest cropPhoto call. onActivityResult hands it back unchanged,
     * so it only means something after a crop returns RESULT_OK.
     */
    private String cropPath;

    /**
     * Stores the listener first, then opens the picker under REQUEST_SELECT_PHOTO, so the chosen
     * uri reaches onPhotoSelected.
     */
    public void selectPhoto(OnSelectPhotoListener listener) {
        selectPhotoListener = listener;
        selectPhoto(REQUEST_SELECT_PHOTO);
    }

    /**
     * Opens the gallery; the picked image's uri comes back to onActivityResult under requestCode.
     */
    public void selectPhoto(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the app's crop screen on uri; the cropped image is written to a cache file whose path
     * goes to the listener.
     */
    public void cropPhoto(Uri uri, int maxWidth, int maxHeight, float aspect, OnCropPhotoListener listener) {
        Intent intent;
        try {
            // The crop screen is loaded by class name at run time. If that class is not found, the
            // method returns before setting the listener or path, and the caller gets no callback.
            intent = new Intent(this, Class.forName("cn.vellelor.edu.ui.activity.CustomCropActivity"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }
        cropPhotoListener = listener;
        // A random UUID gives each crop its own .png in the cache directory, so a new crop never
        // writes over an earlier one.
        cropPath = new File(getCacheDir(), UUID.randomUUID().toString() + ".png").getAbsolutePath();
        intent.putExtra("photo_path", uri);
        intent.putExtra("crop_path", cropPath);
        intent.putExtra("crop_max_width", maxWidth);
        intent.putExtra("crop_max_height", maxHeight);
        intent.putExtra("crop_aspect", aspect);
        intent.putExtra("is_free_crop", false);
        startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped, so neither listener fires unless the result is
        // RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }
        // A pick result with no data intent or a null uri is ignored.
        if (requestCode == REQUEST_SELECT_PHOTO && data != null && data.getData() != null
                && selectPhotoListener != null) {
            selectPhotoListener.onPhotoSelected(data.getData());
        } else if (requestCode == REQUEST_CROP_PHOTO && cropPhotoListener != null) {
            // The crop result's intent is not read; the path fixed in cropPhoto is returned
            // instead.
            cropPhotoListener.onPhotoCropped(cropPath);
        }
    }

    /**
     * True only while the activity is neither finishing nor destroyed; callbacks can check it
     * before touching the UI.
     */
    public boolean isAlive() {
        return !isDestroyed() && !isFinishing();
    }

    /**
     * Full screen is applied only while BaseGlobalValue.isFullScreen is true; otherwise the window
     * keeps its normal flags.
     */
    private void enableFullScreenIfNeeded() {
        if (!BaseGlobalValue.isFullScreen) {
            return;
        }
        setFullScreen();
    }

    public void setFullScreen() {
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // This runs before super.onCreate, so the fullscreen flag is already on the window when a
        // subclass sets its content after calling super.
        enableFullScreenIfNeeded();
        super.onCreate(savedInstanceState);

        // HuaweiAuthService.ensureSignedIn is called only once the privacy agreement is recorded.
        if (SharedPreferenceService.isAgreePrivacy()) {
            HuaweiAuthService.ensureSignedIn();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so a later getIntent returns the newest intent rather than
        // the one that first started the activity.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (SharedPreferenceService.isAgreePrivacy()) {
            StatService.onPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (SharedPreferenceService.isAgreePrivacy()) {
            StatService.onResume(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Forwards the focus change to each added fragment that is an AppBaseFragment; other
        // fragments are skipped.
        FragmentManager fm = getSupportFragmentManager();
        for (final Fragment f : fm.getFragments()) {
            if (f instanceof AppBaseFragment) {
                ((AppBaseFragment) f).onWindowFocusChanged(hasFocus);
            }
        }
    }
}
