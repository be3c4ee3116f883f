/*
 * FeedAdManager.showNativeAd fires these on a dislike dismissal, a display or a failure.
 */
package cn.vellelor.edu.paint.listener

interface OnNativeAdListener {
    fun onAdDismissed()

    fun onAdShown()

    fun onAdFailed()
}
