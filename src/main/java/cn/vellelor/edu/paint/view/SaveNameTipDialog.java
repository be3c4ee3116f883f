/*
 * Asks for the name under which a work is saved. On each show, the suffix label is set from the
 * stored picture format and any preset name is filled in. On confirm, the trimmed name is rejected
 * if it is empty or if a file with that name and the current format's extension already exists in
 * the work save directory. Otherwise the listener receives the bare name, without an extension,
 * and the dialog closes.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.utils.CommonUtils;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ViewUtils;

import java.io.File;

/**
 * 保存图片时输入名称的对话框
 */
public class SaveNameTipDialog extends AppBaseDialog {

    private OnConfirmListener confirmListener;
    private EditText nameEdit;
    private Button confirmButton;
    private String initialName;

    public SaveNameTipDialog(Context context, OnConfirmListener listener) {
        super(context);
        this.confirmListener = listener;
    }

    private void setupListeners() {
        setClickListeners(confirmButton);
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                TextView formatText = findViewById(R.id.tv_format);
                // Format 0 labels the suffix ".png" and format 1 ".jpg"; any other value leaves
                // the label's text unchanged.
                if (SharedPreferenceService.getPictureFormat() == 0) {
                    formatText.setText(".png");
                } else if (SharedPreferenceService.getPictureFormat() == 1) {
                    formatText.setText(".jpg");
                }
                // The preset name is applied on every show, so setInitialName must be called
                // before show for it to appear.
                if (!TextUtils.isEmpty(initialName)) {
                    nameEdit.setText(initialName);
                }
            }
        });
    }

    private void findViews() {
        nameEdit = (EditText) findViewById(R.id.edit_work_name);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
    }

    @Override
    public void initViews() {
        findViews();
        setupListeners();
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.btn_confirm) {
            // Trimming makes an all-space entry count as empty.
            String fileName = nameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(fileName)) {
                ViewUtils.showToast(R.string.enter_work_name_tip);
                return;
            }
            File saveDir = CommonUtils.getWorkSaveDir();
            File pngFile = new File(saveDir, fileName + ".png");
            // Format 1 checks for a .jpg file and any other format value checks for .png; for
            // example, "cat" with format 0 is rejected if saveDir/cat.png exists.
            File destFile = (SharedPreferenceService.getPictureFormat() == 1)
                    ? new File(saveDir, fileName + ".jpg") : pngFile;
            if (destFile.exists()) {
                ViewUtils.showToast(R.string.exist_same_name_work);
                return;
            }
            if (confirmListener != null) {
                // Only the base name is passed on; the listener is left to add the extension
                // itself.
                confirmListener.onConfirm(fileName);
            }
            this.dismiss();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_save_name_tip;
    }

    /**
     * 对话框确认回调
     */
    public interface OnConfirmListener {
        void onConfirm(String fileName);
    }

    /**
     * 设置初始文件名
     */
    public void setInitialName(String fileName) {
        this.initialName = fileName;
    }
}
