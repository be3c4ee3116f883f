/*
 * Binds each LayerInfo into a row with a preview bitmap, the layer's alpha and a selected or
 * normal frame. The preview is sized from a device-dependent width and the scale set by setScale.
 * The four row buttons call listeners stored on the adapter, and each button carries its layer and
 * position as view tags. The listeners and the scale are read only during bindItem, so changes
 * reach rows when those rows are next bound.
 */
package cn.vellelor.edu.paint.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.welrara.baselib.base.BaseRecyclerAdapter;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;
import cn.welrara.baselib.utils.PixeUtils;

import java.util.List;

/**
 * Rows of the layer panel: a preview sized to the canvas aspect ratio (scale = width / height)
 * and the hide, more, delete and clear buttons. Each button carries the layer (R.id.layer_info)
 * and its position (R.id.item_position) as tags for its click listener.
 */
public class PhotoLayerAdapter extends BaseRecyclerAdapter<LayerInfo> {
    /**
     * The default of 1 gives a square preview until setScale is called.
     */
    private float scale = 1.0f;
    private View.OnClickListener hideClickListener;
    private View.OnClickListener moreClickListener;
    private View.OnClickListener deleteClickListener;
    private View.OnClickListener clearClickListener;

    public PhotoLayerAdapter(Context context, List<LayerInfo> list, OnRecyclerItemClickListener<LayerInfo> listener) {
        super(context, list, listener);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.adapter_photo_layer;
    }

    @Override
    protected void bindItem(View view, int position, LayerInfo info) {
        ImageView previewView = view.findViewById(R.id.iv_layer_preview);
        // Example with scale = 2 on a phone: width 50 dp gives height 25 dp, which is below 40 dp,
        // so height becomes 40 dp and width 80 dp. With scale = 0.5, height is 100 dp and the
        // width stays at 50 dp. Tablets start from 150 dp.
        int width = PixeUtils.dp2px(getContext(), PaintAppUtils.isTablet(getContext()) ? 150 : 50);
        int height = (int) (width / scale);
        int minHeight = PixeUtils.dp2px(getContext(), 40);
        if (height < minHeight) {
            height = minHeight;
            width = (int) (minHeight * scale);
        }
        ViewGroup.LayoutParams params = previewView.getLayoutParams();
        params.width = width;
        params.height = height;
        // Setting the params again makes the changed size take effect in layout.
        previewView.setLayoutParams(params);
        previewView.setImageBitmap(info.getBitmap());
        previewView.setImageAlpha(info.getLayerAlpha());
        view.findViewById(R.id.layout_layer_preview).setBackgroundResource(info.isSelected()
                ? R.drawable.layer_selected_bg : R.drawable.layer_normal_bg);

        ImageView hideView = view.findViewById(R.id.iv_layer_hide);
        hideView.setImageResource(info.isHide() ? R.drawable.ic_layer_hide : R.drawable.ic_layer_show);
        // The tags and the listener are set on every bind, because a recycled row's buttons would
        // otherwise keep the layer and position of the row they showed before.
        bindButton(hideView, position, info, hideClickListener);
        bindButton(view.findViewById(R.id.iv_layer_more), position, info, moreClickListener);
        bindButton(view.findViewById(R.id.iv_layer_delete), position, info, deleteClickListener);
        bindButton(view.findViewById(R.id.iv_layer_clear), position, info, clearClickListener);
    }

    /**
     * A null listener removes any earlier click listener from the button.
     */
    private void bindButton(View button, int position, LayerInfo info, View.OnClickListener listener) {
        button.setTag(R.id.layer_info, info);
        button.setTag(R.id.item_position, position);
        button.setOnClickListener(listener);
    }

    /**
     * Only stored; rows already bound keep their size until they are bound again.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setData(List<LayerInfo> list) {
        replaceData(list);
    }

    public void setOnHideClickListener(View.OnClickListener listener) {
        this.hideClickListener = listener;
    }

    public void setOnMoreClickListener(View.OnClickListener listener) {
        this.moreClickListener = listener;
    }

    public void setOnDeleteClickListener(View.OnClickListener listener) {
        this.deleteClickListener = listener;
    }

    public void setOnClearClickListener(View.OnClickListener listener) {
        this.clearClickListener = listener;
    }
}
