package cn.vellelor.edu.ui.activity;

/**
 * Inherits everything from PaintMainActivity unchanged; a distinct class with no overrides.
 */
public class HorizontalPaintMainActivity extends PaintMainActivity {
}
