/*
 * Lets the user pick a photo, crop it to a square and shrink it to a 20dp brush tip. On confirm it
 * saves that bitmap as a PNG and hands the file path to the listener. Picking runs through the
 * host AppBaseActivity's selectPhoto and cropPhoto callbacks, which fill brushBitmap and the
 * preview image. The yes button reads brushBitmap, and for non-VIP users with the VIP limit on it
 * routes through an unlock tip instead of finishing directly. finishSelection dismisses,
 * optionally bumps the stored custom brush use count, writes the file and calls onBrushSelected,
 * while the no button dismisses and calls onCancel.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.ui.activity.PaintBaseActivity;
import cn.vellelor.edu.ui.activity.PaperVIPActivity;
import cn.vellelor.edu.ui.activity.VIPActivity;
import cn.welrara.baselib.base.AppBaseActivity;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.BitmapUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.PixeUtils;
import cn.welrara.baselib.utils.ViewUtils;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

import org.xutils.view.annotation.ViewInject;

/**
 * 自定义画笔样式弹窗。
 * 用户选择图片作为画笔笔触。
 */
public class CustomPaintStyleDialog extends AppBaseDialog {

    /**
     * Host context; casts to AppBaseActivity and PaintBaseActivity decide whether photo picking
     * and the in-activity unlock flow are available.
     */
    private Context context;
    private OnButtonSelectListener selectListener;

    @ViewInject(R.id.tv_dialog_yes)
    private TextView yesButton;
    @ViewInject(R.id.tv_dialog_no)
    private TextView noButton;

    /**
     * Created on the first showUnlockTip call and reused afterwards; its confirm listener is
     * attached only at creation.
     */
    private AppCommonTipDialog unlockTipDialog;

    @ViewInject(R.id.btn_select_brush_photo)
    private Button selectPhotoButton;

    /**
     * Scaled brush tip set by the crop callback; it stays null until a crop finishes, and while
     * null the yes button shows a toast instead of finishing.
     */
    private Bitmap brushBitmap;
    @ViewInject(R.id.img_brush_photo)
    private ImageView brushPhotoView;

    public CustomPaintStyleDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_custom_paint_style;
    }

    @Override
    public void initViews() {
        makeWindowTransparent();
        setClickListeners(selectPhotoButton, yesButton, noButton);
        yesButton.setText(R.string.ok);
        noButton.setText(R.string.cancel);
    }

    /**
     * 完成画笔笔触图片选择
     *
     * @param increaseUseCount true：累加自定义画笔使用次数，false：不计入使用次数
     */
    private void finishSelection(boolean increaseUseCount) {
        // Only the normal confirm path passes true; the unlock path passes false, so a use reached
        // through unlocking is not counted.
        if (increaseUseCount){
            int selectTime = SharedPreferenceService.getCustomBrushUseCount();
            selectTime++;
            SharedPreferenceService.setCustomBrushUseCount(selectTime);
        }
        dismiss();
        // The bitmap is written only when a listener is set, so with no listener no file is
        // created under custom_brush.
        if (null != selectListener) {
            // Each call gets a fresh random name, so repeated confirms produce separate files
            // rather than overwriting one.
            String brushPath = newBrushFilePath();
            BitmapUtils.saveBitmap(context, brushBitmap, brushPath, Bitmap.CompressFormat.PNG, 100);
            selectListener.onBrushSelected(brushPath);
        }
    }

    /**
     * Builds filesDir/custom_brush/<random UUID>.png and creates the folder if needed; only the
     * path is returned, and the caller writes the file.
     */
    private String newBrushFilePath() {
        String fileName = UUID.randomUUID().toString() + ".png";
        File brushFolder = context.getFilesDir();
        File brushPath = new File(brushFolder, "custom_brush");
        if (!brushPath.exists()) {
            brushPath.mkdirs();
        }
        brushFolder = new File(brushPath, fileName);
        return brushFolder.getAbsolutePath();
    }

    private void showUnlockTip(){
        // Inside a PaintBaseActivity the activity runs the unlock dialog with success and VIP
        // callbacks; from any other context the tip is simply shown with the VIP message.
        boolean isPaintActivity = context instanceof PaintBaseActivity;
        if (null == unlockTipDialog) {
            unlockTipDialog = new AppCommonTipDialog(context);
            unlockTipDialog.setCustomTitleRes(R.string.unlock_custom_brush);
            unlockTipDialog.setMessageTextRes(R.string.unlock_custom_brush_tip);
            unlockTipDialog.setYesTextRes(R.string.ok);
            // Sends paper devices to PaperVIPActivity and others to VIPActivity; the activity's
            // VIP callback below repeats the same branch.
            unlockTipDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    if (DeviceUtils.isPaperDevice()) {
                        ActivityUtils.startActivity(context, PaperVIPActivity.class);
                    } else {
                        ActivityUtils.startActivity(context, VIPActivity.class);
                    }
                }
            });
        }
        // Applied on every call, so a reused dialog is reset to the confirm layout each time.
        unlockTipDialog.hideLookVideoAndVip();
        unlockTipDialog.showConfirmLayout();
        if (isPaintActivity) {
            PaintBaseActivity paintActivity = (PaintBaseActivity)context;
            // The message depends on whether the activity reports "custom_brush" as unlockable, so
            // the text is refreshed on each show.
            unlockTipDialog.setMessageTextRes(paintActivity.isUnlockable("custom_brush") ? R.string.unlock_custom_brush_tip : R.string.vip_tip_for_custom_brush);
            // The first Runnable runs once the feature is unlocked and completes the selection
            // without counting it; the second opens the VIP screen.
            paintActivity.showUnlockDialog(unlockTipDialog, "custom_brush", new Runnable() {
                @Override
                public void run() {
                    finishSelection(false);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (DeviceUtils.isPaperDevice()) {
                        ActivityUtils.startActivity(context, PaperVIPActivity.class);
                    } else {
                        ActivityUtils.startActivity(context, VIPActivity.class);
                    }
                }
            });
        } else {
            unlockTipDialog.setMessageTextRes(R.string.vip_tip_for_custom_brush);
        }
        unlockTipDialog.show();
    }

    /**
     * Dispatches the three buttons: photo selection, confirm behind the VIP gate, and cancel.
     */
    @Override
    public void onViewClick(int resId) {
        if (resId == R.id.btn_select_brush_photo) {
            // Photo picking needs an AppBaseActivity; from any other context the button does
            // nothing.
            if (context instanceof AppBaseActivity) {
                AppBaseActivity activity = (AppBaseActivity) context;
                // 拉起相册选择管理
                activity.selectPhoto(new AppBaseActivity.OnSelectPhotoListener() {
                    @Override
                    public void onPhotoSelected(Uri sourceUri) {

                        // 获取图片宽高
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Bounds-only decode fills outWidth and outHeight without allocating
                            // pixels, so the stream is read just to size the crop.
                            options.inJustDecodeBounds = true;
                            InputStream is = context.getContentResolver().openInputStream(sourceUri);
                            BitmapFactory.decodeStream(is, null, options);
                            int width = options.outWidth;
                            int height = options.outHeight;
                            is.close();

                            int cropWidth = 0, cropHeight = 0;
                            // The crop box is a square of the shorter side with aspect 1.0; for
                            // example, a 1200x800 photo gives an 800x800 crop.
                            cropWidth = Math.min(width, height);
                            cropHeight = Math.min(width, height);
                            activity.cropPhoto(sourceUri, cropWidth, cropHeight, 1.0f, new AppBaseActivity.OnCropPhotoListener() {
                                @Override
                                public void onPhotoCropped(String originBrushPhotoPath) {
                                    // 默认画笔笔触的尺寸是20dp
                                    int brushSize = PixeUtils.dp2px(context, 20);
                                    // The cropped file is decoded down to a brushSize square and
                                    // kept in brushBitmap, replacing any earlier pick.
                                    brushBitmap = BitmapUtils.decodeBitmap(originBrushPhotoPath, brushSize, brushSize);
                                    brushPhotoView.setImageBitmap(brushBitmap);
                                }
                            });

                        } catch (Exception e) {
                            // Any failure while opening or reading the photo ends silently and
                            // leaves brushBitmap as it was.
                            return;
                        }
                    }
                });
            }

        } else if (resId == R.id.tv_dialog_yes) {
            if (null == brushBitmap) {
                // 如果没有用户图片选择，直接返回
                ViewUtils.showToast(R.string.select_brush_img_tip);
                return;
            }

            int selectTimes = SharedPreferenceService.getCustomBrushUseCount();
            // For non-VIP users with the VIP limit enabled, a stored count of zero or more sends
            // the user to the unlock tip, and the brush is not saved here.
            if (!BaseAppUtils.isVip() && 0 <= selectTimes && PaintAppUtils.isVipLimitEnabled()) {
                // 未解锁自定义画笔时提示解锁
                showUnlockTip();
                return;
            }

            finishSelection(true);

        } else if (resId == R.id.tv_dialog_no) {
            // Cancel dismisses without touching brushBitmap or the use count.
            dismiss();
            if (null != selectListener) {
                selectListener.onCancel();
            }
        }
    }

    /**
     * @param selectListener 设置回调监听器
     */
    public void setSelectListener(OnButtonSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Callback pair for the result: a saved PNG path on confirm, or onCancel from the no button.
     */
    public interface OnButtonSelectListener {
        /**
         * 用户选择了画笔笔触图片
         *
         * @param brushPhotoPath -- 返回的图片的路径
         */
        void onBrushSelected(String brushPhotoPath);

        /**
         * 取消新增画笔笔触
         */
        void onCancel();
    }
}
