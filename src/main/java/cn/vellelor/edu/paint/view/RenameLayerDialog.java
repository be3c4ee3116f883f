/*
 * Shows a prompt for renaming a layer: a single-line field, pre-filled with the current name and
 * capped at 40 characters, sits in a padded container inside an AlertDialog. The confirm button's
 * handler is attached only once the dialog is showing. It trims the input through LayerNameUtils
 * and rejects an empty result with a toast, leaving the dialog open. A non-empty name goes to the
 * listener, and then the dialog closes.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.utils.LayerNameUtils;
import cn.welrara.baselib.utils.PixeUtils;
import cn.welrara.baselib.utils.ViewUtils;

public final class RenameLayerDialog {

    public interface OnRenameListener {
        void onRename(String newName);
    }

    private RenameLayerDialog() {
    }

    public static void showRenameDialog(Context context, String currentName, OnRenameListener listener) {
        EditText editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setHint(R.string.layer_name_hint);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        editText.setText(currentName);
        // Moves the cursor to the end of the pre-filled name so that typing appends to it instead
        // of replacing it.
        editText.setSelection(editText.length());

        int padding = PixeUtils.dp2px(context, 24.0F);
        FrameLayout container = new FrameLayout(context);
        container.setPadding(padding, 0, padding, 0);
        container.addView(editText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.rename_layer_title)
                .setView(container)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, null)
                .create();
        // The hookup waits for the show event because getButton returns null before the dialog is
        // shown.
        dialog.setOnShowListener(dialogInterface -> bindConfirmButton(dialog, editText, listener, dialogInterface));
        dialog.show();
    }

    // The positive button is rebound so that an empty name keeps the dialog open
    private static void bindConfirmButton(AlertDialog dialog, EditText editText, OnRenameListener listener,
            DialogInterface dialogInterface) {
        Button confirmButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        confirmButton.setOnClickListener(view -> {
            String newName = LayerNameUtils.trimLayerName(editText.getText().toString());
            if (TextUtils.isEmpty(newName)) {
                ViewUtils.showToast(R.string.layer_name_empty_tip);
                return;
            }
            // A null listener is allowed: the dialog still closes and the new name is simply
            // dropped.
            if (listener != null) {
                listener.onRename(newName);
            }
            dialog.dismiss();
        });
    }
}
