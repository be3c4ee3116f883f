/*
 * Provides a base for the app's dialogs. The constructor drops the title bar. onCreate inflates
 * the layout from getLayoutId, sets it as content, lets xUtils inject annotated fields from that
 * view, sizes the window with adjustWindowWidth, and then calls initViews. Subclasses register
 * views with setClickListeners, so each click arrives in onClick and its view id is forwarded to
 * onViewClick. Because injection happens in onCreate, subclass fields are only usable from
 * initViews onward, and the window helpers skip their work when getWindow returns null.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialog;

import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.PixeUtils;

import org.xutils.x;

public abstract class AppBaseDialog extends AppCompatDialog implements View.OnClickListener {

    /**
     * context
     */
    private final Context context;
    /**
     * 内容视图
     */
    private View contentView;
    /**
     * 底部点击关闭对话框的高度
     */
    private int bottomDismissHeight;

    public AppBaseDialog(Context context) {
        super(context);
        // Requested in the constructor, before onCreate calls setContentView, because window
        // features must be requested before content is set or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
    }

    /**
     * 让对话框的背景变透明
     */
    public void makeWindowTransparent() {
        Window window = getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            decorView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * 让对话框的背景变透明
     * 且确保对话框的宽度是全屏的宽度
     */
    public void setFullWidthTransparent() {
        Window window = getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            decorView.setBackgroundColor(Color.TRANSPARENT);
            // Clearing the decor padding lets the MATCH_PARENT width reach the screen edges;
            // otherwise the decor's own padding would still inset the content.
            decorView.setPadding(0,0,0,0);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }

    /**
     * 启用点击对话框底部 dismiss对话框的功能
     *
     * @param height 底部点击高度
     */
    public void enableBottomTouchDismiss(final int height) {
        // The listener reads the field rather than the parameter, and each call replaces the
        // decor's touch listener.
        this.bottomDismissHeight = height;
        Window window = getWindow();
        if (window == null) {
            return;
        }
        final View windowView = window.getDecorView();
        windowView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    float y = event.getY();
                    Log.i("AppBaseDialog","当前触摸点的坐标:" + y);
                    // This is the distance from the touch to the bottom edge of the decor, e.g. a
                    // decor height of 1000 and y 950 give 50, which dismisses when the threshold
                    // is 60.
                    float touchY = windowView.getHeight() - y;
                    if (touchY < bottomDismissHeight) {
                        AppBaseDialog.this.dismiss();
                    }
                }
                // Returning false leaves the touch unconsumed, so the decor still handles it
                // normally.
                return false;
            }
        });
    }

    /**
     * 设置点击事件
     *
     * @param views 需要设置点击事件的控件
     */
    public void setClickListeners(View...views){
        for (View view : views) {
            // Null views are skipped, so callers may pass views that are absent from the layout.
            if (view==null){
                continue;
            }
            view.setOnClickListener(this);
        }
    }

    /**
     * 调整窗口的宽度
     */
    public void adjustWindowWidth() {
        // 先适配窗口宽度
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // 可以根据需要，确定是否开启对话框的最大面积限制
            boolean enableMaxWidthLimit = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
            if (enableMaxWidthLimit) {
                window.getDecorView().setPadding(0,0,0,0);
                // 屏幕宽度减去40dp
                params.width = DeviceUtils.getScreenWidth(x.app()) - PixeUtils.dp2px(x.app(), 40.0F);
            } else {
                if (BaseGlobalValue.isHorizontal) {
                    params.width = DeviceUtils.getScreenWidth(x.app()) - PixeUtils.dp2px(x.app(), 40.0F);
                } else {
                    // 直接占满全屏
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                }
            }
            // The changed params take effect only once they are passed back to setAttributes;
            // editing the returned object alone does not resize the window.
            window.setAttributes(params);
        }
    }

    @Override
    public void onClick(View v) {
        // Every view registered through setClickListeners arrives here, so subclasses switch on
        // the id.
        onViewClick(v.getId());
    }

    /**
     * 获取视图id
     * @return 视图id
     */
    public abstract int getLayoutId();

    /**
     * 点击事件响应
     * @param id 子视图id
     */
    public void onViewClick(int id){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with a null parent, so the layout root's own layout params are not applied; the
        // window sizing below sets the width instead.
        contentView = LayoutInflater.from(context).inflate(getLayoutId(), null, false);
        setContentView(contentView);
        // 依赖注解
        x.view().inject(this, contentView);
        // Runs after injection and before initViews, so a subclass that changes the window width
        // in initViews overrides this sizing.
        adjustWindowWidth();
        // 初始化视图
        initViews();
    }

    /**
     * 初始化视图
     */
    public abstract void initViews();
}
