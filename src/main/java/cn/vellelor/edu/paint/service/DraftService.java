package cn.vellelor.edu.paint.service;

import android.app.Activity;
import android.util.Log;

import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.paint.utils.DrawHistoryCacheCleaner;
import cn.vellelor.edu.ui.activity.PaintMainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the canvas as a draft: one DraftSaveThread at a time writes the draft file and its layer
 * images into the draft folder; init also clears history images no saved object refers to.
 */
public class DraftService {
    private static final String TAG = "DraftService";

    private ExecutorService executor;

    public synchronized void init() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
            executor.execute(DraftService::cleanHistoryCache);
        }
    }

    public synchronized void saveDraft(Activity activity, DrawView drawView) {
        if (!(activity instanceof PaintMainActivity) || drawView == null) {
            return;
        }
        init();
        executor.execute(new DraftSaveThread(drawView, (PaintMainActivity) activity));
    }

    public synchronized void release() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    private static void cleanHistoryCache() {
        try {
            DrawHistoryCacheCleaner.cleanOrphanHistoryImages();
        } catch (Exception e) {
            Log.w(TAG, "History cache cleanup failed", e);
        }
    }
}
