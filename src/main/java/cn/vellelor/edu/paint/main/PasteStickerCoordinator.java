/*
 * Runs the paint screen's three overlay workflows: pasting a camera or album photo, placing emoji
 * stickers, and typing text that the user drags on a text sticker view before it is merged into
 * the drawing. Methods read the activity, DrawView, canvas size and handler from the shared
 * PaintMainContext. The dialog handlers, openTextInput and startPastePhotoMode first check that a
 * layer is visible. Starting a mode records the DrawView's previous paint mode, hides option
 * panels and toolbars and stops DrawView touches; exiting restores them and either clears the
 * overlay or, after a 500 ms delay on the context's handler, captures stickers or text and draws
 * them into the DrawView. PaintModeCoordinator then restores the remembered mode.
 */
package cn.vellelor.edu.paint.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.CustomGradientInfo;
import cn.vellelor.edu.paint.bean.PastePhotoSaveInfo;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.paint.view.AppPastePhotoSelectDialog;
import cn.vellelor.edu.paint.view.EmojSelectDialog;
import cn.vellelor.edu.ui.activity.PaintMainActivity;

import com.xinlan.imageeditlibrary.editimage.view.StickerItem;
import com.xinlan.imageeditlibrary.editimage.view.StickerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xutils.x;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 拍照贴图、贴纸和文字模式的协调器。
 */
public class PasteStickerCoordinator {

    /**
     * Every public method reads from this context, so it must be attached to the activity before
     * any of them is called.
     */
    private final PaintMainContext context;
    private final LayerCoordinator layerCoordinator;
    private final PaintModeCoordinator paintModeCoordinator;

    /**
     * Built on the first showPastePhotoDialog and reused afterwards; its listener is replaced each
     * time the dialog is shown.
     */
    private AppPastePhotoSelectDialog pastePhotoDialog;
    /**
     * Built on the first emoji selection with the DrawView and sticker view current at that
     * moment, then reused for later selections.
     */
    private EmojSelectDialog emojDialog;

    public PasteStickerCoordinator(PaintMainContext context,
                                   LayerCoordinator layerCoordinator,
                                   PaintModeCoordinator paintModeCoordinator) {
        this.context = context;
        this.layerCoordinator = layerCoordinator;
        this.paintModeCoordinator = paintModeCoordinator;
    }

    // ===== 内部 helper =====

    private void showTextInput(boolean applyToBottom) {
        // Stores applyToBottom on the activity because applyTextToStickerView later reads it to
        // decide whether to recentre the text. It then opens the text input screen with request
        // code 1016, passing the current text color and its progress so the editor starts from
        // them. With no visible layer it only shows a toast.
        cn.vellelor.edu.ui.activity.PaintMainActivity activity = context.getActivity();
        DrawView dv = context.getDrawView();
        if (!dv.hasVisibleLayer()) {
            cn.welrara.baselib.utils.ViewUtils.showToast(R.string.empty_visible_layer_tip);
            return;
        }
        activity.setForceUpdateTextPosition(applyToBottom);
        android.content.Intent intent = new android.content.Intent(activity, cn.vellelor.edu.ui.activity.CustomTextInputActivity.class);
        intent.putExtra("paint_text_color", dv.getPaintTextColor());
        intent.putExtra("paint_text_color_progress", dv.getPaintTextColorProgress());
        cn.welrara.baselib.utils.ActivityUtils.startActivityForResult(activity, intent, 1016);
    }

    /**
     * Copies each bank item's a and h fields into a PastePhotoSaveInfo as bitmap and matrix, in
     * the order the bank's values iterate. The initial capacity of 20 is only a hint, and the list
     * grows past it. With a null listener the list is built and dropped.
     */
    private static void collectStickerBitmaps(com.xinlan.imageeditlibrary.editimage.view.StickerView sticker,
                                              cn.vellelor.edu.paint.listener.OnGetStickerBitmapFinishListener large) {
        java.util.Collection<com.xinlan.imageeditlibrary.editimage.view.StickerItem> stickerItems = sticker.getBank().values();
        List<PastePhotoSaveInfo> datas = new ArrayList<>(20);
        for (com.xinlan.imageeditlibrary.editimage.view.StickerItem item : stickerItems) {
            PastePhotoSaveInfo info = new PastePhotoSaveInfo();
            info.setBitmap(item.a);
            info.setMatrix(item.h);
            datas.add(info);
        }
        if (large != null) large.onFinish(datas);
    }

    /**
     * Renders the text sticker view into a new ARGB_8888 bitmap the size of the whole canvas; for
     * a 1080×1920 canvas that is 1080×1920×4 = 8,294,400 bytes. An allocation failure, whether an
     * Exception or an Error such as running out of memory, is only printed. The user then gets a
     * toast and the listener receives null, so listeners must accept a null bitmap.
     */
    private void exportTextBitmap(cn.vellelor.edu.paint.listener.OnGetTextFinishListener large,
                                  cn.vellelor.edu.ui.activity.PaintMainActivity activity) {
        Bitmap resultBitmap = null;
        try {
            resultBitmap = Bitmap.createBitmap(context.getDrawWidth(), context.getDrawHeight(), Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        if (resultBitmap == null) {
            cn.welrara.baselib.utils.ViewUtils.showToast(R.string.operation_failed_try_again);
            if (large != null) large.onFinish(null);
            return;
        }
        // The canvas draws into resultBitmap, so the view's draw call fills that bitmap before it
        // is handed to the listener.
        Canvas bufferCanvas = new Canvas(resultBitmap);
        activity.getTextStickerView().draw(bufferCanvas);
        if (large != null) large.onFinish(resultBitmap);
    }

    /**
     * Called through post from startTextMode, so it runs after the view was made visible and reads
     * its width and height at that time. With the forced-position flag set, text goes to n
     * together with the view's center, using integer division: a 721×1280 view gives x=360, y=640.
     * Without the flag only setText is called, with no coordinates. Color, font, style and
     * decorator follow. The method ends by stopping DrawView touches and leaving only the text
     * toolbar visible.
     */
    private static void applyTextToStickerView(cn.vellelor.edu.ui.activity.PaintMainActivity activity,
                                               String text, int color, int fontType,
                                               String fontName, String fontPath, int fontStyle, int fontDecorator,
                                               DrawView dv) {
        if (activity.isForceUpdateTextPosition()) {
            int x = (int) (activity.getTextStickerView().getWidth() / 2);
            int y = (int) (activity.getTextStickerView().getHeight() / 2);
            // 参数设置 新的坐标到贴纸上
            activity.getTextStickerView().n(text, x, y);
            android.util.Log.d(TAG, "当前是强制更新文本坐标: centerX = " + x + " centerY = " + y);
        } else {
            android.util.Log.d(TAG, "文本坐标不更新");
            activity.getTextStickerView().setText(text);
        }
        activity.getTextStickerView().setTextColor(color);
        activity.getTextStickerView().m(fontType, fontName, fontPath);
        activity.getTextStickerView().setFontStyle(fontStyle);
        activity.getTextStickerView().setFontDecoratorType(fontDecorator);
        //设置渐变色
        if (activity.isTextGradientEnabled() && activity.getTextGradientInfo() != null) {
            // The gradient is used only when it is enabled and its info is non-null; enabled but
            // with null info falls through to d, the same as disabled. o receives the start and
            // end colors' result values and the angle type.
            activity.getTextStickerView().o(
                    activity.getTextGradientInfo().getStartColorInfo().getResultColor(),
                    activity.getTextGradientInfo().getEndColorInfo().getResultColor(),
                    activity.getTextGradientInfo().getAngleType());
        } else {
            activity.getTextStickerView().d();
        }
        dv.setTouchable(false);
        activity.getMainToolbar().setVisibility(View.INVISIBLE);
        activity.getExtraToolbar().setVisibility(View.GONE);
        activity.getTextModeToolbar().setVisibility(View.VISIBLE);
    }

    /**
     * Calls b and then c on the sticker view before hiding it, the same sequence exitStickerMode
     * runs when it discards stickers.
     */
    private static void hideStickerView(com.xinlan.imageeditlibrary.editimage.view.StickerView sticker) {
        sticker.b();
        sticker.c();
        sticker.setVisibility(View.INVISIBLE);
    }

    /**
     * Closes the loading dialog in every case. With stickers present, they are drawn into the
     * DrawView and the sticker view is hidden only in the completion callback, after that drawing
     * has finished. A null or empty list returns straight after the dismiss.
     */
    private static void dismissAndHideStickers(AlertDialog alertDialog, DrawView dv,
                                               com.xinlan.imageeditlibrary.editimage.view.StickerView sticker,
                                               List<PastePhotoSaveInfo> stickers) {
        cn.welrara.baselib.utils.DialogUtils.dismissDialog(alertDialog);
        if (stickers == null || stickers.size() == 0) {
            return;
        }
        dv.drawPastePhotos(stickers, () -> hideStickerView(sticker));
    }

    /**
     * Dismisses the loading dialog first, even when the capture failed and resultBitmap is null.
     * On success the bitmap is drawn at 0,0, the text sticker view gets c, l and b and is hidden,
     * and the bitmap is then recycled. Because of that recycle, drawBitmapOnLayer has to be
     * finished with the bitmap by the time it returns.
     */
    private static void applyBitmapToDrawView(cn.vellelor.edu.ui.activity.PaintMainActivity activity,
                                              DrawView dv, Bitmap resultBitmap) {
        activity.dismissLoadingDialog();
        if (resultBitmap == null) {
            return;
        }
        dv.drawBitmapOnLayer(resultBitmap, 0, 0);

        activity.getTextStickerView().c();
        activity.getTextStickerView().l();
        activity.getTextStickerView().b();
        activity.getTextStickerView().setVisibility(View.GONE);
        if (!resultBitmap.isRecycled()) {
            resultBitmap.recycle();
        }
    }

    // ===== 贴图 =====

    /**
     * 在画布上显示拍照和贴纸的弹出窗
     */
    public void showPastePhotoDialog() {
        // One dialog is reused, but a fresh listener is installed on every call, so the handlers
        // below use the activity and DrawView current at this call.
        cn.vellelor.edu.ui.activity.PaintMainActivity activity = context.getActivity();
        DrawView dv = context.getDrawView();
        if (pastePhotoDialog == null) {
            pastePhotoDialog = new AppPastePhotoSelectDialog(activity);
        }
        pastePhotoDialog.setOnSelectListener(new AppPastePhotoSelectDialog.OnSelectListener() {

            // On API 28 and lower without storage permission, it shows a tip dialog whose confirm
            // action requests the permission with request code 1017, and the gallery does not open
            // in that pass. Otherwise the layer checks run before the gallery opens.
            @Override
            public void onSelectAlbum() { // 打开相册
                // Android_10_0以下系统要动态申请存取权限
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P &&
                        !EasyPermissions.hasPermissions(activity, activity.getStoragePermissions())) {
                    activity.showPermissionTipDialog(activity.getPermissionTitle(1017), activity.getPermissionMessage(1017), () -> {
                        EasyPermissions.requestPermissions(activity, activity.getString(R.string.permission_agree_tip), 1017, activity.getStoragePermissions());
                    });
                } else {
                    // The first check catches the case where no layer is visible at all, the
                    // second the case where some are visible but the selected one is hidden; each
                    // shows its own message.
                    if (!dv.hasVisibleLayer()) {
                        cn.welrara.baselib.utils.ViewUtils.showToast(R.string.empty_visible_layer_tip);
                        return;
                    }

                    if (!dv.isCurrentLayerVisible()) {
                        layerCoordinator.showNoVisibleLayerTip();
                        return;
                    }
                    openGallery();
                }
            }

            // Layer checks run before the permission check here, the reverse of the album path.
            // Without camera permission it explains why and requests it with request code 1011,
            // and openCamera is not reached.
            @Override
            public void onSelectCamera() {
                if (!dv.hasVisibleLayer()) {
                    cn.welrara.baselib.utils.ViewUtils.showToast(R.string.empty_visible_layer_tip);
                    return;
                }
                if (!dv.isCurrentLayerVisible()) {
                    layerCoordinator.showNoVisibleLayerTip();
                    return;
                }

                if (EasyPermissions.hasPermissions(activity, cn.welrara.baselib.data.BaseConfigs.CAMERA_PERMISSIONS)) {
                    openCamera();
                } else {
                    activity.showPermissionTipDialog(activity.getString(R.string.camera_permission),
                            activity.getString(R.string.camera_permission_for_paste_photo),
                            () -> EasyPermissions.requestPermissions(activity,
                                    activity.getString(R.string.permission_agree_tip), 1011, cn.welrara.baselib.data.BaseConfigs.CAMERA_PERMISSIONS));
                }
            }

            @Override
            public void onSelectEmoji() { // 打开贴纸选择
                if (!dv.hasVisibleLayer()) {
                    cn.welrara.baselib.utils.ViewUtils.showToast(R.string.empty_visible_layer_tip);
                    return;
                }
                if (!dv.isCurrentLayerVisible()) {
                    layerCoordinator.showNoVisibleLayerTip();
                    return;
                }
                if (emojDialog == null) {
                    emojDialog = new EmojSelectDialog(activity, dv, activity.getStickerView());
                }
                emojDialog.show();
            }
        });
        pastePhotoDialog.show();
    }

    /**
     * Uses the first external media directory, or the app's external Pictures directory when there
     * is none, creating it when missing. The photo gets a random UUID name, so an earlier shot is
     * never overwritten. The path is kept in the static PaintMainActivity.cameraPhotoPath so it
     * outlives this call. Any exception in this method is only printed, and the camera is then not
     * launched.
     */
    public void openCamera() {
        Activity activity = context.getActivity();
        try {
            File[] dirs = x.app().getExternalMediaDirs();
            File imgDir = null;
            if (dirs != null && dirs.length > 0) {
                imgDir = dirs[0];
            }
            if (imgDir == null) {
                imgDir = x.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            }

            // 创建目录
            if (!imgDir.exists()) {
                imgDir.mkdirs();
            }
            File file = new File(imgDir, UUID.randomUUID().toString() + ".jpg");
            PaintMainActivity.cameraPhotoPath = file.getAbsolutePath();

            // FileProvider builds a content URI under the authority package name plus
            // .fileprovider, which must match a provider declared for the app; below API 24 a
            // plain file URI replaces it.
            Uri imageUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider",
                    new File(PaintMainActivity.cameraPhotoPath));

            if (android.os.Build.VERSION.SDK_INT < 24) {
                imageUri = Uri.fromFile(new File(PaintMainActivity.cameraPhotoPath));
            }

            // The capture intent is checked against installed activities first; with no match a
            // toast is shown and nothing is launched.
            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 获取系统的所有相机app
            List<ResolveInfo> resInfoList = activity.getPackageManager()
                    .queryIntentActivities(openCameraIntent, 0);

            if (resInfoList == null || resInfoList.size() == 0) {
                cn.welrara.baselib.utils.ViewUtils.showToast(R.string.no_install_camera_app);
                return;
            }
            // EXTRA_OUTPUT asks the camera app to save the photo to imageUri, and the flag grants
            // it read access to that URI; the launch uses request code 1001.
            openCameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cn.welrara.baselib.utils.ActivityUtils.startActivityForResult(activity, openCameraIntent, 1001);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openGallery() {
        // Uses request code 1002 and makes no layer checks, so callers such as onSelectAlbum have
        // to do them first.
        context.getActivity().selectPhotoFromAlbum(1002);
    }

    // ===== 文字模式 =====

    /**
     * 启动文字输入 Activity
     */
    public void openTextInput(boolean applyToBottom) {
        // Checks only that the selected layer is visible; showTextInput then checks that any layer
        // is visible before launching the editor.
        DrawView dv = context.getDrawView();
        if (!dv.isCurrentLayerVisible()) { // 选中的图层不可见，需要提示
            layerCoordinator.showNoVisibleLayerTip();
            return;
        }
        showTextInput(applyToBottom);
    }

    /**
     * 处理 onActivityResult = 文字输入完成，进入文字模式开始拖拽排版
     * @param data onActivityResult 返回的 Intent
     * @return true 表示已处理
     */
    public boolean applyTextResult(android.content.Intent data) {
        // data must not be null. Missing extras fall back to 0 for size, color and progress, 1 for
        // font type, style and decorator, false for the gradient flag, and null for names, path
        // and gradient info. The gradient flag and info go onto the activity before startTextMode
        // because applyTextToStickerView reads them from there. Color and progress stored on the
        // DrawView are what showTextInput sends to the editor next time. It always returns true.
        cn.vellelor.edu.ui.activity.PaintMainActivity activity = context.getActivity();
        DrawView dv = context.getDrawView();
        int textStrokeWidth = data.getIntExtra("paint_text_size", 0);
        String inputText = data.getStringExtra("paint_text");
        int textStrokeColor = data.getIntExtra("paint_text_color", 0);
        int textStrokeColorProgress = data.getIntExtra("paint_text_color_progress", 0);
        int textFontType = data.getIntExtra("font_type", 1);
        int textFontStyle = data.getIntExtra("font_style", 1);
        int textFontDecorator = data.getIntExtra("font_decorator_effect", 1);
        String fontName = data.getStringExtra("font_name");
        String fontPath = data.getStringExtra("font_path");
        boolean isGradientTextColor = data.getBooleanExtra("paint_text_gradient_enabled", false);
        // 是否启用渐变色
        activity.setTextGradientEnabled(isGradientTextColor);
        CustomGradientInfo textGradientInfo = (CustomGradientInfo) data.getSerializableExtra("paint_text_gradient_info");
        // 渐变信息
        activity.setTextGradientInfo(textGradientInfo);
        dv.setPaintTextSize(textStrokeWidth);
        dv.setPaintTextColor(textStrokeColor);
        dv.setPaintTextColorProgress(textStrokeColorProgress);
        // 开启文字模式
        startTextMode(inputText, textStrokeColor, textFontType, textFontStyle, fontName, fontPath, textFontDecorator);
        return true;
    }

    /**
     * The previous mode is recorded and the toast shown only when the DrawView is not already in
     * mode 5, so entering again does not overwrite the remembered mode with 5 before
     * restoreLastMode. The text settings are applied later, in a call posted to the text sticker
     * view.
     */
    public void startTextMode(String text, int textColor, int fontType, int fontStyle, String fontName, String fontPath, int fontDecorator) {
        cn.vellelor.edu.ui.activity.PaintMainActivity activity = context.getActivity();
        DrawView dv = context.getDrawView();
        if (dv.getPaintMode() != 5) {
            dv.setLastMode(dv.getPaintMode());//记录上一个模式
            // 切换到文字模式
            dv.setPaintMode(5);
            cn.welrara.baselib.utils.ViewUtils.showToast(R.string.text_mode);
        }
        paintModeCoordinator.hideOptionPanels();
        paintModeCoordinator.resetDrawViewFlag();
        // 让 stickerView 进入画布
        activity.getTextStickerView().setVisibility(View.VISIBLE);
        activity.getTextStickerView().setShowHelpBox(true);

        // 每次切换时都需要刷新这一层bitmap 也就是说每次都使用最新的bitmap
        Bitmap backgroundBitmap = dv.getOverlayLayersBitmap(); // 下层显示内容bitmap
        activity.getTextStickerView().setOverlayBitmap(backgroundBitmap);
        activity.getTextStickerView().post(() -> applyTextToStickerView(activity, text, textColor, fontType, fontName, fontPath, fontStyle, fontDecorator, dv));
    }

    /**
     * 退出文字模式，applyToBottom 为 true 时把文字合成到画布上
     */
    public void exitTextMode(boolean applyToBottom) {
        // The extra toolbar comes back only in non-horizontal layout. When discarding, the text
        // sticker view gets c, l and b and is hidden at once. When applying, a loading dialog
        // stays up until applyBitmapToDrawView runs about 500 ms later. restoreLastMode runs
        // immediately in both cases, ahead of that delayed merge.
        cn.vellelor.edu.ui.activity.PaintMainActivity activity = context.getActivity();
        DrawView dv = context.getDrawView();
        activity.getMainToolbar().setVisibility(View.VISIBLE);
        activity.getExtraToolbar().setVisibility(PaintAppUtils.isHorizontalLayout(x.app()) ? View.GONE : View.VISIBLE);
        activity.getTextModeToolbar().setVisibility(View.GONE);
        dv.setTouchable(true);
        if (!applyToBottom) {
            activity.getTextStickerView().c();
            activity.getTextStickerView().l();
            activity.getTextStickerView().b();
            activity.getTextStickerView().setVisibility(View.GONE);
        } else {
            context.getActivity().showLoadingDialog(false);
            getTextBitmap((resultBitmap) -> applyBitmapToDrawView(activity, dv, resultBitmap));
        }
        paintModeCoordinator.restoreLastMode();
    }

    /**
     * 外部调用，生成文字图片，并且返回
     */
    public void getTextBitmap(cn.vellelor.edu.paint.listener.OnGetTextFinishListener listener) {
        // Turns the help box off and invalidates, then waits 500 ms on the context's handler
        // before capturing, so the redraw without the box can happen first. The listener runs on
        // that handler's thread and may receive null.
        cn.vellelor.edu.ui.activity.PaintMainActivity activity = context.getActivity();
        activity.getTextStickerView().setShowHelpBox(false);
        activity.getTextStickerView().invalidate();
        context.getHandler().postDelayed(() -> exportTextBitmap(listener, activity), 500);
    }

    /**
     * 进入贴图模式，把图片加到贴纸层
     *
     * @param newBitmap 新图片
     */
    public void startPastePhotoMode(Bitmap newBitmap) {
        // A hidden selected layer stops here with the mode unchanged. Otherwise mode 6 is set even
        // when newBitmap is null. Only a non-null bitmap shows the sticker view, refreshes its
        // overlay, adds the bitmap through a with origin 0,0 and the view's current size, stops
        // DrawView touches and swaps the toolbars.
        cn.vellelor.edu.ui.activity.PaintMainActivity activity = context.getActivity();
        DrawView dv = context.getDrawView();
        if (!dv.isCurrentLayerVisible()) { // 选中的图层不可见，需要提示
            layerCoordinator.showNoVisibleLayerTip();
            return;
        }
        if (dv.getPaintMode() != 6) {
            // 记录上一个模式
            dv.setLastMode(dv.getPaintMode());
            // 切换到贴图模式
            dv.setPaintMode(6);
            cn.welrara.baselib.utils.ViewUtils.showToast(R.string.paste_photo_mode);
        }

        if (newBitmap != null) {
            paintModeCoordinator.hideOptionPanels();
            paintModeCoordinator.resetDrawViewFlag();
            // 让 stickerView 进入画布
            StickerView sticker = activity.getStickerView();
            sticker.setVisibility(View.VISIBLE);

            // 每次切换时都需要刷新这一层bitmap 也就是说每次都使用最新的bitmap
            Bitmap backgroundBitmap = dv.getOverlayLayersBitmap(); // 下层显示内容bitmap
            sticker.setOverlayBitmap(backgroundBitmap);

            sticker.a(newBitmap, 0, 0, sticker.getWidth(), sticker.getHeight());

            // 其它视图不可触摸
            dv.setTouchable(false);
            activity.getMainToolbar().setVisibility(View.INVISIBLE);
            activity.getPasteModeToolbar().setVisibility(View.VISIBLE);

            activity.getMainToolbar().setVisibility(View.INVISIBLE);
            activity.getExtraToolbar().setVisibility(View.GONE);
        }
    }

    // ===== 贴纸 =====

    /**
     * 关闭贴纸边框后，延时收集贴纸的图片和矩阵交给外界
     */
    public void getStickerBitmaps(cn.vellelor.edu.paint.listener.OnGetStickerBitmapFinishListener large) {
        // Returns without ever calling the listener when the bank is null or empty. Otherwise it
        // clears j on the current and last items and invalidates. Collection follows 500 ms later
        // on the context's handler, giving the view time to redraw first.
        StickerView sticker = context.getActivity().getStickerView();
        if (sticker.getBank() == null || sticker.getBank().size() == 0) {
            return;
        }

        // 关闭边框
        StickerItem item = sticker.getCurrentItem();
        StickerItem lastItem = sticker.getLastItem();
        if (item != null && item.j) {
            item.j = false;
        }
        if (lastItem != null && lastItem.j) {
            lastItem.j = false;
        }
        sticker.invalidate();

        context.getHandler().postDelayed(
                () -> collectStickerBitmaps(sticker, large),
                500);
    }

    /**
     * 退出贴纸模式，applyToBottom 为 true 且有贴纸时把贴纸合成到画布上
     */
    public void exitStickerMode(boolean applyToBottom) {
        // Toolbars and DrawView touch are restored first. With a null or empty bank, or
        // applyToBottom false, the sticker view gets b and c and is hidden without merging.
        // Otherwise a loading dialog is shown and dismissAndHideStickers draws the collected
        // stickers after the 500 ms delay. restoreLastMode is called immediately on both paths.
        cn.vellelor.edu.ui.activity.PaintMainActivity activity = context.getActivity();
        DrawView dv = context.getDrawView();
        StickerView sticker = activity.getStickerView();
        activity.getMainToolbar().setVisibility(View.VISIBLE);
        if (PaintAppUtils.isHorizontalLayout(x.app())) {
            activity.getExtraToolbar().setVisibility(View.GONE);
        } else {
            activity.getExtraToolbar().setVisibility(View.VISIBLE);
        }
        activity.getPasteModeToolbar().setVisibility(View.GONE);
        dv.setTouchable(true);

        if (sticker.getBank() == null || sticker.getBank().size() == 0 || !applyToBottom) { //没有贴图或选择退出，不保存
            sticker.b();
            sticker.c();
            sticker.setVisibility(View.INVISIBLE);
        } else {
            AlertDialog alertDialog = cn.welrara.baselib.utils.DialogUtils.showLoadingDialog(activity, false);
            getStickerBitmaps((stickers) -> dismissAndHideStickers(alertDialog, dv, sticker, stickers));
        }
        paintModeCoordinator.restoreLastMode();
    }

    /**
     * 参数为 8 且贴纸 bank 为空时直接退出贴纸模式
     */
    public void onToolChanged(int paintMode) {
        // Any mode other than 8 is ignored, and so is mode 8 while the bank still holds stickers;
        // only mode 8 with no stickers leaves sticker mode, discarding rather than merging.
        cn.vellelor.edu.ui.activity.PaintMainActivity activity = context.getActivity();
        if (paintMode == 8) {
            if (activity.getStickerView().getBank() == null || activity.getStickerView().getBank().size() == 0) {
                exitStickerMode(false);
            }
        }
    }

    /**
     * Tag for the debug logs written by applyTextToStickerView.
     */
    private static final String TAG = "PasteStickerCoordinator";
}
