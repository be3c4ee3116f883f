/*
 * Shows a non-cancelable dialog with a single OK button and an ad area that shrinks when the
 * dialog content is taller than its root. Showing the dialog, or a main-handler message 22 while
 * it is shown, runs showAdLayout. That method checks an online flag, resets the ad area's size and
 * then, after a post, calls resizeAdLayout. resizeAdLayout clears the ad area and, unless ads are
 * off, installs a size listener. When the root's size changes, the listener measures the root's
 * wanted height and takes the overflow out of the ad area's height. Dismissal unregisters the
 * handler listener and empties the ad area.
 */
package cn.vellelor.edu.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.listener.OnMainHandlerEventListener;
import cn.vellelor.edu.paint.service.OnlineParamManager;
import cn.vellelor.edu.paint.system.PaintApplication;
import cn.vellelor.edu.paint.view.AppBaseDialog;
import cn.vellelor.edu.paint.view.AppLinearLayout;
import cn.welrara.baselib.data.BaseGlobalValue;

import org.xutils.view.annotation.ViewInject;

/**
 * 抽奖未中奖。
 */
public class NoWinDialog extends AppBaseDialog implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

    /**
     * Declares no callbacks, so nothing is reported back through it.
     */
    public interface OnListener {
    }

    private Context context;

    @ViewInject(R.id.tv_dialog_yes)
    private TextView tvYes;
    @ViewInject(R.id.tv_dialog_no)
    private TextView tvNo;
    @ViewInject(R.id.view_bottom_spilt_line)
    private View bottomSplitLine;

    @ViewInject(R.id.layout_ad)
    private LinearLayout layoutAd;
    @ViewInject(R.id.layout_root)
    private AppLinearLayout layoutRoot;

    public NoWinDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void resizeAdLayout() {
        // 调整广告布局高度
        layoutAd.removeAllViews();
        if (BaseGlobalValue.isAdFree) {
            return;
        }
        // Runs each time the root changes size; w and h are the root's new size.
        layoutRoot.setOnSizeChangeListener((w, h) -> {
            Log.i("NoWinDialog", "根布局宽高:" + w + "x" + h);
            // 提前测量
            layoutRoot.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
            int rootTargetMeasureH = layoutRoot.getMeasuredHeight();
            Log.i("NoWinDialog", "根布局测量宽高:" + layoutRoot.getMeasuredWidth() + "x" + rootTargetMeasureH);

            // Example: measured 1200 against an actual h of 1000 gives diff 200, and an ad area
            // 500 high becomes 300. When the content fits, the ad area keeps its size.
            if (rootTargetMeasureH > h) {
                int diff = rootTargetMeasureH - h;
                if (layoutAd != null) {
                    // Posted so the ad area's current width and height are read after the pending
                    // layout pass.
                    layoutAd.post(new Runnable() {
                        @Override
                        public void run() {
                            int adLayoutWidth = layoutAd.getWidth();
                            int adLayoutHeight = layoutAd.getHeight();
                            Log.i("NoWinDialog", "广告宽高:" + adLayoutWidth + "x" + adLayoutHeight);
                            adLayoutHeight = adLayoutHeight - diff;
                            Log.i("NoWinDialog", "调整后的广告宽高:" + adLayoutWidth + "x" + adLayoutHeight);
                            // Pins the width to its current value and lowers only the height; the
                            // cast requires the parent to be a LinearLayout.
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutAd.getLayoutParams();
                            layoutParams.width = adLayoutWidth;
                            layoutParams.height = adLayoutHeight;
                            layoutAd.setLayoutParams(layoutParams);
                        }
                    });
                }
            }
        });
    }

    /**
     * 显示广告布局
     */
    private void showAdLayout() {
        // When the online parameter is off, the ad area is left exactly as it is.
        if (!OnlineParamManager.INSTANCE.isShowExitAppAd()) {
            return;
        }
        // Resetting to MATCH_PARENT and WRAP_CONTENT undoes any height shrunk earlier, so the next
        // resize starts from the full size.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutAd.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutAd.setLayoutParams(layoutParams);

        // Posted so resizeAdLayout runs after the reset layout params have been applied.
        layoutAd.post(new Runnable() {
            @Override
            public void run() {
                resizeAdLayout();
            }
        });
    }

    /**
     * Added in onShow and removed in onDismiss, so main-handler events reach this dialog only
     * while it is shown.
     */
    private final OnMainHandlerEventListener mainHandlerListener = new OnMainHandlerEventListener() {

        @Override
        public void onMainHandlerEvent(@NonNull Message msg) {
            switch (msg.what) {
                // Message 22 reruns the ad layout setup; all other messages are ignored.
                case 22:
                    showAdLayout();
                    break;
            }
        }
    };

    @Override
    public void initViews() {
        // Neither back nor touching outside closes the dialog, which leaves closing to the OK
        // button.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        makeWindowTransparent();
        // Hides the second button and its divider, leaving one button labelled OK.
        bottomSplitLine.setVisibility(View.GONE);
        tvNo.setVisibility(View.GONE);
        tvYes.setText(R.string.ok);

        setClickListeners(tvYes);

        setOnShowListener(this);
        setOnDismissListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        PaintApplication.getInstance().removeMainHandlerListener(mainHandlerListener);

        clearAdViews();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        PaintApplication.getInstance().addMainHandlerListener(mainHandlerListener);

        showAdLayout();
    }

    private void clearAdViews() {
        layoutAd.removeAllViews();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_no_win;
    }

    @Override
    public void onViewClick(int viewId) {
        // Any other view id is ignored.
        if (viewId == R.id.tv_dialog_yes) {
            dismiss();
        }
    }
}
