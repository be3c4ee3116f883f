/*
 * Reuses MyAccountActivity unchanged; all behaviour comes from the parent.
 */
package cn.welrara.baselib.ui.activity;

public class HorizontalMyAccountActivity extends MyAccountActivity {
}
