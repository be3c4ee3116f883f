/*
 * Horizontal variant that reuses AppSupportActivity's behaviour unchanged under its own class.
 */
package cn.vellelor.edu.ui.activity;

public class HorizontalAppSupportActivity  extends AppSupportActivity {
}
