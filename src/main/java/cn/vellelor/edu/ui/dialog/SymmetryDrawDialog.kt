/*
 * Shows a dialog with three symmetry options, highlights the tapped one and, on confirm, hands the
 * chosen mode to an optional listener before closing. The view fields are filled by ViewInject
 * from the dialog layout. initViews wires clicks on the three option rows and both buttons, and
 * onViewClick routes every click by view id. The selection lives only in symmetryMode, which
 * starts at 0 for each new dialog. Cancel closes without notifying anyone.
 */
package cn.vellelor.edu.ui.dialog

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.vellelor.edu.paint.R
import cn.vellelor.edu.paint.view.AppBaseDialog
import org.xutils.view.annotation.ViewInject

/**
 * 描述：对称绘图对话框
 */
class SymmetryDrawDialog(context: Context) : AppBaseDialog(context) {
    @ViewInject(R.id.layout_no_symmetry)
    private var noSymmetryLayout: LinearLayout? = null

    @ViewInject(R.id.layout_horizontal_symmetry)
    private var horizontalSymmetryLayout: LinearLayout? = null

    @ViewInject(R.id.layout_vertical_symmetry)
    private var verticalSymmetryLayout: LinearLayout? = null

    @ViewInject(R.id.img_no_symmetry)
    private var noSymmetryImage: ImageView? = null

    @ViewInject(R.id.img_horizontal_symmetry)
    private var horizontalSymmetryImage: ImageView? = null

    @ViewInject(R.id.img_vertical_symmetry)
    private var verticalSymmetryImage: ImageView? = null

    @ViewInject(R.id.tv_dialog_yes)
    private var yesText: TextView? = null

    @ViewInject(R.id.tv_dialog_no)
    private var noText: TextView? = null

    private var symmetryMode = 0 // 0-不对称，1-水平对称，2-垂直对称
    /**
     * Set through setOnSelectListener; while it is null, confirming only dismisses.
     */
    private var selectListener: OnSelectListener? = null

    override fun initViews() {
        makeWindowTransparent()
        // The !! calls assume view injection has already run, so a layout missing one of these ids
        // would throw here.
        yesText!!.setText(R.string.ok)
        noText!!.setText(R.string.cancel)

        setClickListeners(
            noSymmetryLayout, horizontalSymmetryLayout, 
            verticalSymmetryLayout, noText, yesText
        )
    }

    /**
     * Each option branch resets the other two images to the normal background, so exactly one
     * looks selected, and records its mode: for example, tapping the vertical row sets
     * symmetryMode to 2.
     */
    override fun onViewClick(id: Int) {
        when (id) {
            R.id.layout_no_symmetry -> {
                noSymmetryImage!!.setBackgroundResource(R.drawable.symmetry_item_selected_bg)
                horizontalSymmetryImage!!.setBackgroundResource(R.drawable.symmetry_item_normal_bg)
                verticalSymmetryImage!!.setBackgroundResource(R.drawable.symmetry_item_normal_bg)
                symmetryMode = 0
            }
            R.id.layout_horizontal_symmetry -> {
                noSymmetryImage!!.setBackgroundResource(R.drawable.symmetry_item_normal_bg)
                horizontalSymmetryImage!!.setBackgroundResource(R.drawable.symmetry_item_selected_bg)
                verticalSymmetryImage!!.setBackgroundResource(R.drawable.symmetry_item_normal_bg)
                symmetryMode = 1
            }
            R.id.layout_vertical_symmetry -> {
                noSymmetryImage!!.setBackgroundResource(R.drawable.symmetry_item_normal_bg)
                horizontalSymmetryImage!!.setBackgroundResource(R.drawable.symmetry_item_normal_bg)
                verticalSymmetryImage!!.setBackgroundResource(R.drawable.symmetry_item_selected_bg)
                symmetryMode = 2
            }
            R.id.tv_dialog_no -> dismiss()
            R.id.tv_dialog_yes -> {
                // The mode is sent only on confirm, so later option taps before confirming
                // overwrite earlier ones.
                selectListener?.onSelect(symmetryMode)
                dismiss()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_symmetry_draw
    }

    fun setOnSelectListener(listener: OnSelectListener) {
        selectListener = listener
    }

    interface OnSelectListener {
        fun onSelect(mode: Int)
    }
}
