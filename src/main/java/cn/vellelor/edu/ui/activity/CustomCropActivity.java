/*
 * Lets the user crop a photo, or keep it uncropped, and writes the result to a file path given by
 * the caller. The launching intent must carry the source photo Uri and the output path, and may
 * add size limits, an aspect ratio and a free-crop flag; initCropView reads these and configures
 * the uCrop views. Finishing the crop saves through the crop view, while the no-crop button
 * downsamples and re-encodes the whole photo on an IO thread. Both paths report only RESULT_OK or
 * RESULT_CANCELED, so the caller reads the file at the path it supplied.
 */
package cn.vellelor.edu.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import cn.vellelor.edu.paint.R;
import cn.welrara.baselib.utils.DeviceUtils;

import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Registered as the crop image's transform listener so that onLoadComplete can lift the touch
 * block; load completion is the only event acted on.
 */
public class CustomCropActivity extends PaintBaseActivity implements TransformImageView.TransformImageListener {
    @ViewInject(R.id.ucrop)
    private UCropView cropView;

    /**
     * Obtained from cropView in initCropView; all crop settings and the save call go through it.
     */
    private GestureCropImageView cropImageView;
    @ViewInject(R.id.layout_finish_cut)
    private LinearLayout finishCutLayout;
    @ViewInject(R.id.layout_no_crop)
    private LinearLayout noCropLayout;

    /**
     * Destination file for both the cropped JPEG and the uncropped PNG.
     */
    private String cropPath;
    /**
     * False until onLoadComplete; while it is false, shouldBlockTouch consumes every touch on the
     * crop image.
     */
    private boolean animationFinished;
    private Uri photoUri;

    private void cropAndSave() {
        // Saves at JPEG quality 100 to the output Uri set in initCropView; only the result code is
        // passed back, not the result Uri or the offsets.
        cropImageView.cropAndSaveImage(Bitmap.CompressFormat.JPEG, 100, new BitmapCropCallback() {
            @Override
            public void onBitmapCropped(@NonNull Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onCropFailure(@NonNull Throwable t) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    private void setupListeners() {
        cropImageView.setTransformImageListener(this);
        setClickListeners(finishCutLayout, noCropLayout);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initCropView() {
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.photo_cut, ContextCompat.getColor(x.app(), R.color.main_text_color));
        cropImageView = cropView.getCropImageView();
        Intent intent = getIntent();
        // Both required extras are checked up front; a missing one throws a RuntimeException, so
        // the activity fails to start.
        photoUri = intent.getParcelableExtra("photo_path");
        if (photoUri == null) {
            throw new RuntimeException("原始图片路径不能为空");
        }
        cropPath = intent.getStringExtra("crop_path");
        if (cropPath == null) {
            throw new RuntimeException("裁剪结果图路径不能为空");
        }
        // Optional extras and their defaults: fixed-ratio cropping, a 300 by 300 pixel maximum
        // result, and aspect ratio 1.0, which is square.
        boolean isFreeCrop = intent.getBooleanExtra("is_free_crop", false);
        int maxCropWidth = intent.getIntExtra("crop_max_width", 300);
        int maxCropHeight = intent.getIntExtra("crop_max_height", 300);
        float cropRatioWHDefault = intent.getFloatExtra("crop_aspect", 1.0F);
        // 第一个参数是原图路径
        try {
            // A failure here is only printed, and onLoadFailure does nothing, so the page stays
            // open with touches still blocked.
            cropImageView.setImageUri(photoUri, Uri.fromFile(new File(cropPath)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These limits cap the saved crop; the no-crop path does not use them.
        cropImageView.setMaxResultImageSizeX(maxCropWidth);
        cropImageView.setMaxResultImageSizeY(maxCropHeight);
        // 默认可缩放
        cropImageView.setScaleEnabled(true);
        cropImageView.setRotateEnabled(true);
        cropImageView.setImageToWrapCropBounds();
        // 图片加载完成前屏蔽触摸
        cropImageView.setOnTouchListener((v, event) -> shouldBlockTouch(v, event));

        // The overlay draws a rectangular frame with a grid and no padding; whether its corners
        // can be dragged freely follows is_free_crop.
        OverlayView overlayView = cropView.getOverlayView();
        overlayView.setPadding(0, 0, 0, 0);
        overlayView.setCircleDimmedLayer(false);
        overlayView.setShowCropGrid(true);
        overlayView.setShowCropFrame(true);
        // 自由比例裁剪
        overlayView.setFreestyleCropEnabled(isFreeCrop);
        cropImageView.setTargetAspectRatio(cropRatioWHDefault);
    }

    /**
     * Holds the no-crop background job so that onDestroy can dispose it and keep its result from
     * calling setResult and finish on a destroyed page.
     */
    private Disposable disposable;

    /**
     * Returning true consumes the event, so the gesture view cannot zoom or rotate before the
     * image is ready.
     */
    private boolean shouldBlockTouch(View v, MotionEvent event) {
        return !animationFinished;
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.layout_finish_cut) {
            cropAndSave();
        } else if (viewId == R.id.layout_no_crop) {
            showLoading();
            // Flowable.just(1) only triggers a single map call, which runs on an IO thread and
            // yields true when the file was written; the result is handled on the main thread.
            disposable = Flowable.just(1)
                    .map((i) -> {
                        try {
                            InputStream is = this.getContentResolver().openInputStream(photoUri);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // The first pass reads only the image size without allocating pixels;
                            // it uses up the stream, so the stream is opened again for the real
                            // decode.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(is, null, options);
                            is.close();
                            int originalWidth = options.outWidth;
                            int originalHeight = options.outHeight;
                            int maxSize = DeviceUtils.getScreenWidth(x.app());
                            int maxHeight = DeviceUtils.getScreenHeight(x.app());
                            int sampleSize = 1;
                            // Integer division against the screen size picks the sample size. For
                            // example, a 4320x7680 photo on a 1080x1920 screen gives scaleX 4 and
                            // scaleY 4, so sampleSize is 4. A 4000x1500 photo gives scaleX 3 but
                            // scaleY 0, so sampleSize stays 1 and the photo decodes at full size.
                            int scaleX = originalWidth / maxSize;
                            int scaleY = originalHeight / maxHeight;
                            // Taking the smaller factor keeps both decoded dimensions at least as
                            // large as the screen's; BitmapFactory may round the value down to a
                            // power of two, which only makes the result larger.
                            if (scaleX > 0 && scaleY > 0) {
                                sampleSize = Math.min(scaleX, scaleY);
                            }
                            options.inJustDecodeBounds = false;
                            options.inSampleSize = sampleSize;
                            is = this.getContentResolver().openInputStream(photoUri);
                            Bitmap bitmap;
                            try {
                                bitmap = BitmapFactory.decodeStream(is, null, options);
                            } finally {
                                is.close();
                            }
                            // Writes PNG to cropPath; if decoding returned null, compress throws
                            // and the catch below turns that into false.
                            FileOutputStream os = new FileOutputStream(cropPath);
                            try {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                            } finally {
                                os.close();
                            }
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        } catch (OutOfMemoryError error) {
                            error.printStackTrace();
                            return false;
                        }
                    }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(b -> {
                                // Loading is dismissed on every outcome; both a false result from
                                // map and an error in the stream end with RESULT_CANCELED.
                                dismissLoading();
                                if (b) {
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                } else {
                                    setResult(Activity.RESULT_CANCELED);
                                    finish();
                                }
                            },
                            throwable -> {
                                dismissLoading();
                                // 失败
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            });

        }
    }

    /**
     * Called once the crop image is ready. The view fades in over 300 ms, but animationFinished is
     * set at once rather than after the fade, so touches are unblocked as soon as loading
     * completes.
     */
    @Override
    public void onLoadComplete() {
        // 开始一个动画
        cropView.animate().alpha(1).setDuration(300).setInterpolator(new AccelerateInterpolator());
        animationFinished = true;
    }

    /**
     * Load failures, rotations and scale changes are not acted on.
     */
    @Override
    public void onLoadFailure(@NonNull Exception e) {

    }

    @Override
    public void onRotate(float value) {

    }

    @Override
    public void onScale(float value) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_custom_crop;
    }

    @Override
    public void init() {
        initCropView();
        setupListeners();
    }

    @Override
    protected void onDestroy() {
        // Disposing an unfinished no-crop job keeps its subscriber from running after the page is
        // destroyed.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onDestroy();
    }
}
