/*
 * Reuses ForeverCloseAdActivity unchanged, including its purchase result handling.
 */
package cn.welrara.baselib.ui.activity;

public class HorizontalForeverCloseAdActivity extends ForeverCloseAdActivity {
}
