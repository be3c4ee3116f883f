/*
 * Shows a side panel of drawing layers whose list and zoom scale are supplied by the caller and
 * applied each time the dialog appears. onShow recomputes the window width from the scale and
 * pushes the scale and the layers into PhotoLayerAdapter. Row taps, the hide, more, delete and
 * clear buttons in each row, and the new-layer button all report to OnLayerListener with the layer
 * and position tagged on the clicked view. Of these, only hide changes the layer object itself.
 * The dialog serves as its own show listener and row click listener.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.PhotoLayerAdapter;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;
import cn.welrara.baselib.utils.PixeUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PhotoLevelDialog extends AppBaseDialog implements DialogInterface.OnShowListener, OnRecyclerItemClickListener<LayerInfo> {

    @ViewInject(R.id.iv_photo_level_close)
    private ImageView closeButton;

    @ViewInject(R.id.iv_new_layer)
    private ImageView newLayerButton;

    @ViewInject(R.id.rv_layer)
    private RecyclerView layerRecyclerView;


    /**
     * Held by reference, not copied; setLayers alone changes nothing on screen until refreshLayers
     * or the next show.
     */
    private List<LayerInfo> layers;

    private PhotoLayerAdapter layerAdapter;

    private OnLayerListener layerListener;

    /**
     * Defaults to 1 and feeds both the adapter and the width clamp in onShow.
     */
    private float scale = 1.0f;

    public PhotoLevelDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_photo_level;
    }

    /**
     * Uses layerAdapter, so it must run after setupLayout has created it.
     */
    private void initListeners() {
        closeButton.setOnClickListener(this);
        newLayerButton.setOnClickListener(this);
        setOnShowListener(this);

        layerAdapter.setOnHideClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("PhotoLevelDialog", "点击隐藏或显示图层");
                LayerInfo layerInfo = (LayerInfo) v.getTag(R.id.layer_info);
                int position = (int) v.getTag(R.id.item_position);
                // Flips the flag on the shared LayerInfo object and redraws every row before the
                // listener is told, so the listener sees the new state.
                layerInfo.setHide(!layerInfo.isHide());
                layerAdapter.notifyDataSetChanged();
                if (null != layerListener) {
                    layerListener.onToggleHide(position, layerInfo);
                }
            }
        });

        layerAdapter.setOnMoreClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("PhotoLevelDialog", "点击更多");
                LayerInfo layerInfo = (LayerInfo) v.getTag(R.id.layer_info);
                int position = (int) v.getTag(R.id.item_position);
                if (null != layerListener) {
                    layerListener.onMoreClick(position, layerInfo);
                }
            }
        });

        layerAdapter.setOnDeleteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("PhotoLevelDialog", "点击删除图层");
                LayerInfo layerInfo = (LayerInfo) v.getTag(R.id.layer_info);
                int position = (int) v.getTag(R.id.item_position);
                if (null != layerListener) {
                    layerListener.onDeleteLayer(position, layerInfo);
                }
            }
        });

        layerAdapter.setOnClearClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("PhotoLevelDialog", "点击清空图层");
                LayerInfo layerInfo = (LayerInfo) v.getTag(R.id.layer_info);
                int position = (int) v.getTag(R.id.item_position);
                if (null != layerListener) {
                    layerListener.onClearLayer(position, layerInfo);
                }
            }
        });

    }

    private void setupLayout() {
        makeWindowTransparent();
        Window window = getWindow();
        if (null != window) {
            // Adds 10dp of left padding; the width set below, 220dp on tablets or 120dp otherwise,
            // is replaced in onShow.
            window.getDecorView().setPadding(PixeUtils.dp2px(x.app(), 10), 0,0,0);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = PixeUtils.dp2px(x.app(), PaintAppUtils.isTablet(x.app()) ? 220 : 120);
            window.setAttributes(attributes);
            window.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }

        // reverseLayout is true, so the first layer is placed at the bottom of the list.
        layerRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, true));
        // Starts empty; the real layer list arrives through refreshLayers.
        layerAdapter = new PhotoLayerAdapter(getContext(), new ArrayList<>(), this);
        layerRecyclerView.setAdapter(layerAdapter);
    }

    @Override
    public void initViews() {
        setupLayout();
        initListeners();
    }

    @Override
    public void onViewClick(int id) {
        if (id == R.id.iv_photo_level_close) {
            dismiss();
        } else if (id == R.id.iv_new_layer) {
            Log.i("PhotoLevelDialog", "新建图层");
            if (null != layerListener) {
                layerListener.onNewLayer();
            }
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Log.i("PhotoLevelDialog", "onShow");
        // The base size is 150dp on tablets and 50dp otherwise. If the size divided by the scale
        // falls below 40dp, it is raised to 40dp times the scale. Then 70dp is added.
        int size = PixeUtils.dp2px(x.app(), PaintAppUtils.isTablet(x.app()) ? 150 : 50);

        // Example at 2 px per dp on a phone, where size is 100 px. With scale 4, 100/4 = 25 is
        // below 80, so size becomes 320, plus 140 for a 460 px window. With scale 1 it stays at
        // 100 + 140 = 240 px.
        if ((int)(size / scale) < PixeUtils.dp2px(x.app(), 40)) {
            size = (int) (PixeUtils.dp2px(x.app(), 40) * scale);
        }
        size += PixeUtils.dp2px(x.app(), 70);

        Window window = getWindow();
        if (null != window) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = size;
            window.setAttributes(attributes);
        }
        refreshLayers();
    }

    @Override
    public void onItemClick(View itemView, int position, LayerInfo bean) {
        if (null != layerListener) {
            layerListener.onLayerSelected(position, bean);
        }
    }

    @Override
    public void onItemLongClick(View itemView, int position, LayerInfo bean) {

    }

    /**
     * Does nothing until setLayers has been called and the adapter exists; the scale is handed
     * over before the data.
     */
    public void refreshLayers() {
        if (null != layers && null != layerAdapter) {
            Log.i("PhotoLevelDialog", "设置图层信息");
            layerAdapter.setScale(scale);
            layerAdapter.setData(layers);
        }
    }


    /**
     * Only stored; the window width and the adapter pick it up at the next onShow.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setOnLayerListener(OnLayerListener layerListener) {
        this.layerListener = layerListener;
    }

    public void setLayers(List<LayerInfo> layers) {
        this.layers = layers;
    }

    public interface OnLayerListener {
        void onLayerSelected(int position, LayerInfo layerInfo);
        void onToggleHide(int position, LayerInfo layerInfo);
        void onDeleteLayer(int position, LayerInfo layerInfo);
        void onClearLayer(int position, LayerInfo layerInfo);
        void onNewLayer();
        void onMoreClick(int position, LayerInfo layerInfo);
    }


}
