/*
 * A settings row built from an inflated layout, with a title, a value text, an optional more icon,
 * an optional switch and a new-version tip. Its look comes from XML attributes read once in the
 * constructor. Afterwards callers can change the title and value text, toggle the tip, and reach
 * the switch to set it or listen to it.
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

/**
 * 设置项
 * **/
public class PaintSettingSelectView extends LinearLayout {

    private LinearLayout rootLayout;
    private TextView titleView;
    private TextView newVerTip;
    private TextView valueView;
    private ImageView moreIcon;
    private SwitchCompat switchView;

    private final Context context;

    public PaintSettingSelectView(Context context) {
        this(context, null);
    }

    public PaintSettingSelectView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaintSettingSelectView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        // Inflates into this view, so the findViewById calls below search the inflated children.
        View.inflate(context, R.layout.view_paint_setting_select, this);
        titleView = (TextView) findViewById(R.id.tv_setting_title);
        valueView = (TextView) findViewById(R.id.tv_setting_value);
        newVerTip = (TextView) findViewById(R.id.tv_new_ver_tip);
        moreIcon = (ImageView) findViewById(R.id.iv_setting_more);
        switchView = (SwitchCompat) findViewById(R.id.switch_setting);
        rootLayout = (LinearLayout) findViewById(R.id.layout_root);

        // The numbers passed to the getters below are positional indexes into the
        // PaintSettingSelectView styleable array. Reordering its attributes would change which
        // value each call reads.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.PaintSettingSelectView);
        // Without a title attribute the row shows the app_version string.
        int defTitle = R.string.app_version;
        // 标题
        int title = attributes.getResourceId(5, defTitle);
        // 值
        String value = attributes.getString(6);
        // 是否显示更多图标
        boolean isShowMore = attributes.getBoolean(4, true);
        //是否显示switch
        boolean isShowSwitch = attributes.getBoolean(2, false);

        if (isShowSwitch) {
            switchView.setVisibility(View.VISIBLE);
        } else {
            switchView.setVisibility(View.GONE);
        }
        titleView.setText(title);

        // A missing value attribute gives null, which is shown as empty text.
        if (TextUtils.isEmpty(value)) {
            valueView.setText("");
        } else {
            valueView.setText(value);
        }

        int defTitleColor = Color.parseColor("#FF202020");
        // 标题颜色
        int titleColor = attributes.getColor(7, defTitleColor);
        titleView.setTextColor(titleColor);

        int visibility = isShowMore ? View.VISIBLE : View.GONE;
        moreIcon.setVisibility(visibility);

        int defValueColor = Color.parseColor("#FFB0B0B0");
        // 值颜色
        int valueColor = attributes.getColor(8, defValueColor);
        valueView.setTextColor(valueColor);

        // Recycled only after every read, since the array must not be used after this call.
        attributes.recycle();
    }

    /**
     * Exposes the switch so callers set its state and listeners themselves.
     */
    public SwitchCompat getSwitch() {
        return switchView;
    }

    public void setIsShowNewVerTip(boolean isShow) {
        newVerTip.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setValue(String value) {
        valueView.setText(value);
    }
}
