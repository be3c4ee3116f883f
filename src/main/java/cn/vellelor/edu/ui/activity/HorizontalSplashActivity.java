package cn.vellelor.edu.ui.activity;

/**
 * Inherits everything from SplashActivity unchanged; a distinct class with no overrides.
 */
public class HorizontalSplashActivity extends SplashActivity {
}
