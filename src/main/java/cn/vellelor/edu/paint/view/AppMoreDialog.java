/*
 * Shows a small pop-up menu of canvas and app actions, anchored to the top-end corner of the
 * screen. initData, run through the base dialog, sets up the window, builds the menu list into a
 * vertical RecyclerView and refreshes the adapter each time the dialog is shown. Tapping an item
 * closes the dialog and passes that item to the hosting PaintMainActivity, which handles it by its
 * type code. A touch near the top of the window also closes the dialog.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.AppMoreAdapter;
import cn.vellelor.edu.paint.bean.HeadOpInfo;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.PixeUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AppMoreDialog extends cn.welrara.baselib.base.AppBaseDialog
        implements OnRecyclerItemClickListener<HeadOpInfo> {
    @ViewInject(R.id.rv_more)
    private RecyclerView recyclerView;
    private AppMoreAdapter adapter;
    /**
     * The same list object is held by the adapter, so changes made here, as in setMoveCanvasText,
     * appear once the adapter is notified.
     */
    private List<HeadOpInfo> items;
    private final Context context;

    public AppMoreDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The adapter gets this dialog as its click listener, which routes item taps to onItemClick.
     */
    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        items = buildMenuItems();
        adapter = new AppMoreAdapter(context, items, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * A press whose y is within 40dp of the decor view's top falls inside the 50dp top padding set
     * in initData, so it closes the menu. Returning false lets the decor view go on handling the
     * touch.
     */
    private boolean handleTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            int y = (int) motionEvent.getY();
            if (y <= PixeUtils.dp2px(context, 40)) {
                dismiss();
            }
        }
        return false;
    }

    /**
     * Runs on every show, so titles changed while the dialog was hidden are redrawn.
     */
    private void refreshAdapter(DialogInterface dialogInterface) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemLongClick(View view, int i, HeadOpInfo headOpInfo) {

    }

    /**
     * Dismisses first and then delegates. If the context is not a PaintMainActivity, the tap only
     * closes the menu.
     */
    @Override
    public void onItemClick(View view, int position, HeadOpInfo headOpInfo) {
        dismiss();
        if (context instanceof PaintMainActivity) {
            PaintMainActivity activity = (PaintMainActivity) context;
            activity.handleHeadOp(headOpInfo);
        }
    }

    public void onPositionChanged(int slidePosition) {

    }

    /**
     * Sets a new title on each item whose type code is 19. Before initData has built the list this
     * does nothing. The adapter is not notified here; refreshAdapter does that on the next show.
     */
    public void setMoveCanvasText(int titleRes) {
        if (items == null) {
            return;
        }
        for (HeadOpInfo item : items) {
            if (item.getType() == 19) {
                item.setTitle(titleRes);
            }
        }
    }

    @Override
    public void initData() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Places the window at the top-end corner. The decor padding below offsets it 50dp
            // down and 10dp in from the end edge.
            window.setGravity(GravityCompat.END | Gravity.TOP);
            View decorView = window.getDecorView();
            decorView.setPadding(0, PixeUtils.dp2px(context, 50), PixeUtils.dp2px(context, 10), 0);
            // With a Chinese UI language the menu width is fixed at 150dp. Otherwise the width
            // wraps the item content.
            if (DeviceUtils.isChineseLanguage(x.app())) {
                window.setLayout(PixeUtils.dp2px(context, 150), ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            decorView.setOnTouchListener(this::handleTouch);
        }
        // This must run after the window setup, and before the show listener can fire, because
        // refreshAdapter relies on the adapter existing.
        setupRecyclerView();
        setOnShowListener(this::refreshAdapter);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_app_more;
    }

    /**
     * Returns a new list on each call. Each entry holds an icon, a numeric type code that
     * handleHeadOp dispatches on, and a title string.
     */
    public List<HeadOpInfo> buildMenuItems() {
        List<HeadOpInfo> list1 = new ArrayList<>();
        list1.add(new HeadOpInfo(R.drawable.ic_main_new_canvas, 10, R.string.new_canvas));
        list1.add(new HeadOpInfo(R.drawable.ic_main_zoom_canvas, 11, R.string.zoom_canvas));
        list1.add(new HeadOpInfo(R.drawable.ic_main_area_select, 13, R.string.areaselect));
        list1.add(new HeadOpInfo(R.drawable.ic_main_my_work, 14, R.string.my_photo));
        list1.add(new HeadOpInfo(R.drawable.ic_main_my_draft, 20, R.string.my_drafts));
        list1.add(new HeadOpInfo(R.drawable.ic_main_share, 4, R.string.share_work));
        list1.add(new HeadOpInfo(R.drawable.ic_main_my_setting, 15, R.string.my_settings));
        return list1;
    }

    @Override
    public void onClick(View view) {

    }
}
