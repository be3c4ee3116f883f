/*
 * Same click callback contract as the baselib listener, re-declared under this package with no
 * added methods.
 */
package cn.welrara.creative.flynormalutils.listener;

public interface OnRecyclerItemClickListener<T> extends cn.welrara.baselib.listener.OnRecyclerItemClickListener<T> {
}
