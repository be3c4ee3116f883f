/*
 * Lets the user pick one of three paper colors: black, white, or the fixed value used for the gray
 * option. The choice is reported through OnColorSelectListener. When the dialog is shown from
 * PaperPaintMainActivity, it reads that activity's pen color and highlights the matching option.
 * Tapping an option highlights it, dismisses the dialog and passes the color to the listener; the
 * close icon only dismisses. An optional OnDialogStateListener is told when the dialog shows and
 * closes.
 */
package cn.vellelor.edu.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.listener.OnDialogStateListener;
import cn.vellelor.edu.paint.view.AppBaseDialog;
import cn.vellelor.edu.ui.activity.PaperPaintMainActivity;

import org.xutils.view.annotation.ViewInject;

public class PaperColorSelectDialog extends AppBaseDialog implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
    @ViewInject(R.id.iv_dialog_close)
    private ImageView closeIcon;

    @ViewInject(R.id.layout_black)
    private LinearLayout layoutBlack;
    @ViewInject(R.id.img_black)
    private ImageView imgBlack;

    @ViewInject(R.id.layout_white)
    private LinearLayout layoutWhite;
    @ViewInject(R.id.img_white)
    private ImageView imgWhite;

    @ViewInject(R.id.layout_gray)
    private LinearLayout layoutGray;
    @ViewInject(R.id.img_gray)
    private ImageView imgGray;

    /**
     * Set through setStateListener; while it is null, show and close events go unreported.
     */
    private OnDialogStateListener stateListener;

    public interface OnColorSelectListener {
        void onColorSelected(int color);
    }
    /**
     * May be null; every call on it is guarded.
     */
    private OnColorSelectListener colorListener;
    private Context context;

    public PaperColorSelectDialog(Context context,OnColorSelectListener listener) {
        super(context);
        this.context = context;

        this.colorListener = listener;
    }

    /**
     * Sets all three images to the normal drawable, then gives only the target the selected one. A
     * view that matches none of the three leaves all of them normal.
     */
    private void selectColor(ImageView targetView) {
        imgBlack.setImageResource(R.drawable.paper_black_normal);
        imgGray.setImageResource(R.drawable.paper_black_normal);
        imgWhite.setImageResource(R.drawable.paper_black_normal);

        if (targetView == imgBlack) {
            imgBlack.setImageResource(R.drawable.paper_black_select);
        } else if (targetView == imgGray) {
            imgGray.setImageResource(R.drawable.paper_black_select);
        } else if (targetView == imgWhite) {
            imgWhite.setImageResource(R.drawable.paper_black_select);
        }
    }

    @Override
    public void initViews() {
        makeWindowTransparent();
        setOnShowListener(this);
        setOnDismissListener(this);
        // The option layouts, not their images, take the clicks, so the whole option area
        // responds.
        setClickListeners(closeIcon,layoutBlack,layoutGray,layoutWhite);

        adjustWindowWidth();
    }

    @Override
    public void onViewClick(int viewId) {
        super.onViewClick(viewId);
        if (viewId == R.id.iv_dialog_close) {
            dismiss();
        } else if (viewId == R.id.layout_black) {
            selectColor(imgBlack);
            // The dialog is dismissed before the listener receives the chosen color.
            dismiss();
            if (colorListener != null) {
                colorListener.onColorSelected(Color.BLACK);
            }
        } else if (viewId == R.id.layout_white) {
            selectColor(imgWhite);
            dismiss();
            if (colorListener != null) {
                colorListener.onColorSelected(Color.WHITE);
            }
        } else if (viewId == R.id.layout_gray) {
            selectColor(imgGray);
            dismiss();
            if (colorListener != null) {
                // This value has to equal the one checked in onShow, or the gray option will not
                // be highlighted when the dialog is next shown.
                colorListener.onColorSelected(-6250336);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (stateListener != null) {
            stateListener.onClose();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // For any other context this preset step is skipped. A pen color that matches none of the
        // three values leaves the images unchanged.
        if (context instanceof PaperPaintMainActivity) {
            PaperPaintMainActivity paperPaintMainActivity = (PaperPaintMainActivity) context;
            int color = paperPaintMainActivity.getPenColor();

            if (color == Color.BLACK) {
                selectColor(imgBlack);
            } else if (color == Color.WHITE) {
                selectColor(imgWhite);
            } else if (color == -6250336) {
                selectColor(imgGray);
            }
        }
        if (stateListener != null) {
            stateListener.onShow();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_paper_color_select;
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setStateListener(OnDialogStateListener listener) {
        this.stateListener=listener;
    }
}
