package cn.vellelor.edu.paint.listener;

import cn.vellelor.edu.paint.bean.PastePhotoSaveInfo;

import java.util.List;

/**
 * Receives the bitmap and matrix of every sticker once they have been collected.
 */
public interface OnGetStickerBitmapFinishListener {
    void onFinish(List<PastePhotoSaveInfo> list);
}
