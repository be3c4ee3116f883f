/*
 * Keeps up to two full-screen interstitial ads preloaded and hands one out on request.
 * loadFullInsertAds removes failed entries and keeps a live activity in a weak reference. It then
 * adds one entry to insertAdInfoList and starts its load before that load finishes. A successful
 * load calls loadFullInsertAds again until two entries exist, and a failed one retries up to five
 * times in a row. showFullInsertAd removes a loaded entry and shows or destroys it, and each
 * outcome starts a refill with the stored activity. The list is locked by synchronizing on itself,
 * while retryCount, adUnitIndex and currentActivity are read and written outside that lock.
 */
package cn.vellelor.edu.paint.service

import android.app.Activity
import android.util.Log
import cn.vellelor.edu.paint.bean.FullInsertAdInfo
import cn.vellelor.edu.paint.data.AppConfigs
import cn.vellelor.edu.paint.data.FullInsertAdStatus
import cn.vellelor.edu.paint.listener.OnFullInsertAdListener
import cn.welrara.baselib.utils.NetWorkUtils
import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.reward.RewardItem
import com.bytedance.msdk.api.v2.ad.interstitialFull.GMInterstitialFullAd
import com.bytedance.msdk.api.v2.ad.interstitialFull.GMInterstitialFullAdListener
import com.bytedance.msdk.api.v2.ad.interstitialFull.GMInterstitialFullAdLoadCallback
import com.bytedance.msdk.api.v2.slot.GMAdSlotInterstitialFull
import org.xutils.x
import java.lang.ref.WeakReference

object FullInsertAdManager {
    // 当前占用的activity
    var currentActivity: WeakReference<Activity>? = null
        private set

    // 失败重试次数
    var retryCount: Int = 0

    /**
     * 清理加载失败广告
     */
    private fun cleanupFailedAds() {
        // Entries with status LoadFailed, and null slots, are destroyed and dropped here.
        // loadFullInsertAds calls this first, so a failed entry leaves the list at the start of
        // its own retry.
        synchronized(insertAdInfoList) {
            val iterator = insertAdInfoList.iterator()
            while (iterator.hasNext()) {
                val adInfo = iterator.next()
                if (adInfo == null || adInfo.adStatus == FullInsertAdStatus.LoadFailed) {
                    Log.i("FullInsertAdManager", "插屏广告加载失败，需要移除")
                    adInfo?.insertFullAd?.destroy()
                    // The iterator's remove is used because removing through the list during the
                    // loop would throw ConcurrentModificationException.
                    iterator.remove()
                }
            }
        }
    }

    /**
     * 销毁所有广告
     */
    fun destroyAllAds() {
        // Every entry's SDK ad is destroyed whatever its status, then the pool is emptied; the
        // next loadFullInsertAds starts filling it again from zero.
        synchronized(insertAdInfoList) {
            for (element in insertAdInfoList) {
                element?.insertFullAd?.destroy()
            }
            insertAdInfoList.clear()
        }
    }

    /**
     * Rotates through AppConfigs.adSlotIdsSecondary. With three ids, successive loads use indexes
     * 0, 1, 2, 0 and so on, and the index advances even when a load fails.
     */
    private var adUnitIndex = 0

    // 最大缓存两个
    private val insertAdInfoList = java.util.ArrayList<FullInsertAdInfo?>(2)

    fun loadFullInsertAds(activity: Activity?) {
        // Pruning runs before the null check, so failed entries are still cleared when a refill
        // finds the weak reference empty and passes null.
        cleanupFailedAds()
        if (activity == null) {
            return
        }
        if (currentActivity == null) {
            currentActivity = WeakReference(activity)
        } else {
            // isFinishing != false is true both when the held activity is finishing and when get()
            // returned null. So a collected, finishing or destroyed activity is replaced, while a
            // live one is kept even if a different activity is passed in.
            if (currentActivity!!.get()?.isFinishing != false || currentActivity!!.get()?.isDestroyed != false) {
                currentActivity = WeakReference(activity)
            }
        }
        // The count includes entries that are still loading, so two loads in flight already fill
        // the pool; reaching this limit also ends a retry burst.
        if (insertAdInfoList.size >= 2) {
            retryCount = 0
            Log.i("FeedAdManager", "当前缓存的插屏广告数大于等于2")
            return
        }
        // x.app() supplies the application context from xUtils. Without a network the method
        // returns before adding an entry, and no retry is scheduled.
        if (!NetWorkUtils.isNetworkAvailable(x.app())) {
            Log.e("FeedAdManager", "无网络，无法加载插屏广告")
            return
        }

        // 开始加载插屏广告
        val builder = GMAdSlotInterstitialFull.Builder().setImageAdSize(600, 600).setMuted(false)
            .setVolume(0.0f).setOrientation(1)

        val adIdArray = AppConfigs.adSlotIdsSecondary
        val insertFullAd = GMInterstitialFullAd(
            activity, adIdArray[adUnitIndex % adIdArray.size]
        )
        ++adUnitIndex
        // The entry is added before its load starts, so the callbacks below update the same object
        // that showFullInsertAd later finds in the list.
        val insertAdInfo = FullInsertAdInfo(FullInsertAdStatus.Init, insertFullAd)
        synchronized(insertAdInfoList) {
            insertAdInfoList.add(insertAdInfo)
        }

        insertAdInfo.adStatus = FullInsertAdStatus.Loading
        insertFullAd.loadAd(builder.build(), object : GMInterstitialFullAdLoadCallback {
            override fun onInterstitialFullCached() {
                Log.i("FullInsertAdManager", "插屏广告缓存成功")
            }

            override fun onInterstitialFullAdLoad() {
                Log.i("FullInsertAdManager", "插屏广告加载成功")
                // Only this callback marks the entry as showable; onInterstitialFullCached above
                // only logs.
                insertAdInfo.adStatus = FullInsertAdStatus.LoadSuccess
                retryCount = 0

                // 继续加载
                loadFullInsertAds(currentActivity?.get())
            }

            override fun onInterstitialFullLoadFail(adError: AdError) {
                Log.i("FullInsertAdManager", "插屏广告加载失败: ${adError.code} --- ${adError.message}")
                insertAdInfo.adStatus = FullInsertAdStatus.LoadFailed
                // With retryCount at 0, failures one to five each start another load, and the
                // sixth failure in a row resets the counter and stops.
                if (retryCount < 5) {
                    retryCount++
                    loadFullInsertAds(currentActivity?.get())
                } else {
                    retryCount = 0
                }
            }
        })

        return
    }

    fun showFullInsertAd(activity: Activity, onFullInsertAdListener: OnFullInsertAdListener?) {
        synchronized(insertAdInfoList) {
            if (insertAdInfoList.size == 0) {
                onFullInsertAdListener?.onAdFailed()
                return
            }
            var findAds: FullInsertAdInfo? = null
            // When several entries qualify, each match overwrites findAds, so the last one in list
            // order is shown.
            for (insertAd in insertAdInfoList) {
                if (insertAd?.adStatus == FullInsertAdStatus.LoadSuccess || insertAd?.adStatus == FullInsertAdStatus.Cached) {
                    findAds = insertAd
                }
            }
            // 说明没有可用的广告了
            if (findAds == null) {
                onFullInsertAdListener?.onAdFailed()
                return
            }
            // Removal comes before the isReady check. An ad that is not ready is destroyed, reported
            // through onAdFailed and replaced by a new load.
            insertAdInfoList.remove(findAds)
            if (findAds.insertFullAd.isReady) {
                // 设置相关监听
                findAds.insertFullAd.setAdInterstitialFullListener(object :
                    GMInterstitialFullAdListener {
                    // Refilling starts as soon as the ad is displayed rather than when it closes,
                    // because the entry already left the list before showAd.
                    override fun onInterstitialFullShow() {
                        onFullInsertAdListener?.onAdShown()
                        // 继续加载
                        loadFullInsertAds(currentActivity?.get())
                    }

                    override fun onInterstitialFullShowFail(p0: AdError) {
                        findAds?.insertFullAd?.destroy()
                        onFullInsertAdListener?.onAdFailed()
                        // 继续加载
                        loadFullInsertAds(currentActivity?.get())
                    }

                    override fun onInterstitialFullClick() {
                    }

                    // The ad is destroyed only after it closes or fails to show. The refill here
                    // returns early if the pool has already filled up again.
                    override fun onInterstitialFullClosed() {
                        findAds?.insertFullAd?.destroy()
                        onFullInsertAdListener?.onAdClosed()
                        loadFullInsertAds(currentActivity?.get())
                    }

                    override fun onAdOpened() {
                    }

                    override fun onAdLeftApplication() {
                    }

                    override fun onVideoComplete() {
                    }

                    override fun onVideoError() {
                    }

                    override fun onRewardVerify(p0: RewardItem) {
                    }

                    override fun onSkippedVideo() {
                    }
                })
                // Shown in the activity passed to this method; currentActivity is only used for
                // later loads.
                findAds.insertFullAd.showAd(activity)
            } else {
                findAds.insertFullAd.destroy()
                onFullInsertAdListener?.onAdFailed()
                // This runs while the list's lock is held. Java monitors are reentrant, so the
                // synchronized blocks inside loadFullInsertAds do not block here.
                loadFullInsertAds(currentActivity?.get())
            }
        }
    }
}
