/*
 * Shows the available operations for one layer and reports the chosen one to a LayerOpListener.
 * The caller sets the layer count, index and info, then shows the dialog. onShow builds the list
 * from those values, so they must be set before each show. A tap on an item closes the dialog and
 * passes the stored index and info to the listener method that matches the item's numeric op type.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.MoreLayerOpAdapter;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.bean.LayerOpInfo;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

/**
 * 图层操作更多
 */
public class MoreLayerOpDialog extends AppBaseDialog implements OnRecyclerItemClickListener<LayerOpInfo>, DialogInterface.OnShowListener {

    @ViewInject(R.id.rv_layer_op)
    private RecyclerView opList;
    @ViewInject(R.id.iv_layer_op_close)
    private ImageView closeButton;

    /**
     * Starts with an empty list in setupList and is filled only in onShow.
     */
    private MoreLayerOpAdapter adapter;
    private int layerCount;
    private LayerInfo layerInfo;
    /**
     * createOpList treats 0 as the bottom layer and layerCount - 1 as the top one.
     */
    private int layerIndex; // 0-(layerCount-1)
    private LayerOpListener listener;

    public MoreLayerOpDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_more_layer_op;
    }

    private void bindListeners() {
        closeButton.setOnClickListener(this);
        setOnShowListener(this);
    }

    @Override
    public void initViews() {
        setupList();
        bindListeners();
    }

    private void setupList() {
        makeWindowTransparent();
        // The adapter gets this dialog as its item click listener, so taps on rows arrive in
        // onItemClick.
        adapter = new MoreLayerOpAdapter(getContext(), new ArrayList<>(), this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        opList.setLayoutManager(layoutManager);
        opList.setAdapter(adapter);
    }

    /**
     * 根据当前图层位置和图层数量生成可用的操作列表
     */
    private List<LayerOpInfo> createOpList() {
        List<LayerOpInfo> datas = new ArrayList<>();
        // Op types 1 to 7 are the codes that onItemClick switches on, so a new entry needs a
        // matching branch there. Example: with layerCount 3 and layerIndex 0 the list is delete,
        // clear, up, copy, alpha. With layerIndex 2 it is delete, clear, down, copy, merge, alpha.
        datas.add(new LayerOpInfo(1, R.drawable.ic_delete_layer, R.string.delete_layer));
        datas.add(new LayerOpInfo(2, R.drawable.ic_clear_layer, R.string.clear_layer));
        // With layerCount 1 and layerIndex 0, this test and the one for moving down both fail, so
        // neither move entry is added.
        if (layerIndex != layerCount - 1) {
            // 不是最顶部
            datas.add(new LayerOpInfo(3, R.drawable.ic_layer_up, R.string.layer_up));
        }
        if (layerIndex != 0) {
            // 不是最底部
            datas.add(new LayerOpInfo(4, R.drawable.ic_layer_down, R.string.layer_down));
        }
        datas.add(new LayerOpInfo(5, R.drawable.ic_copy_layer, R.string.copy_layer));
        // Merging down needs a layer beneath this one, so the bottom layer never gets this entry.
        if (layerCount > 1 && layerIndex != 0) {
            // 一个图层以上才能合并
            datas.add(new LayerOpInfo(6, R.drawable.ic_merge_layer, R.string.merge_down_layer));
        }
        datas.add(new LayerOpInfo(7, R.drawable.ic_level_alpha, R.string.photo_level_alpha));
        return datas;
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.iv_layer_op_close) {
            dismiss();
        }
    }

    // 每次显示时按当前图层重建操作列表
    @Override
    public void onShow(DialogInterface dialog) {
        // The index and count are read at show time. Setter calls made while the dialog is visible
        // do not change the list until it is shown again.
        adapter.setData(createOpList());
    }

    public void setLayerCount(int layerCount) {
        this.layerCount = layerCount;
    }

    public void setLayerInfo(LayerInfo layerInfo) {
        this.layerInfo = layerInfo;
    }

    public void setListener(LayerOpListener listener) {
        this.listener = listener;
    }

    public void setLayerIndex(int layerIndex) {
        this.layerIndex = layerIndex;
    }

    @Override
    public void onItemClick(View view, int position, LayerOpInfo data) {
        // Each branch dismisses first and then calls the listener. Without a listener a tap only
        // closes the dialog. An op type with no branch does nothing and leaves the dialog open.
        int opType = data.getOpType();
        if (opType == 1) {
            // 删除图层
            dismiss();
            if (null != listener) {
                listener.onDeleteLayer(layerIndex, layerInfo);
            }
        } else if (opType == 2) {
            // 清空图层
            dismiss();
            if (null != listener) {
                listener.onClearLayer(layerIndex, layerInfo);
            }
        } else if (opType == 3) {
            // 上移
            dismiss();
            if (null != listener) {
                listener.onMoveUpLayer(layerIndex, layerInfo);
            }
        } else if (opType == 4) {
            // 下移
            dismiss();
            if (null != listener) {
                listener.onMoveDownLayer(layerIndex, layerInfo);
            }
        } else if (opType == 5) {
            // 复制图层
            dismiss();
            if (null != listener) {
                listener.onCopyLayer(layerIndex, layerInfo);
            }
        } else if (opType == 6) {
            // 合并下一层
            dismiss();
            if (null != listener) {
                listener.onMergeDownLayer(layerIndex, layerInfo);
            }
        } else if (opType == 7) {
            // 设置透明度
            dismiss();
            if (null != listener) {
                listener.onLayerAlpha(layerIndex, layerInfo);
            }
        }
    }

    /**
     * Long presses on an operation are ignored.
     */
    @Override
    public void onItemLongClick(View view, int position, LayerOpInfo data) {

    }

    public interface LayerOpListener {
        // 删除图层
        void onDeleteLayer(int index, LayerInfo info);

        // 清空图层
        void onClearLayer(int index, LayerInfo info);

        // 合并下一层
        void onMergeDownLayer(int index, LayerInfo info);

        // 复制图层
        void onCopyLayer(int index,LayerInfo info);

        // 向上移动图层
        void onMoveUpLayer(int index,LayerInfo info);

        // 图层透明度
        void onLayerAlpha(int index,LayerInfo info);

        // 图层向下移动
        void onMoveDownLayer(int index,LayerInfo info);
    }
}
