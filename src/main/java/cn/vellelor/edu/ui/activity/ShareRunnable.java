/*
 * Runs on the UI thread after the detail photo has been scanned. If the file still exists and the
 * scan produced a Uri, it attaches that Uri to the listener's share intent and opens a chooser
 * from the detail activity. Otherwise it does nothing.
 */
package cn.vellelor.edu.ui.activity;

import android.content.Intent;
import android.net.Uri;

import cn.vellelor.edu.paint.R;
import cn.welrara.baselib.utils.ActivityUtils;

import java.io.File;

class ShareRunnable implements Runnable {
    final ShareScanListener scanListener;
    final Uri shareUri;

    ShareRunnable(ShareScanListener listener, Uri uri) {
        this.scanListener = listener;
        this.shareUri = uri;
    }

    @Override
    public void run() {
        // The file may have been deleted between the share tap and the scan result, so its
        // existence is checked before sharing.
        if (new File(scanListener.activity.photoPath).exists()) {
            if (shareUri != null) {
                scanListener.shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                ActivityUtils.startActivity(scanListener.activity, Intent.createChooser(scanListener.shareIntent, scanListener.activity.getString(R.string.photo_share_select)));
            }
        }
    }
}
