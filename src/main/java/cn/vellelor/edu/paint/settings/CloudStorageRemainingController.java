/*
 * Shows a cloud storage usage size in a TextView and lets the user refresh it by tapping. show
 * activates the controller and starts a request: the storage service's UsageRequest reports
 * availability at once, while fetchUsage runs on an io thread with a 90 second timeout and its
 * result is formatted on the main thread. A generation counter, bumped on every refresh and hide,
 * lets stale results be discarded even when disposal races with delivery. hide and detach stop
 * work and hide the view, and refreshIfChanged restarts only when the request has become invalid
 * or its availability differs from what was last seen.
 */
package cn.vellelor.edu.paint.settings;

import android.view.View;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.welrara.baselib.service.HuaweiStorageManagerService;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class CloudStorageRemainingController {
    private final TextView remainingText;
    private final UsageRequestFactory requestFactory;
    /**
     * Holds the request from the latest refresh; usageAvailable keeps the availability it reported
     * then, and refreshIfChanged compares the two.
     */
    private HuaweiStorageManagerService.UsageRequest usageRequest;
    private Disposable requestDisposable;
    /**
     * Incremented on every invalidation; callbacks carry the value captured at subscription and
     * are dropped when it no longer matches.
     */
    private int generation;
    private boolean active;
    private boolean usageAvailable;

    public CloudStorageRemainingController(TextView remainingText) {
        // Builds requests from the service singleton; the package-private constructor accepts any
        // other factory.
        this(remainingText, () -> createRequest(remainingText));
    }

    CloudStorageRemainingController(TextView remainingText, UsageRequestFactory requestFactory) {
        this.remainingText = remainingText;
        this.requestFactory = requestFactory;
        // A tap retries the whole request; refresh does nothing while the controller is inactive.
        remainingText.setOnClickListener(v -> refresh());
    }

    public void detach() {
        hide();
        // Clearing the listener drops the view's reference to this controller through the lambda.
        remainingText.setOnClickListener(null);
    }

    public void hide() {
        active = false;
        invalidateRequest();
        remainingText.setVisibility(View.GONE);
    }

    public void show() {
        active = true;
        refresh();
    }

    public void refreshIfChanged() {
        if (!active) {
            return;
        }
        HuaweiStorageManagerService.UsageRequest currentRequest = usageRequest;
        if (currentRequest == null
                || !currentRequest.isValid()
                || usageAvailable != currentRequest.isAvailable()) {
            refresh();
        }
    }

    private void refresh() {
        if (!active) {
            return;
        }
        invalidateRequest();
        usageRequest = requestFactory.create();
        usageAvailable = usageRequest.isAvailable();
        // When usage cannot be fetched the view is hidden and no query is started.
        remainingText.setVisibility(usageAvailable ? View.VISIBLE : View.GONE);
        if (!usageAvailable) {
            return;
        }

        remainingText.setText(R.string.cloud_storage_remaining_loading);
        // Disabled while loading so taps cannot restart the request mid-flight; both callbacks
        // enable it again.
        remainingText.setEnabled(false);
        // Local copies tie the callbacks to this call's request and generation rather than to
        // later ones.
        HuaweiStorageManagerService.UsageRequest request = usageRequest;
        int requestGeneration = generation;
        requestDisposable = Single.<Long>create(emitter -> queryUsage(request, emitter))
                .subscribeOn(Schedulers.io())
                .timeout(90, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(usedBytes -> onUsageLoaded(request, requestGeneration, usedBytes),
                        throwable -> onUsageError(request, requestGeneration, throwable));
    }

    private static HuaweiStorageManagerService.UsageRequest createRequest(TextView remainingText) {
        return HuaweiStorageManagerService.getInstance().createUsageRequest(remainingText.getContext());
    }

    private static void queryUsage(HuaweiStorageManagerService.UsageRequest request,
                                   SingleEmitter<Long> emitter) throws Exception {
        // Disposal is checked both before and after the blocking fetch, so a cancelled
        // subscription receives neither success nor error.
        if (emitter.isDisposed()) {
            return;
        }
        try {
            long usedBytes = request.fetchUsage();
            if (!emitter.isDisposed()) {
                emitter.onSuccess(usedBytes);
            }
        } catch (Exception exception) {
            if (!emitter.isDisposed()) {
                emitter.onError(exception);
            }
        }
    }

    private void onUsageLoaded(HuaweiStorageManagerService.UsageRequest request,
                               int requestGeneration,
                               Long usedBytes) throws Exception {
        if (!isCurrent(request, requestGeneration)) {
            return;
        }
        remainingText.setText(remainingText.getContext().getString(
                R.string.cloud_storage_remaining,
                formatSize(usedBytes, Locale.getDefault())));
        remainingText.setEnabled(true);
    }

    private void onUsageError(HuaweiStorageManagerService.UsageRequest request,
                              int requestGeneration,
                              Throwable throwable) throws Exception {
        if (!isCurrent(request, requestGeneration)) {
            return;
        }
        remainingText.setText(R.string.cloud_storage_remaining_unavailable);
        remainingText.setEnabled(true);
    }

    private boolean isCurrent(HuaweiStorageManagerService.UsageRequest request,
                              int requestGeneration) {
        // A result counts only while the controller is active and no newer refresh has run; if the
        // request has since become invalid or unavailable, a new refresh starts and the result is
        // dropped.
        if (!active || generation != requestGeneration) {
            return false;
        }
        if (request.isValid() && request.isAvailable()) {
            return true;
        }
        refresh();
        return false;
    }

    private void invalidateRequest() {
        generation++;
        if (requestDisposable != null) {
            requestDisposable.dispose();
        }
        requestDisposable = null;
    }

    /**
     * Uses 1024-based units, truncates to two decimals with the locale's separator and no
     * grouping: 1536 gives 1.5K, 1048575 gives 1023.99K and 5242880 gives 5M, while zero prints as
     * 0M, not 0B.
     */
    static String formatSize(long sizeBytes, Locale locale) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.DOWN);
        if (sizeBytes == 0L) {
            return numberFormat.format(0L) + "M";
        }
        if (sizeBytes < 1024L) {
            return numberFormat.format(sizeBytes) + "B";
        }
        if (sizeBytes < 1024L * 1024L) {
            return numberFormat.format(sizeBytes / 1024.0) + "K";
        }
        return numberFormat.format(sizeBytes / (1024.0 * 1024.0)) + "M";
    }

    interface UsageRequestFactory {
        HuaweiStorageManagerService.UsageRequest create();
    }
}
