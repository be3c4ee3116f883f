/*
 * Subclass of PaintSettingSelectView that adds nothing; its three constructors forward context,
 * attributes and default style unchanged to the parent.
 */
package cn.welrara.baselib.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.vellelor.edu.paint.view.PaintSettingSelectView;

public class SettingSelectView extends PaintSettingSelectView {

    public SettingSelectView(Context context) {
        super(context);
    }

    public SettingSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
