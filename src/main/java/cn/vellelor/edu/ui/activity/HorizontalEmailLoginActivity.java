/*
 * Horizontal variant that reuses EmailLoginActivity's behaviour unchanged under its own class.
 */
package cn.vellelor.edu.ui.activity;

public class HorizontalEmailLoginActivity extends EmailLoginActivity {
}
