/*
 * A vertical, centred LinearLayout built entirely in code from an OpInfo: a 30dp square ImageView
 * for the icon, with a white, centred TextView title 5dp below it. There is no XML constructor, so
 * it can only be created from code.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.vellelor.edu.paint.bean.OpInfo;
import cn.welrara.baselib.utils.PixeUtils;

/**
 * One cell of the operation grid: the operation's icon above its title.
 */
public class OpItemView extends LinearLayout {

    public OpItemView(Context context, OpInfo info) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The dp sizes pass through PixeUtils.dp2px because LayoutParams and margins take pixel
        // values.
        int iconSize = PixeUtils.dp2px(context, 30.0f);
        ImageView iconView = new ImageView(context);
        iconView.setImageResource(info.getResId());
        addView(iconView, new LayoutParams(iconSize, iconSize));
        TextView titleView = new TextView(context);
        titleView.setText(info.getTitle());
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = PixeUtils.dp2px(context, 5.0f);
        addView(titleView, titleParams);
    }
}
