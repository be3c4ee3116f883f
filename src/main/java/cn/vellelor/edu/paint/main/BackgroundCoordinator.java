/*
 * Drives how the paint canvas gets a background or pasted photo: a selection dialog routes to
 * gallery, camera, solid colour or gradient sources, and image results return through
 * onActivityResult. Camera and gallery images go through the crop screen started by startCrop,
 * then the crop output is decoded off the main thread by loadBitmapAsync and applied to the draw
 * view or handed to the sticker coordinator. Each new load disposes the previous one and bumps
 * requestId, so late results are recycled rather than shown. The camera file path travels from
 * launchCamera to the result handler through the static PaintMainActivity.cameraPhotoPath.
 */
package cn.vellelor.edu.paint.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.ColorSelectInfo;
import cn.vellelor.edu.paint.bean.CustomGradientInfo;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.paint.view.AppColorSelectDialog;
import cn.vellelor.edu.paint.view.BackgroundSelectDialog;
import cn.vellelor.edu.paint.view.GradientBackgroundDialog;
import cn.vellelor.edu.paint.view.SelfBackgroundDialog;
import cn.vellelor.edu.ui.activity.CustomCropActivity;
import cn.vellelor.edu.ui.activity.CustomGradientActivity;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.welrara.baselib.data.BaseConfigs;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PixeUtils;
import cn.welrara.baselib.utils.ViewUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.xutils.x;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Owns background selection and source-image loading flows for the paint main activity.
 */
public class BackgroundCoordinator {
  private static final String TAG = "BackgroundCoordinator";

  /**
   * Shared paint-main state: the activity, the draw view, the canvas size and the current fill
   * colour and gradient settings.
   */
  private final PaintMainContext context;
  /**
   * Receives cropped images from request code 8, and is switched into paste-photo mode for request
   * codes 1001 and 1002.
   */
  private final PasteStickerCoordinator stickerCoordinator;
  /**
   * Each dialog is created on first use and reused on later openings.
   */
  private BackgroundSelectDialog selectDialog;
  private SelfBackgroundDialog selfDialog;
  private GradientBackgroundDialog gradientDialog;
  private AppColorSelectDialog colorDialog;
  /**
   * The decode subscription in flight, disposed by cancelPendingLoad.
   */
  private Disposable loadDisposable;
  /**
   * Incremented for each load; a decode result is applied only while it still carries the latest
   * value.
   */
  private int requestId;

  public BackgroundCoordinator(PaintMainContext context, PasteStickerCoordinator stickerCoordinator) {
    this.context = context;
    this.stickerCoordinator = stickerCoordinator;
  }

  /**
   * Reuses one selection dialog but installs a fresh listener on each call, so the callbacks
   * capture the activity the context holds at this call.
   */
  public void showBackgroundDialog() {
    PaintMainActivity activity = context.getActivity();
    if (this.selectDialog == null) {
      this.selectDialog = new BackgroundSelectDialog(activity);
    }
    this.selectDialog.setOnSelectListener(new BackgroundSelectDialog.OnSelectListener() {
      // On API 28 and below storage permission is needed first; without it a tip dialog leads to a
      // permission request with code 1016, and the gallery is not opened in this call.
      @Override
      public void onSelectAlbum() {
        if (Build.VERSION.SDK_INT <= 28) {
          if (!EasyPermissions.hasPermissions(activity, activity.getStoragePermissions())) {
            activity.showPermissionTipDialog(activity.getPermissionTitle(1016), activity.getPermissionContent(1016), () -> {
              EasyPermissions.requestPermissions(activity, activity.getString(R.string.permission_agree_tip), 1016, activity.getStoragePermissions());
            });
            return;
          }
        }
        openGallery();
      }

      // Does nothing, without any message, when the network is unavailable.
      @Override
      public void onSelectGradientBackground() {
        if (!NetWorkUtils.isNetworkAvailable(activity)) return;
        if (gradientDialog == null) {
          gradientDialog = new GradientBackgroundDialog(activity);
        }
        gradientDialog.show();
      }

      // Hands the current gradient design and the canvas size to the editor; its result comes back
      // under request code 1029.
      @Override
      public void onSelectCustomGradient() {
        Intent intent = new Intent(activity, CustomGradientActivity.class);
        intent.putExtra("custom_gradient_info", context.getGradientInfo());
        intent.putExtra("canvas_width", context.getDrawWidth());
        intent.putExtra("canvas_height", context.getDrawHeight());
        ActivityUtils.startActivityForResult(activity, intent, 1029);
      }

      // Like the gradient dialog, skipped without a network.
      @Override
      public void onSelectSelfBackground() {
        if (!NetWorkUtils.isNetworkAvailable(activity)) return;
        if (selfDialog == null) {
          selfDialog = new SelfBackgroundDialog(activity);
        }
        selfDialog.show();

      }

      // The colour callback is bound when the dialog is first created; it stores the chosen
      // colour, syncs it to the activity and paints it as a ColorDrawable. The bottom margin ends
      // as 0 in horizontal layout and as the activity's bottom bar height otherwise, because the
      // second call overrides the dp value.
      @Override
      public void onSelectSolidColor() {
        if (BackgroundCoordinator.this.colorDialog == null) {
          BackgroundCoordinator.this.colorDialog = new AppColorSelectDialog(activity, (colorObject, red, green, blue, alpha, color) -> {
            // 给画布设置纯色背景
            context.setFillColorInfo(new ColorSelectInfo(colorObject, red, green, blue, alpha, color));
            context.syncToActivity();
            context.getDrawView().setImageDrawable(new ColorDrawable(color));
          });
        }
        BackgroundCoordinator.this.colorDialog.setDialogTitle(activity.getString(R.string.solid_color_backgroud));
        BackgroundCoordinator.this.colorDialog.setColorSelectInfo(context.getFillColorInfo());
        BackgroundCoordinator.this.colorDialog.setBottomMargin(PaintAppUtils.isHorizontalLayout(x.app())?0:PixeUtils.dp2px(x.app(),42));
        if (!PaintAppUtils.isHorizontalLayout(x.app())) {
          BackgroundCoordinator.this.colorDialog.setBottomMargin(activity.getBottomBarHeight());
        }
        BackgroundCoordinator.this.colorDialog.show();
      }

      // Without camera permission a tip dialog leads to a permission request with code 1010; any
      // exception from the check or the launch is only printed.
      @Override
      public void onSelectCamera() {
        try {
          if (!EasyPermissions.hasPermissions(activity, BaseConfigs.CAMERA_PERMISSIONS)) {
            activity.showPermissionTipDialog(activity.getString(R.string.camera_permission), activity.getString(R.string.camera_permission_for_bg), () -> {
              // 请求相机权限
              EasyPermissions.requestPermissions(activity, activity.getString(R.string.camera_permission_for_bg), 1010, BaseConfigs.CAMERA_PERMISSIONS);
            });

            return;
          }
          launchCamera();

        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    this.selectDialog.show();

  }


  //启动摄像头
  public void launchCamera() {
    // Writes the photo to a new UUID-named .jpg in the first external media directory, falling
    // back to the external Pictures directory. The capture intent is started with request code 1
    // only when some app can handle it; otherwise a toast says no camera app is installed.
    Activity activity = context.getActivity();
    File imagePathDir = null;
    File[] mediaDirs = x.app().getExternalMediaDirs();
    if( mediaDirs != null && mediaDirs.length > 0){
      imagePathDir = mediaDirs[0];
    }
    if (imagePathDir == null) {
      imagePathDir = x.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }
    if (!imagePathDir.exists()) {
      imagePathDir.mkdirs();
    }
    //声明保存照片的文件路径
    File imagePath = new File(imagePathDir, UUID.randomUUID().toString() + ".jpg");// 给新照的照片文件命名

    // Kept statically on the activity because onActivityResult reads it for codes 1 and 1001 after
    // the camera returns.
    PaintMainActivity.cameraPhotoPath = imagePath.getAbsolutePath();

    // 使用FileProvider将file路径转化为Uri路径
    Uri imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(PaintMainActivity.cameraPhotoPath));
    // From Android N on, handing a file Uri to another app is rejected, so the FileProvider Uri is
    // kept there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      imageUri = Uri.fromFile(new File(PaintMainActivity.cameraPhotoPath));
    }
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    List<ResolveInfo> resolveInfoList = activity.getPackageManager().queryIntentActivities(intent, 0);
    if (resolveInfoList == null || resolveInfoList.size() == 0) {
      ViewUtils.showToast(R.string.no_install_camera_app);
    } else {
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      //声明照片要存储的文件路径
      intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
      //启动摄像头
      ActivityUtils.startActivityForResult(activity, intent, 1);
    }
  }

  /**
   * Returns true when the request code belongs to this coordinator and the result is OK; cancelled
   * results and other codes return false so the caller can handle them. Example: a camera shot
   * (code 1) goes to startCrop with auto-crop on, which starts code 4; that result is decoded, set
   * as the canvas image, and both the camera file and the crop file are deleted.
   */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    PaintMainActivity activity = context.getActivity();
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        // Code 1 comes from launchCamera. Codes 1001 and 1002 put the sticker coordinator into
        // paste-photo mode before cropping, and are not auto-crop, so startCrop chooses their crop
        // code by the draw view's paint mode.
        case 1:
        case 1001: {
          try {
            if (requestCode == 1001) {
              stickerCoordinator.startPastePhotoMode(null);
            }
            boolean isAutoCrop = requestCode == 1;
            Uri photoUri = Uri.fromFile((new File(PaintMainActivity.cameraPhotoPath)));//获得拍摄照片保存的Uri路径
            // If startCrop reports it did not launch, the camera file is decoded directly and
            // deleted once shown.
            if (!startCrop(photoUri, isAutoCrop)) {
              final String photoPath = PaintMainActivity.cameraPhotoPath;
              loadBitmapAsync(() -> decodeCameraFile(photoPath, activity), bitmap -> applyImageAndDelete(photoPath, bitmap), R.string.save_file_error);
            }
          } catch (Exception e) {
            ViewUtils.showToast(R.string.save_file_error);
            e.printStackTrace();
          }
          break;
        }

        // Code 2 comes from openGallery. Any exception here, including a missing data intent, ends
        // in the select-photo error toast; a null Uri stops without a toast.
        case 2:
        case 1002: {
          try {
            Uri photoUri = data.getData();//获得图库中选择的照片保存的Uri路径
            boolean isAutoCrop = requestCode == 2;
            if (requestCode == 1002) {
              stickerCoordinator.startPastePhotoMode(null);
            }
            if (photoUri == null) {
              break;
            }
            if (!startCrop(photoUri, isAutoCrop)) {
              loadBitmapAsync(() -> decodeChosenUri(photoUri, activity), bitmap -> showBitmap(bitmap), R.string.sel_photo_error);
            }
          } catch (Exception e) {
            ViewUtils.showToast(R.string.sel_photo_error);
            e.printStackTrace();
          }
          break;
        }
        // The crop output path was set on the activity by startCrop. A code 8 result goes to the
        // sticker coordinator as a pasted photo, and a code 4 result becomes the canvas image.
        case 4:
          // 裁剪返回
        case 8: {
          final String photoPath = activity.getCropPath();
          final boolean isAutoCrop = requestCode == 8;
          loadBitmapAsync(() -> decodeCropFile(photoPath, activity), bitmap -> applyCapturedBitmap(isAutoCrop, photoPath, bitmap), R.string.sel_photo_error);
          break;
        }
        // The returned gradient design is stored even when no image path comes back; an image,
        // when present, is decoded at full size without sampling.
        case 1029: {
          String gradientBgPath = data.getStringExtra("gradient_bg_path");
          // 自定义背景设计信息
          context.setGradientInfo((CustomGradientInfo) data.getSerializableExtra("custom_gradient_info"));
          context.syncToActivity();
          Log.d(TAG, "自定义渐变路径为:" + gradientBgPath);
          if (!TextUtils.isEmpty(gradientBgPath)) {
            loadBitmapAsync(() -> decodeFileRaw(gradientBgPath), bitmap -> showGradientBitmap(bitmap), R.string.load_failed);
          }
          break;
        }
        default:
          return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Deferred decode that loadBitmapAsync runs on the IO scheduler.
   */
  interface BitmapSupplier {
    Bitmap get() throws Exception;
  }

  /**
   * Camera, gallery and crop images are sampled down toward the activity's maximum image size.
   */
  private Bitmap decodeCameraFile(String photoPath, PaintMainActivity activity) throws Exception {
    return decodeSampledFile(photoPath, activity.getMaxImageWidth(), activity.getMaxImageHeight());
  }

  private Bitmap decodeChosenUri(Uri photoUri, PaintMainActivity activity) throws Exception {
    return decodeSampledUri(photoUri, activity.getMaxImageWidth(), activity.getMaxImageHeight());
  }

  private Bitmap decodeCropFile(String photoPath, PaintMainActivity activity) throws Exception {
    return decodeSampledFile(photoPath, activity.getMaxImageWidth(), activity.getMaxImageHeight());
  }

  /**
   * Decodes at full resolution; used only for the generated gradient image.
   */
  private static Bitmap decodeFileRaw(String photoPath) throws Exception {
    return BitmapFactory.decodeFile(photoPath);
  }

  /**
   * The camera file is removed only after its bitmap is on the canvas.
   */
  private void applyImageAndDelete(String photoPath, Bitmap bitmap) throws Exception {
    context.getDrawView().setImageBitmap(bitmap);
    deleteTempFile(photoPath);
  }

  private void showBitmap(Bitmap bitmap) throws Exception {
    context.getDrawView().setImageBitmap(bitmap);
  }

  private void showGradientBitmap(Bitmap bitmap) throws Exception {
    context.getDrawView().setImageBitmap(bitmap);
  }

  /**
   * Removes both the camera file and the crop output; deleteTempFile skips empty or missing paths,
   * so this also runs after gallery picks.
   */
  private void applyCapturedBitmap(boolean isAutoCrop, String photoPath, Bitmap bitmap) throws Exception {
    Log.i(TAG, "生成的贴图宽高:" + bitmap.getWidth() + "x" + bitmap.getHeight());
    if (isAutoCrop) {
      stickerCoordinator.startPastePhotoMode(bitmap);
    } else {
      context.getDrawView().setImageBitmap(bitmap);
    }
    deleteTempFile(PaintMainActivity.cameraPhotoPath);
    deleteTempFile(photoPath);
  }

  /**
   * Runs on the main thread. A result for a superseded request or a finishing activity is recycled
   * and dropped without touching the UI; otherwise the loading dialog closes, and a null bitmap
   * shows the error toast instead of reaching the consumer.
   */
  private void onBitmapDecoded(int expectedRequestId, PaintMainActivity activity, int errorMessageResId, Consumer consumer, Bitmap bitmap) throws Exception {
    if (expectedRequestId != requestId || activity.isFinishing()) {
      recycleBitmap(bitmap);
      return;
    }
    activity.dismissLoadingDialog();
    if (bitmap == null) {
      ViewUtils.showToast(errorMessageResId);
      return;
    }
    consumer.accept(bitmap);
  }

  /**
   * Stale failures and failures for a finishing activity are only logged; current ones also close
   * the loading dialog and show the toast.
   */
  private void onDecodeError(int expectedRequestId, PaintMainActivity activity, int errorMessageResId, Throwable throwable) throws Exception {
    if (expectedRequestId == requestId && !activity.isFinishing()) {
      activity.dismissLoadingDialog();
      ViewUtils.showToast(errorMessageResId);
    }
    Log.w(TAG, "decode background bitmap failed", throwable);
  }

  /**
   * Cancels any running decode, claims a new request id and shows the loading dialog before
   * decoding on the IO scheduler. Results and errors return on the main thread together with that
   * id, so stale ones can be recognised. Does nothing when the context has no activity.
   */
  private void loadBitmapAsync(BitmapSupplier supplier, Consumer<Bitmap> consumer, int errorMessageResId) {
    PaintMainActivity activity = context.getActivity();
    if (activity == null) return;

    cancelPendingLoad();
    // 用递增的请求号丢弃过期的解码结果
    final int expectedRequestId = ++requestId;
    activity.showLoadingDialog(false);
    loadDisposable = Observable
        .fromCallable(new Callable<Bitmap>() {
          @Override
          public Bitmap call() throws Exception {
            return supplier.get();
          }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(bitmap -> {
          onBitmapDecoded(expectedRequestId, activity, errorMessageResId, consumer, bitmap);
        }, throwable -> {
          onDecodeError(expectedRequestId, activity, errorMessageResId, throwable);
        });
  }

  /**
   * Null and already recycled bitmaps are ignored.
   */
  private void recycleBitmap(Bitmap bitmap) {
    if (bitmap == null || bitmap.isRecycled()) return;
    bitmap.recycle();
  }

  /**
   * Rounds each side's ratio up and takes the larger; unknown bounds or non-positive limits give
   * 1. Example: a 4000x3000 image with a 1080x1920 limit gives ratios 4 and 2, so 4 is used.
   */
  private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    if (options.outWidth <= 0 || options.outHeight <= 0 || reqWidth <= 0 || reqHeight <= 0) return 1;
    int widthRatio = (options.outWidth + reqWidth - 1) / reqWidth;
    int heightRatio = (options.outHeight + reqHeight - 1) / reqHeight;
    return Math.max(1, Math.max(widthRatio, heightRatio));
  }

  /**
   * Two passes: the first reads only the image bounds, the second decodes with the computed sample
   * size. An empty path gives null.
   */
  private Bitmap decodeSampledFile(String filePath, int reqWidth, int reqHeight) {
    if (TextUtils.isEmpty(filePath)) return null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(filePath, options);
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(filePath, options);
  }

  /**
   * Same two-pass scheme as decodeSampledFile, but each pass opens its own stream, since the
   * bounds pass consumes the first one.
   */
  private Bitmap decodeSampledUri(Uri uri, int reqWidth, int reqHeight) throws Exception {
    if (uri == null) return null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    decodeUri(uri, options);
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
    options.inJustDecodeBounds = false;
    return decodeUri(uri, options);
  }

  /**
   * The stream is closed in finally whether or not decoding succeeds; a failure to open it
   * propagates to the caller.
   */
  private Bitmap decodeUri(Uri uri, BitmapFactory.Options options) throws Exception {
    InputStream inputStream = null;
    try {
      inputStream = context.getActivity().getContentResolver().openInputStream(uri);
      return BitmapFactory.decodeStream(inputStream, null, options);
    } finally {
      if (inputStream != null) inputStream.close();
    }
  }

  /**
   * Empty paths and missing files are skipped; a failed delete is only logged.
   */
  private void deleteTempFile(String filePath) {
    if (TextUtils.isEmpty(filePath)) return;
    File file = new File(filePath);
    if (file.exists() && !file.delete()) {
      Log.w(TAG, "failed to delete temporary image: " + filePath);
    }
  }

  /**
   * Creates a fresh PNG crop target in internal storage and stores it on the activity, where the
   * code 4 and 8 result handler reads it back. The crop is capped at half the canvas size with the
   * canvas aspect ratio, e.g. a 1080x1920 canvas gives a 540x960 cap and aspect 0.5625. Auto-crop
   * and the default case use code 4 with fixed aspect; paint mode 6 uses code 8 with free cropping
   * and an aspect of 1.0. Returns true in every case.
   */
  public boolean startCrop(Uri sourceUri, boolean isAutoCrop) {
    PaintMainActivity activity = context.getActivity();
    activity.setCropPath(new File(x.app().getFilesDir(), UUID.randomUUID() + ".png").getAbsolutePath());//给新照的照片文件命名

    Intent intent = new Intent(activity, CustomCropActivity.class);

    intent.putExtra("photo_path", sourceUri);
    intent.putExtra("crop_path", activity.getCropPath());
    intent.putExtra("crop_max_width", context.getDrawWidth()/2);
    intent.putExtra("crop_max_height", context.getDrawHeight()/2);
    intent.putExtra("crop_aspect", context.getDrawWidth() * 1.0f / context.getDrawHeight());

    if (isAutoCrop) {
      ActivityUtils.startActivityForResult(activity, intent, 4);
      intent.putExtra("is_free_crop", false);//此次是否自由裁剪
    } else if (context.getDrawView().getPaintMode() == 6) {
      intent.putExtra("is_free_crop", true);//此次是否自由裁剪
      intent.putExtra("crop_aspect", 1.0f);
      ActivityUtils.startActivityForResult(activity, intent, 8);
    } else {
      intent.putExtra("is_free_crop", false);//此次是否自由裁剪
      ActivityUtils.startActivityForResult(activity, intent, 4);
    }
    return true;
  }


  /**
   * 打开相册
   */
  public void openGallery() {
    PaintMainActivity activity= context.getActivity();
    //调起系统相册
    activity.openAlbum(2);
  }

  /**
   * Does nothing when no load has started or the last one is already disposed.
   */
  public void cancelPendingLoad() {
    if (loadDisposable != null && !loadDisposable.isDisposed()) {
      loadDisposable.dispose();
    }
  }
}
