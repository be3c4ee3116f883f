/*
 * Backs the sticker grid with either file paths or drawable ids, never both at once. The choice is
 * made again on every call through usePaths, so counts, items and views always come from the same
 * list. File stickers are decoded at the size of the paste_photo_item_size dimension through
 * CustomPhotoAdapter.decodeThumbnail.
 */
package cn.vellelor.edu.paint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.vellelor.edu.paint.R;

import java.util.List;

/**
 * Grid of stickers: the image files in photoPaths, or, while there are none, the drawable
 * resources in resourceIds (which may be null).
 */
public class PastePhotoAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> photoPaths;
    private final List<Integer> resourceIds;

    public PastePhotoAdapter(Context context, List<String> photoPaths, List<Integer> resourceIds) {
        this.context = context;
        this.photoPaths = photoPaths;
        this.resourceIds = resourceIds;
    }

    /**
     * A null or empty path list falls back to resourceIds.
     */
    private boolean usePaths() {
        return photoPaths != null && photoPaths.size() > 0;
    }

    @Override
    public int getCount() {
        if (usePaths()) {
            return photoPaths.size();
        }
        // With no paths and a null resourceIds list, the grid has zero cells.
        return resourceIds == null ? 0 : resourceIds.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns a String path or an Integer resource id, depending on which list is in use.
        return usePaths() ? photoPaths.get(position) : resourceIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_paste_photo, parent, false);
        }
        ImageView photoView = convertView.findViewById(R.id.iv_paste_photo_item);
        if (usePaths()) {
            // Decodes at the dimension's pixel size in both directions, once per bind, on the
            // calling thread.
            int size = context.getResources().getDimensionPixelSize(R.dimen.paste_photo_item_size);
            photoView.setImageBitmap(CustomPhotoAdapter.decodeThumbnail(photoPaths.get(position), size, size));
        } else {
            photoView.setImageResource(resourceIds.get(position));
        }
        return convertView;
    }
}
