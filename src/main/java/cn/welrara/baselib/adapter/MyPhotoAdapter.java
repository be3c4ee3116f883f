/*
 * Binds each MyPhotoInfo to a grid tile and loads its image from the stored file path into a
 * SimpleDraweeView. setPhotoSize fixes the tile size, which bindItem applies only once both sides
 * are positive. editMode and the check flags on the data items decide each tile's dimming and
 * check icon. setEditMode and clearCheckState change that state and redraw every item.
 */
package cn.welrara.baselib.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.BaseRecyclerAdapter;
import cn.welrara.baselib.bean.MyPhotoInfo;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;
import cn.welrara.baselib.utils.DeviceUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.List;

/**
 * Grid of saved photos. In edit mode a checked photo is dimmed and shows its check mark.
 */
public class MyPhotoAdapter extends BaseRecyclerAdapter<MyPhotoInfo> {
    private boolean editMode;
    private int photoWidth;
    private int photoHeight;

    public MyPhotoAdapter(Context context, List<MyPhotoInfo> data, OnRecyclerItemClickListener<MyPhotoInfo> listener) {
        super(context, data, listener);
    }

    /** Each tile is a quarter of the screen wide (the grids hold four columns), its height by the canvas's ratio. */
    public void setPhotoSize(int photoWidth, int photoHeight) {
        // The parameters give only the aspect ratio. On a 1080-px-wide screen a tile is 270 wide;
        // a 1200×1600 canvas gives 270 * 1600 / 1200 = 360 high. Integer division truncates. A
        // zero or negative side falls back to a square tile.
        this.photoWidth = DeviceUtils.getScreenWidth(getContext()) / 4;
        this.photoHeight = photoWidth > 0 && photoHeight > 0 ? this.photoWidth * photoHeight / photoWidth : this.photoWidth;
    }

    public void setData(List<MyPhotoInfo> photos) {
        replaceData(photos);
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Leaving edit mode clears every check flag; clearCheckState already notifies. Entering it
     * keeps any existing flags and just redraws.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (!editMode) {
            clearCheckState();
        } else {
            notifyDataSetChanged();
        }
    }

    public void clearCheckState() {
        for (MyPhotoInfo info : getData()) {
            info.setCheck(false);
        }
        notifyDataSetChanged();
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_my_photo;
    }

    @Override
    protected void bindItem(View view, int position, MyPhotoInfo info) {
        // Before setPhotoSize is called both sizes are 0, so the item layout keeps its own size.
        if (photoWidth > 0 && photoHeight > 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = photoWidth;
            params.height = photoHeight;
            view.setLayoutParams(params);
        }
        SimpleDraweeView photoImage = view.findViewById(R.id.iv_source);
        ImageView checkImage = view.findViewById(R.id.iv_check);
        photoImage.setImageURI(Uri.fromFile(new File(info.getPath())));
        // A checked flag shows only in edit mode. Outside it, tiles are drawn normal whatever the
        // flag says.
        boolean checked = editMode && info.isCheck();
        photoImage.setAlpha(checked ? 0.5f : 1.0f);
        checkImage.setVisibility(checked ? View.VISIBLE : View.GONE);
    }
}
