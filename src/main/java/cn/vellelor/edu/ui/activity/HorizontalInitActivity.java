package cn.vellelor.edu.ui.activity;

/**
 * Inherits everything from InitActivity unchanged; a distinct class with no overrides.
 */
public class HorizontalInitActivity extends InitActivity {
}
