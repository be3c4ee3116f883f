package cn.vellelor.edu.ui.activity;

/**
 * Inherits everything from MyAccountActivity unchanged; a distinct class with no overrides.
 */
public class HorizontalMyAccountActivity extends MyAccountActivity {
}
