/*
 * Relays each archive's unpacked image paths from the gradient dialog's first-run bulk download
 * back into that dialog, logging the batch and then passing it to addPhotoPaths for display.
 */
package cn.vellelor.edu.paint.view;

import android.util.Log;

import java.util.List;

class BackgroundListForwarder implements PaperGradientBackgroundDialog.PhotoListCallback {


    final PaperGradientBackgroundDialog dialog;

    BackgroundListForwarder(PaperGradientBackgroundDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onPhotosLoaded(List<String> list) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("缓存的背景图路径1:");
        stringBuilder.append(list);
        Log.i("GradientBackground", stringBuilder.toString());
        dialog.addPhotoPaths(list);

    }
}
