/*
 * Horizontal variant that reuses PhoneLoginActivity's behaviour unchanged under its own class.
 */
package cn.vellelor.edu.ui.activity;

public class HorizontalPhoneLoginActivity extends PhoneLoginActivity {
}
