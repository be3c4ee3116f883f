/*
 * Shows a bottom sheet that lets the user choose a photo source to paste: camera, album or emoji,
 * or close it. Each choice dismisses the dialog and then calls the matching method of the optional
 * OnSelectListener. The window's bottom padding is computed once in the constructor and again on
 * every show, so it follows the current layout orientation and the host activity's bottom offset.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.welrara.baselib.utils.PixeUtils;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AppPastePhotoSelectDialog extends AppBaseDialog implements DialogInterface.OnShowListener {

    @ViewInject(R.id.iv_select_paste_photo_close)
    private ImageView closeButton;
    @ViewInject(R.id.layout_paste_photo_camera)
    private LinearLayout cameraLayout;
    @ViewInject(R.id.layout_paste_photo_album)
    private LinearLayout albumLayout;
    @ViewInject(R.id.layout_paste_photo_emoj)
    private LinearLayout emojiLayout;
    private OnSelectListener selectListener;
    private final Context context;

    /**
     * Padding is applied here, before the first show, and recomputed in onShow.
     */
    public AppPastePhotoSelectDialog(Context context) {
        super(context);
        this.context = context;
        adjustWindowPadding();
    }


    // 简单的监听绑定
    private void initListeners() {
        setClickListeners(closeButton, cameraLayout, albumLayout, emojiLayout);
        setOnShowListener(this);
    }


    private void initWindow() {
        setFullWidthTransparent();
    }

    // 根据设备调整底部内边距
    private void adjustWindowPadding() {
        Window window = getWindow();
        int padding = PaintAppUtils.isHorizontalLayout(x.app()) ? 0 : PixeUtils.dp2px(x.app(), 42);
        if (context instanceof PaintMainActivity && !PaintAppUtils.isHorizontalLayout(x.app())) {
            padding = ((PaintMainActivity) context).getBottomOffsetHeight();
        }

        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.getDecorView().setPadding(0, 0, 0, padding);
        }
        enableBottomTouchDismiss(padding);
    }


    /**
     * Window styling comes first, then click and show listeners are registered.
     */
    @Override
    public void initViews() {
        initWindow();
        initListeners();
    }

    /**
     * Every option dismisses before notifying the listener, so the dialog is closed even when no
     * listener is set.
     */
    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.iv_select_paste_photo_close) {
            dismiss();
        } else if (viewId == R.id.layout_paste_photo_camera) {
            dismiss();
            if (selectListener != null) {
                selectListener.onCameraSelected();
            }
        } else if (viewId == R.id.layout_paste_photo_album) {
            dismiss();
            if (selectListener != null) {
                selectListener.onAlbumSelected();
            }
        } else if (viewId == R.id.layout_paste_photo_emoj) {
            dismiss();
            if (selectListener != null) {
                selectListener.onEmojiSelected();
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_app_paste_photo_select;
    }

    public void setSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        adjustWindowPadding();
    }

    /**
     * Only one listener is kept; a later setSelectListener call replaces the earlier one.
     */
    public interface OnSelectListener {
        void onCameraSelected();

        void onAlbumSelected();

        void onEmojiSelected();
    }
}
