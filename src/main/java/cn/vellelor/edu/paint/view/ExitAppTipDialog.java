/*
 * Exit confirmation dialog that can carry a native feed ad. Showing it registers a listener on the
 * application's main handler and loads the ad. A failed ad schedules message 22 on that handler,
 * which the listener turns into another layout reset and load while the dialog is open. Dismissing
 * removes the listener, destroys the ad and notifies the optional state listener, and the yes
 * button also calls the exit listener after dismissing.
 */
package cn.vellelor.edu.paint.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.NativeAdInfo;
import cn.vellelor.edu.paint.listener.OnDialogStateListener;
import cn.vellelor.edu.paint.listener.OnMainHandlerEventListener;
import cn.vellelor.edu.paint.listener.OnNativeAdListener;
import cn.vellelor.edu.paint.service.FeedAdManager;
import cn.vellelor.edu.paint.service.OnlineParamManager;
import cn.vellelor.edu.paint.system.PaintApplication;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.ui.activity.VIPActivity;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.utils.ActivityUtils;

import org.xutils.view.annotation.ViewInject;

public class ExitAppTipDialog extends AppBaseDialog implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
    public interface OnExitListener {
        void onExit();
    }

    private static final String TAG = "ExitAppTipDialog";
    private OnExitListener exitListener;
    private OnDialogStateListener stateListener;
    private final Context context;
    @ViewInject(R.id.tv_dialog_no)
    private TextView noButton;
    @ViewInject(R.id.tv_dialog_yes)
    private TextView yesButton;
    @ViewInject(R.id.layout_ad)
    private LinearLayout adContainer;
    @ViewInject(R.id.layout_root)
    private AppLinearLayout rootLayout;
    /**
     * Registered only between onShow and onDismiss, so the delayed retry message 22 reloads the ad
     * only while this dialog is visible.
     */
    private final OnMainHandlerEventListener handlerListener = new OnMainHandlerEventListener() {
        @Override
        public void onMainHandlerEvent(@NonNull Message msg) {
            if (msg.what == 22) {
                refreshAdLayout();
            }
        }
    };
    /**
     * Created on the first ad close and reused for later ones.
     */
    private AppCommonTipDialog permanentCloseDialog;

    public ExitAppTipDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void releaseAd() {
        Log.i(TAG, "销毁广告");
        // The ad object is read back from the container's tag; with nothing stored, only the child
        // views are removed.
        NativeAdInfo nativeAdInfo = (NativeAdInfo) adContainer.getTag(R.id.native_ad_info);
        if (null != nativeAdInfo) {
            if (null != nativeAdInfo.getRealAd()) {
                nativeAdInfo.getRealAd().destroy();
            }
            nativeAdInfo.getNativeAd().destroy();
        }
        adContainer.removeAllViews();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_exit_app_tip;
    }

    private void bindClickListeners() {
        setClickListeners(yesButton, noButton);
        setOnShowListener(this);
        setOnDismissListener(this);
    }

    private void setTransparentBackground() {
        Window window = getWindow();
        if (null != window) {
            window.getDecorView().setBackgroundColor(0);
        }
    }

    private void loadAd() {
        // Nothing is loaded when ads are disabled; in landscape the old ad views are removed but
        // no new ad is requested.
        if (!PaintAppUtils.isAdEnabled()) {
            return;
        }
        //先移除广告界面
        adContainer.removeAllViews();
        if (BaseGlobalValue.isHorizontal) {
            return;
        }
        //先获取对话框初始化尺寸等
        rootLayout.setOnSizeChangeListener(new AppLinearLayout.OnSizeChangedListener() {
            @Override
            public void onSizeChange(int w, int h) {
                Log.i(TAG, "根布局宽高:" + w + "x" + h);
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST);
                rootLayout.measure(widthMeasureSpec, heightMeasureSpec);
                int measureHeight = rootLayout.getMeasuredHeight();
                Log.i(TAG, "根布局测量宽高:" + rootLayout.getMeasuredWidth() + "x" + measureHeight);
                if (measureHeight > h) {
                    int finalMeasureHeight = measureHeight;
                    int overSize = finalMeasureHeight - h;
                    if (null != adContainer) {
                        // Posted so the container's current width and height are read after the
                        // pending layout pass.
                        adContainer.post(new Runnable() {
                            @Override
                            public void run() {
                                int adWidth = adContainer.getWidth();
                                int adHeight = adContainer.getHeight();
                                Log.i(TAG, "广告宽高:" + adWidth + "x" + adHeight);
                                //调整广告宽高
                                adHeight -= overSize;
                                Log.i(TAG, "调整后的广告宽高:" + adWidth + "x" + adHeight);
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
                                params.width = adWidth;
                                params.height = adHeight;
                                adContainer.setLayoutParams(params);
                            }
                        });
                    }
                }
            }
        });
        // The context is cast to Activity here, so this dialog must be created with an Activity.
        FeedAdManager.INSTANCE.showNativeAd((Activity) context, adContainer, new OnNativeAdListener() {
            @Override
            public void onAdDismissed() {
                // Closing the ad offers the dialog that leads to the VIP purchase screen.
                showPermanentCloseDialog();
            }

            @Override
            public void onAdShown() {
                Log.i(TAG, "信息流广告显示成功");
            }

            @Override
            public void onAdFailed() {
                Log.i(TAG, "信息流广告显示失败");
                // Earlier pending retries are removed first so only one message 22 is queued,
                // fired 500 ms later.
                PaintApplication.getInstance().getMainHandler().removeMessages(22);
                PaintApplication.getInstance().getMainHandler().sendEmptyMessageDelayed(22, 500);
            }
        });
    }

    private void refreshAdLayout() {
        // Skipped entirely when the online parameters turn the exit ad off.
        if (!OnlineParamManager.INSTANCE.isShowExitAppAd()) {
            return;
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
        // Restores MATCH_PARENT width and WRAP_CONTENT height, undoing any shrink from a previous
        // fit before the ad is loaded again.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        adContainer.setLayoutParams(params);

        // loadAd is posted so it runs after the container has taken the restored layout params.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });
    }

    private void showPermanentCloseDialog() {
        if (null == permanentCloseDialog) {
            permanentCloseDialog = new AppCommonTipDialog(context);
            permanentCloseDialog.setCustomTitleRes(R.string.tip);
            permanentCloseDialog.setMessageTextRes(R.string.permanently_close_ad_msg);
            permanentCloseDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    //跳到会员购买页面
                    ActivityUtils.startActivity(context, VIPActivity.class);
                }
            });
        }
        permanentCloseDialog.show();
    }

    @Override
    public void initViews() {
        setTransparentBackground();
        bindClickListeners();
    }

    @Override
    public void onViewClick(int i) {
        if (i == R.id.tv_dialog_no) {
            dismiss();
        } else if (i == R.id.tv_dialog_yes) {
            // The dialog closes before onExit runs; the no button only closes.
            dismiss();

            if (null != exitListener) {
                exitListener.onExit();
            }
        }
    }

    public void setOnExitListener(OnExitListener exitListener) {
        this.exitListener = exitListener;
    }

    public void setStateListener(OnDialogStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is removed before the ad is destroyed, so a queued message 22 cannot start
        // a new load on a closed dialog.
        PaintApplication.getInstance().removeMainHandlerListener(handlerListener);
        releaseAd();
        if (null != stateListener) {
            stateListener.onClose();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        PaintApplication.getInstance().addMainHandlerListener(handlerListener);
        refreshAdLayout();
        if (null != stateListener) {
            stateListener.onShow();
        }
    }
}
