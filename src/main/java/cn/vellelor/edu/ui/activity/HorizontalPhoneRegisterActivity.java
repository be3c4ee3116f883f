/*
 * Horizontal variant that reuses PhoneRegisterActivity's behaviour unchanged under its own class.
 */
package cn.vellelor.edu.ui.activity;

public class HorizontalPhoneRegisterActivity extends PhoneRegisterActivity {
}
