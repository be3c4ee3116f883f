/*
 * Reuses RegisterActivity unchanged; all behaviour comes from the parent.
 */
package cn.welrara.baselib.ui.activity;

public class HorizontalRegisterActivity extends RegisterActivity {
}
