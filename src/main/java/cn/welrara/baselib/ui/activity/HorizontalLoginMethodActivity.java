/*
 * Reuses LoginMethodActivity unchanged, including its QQ login callbacks.
 */
package cn.welrara.baselib.ui.activity;

public class HorizontalLoginMethodActivity extends LoginMethodActivity {
}
