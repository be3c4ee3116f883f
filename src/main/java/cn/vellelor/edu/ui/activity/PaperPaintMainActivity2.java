/*
 * Runs the paper-device drawing screen: a DrawView canvas with a StickerView and a TextStickerView
 * laid over it, which are sized, scaled and positioned together, plus toolbars, head-op items and
 * dialogs that switch paint modes and edit layers. The canvas size comes from the scroll view on
 * first window focus, from the new-canvas dialog or from a restored work, and applyCanvasSize
 * centres all three views on it. Slow work (restoring a saved work or draft, decoding a cropped
 * photo, copying, merging or clearing a layer, uploading payment info) runs on an RxJava io thread
 * and returns on the main thread. There, restores, photo decodes and layer jobs compare their
 * request id with the current one to decide whether the result is applied or released. Layer edits
 * are saved through the application's draft manager, and results from the camera, gallery, crop,
 * text-input and VIP screens come back through onActivityResult by request code.
 */
package cn.vellelor.edu.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ZoomControls;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.FileProvider;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.HeadOpAdapter;
import cn.vellelor.edu.paint.bean.CanvasInfo;
import cn.vellelor.edu.paint.bean.ColorSelectInfo;
import cn.vellelor.edu.paint.bean.CustomGradientInfo;
import cn.vellelor.edu.paint.bean.DrawInfo;
import cn.vellelor.edu.paint.bean.HeadOpInfo;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.bean.PastePhotoSaveInfo;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.paint.engine.export.CanvasExportHelper;
import cn.vellelor.edu.paint.engine.recovery.WorkFileRestoreReader;
import cn.vellelor.edu.paint.listener.OnGetStickerBitmapFinishListener;
import cn.vellelor.edu.paint.listener.OnGetTextFinishListener;
import cn.vellelor.edu.paint.main.PsdExportCoordinator;
import cn.vellelor.edu.paint.service.MainCanvasOP;
import cn.vellelor.edu.paint.service.OnlineParamManager;
import cn.vellelor.edu.paint.system.PaintApplication;
import cn.vellelor.edu.paint.ui.DrawHorizontalViw;
import cn.vellelor.edu.paint.ui.DrawScrollView;
import cn.vellelor.edu.paint.utils.CommonUtils;
import cn.vellelor.edu.paint.utils.ImageExportWriter;
import cn.vellelor.edu.paint.utils.LayerNameUtils;
import cn.vellelor.edu.paint.utils.LayerOperationUtils;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.paint.view.AppColorSelectDialog;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.vellelor.edu.paint.view.AppMoreDialog;
import cn.vellelor.edu.paint.view.AppPastePhotoSelectDialog;
import cn.vellelor.edu.paint.view.AppShapeSettingDialog;
import cn.vellelor.edu.paint.view.BackgroundSelectDialog;
import cn.vellelor.edu.paint.view.ChangeLayerAlphaDialog;
import cn.vellelor.edu.paint.view.ClearCanvasDialog;
import cn.vellelor.edu.paint.view.CreateNewCanvasDialog;
import cn.vellelor.edu.paint.view.CustomCanvasLayout;
import cn.vellelor.edu.paint.view.CustomRotateAnim;
import cn.vellelor.edu.paint.view.EmojSelectDialog;
import cn.vellelor.edu.paint.view.EraseSettingDialog;
import cn.vellelor.edu.paint.view.ExitAppTipDialog;
import cn.vellelor.edu.paint.view.GradientBackgroundDialog;
import cn.vellelor.edu.paint.view.MoreLayerOpDialog;
import cn.vellelor.edu.paint.view.PaintSettingDialog;
import cn.vellelor.edu.paint.view.PaintSizeDialog;
import cn.vellelor.edu.paint.view.PhotoLevelDialog;
import cn.vellelor.edu.paint.view.RenameLayerDialog;
import cn.vellelor.edu.paint.view.SelfBackgroundDialog;
import cn.vellelor.edu.paint.view.ViewLayerDialog;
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
import cn.welrara.baselib.utils.DialogUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PixeUtils;
import cn.welrara.baselib.utils.ViewUtils;

import com.huawei.stylus.penengine.eink.listener.IHwEinkListener;
import com.huawei.stylus.penengine.view.HwEinkSurfaceView;
import com.xinlan.imageeditlibrary.editimage.view.StickerItem;
import com.xinlan.imageeditlibrary.editimage.view.StickerView;
import com.xinlan.imageeditlibrary.editimage.view.TextStickerView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Paper main screen.
 */
@SuppressLint("SimpleDateFormat")
public class PaperPaintMainActivity2 extends PaintBaseActivity implements
        EasyPermissions.PermissionCallbacks,
        OnRecyclerItemClickListener<HeadOpInfo>,
        MainCanvasOP {
    private static final String TAG = "PaintMainActivity";
    /**
     * Request code for the crop screen when the cropped image becomes the canvas background;
     * onActivityResult handles it together with code 8, which startCropActivity uses for
     * paste-photo crops.
     */
    private static final int REQUEST_CROP = 4;
    /**
     * Request code for the capture started by launchCameraSafely from the paste-photo dialog; its
     * result first switches to paste-photo mode and then goes to cropping. The background camera
     * path uses code 1 instead.
     */
    private static final int REQUEST_CAMERA = 1001;

    /**
     * Absolute path of the file the camera app is asked to write. It is set just before each
     * capture, read back in onActivityResult and deleted by applyCroppedImage once the cropped
     * image is applied. Being static, it is shared by all instances of this class.
     */
    public static String cameraImagePath;
    /**
     * Output file of the current crop, a fresh UUID-named PNG in the app's files directory for
     * each crop; onActivityResult decodes it and applyCroppedImage deletes it afterwards.
     */
    public String cropOutputPath;

    public final int firstType = 0;
    public final int secondType = 1;
    public final int thirdType = 2;
    public final int defaultType = 1;
    private final int maxAlpha = 255;
    private int reservedValue = 0;

    @ViewInject(R.id.layout_root)
    private RelativeLayout rootLayout;
    @ViewInject(R.id.rl_canvas_content)
    private CustomCanvasLayout canvasContent;
    /**
     * The drawing engine. stickerView and textStickerView are kept at its size, scale and position
     * so that overlay coordinates line up with canvas coordinates.
     */
    @ViewInject(R.id.img_canvans)
    public DrawView drawView;
    @ViewInject(R.id.stickerview)
    StickerView stickerView;
    @ViewInject(R.id.textstickerview)
    private TextStickerView textStickerView;
    /**
     * Stylus surface sized in initMain; the points it reports through onAddPoint are passed to
     * drawView.onTouchEvent.
     */
    @ViewInject(R.id.view_draw_container)
    private HwEinkSurfaceView eInkSurfaceView;
    /**
     * Vertical scroll container. Its width and height become viewWidth and viewHeight on first
     * focus, and its scroll offset is used to place new stickers and text inside the visible area.
     */
    @ViewInject(R.id.scrollview)
    private DrawScrollView scrollView;
    /**
     * Horizontal scroll container whose scrollX, divided by the canvas scale, gives the left edge
     * of the visible canvas area in enterPastePhotoMode and enterTextMode.
     */
    @ViewInject(R.id.horizontalscroll)
    private DrawHorizontalViw horizontalScroll;
    @ViewInject(R.id.layout_main_head)
    private LinearLayout mainHeadLayout;
    @ViewInject(R.id.iv_main_head_paint)
    private ImageView mainHeadPaintView;

    @ViewInject(R.id.iv_main_undo)
    private ImageView undoView;
    @ViewInject(R.id.iv_main_redo)
    private ImageView redoView;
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
    @ViewInject(R.id.iv_main_paint)
    private ImageView mainPaintView;
    @ViewInject(R.id.layout_bottom_color)
    private LinearLayout bottomColorLayout;
    @ViewInject(R.id.iv_main_color)
    private ImageView mainColorView;
    @ViewInject(R.id.layout_bottom_erase)
    private LinearLayout bottomEraseLayout;
    @ViewInject(R.id.iv_main_erase)
    private ImageView mainEraseView;
    @ViewInject(R.id.layout_bottom_shape)
    private LinearLayout bottomShapeLayout;
    @ViewInject(R.id.iv_main_shape)
    private ImageView mainShapeView;
    @ViewInject(R.id.layout_bottom_sticker)
    private LinearLayout bottomStickerLayout;
    @ViewInject(R.id.iv_main_sticker)
    private ImageView mainStickerView;
    @ViewInject(R.id.layout_bottom_background)
    private LinearLayout bottomBackgroundLayout;
    @ViewInject(R.id.iv_main_background)
    private ImageView mainBackgroundView;

    @ViewInject(R.id.layout_bottom_lines)
    private LinearLayout bottomLinesLayout;
    @ViewInject(R.id.view_line_paint)
    private View paintIndicatorLine;
    @ViewInject(R.id.view_line_erase)
    private View eraseIndicatorLine;

    @ViewInject(R.id.ll_paste_photo_op)
    private LinearLayout pastePhotoOpLayout;
    @ViewInject(R.id.iv_paste_photo)
    private ImageView pastePhotoView;
    @ViewInject(R.id.iv_background)
    private ImageView backgroundView;
    @ViewInject(R.id.iv_paste_text)
    private ImageView pasteTextView;

    @ViewInject(R.id.iv_cancel)
    private ImageView cancelView;
    @ViewInject(R.id.iv_confirm)
    private ImageView confirmView;
    @ViewInject(R.id.layout_horizontal_head)
    private LinearLayout horizontalHeadLayout;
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

    /**
     * Reset button, shown by updateCanvasResetVisibility while the canvas is moved or scaled away
     * from its rest position and hidden again by restoreCanvasPosition.
     */
    @ViewInject(R.id.layout_restore_canvas)
    private LinearLayout restoreCanvasLayout;
    @ViewInject(R.id.zoom_seekbar)
    private SeekBar zoomSeekBar;
    @ViewInject(R.id.zoom_control)
    private ZoomControls zoomControls;
    @ViewInject(R.id.roat_seekbar)
    private SeekBar rotateSeekBar;
    /**
     * Its height counts toward getBottomBarsHeight only while it is visible.
     */
    @ViewInject(R.id.ad_layout)
    private FrameLayout adLayout;
    @ViewInject(R.id.layout_main_bottom)
    private LinearLayout mainBottomLayout;
    @ViewInject(R.id.iv_photo_level)
    private ImageView photoLevelView;
    @ViewInject(R.id.iv_close)
    private ImageView closeView;
    @ViewInject(R.id.iv_vip)
    private ImageView vipView;
    @ViewInject(R.id.iv_head_photo_level)
    private ImageView headPhotoLevelView;
    @ViewInject(R.id.ll_paste_text_op)
    private LinearLayout pasteTextOpLayout;
    @ViewInject(R.id.iv_text_cancel)
    private ImageView textCancelView;
    @ViewInject(R.id.iv_text_confirm)
    private ImageView textConfirmView;
    @ViewInject(R.id.iv_text_background)
    private ImageView textBackgroundView;

    /**
     * Main-looper handler with an empty handleMessage. It only carries the 500 ms delayed bitmap
     * deliveries of requestStickerBitmaps and requestTextBitmap, and onDestroy removes anything
     * still queued.
     */
    private Handler uiHandler;
    /**
     * 画板的宽度和高度
     */
    private int canvasWidth;
    /**
     * canvasWidth and canvasHeight are the logical drawing size in pixels. They stay 0 until first
     * focus, initMain, the new-canvas dialog or a restore sets them; they are reported through
     * getDrawWidth and getDrawHeight and bound crops, exports and the text bitmap.
     */
    private int canvasHeight;

    /**
     * Visible size of the scroll view, captured once in onWindowFocusChanged; it centres the
     * canvas and serves as the default size in the new-canvas dialog.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Rest position of the canvas views. restoreCanvasPosition moves them back here, and
     * updateCanvasResetVisibility compares the current position against it to decide whether the
     * reset button shows.
     */
    private float canvasOffsetX = 0.0F;
    private float canvasOffsetY = 0.0F;

    /**
     * Last selections of the brush, background and fill colour dialogs. They are handed back to
     * each dialog before showing so it reopens on the previous choice, and all start as black with
     * first value 1 in initState.
     */
    private ColorSelectInfo brushColorInfo;
    private ColorSelectInfo backgroundColorInfo;
    private ColorSelectInfo fillColorInfo;
    /**
     * 图片路径
     */
    private File saveFile;
    /**
     * Timestamp that names the next saved or shared image file and is reported by getLastModified.
     * It is renewed after each save, on clear canvas and on new canvas, so the next save gets a
     * new file name.
     */
    private long creationTime;
    /**
     * True until onWindowFocusChanged finds a non-zero scroll view size and sizes the canvas
     * views; after that the focus handler leaves the layout alone.
     */
    public boolean needsCanvasSetup = true;
    /**
     * Keeps the VIP badge rotation to at most one run per activity instance, however often
     * onResume calls refreshVipBadge.
     */
    private boolean vipAnimationPlayed;
    /**
     * Set by openTextInput before the text input screen opens and read when its result reaches
     * enterTextMode, where it decides between centring the text and a plain setText.
     */
    private boolean textCenterEnabled = true;
    /**
     * Gradient state returned by the text input screen under request 1016; enterTextMode applies
     * the gradient only when the flag is set and the info is non-null.
     */
    private boolean textGradientEnabled;
    private CustomGradientInfo textGradientInfo;
    /**
     * Target size used to compute inSampleSize when decoding photos. initState sets it to half the
     * screen, and it later follows the canvas size in onWindowFocusChanged and applyCanvasSize.
     */
    private int maxSampleWidth = 480;
    private int maxSampleHeight = 800;

    /**
     * Draw history, full-image entries, layer list and index taken from the last applied restore
     * and passed to drawView; inferCanvasSize also reads restoredLayers.
     */
    private List<DrawInfo> restoredDrawInfos;
    private List<DrawInfo> restoredTextInfos;
    private List<LayerInfo> restoredLayers;
    private int restoredLayerIndex;

    private BackgroundSelectDialog backgroundDialog;
    private AppColorSelectDialog backgroundColorDialog;
    private AppColorSelectDialog brushColorDialog;
    private AppColorSelectDialog fillColorDialog;
    private SelfBackgroundDialog selfBackgroundDialog;
    private GradientBackgroundDialog gradientBackgroundDialog;
    private EraseSettingDialog eraseSettingDialog;
    private AppShapeSettingDialog shapeSettingDialog;
    private PaintSettingDialog paintSettingDialog;
    private PaintSizeDialog paintSizeDialog;
    private AppPastePhotoSelectDialog pastePhotoDialog;
    private EmojSelectDialog emojiDialog;
    private AppMoreDialog moreDialog;
    private ClearCanvasDialog clearCanvasDialog;
    /**
     * Layer whose alpha dialog is open. The alpha callbacks read it instead of capturing the
     * layer, and the dismiss handler clears it.
     */
    private LayerInfo pendingAlphaLayer;
    private CreateNewCanvasDialog createCanvasDialog;
    private ExitAppTipDialog exitAppDialog;
    private AppCommonTipDialog fillColorVipDialog;
    private AppCommonTipDialog doubleFingerTipDialog;
    private AppCommonTipDialog layerVipTipDialog;

    /**
     * 图层
     */
    private PhotoLevelDialog photoLevelDialog;
    /**
     * Layer-related dialogs, all created lazily on first use and reused afterwards; onDestroy
     * dismisses photoLevelDialog and viewLayerDialog.
     */
    private ViewLayerDialog viewLayerDialog;
    private MoreLayerOpDialog moreLayerOpDialog;
    private AppCommonTipDialog deleteLayerTipDialog;
    private AppCommonTipDialog clearLayerTipDialog;
    private ChangeLayerAlphaDialog changeAlphaDialog;

    /**
     * Holds the restore in flight. Together with restoreRequestId it decides whether a result read
     * on the io thread may be applied or must be released, and onDestroy takes it out to free any
     * result that was never applied.
     */
    private final AtomicReference<RestoreRequest> restoreRequestRef = new AtomicReference<>();
    /**
     * Counter of restore requests, volatile because readRestoreResult reads it on the io thread.
     * restoreWork increments it and onDestroy bumps it so that any restore still running is
     * treated as replaced.
     */
    private volatile int restoreRequestId;
    private Disposable restoreDisposable;
    private Disposable decodeDisposable;
    /**
     * Counter that lets onPhotoDecoded and onPaperDecodeFailed ignore results of a decode that a
     * newer decodePhoto call has superseded.
     */
    private int photoDecodeRequestId;
    /**
     * Layer job counter. beginLayerOp and clearLayerOperation increment it, and a result whose
     * captured id no longer matches is released instead of applied.
     */
    private int layerOpRequestId;
    /**
     * Set while a copy, merge or clear job runs; layer actions return early while it is set and
     * finishLayerOp clears it.
     */
    private boolean layerOpPending;
    private Disposable layerOpDisposable;
    private Disposable uploadDisposable;
    private Disposable accountDisposable;
    private PsdExportCoordinator psdExporter;

    /**
     * Removes a temporary photo file. Empty paths are ignored, a missing file does nothing, and a
     * failed delete is only logged.
     */
    private void deleteTempImage(String path) {
        if (TextUtils.isEmpty(path)) return;
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "failed to delete temporary image: " + path);
        }
    }

    /**
     * Opens the system app-details page for this package, using a package: URI built from the
     * package name, so the user can grant the permissions that were denied.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        //跳转到应用详情
        Intent appIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appIntent.setData(Uri.fromParts("package", getPackageName(), null));
        ActivityUtils.startActivity(this, appIntent);
    }

    /**
     * Three states: the user's hide flag wins and hides both views; otherwise a non-VIP user sees
     * the badge and close button, and a VIP sees neither. The rotation lasts 500 ms and repeats 4
     * more times, so it plays 5 times in 2.5 s, and only on the first call per instance.
     */
    private void refreshVipBadge() {
        if (SharedPreferenceService.isHideVipAction()) {
            closeView.setVisibility(View.GONE);
            vipView.setVisibility(View.GONE);
        } else if (!BaseAppUtils.isVip()) {
            closeView.setVisibility(View.VISIBLE);
            vipView.setVisibility(View.VISIBLE);
            if (!vipAnimationPlayed) {
                vipAnimationPlayed = true;
                Animation animation = CustomRotateAnim.create();
                animation.setDuration(500L);
                animation.setRepeatCount(4);
                animation.setInterpolator(new LinearInterpolator());
                vipView.startAnimation(animation);
            }
        } else {
            closeView.setVisibility(View.GONE);
            vipView.setVisibility(View.GONE);
        }
    }

    /**
     * Invalidates any running layer job without disposing it: the id moves on and the pending flag
     * is cleared, so when the io result arrives isCurrentRequest fails and the finish handlers
     * release it. Touch is enabled again and loading hidden only while the page is active.
     */
    private void clearLayerOperation() {
        layerOpRequestId++;
        layerOpDisposable = null;
        layerOpPending = false;
        if (drawView != null) drawView.setTouchable(true);
        if (isPageActive()) hideLoading();
    }

    /**
     * Checks the layer again because the rename dialog returns asynchronously and the layer may
     * have been deleted meanwhile; a valid rename refreshes the panel and saves the draft.
     */
    private void renameLayer(LayerInfo layer, String name) {
        if (!isLayerValid(layer)) return;
        layer.setLayerName(name);
        refreshLayerPanel();
        persistLayers();
    }

    /**
     * The dialog is built once and its listener forwards all six values to setBrushColor. In
     * landscape the bottom margin is 0; in portrait the 42 dp set first is replaced by the real
     * height of the visible bottom bars.
     */
    private void showColorPicker() {
        if (brushColorDialog == null) {
            brushColorDialog = new AppColorSelectDialog(this, new AppColorSelectDialog.OnColorSelectListener() {
                @Override
                public void onColorSelected(int s1, int s2, int s3, int s4, int s5, int s6) {
                    setBrushColor(s1, s2, s3, s4, s5, s6);
                }
            });
        }
        brushColorDialog.setColorInfo(brushColorInfo);
        brushColorDialog.setDialogTitle(getString(R.string.paint_color));
        brushColorDialog.setBottomMargin(PaintAppUtils.isHorizontalLayout(x.app()) ? 0 : PixeUtils.dp2px(x.app(), 42.0F));
        if (!PaintAppUtils.isHorizontalLayout(x.app())) {
            brushColorDialog.setBottomMargin(getBottomBarsHeight());
        }
        brushColorDialog.show();
    }

    /**
     * The index is needed both to confirm the layer still belongs to drawView and to build its
     * default name when it has none.
     */
    private void showRenameLayerDialog(LayerInfo layerInfo) {
        int index = indexOfLayer(drawView.getLayerInfos(), layerInfo);
        if (index < 0) {
            return;
        }
        RenameLayerDialog.showRenameDialog(this,
                LayerNameUtils.getLayerNameOrDefault(this, layerInfo, index), name -> renameLayer(layerInfo, name));
    }

    private void showPaintSettings() {
        if (paintSettingDialog == null) {
            paintSettingDialog = new PaintSettingDialog(this);
        }
        paintSettingDialog.show();
    }

    /**
     * Runs on the io thread. After reading, the result is published into the request with
     * compareAndSet so that a replacing restore or onDestroy can release it. If the request was
     * swapped out, the slot was already filled, the id moved on or the activity is finishing, the
     * result is released and a CancellationException sends control to onRestoreFailed.
     */
    private WorkFileRestoreReader.Result readRestoreResult(boolean fromWork, File workFile, File backupFile,
            RestoreRequest request, int requestId) throws Exception {
        WorkFileRestoreReader.Result result;
        if (fromWork) {
            result = recoverWorkFile(workFile, backupFile);
        } else {
            result = WorkFileRestoreReader.read(workFile);
        }
        // Both conditions must hold before the result is kept: the request is still the current
        // one and its result slot was empty. Otherwise no other owner holds this result, so it is
        // released here.
        if (restoreRequestRef.get() != request || !request.resultRef.compareAndSet(null, result)) {
            result.release();
            throw new CancellationException("Restore request was replaced");
        }
        // Checked after publishing, so that a restore started or an onDestroy run in between still
        // frees the result through releaseResult, which hands it to one caller at most.
        if (requestId != restoreRequestId || isFinishing()) {
            request.releaseResult();
            throw new CancellationException("Restore request was replaced");
        }
        return result;
    }

    /**
     * The dialog listener applies the size live; before each show the dialog is synced with the
     * engine's current pen size, truncated from float to int.
     */
    private void showPenSizeDialog() {
        if (paintSizeDialog == null) {
            paintSizeDialog = new PaintSizeDialog(this, new PaintSizeDialog.OnPaintSizeChangeListener() {
                @Override
                public void onPaintSizeChanged(int penSize) {
                    drawView.setPenSize(penSize);
                }
            });
        }
        paintSizeDialog.setPenSize((int) drawView.getPenSize());
        paintSizeDialog.show();
    }

    /**
     * Mode 1 is set, with its toast and header, only when it is not already active. The current
     * operation is committed either way before the eraser settings open, and canvas-move mode is
     * switched off by resetDrawMode.
     */
    private void switchToEraser() {
        if (drawView.getPaintMode() != 1) {
            drawView.setPaintMode(1);
            ViewUtils.showToast(R.string.eraser_mode);
            switchToEraseHeader();
        }
        drawView.commitCurrentOperation();
        hideSeekBars();
        resetDrawMode();
        showEraseSettings();
    }

    /**
     * Runs on the main thread. It claims the request by clearing restoreRequestRef and taking the
     * result out of the request's slot; only when both swaps succeed, the id is current and the
     * activity is not finishing is the result applied. In every other case the result is released
     * at the end.
     */
    private void applyRestoredResult(RestoreRequest request, int requestId, WorkFileRestoreReader.Result result)
            throws Exception {
        if (restoreRequestRef.compareAndSet(request, null) && request.resultRef.compareAndSet(result, null)
                && requestId == restoreRequestId && !isFinishing()) {
            hideLoading();
            // Sizes and centres the canvas first; applyCanvasSize clears drawView, so the restored
            // content must be set after this call, never before.
            if (!applyCanvasInfo(result.canvasInfo)) {
                result.release();
                ViewUtils.showToast(R.string.operation_failed_try_again);
                return;
            }
            restoredDrawInfos = result.drawInfos;
            restoredTextInfos = result.fullImageDrawInfos;
            restoredLayerIndex = result.lastFullImgIndex;
            restoredLayers = result.layers;
            result.cancel();
            drawView.setCrossPlatformCanvasInfo(result.canvasInfo);
            // Background type 2 is drawn as a solid colour from the canvas info; otherwise the
            // restored bitmap is used, or white when the result has none.
            if (result.canvasInfo.getBackgroundType() == 2) {
                drawView.setImageDrawable(new ColorDrawable(result.canvasInfo.getBackgroundColor()));
            } else {
                Bitmap background = result.background;
                if (background != null) {
                    drawView.setImageBitmap(background);
                } else {
                    drawView.setImageDrawable(new ColorDrawable(Color.WHITE));
                }
            }
            // Mode 0 rebuilds a full-size draw cache from the stored draw history; a failed load
            // recycles the cache and shows the failure toast. Any other mode restores layer
            // bitmaps, first filling in a missing canvas dimension from them.
            if (result.mode == 0) {
                Bitmap drawCache = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                if (!drawView.loadDrawCache(restoredDrawInfos, drawCache)) {
                    drawCache.recycle();
                    ViewUtils.showToast(R.string.operation_failed_try_again);
                    return;
                }
                drawView.restoreDrawHistory(restoredDrawInfos, restoredTextInfos, restoredLayerIndex, drawCache);
            } else {
                inferCanvasSize(result.canvasInfo);
                drawView.restoreLayers(restoredLayers);
            }
            return;
        }
        result.release();
    }

    /**
     * Sets mode 0, with a toast only on an actual change, then hides the seek bars, leaves
     * canvas-move mode and highlights the paint tool.
     */
    private void switchToPaint() {
        if (drawView.getPaintMode() != 0) {
            drawView.setPaintMode(0);
            ViewUtils.showToast(R.string.paint_mode);
        }
        hideSeekBars();
        resetDrawMode();
        switchToPaintHeader();
    }

    /**
     * Cancellations from readRestoreResult also arrive here; the toast appears only for the
     * current request, while every failure is logged.
     */
    private void onRestoreFailed(int requestId, Throwable throwable) throws Exception {
        if (requestId == restoreRequestId && !isFinishing()) {
            hideLoading();
            ViewUtils.showToast(R.string.operation_failed_try_again);
        }
        Log.e(TAG, "Paper work restore failed", throwable);
    }

    /**
     * Default names are assigned to unnamed layers first, and the draft is saved when any name was
     * added. The listener is attached only when the dialog is first created, and the layer list
     * and the canvas aspect ratio are refreshed before every show.
     */
    private void showPhotoLevelView() {
        Log.i(TAG, "showPhotoLevelView");
        if (LayerNameUtils.assignDefaultLayerNames(this, drawView.getLayerInfos())) persistLayers();

        if (photoLevelDialog == null) {
            photoLevelDialog = new PhotoLevelDialog(this, drawView);
            photoLevelDialog.setOnLayerListener(new PhotoLevelDialog.OnLayerListener() {
                @Override
                public void onDeleteLayer(int position, LayerInfo layer) {
                    //删除图层
                    Log.i(TAG, "删除图层:" + position);
                    confirmDeleteLayer(layer);
                }

                @Override
                public void onToggleVisibility(int position, LayerInfo layer) {
                    //显示，隐藏图层
                    if (layerOpPending || !isLayerValid(layer)) {
                        return;
                    }
                    boolean hide = !layer.isHide();
                    if (drawView.setLayerHidden(layer, hide)) {
                        if (hide) {
                            Log.i(TAG, "隐藏图层:" + position);
                        } else {
                            Log.i(TAG, "显示图层");
                        }
                        photoLevelDialog.refresh();
                        persistLayers();
                    }
                }

                @Override
                public void onMoreOps(int position, LayerInfo layer) {
                    //图层更多操作
                    if (layerOpPending) {
                        return;
                    }
                    if (!isLayerValid(layer)) {
                        return;
                    }
                    Log.i(TAG, "更多操作:" + position);
                    showMoreLayerOps(position, layer);
                }

                @Override
                public void onAddLayer() {
                    //添加图层
                    if (layerOpPending) {
                        return;
                    }
                    List<LayerInfo> list = drawView.getLayerInfos();
                    // Adding is free for VIP users, when the layer list is missing or empty, or
                    // when the VIP limit is off. Otherwise a non-VIP user with at least one layer
                    // must pass the multi-layer unlock dialog before refreshLayers runs.
                    if (BaseAppUtils.isVip() || list == null || list.size() < 1 || !PaintAppUtils.isVipLimitEnabled()) {
                        refreshLayers();
                        return;
                    }
                    requireLayerVip(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayers();
                        }
                    });
                }

                @Override
                public void onSelectLayer(int position, LayerInfo layer) {
                    if (layerOpPending) {
                        return;
                    }
                    if (!isLayerValid(layer)) {
                        return;
                    }
                    // Selection changes are saved only when drawView reports that the selection
                    // was applied.
                    if (!drawView.selectLayer(layer)) {
                        return;
                    }
                    photoLevelDialog.refresh();
                    persistLayers();
                }

                @Override
                public void onClearLayer(int position, LayerInfo layer) {
                    //清空图层
                    Log.i(TAG, "清空图层:" + position);

                    confirmClearLayer(layer);
                }
            });
        }

        // Aspect ratio of the canvas view as width over height, e.g. 800x1200 gives about 0.667,
        // so the previews match the canvas shape.
        photoLevelDialog.setAspectRatio(drawView.getWidth() * 1.0f / drawView.getHeight());
        photoLevelDialog.setLayerInfos(drawView.getLayerInfos());
        photoLevelDialog.show();
    }

    /**
     * The alpha change is bracketed: beginLayerAlphaChange must succeed before the dialog opens,
     * and the dismiss handler always calls endLayerAlphaChange. The listeners are attached on
     * every show because the dialog is reused.
     */
    private void showChangeAlphaDialog(LayerInfo layerInfo) {
        if (!drawView.beginLayerAlphaChange(layerInfo)) return;
        pendingAlphaLayer = layerInfo;
        if (changeAlphaDialog == null) {
            changeAlphaDialog = new ChangeLayerAlphaDialog(this);
        }
        changeAlphaDialog.setAlphaValue(layerInfo.getLayerAlpha());
        changeAlphaDialog.setOnAlphaChangeListener(this::onLayerAlphaChanged);
        changeAlphaDialog.setOnDismissListener(this::onAlphaDialogDismissed);
        changeAlphaDialog.show();
    }

    /**
     * savedTime is the timestamp captured in saveImage before creationTime moved on, so the draft
     * manager records the time that named the saved file.
     */
    private void onImageSaved(AlertDialog saveDialog, long savedTime, boolean success) {
        DialogUtils.dismiss(saveDialog);
        if (success) {
            ((PaintApplication) getApplication()).getDraftManager().markWorkSaved(savedTime);
        }
    }

    /**
     * The export dialog is dismissed in both outcomes. On success the file is exposed through the
     * app's FileProvider, read permission is granted through EXTRA_STREAM and ClipData, and the
     * system chooser opens; any exception there shows the no-share-app toast.
     */
    private void shareImageFile(AlertDialog exportDialog, File photoFile, Intent shareIntent, boolean success) {
        if (!success) {
            DialogUtils.dismiss(exportDialog);
            return;
        }
        DialogUtils.dismiss(exportDialog);
        if (photoFile.exists()) {
            try {
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setClipData(ClipData.newRawUri("shared_image", uri));
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ActivityUtils.startActivity(this, Intent.createChooser(shareIntent, getString(R.string.share_select)));
            } catch (Exception e) {
                ViewUtils.showToast(R.string.no_share_app);
            }
        } else {
            ViewUtils.showToast(R.string.save_file_error);
        }
    }

    /**
     * The dialog is created once with drawView and shows the chosen layer each time.
     */
    private void showViewLayerDialog(LayerInfo layerInfo) {
        if (viewLayerDialog == null) {
            viewLayerDialog = new ViewLayerDialog(this, drawView);
        }
        viewLayerDialog.setLayerInfo(layerInfo);
        viewLayerDialog.show();
    }

    /**
     * All six selector values are stored so the dialog can reopen on them, while only the last one
     * is passed to drawView.setColor.
     */
    private void setBrushColor(int s1, int s2, int s3, int s4, int s5, int s6) {
        brushColorInfo = new ColorSelectInfo(s1, s2, s3, s4, s5, s6);
        drawView.setColor(s6);
    }

    /**
     * The content text depends on whether the fill-colour feature can be unlocked.
     * setupUnlockDialog receives two actions, one that opens the fill colour picker and one that
     * opens the VIP screen with request code 1020, and the VIP screen class depends on whether
     * this is a paper device.
     */
    private void showFillColorVipTip() {
        if (fillColorVipDialog == null) {
            fillColorVipDialog = new AppCommonTipDialog(this);
            fillColorVipDialog.setTitleText(R.string.unlock_fill_color);
            fillColorVipDialog.setOnConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    Class<VIPActivity> vipActivity = VIPActivity.class;
                    Class<?> vClass = DeviceUtils.isPaperDevice() ? PaperVIPActivity.class : vipActivity;
                    ActivityUtils.startActivityForResult(PaperPaintMainActivity2.this, new Intent(PaperPaintMainActivity2.this, vClass), 1020);
                }
            });
        }
        fillColorVipDialog.setContentText(canUnlockFeature("fill_color") ? R.string.unlock_fill_color_tip : R.string.vip_tip_for_fill_color);
        fillColorVipDialog.hideCancelButton();
        setupUnlockDialog(fillColorVipDialog, "fill_color", new Runnable() {
            @Override
            public void run() {
                showFillColorPicker();
            }
        }, new Runnable() {
            @Override
            public void run() {
                Class<VIPActivity> vipActivity = VIPActivity.class;
                Class<?> vClass = DeviceUtils.isPaperDevice() ? PaperVIPActivity.class : vipActivity;
                ActivityUtils.startActivityForResult(PaperPaintMainActivity2.this, new Intent(PaperPaintMainActivity2.this, vClass), 1020);
            }
        });
        fillColorVipDialog.show();
    }

    /**
     * Results of a superseded job must not clear the state of the job that replaced them, so only
     * the current id resets the pending flag, enables touch and hides the loading view.
     */
    private void finishLayerOp(int opId) {
        if (opId != layerOpRequestId) return;
        layerOpPending = false;
        layerOpDisposable = null;
        if (drawView != null) drawView.setTouchable(true);
        if (isPageActive()) hideLoading();
    }

    /**
     * If the layer vanished while the dialog was open, the dialog is dismissed, which runs
     * onAlphaDialogDismissed; otherwise the alpha is applied as a percent.
     */
    private void onLayerAlphaChanged(int alphaPercent) {
        LayerInfo layerInfo = pendingAlphaLayer;
        if (!isLayerValid(layerInfo)) {
            changeAlphaDialog.dismiss();
            return;
        }
        drawView.setLayerAlpha(layerInfo, alphaPercent);
    }

    /**
     * endLayerAlphaChange is called even for a layer that is no longer valid, so the bracket
     * opened in showChangeAlphaDialog is always closed; the draft is saved only for a layer still
     * in the list.
     */
    private void onAlphaDialogDismissed(DialogInterface dialog) {
        LayerInfo layerInfo = pendingAlphaLayer;
        drawView.endLayerAlphaChange(layerInfo);
        if (isLayerValid(layerInfo)) {
            persistLayers();
        }
        pendingAlphaLayer = null;
    }

    /**
     * The professional flag picks the feature key, "professional_layer_tools" or "multi_layer".
     * The content text then has four cases: an unlock tip or a VIP prompt, each in a professional
     * or a multi-layer version. The action runs only through setupUnlockDialog.
     */
    private void checkLayerVip(Runnable action, boolean professional) {
        if (layerVipTipDialog == null) {
            layerVipTipDialog = new AppCommonTipDialog(this);
            layerVipTipDialog.setTitleText(R.string.unlock_layer_function);
            layerVipTipDialog.hideCancelButton();
            layerVipTipDialog.setConfirmText(R.string.ok);
            layerVipTipDialog.setOnConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    Class<VIPActivity> vipActivity = VIPActivity.class;
                    Class<?> vClass = DeviceUtils.isPaperDevice() ? PaperVIPActivity.class : vipActivity;
                    ActivityUtils.startActivity(PaperPaintMainActivity2.this, vClass);
                }
            });
        }
        String featureKey;
        if (professional) {
            featureKey = "professional_layer_tools";
        } else {
            featureKey = "multi_layer";
        }
        setupUnlockDialog(layerVipTipDialog, featureKey, action, new Runnable() {
            @Override
            public void run() {
                Class<VIPActivity> vipActivity = VIPActivity.class;
                Class<?> vClass = DeviceUtils.isPaperDevice() ? PaperVIPActivity.class : vipActivity;
                ActivityUtils.startActivity(PaperPaintMainActivity2.this, vClass);
            }
        });
        layerVipTipDialog.hideCancelButton();
        layerVipTipDialog.setContentText(canUnlockFeature(featureKey)
                ? professional ? R.string.unlock_professional_layer_tools_tip
                : R.string.unlock_layer_function_tip
                : professional ? R.string.open_vip_for_professional_layer_tools
                : R.string.open_vip_for_multi_layers);
        layerVipTipDialog.show();
    }

    /**
     * Used as the VIP-gated action of toggleLayerLock, so it checks the layer again at run time.
     */
    private void lockLayer(LayerInfo layer) {
        if (!isLayerValid(layer)) return;
        if (!drawView.setLayerLocked(layer, true)) return;
        refreshLayerPanel();
        persistLayers();
    }

    /**
     * Plain tip dialog built once, with the cancel button hidden.
     */
    private void showDoubleFingerTip() {
        if (doubleFingerTipDialog == null) {
            doubleFingerTipDialog = new AppCommonTipDialog(this);
            doubleFingerTipDialog.hideCancelButton();
            doubleFingerTipDialog.setConfirmText(R.string.ok);
            doubleFingerTipDialog.setTitleText(R.string.tip);
            doubleFingerTipDialog.setContentText(R.string.double_finger_op_canvas);
        }
        doubleFingerTipDialog.show();
    }

    /**
     * Decodes in two passes on the io thread: bounds only, then with a sample size that brings the
     * image under maxSampleWidth by maxSampleHeight. Example: 4000x3000 against 1080x1920 gives
     * ceil(4000/1080)=4 and ceil(3000/1920)=2, so inSampleSize 4 and a 1000x750 bitmap. An empty
     * path only shows a toast, and any earlier decode is disposed first.
     */
    private void decodePhoto(String path, BitmapCallback callback) {
        if (TextUtils.isEmpty(path)) {
            ViewUtils.showToast(R.string.sel_photo_error);
            return;
        }
        if (decodeDisposable != null && !decodeDisposable.isDisposed()) {
            decodeDisposable.dispose();
        }
        // The id is captured so that onPhotoDecoded can recycle the bitmap of a decode that a
        // newer call replaced.
        final int requestId = photoDecodeRequestId + 1;
        photoDecodeRequestId = requestId;
        showLoading(false);
        decodeDisposable = Observable.fromCallable(new Callable<Bitmap>() {
                    @Override
                    public Bitmap call() {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, options);
                        // Returning null for an unreadable file leads to the error toast in
                        // onPhotoDecoded; it also keeps the sample size division from running on
                        // zero sizes.
                        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
                        int widthSample = (options.outWidth + maxSampleWidth - 1) / maxSampleWidth;
                        int heightSample = (options.outHeight + maxSampleHeight - 1) / maxSampleHeight;
                        options.inSampleSize = Math.max(1, Math.max(widthSample, heightSample));
                        options.inJustDecodeBounds = false;
                        return BitmapFactory.decodeFile(path, options);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> onPhotoDecoded(requestId, callback, bitmap), throwable -> onPaperDecodeFailed(requestId, throwable));
    }

    /**
     * Each crop writes to a new UUID-named PNG, is capped at half the canvas in each dimension and
     * uses the canvas aspect ratio. While mode 6 (set by enterPastePhotoMode) is active and the
     * crop is not for the background, a free, square-aspect crop uses request code 8 so the result
     * is pasted instead of used as background.
     */
    private boolean startCropActivity(Uri photoUri, boolean cropForBackground) {
        cropOutputPath = new File(x.app().getFilesDir(), UUID.randomUUID().toString() + ".png").getAbsolutePath();

        Intent intent = new Intent(this, CustomCropActivity.class);
        intent.putExtra("photo_path", photoUri);
        intent.putExtra("crop_path", cropOutputPath);
        intent.putExtra("crop_max_width", canvasWidth / 2);
        intent.putExtra("crop_max_height", canvasHeight / 2);
        intent.putExtra("crop_aspect", canvasWidth * 1.0f / canvasHeight);
        if (cropForBackground) {
            ActivityUtils.startActivityForResult(this, intent, REQUEST_CROP);
            intent.putExtra("is_free_crop", false);
        } else if (drawView.getPaintMode() == 6) {
            intent.putExtra("is_free_crop", true);
            intent.putExtra("crop_aspect", 1f);
            ActivityUtils.startActivityForResult(this, intent, 8);
        } else {
            intent.putExtra("is_free_crop", false);
            ActivityUtils.startActivityForResult(this, intent, REQUEST_CROP);
        }
        return true;
    }

    /**
     * findMergeSourceIndex turns the layer's index and direction into the lower index of an
     * adjacent pair, so the target is always source + 1; a negative result means there is no
     * neighbour. Names are filled in first so the merged name is built from real names, and the
     * merge itself runs off the main thread with the layer panel dismissed.
     */
    private void mergeWithNeighbor(LayerInfo layer, boolean mergeUp) {
        if (layerOpPending) {
            return;
        }
        List<LayerInfo> layers = drawView.getLayerInfos();
        int sourceIndex = LayerOperationUtils.findMergeSourceIndex(indexOfLayer(layers, layer), layers.size(), mergeUp);
        if (sourceIndex < 0) {
            return;
        }
        int targetIndex = sourceIndex + 1;
        LayerInfo source = layers.get(sourceIndex);
        LayerInfo target = layers.get(targetIndex);
        LayerNameUtils.assignDefaultLayerNames(this, layers);
        String mergedName = LayerNameUtils.buildMergedName(this, source, sourceIndex, target, targetIndex);
        int opId = beginLayerOpQuiet();
        layerOpDisposable = Observable.fromCallable(() -> mergeLayers(source, target, mergedName))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(merged -> finishMergeLayers(opId, source, target, merged), throwable -> finishMergeFailed(opId, throwable));
    }

    /**
     * Unlocking is always free and applies at once; locking goes through the professional VIP gate
     * and lockLayer.
     */
    private void toggleLayerLock(LayerInfo layer) {
        if (layerOpPending || !isLayerValid(layer)) return;
        if (layer.isLocked()) {
            if (!drawView.setLayerLocked(layer, false)) return;
            refreshLayerPanel();
            persistLayers();
            return;
        }
        requireVipThen(() -> lockLayer(layer));
    }

    /**
     * Moves one step in direction -1; the panel and draft are updated only when drawView accepts
     * the move.
     */
    private void moveLayerDown(LayerInfo layer) {
        if (!layerOpPending && drawView.moveLayer(layer, -1)) {
            refreshLayerPanel();
            persistLayers();
        }
    }

    /**
     * Sends the account id and the encrypted order number with a blocking call on an io thread,
     * then refreshes VIP info and clears the pay-pending flag. A failure only logs, so the pending
     * flag stays set.
     */
    private void uploadVipPayment(String str) {
        uploadDisposable = Observable.just(str)
                .map(new Function<String, Integer>() {
                    @Override
                    public Integer apply(@NonNull String orderNo) throws Exception {
                        ServerManager.getUrlService().uploadPayInfo(
                                BaseAppUtils.getAccountId(),
                                BaseAppUtils.encrypt(orderNo),
                                "",
                                "")
                                .execute();
                        PaintAppUtils.refreshVipInfo();
                        SharedPreferenceService.setPayPending(false);
                        return 0;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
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

    private void launchCamera() {
        File[] externalMediaDirs = x.app().getExternalMediaDirs();
        File dir;
        if (externalMediaDirs != null && externalMediaDirs.length > 0) {
            dir = externalMediaDirs[0];
        } else {
            dir = null;
        }
        if (dir == null) {
            dir = x.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        x.app().getExternalMediaDirs();
        x.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        cameraImagePath = new File(dir, UUID.randomUUID().toString() + ".jpg").getAbsolutePath();
        Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(cameraImagePath));
        //低版本没有权限
        if (Build.VERSION.SDK_INT < 24) {
            imageUri = Uri.fromFile(new File(cameraImagePath));
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, 0);
        // The capture intent is started only when at least one activity can handle it; otherwise a
        // toast reports that no camera app is installed.
        if (resInfoList != null && resInfoList.size() != 0) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            ActivityUtils.startActivityForResult(this, intent, 1);
        } else {
            ViewUtils.showToast(R.string.no_install_camera_app);
        }
    }

    private void moveLayerUp(LayerInfo layer) {
        if (!layerOpPending && drawView.moveLayer(layer, 1)) {
            refreshLayerPanel();
            persistLayers();
        }
    }

    /**
     * Saves a draft only while the page is active and drawView exists, so layer callbacks that
     * arrive late do not write drafts.
     */
    private void persistLayers() {
        if (isPageActive() && drawView != null) {
            ((PaintApplication) getApplication()).getDraftManager().saveDraft(this, drawView);
        }
    }

    /**
     * Same file and URI setup as launchCamera, but with REQUEST_CAMERA so the result goes through
     * paste-photo mode, and any exception in setup is caught and logged.
     */
    private void launchCameraSafely() {
        try {
            File[] externalMediaDirs = x.app().getExternalMediaDirs();
            File dir = null;
            if (externalMediaDirs != null && externalMediaDirs.length > 0) {
                dir = externalMediaDirs[0];
            }
            if (dir == null) {
                dir = x.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }
            x.app().getExternalMediaDirs();
            x.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            cameraImagePath = new File(dir, UUID.randomUUID().toString() + ".jpg").getAbsolutePath();
            Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(cameraImagePath));
            //低版本没有权限
            if (Build.VERSION.SDK_INT < 24) {
                imageUri = Uri.fromFile(new File(cameraImagePath));
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, 0);
            if (resInfoList != null && resInfoList.size() != 0) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                ActivityUtils.startActivityForResult(this, intent, REQUEST_CAMERA);
            } else {
                ViewUtils.showToast(R.string.no_install_camera_app);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only for a logged-in user with stored info: VIP info is refreshed on an io thread and the
     * badge is updated on success and on failure alike. onPause disposes this subscription.
     */
    private void checkVipStatus() {
        UserInfo memberInfo = SharedPreferenceService.getUserInfo();
        if (SharedPreferenceService.isLogin() && memberInfo != null) {
            accountDisposable = Observable.just(memberInfo.getAccountId())
                    .map(new Function<String, Integer>() {
                        @Override
                        public Integer apply(@NonNull String accountId) throws Exception {
                            PaintAppUtils.refreshVipInfo();
                            return 0;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            refreshVipBadge();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            refreshVipBadge();
                        }
                    });
        }
    }

    /**
     * 先处理未完成的写入记录，再读取作品文件，失败时读取备份文件
     */
    private WorkFileRestoreReader.Result recoverWorkFile(File workFile, File backupFile) throws Exception {
        // Each file is handled while holding its own ImageExportWriter lock, so journal recovery,
        // pending-write recovery and the read are not interleaved with a writer of that file. The
        // backup is tried only when the work file is not a regular file after recovery.
        synchronized (ImageExportWriter.getFileLock(workFile)) {
            File parentFile = workFile.getAbsoluteFile().getParentFile();
            ImageExportWriter.recoverJournal(x.app(), new File(parentFile, workFile.getName() + ".pair-journal"));
            ImageExportWriter.recoverPendingWrite(x.app(), workFile);
            if (workFile.isFile()) {
                return WorkFileRestoreReader.read(workFile);
            }
        }
        synchronized (ImageExportWriter.getFileLock(backupFile)) {
            File parentFile = backupFile.getAbsoluteFile().getParentFile();
            ImageExportWriter.recoverJournal(x.app(), new File(parentFile, backupFile.getName() + ".pair-journal"));
            ImageExportWriter.recoverPendingWrite(x.app(), backupFile);
            return WorkFileRestoreReader.read(backupFile);
        }
    }

    //初始化文字样式
    private void openTextInput(boolean defaultCenter) {
        // Text cannot be added without a visible layer. The centring choice is kept in a field
        // because the text comes back later through onActivityResult with request code 1016.
        if (!drawView.hasVisibleLayer()) {
            ViewUtils.showToast(R.string.empty_visible_layer_tip);
            return;
        }
        this.textCenterEnabled = defaultCenter;
        Intent mIntent = new Intent(this, CustomTextInputActivity.class);
        mIntent.putExtra("paint_text_color", this.drawView.getPaintTextColor());
        mIntent.putExtra("paint_text_color_progress", this.drawView.getPaintTextColorProgress());
        ActivityUtils.startActivityForResult(this, mIntent, 1016);
    }

    /**
     * Picking a colour switches to mode 4, commits the current operation, updates the header and
     * adds one to the stored fill count that showFillColor checks against the free quota. The
     * toast appears only when mode 4 was not already active.
     */
    private void showFillColorPicker() {
        if (fillColorDialog == null) {
            fillColorDialog = new AppColorSelectDialog(this, new AppColorSelectDialog.OnColorSelectListener() {
                @Override
                public void onColorSelected(int s1, int s2, int s3, int s4, int s5, int s6) {
                    fillColorInfo = new ColorSelectInfo(s1, s2, s3, s4, s5, s6);
                    if (drawView.getPaintMode() != 4) {
                        ViewUtils.showToast(R.string.fill_color_mode);
                    }
                    drawView.setFillColor(s6);
                    drawView.setPaintMode(4);
                    fillColorDialog.dismiss();

                    drawView.commitCurrentOperation();

                    switchToFillHeader();
                    hideSeekBars();
                    resetDrawMode();

                    SharedPreferenceService.setFillColorCount(SharedPreferenceService.getFillColorCount() + 1);
                }
            });
        }
        fillColorDialog.setColorInfo(fillColorInfo);
        fillColorDialog.setBottomMargin(PaintAppUtils.isHorizontalLayout(x.app()) ? 0 : PixeUtils.dp2px(x.app(), 42.0F));

        if (!PaintAppUtils.isHorizontalLayout(x.app())) {
            fillColorDialog.setBottomMargin(getBottomBarsHeight());
        }
        fillColorDialog.setDialogTitle(getString(R.string.close_area_coloring));
        fillColorDialog.show();
    }

    /**
     * Canvas sizes start at 0 so initMain and onWindowFocusChanged fill them from the scroll view.
     * The sample limits start at half the screen, e.g. 540x1170 on a 1080x2340 screen, until a
     * canvas size replaces them.
     */
    private void initState() {
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@androidx.annotation.NonNull Message msg) {
            }
        };
        BaseGlobalValue.mainActivityClass = getClass();
        canvasWidth = 0;
        canvasHeight = 0;

        brushColorInfo = new ColorSelectInfo(1, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK);
        fillColorInfo = new ColorSelectInfo(1, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK);
        backgroundColorInfo = new ColorSelectInfo(1, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK);

        creationTime = System.currentTimeMillis();

        maxSampleWidth = DeviceUtils.getScreenWidth(x.app()) / 2;
        maxSampleHeight = DeviceUtils.getScreenHeight(x.app()) / 2;
    }

    /**
     * Frees each layer of a temporary array; a null array is ignored.
     */
    private void recycleLayers(LayerInfo[] layers) {
        if (layers == null) return;
        for (LayerInfo layer : layers) LayerOperationUtils.releaseLayer(layer);
    }

    /**
     * The same click handler receives every toolbar view and dispatches by id in onViewClick. Both
     * touch listeners hide the layer button while the user touches and show it again on narrow
     * screens only.
     */
    private void initListener() {
        zoomControls.setOnZoomInClickListener(this::zoomInClick);
        zoomControls.setOnZoomOutClickListener(this::zoomOutClick);
        setClickListeners(cancelView, confirmView, pastePhotoView, confirmView, backgroundView, textCancelView, textConfirmView);
        setClickListeners(textBackgroundView, pasteTextView, closeView, vipView, undoView, redoView);
        setClickListeners(clearCanvasView, textView, fillColorView, saveView, moreView);
        setClickListeners(bottomPaintLayout, bottomColorLayout, bottomEraseLayout, bottomShapeLayout);
        setClickListeners(bottomStickerLayout, bottomBackgroundLayout, mainHeadPaintView);
        setClickListeners(headPaintView, headColorView, headEraseView, headBackgroundView, headStickerView);
        setClickListeners(headBackgroundView, headShapeView, restoreCanvasLayout, photoLevelView);
        setClickListeners(headPhotoLevelView);
        drawView.setUserTouchListener(new DrawView.OnUserTouchListener() {
            @Override
            public void onTouchEnd() {
                if (isNarrowScreen()) {
                    photoLevelView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTouchStart() {
                //隐藏图层按钮
                photoLevelView.setVisibility(View.GONE);
            }
        });
        canvasContent.setUserTouchListener(new CustomCanvasLayout.OnUserTouchListener() {
            @Override
            public void onTouchEnd() {
                if (isNarrowScreen()) {
                    photoLevelView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTouchStart() {
                //隐藏图层按钮
                photoLevelView.setVisibility(View.GONE);
            }
        });
        eInkSurfaceView.setHwEinkListener(new IHwEinkListener() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i(TAG, "surfaceCreated");
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i(TAG, "surfaceChanged");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.i(TAG, "surfaceDestroyed");
            }

            @Override
            public void onSelectComplete() {
                Log.i(TAG, "onSelectComplete");
            }

            @Override
            public void onSelectCancel() {
                Log.i(TAG, "onSelectCancel");
            }

            @Override
            public void onStepChanged(int result) {
                Log.i(TAG, "onStepChanged");
            }

            // Stylus points from the e-ink surface are replayed into the drawing engine, read into
            // a local first in case the field is null.
            @Override
            public void onAddPoint(MotionEvent event) {
                Log.i(TAG, "onAddPoint");
                DrawView view = drawView;
                if (view != null) {
                    view.onTouchEvent(event);
                }
            }
        });
    }

    /**
     * Fills in default names and refreshes the layer panel if it was ever created; no draft is
     * saved here.
     */
    private void refreshLayerPanel() {
        List<LayerInfo> list = drawView.getLayerInfos();
        LayerNameUtils.assignDefaultLayerNames(this, list);
        PhotoLevelDialog dialog = photoLevelDialog;
        if (dialog != null) {
            dialog.setLayerInfos(list);
            photoLevelDialog.refresh();
        }
    }

    /**
     * The document name for the layered export is the edit_photo_path file name without its last
     * extension, e.g. "123.png" gives "123", while a name whose only dot is its first character is
     * kept whole. Without that path it is null. The layout tag depends on
     * BaseGlobalValue.isHorizontal at setup time.
     */
    private void setupPsdExporter() {
        psdExporter = new PsdExportCoordinator(
                this,
                new PsdExportCoordinator.SnapshotProvider() {
                    @Override
                    public boolean canExport() {
                        return true;
                    }

                    @Override
                    public String getDocumentName() {
                        Intent intent = getIntent();
                        String editPath = intent == null
                                ? null
                                : intent.getStringExtra("edit_photo_path");
                        if (TextUtils.isEmpty(editPath)) return null;
                        String name = new File(editPath).getName();
                        int dot = name.lastIndexOf('.');
                        return dot > 0 ? name.substring(0, dot) : name;
                    }

                    @Override
                    public CanvasExportHelper.ExportSnapshot createSnapshot() {
                        return drawView.createExportSnapshot();
                    }
                },
                BaseGlobalValue.isHorizontal
                        ? "paper_layered_horizontal"
                        : "paper_layered");
    }

    /**
     * Renaming is blocked during a layer job and otherwise passes the professional VIP gate.
     */
    private void guardedRenameLayer(int position, LayerInfo layer) {
        if (layerOpPending) return;
        requireVipThen(() -> showRenameLayerDialog(layer));
    }

    /**
     * The background starts white and the head-op adapter is set up. initMain is posted so that it
     * runs after the scroll view has a measured size. Landscape uses the horizontal head and the
     * head layer button, and portrait picks the floating layer button only on narrow screens.
     */
    private void initView() {
        drawView.setImageDrawable(new ColorDrawable(Color.WHITE));
        zoomControls.setVisibility(View.INVISIBLE);

        new HeadOpAdapter(this, PaintAppUtils.getHeadOps(), this).setup();

        scrollView.post(this::initMain);
        if (PaintAppUtils.isHorizontalLayout(x.app())) {
            horizontalHeadLayout.setVisibility(View.VISIBLE);
            mainBottomLayout.setVisibility(View.GONE);
            photoLevelView.setVisibility(View.GONE);
            headPhotoLevelView.setVisibility(View.VISIBLE);
        } else {
            horizontalHeadLayout.setVisibility(View.GONE);
            mainBottomLayout.setVisibility(View.VISIBLE);
            if (isNarrowScreen()) {
                headPhotoLevelView.setVisibility(View.GONE);
                photoLevelView.setVisibility(View.VISIBLE);
            } else {
                headPhotoLevelView.setVisibility(View.VISIBLE);
                photoLevelView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until both sizes are positive. It resizes the three canvas views, centres them
     * in the visible area, clears the canvas to white in mode 0 and resets the scale. Example:
     * view 1080x1800 and canvas 800x1200 give offsets 140 and 300; a canvas larger than the view
     * gets negative offsets.
     */
    private void applyCanvasSize() {
        int drawWidth = canvasWidth;
        int drawHeight = canvasHeight;
        if (drawWidth <= 0 || drawHeight <= 0) return;
        maxSampleWidth = drawWidth;
        maxSampleHeight = drawHeight;
        float offsetX = (viewWidth - drawWidth) * 1.0f / 2;
        float offsetY = (viewHeight - drawHeight) * 1.0f / 2;
        Log.i(TAG, "resetUI->offsetX:" + offsetX);
        Log.i(TAG, "resetUI->offsetY:" + offsetY);
        RelativeLayout.LayoutParams drawLP = (RelativeLayout.LayoutParams) drawView.getLayoutParams();
        drawLP.width = canvasWidth;
        drawLP.height = canvasHeight;
        drawView.setLayoutParams(drawLP);
        canvasOffsetX = offsetX;
        canvasOffsetY = offsetY;
        RelativeLayout.LayoutParams stickerViewLP = (RelativeLayout.LayoutParams) stickerView.getLayoutParams();
        stickerViewLP.width = canvasWidth;
        stickerViewLP.height = canvasHeight;
        stickerView.setLayoutParams(stickerViewLP);
        RelativeLayout.LayoutParams textStickerViewLP = (RelativeLayout.LayoutParams) textStickerView.getLayoutParams();
        textStickerViewLP.width = canvasWidth;
        textStickerViewLP.height = canvasHeight;
        textStickerView.setLayoutParams(textStickerViewLP);
        drawView.clearCanvas();
        drawView.setImageDrawable(new ColorDrawable(Color.WHITE));
        drawView.setPaintMode(0);
        drawView.setScaleX(1);
        drawView.setScaleY(1);
        stickerView.setScaleX(1);
        stickerView.setScaleY(1);
        textStickerView.setScaleX(1);
        textStickerView.setScaleY(1);
        // Positions are set in posted runnables so they are applied after the new layout params
        // have been laid out.
        drawView.post(new Runnable() {
            @Override
            public void run() {
                drawView.setX(canvasOffsetX);
                drawView.setY(canvasOffsetY);
            }
        });
        stickerView.post(new Runnable() {
            @Override
            public void run() {
                stickerView.setX(canvasOffsetX);
                stickerView.setY(canvasOffsetY);
            }
        });
        textStickerView.post(new Runnable() {
            @Override
            public void run() {
                textStickerView.setX(canvasOffsetX);
                textStickerView.setY(canvasOffsetY);
            }
        });
        hideSeekBars();
        resetDrawMode();
    }

    /**
     * Stylus is set as the input type for drawing and erasing on the e-ink surface, which starts
     * cleared.
     */
    private void initEInkSurface() {
        eInkSurfaceView.clear();
        eInkSurfaceView.setInputToolType(MotionEvent.TOOL_TYPE_STYLUS);
        eInkSurfaceView.setEraserInputToolType(MotionEvent.TOOL_TYPE_STYLUS);
        eInkSurfaceView.setEraserType(1);
        eInkSurfaceView.setActionMode(1);
        eInkSurfaceView.setPenColor(0);
    }

    //恢复画布
    private void restoreCanvasPosition() {
        // Returns all three canvas views to the centred offsets and scale 1 and hides the reset
        // button, undoing zoom and canvas moves.
        Log.i(TAG, "restoreCanvas");
        drawView.setY(canvasOffsetY);
        drawView.setX(canvasOffsetX);
        drawView.setScaleX(1);
        drawView.setScaleY(1);

        textStickerView.setY(canvasOffsetY);
        textStickerView.setX(canvasOffsetX);
        textStickerView.setScaleX(1);
        textStickerView.setScaleY(1);

        stickerView.setY(canvasOffsetY);
        stickerView.setX(canvasOffsetX);
        stickerView.setScaleX(1);
        stickerView.setScaleY(1);
        restoreCanvasLayout.setVisibility(View.GONE);
    }

    /**
     * True when the screen is narrower than 350 dp; this picks the floating layer button over the
     * head one.
     */
    private boolean isNarrowScreen() {
        return DeviceUtils.getScreenWidth(x.app()) < PixeUtils.dp2px(x.app(), 350.0F);
    }

    /**
     * A saved work (fromWork) is read from its object path with an alternate path as fallback,
     * while a draft path is read as given. Each call gets a new id; the previous read is disposed
     * and its published result released before the new request becomes current. An empty path only
     * shows a toast.
     */
    private void restoreWork(String path, boolean fromWork) {
        if (TextUtils.isEmpty(path)) {
            ViewUtils.showToast(R.string.operation_failed_try_again);
            return;
        }
        File workFile = new File(fromWork ? BaseAppUtils.getObjPath(path) : path);
        File backupFile = fromWork ? new File(BaseAppUtils.getAlternateObjectPath(path)) : null;
        int requestId = restoreRequestId + 1;
        restoreRequestId = requestId;
        RestoreRequest request = new RestoreRequest(requestId);
        if (restoreDisposable != null && !restoreDisposable.isDisposed()) {
            restoreDisposable.dispose();
        }
        RestoreRequest previous = restoreRequestRef.getAndSet(request);
        if (previous != null) {
            previous.releaseResult();
        }
        showLoading(false);
        restoreDisposable = Observable.fromCallable(() -> readRestoreResult(fromWork, workFile, backupFile, request, requestId))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> applyRestoredResult(request, requestId, result), throwable -> onRestoreFailed(requestId, throwable));
    }

    /**
     * Wraps every sticker in the view's bank as a PastePhotoSaveInfo and passes the list to the
     * listener, which may be null.
     */
    private void deliverStickerBitmaps(OnGetStickerBitmapFinishListener listener) {
        Collection<StickerItem> itemCollection = stickerView.getBank().values();
        List<PastePhotoSaveInfo> list = new ArrayList<>(20);
        for (StickerItem addItem : itemCollection) {
            PastePhotoSaveInfo info = new PastePhotoSaveInfo();
            info.setBitmap(addItem.a);
            info.setMatrix(addItem.h);
            list.add(info);
        }
        if (listener != null) {
            listener.onFinish(list);
        }
    }

    /**
     * Runs the action directly for VIP users or when the VIP limit is off; otherwise the
     * professional unlock dialog decides.
     */
    private void requireVipThen(Runnable action) {
        if (!BaseAppUtils.isVip() && PaintAppUtils.isVipLimitEnabled()) {
            checkLayerVip(action, true);
            return;
        }
        action.run();
    }

    /**
     * Allocates a canvas-sized ARGB bitmap and catches Error as well, so an out-of-memory failure
     * becomes a toast and a null result instead of a crash. The listener receives null on failure
     * and otherwise the text sticker view drawn into the bitmap.
     */
    private void deliverTextBitmap(OnGetTextFinishListener listener) {
        Bitmap bm;
        try {
            bm = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            e.printStackTrace();
            bm = null;
        } catch (Error e) {
            e.printStackTrace();
            bm = null;
        }
        if (bm == null) {
            ViewUtils.showToast(R.string.operation_failed_try_again);
            if (listener != null) {
                listener.onFinish(null);
            }
            return;
        }
        textStickerView.draw(new Canvas(bm));
        if (listener != null) {
            listener.onFinish(bm);
        }
    }

    /**
     * Nothing happens unless checkSaveAllowed passes, and up to API 28 storage permission is
     * requested with code 1012 first. The file name comes from creationTime, as jpg when the
     * format setting is 1 and png otherwise, and creationTime then moves on so the next save makes
     * a new file.
     */
    private void saveImage() {
        if (!PaintAppUtils.checkSaveAllowed(this)) {
            return;
        }
        if (Build.VERSION.SDK_INT <= 28 && !EasyPermissions.hasPermissions(this, getStoragePermissions())) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_agree_tip), 1012,
                    getStoragePermissions());
            return;
        }
        File dir = CommonUtils.getWorkSaveDir();
        long savedTime = this.creationTime;
        saveFile = new File(dir, this.creationTime + ".png");
        if (SharedPreferenceService.getPictureFormat() == 1) {
            saveFile = new File(dir, this.creationTime + ".jpg");
        }
        this.creationTime = System.currentTimeMillis();
        if (drawView.getPaintMode() == 6) {
            requestStickerBitmaps(PaperPaintMainActivity2::ignoreStickerList);
        } else {
            // The loading dialog is passed on so onImageSaved can dismiss it along with savedTime.
            AlertDialog dialog = DialogUtils.showLoadingDialog(this, false);
            drawView.exportImage(saveFile.getAbsolutePath(), 1, true, success -> onImageSaved(dialog, savedTime, success));
        }
    }

    /**
     * A stale job only recycles its blank bitmap. For the current job, the lock and page state are
     * checked again because the layer may have been locked while the bitmap was allocated; when
     * drawView refuses the swap the blank is recycled and a locked layer gets its tip.
     */
    private void finishReplaceLayer(int opId, LayerInfo layer, Bitmap blank) throws Exception {
        if (!isCurrentRequest(opId)) {
            if (blank != null && !blank.isRecycled()) blank.recycle();
            return;
        }
        finishLayerOp(opId);
        if (isPageActive() && !layer.isLocked() && drawView.replaceLayerBitmap(layer, blank)) {
            refreshLayerPanel();
            persistLayers();
            return;
        }
        if (blank != null && !blank.isRecycled()) blank.recycle();
        if (layer.isLocked() && isPageActive()) drawView.showLayerLockedTip();
    }

    /**
     * Failures of superseded jobs are ignored; the current job is closed and the failure logged
     * and shown.
     */
    private void finishClearLayerFailed(int opId, Throwable throwable) throws Exception {
        if (!isCurrentRequest(opId)) return;
        finishLayerOp(opId);
        Log.e(TAG, "clear layer failed", throwable);
        if (isPageActive()) ViewUtils.showToast(R.string.operation_failed_try_again);
    }

    /**
     * Clears the tool highlights and the pressed backgrounds of the fill and paint head views; no
     * tool icon is highlighted in this mode.
     */
    private void switchToAreaSelectHeader() {
        resetHeadIcons();
        fillColorView.setBackgroundResource(R.drawable.head_item_bg);
        mainHeadPaintView.setBackgroundResource(R.drawable.head_item_bg);
    }

    /**
     * Highlights the eraser in both toolbars and shows the eraser indicator line after
     * resetHeadIcons hid all lines.
     */
    private void switchToEraseHeader() {
        resetHeadIcons();
        fillColorView.setBackgroundResource(R.drawable.head_item_bg);
        mainHeadPaintView.setBackgroundResource(R.drawable.head_item_bg);
        mainEraseView.setImageResource(R.drawable.ic_main_erase_selected);
        headEraseView.setImageResource(R.drawable.ic_main_erase_selected);
        eraseIndicatorLine.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the io thread. The copy gets the precomputed unique name and is left unselected; a
     * null copy is handled in finishCopyLayer.
     */
    private LayerInfo copyLayer(LayerInfo source, String name) throws Exception {
        LayerInfo copied = drawView.copyLayer(source);
        if (copied != null) {
            copied.setLayerName(name);
            copied.setSelected(false);
        }
        return copied;
    }

    /**
     * Shows the fill head view as pressed; both toolbar icon sets are reset to normal.
     */
    private void switchToFillHeader() {
        resetHeadIcons();
        fillColorView.setBackgroundResource(R.drawable.head_item_pressed_bg);
        mainHeadPaintView.setBackgroundResource(R.drawable.head_item_bg);
    }

    /**
     * Adds a layer through drawView, names it, refreshes the panel if open and saves the draft.
     */
    private void refreshLayers() {
        drawView.addLayer();
        LayerNameUtils.assignDefaultLayerNames(this, drawView.getLayerInfos());
        PhotoLevelDialog dialog = photoLevelDialog;
        if (dialog != null) {
            dialog.setLayerInfos(drawView.getLayerInfos());
            photoLevelDialog.refresh();
        }
        persistLayers();
    }

    /**
     * Stale or rejected copies are released so their bitmaps are freed; a null copy from the io
     * thread shows the failure toast while the page is active.
     */
    private void finishCopyLayer(int opId, LayerInfo source, LayerInfo copied) throws Exception {
        if (!isCurrentRequest(opId)) {
            LayerOperationUtils.releaseLayer(copied);
            return;
        }
        finishLayerOp(opId);
        if (copied != null && isPageActive() && drawView.insertLayerCopy(source, copied)) {
            refreshLayerPanel();
            persistLayers();
            return;
        }
        LayerOperationUtils.releaseLayer(copied);
        if (copied == null && isPageActive()) ViewUtils.showToast(R.string.operation_failed_try_again);
    }

    /**
     * Canvas-move mode has no tool icon of its own, so all highlights and pressed backgrounds are
     * cleared.
     */
    public void switchToMoveHeader() {
        resetHeadIcons();
        fillColorView.setBackgroundResource(R.drawable.head_item_bg);
        mainHeadPaintView.setBackgroundResource(R.drawable.head_item_bg);
    }

    /**
     * Non-positive dimensions in the restored info fall back to drawView's draw size, e.g. 0x1200
     * with a draw width of 800 becomes 800x1200. It fails, with a log, only when a dimension is
     * still not positive.
     */
    private boolean applyCanvasInfo(CanvasInfo canvasInfo) {
        int width = canvasInfo.getCanvasWidth();
        int height = canvasInfo.getCanvasHeight();
        if (width <= 0) width = drawView.getDrawWidth();
        if (height <= 0) height = drawView.getDrawHeight();
        if (width > 0 && height > 0) {
            canvasWidth = width;
            canvasHeight = height;
            applyCanvasSize();
            return true;
        }
        Log.e(TAG, "Invalid restored canvas size: " + canvasInfo.getCanvasWidth() + "x" + canvasInfo.getCanvasHeight());
        return false;
    }

    private void finishCopyFailed(int opId, Throwable throwable) throws Exception {
        if (!isCurrentRequest(opId)) return;
        finishLayerOp(opId);
        Log.e(TAG, "copy layer failed", throwable);
        if (isPageActive()) ViewUtils.showToast(R.string.operation_failed_try_again);
    }

    /**
     * Highlights paint in both toolbars, shows its indicator line and marks the head paint button
     * as pressed.
     */
    public void switchToPaintHeader() {
        resetHeadIcons();
        fillColorView.setBackgroundResource(R.drawable.head_item_bg);
        headPaintView.setImageResource(R.drawable.ic_main_paint_selected);
        mainPaintView.setImageResource(R.drawable.ic_main_paint_selected);
        paintIndicatorLine.setVisibility(View.VISIBLE);
        mainHeadPaintView.setBackgroundResource(R.drawable.head_item_pressed_bg);
    }

    /**
     * Pastes the collected sticker bitmaps into the canvas; an empty or null list only closes the
     * loading dialog.
     */
    private void onStickerBitmapsReady(AlertDialog dialog, List<PastePhotoSaveInfo> list) {
        DialogUtils.dismiss(dialog);
        if (list != null && list.size() != 0) {
            drawView.pastePhotos(list, new DrawPastePhotoListener(this));
        }
    }

    //分享作品
    public void shareWork() {
        // The current operation is committed before export so it appears in the shared image. Up
        // to API 28 storage permission is requested with code 1014, and the file goes to the share
        // directory named by creationTime, which is not advanced here.
        drawView.commitCurrentOperation();
        if (Build.VERSION.SDK_INT <= 28 && !EasyPermissions.hasPermissions(this, getStoragePermissions())) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_agree_tip), 1014, getStoragePermissions());
            return;
        }
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("image/*");
        try {
            File dir = CommonUtils.getShareDir(this);
            File file = new File(dir, creationTime + ".png");
            if (SharedPreferenceService.getPictureFormat() == 1) {
                file = new File(dir, creationTime + ".jpg");
            }
            final AlertDialog exportDialog = DialogUtils.showLoadingDialog(this, true);
            final File photoFile = file;
            drawView.exportImage(file.getAbsolutePath(), 0, false, result -> shareImageFile(exportDialog, photoFile, shareIntent, result));
        } catch (Exception e) {
            ViewUtils.showToast(R.string.no_share_app);
        }
    }

    /**
     * The text bitmap covers the whole canvas, so it is pasted at the origin. The text sticker
     * view is then reset through its own calls and hidden, and the temporary bitmap is recycled
     * after pasting.
     */
    private void onTextBitmapReady(Bitmap bitmap) {
        hideLoading();
        if (bitmap == null) {
            return;
        }
        drawView.pasteBitmap(bitmap, 0, 0);
        textStickerView.c();
        textStickerView.l();
        textStickerView.b();
        textStickerView.setVisibility(View.GONE);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * The confirm listener is attached on every show; confirming clears the canvas and renews
     * creationTime so the next save makes a new file.
     */
    public void showClearCanvasDialog() {
        if (clearCanvasDialog == null) {
            clearCanvasDialog = new ClearCanvasDialog(this);
        }
        clearCanvasDialog.setOnConfirmListener(new ClearCanvasDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                creationTime = System.currentTimeMillis();
                drawView.clearCanvas();
            }
        });
        clearCanvasDialog.show();
    }

    /**
     * 开始图层的后台操作，期间禁止触摸画布
     */
    private int beginLayerOp(boolean keepLayerPanel) {
        // Every call gets a new id, so results of older jobs fail isCurrentRequest. The layer menu
        // is always dismissed, and the layer panel unless keepLayerPanel is true; touch on the
        // canvas is disabled and loading shown while the page is active.
        int opId = ++layerOpRequestId;
        layerOpPending = true;
        if (!keepLayerPanel) {
            Dialog dialog = photoLevelDialog;
            if (dialog != null && dialog.isShowing()) {
                photoLevelDialog.dismiss();
            }
        }
        Dialog opDialog = moreLayerOpDialog;
        if (opDialog != null && opDialog.isShowing()) {
            moreLayerOpDialog.dismiss();
        }
        DrawView view = drawView;
        if (view != null) {
            view.setTouchable(false);
        }
        if (isPageActive()) {
            showLoading(false);
        }
        return opId;
    }

    /**
     * The layer is checked on open and again on confirm, because it may be deleted or locked while
     * the dialog is up. The blank bitmap matches the layer bitmap's size, and a missing or
     * recycled bitmap only shows the failure toast.
     */
    private void confirmClearLayer(LayerInfo layerInfo) {
        if (layerOpPending || !isLayerValid(layerInfo)) return;
        if (layerInfo.isLocked()) {
            drawView.showLayerLockedTip();
            return;
        }
        if (clearLayerTipDialog == null) {
            clearLayerTipDialog = new AppCommonTipDialog(this);
            clearLayerTipDialog.setTitleText(R.string.tip);
            clearLayerTipDialog.setContentText(R.string.confirm_clear_layer_tip);
            clearLayerTipDialog.setConfirmText(R.string.yes);
            clearLayerTipDialog.setCancelText(R.string.no);
        }
        clearLayerTipDialog.setOnConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                if (!isLayerValid(layerInfo)) return;
                if (layerInfo.isLocked()) {
                    drawView.showLayerLockedTip();
                    return;
                }
                Bitmap bitmap = layerInfo.getBitmap();
                if (bitmap == null || bitmap.isRecycled()) {
                    ViewUtils.showToast(R.string.operation_failed_try_again);
                    return;
                }
                replaceLayerContent(layerInfo, bitmap.getWidth(), bitmap.getHeight());
            }
        });
        clearLayerTipDialog.show();
    }

    /**
     * The layer panel is closed before the alpha dialog opens; nothing happens during a layer job
     * or for a layer no longer in the list.
     */
    private void changeLayerAlpha(LayerInfo layerInfo) {
        if (layerOpPending) return;
        if (!isLayerValid(layerInfo)) return;

        Log.i(TAG, "changeLayerAlpha->当前图层透明度：" + layerInfo.getLayerAlpha());

        if (photoLevelDialog != null && photoLevelDialog.isShowing()) {
            photoLevelDialog.dismiss();
        }

        showChangeAlphaDialog(layerInfo);
    }

    /**
     * Checks payment only when a payment is pending, the user is logged in and the build is for
     * the Huawei market.
     */
    private void checkVipPayment() {
        if (!SharedPreferenceService.isPayPending()) {
            return;
        }
        if (!SharedPreferenceService.isLogin()) {
            return;
        }
        if (!CommonUtils.isHuaweiMarket()) {
            return;
        }
        Log.i(TAG, "checkVIPPay->检查支付结果");
        checkPayResult();
    }

    /**
     * Runs posted from initView. Canvas sizes still at 0 fall back to the scroll view size, and
     * the e-ink surface is sized to the canvas and configured.
     */
    private void initMain() {
        Log.i(TAG, "initMain->drawWidth:" + canvasWidth);
        Log.i(TAG, "initMain->drawHeight:" + canvasHeight);
        if (canvasWidth <= 0) {
            canvasWidth = scrollView.getWidth();
        }
        if (canvasHeight <= 0) {
            canvasHeight = scrollView.getHeight();
        }

        Log.i(TAG, "initMain->drawWidth:" + canvasWidth);
        Log.i(TAG, "initMain->drawHeight:" + canvasHeight);

        RelativeLayout.LayoutParams drawLP = (RelativeLayout.LayoutParams) eInkSurfaceView.getLayoutParams();
        drawLP.width = canvasWidth;
        drawLP.height = canvasHeight;
        eInkSurfaceView.setLayoutParams(drawLP);
        initEInkSurface();
    }

    /**
     * The confirm listener is attached on every show and checks the pending flag again, since a
     * layer job may have started while the dialog was open.
     */
    private void confirmDeleteLayer(LayerInfo layerInfo) {
        if (layerOpPending || !isLayerValid(layerInfo)) {
            return;
        }
        if (deleteLayerTipDialog == null) {
            deleteLayerTipDialog = new AppCommonTipDialog(this);
            deleteLayerTipDialog.setTitleText(R.string.tip);
            deleteLayerTipDialog.setContentText(R.string.confirm_delete_layer_tip);
            deleteLayerTipDialog.setConfirmText(R.string.yes);
            deleteLayerTipDialog.setCancelText(R.string.no);
        }
        deleteLayerTipDialog.setOnConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                if (!layerOpPending && drawView.deleteLayer(layerInfo)) {
                    refreshLayerPanel();
                    persistLayers();
                }
            }
        });
        deleteLayerTipDialog.show();
    }

    /**
     * Hides every indicator line under the bottom bar and sets each tool in both toolbars back to
     * its normal icon; each switchTo*Header method starts with this.
     */
    private void resetHeadIcons() {
        for (int i = 0; i < bottomLinesLayout.getChildCount(); i++) {
            bottomLinesLayout.getChildAt(i).setVisibility(View.INVISIBLE);
        }
        mainPaintView.setImageResource(R.drawable.ic_main_paint_normal);
        headPaintView.setImageResource(R.drawable.ic_main_paint_normal);

        mainColorView.setImageResource(R.drawable.ic_main_color_normal);
        headColorView.setImageResource(R.drawable.ic_main_color_normal);

        mainEraseView.setImageResource(R.drawable.ic_main_erase_normal);
        headEraseView.setImageResource(R.drawable.ic_main_erase_normal);

        mainShapeView.setImageResource(R.drawable.ic_main_shape_normal);
        headShapeView.setImageResource(R.drawable.ic_main_shape_normal);

        mainStickerView.setImageResource(R.drawable.ic_main_sticker_normal);
        headStickerView.setImageResource(R.drawable.ic_main_sticker_normal);

        mainBackgroundView.setImageResource(R.drawable.ic_main_background_normal);
        headBackgroundView.setImageResource(R.drawable.ic_main_background_normal);
    }

    /**
     * Only the current decode hides the loading view and shows the error; all failures are logged.
     */
    private void onPaperDecodeFailed(int requestId, Throwable throwable) throws Exception {
        if (requestId == photoDecodeRequestId && !isFinishing()) {
            hideLoading();
            ViewUtils.showToast(R.string.sel_photo_error);
        }
        Log.e(TAG, "decode paper image failed", throwable);
    }

    /**
     * Clears a layer by swapping in a new blank bitmap of the given size, allocated on the io
     * thread. The layer panel stays open, and non-positive sizes or a running job stop the call.
     */
    private void replaceLayerContent(LayerInfo layer, int width, int height) {
        if (layerOpPending || width <= 0 || height <= 0) {
            return;
        }
        int opId = beginLayerOp(true);
        layerOpDisposable = Observable.fromCallable(() -> createBlankBitmap(width, height))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(blank -> finishReplaceLayer(opId, layer, blank), throwable -> finishClearLayerFailed(opId, throwable));
    }

    /**
     * A result from a replaced decode, or one arriving while finishing, is recycled. For the
     * current decode a null bitmap means the file could not be read.
     */
    private void onPhotoDecoded(int requestId, BitmapCallback callback, Bitmap bitmap) throws Exception {
        if (requestId == photoDecodeRequestId && !isFinishing()) {
            hideLoading();
            if (bitmap == null) {
                ViewUtils.showToast(R.string.sel_photo_error);
                return;
            }
            callback.onBitmap(bitmap);
            return;
        }
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    /**
     * The dialog cannot be cancelled; its exit action dismisses it and exits the app.
     */
    private void showExitDialog() {
        if (exitAppDialog == null) {
            exitAppDialog = new ExitAppTipDialog(this);
        }
        exitAppDialog.setCancelable(false);
        exitAppDialog.setOnExitListener(new ExitAppTipDialog.OnExitListener() {
            @Override
            public void onExit() {
                exitAppDialog.dismiss();
                AppUtils.exitApp();
            }
        });
        exitAppDialog.show();
    }

    /**
     * Valid means drawView exists and the list contains the layer according to indexOf; every
     * deferred layer callback relies on this.
     */
    private boolean isLayerValid(LayerInfo layer) {
        DrawView view = drawView;
        return view != null && indexOfLayer(view.getLayerInfos(), layer) >= 0;
    }

    /**
     * Runs on the io thread. The two layers are copied before merging, and the copies are released
     * in finally whether the merge returns or throws. A copy array that is missing, of the wrong
     * length or with a null entry gives null, which finishMergeLayers reports as a failure.
     */
    private LayerInfo mergeLayers(LayerInfo source, LayerInfo target, String name) throws Exception {
        LayerInfo[] copies = drawView.copyLayersForMerge(source, target);
        if (copies != null && copies.length == 2 && copies[0] != null && copies[1] != null) {
            try {
                return LayerOperationUtils.mergeLayerInfos(copies[0], copies[1], name);
            } finally {
                recycleLayers(copies);
            }
        }
        recycleLayers(copies);
        return null;
    }

    /**
     * Copying is free for VIP users or when the VIP limit is off; otherwise it passes the
     * multi-layer unlock dialog.
     */
    private void copyLayerWithConfirm(LayerInfo layerInfo) {
        List<LayerInfo> layers = drawView.getLayerInfos();
        if (indexOfLayer(layers, layerInfo) < 0) {
            return;
        }
        if (BaseAppUtils.isVip() || layers.isEmpty() || !PaintAppUtils.isVipLimitEnabled()) {
            copyLayerWithName(layerInfo);
            return;
        }
        requireLayerVip(() -> copyLayerConfirmed(layerInfo));
    }

    /**
     * A stale or rejected merge result is released. The source and target are replaced by the
     * merged layer only when drawView accepts the swap.
     */
    private void finishMergeLayers(int opId, LayerInfo source, LayerInfo target, LayerInfo merged) throws Exception {
        if (!isCurrentRequest(opId)) {
            LayerOperationUtils.releaseMergedLayer(merged);
            return;
        }
        finishLayerOp(opId);
        if (merged != null && isPageActive() && drawView.replaceWithMergedLayer(source, target, merged)) {
            refreshLayerPanel();
            persistLayers();
            return;
        }
        LayerOperationUtils.releaseMergedLayer(merged);
        if (merged == null && isPageActive()) ViewUtils.showToast(R.string.operation_failed_try_again);
    }

    /**
     * The more dialog is created once and reused.
     */
    public void showMoreDialog() {
        if (moreDialog == null) {
            moreDialog = new AppMoreDialog(this);
        }
        moreDialog.show();
    }

    /**
     * Default names are filled in before a unique copy name is generated from them. The copy runs
     * on the io thread and the layer panel stays open.
     */
    private void copyLayerWithName(LayerInfo layer) {
        if (layerOpPending) {
            return;
        }
        List<LayerInfo> layers = drawView.getLayerInfos();
        int index = indexOfLayer(layers, layer);
        if (index < 0) {
            return;
        }
        LayerNameUtils.assignDefaultLayerNames(this, layers);
        String name = LayerNameUtils.generateUniqueLayerName(this, layer, layers, index);
        int opId = beginLayerOp(true);
        layerOpDisposable = Observable.fromCallable(() -> copyLayer(layer, name))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(copied -> finishCopyLayer(opId, layer, copied), throwable -> finishCopyFailed(opId, throwable));
    }

    /**
     * Same pattern as the other failure handlers: only the current job is closed and shown.
     */
    private void finishMergeFailed(int opId, Throwable throwable) throws Exception {
        if (!isCurrentRequest(opId)) return;
        finishLayerOp(opId);
        Log.e(TAG, "merge layer failed", throwable);
        if (isPageActive()) ViewUtils.showToast(R.string.operation_failed_try_again);
    }

    /**
     * The menu is given the layer, its position and the layer count each time. The listener
     * captures the layer passed in, so merge, delete, copy, clear and move act on that layer
     * rather than on the position argument.
     */
    private void showMoreLayerOps(int position, LayerInfo layerInfo) {
        if (moreLayerOpDialog == null) {
            moreLayerOpDialog = new MoreLayerOpDialog(this);
        }
        moreLayerOpDialog.setLayerInfo(layerInfo);
        moreLayerOpDialog.setPosition(position);
        moreLayerOpDialog.setLayerCount(drawView.getLayerInfos().size());
        moreLayerOpDialog.setLayerOpListener(new MoreLayerOpDialog.LayerOpListener() {
            @Override
            public void onViewLayer(int position, LayerInfo layerInfo) {
                //查看图层
                showViewLayerDialog(layerInfo);
            }

            @Override
            public void onMergeDown(int position) {
                //向下合并图层
                mergeWithNeighbor(layerInfo, false);
            }

            @Override
            public void onDelete(int position) {
                //删除图层
                confirmDeleteLayer(layerInfo);
            }

            @Override
            public void onRename(int position, LayerInfo layerInfo) {
                //重命名图层
                guardedRenameLayer(position, layerInfo);
            }

            @Override
            public void onToggleLock(int position, LayerInfo layerInfo) {
                toggleLayerLock(layerInfo);
            }

            //向上合并图层
            @Override
            public void onMergeUp(int position) {
                mergeWithNeighbor(layerInfo, true);
            }

            @Override
            public void onCopy(int position) {
                copyLayerWithConfirm(layerInfo);
            }

            @Override
            public void onChangeAlpha(LayerInfo layerInfo) {
                //透明度
                changeLayerAlpha(layerInfo);
            }

            @Override
            public void onClear(int position) {
                //清空图层
                confirmClearLayer(layerInfo);
            }

            @Override
            public void onMoveDown(int position) {
                //下移图层
                moveLayerDown(layerInfo);
            }

            @Override
            public void onMoveUp(int position) {
                //上移
                moveLayerUp(layerInfo);
            }
        });
        moreLayerOpDialog.show();
    }

    /**
     * Runs only when the canvas info lacks a dimension. The first restored layer with a live
     * bitmap supplies the missing width or height, and the canvas is resized once with it.
     */
    private void inferCanvasSize(CanvasInfo canvasInfo) {
        if (canvasInfo.getCanvasWidth() > 0 && canvasInfo.getCanvasHeight() > 0) return;
        List<LayerInfo> layers = restoredLayers;
        if (layers == null) return;
        for (LayerInfo layer : layers) {
            Bitmap bitmap = layer == null ? null : layer.getBitmap();
            if (bitmap == null || bitmap.isRecycled()) continue;
            if (canvasInfo.getCanvasWidth() <= 0) canvasWidth = bitmap.getWidth();
            if (canvasInfo.getCanvasHeight() <= 0) canvasHeight = bitmap.getHeight();
            applyCanvasSize();
            break;
        }
    }

    /**
     * A crop for paste-photo mode becomes a sticker, any other crop becomes the background; the
     * camera file and crop file are deleted after use.
     */
    private void applyCroppedImage(boolean pastePhotoCrop, String cropPath, Bitmap bitmap) {
        if (pastePhotoCrop) {
            enterPastePhotoMode(bitmap);
        } else {
            drawView.setImageBitmap(bitmap);
        }
        deleteTempImage(cameraImagePath);
        deleteTempImage(cropPath);
    }

    /**
     * Any difference from the rest offsets or from scale 1 shows the reset button; an exact match
     * hides it.
     */
    private void updateCanvasResetVisibility() {
        boolean modified = Math.abs(drawView.getX() - canvasOffsetX) > 0
                || Math.abs(drawView.getY() - canvasOffsetY) > 0
                || Math.abs(drawView.getScaleX() - 1) > 0
                || Math.abs(drawView.getScaleY() - 1) > 0;
        restoreCanvasLayout.setVisibility(modified ? View.VISIBLE : View.GONE);
    }

    /**
     * Mode 2 and its header are set only when it is not already active. The current operation is
     * committed and the area select type set to -1 on every call.
     */
    public void enterAreaSelectMode() {
        Log.i(TAG, "区域选择模式");
        if (drawView.getPaintMode() != 2) {
            ViewUtils.showToast(R.string.area_select_mode);
            drawView.setPaintMode(2);
            hideSeekBars();
            resetDrawMode();
            switchToAreaSelectHeader();
        }
        drawView.commitCurrentOperation();
        drawView.setAreaSelectType(-1);
    }

    /**
     * Gallery needs storage permission (code 1017) up to API 28 and opens with code 1002; camera
     * needs camera permission (code 1011) and uses REQUEST_CAMERA. All three sources need a
     * visible layer.
     */
    public void showPastePhotoDialog() {
        if (pastePhotoDialog == null) {
            pastePhotoDialog = new AppPastePhotoSelectDialog(this);
        }
        pastePhotoDialog.setOnSelectListener(new AppPastePhotoSelectDialog.OnSelectListener() {
            @Override
            public void onSelectGallery() {
                //从图库选择
                if (Build.VERSION.SDK_INT <= 28 && !EasyPermissions.hasPermissions(PaperPaintMainActivity2.this, getStoragePermissions())) {
                    EasyPermissions.requestPermissions(PaperPaintMainActivity2.this, getString(R.string.permission_agree_tip), 1017, getStoragePermissions());
                    return;
                }
                if (!drawView.hasVisibleLayer()) {
                    ViewUtils.showToast(R.string.empty_visible_layer_tip);
                    return;
                }
                openGalleryForStorage();
            }

            /**
             * 使用相机
             */
            @Override
            public void onSelectCamera() {
                if (!drawView.hasVisibleLayer()) {
                    ViewUtils.showToast(R.string.empty_visible_layer_tip);
                    return;
                }
                if (!EasyPermissions.hasPermissions(PaperPaintMainActivity2.this, BaseConfigs.CAMERA_PERMISSIONS)) {
                    EasyPermissions.requestPermissions(PaperPaintMainActivity2.this, getString(R.string.permission_agree_tip), 1011, BaseConfigs.CAMERA_PERMISSIONS);
                    return;
                }
                launchCameraSafely();
            }

            @Override
            public void onSelectEmoji() {
                if (!drawView.hasVisibleLayer()) {
                    ViewUtils.showToast(R.string.empty_visible_layer_tip);
                    return;
                }
                if (emojiDialog == null) {
                    emojiDialog = new EmojSelectDialog(PaperPaintMainActivity2.this, drawView, stickerView);
                }
                emojiDialog.show();
            }
        });

        pastePhotoDialog.show();
    }

    /**
     * Remembers the previous mode before switching to mode 6. With a null sticker it only switches
     * modes, which onActivityResult uses before cropping. With a sticker it places it in the
     * visible canvas area, disables canvas touch and swaps the toolbars for the paste controls.
     */
    public void enterPastePhotoMode(Bitmap sticker) {
        if (drawView.getPaintMode() != 6) {
            drawView.setLastMode(drawView.getPaintMode());
            drawView.setPaintMode(6);
            ViewUtils.showToast(R.string.paste_photo_mode);
        }
        if (sticker != null) {
            hideSeekBars();
            resetDrawMode();

            stickerView.setVisibility(View.VISIBLE);
            Bitmap layerBitmap = drawView.getOverlayLayersBitmap();
            stickerView.setOverlayBitmap(layerBitmap);
            Log.i(TAG, "enterPastePhotoMode->scrollX:" + horizontalScroll.getScrollX());
            Log.i(TAG, "enterPastePhotoMode->scrollY:" + scrollView.getScrollY());

            int canvasContentWidth = canvasContent.getWidth();
            int canvasContentHeight = canvasContent.getHeight();
            //处理缩放之后尺寸不一致问题
            int scrollViewOffsetX = (int) (horizontalScroll.getScrollX() * 1.0f / drawView.getScaleX());
            int scrollViewOffsetY = (int) (scrollView.getScrollY() * 1.0f / drawView.getScaleY());
            int scrollViewAreaWidth = (int) (viewWidth * 1.0f / drawView.getScaleX());
            int scrollViewAreaHeight = (int) (viewHeight * 1.0f / drawView.getScaleY());

            Log.i(TAG, "enterPastePhotoMode->offsetX:" + scrollViewOffsetX);
            Log.i(TAG, "enterPastePhotoMode->offsetY:" + scrollViewOffsetY);
            Log.i(TAG, "enterPastePhotoMode->areaWidth:" + scrollViewAreaWidth);
            Log.i(TAG, "enterPastePhotoMode->areaHeight:" + scrollViewAreaHeight);

            // When the content fits the view, the whole canvas is visible, so the area becomes the
            // full drawView and the offset 0.
            if (canvasContentWidth <= viewWidth) {
                scrollViewAreaWidth = drawView.getWidth();
                scrollViewOffsetX = 0;
            }

            if (canvasContentHeight <= viewHeight) {
                scrollViewAreaHeight = drawView.getHeight();
                scrollViewOffsetY = 0;
            }

            stickerView.a(sticker, scrollViewOffsetX,
                    scrollViewOffsetY, scrollViewAreaWidth, scrollViewAreaHeight);
            drawView.setTouchable(false);
            mainHeadLayout.setVisibility(View.INVISIBLE);
            pastePhotoOpLayout.setVisibility(View.VISIBLE);
            mainHeadLayout.setVisibility(View.INVISIBLE);
            mainBottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Remembers the previous mode before switching to mode 5 and shows the text sticker with its
     * help box. Text is centred on the visible area, or set without a position when centring is
     * off, and the gradient from the text screen is applied or cleared.
     */
    public void enterTextMode(String content, int textColor, int fontType, int fontStyle, String fontName, String fontPath, int fontDecoratorType) {
        if (drawView.getPaintMode() != 5) {
            drawView.setLastMode(drawView.getPaintMode());
            drawView.setPaintMode(5);
            ViewUtils.showToast(R.string.text_mode);
        }
        hideSeekBars();
        resetDrawMode();

        textStickerView.setVisibility(View.VISIBLE);
        textStickerView.setShowHelpBox(true);
        Bitmap layerBitmap = drawView.getOverlayLayersBitmap();
        textStickerView.setOverlayBitmap(layerBitmap);

        int canvasContentWidth = canvasContent.getWidth();
        int canvasContentHeight = canvasContent.getHeight();

        int scrollViewOffsetX = (int) (horizontalScroll.getScrollX() * 1.0f / drawView.getScaleX());
        int scrollViewOffsetY = (int) (scrollView.getScrollY() * 1.0f / drawView.getScaleY());

        //缩放之后，页面的显示尺寸发生变化，但是真实尺寸没有改变
        int scrollViewAreaWidth = (int) (viewWidth * 1.0f / drawView.getScaleX());
        int scrollViewAreaHeight = (int) (viewHeight * 1.0f / drawView.getScaleY());

        if (canvasContentWidth <= viewWidth) {
            scrollViewOffsetX = 0;
            scrollViewAreaWidth = drawView.getWidth();
        }

        if (canvasContentHeight <= viewHeight) {
            scrollViewOffsetY = 0;
            scrollViewAreaHeight = drawView.getHeight();
        }

        //默认居中添加文字
        if (textCenterEnabled) {
            // Example: offset 0 and a visible area of 800x1200 put the text at 400, 600.
            int centerX = scrollViewOffsetX + scrollViewAreaWidth / 2;
            int centerY = scrollViewOffsetY + scrollViewAreaHeight / 2;
            textStickerView.n(content, centerX, centerY);
        } else {
            textStickerView.setText(content);
        }

        textStickerView.setTextColor(textColor);
        textStickerView.m(fontType, fontName, fontPath);
        textStickerView.setFontStyle(fontStyle);
        textStickerView.setFontDecoratorType(fontDecoratorType);
        if (textGradientEnabled && textGradientInfo != null) {
            textStickerView.o(textGradientInfo.getStartColorInfo().getResultColor(), textGradientInfo.getEndColorInfo().getResultColor(),
                    textGradientInfo.getAngleType());
        } else {
            textStickerView.d();
        }

        drawView.setTouchable(false);
        mainHeadLayout.setVisibility(View.INVISIBLE);
        mainBottomLayout.setVisibility(View.GONE);
        pasteTextOpLayout.setVisibility(View.VISIBLE);
    }

    public void showShapeSettings() {
        if (shapeSettingDialog == null) {
            shapeSettingDialog = new AppShapeSettingDialog(this);
        }
        shapeSettingDialog.show();
    }

    /**
     * Restores the toolbars and canvas touch. Cancelling, or confirming with no stickers, resets
     * and hides the sticker view; confirming with stickers collects them after a 500 ms delay and
     * pastes them. restorePaintMode runs at once, before that delivery.
     */
    public void exitPastePhotoMode(boolean isClickConfirm) {
        mainHeadLayout.setVisibility(View.VISIBLE);
        if (PaintAppUtils.isHorizontalLayout(x.app())) {
            mainBottomLayout.setVisibility(View.GONE);
        } else {
            mainBottomLayout.setVisibility(View.VISIBLE);
        }
        pastePhotoOpLayout.setVisibility(View.GONE);
        drawView.setTouchable(true);

        if (stickerView.getBank() == null || stickerView.getBank().size() == 0 || !isClickConfirm) {
            stickerView.b();
            stickerView.c();
            stickerView.setVisibility(View.INVISIBLE);
        } else {
            final AlertDialog dialog = DialogUtils.showLoadingDialog(this, false);
            requestStickerBitmaps(list -> onStickerBitmapsReady(dialog, list));
        }
        restorePaintMode();
    }

    /**
     * Cancel resets and hides the text sticker view at once; confirm renders it to a bitmap after
     * a delay and pastes it through onTextBitmapReady. The previous paint mode is restored right
     * away in both cases.
     */
    public void exitTextMode(boolean isClickConfirm) {
        mainHeadLayout.setVisibility(View.VISIBLE);
        mainBottomLayout.setVisibility(PaintAppUtils.isHorizontalLayout(x.app()) ? View.GONE : View.VISIBLE);
        pasteTextOpLayout.setVisibility(View.GONE);
        drawView.setTouchable(true);
        if (!isClickConfirm) {
            textStickerView.c();
            textStickerView.l();
            textStickerView.b();
            textStickerView.setVisibility(View.GONE);
        } else {
            showLoading(false);
            requestTextBitmap(this::onTextBitmapReady);
        }
        restorePaintMode();
    }

    /**
     * Sum of the ad area and the bottom bar, each counted only while visible; colour dialogs use
     * it as their bottom margin in portrait.
     */
    public int getBottomBarsHeight() {
        Log.i(TAG, "广告高度:" + adLayout.getHeight());
        Log.i(TAG, "底部操作栏高度:" + mainBottomLayout.getHeight());
        int adHeight = adLayout.getHeight();
        int bottomOpHeight = mainBottomLayout.getHeight();
        if (adLayout.getVisibility() != View.VISIBLE) {
            adHeight = 0;
        }
        if (mainBottomLayout.getVisibility() != View.VISIBLE) {
            bottomOpHeight = 0;
        }
        Log.i(TAG, "广告高度:" + adHeight);
        Log.i(TAG, "底部操作栏高度:" + bottomOpHeight);
        return adHeight + bottomOpHeight;
    }

    /**
     * Passes the current canvas size to the drafts screen.
     */
    public void openDraft() {
        Intent intent = new Intent(this, MyDraftActivity.class);
        intent.putExtra("photo_width", canvasWidth);
        intent.putExtra("photo_height", canvasHeight);
        ActivityUtils.startActivity(this, intent);
    }

    /**
     * Up to API 28 storage permission is requested with code 1013, and onPermissionsGranted calls
     * this again once it is granted.
     */
    public void openMyWork() {
        Log.i(TAG, "点击了我的");
        if (Build.VERSION.SDK_INT <= 28 && !EasyPermissions.hasPermissions(this, getStoragePermissions())) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_agree_tip), 1013, getStoragePermissions());
            return;
        }
        Intent intent = new Intent(this, MyWorkActivity.class);
        intent.putExtra("photo_width", canvasWidth);
        intent.putExtra("photo_height", canvasHeight);
        ActivityUtils.startActivity(this, intent);
    }

    /**
     * Hides rotation, zoom seek bar and zoom controls together; every tool switch calls this.
     */
    public void hideSeekBars() {
        rotateSeekBar.setVisibility(View.GONE);
        zoomSeekBar.setVisibility(View.GONE);
        zoomControls.setVisibility(View.GONE);
    }

    @Override
    public void onPaySuccess(String orderNo) {
        if (TextUtils.isEmpty(orderNo)) {
            return;
        }
        uploadVipPayment(orderNo);
    }

    @Override
    public void onViewClick(int id) {
        switch (id) {
            case R.id.iv_background:
            case R.id.iv_text_background:
                showBackgroundDialog();
                break;
            case R.id.iv_cancel:
                exitPastePhotoMode(false);
                break;
            case R.id.iv_close:
                //关闭VIP图标
                SharedPreferenceService.setHideVipAction(true);
                closeView.setVisibility(View.GONE);
                vipView.setVisibility(View.GONE);
                break;
            case R.id.iv_confirm:
                exitPastePhotoMode(true);
                break;
            case R.id.iv_head_main_background:
            case R.id.layout_bottom_background:
                showBackgroundDialog();
                break;
            case R.id.iv_head_main_color:
            case R.id.layout_bottom_color:
                showColorPicker();
                break;
            case R.id.iv_head_main_erase:
            case R.id.layout_bottom_erase:
                switchToEraser();
                break;
            case R.id.iv_head_main_paint:
            case R.id.layout_bottom_paint:
                switchToPaint();
                showPaintSettings();
                break;
            case R.id.iv_head_main_shape:
            case R.id.layout_bottom_shape:
                switchToPaint();
                showShapeSettings();
                break;
            case R.id.iv_head_main_sticker:
            case R.id.layout_bottom_sticker:
                showPastePhotoDialog();
                break;
            case R.id.iv_head_photo_level:
            case R.id.iv_photo_level:
                showPhotoLevelView();
                break;
            case R.id.iv_main_clear_canvas:
                showClearCanvasDialog();
                break;
            case R.id.iv_main_fill_color:
                showFillColor();
                break;
            case R.id.iv_main_head_paint:
                switchToPaint();
                break;
            case R.id.iv_main_more:
                showMoreDialog();
                break;
            case R.id.iv_main_redo:
                //重做
                drawView.redo();
                break;
            case R.id.iv_main_save:
                saveImage();
                break;
            case R.id.iv_main_text:
                openTextMode(true);
                break;
            case R.id.iv_main_undo:
                //撤销
                drawView.undo();
                break;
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
                showPastePhotoDialog();
                break;
            case R.id.iv_paste_text:
                openTextMode(false);
                break;
            case R.id.iv_text_cancel:
                exitTextMode(false);
                break;
            case R.id.iv_text_confirm:
                exitTextMode(true);
                break;
            case R.id.iv_vip:
                if (DeviceUtils.isPaperDevice()) {
                    ActivityUtils.startActivity(this, PaperVIPActivity.class);
                    break;
                }
                ActivityUtils.startActivity(this, VIPActivity.class);
                break;
            case R.id.layout_restore_canvas:
                restoreCanvasPosition();
                break;
            default:
                break;
        }
    }

    /**
     * 恢复绘制模式
     */
    public void restorePaintMode() {
        // Returns to the mode remembered by setLastMode. Mode 2 calls enterAreaSelectMode after
        // the mode is already 2, so no toast repeats; any mode other than 0, 1, 2 and 4 falls back
        // to mode 0.
        int drawMode = drawView.getLastMode();
        drawView.setPaintMode(drawMode);

        if (drawMode == 0) {
            switchToPaint();
        } else if (drawMode == 4) {
            switchToFillHeader();
        } else if (drawMode == 2) {
            enterAreaSelectMode();
        } else if (drawMode == 1) {
            hideSeekBars();
            resetDrawMode();
            switchToEraseHeader();
        } else {
            drawView.setPaintMode(0);
            switchToPaint();
        }
    }

    @Override
    public void addHeadOp(HeadOpInfo headOpInfo) {
        int type = headOpInfo.getType();
        if (type == 1) {
            //撤销
            if (drawView.getPaintMode() == 6) {
                if (stickerView.getBank() != null && stickerView.getBank().size() > 0) {
                    stickerView.b();
                } else {
                    drawView.undo();
                }
            } else {
                drawView.undo();
            }
        } else if (type == 2) {
            //重做
            drawView.redo();
        } else if (type == 3) {
            saveImage();
        } else if (type == 4) {
            shareWork();
        } else if (type == 26) {
            psdExporter.onEntryClick();
        } else if (type == 17) {
            switchToPaint();
        } else if (type == 5) {
            showShapeSettings();
        } else if (type == 8) {
            showFillColor();
        } else if (type == 7) {
            showBackgroundDialog();
        } else if (type == 16) {
            openTextMode(true);
        } else if (type == 6) {
            showEraseSettings();
        } else if (type == 12) {
            showClearCanvasDialog();
        } else if (type == 9) {
            showPastePhotoDialog();
        } else if (type == 10) {
            //新建画板
            showCreateCanvasDialog();
        } else if (type == 11) {
            //双指操作画布
            showDoubleFingerTip();
        } else if (type == 19) {
            DrawView.moveCanvasEnabled = !DrawView.moveCanvasEnabled;
            if (DrawView.moveCanvasEnabled) {
                //支持画板移动
                drawView.setLastMode(drawView.getPaintMode());
                drawView.setPaintMode(7);
                ViewUtils.showToast(R.string.canvas_move_mode);
                if (moreDialog != null) {
                    moreDialog.refreshItems();
                }
                switchToMoveHeader();
            } else {
                if (moreDialog != null) {
                    moreDialog.refreshItems();
                }
                restorePaintMode();
            }
        } else if (type == 13) {
            //区域选择
            enterAreaSelectMode();
        } else if (type == 14) {
            //我的作品
            openMyWork();
        } else if (type == 15) {
            //设置
            Class<PaintSettingsActivity> settingsClass = PaintSettingsActivity.class;
            Class<?> toClass = DeviceUtils.isPaperDevice() ? PaperPaintSettingsActivity.class : settingsClass;
            Intent intent = new Intent(this, toClass);
            intent.putExtra("is_huawei_market", CommonUtils.isHuaweiMarket());
            ActivityUtils.startActivity(this, intent);
        } else if (type == 18) {
            //更多操作
            Log.i(TAG, "点击了更多");
            if (moreDialog == null) {
                moreDialog = new AppMoreDialog(this);
            }
            if (moreDialog.isShowing()) {
                moreDialog.dismiss();
            }
            moreDialog.show();
        } else if (type == 20) {
            //草稿箱
            openDraft();
        } else if (type == 21) {
            showColorPicker();
        } else if (type == 22) {
            showPenSizeDialog();
        } else if (type == 23) {
            handleReservedHeadOp();
        }
    }

    /**
     * Shrinks all three canvas views by the step only while both resulting scales stay above 0.1,
     * e.g. 1.0 becomes 0.8; then the reset button visibility is updated.
     */
    public void zoomOut(float multiple) {
        float scaleX = drawView.getScaleX();
        float scaleY = drawView.getScaleY();

        if (scaleX - multiple > 0.1f && scaleY - multiple > 0.1f) {
            drawView.setScaleX(scaleX - multiple);
            drawView.setScaleY(scaleY - multiple);

            stickerView.setScaleX(scaleX - multiple);
            stickerView.setScaleY(scaleY - multiple);

            textStickerView.setScaleX(scaleX - multiple);
            textStickerView.setScaleY(scaleY - multiple);
        }
        updateCanvasResetVisibility();
    }

    /**
     * Grows all three views together while both resulting scales stay below 5, e.g. 1.0 becomes
     * 1.2, and updates the reset button.
     */
    public void zoomIn(float multiple) {
        float scaleX = drawView.getScaleX();
        float scaleY = drawView.getScaleY();
        if (scaleX + multiple < 5 && scaleY + multiple < 5) {
            drawView.setScaleX(scaleX + multiple);
            drawView.setScaleY(scaleY + multiple);

            stickerView.setScaleX(scaleX + multiple);
            stickerView.setScaleY(scaleY + multiple);

            textStickerView.setScaleX(scaleX + multiple);
            textStickerView.setScaleY(scaleY + multiple);
        }
        updateCanvasResetVisibility();
    }

    @Override
    public void init() {
        initState();
        initView();
        initListener();
        setupPsdExporter();
        scrollView.post(this::handleInitialIntent);
        Log.i(TAG, "after setContentView");
        checkVipPayment();
    }

    /**
     * With no stickers it returns without calling the listener. Otherwise the current and last
     * items are updated and the view redrawn, and the bitmaps are collected 500 ms later on the
     * main handler.
     */
    public void requestStickerBitmaps(OnGetStickerBitmapFinishListener listener) {
        if (stickerView.getBank() == null || stickerView.getBank().size() == 0) {
            return;
        }
        //取消当前选中贴纸的编辑状态
        StickerItem stickerItem = stickerView.getCurrentItem();
        StickerItem lastTag = stickerView.getLastItem();
        if (stickerItem != null && stickerItem.j) {
            stickerItem.j = false;
        }
        if (lastTag != null && lastTag.j) {
            lastTag.j = false;
        }
        stickerView.invalidate();
        uiHandler.postDelayed(() -> deliverStickerBitmaps(listener), 500L);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PsdExportCoordinator coordinator = psdExporter;
        if (coordinator != null && coordinator.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (requestCode == 1028) {
            if (resultCode == RESULT_OK) {
                saveImage();
            }
            return;
        }
        if (RESULT_OK == resultCode) {
            if (requestCode == 1 || requestCode == REQUEST_CAMERA) {
                try {
                    if (requestCode == REQUEST_CAMERA) {
                        enterPastePhotoMode(null);
                    }
                    if (!startCropActivity(Uri.fromFile(new File(cameraImagePath)), requestCode == 1)) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(cameraImagePath, options);
                        int width = options.outWidth;
                        int height = options.outHeight;
                        options.inSampleSize = Math.max(Math.max((width + maxSampleWidth - 1) / maxSampleWidth, (height + maxSampleHeight - 1) / maxSampleHeight), 1);
                        options.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeFile(cameraImagePath, options);
                        if (bitmap != null) {
                            drawView.setImageBitmap(bitmap);
                            if (cameraImagePath != null) {
                                new File(cameraImagePath).delete();
                            }
                        }
                    }
                } catch (Exception e) {
                    ViewUtils.showToast(R.string.save_file_error);
                    e.printStackTrace();
                }
            } else if (requestCode == 2 || requestCode == 1002) {
                try {
                    Uri uri = data.getData();
                    if (requestCode == 1002) {
                        enterPastePhotoMode(null);
                    }
                    if (uri != null && !startCropActivity(uri, requestCode == 2)) {
                        InputStream stream = getContentResolver().openInputStream(uri);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(stream, null, options);
                        stream.close();

                        int imageWidth = options.outWidth;
                        int imageHeight = options.outHeight;
                        Log.i(TAG, "imageWidth:" + imageWidth);
                        Log.i(TAG, "imageHeight:" + imageHeight);
                        int widthSample = (imageWidth + maxSampleWidth - 1) / maxSampleWidth;
                        int heightSample = (imageHeight + maxSampleHeight - 1) / maxSampleHeight;
                        options.inSampleSize = Math.max(Math.max(widthSample, heightSample), 1);
                        options.inSampleSize = Math.max(widthSample, heightSample);
                        options.inJustDecodeBounds = false;
                        InputStream stream2 = getContentResolver().openInputStream(uri);
                        Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, options);
                        stream2.close();
                        drawView.setImageBitmap(bitmap);
                    }
                } catch (Exception e) {
                    ViewUtils.showToast(R.string.sel_photo_error);
                    e.printStackTrace();
                }
            } else if (requestCode == 3) {
                if (data != null) {
                    Bitmap photo = data.getExtras().getParcelable("data");
                    drawView.setImageBitmap(photo);
                }
            } else if (requestCode == REQUEST_CROP || requestCode == 8) {
                // The path is copied to a local because a new crop could replace cropOutputPath
                // before the decode finishes; the same local is deleted afterwards.
                String currentCropPath = cropOutputPath;
                boolean pastePhotoCrop = requestCode == 8;
                decodePhoto(currentCropPath, bitmap -> applyCroppedImage(pastePhotoCrop, currentCropPath, bitmap));
            } else if (requestCode == 1016) {
                // Text style values from the text input screen are stored on drawView before the
                // text enters the text sticker view.
                int textSize = data.getIntExtra("paint_text_size", 0);
                String extraText = data.getStringExtra("paint_text");
                int textColor = data.getIntExtra("paint_text_color", 0);
                int textColorProgress = data.getIntExtra("paint_text_color_progress", 0);
                int fontType = data.getIntExtra("font_type", 1);
                int fontStyle = data.getIntExtra("font_style", 1);
                int fontDecoratorType = data.getIntExtra("font_decorator_effect", 1);
                String fontName = data.getStringExtra("font_name");
                String fontPath = data.getStringExtra("font_path");

                textGradientEnabled = data.getBooleanExtra("paint_text_gradient_enabled", false);
                textGradientInfo = (CustomGradientInfo) data.getSerializableExtra("paint_text_gradient_info");

                drawView.setPaintTextSize(textSize);
                drawView.setPaintTextColor(textColor);
                drawView.setPaintTextColorProgress(textColorProgress);
                enterTextMode(extraText, textColor, fontType, fontStyle, fontName, fontPath, fontDecoratorType);
            }
        } else if (requestCode == 8 && (stickerView.getBank() == null || stickerView.getBank().size() == 0)) {
            //取消裁剪
            exitPastePhotoMode(false);
        }
    }

    @Override
    protected void onDestroy() {
        restoreRequestId++;
        Handler handler = this.uiHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (uploadDisposable != null && !uploadDisposable.isDisposed()) {
            uploadDisposable.dispose();
        }
        if (restoreDisposable != null && !restoreDisposable.isDisposed()) {
            restoreDisposable.dispose();
        }
        RestoreRequest request = restoreRequestRef.getAndSet(null);
        if (request != null) {
            request.releaseResult();
        }
        if (decodeDisposable != null && !decodeDisposable.isDisposed()) {
            decodeDisposable.dispose();
        }
        PsdExportCoordinator coordinator = psdExporter;
        if (coordinator != null) {
            coordinator.release();
        }
        clearLayerOperation();
        AppCompatDialog dialog = photoLevelDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        AppCompatDialog layerDialog = viewLayerDialog;
        if (layerDialog != null) {
            layerDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        setIntent(intent);
        int operationType = intent.getIntExtra("opration_type", -1);
        if (operationType == 1) {
            String backgroundPath = intent.getStringExtra("background_path");
            if (!TextUtils.isEmpty(backgroundPath) && new File(backgroundPath).exists()) {
                drawView.setImageBitmap(BitmapFactory.decodeFile(backgroundPath));
            }
        } else if (operationType == 2) {
            Log.i(TAG, "编辑已保存的作品");
            String editPath = intent.getStringExtra("edit_photo_path");
            if (!TextUtils.isEmpty(editPath)) {
                restoreWork(editPath, true);
            }
        } else if (operationType == 3) {
            Log.i(TAG, "恢复草稿");
            restoreWork(intent.getStringExtra("restore_obj_path"), false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (accountDisposable != null && !accountDisposable.isDisposed()) {
            accountDisposable.dispose();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @androidx.annotation.NonNull List<String> perms) {
        Log.i(TAG, "部分权限被拒绝了");
        new AlertDialog.Builder(this).setTitle(R.string.permission_tip)
                .setMessage(R.string.permission_agree_tip)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.go_settings, (dialog, which) -> openAppSettings(dialog, which))
                .show();
    }

    @Override
    public void onPermissionsGranted(int requestCode, @androidx.annotation.NonNull List<String> perms) {
        if (requestCode == 1010 && perms.size() == BaseConfigs.CAMERA_PERMISSIONS.length) {
            launchCamera();
        } else if (requestCode == 1011 && perms.size() == BaseConfigs.CAMERA_PERMISSIONS.length) {
            launchCameraSafely();
        } else if (requestCode == 1012 && perms.size() == getStoragePermissions().length) {
            saveImage();
        } else if (requestCode == 1013 && perms.size() == getStoragePermissions().length) {
            openMyWork();
        } else if (requestCode == 1014 && perms.size() == getStoragePermissions().length) {
            shareWork();
        } else if (requestCode == 1016 && perms.size() == getStoragePermissions().length) {
            openGalleryForPermission();
        } else if (requestCode == 1017 && perms.size() == getStoragePermissions().length) {
            openGalleryForStorage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @androidx.annotation.NonNull String[] permissions,
            @androidx.annotation.NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 将请求结果传递EasyPermission库处理
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshVipBadge();
        checkVipStatus();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChaned->hasFocus:" + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            return;
        }
        Log.i(TAG, "onWindowFocusChanged->targetDrawHeight:" + (rootLayout.getHeight() - mainHeadLayout.getHeight()));
        if (needsCanvasSetup) {
            viewWidth = scrollView.getWidth();
            viewHeight = scrollView.getHeight();
            canvasWidth = viewWidth;
            canvasHeight = viewHeight;
            Log.i(TAG, "onWindowFocusChanged->drawWidth:" + canvasWidth);
            Log.i(TAG, "onWindowFocusChanged->drawHeight:" + canvasHeight);
            if (canvasWidth > 0 && canvasHeight > 0) {
                maxSampleWidth = canvasWidth;
                maxSampleHeight = canvasHeight;
                RelativeLayout.LayoutParams drawLP = (RelativeLayout.LayoutParams) drawView.getLayoutParams();
                drawLP.width = canvasWidth;
                drawLP.height = canvasHeight;
                drawView.setLayoutParams(drawLP);
                drawView.post(new Runnable() {
                    @Override
                    public void run() {
                        canvasOffsetX = drawView.getX();
                        canvasOffsetY = drawView.getY();
                        drawView.onCanvasLayoutReady();
                    }
                });
                RelativeLayout.LayoutParams stickerViewLP = (RelativeLayout.LayoutParams) stickerView.getLayoutParams();
                stickerViewLP.width = canvasWidth;
                stickerViewLP.height = canvasHeight;
                stickerView.setLayoutParams(stickerViewLP);
                RelativeLayout.LayoutParams textStickerViewLP = (RelativeLayout.LayoutParams) textStickerView.getLayoutParams();
                textStickerViewLP.width = canvasWidth;
                textStickerViewLP.height = canvasHeight;
                textStickerView.setLayoutParams(textStickerViewLP);
                needsCanvasSetup = false;
            }
        }
    }

    /**
     * The help box is hidden and the view redrawn before capture; the bitmap is taken 500 ms later
     * so the redraw without the box has happened.
     */
    public void requestTextBitmap(OnGetTextFinishListener listener) {
        textStickerView.setShowHelpBox(false);
        textStickerView.invalidate();
        uiHandler.postDelayed(() -> deliverTextBitmap(listener), 500L);
    }

    /**
     * The listener is attached on every show. Gallery needs storage permission (code 1016) up to
     * API 28 and opens with code 2; camera asks for code 1010 and uses launchCamera; custom and
     * gradient backgrounds need network.
     */
    public void showBackgroundDialog() {
        if (backgroundDialog == null) {
            backgroundDialog = new BackgroundSelectDialog(this);
        }
        backgroundDialog.setOnSelectListener(new BackgroundSelectDialog.OnSelectListener() {
            @Override
            public void onSelectGallery() {
                //从图库选择
                if (Build.VERSION.SDK_INT <= 28 && !EasyPermissions.hasPermissions(PaperPaintMainActivity2.this, getStoragePermissions())) {
                    EasyPermissions.requestPermissions(PaperPaintMainActivity2.this, getString(R.string.permission_agree_tip), 1016, getStoragePermissions());
                    return;
                }
                openGalleryForPermission();
            }

            @Override
            public void onSelectColor() {
                if (backgroundColorDialog == null) {
                    backgroundColorDialog = new AppColorSelectDialog(PaperPaintMainActivity2.this, new AppColorSelectDialog.OnColorSelectListener() {
                        @Override
                        public void onColorSelected(int s1, int s2, int s3, int s4, int s5, int s6) {
                            // The last of the six values is drawn as a solid background, and all
                            // six are kept for the next opening.
                            backgroundColorInfo = new ColorSelectInfo(s1, s2, s3, s4, s5, s6);
                            getDrawView().setImageDrawable(new ColorDrawable(s6));
                        }
                    });
                }
                backgroundColorDialog.setDialogTitle(getString(R.string.solid_color_backgroud));
                backgroundColorDialog.setColorInfo(backgroundColorInfo);
                backgroundColorDialog.setBottomMargin(PaintAppUtils.isHorizontalLayout(x.app()) ? 0 : PixeUtils.dp2px(x.app(), 42.0F));
                if (!PaintAppUtils.isHorizontalLayout(x.app())) {
                    backgroundColorDialog.setBottomMargin(getBottomBarsHeight());
                }
                backgroundColorDialog.show();
            }

            /**
             * 拍照
             */
            @Override
            public void onSelectCamera() {
                try {
                    if (!EasyPermissions.hasPermissions(PaperPaintMainActivity2.this, BaseConfigs.CAMERA_PERMISSIONS)) {
                        EasyPermissions.requestPermissions(PaperPaintMainActivity2.this, getString(R.string.permission_agree_tip), 1010, BaseConfigs.CAMERA_PERMISSIONS);
                        return;
                    }
                    launchCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * 自定义背景图片
             */
            @Override
            public void onSelectCustom() {
                if (!NetWorkUtils.checkNetworkWithToast(PaperPaintMainActivity2.this)) {
                    return;
                }
                if (selfBackgroundDialog == null) {
                    selfBackgroundDialog = new SelfBackgroundDialog(PaperPaintMainActivity2.this);
                }
                selfBackgroundDialog.show();
            }

            @Override
            public void onSelectGradient() {
                if (!NetWorkUtils.checkNetworkWithToast(PaperPaintMainActivity2.this)) {
                    return;
                }
                if (gradientBackgroundDialog == null) {
                    gradientBackgroundDialog = new GradientBackgroundDialog(PaperPaintMainActivity2.this);
                }
                gradientBackgroundDialog.show();
            }

            @Override
            public void onSelectExtra() {
            }
        });
        backgroundDialog.show();
    }

    /**
     * Empty fields keep the visible view size. Typed values must be integers in 100..4096, and
     * anything else shows the range toast and returns false. On success creationTime is renewed,
     * the cross-platform canvas info is cleared and applyCanvasSize clears and recentres the
     * canvas.
     */
    public void showCreateCanvasDialog() {
        if (createCanvasDialog == null) {
            createCanvasDialog = new CreateNewCanvasDialog(this);
        }
        createCanvasDialog.setOnConfirmListener(new CreateNewCanvasDialog.OnConfirmListener() {
            @Override
            public boolean onConfirm() {
                //获取输入的宽度和高度
                EditText etWidthView = createCanvasDialog.findViewById(R.id.et_width);
                EditText etHeightView = createCanvasDialog.findViewById(R.id.et_height);
                String widthStr = etWidthView.getText().toString().trim();
                String heightStr = etHeightView.getText().toString().trim();
                int width = viewWidth;
                if (!TextUtils.isEmpty(widthStr)) {
                    try {
                        width = Integer.parseInt(widthStr);
                        if (width < 100 || width > 4096) {
                            ViewUtils.showToastText(getString(R.string.canvas_range, "4096x4096"));
                            return false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ViewUtils.showToastText(getString(R.string.canvas_range, "4096x4096"));
                        return false;
                    }
                }
                int height = viewHeight;
                if (!TextUtils.isEmpty(heightStr)) {
                    try {
                        height = Integer.parseInt(heightStr);
                        if (height < 100 || height > 4096) {
                            ViewUtils.showToastText(getString(R.string.canvas_range, "4096x4096"));
                            return false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ViewUtils.showToastText(getString(R.string.canvas_range, "4096x4096"));
                        return false;
                    }
                }

                creationTime = System.currentTimeMillis();
                canvasWidth = width;
                canvasHeight = height;
                drawView.setCrossPlatformCanvasInfo(null);
                Log.i(TAG, "showCreateNewCanvasDialog->drawWidth:" + canvasWidth);
                Log.i(TAG, "showCreateNewCanvasDialog->drawHeight:" + canvasHeight);

                applyCanvasSize();
                return true;
            }
        });
        createCanvasDialog.show();
    }

    /**
     * The eraser settings dialog is built once and reused.
     */
    public void showEraseSettings() {
        if (eraseSettingDialog == null) {
            eraseSettingDialog = new EraseSettingDialog(this);
        }
        eraseSettingDialog.show();
    }

    /**
     * VIP users always get the picker. Others get it while the stored use count is below the
     * online free count, or when the VIP limit is off; e.g. with a free count of 3, uses 0, 1 and
     * 2 open the picker and the next shows the unlock tip.
     */
    public void showFillColor() {
        if (BaseAppUtils.isVip()) {
            showFillColorPicker();
        } else {
            if (SharedPreferenceService.getFillColorCount() < OnlineParamManager.INSTANCE.getFreeFillColorCount() || (!PaintAppUtils.isVipLimitEnabled())) {
                showFillColorPicker();
            } else {
                showFillColorVipTip();
            }
        }
    }

    private void handleReservedHeadOp() {
    }

    private static void ignoreStickerList(List<PastePhotoSaveInfo> photos) {
    }

    /**
     * Non-professional gate, used for adding and copying layers.
     */
    private void requireLayerVip(Runnable action) {
        checkLayerVip(action, false);
    }

    /**
     * Request code 2 sends the picked image to a background crop, while 1002 in the next method
     * sends it to paste-photo mode.
     */
    private void openGalleryForPermission() {
        pickPhoto(2);
    }

    private void openGalleryForStorage() {
        pickPhoto(1002);
    }

    /**
     * Returns -1 for a null list or layer; otherwise list indexOf, which compares with equals.
     */
    private int indexOfLayer(List<LayerInfo> layers, LayerInfo layer) {
        return layers != null && layer != null ? layers.indexOf(layer) : -1;
    }

    /**
     * Both checks are needed: clearLayerOperation clears the pending flag and bumps the id, so
     * late results are rejected either way.
     */
    private boolean isCurrentRequest(int opId) {
        return layerOpPending && opId == layerOpRequestId;
    }

    /**
     * Runs on the io thread so allocating a full-size layer bitmap does not block the UI; an
     * allocation failure goes to the error handler.
     */
    private static Bitmap createBlankBitmap(int width, int height) throws Exception {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    private void copyLayerConfirmed(LayerInfo layerInfo) {
        copyLayerWithName(layerInfo);
    }

    /**
     * Layer op that also dismisses the layer panel; used by merge.
     */
    private int beginLayerOpQuiet() {
        return beginLayerOp(false);
    }

    /**
     * Posted from init so the launch intent is handled like later ones once the scroll view is
     * laid out.
     */
    private void handleInitialIntent() {
        onNewIntent(getIntent());
    }

    private void zoomInClick(View view) {
        zoomIn(0.2f);
    }

    private void zoomOutClick(View view) {
        zoomOut(0.2f);
    }

    /**
     * 关闭画布移动模式
     */
    public void resetDrawMode() {
        // The flag is static on DrawView, so clearing it affects every DrawView instance.
        DrawView.moveCanvasEnabled = false;
    }

    public DrawView getDrawView() {
        return drawView;
    }

    public ZoomControls getZoomControls() {
        return zoomControls;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_paper_paint_main_activity_2;
    }

    @Override
    public void onItemClick(View view, int position, HeadOpInfo info) {
        addHeadOp(info);
    }

    @Override
    public void onItemLongClick(View view, int position, HeadOpInfo info) {
    }

    public void openTextMode(boolean defaultCenter) {
        openTextInput(defaultCenter);
    }

    @Override
    public void onPayCheckFinished() {
        SharedPreferenceService.setPayPending(false);
    }

    @Override
    public void onCanvasStateChanged() {
    }

    /**
     * Reports the logical canvas size, not the view size.
     */
    @Override
    public int getDrawHeight() {
        return canvasHeight;
    }

    @Override
    public int getDrawWidth() {
        return canvasWidth;
    }

    /**
     * Returns the timestamp that will name the next save, not a file modification time.
     */
    @Override
    public long getLastModified() {
        return creationTime;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(@androidx.annotation.NonNull String perm) {
        return false;
    }

    /**
     * One restore attempt. resultRef holds a read result from publishing in readRestoreResult
     * until applyRestoredResult takes it or releaseResult frees it.
     */
    private static final class RestoreRequest {
        final AtomicReference<WorkFileRestoreReader.Result> resultRef = new AtomicReference<>();
        final int requestId;

        RestoreRequest(int requestId) {
            this.requestId = requestId;
        }

        /**
         * getAndSet hands the result to one caller at most, so a result is never released twice or
         * released after it was taken for applying.
         */
        void releaseResult() {
            WorkFileRestoreReader.Result result = resultRef.getAndSet(null);
            if (result != null) {
                result.release();
            }
        }
    }

    /**
     * Main-thread callback for decodePhoto, called only with a non-null bitmap of the current
     * decode.
     */
    private interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }
}
