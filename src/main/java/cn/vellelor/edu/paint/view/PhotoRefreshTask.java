/*
 * Runnable posted on the UI thread that stops the owner dialog's loading spinner and tells its
 * grid adapter to redraw.
 */
package cn.vellelor.edu.paint.view;

import android.view.View;

class PhotoRefreshTask implements Runnable {
    final PaperSelfBackgroundDialog owner;

    @Override
    public void run() {
        owner.loadingView.setVisibility(View.GONE);
        owner.loadingView.clearAnimation();
        owner.adapter.notifyDataSetChanged();
    }

    PhotoRefreshTask(PaperSelfBackgroundDialog dialog) {
        owner = dialog;
    }
}
