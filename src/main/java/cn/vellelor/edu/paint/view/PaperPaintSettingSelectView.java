/*
 * Settings row that inflates its own layout and shows a title, a value text, a more arrow, a
 * switch and a new-version tip. All three constructors end in applyAttributes, which reads the
 * custom XML attributes once at creation. Afterwards callers change the title and value text,
 * toggle the tip and reach the switch through getSwitch.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import cn.vellelor.edu.paint.R;

public class PaperPaintSettingSelectView extends LinearLayout {

    private TextView titleView;
    private TextView valueView;
    private ImageView moreIconView;
    private TextView newVerTipView;
    private SwitchCompat switchView;
    private LinearLayout rootLayout;

    private final Context context;

    public PaperPaintSettingSelectView(Context context) {
        this(context, null);
    }

    public PaperPaintSettingSelectView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaperPaintSettingSelectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        applyAttributes(attrs);
    }

    /**
     * The child views must be looked up after inflate and before any attribute is applied to them.
     * Attributes are read by styleable index: a missing title falls back to app_version, the more
     * arrow shows by default, and the boolean at index 2 shows the switch only when set true.
     */
    private void applyAttributes(AttributeSet attrs) {
        inflate(context, R.layout.paper_view_paint_setting_select, this);
        titleView = findViewById(R.id.tv_setting_title);
        valueView = findViewById(R.id.tv_setting_value);
        newVerTipView = findViewById(R.id.tv_new_ver_tip);
        moreIconView = findViewById(R.id.iv_setting_more);
        switchView = findViewById(R.id.switch_setting);
        rootLayout = findViewById(R.id.layout_root);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PaperPaintSettingSelectView);

        int titleResId = a.getResourceId(5,
                R.string.app_version);
        String valueStr = a.getString(6);
        boolean isShowMore = a.getBoolean(4,
                true);
        boolean isShowValue = a.getBoolean(2,
                false);
        if (isShowValue) {
            switchView.setVisibility(View.VISIBLE);
        } else {
            switchView.setVisibility(View.GONE);
        }
        titleView.setText(titleResId);
        // An absent or empty value shows blank text.
        if (TextUtils.isEmpty(valueStr)) {
            valueView.setText("");
        } else {
            valueView.setText(valueStr);
        }

        // 设置title字体颜色
        int titleColor = a.getColor(7,
                Color.parseColor("#FF202020"));
        titleView.setTextColor(titleColor);

        // 设置是否显示more按钮
        moreIconView.setVisibility(isShowMore ? VISIBLE : GONE);

        // 设置value颜色
        int valueColor = a.getColor(8,
                Color.parseColor("#FFB0B0B0"));
        valueView.setTextColor(valueColor);

        // Must come after every read from the TypedArray; nothing may access it afterwards.
        a.recycle();
    }

    /**
     * Returned directly, so callers can set its checked state or listeners on it.
     */
    public SwitchCompat getSwitch() {
        return switchView;
    }

    public void setIsShowNewVerTip(boolean showNewVerTip) {
        newVerTipView.setVisibility(showNewVerTip ? VISIBLE : GONE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setValue(String value) {
        valueView.setText(value);
    }
}
