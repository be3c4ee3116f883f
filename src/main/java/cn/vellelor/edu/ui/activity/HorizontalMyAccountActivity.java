/*
 * Horizontal variant that reuses the shared library's MyAccountActivity unchanged under its own
 * class.
 */
package cn.vellelor.edu.ui.activity;

import cn.welrara.baselib.ui.activity.MyAccountActivity;

public class HorizontalMyAccountActivity extends MyAccountActivity {
}
