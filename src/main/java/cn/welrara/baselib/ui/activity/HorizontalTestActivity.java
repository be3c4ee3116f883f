/*
 * Reuses TestActivity unchanged and declares no members of its own.
 */
package cn.welrara.baselib.ui.activity;

public class HorizontalTestActivity extends TestActivity {
}
