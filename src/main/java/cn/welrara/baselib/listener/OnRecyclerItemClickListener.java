/*
 * Click callback for list items, given the view, position and item; long clicks are optional and
 * ignored by default.
 */
package cn.welrara.baselib.listener;

import android.view.View;

public interface OnRecyclerItemClickListener<T> {
    void onItemClick(View view, int position, T t);

    default void onItemLongClick(View view, int position, T t) {
    }
}
