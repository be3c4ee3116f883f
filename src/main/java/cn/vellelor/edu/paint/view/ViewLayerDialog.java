/*
 * Previews one layer: onShow shows the bitmap of the LayerInfo given to setLayerInfo at that
 * layer's alpha on a transparent window. Once the preview has been laid out, the background view
 * is resized to the preview's measured size. setLayerInfo must be called before show; with no
 * layer set, the views keep their layout defaults.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.LayerInfo;

import org.xutils.view.annotation.ViewInject;

public class ViewLayerDialog extends AppBaseDialog implements DialogInterface.OnShowListener {

    @ViewInject(R.id.iv_preview_layer_close)
    private ImageView iv_preview_layer_close;

    @ViewInject(R.id.iv_big_layer)
    private ImageView iv_big_layer;

    @ViewInject(R.id.iv_layer_background)
    private ImageView iv_layer_background;

    private LayerInfo layerInfo;

    public ViewLayerDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_view_layer;
    }

    @Override
    public void initViews() {
        initView();
        initListener();
    }

    private void initListener() {
        iv_preview_layer_close.setOnClickListener(this);
        setOnShowListener(this);
    }

    private void initView(){
        makeWindowTransparent();
    }

    @Override
    public void onViewClick(int vid) {
        switch (vid) {
            case R.id.iv_preview_layer_close:
                dismiss();
                break;

        }

    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (layerInfo != null) {
            iv_big_layer.setAlpha(layerInfo.getLayerAlpha());
            iv_big_layer.setImageBitmap(layerInfo.getBitmap());

            // Posting defers the read until after layout, so getWidth and getHeight return the
            // laid-out size rather than 0.
            iv_big_layer.post(new Runnable() {
                @Override
                public void run() {
                    int width = iv_big_layer.getWidth();
                    int height = iv_big_layer.getHeight();

                    // The cast requires the background view's parent to be a RelativeLayout; any
                    // other parent type throws ClassCastException here.
                    RelativeLayout.LayoutParams bgParams = (RelativeLayout.LayoutParams) iv_layer_background.getLayoutParams();
                    bgParams.width = width;
                    bgParams.height = height;
                    iv_layer_background.setLayoutParams(bgParams);
                }
            });

        }
    }

    public void setLayerInfo(LayerInfo layerInfo) {
        this.layerInfo = layerInfo;
    }
}
