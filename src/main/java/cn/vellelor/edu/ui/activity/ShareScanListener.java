/*
 * Receives the media-scan result for the detail page's photo. It holds the activity and the share
 * intent so the ShareRunnable it posts to the UI thread can finish the share.
 */
package cn.vellelor.edu.ui.activity;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

class ShareScanListener implements MediaScannerConnection.OnScanCompletedListener {
    final Intent shareIntent;
    final MyWorkDetailActivity activity;

    ShareScanListener(MyWorkDetailActivity myActivity, Intent intent) {
        this.activity = myActivity;
        this.shareIntent = intent;
    }

    @Override
    public void onScanCompleted(String path, Uri shareUri) {
        // If the activity is no longer alive when the scan completes, the share is dropped.
        if (!activity.isAlive()) {
            return;
        }
        activity.runOnUiThread(new ShareRunnable(this, shareUri));
    }
}
