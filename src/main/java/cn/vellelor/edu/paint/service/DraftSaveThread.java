/*
 * Saves the current drawing as a draft on a background thread. One object stream file, named from
 * the activity timestamp in the draft directory, gets a CanvasInfo first and then one LayerInfo
 * for each non-null layer. The bitmap of each layer goes to its own PNG with a UUID name, and that
 * path is set on the LayerInfo before it is written. A reader must read in the same order: canvas
 * first, then layers until the stream ends.
 */
package cn.vellelor.edu.paint.service;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import cn.vellelor.edu.paint.bean.CanvasInfo;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.paint.utils.CommonUtils;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.welrara.baselib.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 涂鸦存储线程
 */
public class DraftSaveThread extends Thread {

    private final DrawView drawView;
    private final PaintMainActivity activity;

    public DraftSaveThread(DrawView drawView, PaintMainActivity activity) {
        this.drawView = drawView;
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            long nowTime = System.currentTimeMillis();
            File draftFile;
            long timestamp = activity.getTimestamp();
            File fileDir = CommonUtils.getDraftDir();
            // The same timestamp gives the same file name, and append is false, so each save
            // replaces the earlier draft file.
            draftFile = new File(fileDir, timestamp + ".obj");
            try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(draftFile, false))) {
            CanvasInfo canvasInfo = new CanvasInfo();
            Drawable backgroundDrawable = drawView.getDrawable();
            // Type 2 stores a color and type 1 the bitmap bytes and size; any other drawable
            // leaves the background fields unset.
            if (backgroundDrawable instanceof ColorDrawable) {
                ColorDrawable colorDrawable = (ColorDrawable) backgroundDrawable;
                canvasInfo.setBackgroundType(2);
                canvasInfo.setBackgroundColor(colorDrawable.getColor());
            } else if (backgroundDrawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) backgroundDrawable;
                canvasInfo.setBackgroundType(1);
                Bitmap bitmap = bitmapDrawable.getBitmap();
                canvasInfo.setBackgroundData(BitmapUtils.bitmapToBytes(bitmap));
                canvasInfo.setBackgroundWith(bitmap.getWidth());
                canvasInfo.setBackgroundHeight(bitmap.getHeight());
            }
            canvasInfo.setCanvasWidth(activity.getDrawWidth());
            canvasInfo.setCanvasHeight(activity.getDrawHeight());
            objectOutputStream.writeObject(canvasInfo);
            int i;
            List<LayerInfo> layerInfos = drawView.getLayerInfos();
            // Looping over a copy fixes the layer count for this save even if the view changes its
            // list meanwhile; the LayerInfo objects themselves are shared and get their path set.
            List<LayerInfo> layerInfoCopy = new ArrayList<>(layerInfos);
            //保存图层列表
            for (i = 0; i < layerInfoCopy.size(); i++) {
                LayerInfo layerInfo = layerInfoCopy.get(i);
                if (layerInfo == null) {
                    continue;
                }
                try {
                    Bitmap bitmap = layerInfo.getBitmap();
                    // Every save writes new PNG names; this code deletes none of the files from
                    // earlier saves.
                    File layerFile = new File(CommonUtils.getDraftLayerDir(), UUID.randomUUID().toString() + ".png");
                    BitmapUtils.saveBitmapPng(bitmap, layerFile.getAbsolutePath());
                    // The path is set before serializing, so the written layer points at its PNG
                    // file.
                    layerInfo.setLayerPath(layerFile.getAbsolutePath());
                    // If saving the PNG throws, this layer is skipped and not written, and the
                    // loop moves on to the next one.
                    objectOutputStream.writeObject(layerInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            objectOutputStream.flush();
            objectOutputStream.close();
            // Logs how long the whole save took in milliseconds, from the start of run.
            Log.i("DraftSaveThread", "草稿保存时间:" + (System.currentTimeMillis() - nowTime) + "ms");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
