/*
 * Hosts the paper drawing screen: a stylus drawing surface (drawSurface) plus two sticker
 * overlays, a head toolbar, and a set of dialogs for pen, colour, eraser, background, clearing,
 * new canvas and exit. Toolbar items and buttons funnel into a small set of actions, and every
 * dialog parks the surface in action mode 0 while shown, then restores the mode it found. Saving
 * and sharing both go through saveWork, which picks a folder and format and calls
 * exportPaperImage. That method captures the surface on the main thread, scales and writes it on
 * an io thread, and finishes on the main thread with a toast or a share chooser. Storage and
 * camera permissions are requested through EasyPermissions and the blocked action is replayed by
 * request code once granted. Canvas size (drawWidth, drawHeight), the scroll view's original size,
 * offsetX/offsetY and lastEditTime are state shared across these paths, and lastEditTime also
 * names the saved file and the draft deleted after a save.
 */
package cn.vellelor.edu.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ZoomControls;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.HeadOpAdapter;
import cn.vellelor.edu.paint.bean.HeadOpInfo;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.paint.engine.export.CanvasExportHelper;
import cn.vellelor.edu.paint.listener.OnDialogStateListener;
import cn.vellelor.edu.paint.main.PsdExportCoordinator;
import cn.vellelor.edu.paint.ui.DrawScrollView;
import cn.vellelor.edu.paint.utils.CommonUtils;
import cn.vellelor.edu.paint.utils.ImageExportWriter;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.paint.view.ClearCanvasDialog;
import cn.vellelor.edu.paint.view.CreateNewCanvasDialog;
import cn.vellelor.edu.paint.view.ExitAppTipDialog;
import cn.vellelor.edu.paint.view.PaperBackgroundSelectDialog;
import cn.vellelor.edu.paint.view.PaperEraseSettingDialog;
import cn.vellelor.edu.paint.view.PaperPaintSettingDialog;
import cn.vellelor.edu.paint.view.PaperSelfBackgroundDialog;
import cn.vellelor.edu.paint.view.PaperVipTipDialog;
import cn.vellelor.edu.ui.dialog.PaperColorSelectDialog;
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
import cn.welrara.baselib.utils.ViewUtils;

import com.huawei.stylus.penengine.eink.listener.IHwEinkListener;
import com.huawei.stylus.penengine.view.HwEinkSurfaceView;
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
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks and the head-toolbar item listener, so permission
 * results and toolbar taps both arrive on this activity.
 */
@SuppressLint("SimpleDateFormat")
public class PaperPaintMainActivity extends PaintBaseActivity implements EasyPermissions.PermissionCallbacks, OnRecyclerItemClickListener<HeadOpInfo> {
    private static final String TAG = "PaperPaintMainActivity";

    // 权限请求码
    public static final int REQUEST_CAMERA_PERMISSION = 1010;
    /**
     * The two camera codes are matched in onPermissionsGranted and lead to launchCamera and
     * launchCameraSafely, which start the camera with result codes 1 and 1001 respectively.
     */
    public static final int REQUEST_CAMERA_ONLY_PERMISSION = 1011;

    /**
     * Each storage code is matched in onPermissionsGranted and replays one action: a plain save,
     * opening the work list, sharing, or one of the two gallery pickers. Where this class requests
     * them, it does so only on API 28 (P) and below.
     */
    public static final int REQUEST_STORAGE_PERMISSION = 1012;
    public static final int REQUEST_MY_WORK_PERMISSION = 1013;
    public static final int REQUEST_SHARE_PERMISSION = 1014;
    public static final int REQUEST_ALBUM_PERMISSION = 1016;
    public static final int REQUEST_GALLERY_PERMISSION = 1017;

    /**
     * Set to a fresh random .jpg path on every camera launch and handed to the camera app as its
     * output target; being static, it is reachable from outside this instance.
     */
    public static String cameraPhotoPath;


    // 以下是界面元素定义
    @ViewInject(R.id.ad_layout)
    private FrameLayout adLayout;

    //原始宽高
    private int scrollViewHeight;
    /**
     * Original size of the scroll view, captured once on the first measured focus pass; the
     * new-canvas dialog falls back to it for empty fields and applyCanvasSize centres the canvas
     * inside it.
     */
    private int scrollViewWidth;

    /**
     * Stays true until onWindowFocusChanged sees a non-zero scroll view size; after that the
     * initial sizing block never runs again, so later focus gains leave a resized canvas alone.
     */
    public boolean layoutPending = true;// 标记是否正在测量
    /**
     * Top-left of the canvas inside the scroll view: applyCanvasSize sets it to the centring
     * offset, and the first focus pass reads it back from the laid-out surface.
     */
    private float offsetX = 0f;
    private float offsetY = 0f;

    /**
     * Holds the VIP refresh started by syncVipStatus in onResume; onPause disposes it so the
     * refresh does not outlive the visible screen.
     */
    private Disposable accountDisposable;

    /**
     * Holds the order upload started by uploadVipPaymentInfo; disposed only in onDestroy.
     */
    private Disposable uploadDisposable;

    /**
     * Non-null and not yet disposed while an export is running; exportPaperImage returns early in
     * that state, so a second save or share tap during an export is dropped without a message.
     */
    private Disposable saveDisposable;

    /**
     * Starts at 1, the mode initDrawView and switchToPaint use, so a dialog that closes before any
     * onShow has run restores drawing rather than the locked mode 0.
     */
    private int savedActionMode = 1;

    /**
     * Mode saved in onPause and restored in onResume. It is separate from savedActionMode, so a
     * pause while a dialog is open does not overwrite the mode that dialog will restore on close.
     */
    private int pausedActionMode = 1;

    /**
     * Each dialog below is created on first use and then reused. Most get their state listener
     * attached again on every show, but vipTipDialog and backgroundColorDialog are configured only
     * when first built.
     */
    private ExitAppTipDialog exitTipDialog;

    private ClearCanvasDialog clearCanvasDialog;

    private PaperVipTipDialog vipTipDialog;

    private CreateNewCanvasDialog createCanvasDialog;

    private PaperColorSelectDialog colorSelectDialog;

    private PaperColorSelectDialog backgroundColorDialog;

    private PaperBackgroundSelectDialog backgroundSelectDialog;

    private PaperEraseSettingDialog eraseSettingDialog;

    private PaperPaintSettingDialog paintSettingDialog;

    private PaperSelfBackgroundDialog selfBackgroundDialog;

    /**
     * Bound to the main looper; onDestroy removes any callbacks and messages still queued on it.
     */
    private Handler handler;
    /**
     * stickerView and textStickerView are resized to the canvas size and moved to the same offsets
     * as the surface in applyCanvasSize and in the first focus pass, so the overlays stay aligned
     * with the drawing.
     */
    @ViewInject(R.id.stickerview)
    private StickerView stickerView;
    @ViewInject(R.id.textstickerview)
    private TextStickerView textStickerView;
    @ViewInject(R.id.iv_paste_photo)
    private ImageView pastePhotoButton;
    @ViewInject(R.id.iv_background)
    private ImageView backgroundButton;

    // 图形贴纸
    @ViewInject(R.id.iv_cancel)
    private ImageView cancelButton;
    @ViewInject(R.id.iv_confirm)
    private ImageView confirmButton;

    // 贴纸文字
    @ViewInject(R.id.iv_paste_text)
    private ImageView pasteTextButton;
    @ViewInject(R.id.iv_text_background)
    private ImageView textBackgroundButton;
    @ViewInject(R.id.iv_text_cancel)
    private ImageView textCancelButton;
    @ViewInject(R.id.iv_text_confirm)
    private ImageView textConfirmButton;


    /**
     * zoomSeekBar, rotateSeekBar and zoomControls are hidden together by hideAdjustBars on every
     * tool switch and canvas resize.
     */
    @ViewInject(R.id.zoom_seekbar)
    private SeekBar zoomSeekBar;

    @ViewInject(R.id.roat_seekbar)
    private SeekBar rotateSeekBar;

    /**
     * Its measured size is the default canvas size; initDrawView reads it from a posted runnable
     * and onWindowFocusChanged reads it once focus arrives.
     */
    @ViewInject(R.id.scrollview)
    private DrawScrollView drawScrollView;

    @ViewInject(R.id.zoom_control)
    private ZoomControls zoomControls;

    // 底部操作栏
    @ViewInject(R.id.iv_main_undo)
    private ImageView undoButton;

    @ViewInject(R.id.iv_main_redo)
    private ImageView redoButton;

    @ViewInject(R.id.iv_main_clear_canvas)
    private ImageView clearCanvasButton;

    @ViewInject(R.id.iv_main_text)
    private ImageView textButton;

    @ViewInject(R.id.iv_main_save)
    private ImageView saveButton;

    @ViewInject(R.id.iv_main_more)
    private ImageView moreButton;

    // 顶部工具栏
    @ViewInject(R.id.iv_head_main_paint)
    private ImageView headPaintButton;

    @ViewInject(R.id.iv_head_main_color)
    private ImageView headColorButton;

    @ViewInject(R.id.iv_head_main_erase)
    private ImageView headEraseButton;

    @ViewInject(R.id.iv_head_main_shape)
    private ImageView headShapeButton;

    @ViewInject(R.id.iv_head_main_sticker)
    private ImageView headStickerButton;

    @ViewInject(R.id.iv_head_main_background)
    private ImageView headBackgroundButton;

    @ViewInject(R.id.layout_main_head)
    private LinearLayout headLayout;

    @ViewInject(R.id.layout_main_bottom)
    private LinearLayout bottomLayout;

    @ViewInject(R.id.iv_main_head_paint)
    private ImageView mainHeadPaintButton;

    @ViewInject(R.id.layout_restore_canvas)
    private LinearLayout restoreCanvasLayout;

    @ViewInject(R.id.layout_root)
    private RelativeLayout rootLayout;

    /**
     * Stylus drawing surface that holds the strokes, undo and redo history, pen and eraser
     * settings and the background; every tool, dialog and export in this class acts on it, and its
     * action mode is the lock the dialogs toggle.
     */
    @ViewInject(R.id.view_draw_container)
    private HwEinkSurfaceView drawSurface;

    @ViewInject(R.id.iv_head_main_new_canvas)
    private ImageView newCanvasButton;


    @ViewInject(R.id.iv_head_main_share)
    private ImageView shareButton;

    @ViewInject(R.id.iv_head_main_area_select)
    private ImageView areaSelectButton;

    @ViewInject(R.id.iv_head_main_my_work)
    private ImageView myWorkButton;

    @ViewInject(R.id.iv_head_main_settings)
    private ImageView settingsButton;

    @ViewInject(R.id.iv_main_head_back)
    private ImageView headBackButton;

    //本地保存的文件对象
    private File savedFile;

    /**
     * Order matters: initHandler zeroes drawWidth/drawHeight and stamps lastEditTime before
     * setupHeadOperations posts initDrawView, which then falls back to the scroll view size. The
     * PSD coordinator is built before any tap can reach showPsdExport or onHeadOpClick type 26,
     * and the pending-payment check runs last.
     */
    @SuppressLint("HandlerLeak")
    @Override
    public void init() {
        initHandler();
        setupHeadOperations();
        initListeners();
        initPsdExporter();
        checkVipPayResult();

    }

    private PsdExportCoordinator psdExporter;

    /**
     * Binds the head toolbar with this activity as the item listener, so taps reach onItemClick
     * and then onHeadOpClick. initDrawView is posted to the scroll view so that it reads the
     * view's size on a later main-thread turn rather than during init.
     */
    private void setupHeadOperations() {
        zoomControls.setVisibility(View.INVISIBLE);
        HeadOpAdapter headOpAdapter = new HeadOpAdapter(this , PaintAppUtils.getHeadOps() , this);
        headOpAdapter.bindView();
        drawScrollView.post(() -> initDrawView());

        // A GONE bottom bar adds nothing in getAdAndBottomHeight, which checks visibility instead
        // of trusting getHeight.
        bottomLayout.setVisibility(View.GONE);
    }

    /**
     * Fills drawWidth/drawHeight only while they are zero or less, so a size already set by
     * onWindowFocusChanged or by the new-canvas dialog is kept. It then sizes the surface, wipes
     * it to white, sets the starting tool values and ends in mode 1, the mode switchToPaint uses.
     */
    private void initDrawView() {
        // 调整画笔绘制区域
        if(drawWidth<=0){
            drawWidth = drawScrollView.getWidth();
        }
        if(drawHeight<=0){
            drawHeight = drawScrollView.getHeight();
        }
        RelativeLayout.LayoutParams drawLayoutParams = (RelativeLayout.LayoutParams) drawSurface
                .getLayoutParams();
        drawLayoutParams.width = drawWidth;
        drawLayoutParams.height = drawHeight;
        drawSurface.setLayoutParams(drawLayoutParams);
        drawSurface.clear();
        drawSurface.setBackground(Color.WHITE);
        // Input and eraser tool types start at 2, the same pair onResume applies when the stored
        // draw mode is 3.
        drawSurface.setInputToolType(2);
        drawSurface.setEraserInputToolType(2);
        drawSurface.setEraserType(1);
        drawSurface.setActionMode(1);
    }

    /**
     * The coordinator pulls its image from createExportSnapshot only when it needs one. Its layout
     * key string is chosen from BaseGlobalValue.isHorizontal at the moment init runs, and the
     * flattened-export tip text is passed in as a string resource.
     */
    private void initPsdExporter() {
        moreButton.setVisibility(View.VISIBLE);
        psdExporter = new PsdExportCoordinator(this, new PsdExportCoordinator.SnapshotProvider() {
            @Override
            public CanvasExportHelper.ExportSnapshot createSnapshot() {
                return PaperPaintMainActivity.this.createExportSnapshot();
            }

            @Override
            public String getDocumentName() {
                return null;
            }

            @Override
            public boolean canExport(){
                return false;
            }
        } ,BaseGlobalValue.isHorizontal?"paper_horizontal":"paper",
                R.string.psd_flattened_vip_tip);
    }

    /**
     * Flattens the surface into one full-size ARGB_8888 bitmap, wraps it as a single fully opaque
     * layer over a transparent background drawable, and returns it as an export snapshot. It
     * returns null when the surface has no size yet, or when the capture throws or runs out of
     * memory, so callers must handle null. Memory cost is width × height × 4 bytes: a 1080×1920
     * surface needs 8,294,400 bytes, about 7.9 MB.
     */
    private CanvasExportHelper.ExportSnapshot createExportSnapshot() {
        int width = drawSurface.getWidth();
        int height = drawSurface.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        int originalMode = drawSurface.getActionMode();
        Bitmap snapshot = null;
        try {
            snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The surface is switched to mode 0 for the capture, and the finally block puts back
            // the original mode on every path that enters the try, including failures.
            drawSurface.setActionMode(0);
            drawSurface.getThumbnail(snapshot);
            // A bitmap that comes back recycled is turned into an exception, so it takes the same
            // catch path and yields null instead of a snapshot with no pixels.
            if (snapshot.isRecycled()) {
                throw new IllegalStateException("Unable to capture paper drawing");
            }
            LayerInfo layer = new LayerInfo(false, snapshot, new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>(), -1, true);
            layer.setLayerName(getString(R.string.psd_flattened_layer));
            // Alpha 255 keeps the flattened strokes fully opaque in the exported layer.
            layer.setLayerAlpha(255);
            List<LayerInfo> layers = new ArrayList<>(1);
            layers.add(layer);
            return new CanvasExportHelper.ExportSnapshot(width, height, new ColorDrawable(Color.TRANSPARENT), layers);
        } catch (RuntimeException | OutOfMemoryError e) {
            // Only a bitmap that was created and is not yet recycled is freed here; on success the
            // bitmap stays alive inside the returned layer.
            if (snapshot != null && !snapshot.isRecycled()) {
                snapshot.recycle();
            }
            return null;
        } finally {
            drawSurface.setActionMode(originalMode);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_paper_paint_main;
    }

    /**
     * Besides creating the main-looper handler, it records this class in
     * BaseGlobalValue.mainActivityClass and resets drawWidth/drawHeight to zero, which is what
     * lets initDrawView fall back to the scroll view size. lastEditTime starts at now and becomes
     * the base name of the first saved file.
     */
    private void initHandler() {

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@androidx.annotation.NonNull Message msg) {
                int msgType = msg.what;
            }
        };
        //设置当前Activity，避免发生变化时，不能及时处理
        BaseGlobalValue.mainActivityClass = PaperPaintMainActivity.this.getClass();

        drawWidth = 0;
        drawHeight = 0;
        lastEditTime = System.currentTimeMillis();
    }

    /**
     * Routes every button to onViewClick through setClickListeners. The surface listener only logs
     * its callbacks, so stroke, selection, step and surface events change no state in this class.
     */
    private void initListeners() {
       setClickListeners(cancelButton, confirmButton , pastePhotoButton,backgroundButton);
       setClickListeners(textCancelButton , textConfirmButton);
       setClickListeners(textBackgroundButton , pasteTextButton);
       setClickListeners(undoButton , redoButton);
       setClickListeners(clearCanvasButton , textButton , saveButton , moreButton);
       setClickListeners(mainHeadPaintButton , headBackButton);
       setClickListeners(headPaintButton , headColorButton , headEraseButton , headBackgroundButton ,headStickerButton );
        setClickListeners(headBackgroundButton  ,headShapeButton, restoreCanvasLayout);
        setClickListeners(shareButton, settingsButton, areaSelectButton, myWorkButton,newCanvasButton);
        drawSurface.setHwEinkListener(new IHwEinkListener() {
            @Override
            public void onAddPoint(MotionEvent motionEvent) {
                Log.i(TAG, "onAddPoint");
            }

            @Override
            public void onSelectCancel() {
                Log.i(TAG, "onSelectCancel");
            }

            @Override
            public void onSelectComplete() {
                Log.i(TAG, "onSelectComplete");
            }

            @Override
            public void onStepChanged(int i) {
                Log.i(TAG, "onStepChanged");
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                Log.i(TAG, "surfaceChanged");
            }

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Log.i(TAG, "surfaceCreated");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                Log.i(TAG, "surfaceDestroyed");
            }
        });
    }

    /**
     * Several ids share one action; for example, the head and bottom background buttons both open
     * showBackgroundDialog. The paint button both switches tool and opens the pen settings, and
     * the erase button also opens the eraser dialog through switchToEraser(true). An id with no
     * case does nothing.
     */
    @Override
    public void onViewClick(int id) {
        switch (id) {
            case R.id.iv_confirm :
                closeStickerEditor();
                break;
            case R.id.iv_cancel : {
                closeStickerEditor();
                break;
            }
            case R.id.layout_restore_canvas : {
                onRestoreCanvas();
                break;
            }
            case R.id.iv_head_main_background :
            case R.id.layout_bottom_background : {
                showBackgroundDialog();
                break;
            }
            case R.id.iv_head_main_color:
            case R.id.layout_bottom_color : {
                showColorDialog();
                break;
            }
            case R.id.iv_head_main_sticker :
            case R.id.iv_paste_photo :
            case R.id.layout_bottom_sticker : {
                openStickerPicker();
                break;
            }
            case R.id.iv_text_background :
            case R.id.iv_background :
            {
                showBackgroundDialog();
                break;
            }
            case R.id.iv_head_main_paint:
            case R.id.layout_bottom_paint: {
                switchToPaint();
                //点击画笔按钮在弹出设置对画框
                showPaintSettingDialog();
                break;
            }
            case R.id.iv_head_main_erase:
            case R.id.layout_bottom_erase: {
                switchToEraser(true);
                break;
            }
            case R.id.iv_main_undo: {
                performUndo();
                break;
            }
            case R.id.iv_main_redo : {
                performRedo();
                break;
            }
            case R.id.iv_main_save : {
                saveWork(false);
                break;
            }
            case R.id.iv_main_more : {
                showPsdExport();
                break;
            }

            case R.id.iv_main_clear_canvas : {
                showClearCanvasDialog();
                break;
            }

            case R.id.iv_head_main_new_canvas : {
                showNewCanvasDialog();
                break;
            }
            case R.id.iv_head_main_share : {
                shareWork();
                break;
            }
            case R.id.iv_head_main_area_select : {
                ViewUtils.showTextToast("点击区域选择");
                break;
            }
            case R.id.iv_head_main_my_work : {
                openMyWork();
                break;
            }
            case R.id.iv_head_main_settings : {
                openSettings();
                break;
            }
            case R.id.iv_main_head_paint : {
                //点击画笔按钮
                switchToPaint();
                break;
            }
            case R.id.iv_main_head_back : {
                //点击退出按钮
                showExitDialog();
                break;
            }
            // The device type decides which of the two VIP screens opens.
            case R.id.iv_vip : {
                //打开VIP界面
                if (DeviceUtils.isPaperDevice()) {
                    ActivityUtils.startActivity(this, PaperVIPActivity.class);
                } else {
                    ActivityUtils.startActivity(this, VIPActivity.class);
                }
                break;
            }
        }

    }

    /**
     * Maps the numeric HeadOpInfo type to an action, and types not listed do nothing. Type 17 only
     * switches to the pen, while the paint button in onViewClick also opens the pen settings
     * dialog. Type 6 opens the eraser dialog without switching tool, unlike switchToEraser(true).
     */
    public void onHeadOpClick(HeadOpInfo info) {
        int type = info.getType();
        if (type == 1) {
            performUndo();
        } else if (type == 2) {
            performRedo();
        } else if (type == 3) {
            saveWork(false);
        } else if (type == 4) {
            shareWork();
        } else if (type == 26) {
            psdExporter.showFlattenedTip();
        } else if (type == 17) {
            switchToPaint();
        } else if (type == 7) {
            showBackgroundDialog();
        } else if (type == 6) {
            showEraseSettingDialog();
        } else if (type == 12) {
            showClearCanvasDialog();
        } else if (type == 9) {
            openStickerPicker();
        } else if (type == 10) {
            showNewCanvasDialog();
        } else if (type == 14) {
            openMyWork();
        } else if (type == 15) {
            openSettings();
        } else if (type == 20) {
            openDraftList();
        } else if (type == 21) {
            showColorDialog();
        } else if (type == 22) {
            onPlaceholderAction();
        }
    }

    /**
     * The isHuaweiMarket result is handed to the settings screen as the is_huawei_market extra.
     */
    private void openSettings() {
        Intent intent = new Intent(this, PaperPaintSettingsActivity.class);
        intent.putExtra("is_huawei_market", CommonUtils.isHuaweiMarket());
        ActivityUtils.startActivity(this, intent);
    }

    /**
     * Switches to mode 2 and toasts only when the surface was not already in it, so repeated taps
     * stay quiet. The button highlight, bar hiding and transform reset run every time. The stylus
     * double-press passes false, so it switches without opening the eraser dialog.
     */
    private void switchToEraser(boolean showDialog) {
        if (drawSurface.getActionMode() != 2){
            drawSurface.setActionMode(2);
            ViewUtils.showToast(R.string.eraser_mode);
        }
        highlightEraseButton();
        //界面操作需要显示隐藏
        hideAdjustBars();
        resetDrawState();
        if(showDialog){
            showEraseSettingDialog();
        }
    }

    /**
     * On API 28 and below it first needs storage permission. When that is missing, it asks with
     * REQUEST_MY_WORK_PERMISSION and returns, and onPermissionsGranted calls it again after a full
     * grant. The current canvas size goes along as photo_width and photo_height.
     */
    public void openMyWork() {
        Log.i(TAG, "点击了我的");
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
            if(!EasyPermissions.hasPermissions(this , BaseConfigs.STORAGE_PERMISSIONS)){
                EasyPermissions.requestPermissions(this, getString(R.string.permission_agree_tip), REQUEST_MY_WORK_PERMISSION, BaseConfigs.STORAGE_PERMISSIONS);
                return;
            }
        }
        Intent intent = new Intent(this , MyWorkActivity.class);
        intent.putExtra("photo_width" , drawWidth);
        intent.putExtra("photo_height" , drawHeight);
        ActivityUtils.startActivity((Activity) this , intent);
    }

    private void onRestoreCanvas() {
    }

    /**
     * A share is a save into the share folder with isShare true. exportPaperImage then skips the
     * save checks and ends in a chooser instead of a path toast.
     */
    private void shareWork() {
        saveWork(true);
    }

    private void onPlaceholderAction() {
    }

    // 回收尚未交给导出任务的缩略图
    private static void recycleBitmapOnce(AtomicBoolean pending, Bitmap bitmap) throws Exception {
        // compareAndSet lets only one side claim the thumbnail: the export task or this doFinally
        // hook. If the task already claimed it, this does nothing. If the task never ran, for
        // example because the subscription was disposed first, this frees the bitmap.
        if (pending.compareAndSet(true, false) && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * A non-empty order id is uploaded; an empty or null id is ignored, and the pending-payment
     * flag stays set for a later check.
     */
    @Override
    public void onOwnedPurchase(String orderID) {

        if (TextUtils.isEmpty(orderID)) {
            return;
        }
        uploadVipPaymentInfo(orderID);
    }

    /**
     * With no owned purchase found, the pending flag is cleared, so checkVipPayResult returns
     * early on later launches.
     */
    @Override
    public void onNoOwnedPurchase() {
        SharedPreferenceService.setPayPending(false);

    }

    /**
     * Only two buttons are toggled, the main head paint button and the head erase button; these
     * two helpers always leave exactly one of them with the pressed background.
     */
    private void highlightEraseButton() {
        mainHeadPaintButton.setBackgroundResource(R.drawable.head_item_bg);
        headEraseButton.setBackgroundResource(R.drawable.head_item_pressed_bg);

    }

    private void highlightPaintButton() {
        mainHeadPaintButton.setBackgroundResource(R.drawable.head_item_pressed_bg);
        headEraseButton.setBackgroundResource(R.drawable.head_item_bg);
    }

    /**
     * Millisecond timestamp used as the saved file's name and as the name of the draft file
     * deleted after a save. Clearing, creating a new canvas and each successful save reset it, so
     * the next save writes a new file instead of replacing the last one.
     */
    private long lastEditTime ;

    /**
     * Confirming a clear also renews lastEditTime, so the emptied drawing is saved under a fresh
     * name. The confirm and state listeners are set again on every call.
     */
    private void showClearCanvasDialog() {
        if(clearCanvasDialog==null){
            clearCanvasDialog = new ClearCanvasDialog(this);
        }
        clearCanvasDialog.setConfirmListener(new ClearCanvasDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                lastEditTime = System.currentTimeMillis();
                drawSurface.clear();
                drawSurface.setBackground(Color.WHITE);
            }
        });
        clearCanvasDialog.setStateListener(new OnDialogStateListener() {
            @Override
            public void onShow() {
                // savedActionMode is one field shared by every dialog. Each onShow
                // overwrites whatever an earlier save stored there. Mode 0 keeps strokes from
                // landing on the canvas while a dialog is up.
                savedActionMode = drawSurface.getActionMode();
                drawSurface.setActionMode(0);
            }

            @Override
            public void onClose() {
                drawSurface.setActionMode(savedActionMode);
            }
        });
        clearCanvasDialog.setCancelable(false);
        clearCanvasDialog.show();
    }

    /**
     * Exit dismisses the dialog and then calls AppUtils.exitApp. The dialog is non-cancelable, so
     * back presses and outside taps do not close it and only its own controls decide.
     */
    private void showExitDialog() {
        if(exitTipDialog== null){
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
        exitTipDialog.setStateListener(new OnDialogStateListener() {
            @Override
            public void onShow() {
                savedActionMode = drawSurface.getActionMode();
                drawSurface.setActionMode(0);
            }

            @Override
            public void onClose() {
                drawSurface.setActionMode(savedActionMode);
            }
        });
        exitTipDialog.setCancelable(false);
        exitTipDialog.show();
    }


    /**
     * A chosen colour goes straight to the pen. The colour listener is fixed when the dialog is
     * first built, and only the state listener is set again on each call.
     */
    private void showColorDialog() {
        if(this.colorSelectDialog==null){
            colorSelectDialog = new PaperColorSelectDialog(this, new PaperColorSelectDialog.OnColorSelectListener() {
                @Override
                public void onColorSelected(int color) {
                    drawSurface.setPenColor(color);
                }
            });
        }
        this.colorSelectDialog.setCancelable(false);
        this.colorSelectDialog.setStateListener(new OnDialogStateListener() {
            @Override
            public void onShow() {
                savedActionMode = drawSurface.getActionMode();
                drawSurface.setActionMode(0);
            }

            @Override
            public void onClose() {
                drawSurface.setActionMode(savedActionMode);
            }
        });
        this.colorSelectDialog.show();
    }

    /**
     * Mirror of switchToEraser for mode 1: it toasts only on a real change, then hides the adjust
     * bars, resets the transform flag and moves the highlight to the paint button.
     */
    private void switchToPaint(){
        if (drawSurface.getActionMode()!= 1) {
            drawSurface.setActionMode(1);
            ViewUtils.showToast(R.string.paint_mode);
        }
        //界面操作需要显示隐藏
        hideAdjustBars();

        resetDrawState();
        //切换按钮
        highlightPaintButton();
    }

    /**
     * A pen type picked in the dialog is applied to the surface at once. Picking a locked pen
     * opens the VIP tip dialog instead.
     */
    private void showPaintSettingDialog() {
        if(paintSettingDialog==null){
            paintSettingDialog = new PaperPaintSettingDialog(this);
        }
        paintSettingDialog.setStateListener(new OnDialogStateListener() {
            @Override
            public void onShow() {
                savedActionMode = drawSurface.getActionMode();
                drawSurface.setActionMode(0);
            }

            @Override
            public void onClose() {
                drawSurface.setActionMode(savedActionMode);
            }
        });
        paintSettingDialog.setPenTypeListener(new PaperPaintSettingDialog.OnPenTypeSelectListener() {
            @Override
            public void onPenSelected(int penType) {
                drawSurface.setPenType(penType);
            }

            @Override
            public void onPenLocked() {
                showVipTipDialog();
            }
        });
        paintSettingDialog.setCancelable(false);
        paintSettingDialog.show();

    }

    /**
     * Offers three background sources. Album needs storage permission on API 28 and below and then
     * opens the gallery, whose pick returns under request code 2. Solid colour opens a second
     * colour dialog that calls setBackground. The self background dialog opens only when the
     * network check passes.
     */
    public void showBackgroundDialog() {
        if(backgroundSelectDialog==null){
            backgroundSelectDialog = new PaperBackgroundSelectDialog(this);
        }
        backgroundSelectDialog.setSelectListener(new PaperBackgroundSelectDialog.OnSelectListener() {
            @Override
            public void onAlbumSelected() {
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
                    if(!EasyPermissions.hasPermissions(PaperPaintMainActivity.this , BaseConfigs.STORAGE_PERMISSIONS)){
                        EasyPermissions.requestPermissions(PaperPaintMainActivity.this, getString(R.string.permission_agree_tip), REQUEST_ALBUM_PERMISSION, BaseConfigs.STORAGE_PERMISSIONS);
                        return;
                    }
                }
                openGallery();
            }

            @Override
            public void onSolidColorSelected() {
                // The background colour dialog, its colour listener and its state listener are
                // built once and reused on later picks.
                if(backgroundColorDialog==null){
                    backgroundColorDialog = new PaperColorSelectDialog(PaperPaintMainActivity.this, new PaperColorSelectDialog.OnColorSelectListener() {
                        @Override
                        public void onColorSelected(int color) {
                            drawSurface.setBackground(color);
                        }
                    });
                    backgroundColorDialog.setCancelable(false);
                    backgroundColorDialog.setStateListener(new OnDialogStateListener() {
                        @Override
                        public void onShow() {
                            savedActionMode = drawSurface.getActionMode();
                            drawSurface.setActionMode(0);
                        }

                        @Override
                        public void onClose() {
                            drawSurface.setActionMode(savedActionMode);
                        }
                    });
                }
                backgroundColorDialog.show();
            }

            @Override
            public void onSelfSelected() {
                // When the network check fails, the method returns and the self background dialog
                // is not opened.
                if(!NetWorkUtils.checkNetworkWithToast(PaperPaintMainActivity.this)){
                    return;
                }
                if(selfBackgroundDialog==null){
                    selfBackgroundDialog = new PaperSelfBackgroundDialog(PaperPaintMainActivity.this);
                }
                selfBackgroundDialog.setStateListener(new OnDialogStateListener() {
                    @Override
                    public void onShow() {
                        savedActionMode = drawSurface.getActionMode();
                        drawSurface.setActionMode(0);
                    }

                    @Override
                    public void onClose() {
                        drawSurface.setActionMode(savedActionMode);
                    }
                });
                selfBackgroundDialog.setCancelable(false);
                selfBackgroundDialog.show();
            }
        });
        backgroundSelectDialog.setStateListener(new OnDialogStateListener() {
            @Override
            public void onShow() {
                savedActionMode = drawSurface.getActionMode();
                drawSurface.setActionMode(0);
            }

            @Override
            public void onClose() {
                drawSurface.setActionMode(savedActionMode);
            }
        });
        backgroundSelectDialog.setCancelable(false);
        backgroundSelectDialog.show();
    }

    /**
     * Validates each field on its own. An empty field keeps the scroll view's original size for
     * that side; otherwise the value must parse to 100..4096 inclusive. For example, width "" with
     * height "5000" shows the range toast and changes nothing, while "800" with "" gives an
     * 800-wide canvas at the original height. Every failure returns before lastEditTime or the
     * size is touched.
     */
    public void showNewCanvasDialog() {
        if(createCanvasDialog==null){
            createCanvasDialog = new CreateNewCanvasDialog(this);
        }
        createCanvasDialog.setConfirmListener(new CreateNewCanvasDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                EditText widthEdit = (EditText) createCanvasDialog.findViewById(R.id.et_width);
                EditText heightEdit = (EditText) createCanvasDialog.findViewById(R.id.et_height);
                String widthText = widthEdit.getText().toString().trim();
                String heightText = heightEdit.getText().toString().trim();
                // 未填写时使用原始宽高，填写时需在100~4096之间
                int newWidth;
                if(TextUtils.isEmpty(widthText)){
                    newWidth = scrollViewWidth;
                }else{
                    try {
                        // Non-numeric text, or a number beyond int range, throws
                        // NumberFormatException and ends in the same range toast as an
                        // out-of-range value.
                        newWidth = Integer.parseInt(widthText);
                        if(newWidth < 100 || newWidth > 4096){
                            ViewUtils.showTextToast(getString(R.string.canvas_range , "4096x4096"));
                            return;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        ViewUtils.showTextToast(getString(R.string.canvas_range , "4096x4096"));
                        return;
                    }
                }
                int newHeight;
                if(TextUtils.isEmpty(heightText)){
                    newHeight = scrollViewHeight;
                }else{
                    try {
                        newHeight = Integer.parseInt(heightText);
                        if(newHeight < 100 || newHeight > 4096){
                            ViewUtils.showTextToast(getString(R.string.canvas_range , "4096x4096"));
                            return;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        ViewUtils.showTextToast(getString(R.string.canvas_range , "4096x4096"));
                        return;
                    }
                }
                lastEditTime = System.currentTimeMillis();
                drawWidth = newWidth;
                drawHeight = newHeight;
                Log.i(TAG, "showCreateNewCanvasDialog->drawWidth:" + drawWidth);
                Log.i(TAG, "showCreateNewCanvasDialog->drawHeight:" + drawHeight);
                // applyCanvasSize clears the surface, so confirming a new size always starts from
                // an empty white canvas.
                applyCanvasSize();
            }
        });
        createCanvasDialog.setStateListener(new OnDialogStateListener() {
            @Override
            public void onShow() {
                savedActionMode = drawSurface.getActionMode();
                drawSurface.setActionMode(0);
            }

            @Override
            public void onClose() {
                drawSurface.setActionMode(savedActionMode);
            }
        });
        createCanvasDialog.setCancelable(false);
        createCanvasDialog.show();
    }

    /**
     * Only the mode save and restore is wired here, and setCancelable is left at the dialog's own
     * default.
     */
    public void showEraseSettingDialog() {
        if(eraseSettingDialog==null){
            eraseSettingDialog = new PaperEraseSettingDialog(this);
        }
        eraseSettingDialog.setStateListener(new OnDialogStateListener() {
            @Override
            public void onShow() {
                savedActionMode = drawSurface.getActionMode();
                drawSurface.setActionMode(0);
            }

            @Override
            public void onClose() {
                drawSurface.setActionMode(savedActionMode);
            }
        });
        eraseSettingDialog.show();
    }

    /**
     * Does nothing until init has built the coordinator.
     */
    private void showPsdExport(){
        if(psdExporter!=null){
            psdExporter.showFlattenedOption();
        }
    }
    private void showVipTipDialog() {

        if(vipTipDialog==null){
            vipTipDialog = new PaperVipTipDialog(this);
            vipTipDialog.setCancelable(false);
            vipTipDialog.setStateListener(new OnDialogStateListener() {
                @Override
                public void onShow() {
                    savedActionMode = drawSurface.getActionMode();
                    drawSurface.setActionMode(0);
                }

                @Override
                public void onClose() {
                    drawSurface.setActionMode(savedActionMode);
                }
            });
        }
        vipTipDialog.show();
    }

    /**
     * Centres a drawWidth × drawHeight canvas inside the original scroll view area and resizes the
     * surface and both sticker views to it. It then clears to white, switches to mode 1 and resets
     * all three scales to 1. Example: an area of 1000×1600 with a canvas of 800×1200 gives offsets
     * (100, 200). A canvas larger than the area gives negative offsets, so it starts partly beyond
     * the left or top edge.
     */
    private void applyCanvasSize(){
        // A zero or negative size would leave an empty surface, so the method returns without
        // changing anything.
        if(drawWidth <= 0 || drawHeight <= 0){
            return;
        }
        // Multiplying by 1.0f forces float division, so an odd difference keeps its half pixel;
        // for example, (1001 − 800) / 2 gives 100.5.
        float x = 1.0f*( scrollViewWidth - drawWidth) / 2.0f;
        float y = 1.0f*( scrollViewHeight - drawHeight) / 2.0f;
        // 调整画笔绘制区域
        RelativeLayout.LayoutParams drawLayoutParams = (RelativeLayout.LayoutParams) drawSurface
                .getLayoutParams();
        drawLayoutParams.width = drawWidth;
        drawLayoutParams.height = drawHeight;

        drawSurface.setLayoutParams(drawLayoutParams);

        offsetX = x;
        offsetY = y;
        // 调整贴图贴纸绘制区域
        RelativeLayout.LayoutParams stickerLayoutParams = (RelativeLayout.LayoutParams) stickerView.getLayoutParams();
        stickerLayoutParams.width = drawWidth;
        stickerLayoutParams.height = drawHeight;
        stickerView.setLayoutParams(stickerLayoutParams);

        RelativeLayout.LayoutParams textStickerLayoutParams = (RelativeLayout.LayoutParams) textStickerView.getLayoutParams();
        textStickerLayoutParams.width = drawWidth;
        textStickerLayoutParams.height = drawHeight;
        textStickerView.setLayoutParams(textStickerLayoutParams);

        // 回到准备态，清除绘制数据
        drawSurface.clear();
        drawSurface.setBackground(Color.WHITE);

        drawSurface.setActionMode(1);

        // 复原操作
        drawSurface.setScaleX(1.0f);
        drawSurface.setScaleY(1.0f);
        stickerView.setScaleX(1.0f);
        stickerView.setScaleY(1.0f);
        textStickerView.setScaleX(1.0f);
        textStickerView.setScaleY(1.0f);

        // Positions are applied in posted runnables, so they run after the main-thread turn in
        // which the new layout params were set.
        drawSurface.post(new Runnable() {
            @Override
            public void run() {
                drawSurface.setX(offsetX);
                drawSurface.setY(offsetY);
            }
        });

        stickerView.post(new Runnable() {
            @Override
            public void run() {
                stickerView.setX(offsetX);
                stickerView.setY(offsetY);
            }
        });

        textStickerView.post(new Runnable() {
            @Override
            public void run() {
                textStickerView.setX(offsetX);
                textStickerView.setY(offsetY);
            }
        });

        hideAdjustBars();
        resetDrawState();
    }

    /**
     * Sends the picked image to the crop screen with request code 4. It passes a new random .png
     * path under the app's internal files, a size limit of half the canvas per side and the canvas
     * aspect ratio. For an 800×1200 canvas the limits are 400×600 and the aspect is about 0.667.
     * It always returns true.
     */
    private boolean startCropActivity(Uri sourceUri, boolean isFinished) {
        // 生成目标路径
        String croppedImagePath = new File(x.app().getFilesDir(), UUID.randomUUID().toString()+".png").getAbsolutePath();

        // 创建Intent启动裁剪Activity
        Intent intent = new Intent(this, CustomCropActivity.class);
        intent.putExtra("photo_path", sourceUri);
        intent.putExtra("crop_path", croppedImagePath);
        // 最大尺寸为画布的一半
        intent.putExtra("crop_max_width", drawWidth/2);
        intent.putExtra("crop_max_height", drawHeight/2);
        // 宽高比与画布一致
        intent.putExtra("crop_aspect", (drawWidth*1.0f)/drawHeight);
        if(isFinished){
            ActivityUtils.startActivityForResult(PaperPaintMainActivity.this, intent, 4);
            intent.putExtra("is_free_crop", false);
        }else {
            intent.putExtra("is_free_crop", false);
            ActivityUtils.startActivityForResult(PaperPaintMainActivity.this, intent, 4);
        }
        return true;
    }
    /**
     * Captures the surface into a thumbnail on the calling thread, then on an io thread redraws it
     * at export size into a new bitmap and writes the file with ImageExportWriter. The outcome
     * arrives on the main thread in onSaveOrShareResult, or in onSaveOrShareError for errors the
     * task does not catch. A loading indicator stays up until one of those two runs.
     */
    private void exportPaperImage(String destinationPath, Bitmap.CompressFormat format,
            boolean isForShare) {
        if (saveDisposable != null && !saveDisposable.isDisposed()) {
            return;
        }
        int microfiberThumbWidth = drawSurface.getWidth();
        int microfiberThumbHeight = drawSurface.getHeight();
        // A surface that has not been laid out yet has zero size, and createBitmap throws on zero
        // dimensions, so the save error is shown up front instead.
        if (microfiberThumbWidth <= 0 || microfiberThumbHeight <= 0) {
            ViewUtils.showToast(R.string.save_file_error);
            return;
        }
        Bitmap microfiberThumb;
        try {
            microfiberThumb = Bitmap.createBitmap(microfiberThumbWidth, microfiberThumbHeight,
                    Bitmap.Config.ARGB_8888);
            drawSurface.getThumbnail(microfiberThumb);
        } catch (Exception | Error e) {
            Log.e(TAG, "capture paper thumbnail failed", e);
            ViewUtils.showToast(R.string.save_file_error);
            return;
        }

        final boolean isJpeg = format == Bitmap.CompressFormat.JPEG;
        boolean isVipForSaveWork = BaseAppUtils.isVip();
        // Only VIP users get the stored export scale; everyone else exports at multiple 1.
        int saveMultiple = isVipForSaveWork ? SharedPreferenceService.getExportScale() : 1;
        // A transparent background needs VIP, a non-JPEG format and the stored preference; JPEG
        // has no alpha channel, so it is always excluded.
        boolean transparentBackground = isVipForSaveWork && !isJpeg && SharedPreferenceService.isTransparentBackground();
        // JPEG uses the stored quality; PNG gets 100, which the PNG encoder treats as lossless
        // anyway.
        int compressQuality = isJpeg ? SharedPreferenceService.getJpegQuality() : 100;
        // exportSize[0] and exportSize[1] are the output width and height, used for both the new
        // bitmap and the destination rect.
        int[] exportSize = CanvasExportHelper.computeScaledSize(microfiberThumbWidth, microfiberThumbHeight,
                saveMultiple);
        // True while no one has claimed the thumbnail; the task and the doFinally hook race on it
        // through compareAndSet.
        AtomicBoolean microfiberThumbAvailable = new AtomicBoolean(true);
        // lastEditTime is snapshotted now because a later save or clear may change the field
        // before the async result arrives, and the draft deleted afterwards must match this
        // export.
        long fileTime = lastEditTime;
        showDefaultLoading(false);

        saveDisposable = Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Claims the thumbnail, so the doFinally hook will not recycle it a second time.
                // If it was already claimed, the task reports failure.
                if (!microfiberThumbAvailable.compareAndSet(true, false)) {
                    return false;
                }
                Bitmap exportBitmap = null;
                try {
                    try {
                        exportBitmap = Bitmap.createBitmap(exportSize[0], exportSize[1],
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(exportBitmap);
                        // Without a transparent background the bitmap is filled white first, so
                        // JPEG and non-VIP exports never contain transparent pixels.
                        if (!transparentBackground) {
                            canvas.drawColor(Color.WHITE);
                        }
                        // Filtering smooths the scaled copy. The null source rect takes the whole
                        // thumbnail and stretches it to the full export rect.
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
                                | Paint.DITHER_FLAG);
                        canvas.drawBitmap(microfiberThumb, null,
                                new Rect(0, 0, exportSize[0], exportSize[1]), paint);
                        return ImageExportWriter.saveBitmap(getApplicationContext(),
                                exportBitmap, new File(destinationPath),
                                format, compressQuality, !isForShare);
                    } catch (Exception | OutOfMemoryError e) {
                        Log.e(TAG, "render paper export failed", e);
                        return false;
                    }
                } finally {
                    // Both bitmaps are freed on every way out of the task, whether the write
                    // succeeded, returned false or threw.
                    if (!microfiberThumb.isRecycled()) {
                        microfiberThumb.recycle();
                    }
                    if (exportBitmap != null && !exportBitmap.isRecycled()) {
                        exportBitmap.recycle();
                    }
                }
            }
        }).doFinally(() -> recycleBitmapOnce(microfiberThumbAvailable, microfiberThumb)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        v -> onSaveOrShareResult(isForShare, fileTime,
                                destinationPath, v),
                        err -> onSaveOrShareError(isForShare, err));
    }

    /**
     * After a plain save it deletes the draft named after the export's timestamp, renews
     * lastEditTime so the next save gets a new name, and shows the path. On API 28 and below it
     * also asks the media scanner to index the file. After a share it wraps the file in a content
     * uri and opens a chooser. A false result gives the save or share failure toast.
     */
    private void onSaveOrShareResult(boolean isForShare, long fileTime,
            String destinationPath, Boolean success) throws Exception {
        dismissLoading();
        if (success) {
            if (!isForShare) {
                // delete returns false when no such draft exists, and that result is ignored.
                new File(CommonUtils.getDraftDir(),
                        fileTime + ".obj").delete();
                lastEditTime = System.currentTimeMillis();
                ViewUtils.showTextToast(getString(R.string.file_save_to, destinationPath));
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    String[] paths = new String[1];
                    paths[0] = destinationPath;
                    MediaScannerConnection.scanFile(PaperPaintMainActivity.this,
                            paths, null, null);
                }
            } else {
                try {
                    File shareFile = new File(destinationPath);
                    // The authority must match a provider declared as the package name plus
                    // .fileprovider. getUriForFile throws IllegalArgumentException for a path
                    // outside that provider's roots, which lands in the catch with the
                    // no-share-app toast.
                    final Uri fileUri = FileProvider.getUriForFile(this,
                            getPackageName() + ".fileprovider", shareFile);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    // The uri is set both as EXTRA_STREAM and as ClipData, because the read grant
                    // from FLAG_GRANT_READ_URI_PERMISSION applies to the intent's data and
                    // ClipData, not to extras.
                    shareIntent.setClipData(ClipData.newRawUri("shared_image", fileUri));
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(shareIntent,
                            getString(R.string.share_select));
                    ActivityUtils.startActivity(PaperPaintMainActivity.this, chooser);
                } catch (Exception e) {
                    Log.e(TAG, "share paper work failed", e);
                    ViewUtils.showToast(R.string.no_share_app);
                }
            }
        } else {
            if (!isForShare) {
                ViewUtils.showToast(R.string.save_file_error);
            } else {
                ViewUtils.showToast(R.string.share_failed);
            }
        }
    }

    /**
     * Reached only for throwables that escape the task. Failures the task catches become a false
     * result and go through onSaveOrShareResult.
     */
    private void onSaveOrShareError(boolean isForShare, Throwable err) throws Exception {
        dismissLoading();
        Log.e(TAG, "save paper work failed", err);
        if (!isForShare) {
            ViewUtils.showToast(R.string.save_file_error);
        } else {
            ViewUtils.showToast(R.string.share_failed);
        }
    }

    // 保存结果
    private void saveWork(boolean isShare){
        // Plain saves must pass PaintAppUtils.checkSaveAllowed; shares skip that check.
        if(!isShare) {
            if (!PaintAppUtils.checkSaveAllowed(this)) {
                return;
            }
        }
        File photoFolder = null;
        //需要存储权限
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (!EasyPermissions.hasPermissions(this, BaseConfigs.STORAGE_PERMISSIONS)) {
                // The request code remembers whether this was a save or a share, so
                // onPermissionsGranted replays the right one.
                EasyPermissions.requestPermissions(this, getString(R.string.permission_agree_tip), isShare ? REQUEST_SHARE_PERMISSION : REQUEST_STORAGE_PERMISSION, BaseConfigs.STORAGE_PERMISSIONS);
                return;
            }
            if (isShare) {
                photoFolder = CommonUtils.getShareDir(this);
            } else {
                photoFolder = CommonUtils.getWorkSaveDir();
            }
        }else{
            if (isShare) {
                photoFolder = CommonUtils.getShareDir(this);
            } else {
                photoFolder = CommonUtils.getWorkSaveDir();
            }
        }
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
        // The file is named after lastEditTime, so for example a lastEditTime of 1234 gives
        // 1234.png, or 1234.jpg with JPEG when the stored picture format is 1.
        savedFile = new File(photoFolder , lastEditTime+".png");
        //需要获取文件格式
        if(SharedPreferenceService.getPictureFormat() == 1){
            savedFile = new File(photoFolder , lastEditTime+".jpg");
            compressFormat = Bitmap.CompressFormat.JPEG;
        }
        exportPaperImage(savedFile.getAbsolutePath() , compressFormat , isShare);



    }

    /**
     * The canUndo and canRedo checks make a tap with an empty history a no-op.
     */
    private void performUndo() {
        if (drawSurface.canUndo()) {
            drawSurface.undo();
        }
    }

    private void performRedo() {
        if (drawSurface.canRedo()) {
            drawSurface.redo();
        }
    }

    public void openStickerPicker(){}

    // 编辑结束后关闭
    public void closeStickerEditor(){
    }

    /**
     * Current canvas size in pixels; it is zero until measured or set. It is exposed through the
     * getters below and passed to the crop, my-work and draft screens.
     */
    private int drawHeight;
    private int drawWidth;

    public int getDrawHeight() {
        return drawHeight;
    }

    public int getDrawWidth() {
        return drawWidth;
    }

    public HwEinkSurfaceView getDrawSurface() {
        return drawSurface;
    }

    /**
     * Queries owned purchases only when a payment is pending, the user is logged in and
     * isHuaweiMarket is true; otherwise it returns silently.
     */
    private void checkVipPayResult(){
        if(!SharedPreferenceService.isPayPending()){
            //没有支付信息不管
            return;
        }
        if(!SharedPreferenceService.isLogin()){
            //如果没有登陆那么不要管
            return;
        }
        if(!CommonUtils.isHuaweiMarket()){
            //仅华为应用市场版本需要检查支付结果
            return;
        }
        Log.i(TAG , "checkVIPPay->检查支付结果");
        queryOwnedPurchases();
    }

    /**
     * For a logged-in user with stored user info, it refreshes VIP info on an io thread. Both
     * result consumers are empty, so neither success nor failure changes anything here.
     */
    private void syncVipStatus() {
        UserInfo userInfo = SharedPreferenceService.getUserInfo();
        if (!SharedPreferenceService.isLogin() || userInfo == null) {
            return;
        }
        accountDisposable = Observable.just(userInfo.getAccountId()).map(new Function<String, Integer>() {
            @Override
            public Integer apply(@NonNull String accountId) throws Exception {
                PaintAppUtils.refreshVipInfo();
                return 0;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
            }
        });
    }

    /**
     * DrawView.isTransforming is static, so this clears the flag for every DrawView in the
     * process, not only for this screen.
     */
    public void resetDrawState() {
        DrawView.isTransforming = false;
    }

    /**
     * Unlike openMyWork, it asks for no storage permission before opening the draft list.
     */
    public void openDraftList() {

        Log.i(TAG, "点击了我的");
        Intent intent = new Intent(this , MyDraftActivity.class);
        intent.putExtra("photo_width" , drawWidth);
        intent.putExtra("photo_height" , drawHeight);
        ActivityUtils.startActivity((Activity) this , intent);

    }

    /**
     * Opens the system details page for this package, where the user can grant permissions that
     * were denied.
     */
    private void openAppSettings(DialogInterface dialog, int which) {

        Intent localIntent = new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        localIntent.setData(Uri.fromParts("package", getPackageName(), null));

        ActivityUtils.startActivity(this, localIntent);

    }

    /**
     * Any denial, whatever the request code, shows the same dialog offering the app's settings
     * page. The action that asked is not retried.
     */
    @Override
    public void onPermissionsDenied( int requestCode, @androidx.annotation.NonNull List<String> perms) {
        Log.i(TAG, "部分权限被拒绝了");
        new AlertDialog.Builder(this)

                .setTitle(R.string.permission_tip)

                .setMessage(R.string.permission_agree_tip)

                .setNegativeButton(R.string.cancel, null)

                .setPositiveButton(R.string.go_settings,
                        (dialog, which) -> openAppSettings(dialog, which))

                .show();

    }

    @Override

    public void onPermissionsGranted(int requestCode, @androidx.annotation.NonNull List<String> perms) {

        // An action is replayed only when every permission in its group was granted, checked by
        // comparing perms.size() with the group's length; a partial grant replays nothing.
        if (requestCode == REQUEST_CAMERA_PERMISSION && perms.size() == BaseConfigs.CAMERA_PERMISSIONS.length ) {
            //弹出界面，然后打开原生相机
            launchCamera();
        } else if (requestCode == REQUEST_CAMERA_ONLY_PERMISSION && perms.size() == BaseConfigs.CAMERA_PERMISSIONS.length ) {
            //弹出界面，然后打开原生相机
            launchCameraSafely();
        } else if(requestCode == REQUEST_STORAGE_PERMISSION && perms.size() == BaseConfigs.STORAGE_PERMISSIONS.length){
            //需要保存画作
            saveWork(false);
        }else if(requestCode == REQUEST_MY_WORK_PERMISSION && perms.size() == BaseConfigs.STORAGE_PERMISSIONS.length){
            openMyWork();
        }else if(requestCode == REQUEST_SHARE_PERMISSION && perms.size() == BaseConfigs.STORAGE_PERMISSIONS.length){
            shareWork();
        }  else if(requestCode == REQUEST_ALBUM_PERMISSION && perms.size() == BaseConfigs.STORAGE_PERMISSIONS.length){
            openGallery();
        } else if(requestCode == REQUEST_GALLERY_PERMISSION && perms.size() == BaseConfigs.STORAGE_PERMISSIONS.length){
            openGalleryAfterPermission();
        }

    }

    /**
     * Uses the first external media directory, or else the external pictures directory, and
     * creates it if needed. It points the camera app at a random .jpg there and starts it with
     * request code 1, or shows a toast when no camera app exists.
     */
    private void launchCamera() {
        File[] externalMediaDirs = x.app().getExternalMediaDirs();
        File photoDir;
        if (externalMediaDirs != null && externalMediaDirs.length > 0) {
            photoDir = externalMediaDirs[0];
        } else {
            photoDir = null;
        }
        if (photoDir == null) {
            photoDir = x.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }
        x.app().getExternalMediaDirs();
        x.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        cameraPhotoPath = new File(photoDir, UUID.randomUUID().toString() + ".jpg").getAbsolutePath();
        Uri photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(cameraPhotoPath));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            photoUri = Uri.fromFile(new File(cameraPhotoPath));
        }
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // Checking for a matching activity first avoids ActivityNotFoundException on devices with
        // no camera app.
        List<ResolveInfo> cameraApps = getPackageManager().queryIntentActivities(intent, 0);
        if (cameraApps != null && cameraApps.size() != 0) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // "output" is the MediaStore.EXTRA_OUTPUT key; the camera writes the full-size image
            // to that uri.
            intent.putExtra("output", photoUri);
            ActivityUtils.startActivityForResult(this, intent, 1);
        } else {
            ViewUtils.showToast(R.string.no_install_camera_app);
        }
    }

    /**
     * Same flow as launchCamera, but with request code 1001 and wrapped in a catch, so any failure
     * in picking the directory, building the uri or starting the camera is only printed.
     */
    private void launchCameraSafely() {
        try {
            File[] externalMediaDirs = x.app().getExternalMediaDirs();
            File photoDir = null;
            if (externalMediaDirs != null && externalMediaDirs.length > 0) {
                photoDir = externalMediaDirs[0];
            }
            if (photoDir == null) {
                photoDir = x.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            }
            if (!photoDir.exists()) {
                photoDir.mkdirs();
            }
            x.app().getExternalMediaDirs();
            x.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            cameraPhotoPath = new File(photoDir, UUID.randomUUID().toString() + ".jpg").getAbsolutePath();
            Uri photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(cameraPhotoPath));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                photoUri = Uri.fromFile(new File(cameraPhotoPath));
            }
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            List<ResolveInfo> cameraApps = getPackageManager().queryIntentActivities(intent, 0);
            if (cameraApps != null && cameraApps.size() != 0) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra("output", photoUri);
                ActivityUtils.startActivityForResult(this, intent, 1001);
            } else {
                ViewUtils.showToast(R.string.no_install_camera_app);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override

    public boolean shouldShowRequestPermissionRationale(@androidx.annotation.NonNull String permsissin) {

        return false;

    }

    /**
     * Forwarding lets EasyPermissions call onPermissionsGranted or onPermissionsDenied on this
     * activity.
     */
    @Override

    @SuppressWarnings("unchecked") public void onRequestPermissionsResult(int requestCode, @androidx.annotation.NonNull String[] permissions, @androidx.annotation.NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);



        // 将结果转发给EasyPermissions

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }


    /**
     * Request codes 2 and 1002 both come back through onActivityResult, where the code decides the
     * isFinished flag passed to startCropActivity.
     */
    private void openGallery(){
        selectPhoto(2);
    }
    private void openGalleryAfterPermission(){
        selectPhoto(1002);
    }

    /**
     * The PSD coordinator checks each result first, and any result it consumes stops here. Code
     * 1028 replays a plain save when the launched screen returns OK. Gallery picks with code 2 or
     * 1002 go to the crop screen. Any exception, including a null intent, shows the photo error
     * toast.
     */
    @Override

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (psdExporter != null && psdExporter.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (requestCode == 1028) {
            if (resultCode == RESULT_OK) {
                saveWork(false);
            }
            return;
        }

        if (RESULT_OK == resultCode && (requestCode == 2 || requestCode == 1002)) {
            Log.i(TAG , "收到ActivityResult回调:"+requestCode);
            try {
                Uri uri = data.getData();
                if (uri!=null&&!startCropActivity(uri, requestCode == 2)) {
                    //只获取边界
                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();

                    int imageWidth = options.outWidth;
                    int imageHeight = options.outHeight;

                    Log.i(TAG, "imageWidth:" + imageWidth);
                    Log.i(TAG, "imageHeight:" + imageHeight);

                    int widthRatio = (imageWidth + drawSurface.getWidth() - 1) / drawSurface.getWidth();
                    int heightRatio = (imageHeight + drawSurface.getHeight() - 1) / drawSurface.getHeight();
                    options.inSampleSize = Math.max(Math.max(widthRatio, heightRatio), 1);
                    options.inSampleSize = Math.max(widthRatio, heightRatio);
                    options.inJustDecodeBounds = false;

                    inputStream = getContentResolver().openInputStream(uri);
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                    Log.i(TAG , "设置背景图");
                    drawSurface.setBackgroundBitmap(bitmap);
                }

            } catch (Exception e) {
                ViewUtils.showToast(R.string.sel_photo_error);
                e.printStackTrace();
            }
        }
    }



    /**
     * Called on every tool switch and canvas resize, so the zoom and rotate controls never stay
     * visible across those changes.
     */
    public void hideAdjustBars(){
        rotateSeekBar.setVisibility(View.GONE);
        zoomSeekBar.setVisibility(View.GONE);
        zoomControls.setVisibility(View.GONE);
    }

    /**
     * On an io thread it uploads the package name and the order id passed through
     * BaseAppUtils.encrypt, then refreshes VIP info and clears the pending flag. If any of that
     * throws, the clearing is skipped, so the flag stays set and checkVipPayResult queries again
     * on a later init. The error consumer only logs.
     */
    private void uploadVipPaymentInfo(String orderID) {
        uploadDisposable = Observable.just(orderID).map(new Function<String, Integer>() {
            @Override
            public Integer apply(@NonNull String order) throws Exception {
                ServerManager.getUrlService().uploadPayInfo(PackageUtils.getPackageName(x.app()) , BaseAppUtils.encrypt(order) , "",  "").execute();
                PaintAppUtils.refreshVipInfo();
                // 标记本地已无待上传的支付信息
                SharedPreferenceService.setPayPending(false);
                return 0;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                Log.i(TAG , "上传VIP支付信息成功");
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                Log.i(TAG , "上传VIP支付信息失败了，重新上传");

            }
        });
    }

    /**
     * Counts a bar's height only when it is VISIBLE, because an INVISIBLE or GONE view can still
     * report a height. For example, a visible 150-pixel ad with a GONE bottom bar gives 150.
     */
    public int getAdAndBottomHeight(){
        //获取广告和底部操作栏高度
        Log.i(TAG , "广告高度:"+adLayout.getHeight());
        Log.i(TAG , "底部操作栏高度:"+bottomLayout.getHeight());

        int adHeight = adLayout.getHeight() ;
        int bottomHeight = bottomLayout.getHeight();
        if(adLayout.getVisibility() != View.VISIBLE){
            adHeight = 0;
        }
        if(bottomLayout.getVisibility() != View.VISIBLE){
            bottomHeight = 0;
        }
        Log.i(TAG , "广告高度:"+adHeight);
        Log.i(TAG , "底部操作栏高度:"+bottomHeight);
        return adHeight+bottomHeight;
    }

    /**
     * Stops queued handler work and any running upload or export, then releases the PSD
     * coordinator before the base teardown. Disposing the export fires doFinally, which frees the
     * thumbnail if the task never claimed it.
     */
    @Override

    protected void onDestroy() {

        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if(uploadDisposable != null && !uploadDisposable.isDisposed()){
            uploadDisposable.dispose();
        }
        if(saveDisposable != null && !saveDisposable.isDisposed()){
            saveDisposable.dispose();
        }
        if(psdExporter != null){
            psdExporter.release();
        }
        super.onDestroy();

    }


        /**
         * Back never finishes the activity directly; it opens the exit dialog and consumes the
         * key.
         */
        @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

     /**
      * Stops a running VIP refresh, keeps the surface's current mode for onResume, and parks the
      * surface in mode 0 while paused.
      */
     @Override
     protected void onPause() {
         super.onPause();
         if(accountDisposable != null && !accountDisposable.isDisposed()){
             accountDisposable.dispose();
         }
         pausedActionMode = drawSurface.getActionMode();
         drawSurface.setActionMode(0);
     }

     @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Refreshes VIP status and restores the mode saved in onPause. It then applies input tool
     * types from the stored draw mode: 1 sets both to 3, 2 sets both to 1 and 3 sets both to 2.
     * Any other value leaves them unchanged.
     */
    @Override
     protected void onResume() {
         super.onResume();
         syncVipStatus();
         // On the first resume pausedActionMode is still its initial 1, matching the mode
         // initDrawView sets.
         drawSurface.setActionMode(pausedActionMode);
         int focusTool = SharedPreferenceService.getDrawMode();
         if(focusTool == 1){
             drawSurface.setInputToolType(3);
             drawSurface.setEraserInputToolType(3);
         }else if(focusTool == 2){

             drawSurface.setInputToolType(1);
             drawSurface.setEraserInputToolType(1);

         }else if(focusTool == 3){
             drawSurface.setInputToolType(2);
             drawSurface.setEraserInputToolType(2);

         }

     }

    @Override
    public void onItemClick(View view, int position, HeadOpInfo mo) {
        onHeadOpClick(mo);
    }

    @Override
    public void onItemLongClick(View view, int position, HeadOpInfo mo) {

    }

     /**
      * Registers the stylus double-press receiver while the window has focus and unregisters it
      * when focus is lost. Unregistering a receiver that is not registered throws
      * IllegalArgumentException, which is caught and printed. On the first focus with a measured
      * scroll view, it records the original size, makes the canvas fill it, sizes both sticker
      * views to match, reads the surface position after layout and clears layoutPending.
      */
     @Override
     public void onWindowFocusChanged(boolean hasFocus) {
         super.onWindowFocusChanged(hasFocus);
         Log.i(TAG, "onWindowFocusChanged->hasFocus:" + hasFocus);
         if(hasFocus) {
             IntentFilter intentFilter = new IntentFilter();
             intentFilter.addAction(
                     "com.huawei.stylus.action.BUTTON_DOUBLE_PRESSED");
             try {
                 registerReceiver(stylusReceiver, intentFilter);
             }catch (Exception e){
                 e.printStackTrace();
             }
         }else{
             try {
                 unregisterReceiver(stylusReceiver);
             }catch (Exception e){
                 e.printStackTrace();
             }
         }
         if(!hasFocus){
             return;
         }
         int rootViewHeight = rootLayout.getHeight();
         int headLayoutHeight = headLayout.getHeight();
         if(layoutPending){
             //获取 drawScrollView 的宽高
             scrollViewWidth = drawScrollView.getWidth();
             scrollViewHeight = drawScrollView.getHeight();
             drawWidth = scrollViewWidth;
             drawHeight = scrollViewHeight;
             // A zero size means layout has not happened yet. layoutPending then stays true and
             // the next focus gain tries again.
             if(drawWidth>0 && drawHeight>0){
                 // 调整画笔绘制区域
                 RelativeLayout.LayoutParams drawLayoutParams = (RelativeLayout.LayoutParams) drawSurface
                         .getLayoutParams();
                 drawLayoutParams.width = drawWidth;
                 drawLayoutParams.height = drawHeight;
                 drawSurface.setLayoutParams(drawLayoutParams);

                 drawSurface.post(new Runnable() {
                     @Override
                     public void run() {
                         offsetX = drawSurface.getX();
                         offsetY = drawSurface.getY();
                     }
                 });

                 // 调整贴图贴纸绘制区域
                 RelativeLayout.LayoutParams stickerLayoutParams = (RelativeLayout.LayoutParams) stickerView.getLayoutParams();
                 stickerLayoutParams.width = drawWidth;
                 stickerLayoutParams.height = drawHeight;
                 stickerView.setLayoutParams(stickerLayoutParams);

                 RelativeLayout.LayoutParams textStickerLayoutParams = (RelativeLayout.LayoutParams) textStickerView.getLayoutParams();
                 textStickerLayoutParams.width = drawWidth;
                 textStickerLayoutParams.height = drawHeight;
                 textStickerView.setLayoutParams(textStickerLayoutParams);
                 layoutPending= false;
             }



         }


     }

    public void refreshToolState() {
    }

    /**
     * Thin accessors over the surface's pen and eraser settings, so code holding this activity can
     * read or change them without reaching into the surface.
     */
    public int getEraserWidth(){
        return drawSurface.getEraserWidth();
    }

    public int getPenColor(){
        return drawSurface.getPenColor();
    }

        public float getPenWidth() {
            return drawSurface.getPenWidth();
        }

    public void setEraserWidth(int eraserWidth){
        drawSurface.setEraserWidth(eraserWidth);
    }

    public void setPenWidth(float width){
        drawSurface.setPenWidth(width);
    }

    /**
     * In mode 1 the double press goes to the eraser without opening its dialog, and in mode 2 it
     * goes back to the pen. In mode 0, which dialogs and onPause set, and in any other mode, the
     * press is ignored.
     */
    private final BroadcastReceiver stylusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //处理手写笔双击事件：在画笔和橡皮之间切换
            Log.i(TAG , "监听到手写笔双击事件");
            int mode = drawSurface.getActionMode();
            if(mode == 1){
                switchToEraser(false);
            }else if(mode == 2){
                switchToPaint();
            }

        }
    };
}
