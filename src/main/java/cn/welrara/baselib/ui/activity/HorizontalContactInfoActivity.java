/*
 * Reuses ContactInfoActivity unchanged; all behaviour comes from the parent.
 */
package cn.welrara.baselib.ui.activity;

public class HorizontalContactInfoActivity extends ContactInfoActivity {
}
