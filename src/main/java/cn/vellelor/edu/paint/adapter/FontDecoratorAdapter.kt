/*
 * Lists FontDecoratorInfo entries, one row per entry, putting each entry's des into the row's text
 * view; the listener is handed unchanged to the base adapter.
 */
package cn.vellelor.edu.paint.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import cn.vellelor.edu.paint.R
import cn.vellelor.edu.paint.bean.FontDecoratorInfo
import cn.welrara.baselib.base.BaseRecyclerAdapter
import cn.welrara.baselib.listener.OnRecyclerItemClickListener

class FontDecoratorAdapter(
    context: Context?,
    list: MutableList<FontDecoratorInfo>?,
    listener: OnRecyclerItemClickListener<FontDecoratorInfo>?
) : BaseRecyclerAdapter<FontDecoratorInfo>(context, list, listener) {

    override fun getItemLayoutId(): Int {
        return R.layout.adapter_font_decorator
    }

    /**
     * Both view and info must be non-null, because each !! throws a NullPointerException
     * otherwise.
     */
    override fun bindItem(view: View?, position: Int, info: FontDecoratorInfo?) {
        val tvFontDecorate = view!!.findViewById<TextView>(R.id.tv_font_decorate)
        tvFontDecorate.text = info!!.des
    }
}
