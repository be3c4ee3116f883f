/*
 * Lets the user pick a drawing shape from a grid and a fill option, then applies them to the
 * activity's DrawView on OK. The selection lives in currentShapeInfo and in each ShapeInfo's
 * select flag, and onItemClick keeps exactly one item flagged. onShow syncs the checkbox from
 * GlobalValue.isShapeFill and the selection from the draw view's current shape. OK writes the fill
 * flag back, sets the shape type, calls applyShape and forces paint mode 0. Cancel only dismisses.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.ShapeAdapter;
import cn.vellelor.edu.paint.bean.ShapeInfo;
import cn.vellelor.edu.paint.data.GlobalValue;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;
import cn.welrara.baselib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ShapeSettingDialog extends AppBaseDialog implements OnRecyclerItemClickListener<ShapeInfo>, DialogInterface.OnShowListener {

    private List<ShapeInfo> shapeInfos;
    private RecyclerView rv_shape;
    private Button btn_ok;
    private Button btn_cancel;
    private ShapeAdapter shapeAdapter;
    private Context context;
    private CheckBox cb_fill;
    private ShapeInfo currentShapeInfo;

    /**
     * Passes a null context to the base dialog and leaves the context field unset.
     */
    protected ShapeSettingDialog() {
        super(null);
    }

    public ShapeSettingDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_shape_setting_new;
    }

    private void setShapes() {
        // Four columns normally, six in horizontal layout.
        int columns = 4;
        if (BaseGlobalValue.isHorizontal) {
            columns = 6;
        }
        GridLayoutManager layoutManager = new GridLayoutManager(context, columns, RecyclerView.VERTICAL, false);
        rv_shape.setLayoutManager(layoutManager);
        shapeInfos = new ArrayList<>();

        // List order sets grid order. The number in each entry is the shape type compared against
        // DrawView.getCurrentShape and passed to setShape.
        shapeInfos.add(new ShapeInfo(R.drawable.shape_free_draw, 7, true));
        shapeInfos.add(new ShapeInfo(R.drawable.shape_line, 0));
        shapeInfos.add(new ShapeInfo(R.drawable.shape_broken_line, 1));
        shapeInfos.add(new ShapeInfo(R.drawable.shape_rect, 2));
        shapeInfos.add(new ShapeInfo(R.drawable.shape_square, 3));
        shapeInfos.add(new ShapeInfo(R.drawable.ic_shape_diamond2, 20));
        shapeInfos.add(new ShapeInfo(R.drawable.shape_regular_pentagon, 13));
        shapeInfos.add(new ShapeInfo(R.drawable.shape_six_agle, 4));
        shapeInfos.add(new ShapeInfo(R.drawable.shape_oval, 5));
        shapeInfos.add(new ShapeInfo(R.drawable.shape_circle, 6));
        shapeInfos.add(new ShapeInfo(R.drawable.shape_traigle, 8));//三角形
        shapeInfos.add(new ShapeInfo(R.drawable.shape_right_triangle, 14));
        shapeInfos.add(new ShapeInfo(R.drawable.ic_shape_four_star, 21));
        shapeInfos.add(new ShapeInfo(R.drawable.shape_five_star, 9));
        shapeInfos.add(new ShapeInfo(R.drawable.icon_arrow, 10));
        // Four entries are added only on API 21 and later, so grid positions differ by platform.
        // Selection is matched by shape type, not by position.
        int sdk_int = Build.VERSION.SDK_INT;
        if (sdk_int >= Build.VERSION_CODES.LOLLIPOP) {
            shapeInfos.add(new ShapeInfo(R.drawable.shape_half_circle_close2, 12));
            shapeInfos.add(new ShapeInfo(R.drawable.shape_half_circle_open2, 11));
        }

        shapeInfos.add(new ShapeInfo(R.drawable.ic_shape_dytx, 15));
        shapeInfos.add(new ShapeInfo(R.drawable.shape_heart_line, 16));//心形线
        shapeInfos.add(new ShapeInfo(R.drawable.shape_t, 17));//t型

        if (sdk_int >= Build.VERSION_CODES.LOLLIPOP) {
            shapeInfos.add(new ShapeInfo(R.drawable.ic_shape_sector, 18));//扇形
            shapeInfos.add(new ShapeInfo(R.drawable.ic_shape_sector_horizontal, 19));//扇形 对应横放
        }

        // Default selection before onShow has synced it with the draw view.
        currentShapeInfo = shapeInfos.get(0);//默认选择第一个，画笔（在设置dialog没打开的时候，点击第一个也是画笔）

        shapeAdapter = new ShapeAdapter(context, shapeInfos, this);
        rv_shape.setAdapter(shapeAdapter);
    }

    @Override
    public void initViews() {
        rv_shape = findViewById(R.id.rv_shape);
        btn_ok = findViewById(R.id.btn_ok);
        btn_cancel = findViewById(R.id.btn_cancel);
        cb_fill = findViewById(R.id.cb_fill);
        btn_ok.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        setOnShowListener(this);
        setShapes();
    }

    /**
     * Clears every flag so a following setSelect leaves a single selected item.
     */
    private void resetSelectState() {
        for (ShapeInfo shapeInfo : shapeInfos) {
            shapeInfo.setSelect(false);
        }
    }

    @Override
    public void onItemClick(View view, int position, ShapeInfo shapeInfo) {
        resetSelectState();
        shapeInfo.setSelect(true);
        shapeAdapter.notifyDataSetChanged();
        currentShapeInfo = shapeInfo;

    }

    @Override
    public void onItemLongClick(View view, int position, ShapeInfo shapeInfo) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            // Dismisses first, then applies only when the context is a PaintMainActivity;
            // otherwise OK just closes.
            dismiss();

            if (!(context instanceof PaintMainActivity)) {
                return;
            }
            PaintMainActivity mainActivity = (PaintMainActivity) context;
            mainActivity.hideSeekBars();
            mainActivity.resetCanvasMoveFlag();

            // The fill choice is stored globally rather than on the draw view.
            GlobalValue.isShapeFill = cb_fill.isChecked();
            DrawView drawView = mainActivity.getDrawView();
            drawView.setShape(currentShapeInfo.getShapeType());

            drawView.applyShape();

            // Any mode other than 0 is switched to 0, and the toast tells the user about the
            // change.
            if (drawView.getPaintMode() != 0) {
                drawView.setPaintMode(0);
                ViewUtils.showToastById(R.string.paint_mode);
            }
        } else if (id == R.id.btn_cancel) {
            dismiss();
        }

    }

    @Override
    public void onShow(DialogInterface dialog) {
        cb_fill.setChecked(GlobalValue.isShapeFill);

        if (!(context instanceof PaintMainActivity)) {
            return;
        }

        resetSelectState();
        PaintMainActivity paintMainActivity = (PaintMainActivity) context;
        int currentShape = paintMainActivity.getDrawView().getCurrentShape();

        // If the current shape type has no entry, e.g. an API-21-only type on an older system,
        // nothing is flagged and currentShapeInfo keeps its previous value.
        for (ShapeInfo shapeInfo : shapeInfos) {
            if (shapeInfo.getShapeType() == currentShape) {
                currentShapeInfo = shapeInfo;
                shapeInfo.setSelect(true);
                shapeAdapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
