/*
 * init reads the photo size extras to give grid cells the photo's shape. loadDrafts then reads
 * every file ending in .obj in the draft folder on an io thread and hands the DraftItem list to
 * showDrafts. Each draft file is an object stream: a CanvasInfo first, then LayerInfo records
 * naming layer image files; both createThumbnail and deleteDraft read this layout. A tap opens the
 * drawing activity with the draft path and operation type 3 and closes this screen. A confirmed
 * long-press deletion removes the files and reloads the list, and isAlive checks keep late results
 * off a finished screen.
 */
package cn.vellelor.edu.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.CanvasInfo;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.utils.CommonUtils;
import cn.vellelor.edu.paint.view.DeleteTipDialog;
import cn.welrara.baselib.base.BaseRecyclerAdapter;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.BitmapUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.ViewUtils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Lists the drafts in the draft folder, newest first, each with a thumbnail of its layers. A tap
 * opens the draft back on the drawing screen; a long press offers to delete it.
 */
public class MyDraftActivity extends PaintBaseActivity implements OnRecyclerItemClickListener<MyDraftActivity.DraftItem> {
    /**
     * The longest side of a thumbnail, in pixels. A canvas smaller than this is drawn at its full
     * size because the scale is capped at 1.
     */
    private static final int THUMB_MAX_SIDE = 360;
    private static final int COLUMNS = 3;

    @ViewInject(R.id.layout_no_content)
    private LinearLayout noContentLayout;
    @ViewInject(R.id.rv_my_draft)
    private RecyclerView draftRecycler;

    private DraftAdapter draftAdapter;
    private DeleteTipDialog deleteDialog;
    private Disposable loadDisposable;
    /**
     * These extras default to 0, and in that case the cells are square.
     */
    private int photoWidth;
    private int photoHeight;

    @Override
    public int getLayoutId() {
        return R.layout.activity_my_draft;
    }

    @Override
    public void init() {
        photoWidth = getIntent().getIntExtra("photo_width", 0);
        photoHeight = getIntent().getIntExtra("photo_height", 0);
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.my_drafts, Color.parseColor("#202020"));
        draftRecycler.setLayoutManager(new GridLayoutManager(this, COLUMNS));
        draftAdapter = new DraftAdapter(this, new ArrayList<>(), this);
        int itemWidth = DeviceUtils.getScreenWidth(x.app()) / COLUMNS;
        // Example: a screen 1080 wide gives itemWidth 360, and a 1080x1920 photo gives itemHeight
        // 360*1920/1080 = 640. Multiplying before dividing avoids losing precision in integer
        // division.
        int itemHeight = photoWidth > 0 && photoHeight > 0 ? itemWidth * photoHeight / photoWidth : itemWidth;
        draftAdapter.setItemSize(itemWidth, itemHeight);
        draftRecycler.setAdapter(draftAdapter);
        loadDrafts();
    }

    @SuppressLint("CheckResult")
    private void loadDrafts() {
        showDefaultLoading(false);
        // Cancels any earlier load still running, so an older, slower result cannot overwrite a
        // reload that follows a deletion.
        disposeLoad();
        // just(1) only starts the chain. readDrafts runs inside map so that file reading and
        // thumbnail drawing happen on the io scheduler.
        loadDisposable = Flowable.just(1)
                .map(i -> readDrafts())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showDrafts, throwable -> {
                    throwable.printStackTrace();
                    // The error path checks isAlive itself because it calls dismissLoading before
                    // showDrafts.
                    if (isAlive()) {
                        dismissLoading();
                        showDrafts(new ArrayList<>());
                    }
                });
    }

    private void showDrafts(List<DraftItem> drafts) {
        // Results can arrive after the activity has finished; in that case nothing is touched.
        if (!isAlive()) {
            return;
        }
        dismissLoading();
        draftAdapter.replaceData(drafts);
        noContentLayout.setVisibility(drafts.isEmpty() ? View.VISIBLE : View.GONE);
        draftRecycler.setVisibility(drafts.isEmpty() ? View.GONE : View.VISIBLE);
    }

    static List<DraftItem> readDrafts() {
        List<DraftItem> drafts = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, which gives an empty
        // list.
        File[] files = CommonUtils.getDraftDir().listFiles((dir, name) -> name.endsWith(".obj"));
        if (files == null) {
            return drafts;
        }
        // Comparing b against a sorts the drafts newest first.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            // A draft whose thumbnail fails is still listed, with a null thumbnail.
            drafts.add(new DraftItem(file.getAbsolutePath(), file.lastModified(), createThumbnail(file)));
        }
        return drafts;
    }

    /**
     * Draws the draft's background and visible layers, bottom layer first, at a size whose longer
     * side is at most THUMB_MAX_SIDE. Returns null when the file holds no readable canvas.
     */
    static Bitmap createThumbnail(File draftFile) {
        try (FileInputStream fileInput = new FileInputStream(draftFile);
             ObjectInputStream input = new ObjectInputStream(fileInput)) {
            Object first = input.readObject();
            if (!(first instanceof CanvasInfo)) {
                return null;
            }
            CanvasInfo canvasInfo = (CanvasInfo) first;
            int width = canvasInfo.getCanvasWidth();
            int height = canvasInfo.getCanvasHeight();
            if (width <= 0 || height <= 0) {
                return null;
            }
            // Example: for a 1080x1920 canvas, scale = min(1, 360/1920) = 0.1875, which gives a
            // 203x360 thumbnail (202.5 rounds to 203). The max with 1 keeps a very thin canvas
            // from producing a zero-sized side.
            float scale = Math.min(1f, THUMB_MAX_SIDE / (float) Math.max(width, height));
            int thumbWidth = Math.max(1, Math.round(width * scale));
            int thumbHeight = Math.max(1, Math.round(height * scale));
            Bitmap thumb = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(thumb);
            Rect target = new Rect(0, 0, thumbWidth, thumbHeight);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // Background type 2 fills the thumbnail with a colour. Type 1 decodes the stored
            // bitmap and stretches it over the whole thumbnail. Any other type, or a failed
            // decode, gives white.
            if (canvasInfo.getBackgroundType() == 2) {
                canvas.drawColor(canvasInfo.getBackgroundColor());
            } else if (canvasInfo.getBackgroundType() == 1) {
                Bitmap background = BitmapUtils.createBitmapFromBytes(canvasInfo.getBackgroundData(),
                        canvasInfo.getBackgroundWith(), canvasInfo.getBackgroundHeight());
                if (background != null) {
                    canvas.drawBitmap(background, null, target, paint);
                    background.recycle();
                } else {
                    canvas.drawColor(Color.WHITE);
                }
            } else {
                canvas.drawColor(Color.WHITE);
            }
            // Layers are read until the end of the stream or the first object that is not a
            // LayerInfo. The order in the file is the drawing order, so later layers cover earlier
            // ones.
            while (true) {
                Object next;
                try {
                    next = input.readObject();
                } catch (EOFException eof) {
                    break;
                }
                if (!(next instanceof LayerInfo)) {
                    break;
                }
                LayerInfo layerInfo = (LayerInfo) next;
                String layerPath = layerInfo.getLayerPath();
                // Hidden layers and missing layer files are skipped rather than treated as errors.
                if (layerInfo.isHide() || TextUtils.isEmpty(layerPath) || !new File(layerPath).exists()) {
                    continue;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize is the integer part of 1/scale: for scale 0.1875 that is 5, and
                // BitmapFactory rounds it down to a power of two. The decoded layer is stretched
                // to target either way.
                options.inSampleSize = Math.max(1, (int) (1 / scale));
                Bitmap layer = BitmapFactory.decodeFile(layerPath, options);
                if (layer == null) {
                    continue;
                }
                // The shared Paint's alpha is set before every layer, so one layer's alpha never
                // carries over to the next. The background bitmap was drawn while the alpha was
                // still the default.
                paint.setAlpha(layerInfo.getLayerAlpha());
                canvas.drawBitmap(layer, null, target, paint);
                layer.recycle();
            }
            return thumb;
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onItemClick(View itemView, int position, DraftItem data) {
        // If the file was deleted since the list loaded, a message is shown and the list reloads
        // instead of opening the draft.
        if (!new File(data.path).exists()) {
            ViewUtils.showToastById(R.string.draft_open_failed);
            loadDrafts();
            return;
        }
        // BaseGlobalValue.mainActivityClass chooses the drawing screen when it is set; otherwise
        // PaintMainActivity is used. Extras are looked up by exact key strings, so these spellings
        // must stay as they are.
        Class<? extends android.app.Activity> drawClass = BaseGlobalValue.mainActivityClass != null
                ? BaseGlobalValue.mainActivityClass : PaintMainActivity.class;
        Intent intent = new Intent(this, drawClass);
        intent.putExtra("restore_obj_path", data.path);
        intent.putExtra("opration_type", 3);
        ActivityUtils.startActivity(this, intent);
        finish();
    }

    @Override
    public void onItemLongClick(View itemView, int position, DraftItem data) {
        // One dialog is reused. Its confirm listener is replaced on every long press, so it always
        // deletes the item pressed most recently.
        if (deleteDialog == null) {
            deleteDialog = new DeleteTipDialog(this);
        }
        deleteDialog.setOnConfirmListener(() -> {
            deleteDraft(new File(data.path));
            loadDrafts();
        });
        deleteDialog.show();
    }

    /**
     * Deletes the draft file and the layer images it refers to.
     */
    static void deleteDraft(File draftFile) {
        // Layer paths are collected first, and files are deleted only after the stream has been
        // closed.
        List<String> layerPaths = new ArrayList<>();
        try (FileInputStream fileInput = new FileInputStream(draftFile);
             ObjectInputStream input = new ObjectInputStream(fileInput)) {
            // This loop ends only through an exception, normally the end-of-stream one. The
            // leading CanvasInfo fails the LayerInfo test and is ignored, and any paths read
            // before an error are still deleted.
            while (true) {
                Object next = input.readObject();
                if (next instanceof LayerInfo && !TextUtils.isEmpty(((LayerInfo) next).getLayerPath())) {
                    layerPaths.add(((LayerInfo) next).getLayerPath());
                }
            }
        } catch (Exception e) {
            // End of file or an unreadable draft: delete what was found.
        }
        for (String path : layerPaths) {
            new File(path).delete();
        }
        // The draft file is deleted even when it could not be read; the results of delete are not
        // checked.
        draftFile.delete();
    }

    private void disposeLoad() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
    }

    @Override
    protected void onDestroy() {
        disposeLoad();
        super.onDestroy();
    }

    public static final class DraftItem {
        /**
         * The fields are package-private so the adapter reads them directly. thumbnail may be
         * null.
         */
        final String path;
        final long time;
        final Bitmap thumbnail;

        DraftItem(String path, long time, Bitmap thumbnail) {
            this.path = path;
            this.time = time;
            this.thumbnail = thumbnail;
        }

        public String getPath() {
            return path;
        }
    }

    private static final class DraftAdapter extends BaseRecyclerAdapter<DraftItem> {
        /**
         * Both stay zero until setItemSize is called, and in that case bindItem keeps the
         * thumbnail's layout size.
         */
        private int itemWidth;
        private int itemHeight;

        DraftAdapter(Context context, List<DraftItem> data, OnRecyclerItemClickListener<DraftItem> listener) {
            super(context, data, listener);
        }

        void setItemSize(int itemWidth, int itemHeight) {
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
        }

        @Override
        protected int getItemLayoutId() {
            return R.layout.adapter_my_draft;
        }

        @Override
        protected void bindItem(View view, int position, DraftItem item) {
            ImageView thumbView = view.findViewById(R.id.iv_draft);
            TextView timeText = view.findViewById(R.id.tv_draft_time);
            if (itemWidth > 0 && itemHeight > 0) {
                ViewGroup.LayoutParams params = thumbView.getLayoutParams();
                params.width = itemWidth;
                params.height = itemHeight;
                thumbView.setLayoutParams(params);
            }
            // A null thumbnail clears the image, so a recycled cell does not keep the previous
            // draft's picture.
            thumbView.setImageBitmap(item.thumbnail);
            // time is the file's lastModified value in milliseconds, shown as a date and time in
            // the device's time zone.
            timeText.setText(DateFormat.format("yyyy-MM-dd HH:mm", item.time));
        }
    }
}
