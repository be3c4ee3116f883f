/*
 * Horizontal variant that reuses LoginMethodActivity's behaviour unchanged under its own class.
 */
package cn.vellelor.edu.ui.activity;

public class HorizontalLoginMethodActivity extends LoginMethodActivity {
}
