/*
 * Cleans up after DrawView reports that a pasted photo has been drawn: the activity's sticker view
 * is cleared, reset and hidden, keeping its layout space.
 */
package cn.vellelor.edu.ui.activity;

import android.view.View;

import cn.vellelor.edu.paint.engine.DrawView;

class DrawPastePhotoListener implements DrawView.OnDrawPastePhotoFinishedListener{
    final PaperPaintMainActivity2 activity;

    @Override
    public void onDrawPastePhotoFinished() {
        activity.stickerView.clear();
        activity.stickerView.reset();
        activity.stickerView.setVisibility(View.INVISIBLE);
    }
    DrawPastePhotoListener(PaperPaintMainActivity2 activity1){
        this.activity = activity1;
    }
}
