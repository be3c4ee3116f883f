/*
 * Hosts a stylus handwriting canvas (HwHandWritingView) together with toolbars, dialogs, saving,
 * sharing and VIP prompts. Taps reach onViewClick through the click listeners or handleHeadOp
 * through the header adapter, and both open dialogs or call engine operations such as undo, redo
 * and clear. Saving copies the engine's drawn area into a bitmap on the main thread, writes it on
 * an io thread, and then either shows the saved path or opens a share chooser. canvasTimestamp is
 * shared state that names both the saved image and its draft file. init must run initFields before
 * initViews, because the canvas sizing reads drawWidth and drawHeight.
 */
package cn.vellelor.edu.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.HeadOpAdapter;
import cn.vellelor.edu.paint.bean.ColorSelectInfo;
import cn.vellelor.edu.paint.bean.HeadOpInfo;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushFeature;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.paint.engine.export.CanvasExportHelper;
import cn.vellelor.edu.paint.main.PsdExportCoordinator;
import cn.vellelor.edu.paint.service.OnlineParamManager;
import cn.vellelor.edu.paint.ui.DrawScrollView;
import cn.vellelor.edu.paint.utils.CommonUtils;
import cn.vellelor.edu.paint.utils.ImageExportWriter;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.paint.view.AppColorSelectDialog;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.vellelor.edu.paint.view.AppMoreDialog;
import cn.vellelor.edu.paint.view.AppShapeSettingDialog;
import cn.vellelor.edu.paint.view.BackgroundSelectDialog;
import cn.vellelor.edu.paint.view.ClearCanvasDialog;
import cn.vellelor.edu.paint.view.CreateNewCanvasDialog;
import cn.vellelor.edu.paint.view.CustomRotateAnim;
import cn.vellelor.edu.paint.view.EraseSettingDialog;
import cn.vellelor.edu.paint.view.ExitAppTipDialog;
import cn.vellelor.edu.paint.view.GradientBackgroundDialog;
import cn.vellelor.edu.paint.view.PaintSettingDialog;
import cn.vellelor.edu.paint.view.SelfBackgroundDialog;
import cn.vellelor.edu.paint.view.TopCanvasView;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.data.BaseConfigs;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;
import cn.welrara.baselib.service.ServerManager;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.AppUtils;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PackageUtils;
import cn.welrara.baselib.utils.PixeUtils;
import cn.welrara.baselib.utils.ViewUtils;

import com.huawei.stylus.penengine.view.HwHandWritingView;
import com.huawei.stylus.penengine.view.IPaintViewListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 手写笔引擎作画主界面
 */
@SuppressLint("SimpleDateFormat")
public class PencilEnginePaintMainActivity extends PaintBaseActivity implements EasyPermissions.PermissionCallbacks, OnRecyclerItemClickListener<HeadOpInfo> {

    private static final String TAG = "PaintMainActivity";

    /**
     * Absolute path of the most recent camera target file, set by openCamera and openCameraSafely
     * just before the capture intent starts; being static, it is not tied to one activity
     * instance.
     */
    public static String capturedImagePath;
    /**
     * Rebuilt on every saveCanvas call from the share or work directory plus canvasTimestamp, with
     * a .png or .jpg suffix taken from the format preference.
     */
    private File outputFile;//保存作品的文件

    public final int defaultType = 0;
    public final int firstType = 1;
    public final int secondType = 2;
    public final int stepSize = 1;
    public boolean enabled = true;

    private AppMoreDialog moreDialog;
    private CreateNewCanvasDialog createCanvasDialog;
    private EraseSettingDialog eraseSettingDialog;
    private AppShapeSettingDialog shapeSettingDialog;

    private ClearCanvasDialog clearCanvasDialog;

    private BackgroundSelectDialog backgroundSelectDialog;
    private AppColorSelectDialog colorSelectDialog;
    private AppColorSelectDialog solidColorDialog;
    //纯色背景的颜色选择，背景和笔刷的颜色设置分别存储
    private ColorSelectInfo backgroundColorInfo;
    private PaintSettingDialog paintSettingDialog;
    private ExitAppTipDialog exitTipDialog;
    private GradientBackgroundDialog gradientBackgroundDialog;
    private SelfBackgroundDialog selfBackgroundDialog;
    private AppCommonTipDialog fillColorTipDialog;
    private AppCommonTipDialog doubleFingerTipDialog;
    /**
     * Ensures the VIP icon rotation starts at most once per activity instance, although
     * refreshVipViews runs on every resume.
     */
    private boolean vipAnimationStarted;
    /**
     * Main-looper handler whose switch matches no message ids; onDestroy removes any callbacks and
     * messages still queued on it.
     */
    private Handler mainHandler;
    /**
     * Records whether the latest saveCanvas call was a share (true) or a plain save; it is written
     * first in each call, before a permission check can return early.
     */
    private boolean pendingSaveToGallery;
    /**
     * Created in initPsdExport during init; handleHeadOp type 26 and onActivityResult forward to
     * it, and onDestroy releases it.
     */
    private PsdExportCoordinator psdExportCoordinator;

    /**
     * Width used by the new-canvas dialog when its width box is left blank; a blank entry skips
     * the 100 to 4096 range check.
     */
    private int defaultWidthInput;

    /**
     * Height used when the new-canvas dialog's height box is blank, exempt from the range check in
     * the same way as the width.
     */
    private int defaultHeightInput;

    /**
     * Canvas width in pixels; 0 or less means unset, and adjustCanvasSize then takes the scroll
     * view's width. The new-canvas dialog overwrites it, and createExportSnapshot and the work and
     * draft screens read it.
     */
    private int drawWidth;

    /**
     * Millisecond stamp that names the saved image (stamp.png or stamp.jpg) and the draft file
     * stamp.obj. A fresh value is taken after a successful plain save, on clearing and on creating
     * a canvas, so the next save writes a new file instead of overwriting the old one.
     */
    private long canvasTimestamp;

    /**
     * Canvas height in pixels, with the same unset rule and readers as drawWidth.
     */
    private int drawHeight;

    //屏幕宽高的一半
    private int halfScreenWidth = 480;
    /**
     * Starting values only; initFields replaces both with half the device screen size, so a
     * 1080x2340 screen gives 540 and 1170.
     */
    private int halfScreenHeight = 800;

    /**
     * Full opacity, applied to the single flattened layer built by createExportSnapshot.
     */
    private final int maxAlpha = 255;

    //笔刷颜色
    private ColorSelectInfo paintColorInfo;
    /**
     * Eraser colour state, set to black with selector type 1 in initFields.
     */
    private ColorSelectInfo eraseColorInfo;
    private float lastX = 0;
    private float lastY = 0;
    /**
     * Subscription of the VIP refresh started in onResume; onPause disposes it so its callback
     * does not touch the views of a paused page.
     */
    private Disposable pageDisposable;
    /**
     * Subscription of the purchase upload started from onOwnedPurchase; onDestroy disposes it.
     */
    private Disposable vipUploadDisposable;
    private Disposable saveDisposable;
    /**
     * Subscription of the current image save; while it is not disposed, saveCanvasImage ignores
     * new requests, so taps repeated during a save do not start a second write.
     */
    private Disposable exportDisposable;
    private boolean firstLaunch = true;
    private int stepCount = 0;


    //----------------------------广告条视图----------------------------
    @ViewInject(R.id.ad_layout)
    private FrameLayout adLayout;

    //----------------------------修饰顶部guide----------------------------
    @ViewInject(R.id.iv_cancel)
    private ImageView cancelView;
    @ViewInject(R.id.iv_confirm)
    private ImageView confirmView;
    //图片
    @ViewInject(R.id.iv_paste_photo)
    private ImageView pastePhotoView;
    //背景
    @ViewInject(R.id.iv_background)
    private ImageView backgroundView;
    //取消文字
    @ViewInject(R.id.iv_text_cancel)
    private ImageView textCancelView;
    @ViewInject(R.id.iv_text_confirm)
    private ImageView textConfirmView;
    @ViewInject(R.id.iv_paste_text)
    private ImageView pasteTextView;
    //取消或关闭VIP图标
    @ViewInject(R.id.iv_close)
    private ImageView closeView;
    //VIP图标
    @ViewInject(R.id.iv_vip)
    private ImageView vipView;


    //----------------------------底部菜单----------------------------
    @ViewInject(R.id.scrollview)
    private DrawScrollView drawScrollView;//画板滚动控件

    @ViewInject(R.id.zoom_control)
    private ZoomControls zoomControls;//缩放的控件

    //背景选择
    @ViewInject(R.id.iv_text_background)
    private ImageView textBackgroundView;
    @ViewInject(R.id.iv_main_undo)
    private ImageView undoView;

    @ViewInject(R.id.iv_main_redo)
    private ImageView redoView;
    //底部操作栏
    @ViewInject(R.id.iv_main_clear_canvas)
    private ImageView clearCanvasView;
    @ViewInject(R.id.iv_main_text)
    private ImageView textView;
    @ViewInject(R.id.iv_main_fill_color)
    private ImageView fillColorView;
    @ViewInject(R.id.iv_main_save)
    private ImageView saveView;
    @ViewInject(R.id.iv_main_more)
    private ImageView moreView;

    @ViewInject(R.id.layout_bottom_paint)
    private LinearLayout bottomPaintLayout;
    @ViewInject(R.id.layout_bottom_color)
    private LinearLayout bottomColorLayout;
    @ViewInject(R.id.layout_bottom_erase)
    private LinearLayout bottomEraseLayout;
    @ViewInject(R.id.layout_bottom_shape)
    private LinearLayout bottomShapeLayout;
    @ViewInject(R.id.layout_bottom_sticker)
    private LinearLayout bottomStickerLayout;
    @ViewInject(R.id.layout_bottom_background)
    private LinearLayout bottomBackgroundLayout;
    //横屏模式
    @ViewInject(R.id.iv_head_main_paint)
    private ImageView headPaintView;
    @ViewInject(R.id.iv_head_main_color)
    private ImageView headColorView;
    @ViewInject(R.id.iv_head_main_erase)
    private ImageView headEraseView;
    @ViewInject(R.id.iv_head_main_shape)
    private ImageView headShapeView;
    @ViewInject(R.id.iv_head_main_sticker)
    private ImageView headStickerView;
    @ViewInject(R.id.iv_head_main_background)
    private ImageView headBackgroundView;
    @ViewInject(R.id.layout_main_bottom)
    private LinearLayout mainBottomLayout;

    @ViewInject(R.id.iv_main_head_paint)
    private ImageView mainHeadPaintView;
    @ViewInject(R.id.layout_horizontal_head)
    private LinearLayout horizontalHeadLayout;

    /**
     * Overlay that adjustCanvasSize sizes together with the handwriting view, so the two cover the
     * same area.
     */
    @ViewInject(R.id.view_top_canvas)
    private TopCanvasView topCanvasView;

    @ViewInject(R.id.layout_restore_canvas)
    private LinearLayout restoreCanvasLayout;

    /**
     * Stylus engine view that holds the strokes; undo, redo, clear, content bounds and the
     * thumbnails used for saving and export all come from it.
     */
    @ViewInject(R.id.view_hw_hand_writing)
    private HwHandWritingView handWritingView;

    /**
     * Forwards header adapter taps to handleHeadOp, which dispatches on the item's type code; the
     * position argument is not used.
     */
    @Override
    public void onItemClick(View view, int position, HeadOpInfo info) {
        handleHeadOp(info);
    }

    @Override
    public void onItemLongClick(View view, int position, HeadOpInfo info) {
    }

    /**
     * VIP users always get applyFillColor. Non-VIP users are blocked with the VIP tip only when
     * both conditions hold: the stored use count has reached the online maximum and the VIP limit
     * is enabled. For example, with a maximum of 3 and a count of 3 the tip shows if the limit is
     * on, and the fill runs if it is off.
     */
    public void onFillColorClick() {
        if (BaseAppUtils.isVip()) {
            applyFillColor();
        } else {
            if (SharedPreferenceService.getFillColorCount() >= OnlineParamManager.INSTANCE.getMaxFillColorUseCount()) {
                //非VIP填充次数已用完
                if (PaintAppUtils.isVipLimitEnabled()) {
                    //显示VIP充值提示弹框
                    showFillColorVipTip();
                    return;
                }
            }
            applyFillColor();
        }
    }

    private void applyFillColor() {

    }

    private void restoreCanvas() {

    }

    private void startDrawing() {

    }

    /**
     * Share path: it saves into the share directory and, on success, opens a share chooser instead
     * of showing the saved-path toast.
     */
    private void saveCanvasToGallery() {

        saveCanvas(true);

    }

    /**
     * Works out the target file and format, then hands off to saveCanvasImage. Each early return
     * leaves pendingSaveToGallery set but writes nothing.
     */
    private void saveCanvas(final boolean isSaveToGallery) {
        pendingSaveToGallery = isSaveToGallery;

        // checkSaveAllowed gates plain saves only; a share skips it.
        if ((!isSaveToGallery) && !PaintAppUtils.checkSaveAllowed(this)) {
            return;
        }
        // Storage permissions are requested only on API 28 and below. If they are missing, the
        // save stops here, and a grant for request 1012 (save) or 1014 (share) runs the same save again.
        if (Build.VERSION.SDK_INT <= 28) {
            if (!EasyPermissions.hasPermissions(this, BaseConfigs.STORAGE_PERMISSIONS)) {
                EasyPermissions.requestPermissions(this, getString(R.string.permission_agree_tip), isSaveToGallery ? 1014 : 1012, BaseConfigs.STORAGE_PERMISSIONS);
                return;
            }
        }
        // Share copies go to the share directory and plain saves to the work directory; both use
        // the canvasTimestamp name, so saving twice without a timestamp change targets the same
        // path.
        File filePath = isSaveToGallery ? CommonUtils.getShareDir(this) : CommonUtils.getWorkSaveDir();
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        outputFile = new File(filePath, canvasTimestamp + ".png");
        // Format preference value 1 selects JPEG with a .jpg name; any other value keeps PNG, so a
        // stamp of 123456 gives 123456.png.
        int saveFormat = SharedPreferenceService.getPictureFormat();
        if (saveFormat == 1) {
            outputFile = new File(filePath, canvasTimestamp + ".jpg");
            format = Bitmap.CompressFormat.JPEG;
        }
        saveCanvasImage(outputFile.getAbsolutePath(), format, isSaveToGallery);
    }

    /**
     * Captures the engine's drawn area on the calling main thread, then writes the bitmap on an io
     * thread and reports the result back on the main thread. An empty drawing, a capture failure
     * or a save already in flight returns without starting a write.
     */
    private void saveCanvasImage(final String filePath, final Bitmap.CompressFormat format, final boolean saveToGallery) {
        // A save whose subscription is still live blocks this one silently, with no toast.
        if (exportDisposable != null && !exportDisposable.isDisposed()) {
            return;
        }
        // A zero-width or zero-height content range means nothing has been drawn, and the method
        // returns without any message.
        Rect contentRange = handWritingView.getContentRange();
        if (contentRange.width() <= 0 || contentRange.height() <= 0) {
            return;
        }
        // The bitmap runs from y = 0 down to the content's bottom edge rather than using the
        // content height, capped at 4000. For example, bounds of left 100, top 300, right 700 and
        // bottom 5000 give a 600x4000 bitmap covering x 100 to 700 and y 0 to 4000.
        final int bitmapHeight = Math.min(contentRange.bottom, 4000);
        final Bitmap bitmap;
        // Error is caught as well as Exception, so an OutOfMemoryError while allocating a large
        // bitmap shows the save-error toast instead of ending the process.
        try {
            bitmap = Bitmap.createBitmap(contentRange.width(), bitmapHeight, Bitmap.Config.ARGB_8888);
            RectF contentArea = new RectF(contentRange.left, 0, contentRange.right, bitmapHeight);
            handWritingView.getThumbnail(bitmap, contentArea);
        } catch (Exception | Error e) {
            Log.e(TAG, "capture handwriting thumbnail failed", e);
            ViewUtils.showToast(R.string.save_file_error);
            return;
        }
        // The stamp is copied now because canvasTimestamp can change while the write runs, for
        // example when the canvas is cleared; onSaveComplete needs this value to delete the
        // matching draft.
        final long saveId = canvasTimestamp;
        // This flag decides who recycles the bitmap. It starts true, and whichever of the callable
        // and doFinally swaps it to false first owns the recycle, so the bitmap is recycled once.
        final AtomicBoolean exported = new AtomicBoolean(true);
        // The loading view is dismissed in both onSaveComplete and onSaveError.
        showDefaultLoading(false);
        exportDisposable = Observable.fromCallable(() -> {
            if (!exported.compareAndSet(true, false)) {
                return Boolean.FALSE;
            }
            try {
                // Writes at quality 100. The finally block recycles the bitmap whether the write
                // returns true, returns false or throws.
                return ImageExportWriter.saveBitmap(getApplicationContext(), bitmap, new File(filePath), format, 100, !saveToGallery);
            } finally {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        })
                .doFinally(() -> recycleBitmapOnce(exported, bitmap))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(saveSuccess -> onSaveComplete(saveToGallery, filePath, saveId, saveSuccess),
                        throwable -> onSaveError(saveToGallery, throwable));
    }

    /**
     * Recycles only if this call is the one that switches the flag from true to false and the
     * bitmap is not already recycled.
     */
    private static void recycleBitmapOnce(AtomicBoolean exported, Bitmap bitmap) throws Exception {
        if (exported.compareAndSet(true, false) && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Runs on the main thread with the writer's result. On success, a share opens a chooser, while
     * a plain save shows the path, deletes the matching draft, takes a new timestamp and, on older
     * APIs, asks the media scanner to index the file. On failure it shows the toast for the
     * matching case.
     */
    private void onSaveComplete(boolean saveToGallery, String filePath, long saveId, Boolean saveSuccess) throws Exception {
        dismissLoading();
        if (saveSuccess) {
            if (!saveToGallery) {
                ViewUtils.showToastText(getString(R.string.file_save_to, filePath));
            }
            if (saveToGallery) {
                // The authority is the package name plus .fileprovider and has to match a
                // FileProvider declared for the app, otherwise getUriForFile throws. The read
                // grant and the ClipData let the chosen app open the content URI.
                Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(filePath));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                shareIntent.setClipData(ClipData.newRawUri("shared_image", photoURI));
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ActivityUtils.startActivity(this, Intent.createChooser(shareIntent, getString(R.string.share_select)));
            } else {
                // Uses saveId rather than the live field, so the draft deleted belongs to the
                // canvas that was actually saved.
                File cacheCanvas = new File(CommonUtils.getDraftDir(), saveId + ".obj");
                if (cacheCanvas.exists()) {
                    cacheCanvas.delete();
                }
                // A fresh stamp makes the next plain save or share write a new file instead of
                // replacing this one.
                canvasTimestamp = System.currentTimeMillis();
                // The media scanner is asked to index the file only on API 28 and below, the same
                // range where storage permissions are requested.
                if (Build.VERSION.SDK_INT <= 28) {
                    MediaScannerConnection.scanFile(this, new String[]{filePath}, null, null);
                }
            }
        } else {
            ViewUtils.showToast(saveToGallery ? R.string.share_failed : R.string.save_file_error);
        }
    }

    /**
     * Covers exceptions thrown by the writer; the callable itself turns a lost recycle race into a
     * false result, not an error.
     */
    private void onSaveError(boolean saveToGallery, Throwable throwable) throws Exception {
        dismissLoading();
        Log.e(TAG, "save handwriting work failed", throwable);
        ViewUtils.showToast(saveToGallery ? R.string.share_failed : R.string.save_file_error);
    }

    /**
     * canUndo is checked first, so a tap with an empty history does nothing.
     */
    private void undoStroke() {
        if (handWritingView.canUndo()) {
            handWritingView.undo();
        }
    }

    /**
     * Like undo, redo does nothing when the engine reports no step to redo.
     */
    private void redoStroke() {
        if (handWritingView.canRedo()) {
            handWritingView.redo();
        }
    }

    private void zoomOutCanvas() {

    }

    //贴图的取消和确认
    public void finishPhotoEdit() {
    }

    //文字的取消和确认
    public void finishTextEdit() {
    }

    public DrawView getSolidColorPreview() {
        return null;
    }


    /**
     * The dialog is reused. Setting it non-cancelable means only its own buttons close it. The
     * exit listener dismisses it and then calls AppUtils.exitApp.
     */
    private void showExitDialog() {
        if (exitTipDialog == null) {
            exitTipDialog = new ExitAppTipDialog(this);
        }
        exitTipDialog.setCancelable(false);
        exitTipDialog.setOnExitListener(new ExitAppTipDialog.OnExitListener() {
            @Override
            public void onExit() {
                exitTipDialog.dismiss();
                AppUtils.exitApp();
            }
        });
        exitTipDialog.show();
    }

    private void showMoreDialog() {
        if (moreDialog == null) {
            moreDialog = new AppMoreDialog(this);
        }
        moreDialog.show();
    }



    /**
     * Replaces paintColorInfo with a new object each time, so a reference held elsewhere keeps the
     * old colours.
     */
    private void setPaintColor(int selectorType, int darkColor, int midTopColor, int leftLightColor, int rightLightColor, int actualColor) {
        paintColorInfo = new ColorSelectInfo(selectorType, darkColor, midTopColor, leftLightColor, rightLightColor, actualColor);
    }



    /**
     * The dialog's callback gives four values; actualColor is reused for the left-light,
     * right-light and actual slots of the six-value paint colour.
     */
    private void showColorSelectDialog() {
        if (colorSelectDialog == null) {
            colorSelectDialog = new AppColorSelectDialog(this, (selectorType, darkColor, midTopColor, actualColor) -> setPaintColor(selectorType, darkColor, midTopColor, actualColor, actualColor, actualColor));
        }
        colorSelectDialog.setColorSelectInfo(paintColorInfo);
        colorSelectDialog.setDialogTitle(getString(R.string.paint_color));
        // In horizontal layout the offset is 0. Otherwise the 42dp value is set and then
        // immediately replaced by getToolbarHeight, so a visible 150px ad plus a visible 120px
        // toolbar gives 270.
        colorSelectDialog.setBottomOffset(PaintAppUtils.isHorizontalLayout(x.app()) ? 0 : PixeUtils.dp2px(x.app(), 42));
        if (!PaintAppUtils.isHorizontalLayout(x.app())) {
            colorSelectDialog.setBottomOffset(getToolbarHeight());
        }
        colorSelectDialog.show();
    }

    private void showPaintSettingDialog() {
        if (paintSettingDialog == null) {
            paintSettingDialog = new PaintSettingDialog(this);
        }
        paintSettingDialog.show();
    }

    /**
     * Builds a one-layer PSD snapshot of the whole canvas with a transparent background. It
     * returns null when no size is known or when allocation or capture fails.
     */
    private CanvasExportHelper.ExportSnapshot createExportSnapshot() {
        // drawWidth and drawHeight win when positive, otherwise the view's current size is used; a
        // view that has not been laid out yet reports 0, which leads to null.
        int exportWidth = drawWidth > 0 ? drawWidth : handWritingView.getWidth();
        int exportHeight = drawHeight > 0 ? drawHeight : handWritingView.getHeight();
        if (exportWidth <= 0 || exportHeight <= 0) {
            return null;
        }
        Bitmap exportBitmap = null;
        try {
            exportBitmap = Bitmap.createBitmap(exportWidth, exportHeight, Bitmap.Config.ARGB_8888);
            RectF exportArea = new RectF(0, 0, exportWidth, exportHeight);
            handWritingView.getThumbnail(exportBitmap, exportArea);
            // One flattened layer holds the full-canvas bitmap with empty lists, then gets the
            // flattened-layer name and full alpha.
            LayerInfo layerInfo = new LayerInfo(false, exportBitmap, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), -1, true);
            layerInfo.setLayerName(getString(R.string.psd_flattened_layer));
            layerInfo.setLayerAlpha(maxAlpha);
            ArrayList<LayerInfo> layers = new ArrayList<>(1);
            layers.add(layerInfo);
            return new CanvasExportHelper.ExportSnapshot(exportWidth, exportHeight, new ColorDrawable(Color.TRANSPARENT), layers);
        } catch (RuntimeException | OutOfMemoryError e) {
            if (exportBitmap != null && !exportBitmap.isRecycled()) {
                exportBitmap.recycle();
            }
            return null;
        }
    }

    /**
     * Queries owned purchases only when a payment is pending, the user is logged in and
     * CommonUtils reports the Huawei market; any other case returns without a query.
     */
    private void checkVipPayResult() {
        if (!SharedPreferenceService.isPayPending()) {
            return;
        }
        if (!SharedPreferenceService.isLogin()) {
            return;
        }
        if (CommonUtils.isHuaweiMarket()) {
            Log.i(TAG, "checkVIPPay->检查支付结果");
            queryOwnedPurchases();
        }
    }

    /**
     * The title and confirm action are set once, when the dialog is first created. The message and
     * hidden no-button are reapplied on every show. Confirm opens the VIP screen with request code
     * 1020.
     */
    private void showFillColorVipTip() {
        if (fillColorTipDialog == null) {
            fillColorTipDialog = new AppCommonTipDialog(this);
            fillColorTipDialog.setCustomTitleRes(R.string.unlock_fill_color);
            fillColorTipDialog.hideNoButton();
            fillColorTipDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    ActivityUtils.startActivityForResult(PencilEnginePaintMainActivity.this, new Intent(PencilEnginePaintMainActivity.this, VIPActivity.class), 1020);
                }
            });
        }
        fillColorTipDialog.setMessageTextRes(R.string.vip_tip_for_fill_color);
        fillColorTipDialog.hideNoButton();
        fillColorTipDialog.show();
    }

    /**
     * All text is set once, at creation, so later calls just show the same dialog again.
     */
    private void showDoubleFingerTip() {
        if (doubleFingerTipDialog == null) {
            doubleFingerTipDialog = new AppCommonTipDialog(this);
            doubleFingerTipDialog.hideNoButton();
            doubleFingerTipDialog.setYesTextRes(R.string.ok);
            doubleFingerTipDialog.setCustomTitleRes(R.string.tip);
            doubleFingerTipDialog.setMessageTextRes(R.string.double_finger_op_canvas);
        }

        doubleFingerTipDialog.show();
    }

    /**
     * A purchase string is uploaded only when it is non-empty; an empty or null string leaves the
     * pending flag unchanged.
     */
    @Override
    public void onOwnedPurchase(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        uploadVipPayInfo(data);
    }

    /**
     * Several ids share one action, for example the header and bottom-bar versions of each tool.
     * Ids that match no case are ignored.
     */
    @Override
    public void onViewClick(int id) {
        switch (id) {
            case R.id.iv_background:
            case R.id.iv_text_background:
                showBackgroundDialog();
                break;
            case R.id.iv_cancel:
                finishPhotoEdit();
                break;
            // Storing the hide flag makes refreshVipViews keep both icons hidden on later resumes,
            // not just now.
            case R.id.iv_close:
                SharedPreferenceService.setHideVipAction(true);
                closeView.setVisibility(View.GONE);
                vipView.setVisibility(View.GONE);
                break;
            case R.id.iv_confirm:
                finishPhotoEdit();
                break;
            case R.id.iv_head_main_background:
            case R.id.layout_bottom_background:
                showBackgroundDialog();
                break;
            case R.id.iv_head_main_color:
            case R.id.layout_bottom_color:
                showColorSelectDialog();
                break;
            case R.id.iv_head_main_erase:
            case R.id.layout_bottom_erase:
                showEraseTool();
                break;
            case R.id.iv_head_main_paint:
            // Paint and shape both select the paint tool first, so the settings dialog applies to
            // the paint tool.
            case R.id.layout_bottom_paint:
                showPaintTool();
                showPaintSettingDialog();
                break;
            case R.id.iv_head_main_shape:
            case R.id.layout_bottom_shape:
                showPaintTool();
                showShapeSettingDialog();
                break;
            case R.id.iv_head_main_sticker:
            case R.id.layout_bottom_sticker:
                showStickerTool();
                break;
            case R.id.iv_main_clear_canvas:
                showClearCanvasDialog();
                break;
            case R.id.iv_main_fill_color:
                onFillColorClick();
                break;
            case R.id.iv_main_head_paint:
                showPaintTool();
                break;
            case R.id.iv_main_more:
                showMoreDialog();
                break;
            case R.id.iv_main_redo:
                redoStroke();
                break;
            case R.id.iv_main_save:
                saveCanvas(false);
                break;
            case R.id.iv_main_text:
                showTextPanel(true);
                break;
            case R.id.iv_main_undo:
                undoStroke();
                break;
            // If the dialog is already visible it is dismissed before show, so it is reopened
            // rather than stacked.
            case R.id.iv_more: {
                Log.i(TAG, "点击了更多");
                if (moreDialog == null) {
                    moreDialog = new AppMoreDialog(this);
                }
                if (moreDialog.isShowing()) {
                    moreDialog.dismiss();
                }
                moreDialog.show();
                break;
            }
            case R.id.iv_paste_photo:
                showStickerTool();
                break;
            case R.id.iv_paste_text:
                showTextPanel(false);
                break;
            case R.id.iv_text_cancel:
                finishTextEdit();
                break;
            case R.id.iv_text_confirm:
                finishTextEdit();
                break;
            case R.id.iv_vip:
                ActivityUtils.startActivity(this, VIPActivity.class);
                break;
            case R.id.layout_restore_canvas:
                restoreCanvas();
                break;
            default:
                break;
        }
    }

    /**
     * Same capture flow as openCamera, but it reports back with request code 1001 and any
     * exception is printed and swallowed, so the user sees no toast.
     */
    private void openCameraSafely() {
        try {
            File filePath;
            // The first external media directory is preferred, with the app's external Pictures
            // directory as a fallback when that array is empty or its first entry is null.
            File[] externalMedias = x.app().getExternalMediaDirs();
            if (externalMedias != null && externalMedias.length > 0) {
                filePath = externalMedias[0];
            } else {
                filePath = x.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            }
            if (filePath == null) {
                filePath = x.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            }
            if (!filePath.exists()) {//文件夹不存在则创建
                filePath.mkdirs();
            }
            // A random UUID name means each capture writes a new file, which the camera app fills
            // through EXTRA_OUTPUT.
            capturedImagePath = new File(filePath, UUID.randomUUID().toString() + ".jpg").getAbsolutePath();
            Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(capturedImagePath));
            // Below API 24 a plain file URI replaces the content URI, although getUriForFile has
            // already been called on the line above.
            if (Build.VERSION.SDK_INT < 24) {
                fileUri = Uri.fromFile(new File(capturedImagePath));
            }
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // When no activity can handle the capture intent, a toast is shown and nothing starts.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(camera, 0);
            if (resInfoList == null || resInfoList.size() == 0) {
                ViewUtils.showToast(R.string.no_install_camera_app);
            } else {
                camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                camera.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                ActivityUtils.startActivityForResult(this, camera, 1001);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a storage directory, creates it if missing, and launches the camera with request code
     * 1 and an output URI pointing at a new UUID-named JPEG.
     */
    private void openCamera() {
        File filePath;
        File[] externalMedias = x.app().getExternalMediaDirs();
        if (externalMedias != null && externalMedias.length > 0) {
            filePath = externalMedias[0];
        } else {
            filePath = x.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        if (filePath == null) {
            filePath = x.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        if (!filePath.exists()) {//文件夹不存在则创建
            filePath.mkdirs();
        }
        capturedImagePath = new File(filePath, UUID.randomUUID().toString() + ".jpg").getAbsolutePath();
        Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(capturedImagePath));
        if (Build.VERSION.SDK_INT < 24) {
            fileUri = Uri.fromFile(new File(capturedImagePath));
        }
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(camera, 0);
        if (resInfoList == null || resInfoList.size() == 0) {
            ViewUtils.showToast(R.string.no_install_camera_app);
        } else {
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            camera.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            ActivityUtils.startActivityForResult(this, camera, 1);
        }
    }

    private void openGallery() {
        //打开本地相册
        selectPhoto(2);
    }

    /**
     * Sets the starting state that later steps read: the zero canvas size that adjustCanvasSize
     * fills in, black colour infos, a fresh canvasTimestamp and the half-screen sizes.
     */
    private void initFields() {
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@androidx.annotation.NonNull Message msg) {
                switch (msg.what) {
                    default:
                        break;
                }
            }
        };

        //全局变量的初始值
        BaseGlobalValue.mainActivityClass = getClass();
        /*默认宽度和高度*/
        drawWidth = 0;
        drawHeight = 0;
        // The paint, eraser and background colours each start as separate ColorSelectInfo objects
        // of selector type 1 with every slot black.
        paintColorInfo = new ColorSelectInfo(1, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK);
        eraseColorInfo = new ColorSelectInfo(1, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK);
        backgroundColorInfo = new ColorSelectInfo(1, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK);
        canvasTimestamp = System.currentTimeMillis();
        // Integer division, so an odd width such as 1081 gives 540.
        halfScreenWidth = DeviceUtils.getScreenWidth(x.app()) / 2;
        halfScreenHeight = DeviceUtils.getScreenHeight(x.app()) / 2;
    }

    private void openCameraFromPermission() {
        selectPhoto(1002);
    }

    /**
     * Registers every view whose id onViewClick handles, plus the zoom buttons and the engine
     * callbacks.
     */
    private void initListeners() {
        //缩放控件点击事件
        zoomControls.setOnZoomInClickListener(this::onZoomInClick);
        zoomControls.setOnZoomOutClickListener(this::onZoomOutClick);
        setClickListeners(cancelView, confirmView, pastePhotoView, confirmView, backgroundView,
                textCancelView, textConfirmView);
        setClickListeners(textBackgroundView, pasteTextView,
                closeView, vipView, undoView, redoView);
        //底部操作栏
        setClickListeners(clearCanvasView, textView, fillColorView, saveView, moreView);
        setClickListeners(bottomPaintLayout, bottomColorLayout, bottomEraseLayout, bottomShapeLayout);
        setClickListeners(bottomStickerLayout, bottomBackgroundLayout, mainHeadPaintView);
        //横屏模式
        setClickListeners(headPaintView, headColorView, headEraseView, headBackgroundView, headStickerView);
        setClickListeners(headBackgroundView, headShapeView, restoreCanvasLayout);
        // The engine reports its lifecycle here. Strokes can only be loaded once onEngineInit
        // fires, and onLoaded confirms the data is in.
        handWritingView.setPaintViewListener(new IPaintViewListener() {
            @Override
            public void onEngineInit() {
                // load is requested from inside the init callback, so it never runs before the
                // engine is ready.
                ViewUtils.showToastText("手写笔引擎已初始化");
                // 加载笔迹
                handWritingView.load();
            }

            @Override
            public void onLoaded() {
                // 手写笔数据加载后回调
                ViewUtils.showToastText("手写笔数据已加载");
            }

            @Override
            public void onStepChanged(int i) {
                // 手写笔发生改变的回调
                Log.i(TAG, "手写笔发生改变:"+i);
            }
        });
    }

    /**
     * Back is consumed and opens the exit dialog instead of closing the activity; other keys go to
     * the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * No owned purchase was found, so the pending flag is cleared and later checkVipPayResult
     * calls skip the query.
     */
    @Override
    public void onNoOwnedPurchase() {
        SharedPreferenceService.setPayPending(false);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_pencil_engine_activity;
    }

    /**
     * Order matters: fields, then views, then listeners, then PSD export, then the pay check;
     * initViews posts a resize that reads the fields set first.
     */
    @Override
    public void init() {
        initFields();
        initViews();
        initListeners();
        initPsdExport();
        Log.i(TAG, "after setContentView");
        checkVipPayResult();
    }

    /**
     * The provider gives the coordinator snapshots from createExportSnapshot; canExport reports
     * false and the document name is null.
     */
    private void initPsdExport() {
        psdExportCoordinator = new PsdExportCoordinator(this, new PsdExportCoordinator.SnapshotProvider() {
            @Override
            public CanvasExportHelper.ExportSnapshot createSnapshot() {
                return createExportSnapshot();
            }

            @Override
            public boolean canExport() {
                return false;
            }

            @Override
            public String getDocumentName() {
                return null;
            }
        }, BaseGlobalValue.isHorizontal ? "pencil_horizontal" : "pencil", R.string.psd_flattened_vip_tip);
    }

    private void showPaintTool() {

    }

    private void onZoomInClick(View view) {
        zoomIn();

    }

    public void zoomIn() {

    }

    private void onZoomOutClick(View view) {
        onZoomOut();

    }

    public void onZoomOut() {
        zoomOutCanvas();
    }

    /**
     * Enables finger input on the engine, hides the zoom buttons, binds the header operations, and
     * shows either the horizontal header or the bottom bar depending on the layout.
     */
    private void initViews() {
        handWritingView.setSupportFinger(true);
        handWritingView.setToolViewVisible(0, false);
        zoomControls.setVisibility(View.INVISIBLE);
        //顶部操作栏
        HeadOpAdapter headOpAdapter = new HeadOpAdapter(this, PaintAppUtils.getHeadOps(), this);
        headOpAdapter.bindView();
        // Posted so it runs after the scroll view has been laid out; a direct call here would read
        // a width and height of 0.
        drawScrollView.post(() -> {
            adjustCanvasSize();
        });
        if (PaintAppUtils.isHorizontalLayout(x.app())) {
            //横屏模式
            horizontalHeadLayout.setVisibility(View.VISIBLE);
            mainBottomLayout.setVisibility(View.GONE);
        } else {
            //竖屏模式
            horizontalHeadLayout.setVisibility(View.GONE);
            mainBottomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills any unset drawWidth or drawHeight from the scroll view, then gives the overlay and the
     * engine view the same size. For example, with drawWidth 0 and a 1080x1800 scroll view both
     * views become 1080x1800, while a 2000x1500 size from the new-canvas dialog is kept.
     */
    private void adjustCanvasSize() {
        Log.i(TAG, "initMain->drawWidth:" + drawWidth);
        Log.i(TAG, "initMain->drawHeight:" + drawHeight);
        if (drawWidth <= 0) {
            drawWidth = drawScrollView.getWidth();
        }
        if (drawHeight <= 0) {
            drawHeight = drawScrollView.getHeight();
        }
        Log.i(TAG, "initMain->drawWidth:" + drawWidth);
        Log.i(TAG, "initMain->drawHeight:" + drawHeight);
        // The cast requires both views to sit in a RelativeLayout parent; any other parent throws
        // ClassCastException.
        RelativeLayout.LayoutParams canvasViewLayout = (RelativeLayout.LayoutParams) topCanvasView.getLayoutParams();
        canvasViewLayout.width = drawWidth;
        canvasViewLayout.height = drawHeight;
        topCanvasView.setLayoutParams(canvasViewLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) handWritingView.getLayoutParams();
        params.width = drawWidth;
        params.height = drawHeight;
        handWritingView.setLayoutParams(params);
    }

    public void showStickerTool() {

    }

    /**
     * The current canvas size is sent as the photo_width and photo_height extras to the works
     * screen.
     */
    public void openMyWork() {
        Log.i(TAG, "点击了我的");
        Intent myCollectIntent = new Intent(this, MyWorkActivity.class);
        myCollectIntent.putExtra("photo_width", drawWidth);
        myCollectIntent.putExtra("photo_height", drawHeight);
        ActivityUtils.startActivity(this, myCollectIntent);
    }

    public void showTextEditor() {
    }

    public void showTextPanel(boolean isNewText) {
        showTextTool();
    }

    private void showTextTool() {
    }

    private void showUnusedFeature() {

    }

    //----------------------------底部工具栏操作--------------------------------
    private void showEraseTool() {

    }

    public void showEraseSettingDialog() {
        if (eraseSettingDialog == null) {
            eraseSettingDialog = new EraseSettingDialog(this);
        }
        eraseSettingDialog.show();
    }

    /**
     * Dispatches by the header item's type code, for example 1 undo, 2 redo, 3 save, 4 share, 12
     * clear and 26 PSD tip. Codes with no branch are ignored.
     */
    public void handleHeadOp(HeadOpInfo opInfo) {
        int type = opInfo.getType();
        if (type == 1) {
            //撤销
            undoStroke();
        } else if (type == 2) {
            //重做
            redoStroke();
        } else if (type == 3) {
            //保存
            saveCanvas(false);
        } else if (type == 4) {
            saveCanvasToGallery();

        } else if (type == 26) {
            psdExportCoordinator.showFlattenedTip();
        } else if (type == 17) {
            //画笔选择
            showPaintTool();
        } else if (type == 5) {
            //几何形状
            showShapeSettingDialog();
        } else if (type == 8) {
            //填充颜色
            onFillColorClick();
        } else if (type == 7) {
            //背景颜色设置
            showBackgroundDialog();
        } else if (type == 16) {
            //显示文字工具
            showTextPanel(true);
        } else if (type == 6) {
            //橡皮擦
            showEraseSettingDialog();

        } else if (type == 12) {
            //清空画布
            showClearCanvasDialog();
        } else if (type == 9) {
            showStickerTool();
        } else if (type == 10) {
            //打开画布详细设置弹框
            showCreateCanvasDialog();
        } else if (type == 11) {
            //显示双指操作画布的提示
            showDoubleFingerTip();
        } else if (type == 13) {
            //显示文字编辑
            showTextEditor();
        } else if (type == 14) {
            //我的作品
            openMyWork();
        } else if (type == 15) {
            //画笔设置
            Class<?> cls = PaintSettingsActivity.class;
            // Type 15 opens the paper-device settings screen when DeviceUtils reports such a
            // device, and the standard settings screen otherwise; both receive the Huawei-market
            // flag.
            if (DeviceUtils.isPaperDevice()) {
                cls = PaperPaintSettingsActivity.class;
            }
            Intent intent = new Intent(this, cls);
            intent.putExtra("is_huawei_market", CommonUtils.isHuaweiMarket());
            ActivityUtils.startActivity(this, intent);
        } else if (type == 18) {
            Log.i(TAG, "点击了更多");
            if (moreDialog == null) {
                moreDialog = new AppMoreDialog(this);
            }
            if (moreDialog.isShowing()) {
                moreDialog.dismiss();
            }
            moreDialog.show();
        } else if (type == 20) {
            //我的草稿
            openDraftList();
        } else if (type == 21) {
            showColorSelectDialog();
        } else if (type == 22) {
            showUnusedFeature();
        }
    }

    //----------------------------底部工具栏操作--------------------------------
    public void openDraftList() {
        Intent draftIntent = new Intent(this, MyDraftActivity.class);
        draftIntent.putExtra("photo_width", drawWidth);
        draftIntent.putExtra("photo_height", drawHeight);
        ActivityUtils.startActivity(this, draftIntent);
    }


    public void showShapeSettingDialog() {
        if (shapeSettingDialog == null) {
            shapeSettingDialog = new AppShapeSettingDialog(this);
        }
        shapeSettingDialog.show();
    }

    /**
     * The select listener is set again on every show. Album and camera check permissions first;
     * self and gradient backgrounds need a network connection.
     */
    public void showBackgroundDialog() {
        if (backgroundSelectDialog == null) {
            backgroundSelectDialog = new BackgroundSelectDialog(this);
        }
        backgroundSelectDialog.setSelectListener(new BackgroundSelectDialog.OnSelectListener() {
            @Override
            public void onAlbum() {
                // Storage permission is checked only on API 28 and below; a missing grant requests
                // code 1016, and onPermissionsGranted then opens the gallery.
                if (Build.VERSION.SDK_INT <= 28) {
                    if (!EasyPermissions.hasPermissions(PencilEnginePaintMainActivity.this, BaseConfigs.STORAGE_PERMISSIONS)) {
                        EasyPermissions.requestPermissions(PencilEnginePaintMainActivity.this, getString(R.string.permission_agree_tip), 1016, BaseConfigs.STORAGE_PERMISSIONS);
                        return;
                    }
                }
                openGallery();
            }

            @Override
            public void onSolidColor() {
                if (solidColorDialog == null) {
                    solidColorDialog = new AppColorSelectDialog(PencilEnginePaintMainActivity.this, new AppColorSelectDialog.OnColorSelectListener() {
                        @Override
                        public void onColorSelected(int selectorType, int darkColor, int midTopColor, int actualColor) {
                            // Writes backgroundColorInfo, which is kept apart from the paint
                            // colour, and updates the preview only when one is available.
                            backgroundColorInfo = new ColorSelectInfo(selectorType, darkColor, midTopColor, actualColor);
                            DrawView solidColorPreview = getSolidColorPreview();
                            if (solidColorPreview != null) {
                                solidColorPreview.setImageDrawable(new ColorDrawable(actualColor));
                            }
                        }
                    });
                }
                solidColorDialog.setDialogTitle(getString(R.string.solid_color_backgroud));
                solidColorDialog.setColorSelectInfo(backgroundColorInfo);
                solidColorDialog.setBottomOffset(PaintAppUtils.isHorizontalLayout(x.app()) ? 0 : PixeUtils.dp2px(x.app(), 42));
                if (!PaintAppUtils.isHorizontalLayout(x.app())) {
                    solidColorDialog.setBottomOffset(getToolbarHeight());
                }
                solidColorDialog.show();

            }

            @Override
            public void onCamera() {
                try {
                    // The camera permission is checked on every API level, unlike storage; code
                    // 1010 reopens the camera once it is granted.
                    if (!EasyPermissions.hasPermissions(PencilEnginePaintMainActivity.this, BaseConfigs.CAMERA_PERMISSIONS)) {
                        EasyPermissions.requestPermissions(PencilEnginePaintMainActivity.this, getString(R.string.permission_agree_tip), 1010, BaseConfigs.CAMERA_PERMISSIONS);
                        return;
                    }
                    openCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSelf() {
                // checkNetworkWithToast tells the user when there is no network, and nothing
                // opens.
                if (!NetWorkUtils.checkNetworkWithToast(PencilEnginePaintMainActivity.this)) {
                    return;
                }
                if (selfBackgroundDialog == null) {
                    selfBackgroundDialog = new SelfBackgroundDialog(PencilEnginePaintMainActivity.this);
                }
                selfBackgroundDialog.show();
            }

            public void onSelectDefault() {
            }

            @Override
            public void onGradient() {
                if (!NetWorkUtils.checkNetworkWithToast(PencilEnginePaintMainActivity.this)) {
                    return;
                }
                if (gradientBackgroundDialog == null) {
                    gradientBackgroundDialog = new GradientBackgroundDialog(PencilEnginePaintMainActivity.this);
                }
                gradientBackgroundDialog.show();
            }
        });
        backgroundSelectDialog.show();
    }


    /**
     * The confirm handler validates both boxes before changing any state, so a bad entry leaves
     * the current canvas size and timestamp untouched.
     */
    public void showCreateCanvasDialog() {
        if (createCanvasDialog == null) {
            createCanvasDialog = new CreateNewCanvasDialog(this);
        }
        createCanvasDialog.setConfirmListener(new CreateNewCanvasDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                EditText widthView = createCanvasDialog.findViewById(R.id.et_width);
                EditText heightView = createCanvasDialog.findViewById(R.id.et_height);
                String widthInput = widthView.getText().toString().trim();
                String heightInput = heightView.getText().toString().trim();

                int currentWidth;
                int currentHeight;
                // A blank box falls back to the stored default width and skips the range check.
                if (TextUtils.isEmpty(widthInput)) {
                    currentWidth = defaultWidthInput;
                } else {
                    try {
                        currentWidth = Integer.parseInt(widthInput);
                        // Accepted values run from 100 to 4096 inclusive: 2048 passes, while 50 or
                        // 5000 show the range toast. Non-numeric text such as abc throws
                        // NumberFormatException, which is caught and shows the same toast.
                        if (currentWidth < 100 || currentWidth > 4096) {
                            ViewUtils.showToastText(getString(R.string.canvas_range, "4096x4096"));
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ViewUtils.showToastText(getString(R.string.canvas_range, "4096x4096"));
                        return;
                    }
                }
                if (TextUtils.isEmpty(heightInput)) {
                    currentHeight = defaultHeightInput;
                } else {
                    try {
                        currentHeight = Integer.parseInt(heightInput);
                        if (currentHeight < 100 || currentHeight > 4096) {
                            ViewUtils.showToastText(getString(R.string.canvas_range, "4096x4096"));
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ViewUtils.showToastText(getString(R.string.canvas_range, "4096x4096"));
                        return;
                    }
                }
                // A new stamp is taken only once both sizes are valid, so the new canvas gets its
                // own file names.
                canvasTimestamp = System.currentTimeMillis();
                drawWidth = currentWidth;
                drawHeight = currentHeight;
                Log.i(TAG, "showCreateNewCanvasDialog->drawWidth:" + drawWidth);
                Log.i(TAG, "showCreateNewCanvasDialog->drawHeight:" + drawHeight);
                startDrawing();
            }
        });
        createCanvasDialog.show();
    }

    /**
     * On confirm the stamp is renewed before the engine is cleared, so a save after clearing does
     * not overwrite the file of the earlier drawing.
     */
    private void showClearCanvasDialog() {
        if (clearCanvasDialog == null) {
            clearCanvasDialog = new ClearCanvasDialog(this);
        }
        clearCanvasDialog.setConfirmListener(new ClearCanvasDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                canvasTimestamp = System.currentTimeMillis();
                handWritingView.clear();
            }
        });
        clearCanvasDialog.show();
    }

    /**
     * Sends the purchase to the server on an io thread. The pending flag is cleared only when the
     * upload and the VIP refresh both finish without throwing; on error it stays set, so a later
     * checkVipPayResult can query again.
     */
    private void uploadVipPayInfo(String outTradeNo) {
        vipUploadDisposable = Observable.just(outTradeNo).map(new Function<String, Integer>() {
            @Override
            public Integer apply(@NonNull String outTradeNo) throws Exception {
                // execute runs the call synchronously, which is why the whole map step is
                // subscribed on the io scheduler.
                ServerManager.getUrlService().uploadPayInfo(PackageUtils.getPackageName(x.app()), BaseAppUtils.encrypt(outTradeNo), "", "").execute();
                PaintAppUtils.refreshVipInfo();
                //重置VIP标记
                SharedPreferenceService.setPayPending(false);
                return 0;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer resultCode) throws Exception {
                Log.i(TAG, "上传VIP支付信息成功");
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                Log.i(TAG, "上传VIP支付信息失败了，重新上传");
            }
        });
    }

    /**
     * Runs only for a logged-in user with stored info. It refreshes VIP data on an io thread and
     * updates the icons on the main thread whether the refresh succeeds or fails.
     */
    private void uploadVipInfo() {
        UserInfo userInfo = SharedPreferenceService.getUserInfo();
        if (SharedPreferenceService.isLogin() && userInfo != null) {
            pageDisposable = Observable.just(userInfo.getAccountId()).map(new Function<String, Integer>() {
                @Override
                public Integer apply(@NonNull String accountId) throws Exception {
                    PaintAppUtils.refreshVipInfo();
                    return 0;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {

                @Override
                public void accept(Integer integer) throws Exception {
                    refreshVipViews();
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    refreshVipViews();
                }
            });
        }
    }


    /**
     * Stops any in-flight VIP refresh so its main-thread callback does not run while the page is
     * paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (pageDisposable != null) {
            if (!pageDisposable.isDisposed()) {
                pageDisposable.dispose();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }


    /**
     * The icons are updated at once from cached state, and again when the background refresh
     * finishes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshVipViews();
        uploadVipInfo();

    }


    /**
     * Queued handler messages and the upload, save and export subscriptions are cleared before
     * super.onDestroy, and the PSD coordinator is released.
     */
    @Override
    protected void onDestroy() {
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (vipUploadDisposable != null && !vipUploadDisposable.isDisposed()) {
            vipUploadDisposable.dispose();
        }
        if (saveDisposable != null && !saveDisposable.isDisposed()) {
            saveDisposable.dispose();
        }
        if (exportDisposable != null && !exportDisposable.isDisposed()) {
            exportDisposable.dispose();
        }
        if (psdExportCoordinator != null) {
            psdExportCoordinator.release();
        }
        super.onDestroy();

    }

    /**
     * The icons are hidden when the user dismissed them or is already VIP, and shown otherwise.
     */
    private void refreshVipViews() {
        if (SharedPreferenceService.isHideVipAction()) {
            //取消了对VIP界面的弹出
            closeView.setVisibility(View.GONE);
            vipView.setVisibility(View.GONE);
        } else {
            //没有取消对VIP界面的弹出
            if (!BaseAppUtils.isVip()) {//没有VIP

                closeView.setVisibility(View.VISIBLE);
                vipView.setVisibility(View.VISIBLE);
                if (!vipAnimationStarted) {
                    vipAnimationStarted = true;
                    Animation rotateAnimation = CustomRotateAnim.getInstance();
                    // 500ms per turn with repeat count 4 gives five turns, about 2.5 seconds in
                    // total.
                    rotateAnimation.setDuration(500);
                    rotateAnimation.setRepeatCount(4);
                    rotateAnimation.setInterpolator(new LinearInterpolator());
                    vipView.startAnimation(rotateAnimation);
                }
            } else {//已经是VIP用户
                closeView.setVisibility(View.GONE);
                vipView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Opens this app's system details page through a package: URI so the user can grant
     * permissions by hand.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        ActivityUtils.startActivity(this, intent);
    }

    /**
     * Any denial, whatever the request code, shows the same dialog offering a shortcut to the app
     * settings.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @androidx.annotation.NonNull List<String> perms) {
        Log.i(TAG, "部分权限被拒绝了");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_tip).setMessage(R.string.permission_agree_tip).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.go_settings, (dialog, which) -> openAppSettings(dialog, which)).show();
    }

    /**
     * Each branch runs only when the granted list is as long as the full permission group, so a
     * partial grant does nothing. The codes map to actions: 1010 camera, 1012 save, 1014 share and
     * 1016 gallery.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @androidx.annotation.NonNull List<String> perms) {
        if (requestCode == 1010 && perms.size() == BaseConfigs.CAMERA_PERMISSIONS.length) {
            //摄像头
            openCamera();
        } else if (requestCode == 1011 && perms.size() == BaseConfigs.CAMERA_PERMISSIONS.length) {
            openCameraSafely();
        } else if (requestCode == 1012 && perms.size() == BaseConfigs.STORAGE_PERMISSIONS.length) {
            //保存文件
            saveCanvas(false);
        } else if (requestCode == 1013 && perms.size() == BaseConfigs.STORAGE_PERMISSIONS.length) {
            //我的作品
            openMyWork();

        } else if (requestCode == 1014 && perms.size() == BaseConfigs.STORAGE_PERMISSIONS.length) {
            saveCanvasToGallery();
        } else if (requestCode == 1016 && perms.size() == BaseConfigs.STORAGE_PERMISSIONS.length) {
            //打开本地相册
            openGallery();
        } else if (requestCode == 1017 && perms.size() == BaseConfigs.STORAGE_PERMISSIONS.length) {
            openCameraFromPermission();
        }
    }

    /**
     * Results are handed to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied above.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @androidx.annotation.NonNull String[] permissions, @androidx.annotation.NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Returns false for every permission, so the system's rationale check is always answered no.
     */
    @Override
    public boolean shouldShowRequestPermissionRationale(@androidx.annotation.NonNull String perm) {
        return false;
    }

    @Override
    public void onConfigurationChanged(@androidx.annotation.NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Adds up the heights of the ad and the bottom toolbar, counting a view only while it is
     * VISIBLE. For example, a visible 150px ad and a GONE 120px toolbar give 150.
     */
    public int getToolbarHeight() {
        Log.i(TAG, "广告高度:" + adLayout.getHeight());
        Log.i(TAG, "底部操作栏高度:" + mainBottomLayout.getHeight());
        int bannerHeight = adLayout.getHeight();
        int bottomToolbarHeight = mainBottomLayout.getHeight();
        bannerHeight = (adLayout.getVisibility() == View.VISIBLE ? bannerHeight : 0);
        bottomToolbarHeight = (mainBottomLayout.getVisibility() == View.VISIBLE ? bottomToolbarHeight : 0);
        Log.i(TAG, "广告高度:" + bannerHeight);
        Log.i(TAG, "底部操作栏高度:" + bottomToolbarHeight);
        return bannerHeight + bottomToolbarHeight;
    }

    /**
     * When the advanced brush feature is enabled, the launch is redirected to the matching
     * horizontal or portrait paint screen, this activity finishes, and true is returned.
     */
    @Override
    protected boolean interceptLaunch() {
        if (!AdvancedBrushFeature.isFeatureEnabled(this)) {
            return false;
        }
        Class<?> cls = this instanceof HorizontalPencilEnginePaintMainActivity
                ? HorizontalPaintMainActivity.class : PaintMainActivity.class;
        // Copying the incoming intent keeps its extras and flags; only the target class changes.
        Intent intent = new Intent(getIntent());
        intent.setClass(this, cls);
        startActivity(intent);
        finish();
        return true;
    }

    /**
     * The PSD coordinator gets first claim on every result, and a result it handles stops here.
     * Otherwise a successful request 1028 runs a plain save.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (psdExportCoordinator != null
                && psdExportCoordinator.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (requestCode == 1028 && resultCode == Activity.RESULT_OK) {
            saveCanvas(false);
        }
    }
}
