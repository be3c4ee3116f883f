/*
 * Generic RecyclerView adapter over a list passed in by the caller. It inflates one item layout
 * for every row and tags each row view with its position and item. Row clicks and long clicks go
 * to an OnRecyclerItemClickListener along with that position and item. Subclasses supply the
 * layout id and fill each row in bindItem. The list reference is stored, not copied, so addItem
 * and replaceData also change the caller's list.
 */
package cn.welrara.baselib.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.welrara.baselib.R;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;

import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
    final String TAG = BaseRecyclerAdapter.class.getSimpleName();
    private final Context context;
    private final List<T> data;
    private OnRecyclerItemClickListener<T> listener;

    public BaseRecyclerAdapter(Context context, List<T> data, OnRecyclerItemClickListener<T> listener) {
        this.context = context;
        this.data = data;
        this.listener = listener;
    }

    public List<T> getData() {
        return data;
    }

    public void addItem(T t){
        // The size taken before the add is the new item's index. For example, with 3 items the new
        // one lands at position 3, and that is the position reported.
        int position = data.size();
        data.add(t);
        notifyItemInserted(position);
    }

    public void replaceData(List<T> t) {
        data.clear();
        data.addAll(t);
        notifyDataSetChanged();
    }

    public Context getContext() {
        return context;
    }

    protected abstract int getItemLayoutId();

    protected abstract void bindItem(View view, int position, T t);

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The plain tag holds the position that onClick and onLongClick read back. The keyed tag
        // holds the item itself.
        holder.itemView.setTag(position);
        holder.itemView.setTag(R.id.base_list_item_info, data.get(position));
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);
        bindItem(holder.itemView, position, data.get(position));
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            int position = (int) view.getTag();
            listener.onItemClick(view, position, data.get(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The view type argument is ignored, so every row uses the same layout.
        return new BaseHolder(LayoutInflater.from(context).inflate(getItemLayoutId(), viewGroup, false));
    }

    @Override
    public boolean onLongClick(View view) {
        if (listener!=null){
            // A view with no position tag is consumed without calling the listener.
            if (view.getTag() == null){
                return true;
            }
            int position = (int) view.getTag();
            listener.onItemLongClick(view, position, data.get(position));
        }
        // Always returns true, so the long press is consumed even when no listener is set.
        return true;
    }

    public static class BaseHolder extends RecyclerView.ViewHolder{

        public BaseHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
