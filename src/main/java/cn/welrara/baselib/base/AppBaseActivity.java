package cn.welrara.baselib.base;

import android.content.Intent;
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

/**
 * Base activity for the app. Full screen is decided before the window is built, and sign-in and
 * statistics only run once the user has agreed to the privacy terms.
 */
public abstract class AppBaseActivity extends AppCompatActivity {
    final String TAG = AppBaseActivity.class.getSimpleName();

    public boolean isAlive() {
        return !isDestroyed() && !isFinishing();
    }

    /**
     * Full screen is applied only while BaseGlobalValue.enableAds is true; otherwise the window
     * keeps its normal flags.
     */
    private void enableFullScreenIfNeeded() {
        if (!BaseGlobalValue.enableAds) {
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
        // Runs before super.onCreate, so the flag is on the window before any subclass sets its
        // content.
        enableFullScreenIfNeeded();
        super.onCreate(savedInstanceState);

        if (SharedPreferenceService.isAgreePrivacy()) {
            HuaweiAuthService.ensureSignedIn();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it rather than the one that first
        // started the activity.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uses the same consent check as onResume so statistics calls come in pause and resume
        // pairs.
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
        // Only AppBaseFragment instances get the focus change; any other attached fragment is
        // skipped.
        FragmentManager fm = getSupportFragmentManager();
        for (final Fragment f : fm.getFragments()) {
            if (f instanceof AppBaseFragment) {
                ((AppBaseFragment) f).onWindowFocusChanged(hasFocus);
            }
        }
    }
}
