/*
 * Runs the main drawing screen. It sizes a DrawView canvas, keeps a sticker overlay and a text
 * overlay stacked on it, and routes toolbar clicks and header operations to mode switches and
 * dialogs. It also handles the results that come back from the camera, gallery, crop, text-input
 * and VIP screens. Canvas size, home offsets and zoom are shared state: onWindowFocusChanged sizes
 * the canvas once, applyCanvasSize resizes it, and the translate, zoom and restore methods move
 * all three stacked views together. Paste-photo, text and canvas-move modes store the previous
 * DrawView mode with setLastMode, and restoreLastMode returns to it. Saved works and drafts arrive
 * through onNewIntent and are read from an object stream on an io thread before being handed to
 * DrawView.
 */
package cn.vellelor.edu.ui.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import android.widget.SeekBar;
import android.widget.ZoomControls;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.HeadOpAdapter;
import cn.vellelor.edu.paint.bean.CanvasInfo;
import cn.vellelor.edu.paint.bean.ColorSelectInfo;
import cn.vellelor.edu.paint.bean.DrawInfo;
import cn.vellelor.edu.paint.bean.ExtendDrawInfo;
import cn.vellelor.edu.paint.bean.HeadOpInfo;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.bean.PastePhotoSaveInfo;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.paint.listener.OnFullInsertAdListener;
import cn.vellelor.edu.paint.listener.OnGetStickerBitmapFinishListener;
import cn.vellelor.edu.paint.listener.OnGetTextFinishListener;
import cn.vellelor.edu.paint.service.FeedAdManager;
import cn.vellelor.edu.paint.service.FullInsertAdManager;
import cn.vellelor.edu.paint.service.OnlineParamManager;
import cn.vellelor.edu.paint.service.VideoAdManager;
import cn.vellelor.edu.paint.system.PaintApplication;
import cn.vellelor.edu.paint.ui.DrawHorizontalViw;
import cn.vellelor.edu.paint.ui.DrawScrollView;
import cn.vellelor.edu.paint.utils.CommonUtils;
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
import cn.vellelor.edu.paint.view.SelfBackgroundDialog;
import cn.vellelor.edu.paint.view.TopCanvasView;
import cn.vellelor.edu.paint.view.VIPTipDialog;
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
import cn.welrara.baselib.utils.BitmapUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.DialogUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PackageUtils;
import cn.welrara.baselib.utils.PixeUtils;
import cn.welrara.baselib.utils.ViewUtils;

import com.bytedance.msdk.api.v2.GMMediationAdSdk;
import com.bytedance.msdk.api.v2.GMSettingConfigCallback;
import com.huawei.hms.jos.JosApps;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;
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

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.xutils.common.util.IOUtil;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Besides being the screen, the class listens for header operation clicks, which onItemClick
 * forwards to handleHeadOp. It is also the EasyPermissions callback: onPermissionsGranted re-runs
 * whichever action asked for the permission, matched by request code.
 */
@SuppressLint("SimpleDateFormat")
public class PaintMainActivity extends PaintBaseActivity implements EasyPermissions.PermissionCallbacks, OnRecyclerItemClickListener<HeadOpInfo> {

    private static final String TAG = "PaintMainActivity";

    /**
     * Target file for a camera capture, passed to the camera through EXTRA_OUTPUT. launchCamera
     * and launchCameraSafely set it to a new random name before starting the camera.
     * onActivityResult reads it back for request codes 1 and 1001, and deletes it once a crop
     * result (code 4 or 8) has been decoded.
     */
    public static String capturePath;

    @ViewInject(R.id.layout_root)
    private RelativeLayout rootLayout;
    /**
     * The canvas itself. getDrawView returns it, and the emoji dialog receives it together with
     * stickerView.
     */
    @ViewInject(R.id.img_canvans)
    public DrawView drawView;
    @ViewInject(R.id.rl_canvas_content)
    private CustomCanvasLayout canvasContainer;
    @ViewInject(R.id.scrollview)
    private DrawScrollView drawScrollView;
    @ViewInject(R.id.horizontalscroll)
    private DrawHorizontalViw horizontalScroll;
    @ViewInject(R.id.zoom_control)
    private ZoomControls zoomControls;
    @ViewInject(R.id.iv_cancel)
    private ImageView cancelView;
    @ViewInject(R.id.iv_confirm)
    private ImageView confirmView;
    @ViewInject(R.id.iv_paste_photo)
    private ImageView pastePhotoView;
    @ViewInject(R.id.iv_background)
    private ImageView backgroundView;
    @ViewInject(R.id.iv_main_background)
    private ImageView mainBackgroundView;
    @ViewInject(R.id.iv_head_main_background)
    private ImageView headMainBackgroundView;
    /**
     * Overlay for pasted photo stickers. applyCanvasSize, onWindowFocusChanged, translateCanvas,
     * the zoom methods and restoreCanvas give it the same size, position and scale as drawView, so
     * stickers line up with the drawing beneath them.
     */
    @ViewInject(R.id.stickerview)
    private StickerView stickerView;
    @ViewInject(R.id.iv_close)
    private ImageView closeView;
    @ViewInject(R.id.iv_vip)
    private ImageView vipView;
    @ViewInject(R.id.iv_photo_level)
    private ImageView photoLevelIcon;
    @ViewInject(R.id.iv_head_photo_level)
    private ImageView headPhotoLevelView;
    @ViewInject(R.id.iv_main_undo)
    private ImageView undoView;
    @ViewInject(R.id.iv_main_redo)
    private ImageView redoView;
    @ViewInject(R.id.iv_main_clear_canvas)
    private ImageView clearCanvasView;
    @ViewInject(R.id.iv_main_text)
    private ImageView textView;
    @ViewInject(R.id.iv_main_save)
    private ImageView saveView;
    @ViewInject(R.id.layout_main_head)
    private LinearLayout layoutMainHead;
    @ViewInject(R.id.layout_main_bottom)
    private LinearLayout layoutMainBottom;
    @ViewInject(R.id.iv_main_head_paint)
    private ImageView mainHeadPaintView;
    @ViewInject(R.id.iv_main_paint)
    private ImageView paintView;
    @ViewInject(R.id.iv_head_main_paint)
    private ImageView headMainPaintView;
    @ViewInject(R.id.view_line_paint)
    private View viewLinePaint;
    @ViewInject(R.id.layout_bottom_paint)
    private LinearLayout layoutBottomPaint;
    @ViewInject(R.id.iv_main_color)
    private ImageView mainColorView;
    @ViewInject(R.id.iv_head_main_color)
    private ImageView headMainColorView;
    @ViewInject(R.id.layout_bottom_color)
    private LinearLayout layoutBottomColor;
    @ViewInject(R.id.iv_main_erase)
    private ImageView mainEraseView;
    @ViewInject(R.id.iv_head_main_erase)
    private ImageView headMainEraseView;
    @ViewInject(R.id.layout_bottom_erase)
    private LinearLayout layoutBottomErase;
    @ViewInject(R.id.iv_main_shape)
    private ImageView mainShapeView;
    @ViewInject(R.id.iv_head_main_shape)
    private ImageView headMainShapeView;
    @ViewInject(R.id.layout_bottom_shape)
    private LinearLayout layoutBottomShape;
    @ViewInject(R.id.iv_main_sticker)
    private ImageView mainStickerView;
    @ViewInject(R.id.iv_head_main_sticker)
    private ImageView headMainStickerView;
    @ViewInject(R.id.layout_bottom_sticker)
    private LinearLayout layoutBottomSticker;
    @ViewInject(R.id.layout_bottom_background)
    private LinearLayout layoutBottomBackground;
    @ViewInject(R.id.iv_main_fill_color)
    private ImageView fillColorView;
    @ViewInject(R.id.iv_main_more)
    private ImageView moreView;
    /**
     * Overlay for text being placed. It follows drawView's size, position and scale in the same
     * way as stickerView. captureTextBitmap later draws it into a canvas-sized bitmap.
     */
    @ViewInject(R.id.textstickerview)
    private TextStickerView textStickerView;
    @ViewInject(R.id.ll_paste_text_op)
    private LinearLayout pasteTextOpLayout;
    @ViewInject(R.id.iv_text_cancel)
    private ImageView textCancelView;
    @ViewInject(R.id.iv_text_confirm)
    private ImageView textConfirmView;
    @ViewInject(R.id.iv_paste_text)
    private ImageView pasteTextView;
    @ViewInject(R.id.zoom_seekbar)
    private SeekBar zoomSeekBar;
    /**
     * Shown by updateRestoreButton only while the canvas is moved or scaled away from its home
     * position. Clicking it runs restoreCanvas.
     */
    @ViewInject(R.id.layout_restore_canvas)
    private LinearLayout restoreCanvasLayout;
    @ViewInject(R.id.roat_seekbar)
    private SeekBar rotateSeekBar;
    @ViewInject(R.id.layout_horizontal_head)
    private LinearLayout layoutHorizontalHead;
    @ViewInject(R.id.ll_paste_photo_op)
    private LinearLayout pastePhotoOpLayout;
    @ViewInject(R.id.view_line_erase)
    private View viewLineErase;
    @ViewInject(R.id.iv_text_background)
    private ImageView textBackgroundView;
    @ViewInject(R.id.layout_bottom_lines)
    private LinearLayout layoutBottomLines;
    @ViewInject(R.id.ad_layout)
    private FrameLayout adLayout;
    /**
     * Sized to the canvas dimensions by initCanvasSize once the scroll view has been laid out.
     */
    @ViewInject(R.id.view_top_canvas)
    private TopCanvasView topCanvasView;

    /**
     * Main-looper handler created in initDefaults. Message 21 re-runs showInsertAd for ad retries,
     * and the handler also delays sticker and text bitmap capture by 500 ms. onDestroy removes all
     * of its callbacks and messages.
     */
    private Handler handler;

    /**
     * Canvas size in pixels. It stays 0 until layout, then comes from the scroll view size, from
     * the create-canvas dialog, or from a restored CanvasInfo header.
     */
    private int drawWidth;
    private int drawHeight;
    /**
     * Decode targets used to pick inSampleSize for picked and cropped images. initDefaults
     * replaces these initial values with half the screen size. Each later canvas sizing then sets
     * them to the canvas size, so loaded images are reduced to roughly canvas resolution.
     */
    private int defaultWidth = 480;
    private int defaultHeight = 800;
    /**
     * Visible size of the scroll view, captured once in onWindowFocusChanged. It is the upper
     * bound for a custom canvas size and the visible area used when placing stickers and text.
     */
    private int viewWidth;
    private int viewHeight;
    private final int maxAlpha = 255;
    /**
     * Mode numbers shared with DrawView.getPaintMode. The class also uses bare numbers: 4 is set
     * by the fill colour picker, 5 by enterTextMode, 6 by enterPastePhotoMode and 7 by the
     * canvas-move toggle in handleHeadOp.
     */
    public final int paintMode = 0;
    public final int eraseMode = 1;
    public final int areaSelectMode = 2;
    public final int defaultMode = eraseMode;
    private EraseSettingDialog eraseSettingDialog;
    private AppShapeSettingDialog shapeSettingDialog;
    private AppPastePhotoSelectDialog pastePhotoSelectDialog;
    private BackgroundSelectDialog backgroundSelectDialog;
    private AppColorSelectDialog fillColorDialog;
    private ClearCanvasDialog clearCanvasDialog;
    private AppCommonTipDialog deleteLayerDialog;
    private AppCommonTipDialog clearLayerDialog;
    private AppCommonTipDialog textUnlockDialog;
    private VIPTipDialog vipTipDialog;
    private AppCommonTipDialog unlockLayerDialog;
    private AppCommonTipDialog doubleFingerTipDialog;
    private AppMoreDialog moreDialog;
    private ExitAppTipDialog exitAppDialog;
    private ChangeLayerAlphaDialog changeLayerAlphaDialog;
    private AppCommonTipDialog fillColorUnlockDialog;
    private PhotoLevelDialog photoLevelDialog;
    private AppCommonTipDialog permanentCloseAdDialog;
    /**
     * Last selection of each colour dialog. It is passed back through setColorSelectInfo each time
     * that dialog is shown. initDefaults starts all of them at type 1 with black for every colour.
     */
    private ColorSelectInfo paintColorInfo;
    private ColorSelectInfo backgroundColorInfo;
    private AppColorSelectDialog paintColorDialog;
    private AppColorSelectDialog solidColorDialog;
    private SelfBackgroundDialog selfBackgroundDialog;
    private EmojSelectDialog emojSelectDialog;
    private PaintSettingDialog paintSettingDialog;
    private PaintSizeDialog paintSizeDialog;
    /**
     * Registered with the mediation SDK only while its config is not yet loaded. Its configLoad
     * re-enters initAds, which then takes the loading branch. onDestroy unregisters it.
     */
    private GMSettingConfigCallback configCallback;
    private GradientBackgroundDialog gradientBackgroundDialog;
    /**
     * Home position of the canvas views inside the container. It is set from the centred layout in
     * onWindowFocusChanged or computed by applyCanvasSize. restoreCanvas returns to it, and
     * updateRestoreButton compares against it.
     */
    private float offsetX = 0f;
    private float offsetY = 0f;
    private MoreLayerOpDialog moreLayerOpDialog;
    private ViewLayerDialog viewLayerDialog;
    /**
     * Layer edited by the alpha dialog's listener. It is replaced each time
     * showChangeLayerAlphaDialog runs, so the single reused dialog always changes the most
     * recently chosen layer.
     */
    private LayerInfo alphaLayerInfo;
    /**
     * Set before an interstitial is requested and cleared when it closes or fails. While it is
     * set, further showInsertAd calls do nothing, so two requests never overlap.
     */
    private boolean fullInsertAdShowing;

    private CreateNewCanvasDialog createCanvasDialog;
    /**
     * Set by openTextInput. When true, enterTextMode passes the centre of the visible canvas area
     * along with the text. When false, only the text itself is replaced.
     */
    private boolean centerTextInput = true;
    /**
     * Counts interstitial failures retried so far. It is reset to 0 when an ad is shown or when
     * showInsertAd declines to request one.
     */
    private int adRetryCount = 0;

    /**
     * Prompts for VIP only when the stored start count is exactly 2, and never for VIP users.
     * Declining the prompt falls through to an interstitial ad. The dialog is built once and
     * reused; onWindowFocusChanged calls this during the first canvas sizing.
     */
    private void showVipTipDialog() {
        int startTime = SharedPreferenceService.getAppStartCount();
        if (startTime == 2) {
            //VIP用户不需要弹窗提示
            if (BaseAppUtils.isVip()) {
                return;
            }
            if (vipTipDialog == null) {
                vipTipDialog = new VIPTipDialog(this);
                vipTipDialog.setListener(new VIPTipDialog.OnYesOnNoListener() {
                    @Override
                    public void onNo() {
                        showInsertAd();
                    }

                    @Override
                    public void onYes() {
                        //前往开通VIP
                        ActivityUtils.startActivity(PaintMainActivity.this, VIPActivity.class);
                    }
                });
            }
            vipTipDialog.show();
        }
    }

    /**
     * Order matters here. initDefaults creates the handler that the ad retry and delayed bitmap
     * captures rely on, and sets the first fileTimestamp, before ads, views and listeners are set
     * up. The launch interstitial is attempted last.
     */
    @Override
    public void init() {
        initDefaults();
        initAds();
        initCanvasView();
        bindListeners();
        Log.i(TAG, "after setContentView");
        checkAppUpdate2();
        initJosApps();
        checkVipPayResult();
        maybeShowInsertAd();
    }

    /**
     * Does nothing when ads are disabled. When the mediation config is already loaded, the video,
     * feed and interstitial managers start loading. Otherwise configCallback is registered, and
     * its configLoad calls this method again so loading starts once the config arrives.
     */
    private void initAds() {
        boolean openApp = PaintAppUtils.isAdEnabled();
        if (!openApp) {
            return;
        }
        if (GMMediationAdSdk.configLoadSuccess()) {
            VideoAdManager.INSTANCE.loadVideoAds(this);
            FeedAdManager.INSTANCE.loadFeedAds(this);
            FullInsertAdManager.INSTANCE.loadFullInsertAds(this);
        } else {
            if (configCallback == null) {
                configCallback = new GMSettingConfigCallback() {
                    @Override
                    public void configLoad() {
                        //配置加载完成后重新初始化广告
                        initAds();
                    }
                };
            }
            GMMediationAdSdk.registerConfigCallback(configCallback);
        }
    }

    /**
     * The zoom buttons change the scale by fixed 0.2 steps. The views passed to setClickListeners
     * are the ones whose ids onViewClick handles.
     */
    private void bindListeners() {
        zoomControls.setOnZoomInClickListener(v -> zoomInCanvas(v));
        zoomControls.setOnZoomOutClickListener(v -> zoomOutCanvas(v));
        setClickListeners(cancelView, confirmView, pastePhotoView, confirmView, backgroundView, textCancelView, textConfirmView);
        setClickListeners(textBackgroundView, pasteTextView, closeView, vipView, undoView, redoView);
        setClickListeners(clearCanvasView, textView, fillColorView, saveView, moreView);
        setClickListeners(layoutBottomPaint, layoutBottomColor, layoutBottomErase, layoutBottomShape);
        setClickListeners(layoutBottomSticker, layoutBottomBackground, mainHeadPaintView);
        setClickListeners(headMainPaintView, headMainColorView, headMainEraseView, headMainBackgroundView, headMainStickerView);
        setClickListeners(headMainBackgroundView, headMainShapeView, restoreCanvasLayout, photoLevelIcon);
        setClickListeners(headPhotoLevelView);
        // Touch listeners on both the canvas and its container hide the floating layer icon while
        // a finger is down. On release they show it again only when isSmallScreen holds.
        drawView.setUserTouchListener(new DrawView.OnUserTouchListener() {
            @Override
            public void onTouchDown() {
                photoLevelIcon.setVisibility(View.GONE);
            }

            @Override
            public void onTouchUp() {
                if (isSmallScreen()) {
                    photoLevelIcon.setVisibility(View.VISIBLE);
                }
            }
        });
        canvasContainer.setUserTouchListener(new CustomCanvasLayout.OnUserTouchListener() {
            @Override
            public void onTouchDown() {
                photoLevelIcon.setVisibility(View.GONE);
            }

            @Override
            public void onTouchUp() {
                if (isSmallScreen()) {
                    photoLevelIcon.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Shows an interstitial at launch once the stored start count reaches the threshold from the
     * online parameters. For example, a threshold of 3 shows it from the third start onward. The
     * start count is logged even when ads are disabled.
     */
    private void maybeShowInsertAd() {
        Log.i(TAG, "当前APP启动次数:" + SharedPreferenceService.getAppStartCount());
        int delay = OnlineParamManager.INSTANCE.getAppStartCountForMainInsertAd();
        Log.i(TAG, "展示插屏广告启动次数:" + delay);
        boolean openApp = PaintAppUtils.isAdEnabled();
        if (!openApp) {
            return;
        }
        if (SharedPreferenceService.getAppStartCount() >= delay) {
            showInsertAd();
        }
    }

    /**
     * Initialises the JosApps client, only on devices that DeviceUtils reports as Huawei.
     */
    private void initJosApps() {
        if (DeviceUtils.isHuaweiDevice()) {
            JosApps.getJosAppsClient(this).init();
            Log.i(TAG, "init success");
        }
    }

    /**
     * Clears every tool highlight. It hides each indicator line under the bottom bar and puts
     * every tool icon, in both the bottom bar and the horizontal header, back to its normal image.
     * Each highlight method calls this first and then marks only its own tool.
     */
    private void resetToolIcons() {
        for (int i = 0; i < layoutBottomLines.getChildCount(); i++) {
            layoutBottomLines.getChildAt(i).setVisibility(View.INVISIBLE);
        }

        paintView.setImageResource(R.drawable.ic_main_paint_normal);
        headMainPaintView.setImageResource(R.drawable.ic_main_paint_normal);

        mainColorView.setImageResource(R.drawable.ic_main_color_normal);
        headMainColorView.setImageResource(R.drawable.ic_main_color_normal);

        mainEraseView.setImageResource(R.drawable.ic_main_erase_normal);
        headMainEraseView.setImageResource(R.drawable.ic_main_erase_normal);

        mainShapeView.setImageResource(R.drawable.ic_main_shape_normal);
        headMainShapeView.setImageResource(R.drawable.ic_main_shape_normal);

        mainStickerView.setImageResource(R.drawable.ic_main_sticker_normal);
        headMainStickerView.setImageResource(R.drawable.ic_main_sticker_normal);

        mainBackgroundView.setImageResource(R.drawable.ic_main_background_normal);
        headMainBackgroundView.setImageResource(R.drawable.ic_main_background_normal);
    }

    /**
     * Screens narrower than 350 dp count as small. For example, at density 3 the threshold is 1050
     * px, so a 1080 px screen is not small but a 1000 px screen is.
     */
    private boolean isSmallScreen() {
        return DeviceUtils.getScreenWidth(x.app()) < PixeUtils.dp2px(x.app(), 350.0F);
    }

    /**
     * Marks the paint tool: selected paint icons, the paint indicator line, and the pressed
     * background on the header paint button. The fill button is set back to its normal background.
     */
    private void highlightPaintTool() {
        resetToolIcons();

        fillColorView.setBackgroundResource(R.drawable.head_item_bg);
        paintView.setImageResource(R.drawable.ic_main_paint_selected);
        headMainPaintView.setImageResource(R.drawable.ic_main_paint_selected);
        viewLinePaint.setVisibility(View.VISIBLE);
        mainHeadPaintView.setBackgroundResource(R.drawable.head_item_pressed_bg);
    }

    /**
     * The restore button is visible if x or y differs from the home offsets, or if either scale
     * differs from 1. Any difference counts, even a fraction of a pixel. translateCanvas and both
     * zoom methods call this after every change.
     */
    private void updateRestoreButton() {
        boolean canRestore = false;
        if (Math.abs(drawView.getX() - offsetX) > 0) {
            canRestore = true;
        } else if (Math.abs(drawView.getY() - offsetY) > 0) {
            canRestore = true;
        } else if (Math.abs(drawView.getScaleX() - 1) > 0) {
            canRestore = true;
        } else if (Math.abs(drawView.getScaleY() - 1) > 0) {
            canRestore = true;
        }
        restoreCanvasLayout.setVisibility(canRestore ? View.VISIBLE : View.GONE);
    }

    /**
     * Canvas-move has no icon of its own. This only clears the other highlights and unmarks the
     * fill and header-paint buttons.
     */
    private void highlightCanvasMoveTool() {
        resetToolIcons();

        fillColorView.setBackgroundResource(R.drawable.head_item_bg);
        mainHeadPaintView.setBackgroundResource(R.drawable.head_item_bg);

    }

    /**
     * Area-select, like canvas-move, only clears the other tool highlights without marking
     * anything.
     */
    private void highlightAreaSelectTool() {
        resetToolIcons();

        fillColorView.setBackgroundResource(R.drawable.head_item_bg);
        mainHeadPaintView.setBackgroundResource(R.drawable.head_item_bg);

    }

    /**
     * Marks only the fill button as pressed. restoreLastMode uses this for remembered mode 4.
     */
    private void highlightFillTool() {
        resetToolIcons();

        fillColorView.setBackgroundResource(R.drawable.head_item_pressed_bg);
        mainHeadPaintView.setBackgroundResource(R.drawable.head_item_bg);
    }

    /**
     * Marks the erase icons in both bars, shows the erase indicator line and unmarks the fill and
     * header-paint buttons.
     */
    private void highlightEraseTool() {
        resetToolIcons();
        fillColorView.setBackgroundResource(R.drawable.head_item_bg);
        mainHeadPaintView.setBackgroundResource(R.drawable.head_item_bg);
        mainEraseView.setImageResource(R.drawable.ic_main_erase_selected);
        headMainEraseView.setImageResource(R.drawable.ic_main_erase_selected);
        viewLineErase.setVisibility(View.VISIBLE);
    }

    /**
     * The background chooser is built once, but a fresh listener is attached on every call.
     */
    public void showBackgroundDialog() {
        if (backgroundSelectDialog == null) {
            backgroundSelectDialog = new BackgroundSelectDialog(this);
        }
        backgroundSelectDialog.setSelectListener(new BackgroundSelectDialog.OnSelectListener() {
            @Override
            public void onAlbum() {
                //相册导入
                String[] perms = BaseConfigs.STORAGE_PERMISSIONS;
                // Without storage permission, the request uses code 1016, and onPermissionsGranted
                // answers that code by calling pickImageFromAlbum.
                if (!EasyPermissions.hasPermissions(PaintMainActivity.this, perms)) {
                    EasyPermissions.requestPermissions(PaintMainActivity.this, getString(R.string.permission_agree_tip), 1016, perms);
                    return;
                }
                pickImageFromAlbum();
            }

            @Override
            public void onCamera() {
                try {
                    String[] perms = BaseConfigs.CAMERA_PERMISSIONS;
                    if (!EasyPermissions.hasPermissions(PaintMainActivity.this, perms)) {
                        EasyPermissions.requestPermissions(PaintMainActivity.this, getString(R.string.permission_agree_tip), 1010, perms);
                        return;
                    }
                    launchCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSelf() {
                // The self and gradient background options return silently when the network is
                // down.
                if (!NetWorkUtils.isNetworkConnected(PaintMainActivity.this)) {
                    return;
                }
                if (selfBackgroundDialog == null) {
                    selfBackgroundDialog = new SelfBackgroundDialog(PaintMainActivity.this);
                }
                selfBackgroundDialog.show();
            }

            @Override
            public void onGradient() {
                if (!NetWorkUtils.isNetworkConnected(PaintMainActivity.this)) {
                    return;
                }
                if (gradientBackgroundDialog == null) {
                    gradientBackgroundDialog = new GradientBackgroundDialog(PaintMainActivity.this);
                }
                gradientBackgroundDialog.show();
            }

            // The picked colour becomes drawView's image drawable and is remembered in
            // backgroundColorInfo, so the dialog reopens on it next time.
            @Override
            public void onSolidColor() {
                if (solidColorDialog == null) {
                    solidColorDialog = new AppColorSelectDialog(PaintMainActivity.this, new AppColorSelectDialog.OnColorSelectListener() {
                        @Override
                        public void onColorSelected(int type, int top, int bottom, int color) {
                            backgroundColorInfo = new ColorSelectInfo(type, top, bottom, color);
                            getDrawView().setImageDrawable(new ColorDrawable(color));
                        }
                    });
                }
                solidColorDialog.setDialogTitle(getString(R.string.solid_color_backgroud));
                solidColorDialog.setColorSelectInfo(backgroundColorInfo);
                // The first offset is overwritten in vertical layout by getBottomOffsetHeight,
                // which measures the visible banner and bottom bar. In horizontal layout the
                // offset stays 0. The paint and fill colour dialogs use the same pattern.
                solidColorDialog.setBottomOffset(PaintAppUtils.isHorizontalLayout(x.app()) ? 0 : PixeUtils.dp2px(x.app(), 42.0F));
                if (!PaintAppUtils.isHorizontalLayout(x.app())) {
                    solidColorDialog.setBottomOffset(getBottomOffsetHeight());
                }
                solidColorDialog.show();
            }
        });
        backgroundSelectDialog.show();
    }

    /**
     * Needs storage permission; otherwise it requests code 1012, and onPermissionsGranted calls
     * saveImage again once that is granted.
     */
    private void saveImage() {
        String[] perms = BaseConfigs.STORAGE_PERMISSIONS;
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_agree_tip), 1012, perms);
            return;
        }
        // The output name is the current fileTimestamp plus .png, or .jpg when the stored picture
        // format is 1. For example, timestamp 1700000000000 gives 1700000000000.png.
        File saveDir = CommonUtils.getWorkSaveDir();
        saveFile = new File(saveDir, fileTimestamp + ".png");
        if (SharedPreferenceService.getPictureFormat() == 1) {
            saveFile = new File(saveDir, fileTimestamp + ".jpg");
        }
        // The draft .obj with the same timestamp is deleted first. A new timestamp is then taken,
        // so the next save or draft uses a new name and does not overwrite this one.
        deleteCachedObj();
        fileTimestamp = System.currentTimeMillis();
        // Outside mode 6, a loading dialog is shown and saveToFile's callback dismisses it.
        if (drawView.getPaintMode() == 6) {
            getStickerBitmaps(list -> discardStickerList(list));
        } else {
            AlertDialog dialog = DialogUtils.createLoadingDialog(PaintMainActivity.this, false);
            drawView.saveToFile(saveFile.getAbsolutePath(), 1, true, saved -> dismissDialog(dialog, saved));
        }
    }

    private static void discardStickerList(List list) {

    }

    private static void dismissDialog(AlertDialog dialog, boolean saved) {
        DialogUtils.dismiss(dialog);
    }

    /**
     * Removes <timestamp>.obj from the draft directory for the current fileTimestamp, if that file
     * exists.
     */
    private void deleteCachedObj() {
        long timestamp = getTimestamp();
        File saveObjDir = CommonUtils.getDraftDir();
        File saveFile = new File(saveObjDir, timestamp + ".obj");
        if (saveFile.exists()) {
            saveFile.delete();
        }
    }

    /**
     * Always closes the loading dialog first. A chooser opens only when the media scanner produced
     * a Uri, which is attached as EXTRA_STREAM. A null Uri ends without a chooser.
     */
    private void shareFile(AlertDialog dialog, Uri file, Intent intent) {
        DialogUtils.dismiss(dialog);
        if (file != null) {
            Log.i(TAG, "shareFile->uri:" + file);
            intent.putExtra(Intent.EXTRA_STREAM, file);
            ActivityUtils.startActivity(PaintMainActivity.this, Intent.createChooser(intent, getString(R.string.share_select)));
        }
    }

    /**
     * Built once with onPaintColorSelected as the listener. Each show restores the last paint
     * colour selection.
     */
    private void showPaintColorDialog() {
        if (paintColorDialog == null) {
            paintColorDialog = new AppColorSelectDialog(this, (type, top, bottom, color) -> onPaintColorSelected(type, top, bottom, color));
        }
        paintColorDialog.setColorSelectInfo(paintColorInfo);
        paintColorDialog.setDialogTitle(getString(R.string.paint_color));
        paintColorDialog.setBottomOffset(PaintAppUtils.isHorizontalLayout(x.app()) ? 0 : PixeUtils.dp2px(x.app(), 42.0F));
        if (!PaintAppUtils.isHorizontalLayout(x.app())) {
            paintColorDialog.setBottomOffset(getBottomOffsetHeight());
        }
        paintColorDialog.show();
    }

    /**
     * The toast appears only on a real mode change. The seek bars are still hidden, canvas-move is
     * still ended and the paint highlight is still redrawn every time, so this also refreshes the
     * toolbar when paint mode is already active.
     */
    private void switchToPaintMode() {
        if (drawView.getPaintMode() != paintMode) {
            drawView.setPaintMode(paintMode);
            ViewUtils.showToastById(R.string.paint_mode);
        }
        hideSeekBars();
        resetCanvasMoveFlag();
        highlightPaintTool();
    }

    /**
     * Unlike paint mode, the erase highlight is redrawn only on a real change. The erase settings
     * dialog opens on every call.
     */
    private void switchToEraseMode() {
        if (drawView.getPaintMode() != eraseMode) {
            drawView.setPaintMode(eraseMode);
            ViewUtils.showToastById(R.string.eraser_mode);
            highlightEraseTool();
        }
        hideSeekBars();
        resetCanvasMoveFlag();
        showEraseSettingDialog();
    }

    /**
     * Built once. Pen size changes from the dialog go straight to drawView.
     */
    private void showPenSizeDialog() {
        if (paintSizeDialog == null) {
            paintSizeDialog = new PaintSizeDialog(this, new PaintSizeDialog.OnPaintSizeChangeListener() {
                @Override
                public void onPaintSizeChanged(int size) {
                    drawView.setPenSize(size);
                }
            });
        }
        // The float pen size is truncated for the dialog; for example, 12.7 is shown as 12.
        paintSizeDialog.setPaintSize((int) drawView.getPenSize());
        paintSizeDialog.show();
    }

    private void showPaintSettingDialog() {
        if (paintSettingDialog == null) {
            paintSettingDialog = new PaintSettingDialog(this);
        }
        paintSettingDialog.show();
    }

    private void showMoreDialog() {
        if (moreDialog == null) {
            moreDialog = new AppMoreDialog(this);
        }
        moreDialog.show();
    }

    public void showEraseSettingDialog() {
        if (eraseSettingDialog == null) {
            eraseSettingDialog = new EraseSettingDialog(this);
        }
        eraseSettingDialog.show();
    }

    public void showShapeSettingDialog() {
        if (shapeSettingDialog == null) {
            shapeSettingDialog = new AppShapeSettingDialog(this);
        }
        shapeSettingDialog.show();
    }

    /**
     * Each paste option needs at least one visible layer; otherwise a toast is shown and nothing
     * starts. A fresh listener is attached on every call.
     */
    public void showPastePhotoSelectDialog() {
        if (pastePhotoSelectDialog == null) {
            pastePhotoSelectDialog = new AppPastePhotoSelectDialog(this);
        }
        pastePhotoSelectDialog.setSelectListener(new AppPastePhotoSelectDialog.OnSelectListener() {
            @Override
            public void onAlbumSelected() {
                //相册上传
                String[] perms = BaseConfigs.STORAGE_PERMISSIONS;
                if (!EasyPermissions.hasPermissions(PaintMainActivity.this, perms)) {
                    EasyPermissions.requestPermissions(PaintMainActivity.this, getString(R.string.permission_agree_tip), 1017, perms);
                    return;
                }
                // The album path checks permission (code 1017) before checking the layer. The
                // camera path below checks the layer first, then permission (code 1011). The
                // granted callbacks for those codes re-run pickImageFromGallery and
                // launchCameraSafely.
                if (!drawView.hasVisibleLayer()) {
                    ViewUtils.showToastById(R.string.empty_visible_layer_tip);
                    return;
                }
                pickImageFromGallery();
            }

            @Override
            public void onCameraSelected() {
                if (!drawView.hasVisibleLayer()) {
                    ViewUtils.showToastById(R.string.empty_visible_layer_tip);
                    return;
                }
                //相机拍摄
                String[] perms = BaseConfigs.CAMERA_PERMISSIONS;
                if (!EasyPermissions.hasPermissions(PaintMainActivity.this, perms)) {
                    EasyPermissions.requestPermissions(PaintMainActivity.this, getString(R.string.permission_agree_tip), 1011, perms);
                    return;
                }
                launchCameraSafely();
            }

            @Override
            public void onEmojiSelected() {
                if (!drawView.hasVisibleLayer()) {
                    ViewUtils.showToastById(R.string.empty_visible_layer_tip);
                    return;
                }
                //表情贴纸
                if (emojSelectDialog == null) {
                    emojSelectDialog = new EmojSelectDialog(PaintMainActivity.this, drawView, stickerView);
                }
                emojSelectDialog.show();
            }
        });
        pastePhotoSelectDialog.show();
    }

    /**
     * Uses ACTION_GET_CONTENT with request code 1002. onActivityResult treats that code as a
     * paste, entering mode 6 before cropping. When no app can handle the intent, a toast is shown
     * instead.
     */
    private void pickImageFromGallery() {
        Intent openAlbumIntent = new Intent();
        openAlbumIntent.setType("image/*");
        openAlbumIntent.setAction(Intent.ACTION_GET_CONTENT);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(openAlbumIntent, 0);
        if (list == null || list.size() == 0) {
            ViewUtils.showToastById(R.string.no_install_album_app);
            return;
        }
        ActivityUtils.startActivityForResult(PaintMainActivity.this, openAlbumIntent, 1002);
    }

    /**
     * Same as launchCamera, but with request code 1001, whose result becomes a sticker, and every
     * exception is caught and printed. The photo goes to a new randomly named .jpg in the external
     * storage root.
     */
    private void launchCameraSafely() {
        try {
            capturePath = Environment.getExternalStorageDirectory() + File.separator + UUID.randomUUID().toString() + ".jpg";
            Uri uri = FileProvider.getUriForFile(PaintMainActivity.this, getPackageName() + ".fileprovider", new File(capturePath));
            if (Build.VERSION.SDK_INT < 24) {
                uri = Uri.fromFile(new File(capturePath));
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            PackageManager pm = getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            if (list == null || list.size() == 0) {
                ViewUtils.showToastById(R.string.no_install_camera_app);
                return;
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            ActivityUtils.startActivityForResult(PaintMainActivity.this, intent, 1001);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Camera capture whose result becomes the canvas background, using request code 1. Unlike
     * launchCameraSafely it catches nothing itself; its onCamera caller catches and prints
     * exceptions.
     */
    private void launchCamera() {
        capturePath = Environment.getExternalStorageDirectory() + File.separator + UUID.randomUUID().toString() + ".jpg";
        Uri uri = FileProvider.getUriForFile(PaintMainActivity.this, getPackageName() + ".fileprovider", new File(capturePath));
        if (Build.VERSION.SDK_INT < 24) {
            uri = Uri.fromFile(new File(capturePath));
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        if (list == null || list.size() == 0) {
            ViewUtils.showToastById(R.string.no_install_camera_app);
            return;
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        ActivityUtils.startActivityForResult(PaintMainActivity.this, intent, 1);
    }

    /**
     * Album pick with ACTION_PICK and request code 2, whose result becomes the background.
     */
    private void pickImageFromAlbum() {
        Intent openAlbumIntent = new Intent();
        openAlbumIntent.setType("image/*");
        openAlbumIntent.setAction(Intent.ACTION_PICK);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(openAlbumIntent, 0);
        if (list == null || list.size() == 0) {
            ViewUtils.showToastById(R.string.no_install_album_app);
            return;
        }
        ActivityUtils.startActivityForResult(PaintMainActivity.this, openAlbumIntent, 2);
    }

    //打开裁剪界面，isBackground为true时裁剪结果作为画布背景
    private boolean startCrop(Uri uri, boolean isBackground) {
        // The crop is written to a new random .png path kept in tempPhotoPath. It is capped at
        // half the canvas size with the canvas aspect ratio; for example, a 1080x1920 canvas gives
        // a maximum of 540x960 and aspect 0.5625.
        tempPhotoPath = Environment.getExternalStorageDirectory() + File.separator + UUID.randomUUID().toString() + ".png";
        Intent intent = new Intent(this, CustomCropActivity.class);
        intent.putExtra("photo_path", uri);
        intent.putExtra("crop_path", tempPhotoPath);
        intent.putExtra("crop_max_width", drawWidth / 2);
        intent.putExtra("crop_max_height", drawHeight / 2);
        intent.putExtra("crop_aspect", drawWidth * 1.0F / drawHeight);
        // In mode 6, a free crop with aspect 1.0 is requested with code 8, and the result becomes
        // a sticker. Otherwise code 4 makes the result the background. The method returns true on
        // every path.
        if (isBackground) {
            ActivityUtils.startActivityForResult(this, intent, 4);
            intent.putExtra("is_free_crop", false);
        } else if (drawView.getPaintMode() == 6) {
            intent.putExtra("is_free_crop", true);
            intent.putExtra("crop_aspect", 1.0F);
            ActivityUtils.startActivityForResult(this, intent, 8);
        } else {
            intent.putExtra("is_free_crop", false);
            ActivityUtils.startActivityForResult(this, intent, 4);
        }
        return true;
    }

    /**
     * Called with null as soon as a paste source returns, so mode 6 is already set when startCrop
     * checks it. It is called again with the decoded crop. The previous mode is remembered only on
     * first entry, so repeated pastes still return to the mode used before pasting began.
     */
    public void enterPastePhotoMode(Bitmap photo) {
        if (drawView.getPaintMode() != 6) {
            drawView.setLastMode(drawView.getPaintMode());
            drawView.setPaintMode(6);
            ViewUtils.showToastById(R.string.paste_photo_mode);
        }
        if (photo != null) {
            hideSeekBars();
            resetCanvasMoveFlag();
            stickerView.setVisibility(View.VISIBLE);
            Log.i(TAG, "enterPastePhotoMode->scrollX:" + horizontalScroll.getScrollX());
            Log.i(TAG, "enterPastePhotoMode->scrollY:" + drawScrollView.getScrollY());
            int canvasViewWidth = canvasContainer.getWidth();
            int canvasViewHeight = canvasContainer.getHeight();
            // Scroll positions become canvas coordinates by dividing by the scale. For example,
            // scrollX 300 at scale 1.5 gives offsetX 200, and a 1080 px wide view covers 720
            // canvas pixels.
            int offsetX = (int) ((1.0f * horizontalScroll.getScrollX()) / drawView.getScaleX());
            int offsetY = (int) ((1.0f * drawScrollView.getScrollY()) / drawView.getScaleY());
            int areaWidth = (int) ((1.0f * viewWidth) / drawView.getScaleX());
            int areaHeight = (int) ((1.0f * viewHeight) / drawView.getScaleY());
            Log.i(TAG, "enterPastePhotoMode->offsetX:" + offsetX);
            Log.i(TAG, "enterPastePhotoMode->offsetY:" + offsetY);
            Log.i(TAG, "enterPastePhotoMode->areaWidth:" + areaWidth);
            Log.i(TAG, "enterPastePhotoMode->areaHeight:" + areaHeight);
            // When the container fits inside the view on an axis, that axis uses the whole canvas
            // extent starting from 0 instead of the scrolled window.
            if (canvasViewWidth <= viewWidth) {
                areaWidth = drawView.getWidth();
                offsetX = 0;
            }
            if (canvasViewHeight <= viewHeight) {
                areaHeight = drawView.getHeight();
                offsetY = 0;
            }
            stickerView.a(photo, offsetX, offsetY, areaWidth, areaHeight);
            // Until finishPastePhoto runs, the canvas ignores touches and the paste confirm bar
            // replaces the head and bottom bars.
            drawView.setTouchable(false);
            layoutMainHead.setVisibility(View.INVISIBLE);
            pastePhotoOpLayout.setVisibility(View.VISIBLE);
            layoutMainHead.setVisibility(View.INVISIBLE);
            layoutMainBottom.setVisibility(View.GONE);
        }
    }

    /**
     * canvasMoveMode is a static flag on DrawView that header op 19 toggles. Clearing it ends
     * canvas-move without touching the paint mode.
     */
    public void resetCanvasMoveFlag() {
        DrawView.canvasMoveMode = false;
    }

    /**
     * Hides the seek bars and ends canvas-move once the shape dialog closes.
     */
    public void onShapeDialogDismissed() {
        hideSeekBars();
        resetCanvasMoveFlag();
    }

    /**
     * Redraws the paint tool highlight.
     */
    public void refreshToolbarState() {
        highlightPaintTool();
    }

    /**
     * Restores canvas touch and the toolbars; the bottom bar returns only in vertical layout.
     */
    public void finishPastePhoto(boolean save) {
        layoutMainHead.setVisibility(View.VISIBLE);
        if (PaintAppUtils.isHorizontalLayout(x.app())) {
            layoutMainBottom.setVisibility(View.GONE);
        } else {
            layoutMainBottom.setVisibility(View.VISIBLE);
        }
        pastePhotoOpLayout.setVisibility(View.GONE);
        drawView.setTouchable(true);
        // Stickers are committed only when save is true and at least one exists. In that case the
        // bitmaps are collected after a 500 ms delay and drawn by pastePhotoToCanvas.
        if (stickerView.getBank() == null || stickerView.getBank().size() == 0 || !save) {
            stickerView.b();
            stickerView.setVisibility(View.INVISIBLE);
        } else {
            AlertDialog dialog = DialogUtils.createLoadingDialog(PaintMainActivity.this, false);
            getStickerBitmaps(list -> pastePhotoToCanvas(dialog, list));
        }
        // This runs immediately, before the delayed sticker commit finishes.
        restoreLastMode();
    }

    /**
     * A null or empty list only closes the loading dialog. Otherwise drawPastePhotos draws the
     * stickers, and its completion callback hides the sticker view.
     */
    private void pastePhotoToCanvas(AlertDialog dialog, List list) {
        DialogUtils.dismiss(dialog);
        if (list == null || list.size() == 0) {
            return;
        }
        drawView.drawPastePhotos(list, new DrawView.OnDrawPastePhotoFinishedListener() {
            @Override
            public void onPastePhotoDrawn() {
                //清空贴纸列表
                stickerView.b();
                stickerView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * With no stickers it returns without calling the listener at all.
     */
    public void getStickerBitmaps(OnGetStickerBitmapFinishListener listener) {
        if (stickerView.getBank() == null || stickerView.getBank().size() == 0) {
            return;
        }
        StickerItem item = stickerView.getCurrentItem();
        StickerItem lastItem = stickerView.getLastItem();
        // Sets j to false on the current and last sticker items, then invalidates the view.
        if (item != null && item.j) {
            item.j = false;
        }
        if (lastItem != null && lastItem.j) {
            lastItem.j = false;
        }
        stickerView.invalidate();
        // The 500 ms delay lets the redraw requested above happen before collectStickerBitmaps
        // reads the items.
        handler.postDelayed(() -> collectStickerBitmaps(listener), 500);
    }

    /**
     * Builds one PastePhotoSaveInfo per item in the sticker bank, taking the item's a as the
     * bitmap and its h as the matrix. The list follows the iteration order of the bank's values().
     */
    private void collectStickerBitmaps(OnGetStickerBitmapFinishListener listener) {
        Collection<StickerItem> items = stickerView.getBank().values();
        List<PastePhotoSaveInfo> list = new ArrayList<>(20);
        for (StickerItem item : items) {
            PastePhotoSaveInfo info = new PastePhotoSaveInfo();
            info.setBitmap(item.a);
            info.setMatrix(item.h);
            list.add(info);
        }
        if (listener != null) {
            listener.onFinish(list);
        }
    }

    /**
     * Moves the canvas and both overlays by the same delta, so stickers and text stay aligned with
     * the drawing. The restore button is then re-evaluated.
     */
    public void translateCanvas(float disX, float disY) {
        Log.i(TAG, "translateCanvas->原始x坐标:" + drawView.getX());
        Log.i(TAG, "translateCanvas->原始y坐标:" + drawView.getY());
        // Only logged: the on-screen top-left after scaling about the centre. For example, width
        // 1000 at scale 0.8 and x 0 gives actualX 100.
        float actualX = drawView.getX() + (drawView.getWidth() - drawView.getWidth() * drawView.getScaleX()) / 2;
        float actualY = drawView.getY() + (drawView.getHeight() - drawView.getHeight() * drawView.getScaleY()) / 2;
        Log.i(TAG, "translateCanvas->实际X坐标:" + actualX);
        Log.i(TAG, "translateCanvas->实际y坐标:" + actualY);
        float translateX = drawView.getX() + disX;
        float translateY = drawView.getY() + disY;
        drawView.setX(translateX);
        drawView.setY(translateY);
        stickerView.setX(translateX);
        stickerView.setY(translateY);
        textStickerView.setX(translateX);
        textStickerView.setY(translateY);
        updateRestoreButton();
    }

    /**
     * Maps the remembered mode back to a toolbar state: 0 paint, 4 fill highlight, 2 area select,
     * 1 erase. Any other value is replaced by paint mode.
     */
    public void restoreLastMode() {
        int lastMode = drawView.getLastMode();
        drawView.setPaintMode(lastMode);
        // setPaintMode(lastMode) has already run, so the switch methods called below see no change
        // and skip their mode-change toasts.
        if (lastMode == paintMode) {
            switchToPaintMode();
        } else if (lastMode == 4) {
            highlightFillTool();
        } else if (lastMode == areaSelectMode) {
            switchToAreaSelect();
        } else if (lastMode == eraseMode) {
            hideSeekBars();
            resetCanvasMoveFlag();
            highlightEraseTool();
        } else {
            drawView.setPaintMode(paintMode);
            switchToPaintMode();
        }
    }

    /**
     * Enters mode 5, remembering the prior mode only on first entry. Seek bars are hidden and
     * canvas-move ends before the text overlay and its help box are shown.
     */
    public void enterTextMode(String text, int color, int fontType, int fontStyle, String fontName, String fontPath, int decorator) {
        if (drawView.getPaintMode() != 5) {
            drawView.setLastMode(drawView.getPaintMode());
            drawView.setPaintMode(5);
            ViewUtils.showToastById(R.string.text_mode);
        }
        hideSeekBars();
        resetCanvasMoveFlag();
        textStickerView.setVisibility(View.VISIBLE);
        textStickerView.setShowHelpBox(true);
        int canvasViewWidth = canvasContainer.getWidth();
        int canvasViewHeight = canvasContainer.getHeight();
        // The visible canvas area is computed the same way as in enterPastePhotoMode: scroll
        // divided by scale, or the whole canvas on an axis where the container fits inside the
        // view.
        int offsetX = (int) ((1.0f * horizontalScroll.getScrollX()) / drawView.getScaleX());
        int offsetY = (int) ((1.0f * drawScrollView.getScrollY()) / drawView.getScaleY());
        int areaWidth = (int) ((1.0f * viewWidth) / drawView.getScaleX());
        int areaHeight = (int) ((1.0f * viewHeight) / drawView.getScaleY());
        if (canvasViewWidth <= viewWidth) {
            areaWidth = drawView.getWidth();
            offsetX = 0;
        }
        if (canvasViewHeight <= viewHeight) {
            areaHeight = drawView.getHeight();
            offsetY = 0;
        }
        // With centerTextInput, the area centre is passed along with the text. For example,
        // offsets 200,0 and an area of 720x1280 give 560,640.
        if (centerTextInput) {
            textStickerView.j(text, offsetX + areaWidth / 2, offsetY + areaHeight / 2);
        } else {
            textStickerView.setText(text);
        }
        textStickerView.setTextColor(color);
        textStickerView.i(fontType, fontName, fontPath);
        textStickerView.setFontStyle(fontStyle);
        textStickerView.setFontDecoratorType(decorator);
        // Until finishTextInput runs, the canvas ignores touches and the text confirm bar replaces
        // the toolbars.
        drawView.setTouchable(false);
        layoutMainHead.setVisibility(View.INVISIBLE);
        layoutMainBottom.setVisibility(View.GONE);
        pasteTextOpLayout.setVisibility(View.VISIBLE);
    }

    public int getCanvasContainerWidth() {
        return canvasContainer.getWidth();
    }

    public int getCanvasHeight() {
        return canvasContainer.getHeight();
    }

    /**
     * Restores canvas touch and the toolbars; the bottom bar returns only in vertical layout.
     */
    public void finishTextInput(boolean apply) {
        layoutMainHead.setVisibility(View.VISIBLE);
        layoutMainBottom.setVisibility(PaintAppUtils.isHorizontalLayout(x.app()) ? View.GONE : View.VISIBLE);
        pasteTextOpLayout.setVisibility(View.GONE);
        drawView.setTouchable(true);
        // On apply, a loading indicator is shown, the text overlay is captured 500 ms later and
        // applyTextBitmap merges it. restoreLastMode below runs before that capture.
        if (!apply) {
            textStickerView.a();
            textStickerView.h();
            textStickerView.setVisibility(View.GONE);
        } else {
            showDefaultLoading(false);
            getTextBitmap(bitmap -> applyTextBitmap(bitmap));
        }
        restoreLastMode();
    }

    /**
     * A null bitmap, from a failed allocation in captureTextBitmap, only dismisses the loading
     * indicator and leaves the text overlay as it is.
     */
    private void applyTextBitmap(Bitmap bitmap) {
        dismissLoading();
        if (bitmap == null) {
            return;
        }
        // The capture has canvas size, so it is added at 0,0. It is recycled after addBitmap
        // returns.
        drawView.addBitmap(bitmap, 0, 0);
        textStickerView.a();
        textStickerView.h();
        textStickerView.setVisibility(View.GONE);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Allocates a full canvas-size ARGB_8888 bitmap. Errors such as OutOfMemoryError are caught as
     * well as exceptions; for example, 1080x1920 needs about 8.3 MB at 4 bytes per pixel. On
     * failure it shows a toast and reports null to the listener.
     */
    private void captureTextBitmap(OnGetTextFinishListener listener) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            ViewUtils.showToastById(R.string.operation_failed_try_again);
            if (listener != null) {
                listener.onFinish(null);
            }
            return;
        }
        // The overlay has the canvas size and the same position, so drawing it into a bitmap from
        // 0,0 keeps each text at its canvas position.
        Canvas canvas = new Canvas(bitmap);
        textStickerView.draw(canvas);
        if (listener != null) {
            listener.onFinish(bitmap);
        }
    }

    /**
     * The help box is hidden and the view invalidated first. The 500 ms delay lets the frame
     * without the help box be drawn before it is captured.
     */
    public void getTextBitmap(OnGetTextFinishListener listener) {
        textStickerView.setShowHelpBox(false);
        textStickerView.invalidate();
        handler.postDelayed(() -> captureTextBitmap(listener), 500);
    }

    /**
     * The layer panel and its listener are built once. Each show refreshes the aspect ratio and
     * the layer list from drawView.
     */
    private void showPhotoLevelDialog() {
        Log.i(TAG, "showPhotoLevelView");
        if (photoLevelDialog == null) {
            photoLevelDialog = new PhotoLevelDialog(this);
            photoLevelDialog.setOnLayerListener(new PhotoLevelDialog.OnLayerListener() {
                @Override
                public void onDeleteLayer(int position, LayerInfo layer) {
                    //删除图层
                    Log.i(TAG, "删除图层:" + position);
                    showDeleteLayerDialog(position);
                }

                @Override
                public void onClearLayer(int position, LayerInfo layer) {
                    //清空图层
                    Log.i(TAG, "清空图层:" + position);
                    showClearLayerDialog(position);
                }

                @Override
                public void onLayerSelected(int position, LayerInfo layer) {
                    //预览图层
                    Log.i(TAG, "预览图层");
                    showViewLayerDialog(layer);
                }

                @Override
                public void onMoreClick(int position, LayerInfo layer) {
                    Log.i(TAG, "更多操作:" + position);
                    showMoreLayerOpDialog(position, layer);
                }

                @Override
                public void onNewLayer() {
                    List<LayerInfo> list = drawView.getLayerInfos();
                    // When a non-VIP user already has more than one layer and the VIP limit is on,
                    // the unlock dialog appears instead. For example, a third layer needs VIP.
                    // After adding, the panel receives the refreshed list.
                    if (!BaseAppUtils.isVip() && list != null && list.size() > 1 && PaintAppUtils.isVipLimitEnabled()) {
                        showUnlockLayerDialog();
                    } else {
                        drawView.addNewLayer();
                        photoLevelDialog.setLayers(drawView.getLayerInfos());
                        photoLevelDialog.refreshLayers();
                    }
                }

                // Reads the hidden flag as the panel left it, logs it, and redraws the canvas so
                // the change shows.
                @Override
                public void onToggleHide(int position, LayerInfo layer) {
                    if (layer.isHide()) {
                        //隐藏图层
                        Log.i(TAG, "隐藏图层:" + position);
                    } else {
                        //显示图层
                        Log.i(TAG, "显示图层");
                    }
                    drawView.refreshCanvas();
                }
            });
        }
        // Width over height of the canvas; for example, 1080x1920 gives 0.5625.
        float ratio = drawView.getWidth() * 1.0f / drawView.getHeight();
        photoLevelDialog.setScale(ratio);
        photoLevelDialog.setLayers(drawView.getLayerInfos());
        photoLevelDialog.show();
    }

    /**
     * Passes the layer, its index and the current layer count to the dialog before it is shown.
     * The listener is replaced on every call so the actions act on this position.
     */
    private void showMoreLayerOpDialog(int position, LayerInfo layerInfo) {
        if (moreLayerOpDialog == null) {
            moreLayerOpDialog = new MoreLayerOpDialog(this);
        }
        moreLayerOpDialog.setLayerInfo(layerInfo);
        moreLayerOpDialog.setLayerIndex(position);
        moreLayerOpDialog.setLayerCount(drawView.getLayerInfos().size());
        moreLayerOpDialog.setListener(new MoreLayerOpDialog.LayerOpListener() {
            @Override
            public void onDeleteLayer(int position, LayerInfo layer) {
                //删除图层
                showDeleteLayerDialog(position);
            }

            @Override
            public void onClearLayer(int position, LayerInfo layer) {
                //清空图层
                showClearLayerDialog(position);
            }

            @Override
            public void onMergeDownLayer(int position, LayerInfo layer) {
                //向下合并
                mergeLayerDown(position);
            }

            @Override
            public void onCopyLayer(int position, LayerInfo layer) {
                //创建副本
                //未开通VIP如果使用多个图层，则显示开通VIP的提示对话框
                duplicateLayer(position);
            }

            @Override
            public void onMoveDownLayer(int position, LayerInfo layer) {
                //向下移动
                moveLayerDown(position);
            }

            @Override
            public void onLayerAlpha(int position, LayerInfo layer) {
                //调节透明度
                changeLayerAlpha(layer);
            }

            @Override
            public void onMoveUpLayer(int position, LayerInfo layer) {
                //向上移动
                moveLayerUp(position);
            }
        });
        moreLayerOpDialog.show();
    }

    /**
     * Swaps the layer with the one at position + 1, editing drawView's list in place. For example,
     * with three layers, position 1 swaps entries 1 and 2. The last index returns unchanged. The
     * panel and canvas are refreshed afterwards.
     */
    private void moveLayerUp(int position) {
        List<LayerInfo> list = drawView.getLayerInfos();
        if (list == null || list.size() == 0) {
            return;
        }
        if (position + 1 >= list.size()) {
            return;
        }
        //需要交换位置的图层
        LayerInfo target = list.get(position + 1);
        LayerInfo current = list.get(position);
        list.set(position + 1, current);
        list.set(position, target);
        photoLevelDialog.setLayers(list);
        photoLevelDialog.refreshLayers();
        drawView.refreshCanvas();
    }

    /**
     * Swaps the layer with the one at position - 1 in drawView's list. Position 0 returns
     * unchanged.
     */
    private void moveLayerDown(int position) {
        List<LayerInfo> list = drawView.getLayerInfos();
        if (list == null || list.size() == 0) {
            return;
        }
        if (position - 1 < 0) {
            return;
        }
        //需要交换位置的图层
        LayerInfo target = list.get(position - 1);
        LayerInfo current = list.get(position);
        list.set(position - 1, current);
        list.set(position, target);
        photoLevelDialog.setLayers(list);
        photoLevelDialog.refreshLayers();
        drawView.refreshCanvas();
    }

    /**
     * Non-VIP users who already have more than one layer get the unlock dialog instead of a copy.
     */
    private void duplicateLayer(int position) {
        List<LayerInfo> list = drawView.getLayerInfos();
        if (list == null || list.size() == 0) {
            return;
        }
        if (!BaseAppUtils.isVip() && list.size() > 1) {
            showUnlockLayerDialog();
        } else {
            //复制图层
            LayerInfo info = list.get(position);
            // The copy gets a bitmap from Bitmap.createBitmap(source), copied draw info lists, an
            // empty list and the same last full-image index.
            LayerInfo newInfo = new LayerInfo(info.isHide(), Bitmap.createBitmap(info.getBitmap()), PaintAppUtils.copyDrawInfos(info.getSaveDrawInfos()), new ArrayList<>(), PaintAppUtils.copyDrawInfos(info.getFullImageDrawInfos()), info.getLastFullImgIndex());
            // The copy goes right after the source. For example, position 1 of [A,B,C] gives
            // [A,B,B',C]; a copy of the last layer is appended.
            if (position + 1 < list.size()) {
                //复制的图层插入到原图层之后
                List<LayerInfo> lowerLayers = new ArrayList<>(list.subList(position + 1, list.size()));
                List<LayerInfo> upperLayers = new ArrayList<>(list.subList(0, position + 1));
                list.clear();
                list.addAll(upperLayers);
                list.add(newInfo);
                list.addAll(lowerLayers);
            } else {
                list.add(newInfo);
            }
            photoLevelDialog.setLayers(list);
            photoLevelDialog.refreshLayers();
            drawView.refreshCanvas();
        }
    }

    /**
     * Closes the layer panel, when showing, before opening the alpha dialog.
     */
    private void changeLayerAlpha(LayerInfo layerInfo) {
        Log.i(TAG, "changeLayerAlpha->当前图层透明度：" + layerInfo.getLayerAlpha());
        if (photoLevelDialog != null && photoLevelDialog.isShowing()) {
            photoLevelDialog.dismiss();
        }
        showChangeLayerAlphaDialog(layerInfo);
    }

    private void showChangeLayerAlphaDialog(LayerInfo layerInfo) {
        alphaLayerInfo = layerInfo;
        if (changeLayerAlphaDialog == null) {
            changeLayerAlphaDialog = new ChangeLayerAlphaDialog(this);
        }
        changeLayerAlphaDialog.setAlpha(layerInfo.getLayerAlpha());
        // Each slider change is written into alphaLayerInfo and the canvas redrawn, so the effect
        // is live.
        changeLayerAlphaDialog.setAlphaChangeListener(new ChangeLayerAlphaDialog.OnLayerAlphaChangeListener() {
            @Override
            public void onAlphaChanged(int alpha) {
                Log.i(TAG, "当前透明度值:" + alpha);
                alphaLayerInfo.setLayerAlpha(alpha);
                drawView.refreshCanvas();
            }
        });
        changeLayerAlphaDialog.show();
    }

    /**
     * Merges the layer at position into the one at position - 1.
     */
    private void mergeLayerDown(int position) {
        List<LayerInfo> list = drawView.getLayerInfos();
        if (list == null || list.size() == 0) {
            return;
        }
        // Position 0 has nothing beneath it and returns unchanged.
        if (position - 1 < 0) {
            return;
        }
        List<LayerInfo> upperLayers;
        if (position + 1 >= list.size()) {
            upperLayers = new ArrayList<>();
        } else {
            upperLayers = new ArrayList<>(list.subList(position + 1, list.size()));
        }
        // The list is rebuilt from the layers below the pair, then the merged layer, then the
        // layers above. For example, [A,B,C,D] at position 2 gives [A, B+C, D].
        List<LayerInfo> lowerLayers = new ArrayList<>(list.subList(0, position - 1));
        LayerInfo current = list.get(position);
        LayerInfo below = list.get(position - 1);
        Bitmap currentDit = current.getBitmap();
        Bitmap belowBit = below.getBitmap();
        // The lower bitmap is drawn first and the current one on top, into a new bitmap sized like
        // the current layer. Both are drawn from 0,0.
        Bitmap merged = Bitmap.createBitmap(currentDit.getWidth(), currentDit.getHeight(), Bitmap.Config.ARGB_8888);
        // The merged layer's history is two mode-8 entries, each written to file by
        // saveImgDataToFile: the lower bitmap and then the merged bitmap.
        List<DrawInfo> belowInfos = new ArrayList<>();
        DrawInfo baseDraw = new DrawInfo();
        baseDraw.setMode(8);
        baseDraw.setImgType(11);
        baseDraw.setOriginImgType(11);
        baseDraw.setImgX(0);
        baseDraw.setImgY(0);
        baseDraw.setImgWidth(belowBit.getWidth());
        baseDraw.setImgHeight(belowBit.getHeight());
        baseDraw.saveImgDataToFile(belowBit, true);
        belowInfos.add(baseDraw);
        Canvas canvas = new Canvas(merged);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        canvas.drawBitmap(belowBit, 0, 0, paint);
        canvas.drawBitmap(currentDit, 0, 0, paint);
        DrawInfo upperDraw = new DrawInfo();
        upperDraw.setMode(8);
        upperDraw.setImgType(11);
        upperDraw.setOriginImgType(11);
        upperDraw.setImgX(0);
        upperDraw.setImgY(0);
        upperDraw.setImgWidth(merged.getWidth());
        upperDraw.setImgHeight(merged.getHeight());
        upperDraw.saveImgDataToFile(merged, true);
        belowInfos.add(upperDraw);
        // The merged layer keeps the lower layer's hidden flag. Its other two lists start empty
        // and its last index is -1.
        LayerInfo newLayer = new LayerInfo(below.isHide(), merged, belowInfos, new ArrayList<>(), new ArrayList<>(), -1);
        list.clear();
        list.addAll(lowerLayers);
        list.add(newLayer);
        list.addAll(upperLayers);
        photoLevelDialog.setLayers(list);
        photoLevelDialog.refreshLayers();
        drawView.refreshCanvas();
    }

    /**
     * Requests an interstitial only when ads are enabled, the online switch allows it and no
     * request is pending. Closing the ad offers the permanent close-ads dialog.
     */
    public void showInsertAd() {
        if (PaintAppUtils.isAdEnabled() && OnlineParamManager.INSTANCE.isShowInsertAd() && !fullInsertAdShowing) {
            fullInsertAdShowing = true;
            Log.i(TAG, "准备显示插屏广告");
            FullInsertAdManager.INSTANCE.showFullInsertAd(PaintMainActivity.this, new OnFullInsertAdListener() {
                @Override
                public void onAdClosed() {
                    fullInsertAdShowing = false;
                    Log.i(TAG, "插屏广告被关闭");
                    if (!isAlive()) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPermanentCloseAdDialog();
                        }
                    });
                }

                @Override
                public void onAdShown() {
                    Log.i(TAG, "插屏广告显示成功");
                    adRetryCount = 0;
                }

                // After a failure, message 21 is posted 1 s later, and the handler turns it back
                // into showInsertAd. Retries stop at the online maximum; with a maximum of 3, the
                // fourth failure ends the cycle.
                @Override
                public void onAdFailed() {
                    fullInsertAdShowing = false;
                    Log.i(TAG, "插屏广告显示失败");
                    if (!isAlive()) {
                        return;
                    }
                    if (handler == null) {
                        return;
                    }
                    //延迟重试
                    if (adRetryCount < OnlineParamManager.INSTANCE.getMaxTryLoadAdCount()) {
                        handler.removeMessages(21);
                        handler.sendEmptyMessageDelayed(21, 1000);
                        adRetryCount++;
                    }
                }
            });
            return;
        }
        // Reached only when no request is made, so the retry count starts fresh next time.
        adRetryCount = 0;
    }

    /**
     * Built once; each show chooses its text and buttons.
     */
    private void showUnlockLayerDialog() {
        if (unlockLayerDialog == null) {
            unlockLayerDialog = new AppCommonTipDialog(this);
            unlockLayerDialog.setCustomTitleRes(R.string.unlock_layer_function);
            unlockLayerDialog.hideNoButton();
            unlockLayerDialog.setYesTextRes(R.string.ok);
            unlockLayerDialog.showLookVideoAndVip();
            unlockLayerDialog.setLookVideoOrBuyVipListener(new AppCommonTipDialog.OnLookVideoOrBuyVIPListener() {
                @Override
                public void onLookVideo() {
                    reloadVideoAd();
                }

                @Override
                public void onBuyVip() {
                    ActivityUtils.startActivity(PaintMainActivity.this, VIPActivity.class);
                }
            });
            unlockLayerDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    ActivityUtils.startActivity(PaintMainActivity.this, VIPActivity.class);
                }
            });
        }
        // With ads off, with the online switch off, or when today's video count has reached the
        // daily maximum, the dialog shows only the VIP message and an OK button.
        boolean openApp = PaintAppUtils.isAdEnabled();
        if (!openApp) {
            unlockLayerDialog.hideLookVideoAndVip();
            unlockLayerDialog.hideNoButton();
            unlockLayerDialog.setMessageTextRes(R.string.open_vip_for_multi_layers);
        } else {
            // Otherwise it offers watching a video, which calls reloadVideoAd, or buying VIP. The
            // unlock count appears in the video button text only for Chinese locales.
            boolean shouldShow = OnlineParamManager.INSTANCE.isShowUnlockLayerAd();
            if (!shouldShow || SharedPreferenceService.getTodayLookVideoCount() >= OnlineParamManager.INSTANCE.getMaxLookVideoCount()) {
                unlockLayerDialog.hideLookVideoAndVip();
                unlockLayerDialog.hideNoButton();
                unlockLayerDialog.setMessageTextRes(R.string.open_vip_for_multi_layers);
            } else {
                unlockLayerDialog.showLookVideoAndVip();
                unlockLayerDialog.setMessageTextRes(R.string.unlock_layer_function_tip);
                if (DeviceUtils.isChineseLanguage(x.app())) {
                    unlockLayerDialog.setLookVideoText(getString(R.string.look_video_unlock, PaintAppUtils.getVideoUnlockCount()));
                }
            }
        }

        unlockLayerDialog.show();
    }

    /**
     * Built once. The confirm listener is replaced on every call, so it captures the current
     * position.
     */
    private void showDeleteLayerDialog(int position) {
        if (deleteLayerDialog == null) {
            deleteLayerDialog = new AppCommonTipDialog(this);
            deleteLayerDialog.setCustomTitleRes(R.string.tip);
            deleteLayerDialog.setMessageTextRes(R.string.confirm_delete_layer_tip);
            deleteLayerDialog.setYesTextRes(R.string.yes);
            deleteLayerDialog.setNoTextRes(R.string.no);
        }

        deleteLayerDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                List<LayerInfo> list = drawView.getLayerInfos();
                if (list == null || list.size() == 0) {
                    return;
                }
                // Removes the entry from drawView's own list at that index. Removing the only
                // layer leaves the list empty.
                list.remove(position);
                photoLevelDialog.setLayers(list);
                photoLevelDialog.refreshLayers();
                drawView.refreshCanvas();
            }
        });
        deleteLayerDialog.show();
    }

    /**
     * Built once. The confirm listener is replaced on every call, so it captures the current
     * position.
     */
    private void showClearLayerDialog(int position) {
        if (clearLayerDialog == null) {
            clearLayerDialog = new AppCommonTipDialog(this);
            clearLayerDialog.setCustomTitleRes(R.string.tip);
            clearLayerDialog.setMessageTextRes(R.string.confirm_clear_layer_tip);
            clearLayerDialog.setYesTextRes(R.string.yes);
            clearLayerDialog.setNoTextRes(R.string.no);
        }

        clearLayerDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                List<LayerInfo> list = drawView.getLayerInfos();
                if (list == null || list.size() == 0) {
                    return;
                }
                LayerInfo layerInfo = list.get(position);
                // The layer's bitmap is replaced by a new ARGB_8888 bitmap of drawView's size. New
                // bitmaps start with every pixel transparent.
                Bitmap cleared = Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888);
                layerInfo.setBitmap(cleared);
                photoLevelDialog.setLayers(list);
                photoLevelDialog.refreshLayers();
                drawView.refreshCanvas();
            }
        });
        clearLayerDialog.show();
    }

    private void showViewLayerDialog(LayerInfo layerInfo) {
        if (viewLayerDialog == null) {
            viewLayerDialog = new ViewLayerDialog(this);
        }
        viewLayerDialog.setLayerInfo(layerInfo);
        viewLayerDialog.show();
    }

    /**
     * Reads width and height from the dialog's edit fields. The listener is replaced on every
     * call.
     */
    public void showCreateCanvasDialog() {
        if (createCanvasDialog == null) {
            createCanvasDialog = new CreateNewCanvasDialog(this);
        }
        createCanvasDialog.setConfirmListener(new CreateNewCanvasDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                EditText widthEt = (EditText) createCanvasDialog.findViewById(R.id.et_width);
                EditText heightEt = (EditText) createCanvasDialog.findViewById(R.id.et_height);
                String widthStr = widthEt.getText().toString().trim();
                String heightStr = heightEt.getText().toString().trim();
                int width;
                // An empty field means the full visible size.
                if (TextUtils.isEmpty(widthStr)) {
                    width = viewWidth;
                } else {
                    try {
                        int num = Integer.parseInt(widthStr);
                        // Each value must lie between 100 and the visible size, inclusive. For
                        // example, in a 1080x1600 view a width of 50 or 1200 is rejected with the
                        // range toast and the canvas stays as it was. Non-numeric input such as
                        // 12a gets the same toast.
                        if (num < 100 || num > viewWidth) {
                            ViewUtils.showToastText(getString(R.string.canvas_range, viewWidth + "x" + viewHeight));
                            return;
                        } else {
                            width = num;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ViewUtils.showToastText(getString(R.string.canvas_range, viewWidth + "x" + viewHeight));
                        return;
                    }
                }
                int height;
                if (TextUtils.isEmpty(heightStr)) {
                    height = viewHeight;
                } else {
                    try {
                        int num = Integer.parseInt(heightStr);
                        if (num < 100 || num > viewHeight) {
                            ViewUtils.showToastText(getString(R.string.canvas_range, viewWidth + "x" + viewHeight));
                            return;
                        } else {
                            height = num;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ViewUtils.showToastText(getString(R.string.canvas_range, viewWidth + "x" + viewHeight));
                        return;
                    }
                }
                // A new timestamp makes the new canvas a separate work, so saving it does not
                // overwrite the previous file.
                fileTimestamp = System.currentTimeMillis();
                drawWidth = width;
                drawHeight = height;
                Log.i(TAG, "showCreateNewCanvasDialog->drawWidth:" + drawWidth);
                Log.i(TAG, "showCreateNewCanvasDialog->drawHeight:" + drawHeight);
                applyCanvasSize();
            }
        });
        createCanvasDialog.show();
    }

    /**
     * Non-positive sizes return before anything changes.
     */
    private void applyCanvasSize() {
        if (drawWidth <= 0) {
            return;
        }
        if (drawHeight <= 0) {
            return;
        }
        defaultWidth = drawWidth;
        defaultHeight = drawHeight;
        // Centres the canvas in the view. For example, a 1080x1600 view and an 800x600 canvas give
        // home offsets 140 and 500.
        float x = (viewWidth - drawWidth) * 1.0f / 2;
        float y = (viewHeight - drawHeight) * 1.0f / 2;
        Log.i(TAG, "resetUI->offsetX:" + x);
        Log.i(TAG, "resetUI->offsetY:" + y);
        RelativeLayout.LayoutParams canvasParams = (RelativeLayout.LayoutParams) drawView.getLayoutParams();
        canvasParams.width = drawWidth;
        canvasParams.height = drawHeight;
        drawView.setLayoutParams(canvasParams);
        offsetX = x;
        offsetY = y;
        RelativeLayout.LayoutParams stickerParams = (RelativeLayout.LayoutParams) stickerView.getLayoutParams();
        stickerParams.width = drawWidth;
        stickerParams.height = drawHeight;
        stickerView.setLayoutParams(stickerParams);
        RelativeLayout.LayoutParams textStickerParams = (RelativeLayout.LayoutParams) textStickerView.getLayoutParams();
        textStickerParams.width = drawWidth;
        textStickerParams.height = drawHeight;
        textStickerView.setLayoutParams(textStickerParams);
        drawView.clearCanvas();
        drawView.setImageDrawable(new ColorDrawable(Color.WHITE));
        drawView.setPaintMode(paintMode);
        drawView.setScaleX(1.0f);
        drawView.setScaleY(1.0f);
        stickerView.setScaleX(1.0f);
        stickerView.setScaleY(1.0f);
        textStickerView.setScaleX(1.0f);
        textStickerView.setScaleY(1.0f);
        // The positions are posted to run after the new layout params are applied. The canvas,
        // cleared to white and set to paint mode, and both overlays end up at scale 1 on the same
        // home offsets.
        drawView.post(new Runnable() {
            @Override
            public void run() {
                drawView.setX(offsetX);
                drawView.setY(offsetY);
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
        hideSeekBars();
        resetCanvasMoveFlag();
    }

    /**
     * Adds the banner and bottom bar heights, counting each only while visible. For example, a
     * visible 150 px banner and a hidden 126 px bar give 150. Colour dialogs use the sum as their
     * bottom offset in vertical layout.
     */
    public int getBottomOffsetHeight() {
        Log.i(TAG, "广告高度:" + adLayout.getHeight());
        Log.i(TAG, "底部操作栏高度:" + layoutMainBottom.getHeight());
        int bannerHeight = adLayout.getHeight();
        int operationHeight = layoutMainBottom.getHeight();
        bannerHeight = adLayout.getVisibility() == View.VISIBLE ? bannerHeight : 0;
        operationHeight = layoutMainBottom.getVisibility() == View.VISIBLE ? operationHeight : 0;
        Log.i(TAG, "广告高度:" + bannerHeight);
        Log.i(TAG, "底部操作栏高度:" + operationHeight);
        return bannerHeight + operationHeight;
    }

    /**
     * Posted from initCanvasView, so the scroll view has been laid out. A zero canvas size is
     * filled from the scroll view, and topCanvasView is sized to match.
     */
    private void initCanvasSize() {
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
        RelativeLayout.LayoutParams topCanvasParams = (RelativeLayout.LayoutParams) topCanvasView.getLayoutParams();
        topCanvasParams.width = drawWidth;
        topCanvasParams.height = drawHeight;
        topCanvasView.setLayoutParams(topCanvasParams);
    }

    /**
     * The handler's only message, 21, retries the interstitial.
     */
    private void initDefaults() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@androidx.annotation.NonNull Message msg) {
                if (msg.what == 21) {
                    showInsertAd();
                }
            }
        };
        // Registers this class as the main activity class in BaseGlobalValue. The canvas size is
        // zeroed so the layout code fills it in later.
        BaseGlobalValue.mainActivityClass = this.getClass();
        drawWidth = 0;
        drawHeight = 0;
        paintColorInfo = new ColorSelectInfo(1, Color.BLACK, Color.BLACK, Color.BLACK);
        fillColorInfo = new ColorSelectInfo(1, Color.BLACK, Color.BLACK, Color.BLACK);
        backgroundColorInfo = new ColorSelectInfo(1, Color.BLACK, Color.BLACK, Color.BLACK);
        fileTimestamp = System.currentTimeMillis();
        // Half the screen is the decode target until the canvas is sized.
        defaultWidth = DeviceUtils.getScreenWidth(x.app()) / 2;
        defaultHeight = DeviceUtils.getScreenHeight(x.app()) / 2;
    }

    /**
     * Starts the canvas on white, hides the zoom buttons and binds the header operations through
     * HeadOpAdapter, with this activity as the click listener.
     */
    private void initCanvasView() {
        drawView.setImageDrawable(new ColorDrawable(Color.WHITE));
        zoomControls.setVisibility(View.INVISIBLE);
        new HeadOpAdapter(this, PaintAppUtils.getHeadOps(), this).bindView();
        drawScrollView.post(() -> initCanvasSize());
        // Horizontal layouts use the header bar and its layer icon. Vertical layouts use the
        // bottom bar, and on small screens the floating layer icon replaces the header one.
        if (PaintAppUtils.isHorizontalLayout(x.app())) {
            layoutHorizontalHead.setVisibility(View.VISIBLE);
            layoutMainBottom.setVisibility(View.GONE);
            photoLevelIcon.setVisibility(View.GONE);
            headPhotoLevelView.setVisibility(View.VISIBLE);
        } else {
            layoutHorizontalHead.setVisibility(View.GONE);
            layoutMainBottom.setVisibility(View.VISIBLE);
            if (isSmallScreen()) {
                headPhotoLevelView.setVisibility(View.GONE);
                photoLevelIcon.setVisibility(View.VISIBLE);
            } else {
                headPhotoLevelView.setVisibility(View.VISIBLE);
                photoLevelIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Built once. The dialog has only an OK button.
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
     * Built once. Choosing a colour sets the fill colour and mode 4, closes the dialog, hides the
     * seek bars, ends canvas-move and highlights the fill tool.
     */
    private void showFillColorPicker() {
        if (fillColorDialog == null) {
            fillColorDialog = new AppColorSelectDialog(this, new AppColorSelectDialog.OnColorSelectListener() {
                @Override
                public void onColorSelected(int type, int top, int bottom, int color) {
                    fillColorInfo = new ColorSelectInfo(type, top, bottom, color);
                    if (drawView.getPaintMode() != 4) {
                        ViewUtils.showToastById(R.string.fill_color_mode);
                    }
                    drawView.setFillColor(color);
                    drawView.setPaintMode(4);
                    fillColorDialog.dismiss();
                    highlightFillTool();
                    hideSeekBars();
                    resetCanvasMoveFlag();
                    // The stored use count is what showFillColorDialog compares against the free
                    // limit.
                    SharedPreferenceService.setFillColorCount(SharedPreferenceService.getFillColorCount() + 1);
                }
            });
        }
        fillColorDialog.setColorSelectInfo(fillColorInfo);
        fillColorDialog.setBottomOffset(PaintAppUtils.isHorizontalLayout(x.app()) ? 0 : PixeUtils.dp2px(x.app(), 42.0F));
        if (!PaintAppUtils.isHorizontalLayout(x.app())) {
            fillColorDialog.setBottomOffset(getBottomOffsetHeight());
        }
        fillColorDialog.setDialogTitle(getString(R.string.close_area_coloring));
        fillColorDialog.show();
    }

    private void onPaintColorSelected(int type, int top, int bottom, int color) {
        paintColorInfo = new ColorSelectInfo(type, top, bottom, color);
        drawView.setColor(color);
    }

    /**
     * A non-VIP user is blocked once the stored fill count reaches the online maximum and the VIP
     * limit is on. For example, with a maximum of 5, five fills are free and the sixth attempt
     * opens the unlock dialog.
     */
    public void showFillColorDialog() {
        if (!BaseAppUtils.isVip() && SharedPreferenceService.getFillColorCount() >= OnlineParamManager.INSTANCE.getMaxFillColorUseCount() && PaintAppUtils.isVipLimitEnabled()) {
            showUnlockFillColorDialog();
        } else {
            showFillColorPicker();
        }
    }

    /**
     * Built once. The confirm listener is replaced on every call.
     */
    private void showClearCanvasDialog() {
        if (clearCanvasDialog == null) {
            clearCanvasDialog = new ClearCanvasDialog(this);
        }
        clearCanvasDialog.setConfirmListener(new ClearCanvasDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // A cleared canvas gets a new timestamp, so saving it writes a new file instead of
                // overwriting the previous work.
                fileTimestamp = System.currentTimeMillis();
                drawView.clearCanvas();
            }
        });
        clearCanvasDialog.show();
    }

    /**
     * Hides the rotate and zoom sliders and the zoom buttons. Most mode switches call this.
     */
    public void hideSeekBars() {
        rotateSeekBar.setVisibility(View.GONE);
        zoomSeekBar.setVisibility(View.GONE);
        zoomControls.setVisibility(View.GONE);
    }

    /**
     * Without storage permission, it requests code 1015, which calls openMyDraft again when
     * granted. The draft screen receives the canvas size.
     */
    public void openMyDraft() {
        Log.i(TAG, "点击了我的");
        String[] perms = BaseConfigs.STORAGE_PERMISSIONS;
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_agree_tip), 1015, perms);
            return;
        }
        Intent intent = new Intent(this, MyDraftActivity.class);
        intent.putExtra("photo_width", drawWidth);
        intent.putExtra("photo_height", drawHeight);
        ActivityUtils.startActivity(PaintMainActivity.this, intent);
    }

    /**
     * Without storage permission, it requests code 1013, which calls openMyWork again when
     * granted. The works screen receives the canvas size.
     */
    public void openMyWork() {
        Log.i(TAG, "点击了我的");
        String[] perms = BaseConfigs.STORAGE_PERMISSIONS;
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_agree_tip), 1013, perms);
            return;
        }
        Intent intent = new Intent(this, MyWorkActivity.class);
        intent.putExtra("photo_width", drawWidth);
        intent.putExtra("photo_height", drawHeight);
        ActivityUtils.startActivity(PaintMainActivity.this, intent);
    }

    /**
     * The same free-use rule as fill colour, applied to the stored text count. The center flag is
     * true from the text buttons and false from the paste-text button.
     */
    public void startTextInput(boolean center) {
        if (!BaseAppUtils.isVip() && SharedPreferenceService.getDrawTextCount() >= OnlineParamManager.INSTANCE.getMaxTextInputUseCount() && PaintAppUtils.isVipLimitEnabled()) {
            //需要解锁后才能使用
            showUnlockTextInputDialog();
        } else {
            //可直接进入文本编辑界面
            openTextInput(center);
        }
    }

    /**
     * Requires a visible layer.
     */
    private void openTextInput(boolean center) {
        if (!drawView.hasVisibleLayer()) {
            ViewUtils.showToastById(R.string.empty_visible_layer_tip);
            return;
        }
        // The input screen starts from the current text colour and its progress value. Its result
        // returns with request code 1016.
        centerTextInput = center;
        Intent intent = new Intent(PaintMainActivity.this, CustomTextInputActivity.class);
        intent.putExtra("paint_text_color", drawView.getPaintTextColor());
        intent.putExtra("paint_text_color_progress", drawView.getPaintTextColorProgress());
        ActivityUtils.startActivityForResult(PaintMainActivity.this, intent, 1016);
    }

    /**
     * Built once. Confirming opens the VIP screen.
     */
    private void showPermanentCloseAdDialog() {
        if (permanentCloseAdDialog == null) {
            permanentCloseAdDialog = new AppCommonTipDialog(this);
            permanentCloseAdDialog.setCustomTitleRes(R.string.tip);
            permanentCloseAdDialog.setMessageTextRes(R.string.permanently_close_ad_msg);
            permanentCloseAdDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    ActivityUtils.startActivity(PaintMainActivity.this, VIPActivity.class);
                }
            });
        }
        permanentCloseAdDialog.show();
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so leaving needs its exit
     * action, which calls AppUtils.exitApp.
     */
    private void showExitAppDialog() {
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

    private void zoomOutCanvas(View view) {
        zoomOutBy(0.2f);
    }

    private void zoomInCanvas(View view) {
        zoomInBy(0.2f);
    }

    /**
     * The same step is applied to both axes and to all three views. A step is skipped entirely
     * unless both new scales stay above 0.1; for example, from 0.25 a 0.2 step to 0.05 is refused.
     */
    public void zoomOutBy(float scale) {
        float scaleX = drawView.getScaleX();
        float scaleY = drawView.getScaleY();
        float newScaleX = scaleX - scale;
        if (newScaleX > 0.1F) {
            float newScaleY = scaleY - scale;
            if (newScaleY > 0.1F) {
                drawView.setScaleX(newScaleX);
                drawView.setScaleY(newScaleY);
                stickerView.setScaleX(newScaleX);
                stickerView.setScaleY(newScaleY);
                textStickerView.setScaleX(newScaleX);
                textStickerView.setScaleY(newScaleY);
            }
        }
        updateRestoreButton();
    }

    /**
     * A step is applied only while both new scales stay below 5.0. For example, from 4.9 a 0.2
     * step to 5.1 is refused and the scale stays.
     */
    public void zoomInBy(float scale) {
        float scaleX = drawView.getScaleX();
        float scaleY = drawView.getScaleY();
        float newScaleX = scaleX + scale;
        if (newScaleX < 5.0F) {
            float newScaleY = scaleY + scale;
            if (newScaleY < 5.0F) {
                drawView.setScaleX(newScaleX);
                drawView.setScaleY(newScaleY);
                stickerView.setScaleX(newScaleX);
                stickerView.setScaleY(newScaleY);
                textStickerView.setScaleX(newScaleX);
                textStickerView.setScaleY(newScaleY);
            }
        }
        updateRestoreButton();
    }

    /**
     * Follows the same option rules as showUnlockLayerDialog, but the VIP screen is opened for
     * result with code 1020.
     */
    private void showUnlockFillColorDialog() {
        if (fillColorUnlockDialog == null) {
            fillColorUnlockDialog = new AppCommonTipDialog(this);
            fillColorUnlockDialog.setCustomTitleRes(R.string.unlock_fill_color);
            fillColorUnlockDialog.setMessageTextRes(R.string.unlock_fill_color_tip);
            fillColorUnlockDialog.setLookVideoOrBuyVipListener(new AppCommonTipDialog.OnLookVideoOrBuyVIPListener() {
                @Override
                public void onLookVideo() {
                    reloadVideoAd();
                }

                @Override
                public void onBuyVip() {
                    ActivityUtils.startActivityForResult(PaintMainActivity.this, new Intent(PaintMainActivity.this, VIPActivity.class), 1020);
                }
            });
            fillColorUnlockDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    ActivityUtils.startActivityForResult(PaintMainActivity.this, new Intent(PaintMainActivity.this, VIPActivity.class), 1020);
                }
            });
        }
        boolean openApp = PaintAppUtils.isAdEnabled();
        if (!openApp) {
            fillColorUnlockDialog.hideLookVideoAndVip();
            fillColorUnlockDialog.hideNoButton();
            fillColorUnlockDialog.setMessageTextRes(R.string.vip_tip_for_fill_color);
        } else {
            boolean shouldShow = OnlineParamManager.INSTANCE.isShowFillColorAd();
            if (!shouldShow || SharedPreferenceService.getTodayLookVideoCount() >= OnlineParamManager.INSTANCE.getMaxLookVideoCount()) {
                fillColorUnlockDialog.hideLookVideoAndVip();
                fillColorUnlockDialog.hideNoButton();
                fillColorUnlockDialog.setMessageTextRes(R.string.vip_tip_for_fill_color);
            } else {
                fillColorUnlockDialog.showLookVideoAndVip();
                fillColorUnlockDialog.setMessageTextRes(R.string.unlock_fill_color_tip);
                if (DeviceUtils.isChineseLanguage(x.app())) {
                    fillColorUnlockDialog.setLookVideoText(getString(R.string.look_video_unlock, PaintAppUtils.getVideoUnlockCount()));
                }
            }
        }
        fillColorUnlockDialog.show();
    }

    /**
     * Follows the same option rules as showUnlockLayerDialog, but the VIP screen is opened for
     * result with code 1021.
     */
    private void showUnlockTextInputDialog() {
        if (textUnlockDialog == null) {
            textUnlockDialog = new AppCommonTipDialog(this);
            textUnlockDialog.setCustomTitleRes(R.string.unlock_text_input);
            textUnlockDialog.setLookVideoOrBuyVipListener(new AppCommonTipDialog.OnLookVideoOrBuyVIPListener() {
                @Override
                public void onLookVideo() {
                    Log.i(TAG, "观看激励视频");
                    //观看视频广告
                    reloadVideoAd();
                }

                @Override
                public void onBuyVip() {
                    //购买VIP
                    ActivityUtils.startActivityForResult(PaintMainActivity.this, new Intent(PaintMainActivity.this, VIPActivity.class), 1021);
                }
            });
            textUnlockDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    //前往开通VIP
                    ActivityUtils.startActivityForResult(PaintMainActivity.this, new Intent(PaintMainActivity.this, VIPActivity.class), 1021);
                }
            });
        }
        boolean openApp = PaintAppUtils.isAdEnabled();
        if (!openApp) {
            textUnlockDialog.setMessageTextRes(R.string.vip_tip_for_text_input);
            textUnlockDialog.hideLookVideoAndVip();
            textUnlockDialog.hideNoButton();
        } else {
            boolean shouldShow = OnlineParamManager.INSTANCE.isShowInputTextAd();
            if (!shouldShow || SharedPreferenceService.getTodayLookVideoCount() >= OnlineParamManager.INSTANCE.getMaxLookVideoCount()) {
                textUnlockDialog.setMessageTextRes(R.string.vip_tip_for_text_input);
                textUnlockDialog.hideLookVideoAndVip();
                textUnlockDialog.hideNoButton();
            } else {
                textUnlockDialog.setMessageTextRes(R.string.unlock_text_input_tip);
                textUnlockDialog.showLookVideoAndVip();
                if (DeviceUtils.isChineseLanguage(x.app())) {
                    textUnlockDialog.setLookVideoText(getString(R.string.look_video_unlock, PaintAppUtils.getVideoUnlockCount()));
                }
            }
        }
        textUnlockDialog.show();
    }

    /**
     * The toast, seek bar hiding, end of canvas-move and highlight happen only on a real change.
     */
    public void switchToAreaSelect() {
        Log.i(TAG, "区域选择模式");
        if (drawView.getPaintMode() != areaSelectMode) {
            ViewUtils.showToastById(R.string.area_select_mode);
            drawView.setPaintMode(areaSelectMode);
            hideSeekBars();
            resetCanvasMoveFlag();
            highlightAreaSelectTool();
        }
        // The selection type is reset to -1 on every call, even when area select is already
        // active.
        drawView.setAreaSelectType(-1);
    }

    /**
     * Hands this activity and the canvas to the application's draft service.
     */
    public void submitCanvasToApp() {
        ((PaintApplication) x.app()).getDraftService().saveDraft(this, getDrawView());
    }

    public DrawView getDrawView() {
        return drawView;
    }

    public int getDrawHeight() {
        return drawHeight;
    }

    public int getDrawWidth() {
        return drawWidth;
    }

    public long getTimestamp() {
        return fileTimestamp;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public ZoomControls getZoomControls() {
        return zoomControls;
    }

    /**
     * Maps header operation types to the same actions the toolbar buttons start.
     */
    public void handleHeadOp(HeadOpInfo info) {
        int type = info.getType();
        if (type == 1) {
            // Type 1 is undo.
            if (drawView.getPaintMode() == 6) {
                //贴图模式下优先撤销贴纸
                if (stickerView.getBank() != null && stickerView.getBank().size() > 0) {
                    stickerView.b();
                } else {
                    drawView.undo();
                }
            } else {
                drawView.undo();
            }
        } else if (type == 2) {
            drawView.redo();
        } else if (type == 3) {
            saveImage();
        } else if (type == 4) {
            saveAndShare();
        } else if (type == 17) {
            switchToPaintMode();
        } else if (type == 5) {
            showShapeSettingDialog();
        } else if (type == 8) {
            showFillColorDialog();
        } else if (type == 7) {
            showBackgroundDialog();
        } else if (type == 16) {
            startTextInput(true);
        } else if (type == 6) {
            showEraseSettingDialog();
        } else if (type == 12) {
            showClearCanvasDialog();
        } else if (type == 9) {
            showPastePhotoSelectDialog();
        } else if (type == 10) {
            showCreateCanvasDialog();
        } else if (type == 11) {
            showDoubleFingerTip();
        } else if (type == 19) {
            //切换画布移动模式
            if (DrawView.canvasMoveMode ^= true) {
                // The condition above flips the static flag and tests its new value. True means
                // canvas-move is starting, so the current mode is remembered and mode 7 set. False
                // restores the remembered mode. The more dialog's label is updated only if it
                // exists.
                drawView.setLastMode(drawView.getPaintMode());
                drawView.setPaintMode(7);
                ViewUtils.showToastById(R.string.canvas_move_mode);
                if (moreDialog != null) {
                    moreDialog.setMoveCanvasText(R.string.fixed_canvas);
                }
                highlightCanvasMoveTool();
            } else {
                if (moreDialog != null) {
                    moreDialog.setMoveCanvasText(R.string.move_canvas);
                }
                restoreLastMode();
            }
        } else if (type == 13) {
            switchToAreaSelect();
        } else if (type == 14) {
            openMyWork();
        } else if (type == 15) {
            // The settings screen receives whether DeviceUtils reports a Huawei device.
            Intent intent = new Intent(this, PaintSettingsActivity.class);
            intent.putExtra("is_huawei_market", DeviceUtils.isHuaweiDevice());
            ActivityUtils.startActivity(this, intent);
        } else if (type == 18) {
            Log.i(TAG, "点击了更多");
            if (moreDialog == null) {
                moreDialog = new AppMoreDialog(this);
            }
            // Dismissing first and then showing reopens the dialog if it is already visible.
            if (moreDialog.isShowing()) {
                moreDialog.dismiss();
            }
            moreDialog.show();
        } else if (type == 20) {
            openMyDraft();
        } else if (type == 21) {
            showPaintColorDialog();
        } else if (type == 22) {
            showPenSizeDialog();
        }
    }

    /**
     * Names the current work. Saved images and draft .obj files use it, and it is renewed after
     * each save and whenever the canvas is cleared or recreated.
     */
    private long fileTimestamp;
    /**
     * Crop output path set by startCrop and deleted after the crop result is decoded.
     */
    public String tempPhotoPath;
    private ColorSelectInfo fillColorInfo;
    /**
     * Target file of the latest saveImage call.
     */
    private File saveFile;
    /**
     * Stream of a saved work being restored. onNewIntent opens it and reads the header;
     * readSavedWork reads the rest on an io thread; the subscriber closes it once the read
     * completes or fails.
     */
    private ObjectInputStream objectInputStream;
    private FileInputStream editFileStream;
    /**
     * Filled by readSavedWork from a DrawInfo stream and handed to DrawView after the read.
     */
    private List<DrawInfo> drawInfos;
    private List<DrawInfo> fullImageDrawInfos;
    /**
     * Index in drawInfos of the last full-image entry. It keeps its earlier value when no
     * full-image entry is found.
     */
    private int fullImageIndex;
    /**
     * Disposed before a new restore starts and again in onDestroy.
     */
    private Disposable restoreDisposable;
    /**
     * Filled by readSavedWork from a LayerInfo stream.
     */
    private List<LayerInfo> layerInfos;
    /**
     * Disposed in onPause so a VIP refresh started in onResume does not outlive the pause.
     */
    private Disposable accountDisposable;

    /**
     * Only RESULT_OK (-1) results are handled. The single exception is a cancelled sticker crop
     * (code 8) while no stickers exist, which leaves paste mode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (-1 == resultCode) {
            // Code 1 is the camera for a background and 1001 the camera for a sticker.
            if (requestCode == 1 || requestCode == 1001) {
                try {
                    //相机
                    if (requestCode == 1001) {
                        // Setting mode 6 before startCrop makes it request the free sticker crop
                        // with code 8.
                        enterPastePhotoMode(null);
                    }
                    Uri uri = Uri.fromFile(new File(capturePath));
                    // startCrop always returns true, so the image goes through the crop screen and
                    // arrives back under code 4 or 8.
                    boolean needCrop = startCrop(uri, requestCode == 1);
                    if (!needCrop) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(capturePath, opts);
                        int imageWidth = opts.outWidth;
                        int imageHeight = opts.outHeight;
                        int widthScale = (imageWidth + defaultWidth - 1) / defaultWidth;
                        int heightScale = (imageHeight + defaultHeight - 1) / defaultHeight;
                        opts.inSampleSize = Math.max(Math.max(widthScale, heightScale), 1);
                        opts.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeFile(capturePath, opts);
                        if (bitmap != null) {
                            drawView.setImageBitmap(bitmap);
                            if (capturePath != null) {
                                File file = new File(capturePath);
                                file.delete();
                            }
                        }
                    }
                } catch (Exception e) {
                    ViewUtils.showToastById(R.string.save_file_error);
                    e.printStackTrace();
                }
            } else if (requestCode == 2 || requestCode == 1002) {
                try {
                    //相册
                    Uri uri = data.getData();
                    if (requestCode == 1002) {
                        enterPastePhotoMode(null);
                    }
                    if (uri != null) {
                        boolean needCrop = startCrop(uri, requestCode == 2);
                        if (!needCrop) {
                            InputStream is = getContentResolver().openInputStream(uri);
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(is, null, opts);
                            is.close();
                            int imageWidth = opts.outWidth;
                            int imageHeight = opts.outHeight;
                            Log.i(TAG, "imageWidth:" + imageWidth);
                            Log.i(TAG, "imageHeight:" + imageHeight);
                            int widthScale = (imageWidth + defaultWidth - 1) / defaultWidth;
                            int heightScale = (imageHeight + defaultHeight - 1) / defaultHeight;
                            opts.inSampleSize = Math.max(Math.max(widthScale, heightScale), 1);
                            opts.inSampleSize = Math.max(widthScale, heightScale);
                            opts.inJustDecodeBounds = false;
                            is = getContentResolver().openInputStream(uri);
                            Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
                            is.close();
                            drawView.setImageBitmap(bitmap);
                        }
                    }
                } catch (Exception e) {
                    ViewUtils.showToastById(R.string.sel_photo_error);
                    e.printStackTrace();
                }
            } else if (requestCode == 3) {
                if (data != null) {
                    Bitmap bitmap = (Bitmap) data.getExtras().getParcelable("data");
                    drawView.setImageBitmap(bitmap);
                }
            } else if (requestCode == 4 || requestCode == 8) {
                //裁剪完成回调
                // 把裁剪的图片显示出来
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(tempPhotoPath, options);
                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;
                Log.i(TAG, "imageWidth:" + imageWidth);
                Log.i(TAG, "imageHeight:" + imageHeight);
                Log.i(TAG, "DEFAULT_WIDTH:" + defaultWidth);
                Log.i(TAG, "DEFAULT_HEIGHT:" + defaultHeight);
                // inSampleSize is the larger of the two per-axis ceilings of image size over
                // decode target, at least 1. For example, a 1500x2400 crop against 1080x1600 gives
                // 2 and 2, so it decodes at 750x1200.
                int widthScale = (imageWidth + defaultWidth - 1) / defaultWidth;
                int heightScale = (imageHeight + defaultHeight - 1) / defaultHeight;
                int maxScale = Math.max(widthScale, heightScale);
                Log.i(TAG, "maxScale:" + maxScale);
                options.inSampleSize = Math.max(maxScale, 1);
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(tempPhotoPath, options);
                // Code 8 turns the bitmap into a sticker; code 4 makes it the background. An
                // undecodable file changes nothing.
                if (bitmap != null) {
                    if (requestCode == 8) {
                        enterPastePhotoMode(bitmap);
                    } else {
                        drawView.setImageBitmap(bitmap);
                    }
                }
                // Both the camera file and the crop file are deleted once decoding is done.
                if (capturePath != null) {
                    File file = new File(capturePath);
                    file.delete();
                }
                if (tempPhotoPath != null) {
                    File file = new File(tempPhotoPath);
                    file.delete();
                }
            } else if (requestCode == 1016) {
                // Result of the text input screen. Size, text, colour and colour progress are
                // stored in drawView. The font details go to enterTextMode, with font type, style
                // and decorator defaulting to 1 when absent.
                int textSize = data.getIntExtra("paint_text_size", 0);
                String text = data.getStringExtra("paint_text");
                int color = data.getIntExtra("paint_text_color", 0);
                int colorProgress = data.getIntExtra("paint_text_color_progress", 0);
                int textFontType = data.getIntExtra("font_type", 1);
                int textFontStyle = data.getIntExtra("font_style", 1);
                int textDecoratorType = data.getIntExtra("font_decorator_effect", 1);
                String textFontName = data.getStringExtra("font_name");
                String textFontPath = data.getStringExtra("font_path");
                drawView.setPaintTextSize(textSize);
                drawView.setPaintText(text);
                drawView.setPaintTextColor(color);
                drawView.setPaintTextColorProgress(colorProgress);
                enterTextMode(text, color, textFontType, textFontStyle, textFontName, textFontPath, textDecoratorType);
            }
        } else if (requestCode == 8 && (stickerView.getBank() == null || stickerView.getBank().size() == 0)) {
            //取消裁剪且没有贴纸时退出贴图模式
            finishPastePhoto(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The back key always opens the exit dialog and consumes the event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitAppDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each request code re-runs the action that asked for it.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @androidx.annotation.NonNull List<String> perms) {
        // A code is handled only when every permission in its group was granted. A partial grant
        // does nothing here, and EasyPermissions reports the denied part to onPermissionsDenied.
        if (requestCode == 1010 && perms.size() == BaseConfigs.CAMERA_PERMISSIONS.length) {
            launchCamera();
        } else if (requestCode == 1011 && perms.size() == BaseConfigs.CAMERA_PERMISSIONS.length) {
            //相机拍摄
            launchCameraSafely();
        } else if (requestCode == 1012 && perms.size() == BaseConfigs.STORAGE_PERMISSIONS.length) {
            saveImage();
        } else if (requestCode == 1013 && perms.size() == BaseConfigs.STORAGE_PERMISSIONS.length) {
            openMyWork();
        } else if (requestCode == 1014 && perms.size() == BaseConfigs.STORAGE_PERMISSIONS.length) {
            saveAndShare();
        } else if (requestCode == 1015 && perms.size() == BaseConfigs.STORAGE_PERMISSIONS.length) {
            openMyDraft();
        } else if (requestCode == 1016 && perms.size() == BaseConfigs.STORAGE_PERMISSIONS.length) {
            pickImageFromAlbum();
        } else if (requestCode == 1017 && perms.size() == BaseConfigs.STORAGE_PERMISSIONS.length) {
            pickImageFromGallery();
        }
    }

    /**
     * Always answers false, so no rationale is ever shown before a request.
     */
    @Override
    public boolean shouldShowRequestPermissionRationale(@androidx.annotation.NonNull String permission) {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main_paint;
    }

    /**
     * Without storage permission, it requests code 1014, which calls saveAndShare again when
     * granted.
     */
    private void saveAndShare() {
        if (!EasyPermissions.hasPermissions(PaintMainActivity.this, BaseConfigs.STORAGE_PERMISSIONS)) {
            EasyPermissions.requestPermissions(PaintMainActivity.this, getString(R.string.permission_agree_tip), 1014, BaseConfigs.STORAGE_PERMISSIONS);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        try {
            File saveDir = CommonUtils.getWorkSaveDir();
            // Uses the same name rule as saveImage but does not renew fileTimestamp, so sharing
            // and a later save of the same work write one file.
            File saveFile = new File(saveDir, fileTimestamp + ".png");
            if (SharedPreferenceService.getPictureFormat() == 1) {
                saveFile = new File(saveDir, fileTimestamp + ".jpg");
            }
            AlertDialog dialog = DialogUtils.createLoadingDialog(PaintMainActivity.this, true);
            File finalSaveFile = saveFile;
            // saveToFile's callback passes the result on to scanAndShare. An exception while
            // setting up the save shows a no-share-app toast.
            drawView.saveToFile(finalSaveFile.getAbsolutePath(), 0, false, saved -> scanAndShare(dialog, finalSaveFile, intent, saved));
        } catch (Exception e) {
            ViewUtils.showToastById(R.string.no_share_app);
        }
    }

    /**
     * Posts shareFile to the UI thread with the Uri the scanner produced.
     */
    private void shareFileAfterScan(AlertDialog dialog, Intent intent, String path, Uri uri) {
        runOnUiThread(() -> shareFile(dialog, uri, intent));
    }

    /**
     * A failed save only closes the loading dialog.
     */
    private void scanAndShare(AlertDialog dialog, File saveFile, Intent intent, boolean saved) {
        //保存失败
        if (!saved) {
            DialogUtils.dismiss(dialog);
            return;
        }
        //扫描文件后再分享
        if (saveFile.exists()) {
            // The file is scanned first so the media store can supply a Uri for the share intent.
            String[] paths = new String[]{saveFile.getAbsolutePath()};
            MediaScannerConnection.scanFile(PaintMainActivity.this, paths, null, (path, uri) -> shareFileAfterScan(dialog, intent, path, uri));
        } else {
            ViewUtils.showToastById(R.string.save_file_error);
        }
    }

    /**
     * Header operation clicks from HeadOpAdapter land here.
     */
    @Override
    public void onItemClick(View view, int position, HeadOpInfo data) {
        handleHeadOp(data);
    }

    @Override
    public void onItemLongClick(View view, int position, HeadOpInfo data) {

    }

    /**
     * Refreshes the VIP buttons and starts an account refresh each time the screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateVipViews();
        loadUserInfo();
    }

    /**
     * The account refresh is cancelled on pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (accountDisposable != null && !accountDisposable.isDisposed()) {
            accountDisposable.dispose();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The close-ads and VIP buttons show only when ads were not permanently closed and the user is
     * not VIP.
     */
    private void updateVipViews() {
        boolean adClosed = SharedPreferenceService.isAdClosed();
        if (adClosed) {
            closeView.setVisibility(View.GONE);
            vipView.setVisibility(View.GONE);
        } else {
            boolean isVip = BaseAppUtils.isVip();
            if (!isVip) {
                closeView.setVisibility(View.VISIBLE);
                vipView.setVisibility(View.VISIBLE);
                // animationPlayed limits the attention animation to once per activity instance. It
                // plays 500 ms, then repeats 4 more times, 5 plays in all.
                if (!animationPlayed) {
                    animationPlayed = true;
                    Animation animation = CustomRotateAnim.getInstance();
                    animation.setDuration(500);
                    animation.setRepeatCount(4);
                    animation.setInterpolator(new LinearInterpolator());
                    vipView.startAnimation(animation);
                }
            } else {
                closeView.setVisibility(View.GONE);
                vipView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs only for a logged-in user with stored user info.
     */
    private void loadUserInfo() {
        UserInfo userInfo = SharedPreferenceService.getUserInfo();
        boolean isLogin = SharedPreferenceService.isLogin();
        if (!isLogin) {
            return;
        }
        if (userInfo == null) {
            return;
        }
        // The VIP refresh runs on an io thread. The buttons are updated on the main thread whether
        // it succeeds or fails.
        accountDisposable = Observable.just(userInfo.getAccountId()).map(new Function<String, Integer>() {
            @Override
            public Integer apply(@NonNull String accountId) throws Exception {
                PaintAppUtils.refreshVipInfo();
                return 0;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer result) throws Exception {
                updateVipViews();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                updateVipViews();
            }
        });
    }

    /**
     * Set the first time updateVipViews starts the animation.
     */
    private boolean animationPlayed = false;
    /**
     * Upload of a pending purchase; disposed in onDestroy.
     */
    private Disposable uploadDisposable;
    /**
     * Set by UpdateCheckCallback just before showAppUpdateDialog reads it.
     */
    public ApkUpgradeInfo upgradeInfo;

    /**
     * Any denial offers a dialog whose positive button opens this app's system settings page.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @androidx.annotation.NonNull List<String> perms) {
        Log.i(TAG, "部分权限被拒绝了");
        new AlertDialog.Builder(PaintMainActivity.this).setTitle(R.string.permission_tip).setMessage(R.string.permission_agree_tip).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.go_settings, (dialog, which) -> {
            openAppSettings(dialog, which);
        }).show();
    }

    /**
     * A package: Uri with this app's name selects its details page in system settings.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        ActivityUtils.startActivity(PaintMainActivity.this, intent);
    }

    /**
     * Clears pending handler work (ad retries, delayed bitmap captures), disposes the upload and
     * restore streams, unregisters the ad config callback and releases all ad managers, then lets
     * the base class finish.
     */
    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (uploadDisposable != null && !uploadDisposable.isDisposed()) {
            uploadDisposable.dispose();
        }
        if (restoreDisposable != null && !restoreDisposable.isDisposed()) {
            restoreDisposable.dispose();
        }
        if (configCallback != null) {
            GMMediationAdSdk.unregisterConfigCallback(configCallback);
        }
        VideoAdManager.INSTANCE.destroyAllAds();
        FeedAdManager.INSTANCE.releaseAllAds();
        FullInsertAdManager.INSTANCE.destroyAllAds();
        super.onDestroy();
    }

    /**
     * Holds the activity in a field, and onUpdateInfo checks that it is not finishing or destroyed
     * before using it. Every other outcome is only logged.
     */
    private static class UpdateCheckCallback implements CheckUpdateCallBack {
        private final PaintMainActivity activity;

        private UpdateCheckCallback(PaintMainActivity mainActivity) {
            this.activity = mainActivity;
        }

        @Override
        public void onMarketInstallInfo(Intent intent) {
            Log.i(TAG, "AppGallery is not installed");
        }

        @Override
        public void onMarketStoreError(int responseCode) {
            Log.i(TAG, "checkupdate failed, onMarketStoreError, status: " + responseCode);
        }

        @Override
        public void onUpdateInfo(Intent intent) {
            // An update dialog is shown only when the result intent carries an ApkUpgradeInfo
            // extra.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (intent != null) {
                int status = intent.getIntExtra("status", -1);
                int rtnCode = intent.getIntExtra("failcause", -1);
                String rtnMessage = intent.getStringExtra("failreason");
                Log.i(TAG, "onUpdateInfo->status:" + status);
                Log.i(TAG, "onUpdateInfo->rtnCode:" + rtnCode);
                Log.i(TAG, "onUpdateInfo->rtnMessage:" + rtnMessage);
                Serializable info = intent.getSerializableExtra("updatesdk_update_info");
                if (info instanceof ApkUpgradeInfo) {
                    Log.i(TAG, "checkupdate success");
                    activity.upgradeInfo = (ApkUpgradeInfo) info;
                    showAppUpdateDialog(activity);
                } else {
                    Log.i(TAG, "checkupdate failed");
                }
            }
        }

        @Override
        public void onUpdateStoreError(int responseCode) {
            Log.i(TAG, "checkupdate failed, onUpdateStoreError, status: " + responseCode);
        }
    }

    /**
     * Checks the activity's state again before showing the update dialog.
     */
    private static void showAppUpdateDialog(PaintMainActivity activity) {
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        JosApps.getAppUpdateClient(activity).showUpdateDialog(activity, activity.upgradeInfo, false);
    }

    /**
     * The update check runs only on devices that DeviceUtils reports as Huawei.
     */
    private void checkAppUpdate2() {
        if (DeviceUtils.isHuaweiDevice()) {
            Log.i(TAG, "初始化App更新");
            JosApps.getAppUpdateClient(this).checkAppUpdate(this, new UpdateCheckCallback(this));
        }
    }

    /**
     * Checks only when a payment is marked pending, the user is logged in and the device is
     * reported as Huawei. queryOwnedPurchases is then called. The two purchase callbacks below
     * either clear the pending flag or upload the purchase.
     */
    private void checkVipPayResult() {
        boolean vip = SharedPreferenceService.isPayPending();
        //未发现过支付信息，无需校验
        if (!vip) {
            return;
        }
        boolean login = SharedPreferenceService.isLogin();
        if (!login) {
            return;
        }
        boolean hw = DeviceUtils.isHuaweiDevice();
        if (hw) {
            Log.i(TAG, "checkVIPPay->检查支付结果");
            queryOwnedPurchases();
        }
    }

    /**
     * No purchase found, so the pending flag is cleared and later starts skip the check.
     */
    @Override
    public void onNoOwnedPurchase() {
        SharedPreferenceService.setPayPending(false);
    }

    /**
     * Empty purchase info is ignored and the pending flag stays set.
     */
    @Override
    public void onOwnedPurchase(String info) {
        if (TextUtils.isEmpty(info)) {
            return;
        }
        uploadVipPayInfo(info);
    }

    /**
     * Uploads the encrypted purchase info on an io thread, then refreshes VIP info and clears the
     * pending flag. If any step throws, the flag stays set, so checkVipPayResult tries again on a
     * later start.
     */
    private void uploadVipPayInfo(String info) {
        uploadDisposable = Observable.just(info).map(new Function<String, Integer>() {
            @Override
            public Integer apply(@NonNull String data) throws Exception {
                ServerManager.getUrlService().uploadPayInfo(PackageUtils.getPackageName(x.app()), BaseAppUtils.encrypt(data), "", "").execute();
                //更新账户信息
                PaintAppUtils.refreshVipInfo();
                SharedPreferenceService.setPayPending(false);
                return 0;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer result) throws Exception {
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

    // 进行权限请求的回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @androidx.annotation.NonNull String[] permissions, @androidx.annotation.NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the results to EasyPermissions is what leads to onPermissionsGranted and
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Handles the opration_type extra: 1 loads a background image file, 2 edits a saved work, and
     * 3 restores a draft file. Other values are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        int type = intent.getIntExtra("opration_type", -1);
        if (type == 1) {
            //选择背景图片
            String bgPath = intent.getStringExtra("background_path");
            // A missing or empty path leaves the background unchanged.
            if (!TextUtils.isEmpty(bgPath) && new File(bgPath).exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(bgPath);
                drawView.setImageBitmap(bitmap);
            }
        } else if (type == 2) {
            // The lists from any earlier restore are cleared and dropped before reading.
            Log.i(TAG, "编辑已保存的作品");
            if (drawInfos != null) {
                drawInfos.clear();
            }
            drawInfos = null;
            if (fullImageDrawInfos != null) {
                fullImageDrawInfos.clear();
            }
            fullImageDrawInfos = null;
            //编辑我的作品
            String path = intent.getStringExtra("edit_photo_path");
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                try {
                    drawInfos = new ArrayList<>();
                    fullImageDrawInfos = new ArrayList<>();
                    // The work's object file is found from its image path through
                    // BaseAppUtils.getObjPath.
                    String objPath = BaseAppUtils.getObjPath(path);
                    editFileStream = new FileInputStream(objPath);
                    objectInputStream = new ObjectInputStream(editFileStream);
                    // The first object is the CanvasInfo header. It sets the canvas size, and
                    // applyCanvasSize rebuilds the views before the background is applied.
                    CanvasInfo canvasInfo = (CanvasInfo) objectInputStream.readObject();
                    drawWidth = canvasInfo.getCanvasWidth();
                    drawHeight = canvasInfo.getCanvasHeight();
                    applyCanvasSize();
                    // Background type 2 is a solid colour. Type 1 is pixel data, with white used
                    // when it cannot be decoded.
                    if (canvasInfo.getBackgroundType() == 2) {
                        drawView.setImageDrawable(new ColorDrawable(canvasInfo.getBackgroundColor()));
                    } else if (canvasInfo.getBackgroundType() == 1) {
                        Bitmap bg = BitmapUtils.createBitmapFromBytes(canvasInfo.getBackgroundData(), canvasInfo.getBackgroundWith(), canvasInfo.getBackgroundHeight());
                        if (bg == null) {
                            drawView.setImageDrawable(new ColorDrawable(Color.WHITE));
                        } else {
                            drawView.setImageBitmap(bg);
                        }
                    }
                    showDefaultLoading(false);
                    // An earlier restore that is still running is disposed first, because both
                    // would read the same stream fields.
                    if (restoreDisposable != null && !restoreDisposable.isDisposed()) {
                        restoreDisposable.dispose();
                    }
                    restoreDisposable = Observable.just(1).map(new Function<Integer, Integer>() {
                        @Override
                        public Integer apply(@androidx.annotation.NonNull Integer num) throws Exception {
                            return readSavedWork();
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer result) throws Exception {
                            dismissLoading();
                            editFileStream.close();
                            objectInputStream.close();
                            // Result 0 replays the DrawInfo list into a new canvas-size bitmap and
                            // hands it to restoreDrawState with the full-image list and index.
                            // Result 1 passes the layer list to restoreLayers. Result -1 keeps
                            // only the header's effects.
                            if (result == 0) {
                                Bitmap bitmap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                drawView.drawAllLayers(drawInfos, canvas);
                                drawView.restoreDrawState(drawInfos, fullImageDrawInfos, fullImageIndex, bitmap);
                            } else if (result == 1) {
                                drawView.restoreLayers(layerInfos);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                            dismissLoading();
                            editFileStream.close();
                            objectInputStream.close();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Exceptions while opening or reading the header only close the file stream.
                    IOUtil.closeQuietly(editFileStream);
                }
            }
        } else if (type == 3) {
            // A draft follows the same steps as editing a work, but the .obj path is given
            // directly.
            Log.i(TAG, "恢复草稿");
            if (drawInfos != null) {
                drawInfos.clear();
            }
            drawInfos = null;
            if (fullImageDrawInfos != null) {
                fullImageDrawInfos.clear();
            }
            fullImageDrawInfos = null;
            //恢复草稿
            String path = intent.getStringExtra("restore_obj_path");
            File file = new File(path);
            if (file.exists()) {
                try {
                    drawInfos = new ArrayList<>();
                    fullImageDrawInfos = new ArrayList<>();
                    editFileStream = new FileInputStream(file);
                    objectInputStream = new ObjectInputStream(editFileStream);
                    CanvasInfo canvasInfo = (CanvasInfo) objectInputStream.readObject();
                    drawWidth = canvasInfo.getCanvasWidth();
                    drawHeight = canvasInfo.getCanvasHeight();
                    applyCanvasSize();
                    if (canvasInfo.getBackgroundType() == 2) {
                        drawView.setImageDrawable(new ColorDrawable(canvasInfo.getBackgroundColor()));
                    } else if (canvasInfo.getBackgroundType() == 1) {
                        Bitmap bg = BitmapUtils.createBitmapFromBytes(canvasInfo.getBackgroundData(), canvasInfo.getBackgroundWith(), canvasInfo.getBackgroundHeight());
                        if (bg == null) {
                            drawView.setImageDrawable(new ColorDrawable(Color.WHITE));
                        } else {
                            drawView.setImageBitmap(bg);
                        }
                    }
                    showDefaultLoading(false);
                    if (restoreDisposable != null && !restoreDisposable.isDisposed()) {
                        restoreDisposable.dispose();
                    }
                    // The rest of the draft is read on an io thread. The results are then applied
                    // on the main thread the same way as for an edited work.
                    restoreDisposable = Observable.just(1).map(new Function<Integer, Integer>() {
                        @Override
                        public Integer apply(@androidx.annotation.NonNull Integer num) throws Exception {
                            return readSavedWork();
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer result) throws Exception {
                            dismissLoading();
                            editFileStream.close();
                            objectInputStream.close();
                            if (result == 0) {
                                Bitmap bitmap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                drawView.drawAllLayers(drawInfos, canvas);
                                drawView.restoreDrawState(drawInfos, fullImageDrawInfos, fullImageIndex, bitmap);
                            } else if (result == 1) {
                                drawView.restoreLayers(layerInfos);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                            dismissLoading();
                            editFileStream.close();
                            objectInputStream.close();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    IOUtil.closeQuietly(editFileStream);
                }
            }
        }
    }

    //返回1：图层格式的作品；返回0：旧版作品；返回-1：无法识别
    private int readSavedWork() throws Exception {
        // Reads the object after the CanvasInfo header, and its type decides the format.
        Object obj = objectInputStream.readObject();
        // Layer entries are read until the layer path is empty or missing, the bitmap cannot be
        // decoded or copied, a null object appears, the stream ends, or any read error occurs.
        // Layers read before the stop are kept.
        if (obj instanceof LayerInfo) {
            Log.i(TAG, "编辑新版作品");
            layerInfos = new ArrayList<>();
            LayerInfo layerInfo = (LayerInfo) obj;
            while (true) {
                String path = layerInfo.getLayerPath();
                if (TextUtils.isEmpty(path)) {
                    break;
                }
                File file = new File(path);
                if (!file.exists()) {
                    break;
                }
                Bitmap bit = BitmapUtils.decodeBitmapFile(path);
                if (bit == null) {
                    break;
                }
                // The decoded bitmap is copied as a mutable ARGB_8888 bitmap so the layer can be
                // drawn on.
                Bitmap finalBitmap = bit.copy(Bitmap.Config.ARGB_8888, true);
                if (finalBitmap == null) {
                    break;
                }
                layerInfo.setBitmap(finalBitmap);
                List<DrawInfo> saveDrawInfos = layerInfo.getSaveDrawInfos();
                int lastFullImgIndex = -1;
                List<DrawInfo> fullImgDrawInfos = new ArrayList<>();
                // Each layer's full-image list and last full-image index are rebuilt from its
                // saved entries. For example, full-image flags at indexes 1 and 4 give two entries
                // and index 4. The other list starts empty.
                if (saveDrawInfos != null && saveDrawInfos.size() > 0) {
                    for (int i = 0; i < saveDrawInfos.size(); i++) {
                        DrawInfo drawInfo = saveDrawInfos.get(i);
                        ExtendDrawInfo extendDrawInfo = drawInfo.getExtendDrawInfo();
                        if (extendDrawInfo != null && extendDrawInfo.isFullImg()) {
                            fullImgDrawInfos.add(drawInfo);
                            lastFullImgIndex = i;
                        }
                    }
                }
                layerInfo.setLastFullImgIndex(lastFullImgIndex);
                layerInfo.setFullImageDrawInfos(fullImgDrawInfos);
                layerInfo.setCancelDrawInfos(new ArrayList<>());
                layerInfos.add(layerInfo);
                try {
                    Object dataObj = objectInputStream.readObject();
                    layerInfo = (LayerInfo) dataObj;
                    if (layerInfo == null) {
                        break;
                    }
                } catch (EOFException eof) {
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            return 1;
        }
        // DrawInfo entries are loaded back into memory and collected the same way. Those flagged
        // as full-image are also added to fullImageDrawInfos.
        if (obj instanceof DrawInfo) {
            Log.i(TAG, "编辑旧版作品");
            DrawInfo drawInfo = (DrawInfo) obj;
            while (true) {
                drawInfo.changeToMemoryObject();
                ExtendDrawInfo extendDrawInfo = drawInfo.getExtendDrawInfo();
                if (extendDrawInfo != null && extendDrawInfo.isFullImg()) {
                    fullImageDrawInfos.add(drawInfo);
                }
                drawInfos.add(drawInfo);
                try {
                    Object dataObj = objectInputStream.readObject();
                    drawInfo = (DrawInfo) dataObj;
                    if (drawInfo == null) {
                        break;
                    }
                } catch (EOFException eof) {
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            // fullImageIndex points at the last full-image entry within drawInfos.
            if (fullImageDrawInfos.size() > 0) {
                DrawInfo last = fullImageDrawInfos.get(fullImageDrawInfos.size() - 1);
                fullImageIndex = drawInfos.indexOf(last);
            }
            return 0;
        }
        // Neither format was recognised, so only the header has been applied.
        return -1;
    }

    /**
     * Handles clicks from the views registered in bindListeners. Bottom-bar and header variants of
     * a tool share one case. The undo here always calls drawView.undo, whereas header op 1 handles
     * stickers first in mode 6.
     */
    @Override
    public void onViewClick(int viewId) {
        switch (viewId) {
            case R.id.iv_cancel:
                finishPastePhoto(false);
                break;
            case R.id.iv_confirm:
                finishPastePhoto(true);
                break;
            // The permanent close is stored, so updateVipViews keeps both buttons hidden on later
            // resumes.
            case R.id.iv_close:
                //永久关闭广告
                SharedPreferenceService.setAdClosed(true);
                closeView.setVisibility(View.GONE);
                vipView.setVisibility(View.GONE);
                break;
            case R.id.iv_paste_photo:
                showPastePhotoSelectDialog();
                break;
            case R.id.iv_vip:
                ActivityUtils.startActivity(PaintMainActivity.this, VIPActivity.class);
                break;
            case R.id.iv_photo_level:
            case R.id.iv_head_photo_level:
                showPhotoLevelDialog();
                break;
            case R.id.iv_background:
            case R.id.iv_text_background:
                showBackgroundDialog();
                break;
            case R.id.iv_text_cancel:
                finishTextInput(false);
                break;
            case R.id.iv_text_confirm:
                finishTextInput(true);
                break;
            case R.id.iv_paste_text:
                startTextInput(false);
                break;
            case R.id.layout_bottom_erase:
            case R.id.iv_head_main_erase:
                switchToEraseMode();
                break;
            case R.id.iv_main_head_paint:
                switchToPaintMode();
                break;
            case R.id.layout_bottom_paint:
            case R.id.iv_head_main_paint:
                switchToPaintMode();
                showPaintSettingDialog();
                break;
            case R.id.layout_bottom_color:
            case R.id.iv_head_main_color:
                showPaintColorDialog();
                break;
            case R.id.layout_bottom_shape:
            case R.id.iv_head_main_shape:
                switchToPaintMode();
                showShapeSettingDialog();
                break;
            case R.id.layout_bottom_sticker:
            case R.id.iv_head_main_sticker:
                showPastePhotoSelectDialog();
                break;
            case R.id.layout_bottom_background:
            case R.id.iv_head_main_background:
                showBackgroundDialog();
                break;
            case R.id.iv_main_fill_color:
                showFillColorDialog();
                break;
            case R.id.iv_more:
                Log.i(TAG, "点击了更多");
                if (moreDialog == null) {
                    moreDialog = new AppMoreDialog(this);
                }
                if (moreDialog.isShowing()) {
                    moreDialog.dismiss();
                }
                moreDialog.show();
                break;
            case R.id.iv_main_undo:
                drawView.undo();
                break;
            case R.id.iv_main_redo:
                drawView.redo();
                break;
            case R.id.iv_main_save:
                saveImage();
                break;
            case R.id.iv_main_clear_canvas:
                showClearCanvasDialog();
                break;
            case R.id.iv_main_more:
                showMoreDialog();
                break;
            case R.id.iv_main_text:
                startTextInput(true);
                break;
            case R.id.layout_restore_canvas:
                restoreCanvas();
                break;
            default:
                break;
        }
    }

    /**
     * Puts all three stacked views back at the home offsets with scale 1 and hides the restore
     * button, undoing translateCanvas and the zoom methods.
     */
    private void restoreCanvas() {
        Log.i(TAG, "restoreCanvas");
        drawView.setY(offsetY);
        drawView.setX(offsetX);
        drawView.setScaleX(1);
        drawView.setScaleY(1);
        textStickerView.setY(offsetY);
        textStickerView.setX(offsetX);
        textStickerView.setScaleX(1);
        textStickerView.setScaleY(1);
        stickerView.setY(offsetY);
        stickerView.setX(offsetX);
        stickerView.setScaleX(1);
        stickerView.setScaleY(1);
        restoreCanvasLayout.setVisibility(View.GONE);
    }

    /**
     * The first canvas sizing happens here, once the window has focus and the scroll view has been
     * measured. needInitCanvas limits it to one success. If either size is still 0, it returns
     * with the flag set and retries on the next focus gain.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChaned->hasFocus:" + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            return;
        }
        Log.i(TAG, "onWindowFocusChanged->targetDrawHeight:" + (rootLayout.getHeight() - layoutMainHead.getHeight()));
        // The canvas initially fills the visible view, and that size also becomes the decode
        // target.
        if (needInitCanvas) {
            viewWidth = drawScrollView.getWidth();
            viewHeight = drawScrollView.getHeight();
            drawWidth = viewWidth;
            drawHeight = viewHeight;
            Log.i(TAG, "onWindowFocusChanged->drawWidth:" + drawWidth);
            Log.i(TAG, "onWindowFocusChanged->drawHeight:" + drawHeight);
            if (drawWidth <= 0) {
                return;
            }
            if (drawHeight <= 0) {
                return;
            }
            defaultWidth = drawWidth;
            defaultHeight = drawHeight;
            RelativeLayout.LayoutParams canvasParams = (RelativeLayout.LayoutParams) drawView.getLayoutParams();
            canvasParams.width = drawWidth;
            canvasParams.height = drawHeight;
            drawView.setLayoutParams(canvasParams);
            // The home offsets are read in a posted runnable, after the new layout params have
            // taken effect. drawView.initCanvasPosition runs at that point as well.
            drawView.post(new Runnable() {
                @Override
                public void run() {
                    offsetX = drawView.getX();
                    offsetY = drawView.getY();
                    drawView.initCanvasPosition();
                }
            });
            RelativeLayout.LayoutParams stickerParams = (RelativeLayout.LayoutParams) stickerView.getLayoutParams();
            stickerParams.width = drawWidth;
            stickerParams.height = drawHeight;
            stickerView.setLayoutParams(stickerParams);
            RelativeLayout.LayoutParams textStickerParams = (RelativeLayout.LayoutParams) textStickerView.getLayoutParams();
            textStickerParams.width = drawWidth;
            textStickerParams.height = drawHeight;
            textStickerView.setLayoutParams(textStickerParams);
            //显示VIP提示
            showVipTipDialog();
            // Cleared only after a successful sizing, so later focus changes leave the canvas
            // alone.
            needInitCanvas = false;
        }
    }

    /**
     * Starts true. onWindowFocusChanged clears it after the first successful canvas sizing.
     */
    public boolean needInitCanvas = true;

}
