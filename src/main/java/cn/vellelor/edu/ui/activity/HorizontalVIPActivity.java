package cn.vellelor.edu.ui.activity;

/**
 * Inherits everything from VIPActivity unchanged; a distinct class with no overrides.
 */
public class HorizontalVIPActivity extends VIPActivity {
}
