/*
 * Shows a grid of tool tiles built from nine labels and icons, and reports which tile was tapped.
 * initViews makes the window wrap its content and then builds the tiles. A tap dismisses the
 * dialog and passes the tile's position in the grid to the Callback.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.OpInfo;
import cn.welrara.baselib.utils.DeviceUtils;

import org.xutils.x;

/**
 * 图片操作对话框
 */
public class OpDialog extends AppBaseDialog {
    private GridLayout container;
    private Context context;
    private String[] labels;
    private int[] icons;

    private Callback callback;

    protected OpDialog() {
        super(null);
    }

    public OpDialog(Context context) {
        super(context);
        this.context = context;
    }

    public interface Callback {
        void onOpSelected(int op);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_op;
    }

    @Override
    public void onClick(View v) {
        // 关闭对话框
        dismiss();
        // 回调
        int index = container.indexOfChild(v);
        if (callback != null) {
            callback.onOpSelected(index);
        }
    }

    private void addOpItems() {

        labels = new String[]{
                context.getString(R.string.head_past_photo),
                context.getString(R.string.head_shape),
                context.getString(R.string.head_paint),
                context.getString(R.string.head_background),
                context.getString(R.string.head_erase),
                context.getString(R.string.head_empty),
                context.getString(R.string.head_text),
                context.getString(R.string.region),
                context.getString(R.string.my_work)
        };
        // Must stay the same length and order as labels, since the loop reads both at index i.
        icons = new int[]{R.drawable.ic_main_sticker_normal, R.drawable.ic_main_shape_normal,
                R.drawable.ic_main_paint_normal, R.drawable.ic_main_background_normal,
                R.drawable.ic_main_erase_normal, R.drawable.ic_main_clear_canvas, R.drawable.ic_main_text,
                R.drawable.ic_main_area_select, R.drawable.ic_main_my_work};

        //计算宽高 占屏幕宽度的3/4, 每行3个
        int itemEdge = (DeviceUtils.getScreenWidth(x.app()) * 3 / 4) / 3;

        for (int i = 0; i < labels.length; ++i) {
            OpInfo info = new OpInfo();
            info.setResId(icons[i]);
            info.setTitle(labels[i]);
            LinearLayout itemView = new OpItemView(context, info);
            itemView.setBackgroundColor(Color.parseColor("#515151"));
            // The dialog handles the tap itself, in onClick above.
            itemView.setOnClickListener(this);

            // No row or column spec is set, so the GridLayout places tiles in insertion order
            // using its own column settings.
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            layoutParams.width = itemEdge;
            layoutParams.height = itemEdge;
            container.addView(itemView, layoutParams);
        }
    }

    @Override
    public void initViews() {
        // Looked up by hand, not injected. addOpItems adds children to it, so it must be set
        // before that call.
        container = (GridLayout) findViewById(R.id.layout_op_container);

        Log.i("OpDialog", "onCreate");
        Window window = this.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            //宽度自适应内容
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        addOpItems();
    }
}
