/*
 * Horizontal variant that reuses UnlockFunctionsActivity's behaviour unchanged under its own
 * class.
 */
package cn.vellelor.edu.ui.activity;

public class HorizontalUnlockFunctionsActivity extends UnlockFunctionsActivity {

}
