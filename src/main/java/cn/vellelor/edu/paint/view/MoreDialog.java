/*
 * Shows a small drop-down of extra toolbar operations in the top end corner. loadHeadOps builds
 * its list from the toolbar operations that do not fit across the screen width, followed by eight
 * fixed operations. Each show refreshes the move/fix canvas item's title and visibility, and
 * tapping an item dismisses the dialog and forwards the item to PaintMainActivity.handleHeadOp.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.MoreAdapter;
import cn.vellelor.edu.paint.bean.HeadOpInfo;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.PixeUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

/**
 * @ClassName: {@link MoreDialog}
 * @Description: 更多dialog
 */
  public class MoreDialog extends cn.welrara.baselib.base.AppBaseDialog implements OnRecyclerItemClickListener<HeadOpInfo> {
    @ViewInject(R.id.rv_more)
    private RecyclerView recyclerView;
    /**
     * Stays null when the protected no-argument constructor is used, in which case the host checks
     * below fail and clicks are not forwarded.
     */
    private Context context;
    private MoreAdapter adapter;
    private List<HeadOpInfo> headOps;
    /**
     * Kept so onShowRefresh can change this item's title and visibility in place without
     * rebuilding the list.
     */
    private HeadOpInfo canvasToggleOp;

    @Override
    public void initData() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // The window is 150dp wide with a transparent background, pushed 50dp down from the top
        // and 10dp in from the end edge.
        Window window = getWindow();
        if (window != null) {
            final int padding2 = PixeUtils.dp2px(context, 50.0f);
            final int padding3 = PixeUtils.dp2px(context, 10.0f);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.TOP | Gravity.END);
            View view = window.getDecorView();
            view.setPadding(0, padding2, padding3, 0);
            window.setLayout(PixeUtils.dp2px(context, 150.0f), WindowManager.LayoutParams.WRAP_CONTENT);
            view.setOnTouchListener((v, event) -> onOutsideTouch(v, event));
        }

        initRecycler();
        setOnShowListener(dialogInterface -> onShowRefresh(dialogInterface));
    }

    /**
     * A press within the top 40dp of the decor view lies inside its 50dp top padding, above the
     * list, and dismisses the dialog. It always returns false, so touches still reach the list
     * items.
     */
    private boolean onOutsideTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final int bodyMaxTouchY = PixeUtils.dp2px(context, 40.0f);
            if ((int) event.getY() <= bodyMaxTouchY) {
                dismiss();
            }
            return false;
        }
        return false;
    }

    private void initRecycler() {
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        headOps = loadHeadOps(context);
        adapter = new MoreAdapter(context, headOps, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_more;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * opMax is how many 35dp items fit in the screen width minus 10dp. For example, a 1080px
     * screen at density 3 gives (1080 - 30) / 105 = 10. With 12 toolbar operations, 10 is less
     * than 13, so the sublist from index 9 holds the last three, and the eight fixed items follow.
     * When everything fits, only the fixed items are listed.
     */
    public List<HeadOpInfo> loadHeadOps(Context context) {
        List<HeadOpInfo> tempHeadOp = PaintAppUtils.getHeadOps();

        List<HeadOpInfo> newHeadOp;

        //获取屏幕宽度
        final int screenWidth = DeviceUtils.getScreenWidth(context);

        final int padding = PixeUtils.dp2px(context, 10.0f);
        final int moreItemWidth = PixeUtils.dp2px(context, 35.0f);
        final int opMax = (screenWidth - padding) / moreItemWidth;

        if (opMax < tempHeadOp.size() + 1) {
            newHeadOp = tempHeadOp.subList(opMax - 1, tempHeadOp.size());
        } else {
            newHeadOp = new ArrayList<>(10);
        }
        //新建画布，缩放画布，移动画布，区域选择，我的图片，我的草稿，分享，设置
        newHeadOp.add(new HeadOpInfo(R.drawable.ic_new_canvas, 10, R.string.new_canvas));
        newHeadOp.add(new HeadOpInfo(R.drawable.ic_zoom_canvas, 11, R.string.zoom_canvas));
        newHeadOp.add(canvasToggleOp = new HeadOpInfo(R.drawable.ic_move_canvas, 19, R.string.move_canvas));
        newHeadOp.add(new HeadOpInfo(R.drawable.icon_area_select, 13, R.string.areaselect));
        newHeadOp.add(new HeadOpInfo(R.drawable.my_photo, 14, R.string.my_photo));
        newHeadOp.add(new HeadOpInfo(R.drawable.my_photo, 20, R.string.my_drafts));
        newHeadOp.add(new HeadOpInfo(R.drawable.share, 4, R.string.share));
        newHeadOp.add(new HeadOpInfo(R.drawable.icon_settings3, 15, R.string.settings));
        return newHeadOp;
    }

    /**
     * The title follows the static DrawView.isMoveCanvas flag. The item is shown only when the
     * drawing exceeds the visible view in either dimension; for example, a 2000x1500 drawing in a
     * 1080x1500 view shows it.
     */
    private void onShowRefresh(DialogInterface dialogInterface) {
        //更新画布操作状态
        if (DrawView.isMoveCanvas) {
            canvasToggleOp.setTitle(R.string.fixed_canvas);
        } else {
            canvasToggleOp.setTitle(R.string.move_canvas);
        }

        //更新画布是否大于可视部分显示
        if (context instanceof PaintMainActivity) {
            PaintMainActivity mainActivity = (PaintMainActivity) this.context;
            final int realWidth = mainActivity.getDrawWidth();
            final int canvasShowWidth = mainActivity.getViewWidth();
            final int realHeight = mainActivity.getDrawHeight();
            final int canvasShowHeight = mainActivity.getViewHeight();
            canvasToggleOp.setShow(realWidth > canvasShowWidth || realHeight > canvasShowHeight);
        } else {
            canvasToggleOp.setShow(false);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(View view, int position, HeadOpInfo item) {
        // Dismissed before forwarding, so whatever handleHeadOp opens is not shown beneath this
        // drop-down.
        dismiss();
        if (context instanceof PaintMainActivity) {
            ((PaintMainActivity) context).handleHeadOp(item);
        }
    }

    @Override
    public void onItemLongClick(View view, int position, HeadOpInfo item) {

    }

    protected MoreDialog() {
        super(null);
    }

    public MoreDialog(Context context) {
        super(context);
        this.context = context;
    }
}
