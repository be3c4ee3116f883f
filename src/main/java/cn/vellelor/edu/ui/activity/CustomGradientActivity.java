/*
 * Lets the user build a two-colour linear gradient, preview it, and export it as a PNG sized to
 * the drawing canvas. The launching intent supplies a serialized CustomGradientInfo and the canvas
 * size. Taps in the angle list and picks in the two colour dialogs change that one shared object,
 * and each change rebuilds the preview drawable in the ImageView. Saving draws a copy of the
 * preview on an IO thread and writes it under the app's files directory. Back on the main thread
 * it either returns the path and the edited info, or first shows the VIP/unlock dialog when the
 * VIP limit applies.
 */
package cn.vellelor.edu.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.GradientAngleAdapter;
import cn.vellelor.edu.paint.bean.ColorSelectInfo;
import cn.vellelor.edu.paint.bean.CustomGradientInfo;
import cn.vellelor.edu.paint.bean.GradientAngleInfo;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.paint.view.AppColorSelectDialog;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.vellelor.edu.paint.view.ColorSelectView;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.ViewUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xutils.view.annotation.ViewInject;

public class CustomGradientActivity extends PaintBaseActivity {

    @ViewInject(R.id.rv_angle_direction)
    private RecyclerView angleRecyclerView;

    @ViewInject(R.id.start_color_view)
    private ColorSelectView startColorView;

    @ViewInject(R.id.end_color_view)
    private ColorSelectView endColorView;

    @ViewInject(R.id.img_effect)
    private ImageView effectImageView;

    @ViewInject(R.id.btn_cancel)
    private Button cancelButton;

    @ViewInject(R.id.btn_ok)
    private Button okButton;


    /**
     * The one settings object read by the angle list, both colour dialogs, the preview and the
     * save step. It comes from the intent extra "custom_gradient_info" and goes back under the
     * same key, so the caller receives the user's edits.
     */
    private CustomGradientInfo gradientInfo;

    /**
     * Both dialogs are created on first open and then reused. Each open reloads the current colour
     * info into the dialog.
     */
    private AppColorSelectDialog startColorDialog;
    private AppColorSelectDialog endColorDialog;

    private GradientAngleAdapter angleAdapter;
    /**
     * Taken from the intent with a default of -1. These values set the preview's intrinsic size
     * and the size of the saved bitmap. If either extra is missing, Bitmap.createBitmap throws on
     * -1, and that error reaches the save error consumer as a load-failed toast.
     */
    private int canvasWidth;
    private int canvasHeight;

    /**
     * Kept so onDestroy can cancel a save that is still running before its main-thread callbacks
     * touch this activity.
     */
    private Disposable saveDisposable;

    private AppCommonTipDialog vipTipDialog;


    @Override
    public void onViewClick(int viewId) {
        // These ids match the views registered in bindClickListeners. Any other id is ignored.
        if (viewId == R.id.start_color_view) {
            showStartColorDialog();
        } else if (viewId == R.id.end_color_view) {
            showEndColorDialog();
        } else if (viewId == R.id.btn_cancel) {
            finish();
        } else if (viewId == R.id.btn_ok) {
            saveGradientImage();
        }
    }

    @Override
    public void init() {
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.custom_gradient_bg, Color.parseColor("#202020"));

        // initData must run first: setupViews attaches the adapter it builds and draws a preview
        // from gradientInfo and the canvas size.
        initData();
        setupViews();
        bindClickListeners();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_custom_gradient;
    }


    private void initData() {
        Intent intent = getIntent();
        gradientInfo = (CustomGradientInfo) intent.getSerializableExtra("custom_gradient_info");
        angleAdapter = new GradientAngleAdapter(this,
                buildAngleList(),
                new OnRecyclerItemClickListener<GradientAngleInfo>() {
                    @Override
                    public void onItemClick(View view, int position, GradientAngleInfo gradientAngleInfo) {
                        // Clearing every item and then setting the tapped one leaves exactly one
                        // row selected. Two rows change, so the whole list is refreshed.
                        for (GradientAngleInfo item : angleAdapter.getData()) {
                            item.setSelected(false);
                        }
                        gradientAngleInfo.setSelected(true);
                        angleAdapter.notifyDataSetChanged();
                        // The chosen type is stored in gradientInfo before the redraw, because
                        // updateGradientPreview reads the type from there.
                        gradientInfo.setAngleType(gradientAngleInfo.getAngleType());
                        updateGradientPreview();
                    }

                    @Override
                    public void onItemLongClick(View view, int position, GradientAngleInfo gradientAngleInfo) {
                    }
                }
        );
        canvasWidth = intent.getIntExtra("canvas_width", -1);
        canvasHeight = intent.getIntExtra("canvas_height", -1);
    }

    private List<GradientAngleInfo> buildAngleList() {
        List<GradientAngleInfo> mList = new ArrayList<>();
        // The type numbers 0 to 7 must match the branches in updateGradientPreview. The label of
        // each row names the direction that its branch applies.
        GradientAngleInfo tempGradientInfo = new GradientAngleInfo(
                this.getString(R.string.gradient_left_to_right),
                0, false);
        mList.add(tempGradientInfo);
        tempGradientInfo = new GradientAngleInfo(
                this.getString(R.string.gradient_lt_to_rb),
                1, false);
        mList.add(tempGradientInfo);
        tempGradientInfo = new GradientAngleInfo(
                this.getString(R.string.gradient_top_to_bottom),
                2, false);
        mList.add(tempGradientInfo);
        tempGradientInfo = new GradientAngleInfo(
                this.getString(R.string.gradient_rt_to_lb),
                3, false);
        mList.add(tempGradientInfo);
        tempGradientInfo = new GradientAngleInfo(
                this.getString(R.string.gradient_right_to_left),
                4, false);
        mList.add(tempGradientInfo);
        tempGradientInfo = new GradientAngleInfo(
                this.getString(R.string.gradient_lb_to_rt),
                5, false);
        mList.add(tempGradientInfo);
        tempGradientInfo = new GradientAngleInfo(
                this.getString(R.string.gradient_bottom_to_top),
                6, false);
        mList.add(tempGradientInfo);
        tempGradientInfo = new GradientAngleInfo(
                this.getString(R.string.gradient_rb_to_lt),
                7, false);
        mList.add(tempGradientInfo);
        // Preselects the row that matches the incoming angle type. A type outside 0 to 7 matches
        // no row, so nothing is highlighted.
        int angleType = gradientInfo.getAngleType();
        for (GradientAngleInfo info : mList) {
            if (info.getAngleType() == angleType) {
                info.setSelected(true);
            }
        }

        return mList;
    }


    private void setupViews() {
        // The eight direction choices scroll horizontally in list order.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        angleRecyclerView.setLayoutManager(layoutManager);
        angleRecyclerView.setAdapter(angleAdapter);
        startColorView.setColorTitle(getString(R.string.start_gradient_color));
        endColorView.setColorTitle(getString(R.string.end_gradient_color));
        // Each swatch shows the final result colour of its ColorSelectInfo, the same value the
        // preview uses.
        startColorView.setColor(gradientInfo.getStartColorInfo().getResultColor());
        endColorView.setColor(gradientInfo.getEndColorInfo().getResultColor());
        // Draws the preview once at start, before the user has changed anything.
        updateGradientPreview();

    }


    /**
     * Builds a new drawable on every call instead of changing the old one. The save step copies
     * whatever drawable this method set last, so the preview and the exported image always match.
     */
    private void updateGradientPreview() {
        int angleType = gradientInfo.getAngleType();
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawable.setDither(true);   // 设置抖动
        // Only sets the intrinsic size. The ImageView decides the preview's bounds; the save step draws a copy at the canvas size.
        drawable.setSize(canvasWidth, canvasHeight);
        // The start colour sits at the origin edge or corner of the chosen orientation, and the
        // end colour at the opposite one.
        drawable.setColors(new int[]{
                gradientInfo.getStartColorInfo().getResultColor(),
                gradientInfo.getEndColorInfo().getResultColor()});

        // 控制渐变方向，共包括：TL_BR（左上到右下）、TR_BL（右上到左下）、BL_TR、BR_TL、TOP_BOTTOM、BOTTOM_TOP、LEFT_RIGHT、RIGHT_LEFT
        if (angleType == 0) {
            drawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        } else if (angleType == 1) {
            drawable.setOrientation(GradientDrawable.Orientation.TL_BR);
        } else if (angleType == 2) {
            drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        } else if (angleType == 3) {
            drawable.setOrientation(GradientDrawable.Orientation.TR_BL);
        } else if (angleType == 4) {
            drawable.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
        } else if (angleType == 5) {
            drawable.setOrientation(GradientDrawable.Orientation.BL_TR);
        } else if (angleType == 6) {
            drawable.setOrientation(GradientDrawable.Orientation.BOTTOM_TOP);
        } else if (angleType == 7) {
            drawable.setOrientation(GradientDrawable.Orientation.BR_TL);
        }

        effectImageView.setImageDrawable(drawable);
    }

    private void bindClickListeners() {
        setClickListeners(startColorView, endColorView, okButton, cancelButton);
    }

    private void showStartColorDialog() {
        if (startColorDialog == null) {
            startColorDialog = new AppColorSelectDialog(this, (type, common, picker, resultColor) -> {
                // The dialog reports four values. The last one, resultColor, fills the RGB, recent
                // and result slots of the new ColorSelectInfo.
                updateStartColor(type, common, picker, resultColor, resultColor, resultColor);
            });
        }
        // Called before every show, so a reused dialog opens on the latest start colour rather
        // than its last state.
        startColorDialog.setColorSelectInfo(gradientInfo.getStartColorInfo());
        startColorDialog.show();
    }

    private void showEndColorDialog() {
        if (endColorDialog == null) {
            endColorDialog = new AppColorSelectDialog(this, (type, common, picker, resultColor) -> {
                updateEndColor(type, common, picker, resultColor, resultColor, resultColor);
            });
        }

        endColorDialog.setColorSelectInfo(gradientInfo.getEndColorInfo());
        endColorDialog.show();
    }

    private void updateStartColor(int h, int s, int b, int a, int color, int resultColor) {
        // Replaces the colour info with a new object instead of changing the old one. The arguments
        // are the select type, common, picker, RGB, recent and result colours, in that order.
        gradientInfo.setStartColorInfo(new ColorSelectInfo(h, s, b, a, color, resultColor));
        // Updates the swatch first, then rebuilds the preview with the new start colour.
        startColorView.setColor(resultColor);
        updateGradientPreview();
    }

    /**
     * Mirrors updateStartColor for the end colour, with the same argument order.
     */
    private void updateEndColor(int h, int s, int b, int a, int color, int resultColor) {
        gradientInfo.setEndColorInfo(new ColorSelectInfo(h, s, b, a, color, resultColor));
        endColorView.setColor(resultColor);
        updateGradientPreview();
    }

    private void saveGradientImage() {
        // Both the success and error consumers dismiss this loading indicator.
        showDefaultLoading(false);
        // subscribeOn moves the file and bitmap work in map onto an IO thread. observeOn brings
        // the path or the error back to the main thread for UI work.
        saveDisposable = Observable.just(gradientInfo)
            .map(new Function<CustomGradientInfo, String>() {
                @Override
                public String apply(@NonNull CustomGradientInfo gradientInfo) throws Exception {
                    File targetDirectory = new File(CustomGradientActivity.this.getFilesDir(), "CustomGradient");
                    if (!targetDirectory.exists()) {
                        targetDirectory.mkdirs();
                    }
                    // A random UUID name means each save writes a new file and never overwrites an
                    // earlier export.
                    File resultFile = new File(targetDirectory, UUID.randomUUID().toString() + ".png");
                    Bitmap bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    // newDrawable gives a separate drawable with the same gradient state. Setting
                    // its bounds to the canvas size therefore leaves the on-screen preview's
                    // bounds alone.
                    Drawable drawable = effectImageView.getDrawable().getConstantState().newDrawable();
                    drawable.setBounds(0, 0, canvasWidth, canvasHeight);
                    drawable.draw(canvas);
                    FileOutputStream outputStream = new FileOutputStream(resultFile);
                    try {
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.flush();
                    } finally {
                        // The stream is closed even if compress or flush throws. The exception
                        // then goes to the error consumer.
                        outputStream.close();
                    }
                    return resultFile.getAbsolutePath();
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<String>() {
                @Override
                public void accept(String path) throws Exception {
                    dismissLoading();
                    int count = SharedPreferenceService.getCustomGradientCount();
                    // The tip appears only for a user who is not VIP while the VIP limit is
                    // enabled, and only when the stored count is non-negative. For example, a
                    // non-VIP user with the limit on and a count of 0 sees the dialog. A VIP user
                    // goes straight to finishWithResult, which raises the count from 0 to 1.
                    if (!BaseAppUtils.isVip() && count >= 0 && PaintAppUtils.isVipLimitEnabled()) {
                        showVipTip(path);
                    } else {
                        finishWithResult(path, true);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    dismissLoading();
                    // Covers any failure in map, such as directory, bitmap or IO errors. No result
                    // is set and the activity stays open.
                    ViewUtils.showToast(R.string.load_failed);
                }
            });
    }

    private void showVipTip(String path) {
        // Built only once. The confirm button opens the VIP page with request code 1020, using
        // PaperVIPActivity on paper devices.
        if (null == vipTipDialog) {
            vipTipDialog = new AppCommonTipDialog(this);
            vipTipDialog.setCustomTitleRes(R.string.tip);
            vipTipDialog.setMessageTextRes(R.string.vip_tip_for_custom_gradient);
            vipTipDialog.hideNoButton();
            vipTipDialog.setYesTextRes(R.string.ok);
            vipTipDialog.setConfirmListener(() -> ActivityUtils.startActivityForResult(CustomGradientActivity.this, new Intent(CustomGradientActivity.this, DeviceUtils.isPaperDevice() ? PaperVIPActivity.class : VIPActivity.class), 1020));
        }
        // Overrides the message set at creation on every show, so a reused dialog reflects whether
        // the feature can currently be unlocked.
        vipTipDialog.setMessageTextRes(isUnlockable("custom_gradient")
            ? R.string.unlock_custom_gradient_tip
            : R.string.vip_tip_for_custom_gradient);
        // The first callback returns the path without raising the saved-gradient count. The second
        // opens the same VIP page as the confirm button. showUnlockDialog decides when each one
        // runs.
        showUnlockDialog(vipTipDialog, "custom_gradient", () -> finishWithResult(path, false),
            () -> ActivityUtils.startActivityForResult(CustomGradientActivity.this, new Intent(CustomGradientActivity.this, DeviceUtils.isPaperDevice() ? PaperVIPActivity.class : VIPActivity.class), 1020));
        vipTipDialog.show();
    }

    private void finishWithResult(String path, boolean increment) {
        // Only the normal save path counts toward the stored total. The path coming through the
        // unlock dialog passes false.
        if (increment) {
            SharedPreferenceService.setCustomGradientCount(SharedPreferenceService.getCustomGradientCount() + 1);
        }
        Intent intent = new Intent();
        intent.putExtra("gradient_bg_path", path);
        // Sends back the edited gradientInfo along with the file path, so the caller can reopen
        // this screen with the same settings.
        intent.putExtra("custom_gradient_info", gradientInfo);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Disposing before super.onDestroy stops a pending save from calling finish or showing
        // dialogs on a destroyed activity.
        if (saveDisposable != null && !saveDisposable.isDisposed()) {
            saveDisposable.dispose();
        }
        super.onDestroy();
    }
}
