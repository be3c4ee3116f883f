/*
 * Reuses AppSupportActivity unchanged, including its purchase result handling.
 */
package cn.welrara.baselib.ui.activity;

public class HorizontalAppSupportActivity extends AppSupportActivity {
}
