/*
 * Modal progress dialog for PSD export: the caller pushes percentages through setProgress and
 * reacts to taps on the cancel button through OnCancelListener. Back presses and outside touches
 * do not close it, and a cancel tap only notifies the listener without dismissing. showCancelling
 * disables the button until resetProgress enables it again.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.welrara.baselib.utils.DeviceUtils;

import org.xutils.view.annotation.ViewInject;

public final class PsdExportProgressDialog extends AppBaseDialog {
    public interface OnCancelListener {
        void onCancel();
    }

    @ViewInject(R.id.layout_root)
    private View layoutRoot;
    @ViewInject(R.id.tv_psd_export_progress)
    private TextView progressText;
    @ViewInject(R.id.progress_psd_export)
    private ProgressBar progressBar;
    @ViewInject(R.id.tv_psd_export_cancel)
    private TextView cancelText;

    private OnCancelListener cancelListener;

    public PsdExportProgressDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_psd_export_progress;
    }

    @Override
    public void initViews() {
        makeWindowTransparent();
        if (DeviceUtils.isPaperDevice()) {
            setFullWidthTransparent();
            layoutRoot.setBackgroundResource(R.drawable.paper_common_dialog_bg);
        }
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setClickListeners(cancelText);
        resetProgress();
    }

    @Override
    public void onViewClick(int id) {
        // Taps are ignored while showCancelling has the button disabled.
        if (id == R.id.tv_psd_export_cancel && cancelText.isEnabled()) {
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
        }
    }

    /**
     * Returns without change while any of the three views is null; otherwise it shows 0 %,
     * restores the cancel label and enables the button.
     */
    public void resetProgress() {
        if (progressBar == null || progressText == null || cancelText == null) {
            return;
        }
        progressBar.setProgress(0);
        progressText.setText(getContext().getString(R.string.psd_export_progress, 0));
        cancelText.setText(R.string.button_cancel);
        cancelText.setEnabled(true);
    }

    public void showCancelling() {
        cancelText.setEnabled(false);
        cancelText.setText(R.string.psd_cancelling);
    }

    public void setProgress(int progress) {
        // Clamps to 0–100 before display, so 120 shows as 100 and -5 shows as 0.
        int safeProgress = Math.max(0, Math.min(100, progress));
        progressBar.setProgress(safeProgress);
        progressText.setText(getContext().getString(R.string.psd_export_progress, safeProgress));
    }

    public void setCancelListener(OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }
}
