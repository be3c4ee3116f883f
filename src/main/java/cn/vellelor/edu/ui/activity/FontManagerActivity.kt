/*
 * Lists the fonts stored on the device and lets the user select and delete them in an edit mode,
 * or open the import screen once storage access is granted. Each onResume calls loadFonts, which
 * queries the font service on an IO thread and hands the list to showFonts on the main thread.
 * showFonts resets edit mode and switches between the list and the empty layout. A delete removes
 * the selected files and database rows in the background, then reloads the same way. Two
 * disposables track the running query and the running delete so that each can be cancelled when
 * restarted or destroyed.
 */
package cn.vellelor.edu.ui.activity

import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.vellelor.edu.paint.R
import cn.vellelor.edu.paint.adapter.LocalFontAdapter
import cn.vellelor.edu.paint.bean.LocalFontInfo
import cn.vellelor.edu.paint.service.LocalFontInfoService
import cn.vellelor.edu.paint.system.PaintApplication
import cn.welrara.baselib.data.BaseConfigs
import cn.welrara.baselib.listener.OnRecyclerItemClickListener
import cn.welrara.baselib.utils.ActivityUtils
import cn.welrara.baselib.utils.ViewUtils
import cn.welrara.baselib.utils.PackageUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.xutils.view.annotation.ViewInject
import pub.devrel.easypermissions.EasyPermissions

/**
 * Declared open; HorizontalFontManagerActivity subclasses it without overriding anything.
 */
open class FontManagerActivity : PaintBaseActivity() {

    /**
     * Holds the running font query. loadFonts disposes an unfinished one first, so only the latest
     * result reaches showFonts.
     */
    private var loadDisposable: Disposable? = null

    /**
     * Holds the running delete. It is disposed when a new delete starts and in onDestroy, so its
     * callbacks cannot run after the activity is gone.
     */
    private var deleteDisposable: Disposable? = null

    /**
     * The title-bar right text. It acts as the Edit/Cancel toggle and is hidden while there are no
     * fonts. Injected views may be null, so every use goes through a safe call.
     */
    @ViewInject(R.id.tv_page_right)
    private var pageRightView: TextView? = null

    @ViewInject(R.id.rv_font)
    private var fontRecyclerView: RecyclerView? = null

    /**
     * Bar holding the delete action. It is visible only in edit mode.
     */
    @ViewInject(R.id.ll_op)
    private var opLayout: LinearLayout? = null

    @ViewInject(R.id.layout_delete)
    private var deleteLayout: LinearLayout? = null

    @ViewInject(R.id.btn_import_local_font)
    private var importButton: Button? = null

    @ViewInject(R.id.layout_no_font)
    private var noFontLayout: LinearLayout? = null

    /**
     * Starts with an empty list, and replaceData swaps in each loaded result.
     */
    private var adapter: LocalFontAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_font_manager
    }

    /**
     * Sets up the title bar and the adapter. Every content view stays hidden until the first load
     * in onResume decides which ones to show.
     */
    override fun init() {
        setBackIcon(R.drawable.ic_page_black_back)
        setTitleResIdWithColor(R.string.font_manager, Color.parseColor("#202020"))
        setRightTextResIdWithColor(R.string.font_edit, ContextCompat.getColor(this, R.color.colorPrimaryYellow))
        initAdapter()
        setupViews()
    }

    private fun setupViews() {
        setClickListeners(pageRightView, importButton, deleteLayout)
    }

    private fun initAdapter() {
        fontRecyclerView?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = LocalFontAdapter(this, ArrayList(), object : OnRecyclerItemClickListener<LocalFontInfo> {
            // Taps toggle a font's selection only in edit mode. In normal mode, and for null
            // items, a tap does nothing.
            override fun onItemClick(view: View?, position: Int, localFontInfo: LocalFontInfo?) {
                if (localFontInfo == null) {
                    return
                }
                // The adapter is copied to a local so that the null check and the isEditMode read
                // use the same reference.
                val innerAdapter = adapter
                if (innerAdapter == null || !innerAdapter.isEditMode) {
                    return
                }
                // The flag lives on the list item itself, and notifyItemChanged redraws only that
                // row.
                localFontInfo.isSelect = !localFontInfo.isSelect
                adapter?.notifyItemChanged(position)
            }

            override fun onItemLongClick(view: View?, position: Int, localFontInfo: LocalFontInfo?) {
            }
        })
        fontRecyclerView?.adapter = adapter
        // All views start hidden, so neither the list nor the empty layout shows before the query
        // finishes.
        opLayout?.visibility = View.GONE
        pageRightView?.visibility = View.GONE
        importButton?.visibility = View.GONE
        fontRecyclerView?.visibility = View.GONE
        noFontLayout?.visibility = View.GONE
    }

    /**
     * just(1) supplies a single emission that triggers the query on the IO scheduler. A failure is
     * only printed and leaves the views as they were.
     */
    private fun loadFonts() {
        if (loadDisposable != null && !loadDisposable!!.isDisposed) {
            loadDisposable?.dispose()
        }
        loadDisposable = Observable.just(1)
            .map { queryLocalFonts(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showFonts(it) }, { logError(it) })
    }

    /**
     * Always leaves edit mode and resets the right text, including when called after a delete.
     * With an empty list the Edit toggle is hidden and the empty layout is shown. The RecyclerView
     * becomes INVISIBLE rather than GONE. The import button is visible in both cases.
     */
    private fun showFonts(list: ArrayList<LocalFontInfo>) {
        adapter?.isEditMode = false
        adapter?.replaceData(list)
        opLayout?.visibility = View.GONE
        pageRightView?.setText(R.string.font_edit)
        if (list.isEmpty()) {
            pageRightView?.visibility = View.GONE
            fontRecyclerView?.visibility = View.INVISIBLE
            importButton?.visibility = View.VISIBLE
            noFontLayout?.visibility = View.VISIBLE
        } else {
            pageRightView?.visibility = View.VISIBLE
            fontRecyclerView?.visibility = View.VISIBLE
            importButton?.visibility = View.VISIBLE
            noFontLayout?.visibility = View.GONE
        }
    }

    /**
     * Reloading through loadFonts also restores the non-edit views. The boolean is not read.
     */
    private fun onDeleteFinished(finished: Boolean) {
        dismissLoading()
        loadFonts()
    }

    private fun onDeleteFailed(throwable: Throwable) {
        dismissLoading()
        ViewUtils.showToastById(R.string.delete_failed)
        // Part of the selection may already be gone, so the list is reloaded as after a success.
        loadFonts()
    }

    /**
     * Shown when storage permission is refused. Its only button closes it.
     */
    private fun showStorageTip() {
        AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
            .setTitle(R.string.tip)
            .setMessage(R.string.local_font_storage_tip)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /**
     * Dispatches on the id of the view registered in setupViews.
     */
    override fun onViewClick(id: Int) {
        when (id) {
            R.id.btn_import_local_font -> {
                // Request code 1018 has to match the check in onRequestPermissionsResult, which
                // continues this flow.
                if (!EasyPermissions.hasPermissions(this, *BaseConfigs.STORAGE_PERMISSIONS)) {
                    EasyPermissions.requestPermissions(this, "", 1018, *BaseConfigs.STORAGE_PERMISSIONS)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && application.applicationInfo.targetSdkVersion >= 30
                ) {
                    // On Android 11+ targets, reading font files needs all-files access
                    if (!Environment.isExternalStorageManager()) {
                        PackageUtils.requestAllFilesAccess(this)
                    } else {
                        ActivityUtils.startActivity(this, ImportLocalFontActivity::class.java)
                    }
                } else {
                    ActivityUtils.startActivity(this, ImportLocalFontActivity::class.java)
                }
            }
            // Flips the mode, treating a missing adapter as not editing. Example: tapping in
            // normal mode turns edit mode on, hides import, shows the delete bar and sets the text
            // to cancel. Tapping again reverses all three.
            R.id.tv_page_right -> {
                val editMode = adapter?.isEditMode ?: false
                adapter?.isEditMode = !editMode
                if (adapter == null || !adapter!!.isEditMode) {
                    importButton?.visibility = View.VISIBLE
                    opLayout?.visibility = View.GONE
                    pageRightView?.setText(R.string.font_edit)
                } else {
                    importButton?.visibility = View.GONE
                    opLayout?.visibility = View.VISIBLE
                    pageRightView?.setText(R.string.cancel)
                }
            }
            R.id.layout_delete -> {
                // An empty selection shows a tip and deletes nothing.
                val selectFontInfos = adapter?.getSelectedFonts() ?: ArrayList<LocalFontInfo>()
                if (selectFontInfos.isEmpty()) {
                    ViewUtils.showToastById(R.string.delete_font_tip)
                } else {
                    // Edit mode is switched off before the background delete. The reload
                    // afterwards then redraws the list in normal mode.
                    adapter?.isEditMode = false
                    if (deleteDisposable != null && !deleteDisposable!!.isDisposed) {
                        deleteDisposable?.dispose()
                    }
                    deleteDisposable = Observable.just(1)
                        .map { deleteFonts(selectFontInfos, it) }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ onDeleteFinished(it) }, { onDeleteFailed(it) })
                }
            }
        }
    }

    /**
     * Reports that no rationale is needed for any permission.
     */
    override fun shouldShowRequestPermissionRationale(permission: String): Boolean {
        return false
    }

    /**
     * Both subscriptions are cancelled before super runs, so no result is delivered to a destroyed
     * activity.
     */
    override fun onDestroy() {
        if (loadDisposable != null && !loadDisposable!!.isDisposed) {
            loadDisposable?.dispose()
        }
        if (deleteDisposable != null && !deleteDisposable!!.isDisposed) {
            deleteDisposable?.dispose()
        }
        super.onDestroy()
    }

    /**
     * Only code 1018 is handled here. It repeats the import click's branching once the permission
     * is held, and shows the storage tip if it was refused.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1018) {
            if (EasyPermissions.hasPermissions(this, *BaseConfigs.STORAGE_PERMISSIONS)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && application.applicationInfo.targetSdkVersion >= 30
                ) {
                    if (!Environment.isExternalStorageManager()) {
                        PackageUtils.requestAllFilesAccess(this)
                    } else {
                        ActivityUtils.startActivity(this, ImportLocalFontActivity::class.java)
                    }
                } else {
                    ActivityUtils.startActivity(this, ImportLocalFontActivity::class.java)
                }
            } else {
                showStorageTip()
            }
        }
    }

    /**
     * Reloading on every resume picks up fonts added in the import screen when the user comes
     * back.
     */
    override fun onResume() {
        super.onResume()
        loadFonts()
    }

    companion object {
        @JvmStatic
        private fun logError(throwable: Throwable) {
            throwable.printStackTrace()
        }

        @JvmStatic
        private fun queryLocalFonts(value: Int): ArrayList<LocalFontInfo> {
            return LocalFontInfoService().getLocalFontInfos() ?: ArrayList()
        }

        @JvmStatic
        private fun deleteFonts(selectFontInfos: ArrayList<LocalFontInfo>, value: Int): Boolean {
            // Files go first, and items with a null or empty path are skipped. A file that fails
            // to delete does not stop the loop. Then every selected row is removed from the
            // database in one call.
            for (localFontInfo in selectFontInfos) {
                if (!localFontInfo.fontPath.isNullOrEmpty()) {
                    File(localFontInfo.fontPath!!).delete()
                }
            }
            PaintApplication.getInstance().dbManager.delete(selectFontInfos)
            // The result is true on success. An exception here reaches onDeleteFailed.
            return true
        }
    }
}
