/*
 * Vertical LinearLayout that inflates view_color_select into itself and shows a colour swatch with
 * a title. setColor stores an ARGB int and paints the swatch with it; getColor returns the stored
 * value. setColorTitle sets the label text.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.vellelor.edu.paint.R;

/**
 * Description: 颜色选择视图
 */
public class ColorSelectView extends LinearLayout {
    private final Context context;
    /**
     * Opaque black by default, but the swatch is not painted with it until setColor is called.
     */
    private int color=0xff000000;
    private TextView titleText;
    private View colorEffectView;
    private void initView() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context,R.layout.view_color_select,this);
        colorEffectView=findViewById(R.id.view_color_effect);
        titleText=findViewById(R.id.tv_color_title);
    }

    public int getColor() {
        return color;
    }


    public void setColor(int clr){
     this.color=clr;
     // Relies on initView having found the swatch, which every constructor guarantees through the
     // three-argument one.
     colorEffectView.setBackgroundColor(color);
    }
    public void setColorTitle(String title){
        titleText.setText(title);
    }
    public ColorSelectView(Context context) {
        this(context,null);
    }

    public ColorSelectView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }



    public ColorSelectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,defStyleAttr);
        // Assigned before initView because inflating uses this context.
        this.context=context;
        initView();
    }
}
