/*
 * Horizontal variant that reuses EmailRegisterActivity's behaviour unchanged under its own class.
 */
package cn.vellelor.edu.ui.activity;

public class HorizontalEmailRegisterActivity  extends EmailRegisterActivity {
}
