/*
 * Serves a list of image file paths to a grid, giving each cell a fixed itemWidth x itemHeight and
 * a bitmap decoded from its path. decodeThumbnail picks a power-of-two sample size so the decoded
 * bitmap stays at or above the cell size, and PastePhotoAdapter reuses it for its sticker files.
 */
package cn.vellelor.edu.paint.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.vellelor.edu.paint.R;

import java.util.List;

/**
 * Grid cells of background pictures, each itemWidth x itemHeight, decoded from the paths at about
 * the cell size.
 */
public class CustomPhotoAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> photoPaths;
    private final int itemWidth;
    private final int itemHeight;

    public CustomPhotoAdapter(Context context, List<String> photoPaths, int itemWidth, int itemHeight) {
        this.context = context;
        this.photoPaths = photoPaths;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    @Override
    public int getCount() {
        return photoPaths.size();
    }

    @Override
    public Object getItem(int position) {
        return photoPaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_custom_photo, parent, false);
            // Only views built here get the fixed cell size; a recycled convertView already
            // carries it.
            convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
        }
        ImageView photoView = convertView.findViewById(R.id.iv_custom_photo);
        // The file is decoded on every getView call, including for recycled views, on the thread
        // that calls getView.
        photoView.setImageBitmap(decodeThumbnail(photoPaths.get(position), itemWidth, itemHeight));
        return convertView;
    }

    /**
     * Reads only the image bounds first, then doubles the sample size while the halved image would
     * still cover the target in both directions. For a 4000x3000 file and a 300x300 target:
     * 2000x1500, 1000x750 and 500x375 all pass, so sampleSize reaches 8, and 250 < 300 stops the
     * loop, giving a 500x375 bitmap. The width and height guard keeps the loop off for zero
     * targets, which every size would otherwise satisfy. When the bounds cannot be read, the loop
     * does not run and the second decode returns its own result for that path.
     */
    static Bitmap decodeThumbnail(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (width > 0 && height > 0
                && options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
