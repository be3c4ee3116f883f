/*
 * Lists local font files by path, with a tick icon on each row, and lets the caller tick or clear
 * every row at once. Selection lives in each LocalFontInfo's isSelect flag. As a result, bindItem,
 * selectedFonts and both bulk methods read or write the same objects in the adapter's data list.
 * After a bulk change the whole list is refreshed so each row redraws its icon.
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

class ImportFontAdapter(
    context: Context, list: MutableList<LocalFontInfo>?,
    listener: OnRecyclerItemClickListener<LocalFontInfo>?
) : BaseRecyclerAdapter<LocalFontInfo>(context, list, listener) {
    /**
     * Only selectAll (true) and deselectAll (false) change this flag from inside the class.
     */
    var selectMode = false
        private set
    override fun getItemLayoutId(): Int {
        return R.layout.adapter_import_font
    }

    /**
     * The icon lookup uses a safe call, so a layout without iv_font_select just skips the icon.
     */
    override fun bindItem(view: View?, position: Int, info: LocalFontInfo?) {
        val tvFontPath = view!!.findViewById<TextView>(R.id.tv_font_path)
        val ivFontSelect = view.findViewById<ImageView>(R.id.iv_font_select)
        tvFontPath.text = info!!.fontPath
        if (info.isSelect) {
            ivFontSelect?.setImageResource(R.drawable.common_checked2)
        } else {
            ivFontSelect?.setImageResource(R.drawable.common_un_checked_2)
        }
    }

    /**
     * A fresh list is built on each read, in data order. For example, rows A, B and C with only C
     * and A ticked give [A, C].
     */
    val selectedFonts: ArrayList<LocalFontInfo>
        get() {
            val selectList = ArrayList<LocalFontInfo>()
            for (fontInfo in data) {
                if (fontInfo.isSelect) {
                    selectList.add(fontInfo)
                }
            }
            return selectList
        }

    fun selectAll() {
        selectMode = true
        for (fontInfo in data) {
            fontInfo.isSelect = true
        }
        notifyDataSetChanged()
    }

    fun deselectAll() {
        selectMode = false
        for (fontInfo in data) {
            fontInfo.isSelect = false
        }
        notifyDataSetChanged()
    }

}
