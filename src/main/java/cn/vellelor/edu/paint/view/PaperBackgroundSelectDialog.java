/*
 * Offers three background sources: album, solid colour, and a self option whose row is made
 * visible on setup. Each option click dismisses the dialog and then calls the matching
 * OnSelectListener method if one is set. The dialog registers itself as its own show and dismiss
 * listener and passes those events to an optional OnDialogStateListener, so the close button and
 * every option end in onClose through the dismiss callback.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.listener.OnDialogStateListener;

import org.xutils.view.annotation.ViewInject;

public class PaperBackgroundSelectDialog extends AppBaseDialog
        implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

    public interface OnSelectListener {
        void onAlbumSelected();
        void onSolidColorSelected();
        void onSelfSelected();
    }

    @ViewInject(R.id.iv_sel_bg_close)
    private ImageView closeButton;
    @ViewInject(R.id.layout_bg_album)
    private LinearLayout albumLayout;
    @ViewInject(R.id.layout_bg_solid_color)
    private LinearLayout solidColorLayout;
    @ViewInject(R.id.layout_bg_self)
    private LinearLayout selfLayout;

    private OnDialogStateListener stateListener;
    private OnSelectListener selectListener;

    public PaperBackgroundSelectDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_paper_background_select;
    }

    @Override
    public void initViews() {
        // showSelfOption runs first, making the window transparent and revealing the self row
        // before any click listener is attached.
        showSelfOption();
        setupListeners();
    }

    private void showSelfOption() {
        makeWindowTransparent();
        selfLayout.setVisibility(View.VISIBLE);
    }

    private void setupListeners() {
        setClickListeners(closeButton, albumLayout, solidColorLayout);
        setClickListeners(selfLayout);
        // This instance is the registered listener, so a later setOnShowListener or
        // setOnDismissListener call would replace the forwarding to stateListener.
        setOnShowListener(this);
        setOnDismissListener(this);
    }

    @Override
    public void onViewClick(int id) {
        if (id == R.id.iv_sel_bg_close) {
            // Close only dismisses, and the state listener still learns of it through onDismiss.
            dismiss();
        } else if (id == R.id.layout_bg_album) {
            dismiss();
            if (null != selectListener) {
                selectListener.onAlbumSelected();
            }
        } else if (id == R.id.layout_bg_solid_color) {
            dismiss();
            if (null != selectListener) {
                selectListener.onSolidColorSelected();
            }
        } else if (id == R.id.layout_bg_self) {
            dismiss();
            if (null != selectListener) {
                selectListener.onSelfSelected();
            }
        }
    }

    /**
     * @param selectListener 设置回调监听器
     */
    public void setSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setStateListener(OnDialogStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (null != stateListener) {
            stateListener.onClose();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (null != stateListener) {
            stateListener.onShow();
        }
    }
}
