package cn.vellelor.edu.paint.adapter;

import android.content.Context;

import cn.vellelor.edu.paint.bean.HeadOpInfo;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;

import java.util.List;

/**
 * Rows of the more menu (MoreDialog): the same rows as the main screen's drop-down menu.
 */
public class MoreAdapter extends AppMoreAdapter {

    public MoreAdapter(Context context, List<HeadOpInfo> list, OnRecyclerItemClickListener<HeadOpInfo> listener) {
        super(context, list, listener);
    }
}
