/*
 * Lists saved fonts by name and, in edit mode, shows a tick icon per row taken from the font's
 * isSelect flag. Every change to isEditMode refreshes all rows. Leaving edit mode also clears
 * every selection. getSelectedFonts collects the ticked entries in list order.
 */
package cn.vellelor.edu.paint.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.vellelor.edu.paint.R
import cn.vellelor.edu.paint.bean.LocalFontInfo
import cn.welrara.baselib.base.BaseRecyclerAdapter
import cn.welrara.baselib.listener.OnRecyclerItemClickListener

class LocalFontAdapter(
    context: Context, list: MutableList<LocalFontInfo>?,
    listener: OnRecyclerItemClickListener<LocalFontInfo>?
) : BaseRecyclerAdapter<LocalFontInfo>(context, list, listener) {

    /**
     * Turning edit mode on keeps the existing flags. For example, if A is ticked, switching off
     * then on shows A unticked, because switching off cleared it.
     */
    var isEditMode: Boolean = false
        set(value) {
            field = value
            if (!value) {
                data.forEach {
                    it.isSelect = false
                }
            }
            notifyDataSetChanged()
        }

    override fun getItemLayoutId(): Int {
        return R.layout.adapter_local_font
    }

    override fun bindItem(view: View?, position: Int, info: LocalFontInfo?) {
        // A null info leaves the name text null, but view itself must be non-null.
        view!!.findViewById<TextView>(R.id.tv_font_name).text = info?.fontName

        val selectIv = view.findViewById<ImageView>(R.id.iv_font_select)//选中状态
        if (isEditMode) {
            selectIv.visibility = View.VISIBLE
            if (info?.isSelect == true) {
                selectIv.setImageResource(R.drawable.common_checked2)
            } else {
                selectIv.setImageResource(R.drawable.common_un_checked_2)
            }
        } else {
            // Outside edit mode the icon is hidden, whatever isSelect holds.
            selectIv.visibility = View.GONE
        }
    }

    fun getSelectedFonts(): ArrayList<LocalFontInfo> {
        val selectList = ArrayList<LocalFontInfo>()
        for (fontInfo in data) {
            if (fontInfo.isSelect) {
                selectList.add(fontInfo)
            }
        }
        return selectList
    }

}
