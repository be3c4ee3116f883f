/*
 * Horizontal variant that reuses SplashAdShowActivity's behaviour unchanged under its own class.
 */
package cn.vellelor.edu.ui.activity;

public class HorizontalSplashAdShowActivity extends SplashAdShowActivity {
}
