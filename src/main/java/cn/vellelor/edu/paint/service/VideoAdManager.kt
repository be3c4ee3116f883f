/*
 * Keeps at most one preloaded reward video ad and plays it on demand. loadVideoAds first drops
 * null or failed entries. If the cache is empty and the network is up, it creates a GMRewardAd for
 * the next primary slot id and tracks its status in a VideoAdInfo. The load callbacks update that
 * status and call loadVideoAds again, so both outcomes pass back through the same cache check.
 * playVideoAd takes a ready entry out of the cache before showing it, and the show-fail, close,
 * complete, error and skip callbacks each destroy that ad and request a new one.
 */
package cn.vellelor.edu.paint.service

import android.app.Activity
import android.util.Log

import cn.vellelor.edu.paint.bean.VideoAdInfo
import cn.vellelor.edu.paint.data.AppConfigs
import cn.vellelor.edu.paint.data.VideoAdStatus
import cn.vellelor.edu.paint.listener.OnVideoAdListener
import cn.welrara.baselib.service.SharedPreferenceService
import cn.welrara.baselib.utils.NetWorkUtils

import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.reward.RewardItem
import com.bytedance.msdk.api.v2.ad.reward.GMRewardAd
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdListener
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdLoadCallback
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil
import com.bytedance.msdk.api.v2.slot.GMAdSlotRewardVideo

import java.lang.ref.WeakReference

import org.xutils.x

object VideoAdManager {
    /**
     * Held weakly so this object does not keep an Activity from being collected. It is replaced
     * only when unset or already cleared, so while the first Activity lives, later calls with
     * another Activity keep the first.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Grows by one per ad created and is taken modulo the primary id list size, so with three ids
     * the picks run 0, 1, 2, 0, and so on.
     */
    private var slotIndex = 0
    /**
     * Counts consecutive load failures. It is reset on a successful load, when the cache is
     * already full, or once the retry limit is reached.
     */
    private var retryCount = 0
    /**
     * Shared by the load callbacks, playVideoAd and destroyAllAds, which lock on the list itself.
     */
    private val videoAdInfoList = ArrayList<VideoAdInfo?>(2)

    private fun removeFailedAds() {
        synchronized(videoAdInfoList) {
            val iterator = videoAdInfoList.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                // Null entries are dropped along with failed ones, and any ad they hold is
                // destroyed before removal.
                if (item == null || item.adStatus == VideoAdStatus.LoadFailed) {
                    Log.i("VideoAdManager", "视频广告加载失败，需要移除")
                    item?.rewardAd?.destroy()
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Entries already taken by playVideoAd are no longer in the list, so this does not destroy
     * them.
     */
    fun destroyAllAds() {
        synchronized(videoAdInfoList) {
            videoAdInfoList.forEach {
                it?.rewardAd?.destroy()
            }
            videoAdInfoList.clear()
        }
    }

    fun loadVideoAds(activity: Activity?) {
        // Pruning before the size check lets a failed entry free its place, so a fresh load can
        // start.
        removeFailedAds()
        if (activity == null) {
            return
        }
        if (activityRef == null || activityRef!!.get() == null) {
            activityRef = WeakReference(activity)
        }
        // 最多预加载一个视频广告
        if (videoAdInfoList.size >= 1) {
            // A full cache ends any retry chain, so the counter starts from zero next time.
            retryCount = 0
            Log.i("VideoAdManager", "当前缓存的视频广告数大于等于1")
            return
        }

        if (!NetWorkUtils.isNetworkConnected(x.app())) {
            Log.e("FeedAdManager", "无网络，无法加载激励广告")
            return
        }

        val rewardAdSlot = GMAdSlotRewardVideo.Builder() //是否静音
            .setMuted(false)
            .setVolume(1.0f)
            .setGMAdSlotGDTOption(GMAdOptionUtil.getGMAdSlotGDTOption().build()) //adn 腾讯的配置
            .setGMAdSlotBaiduOption(
                GMAdOptionUtil.getGMAdSlotBaiduOption()
                    .setDownloadAppConfirmPolicy(3)
                    .build()
            ) // ADN 百度的配置
            .setRewardName("开放功能使用") //奖励的名称
            .setRewardAmount(1)  //奖励的数量
            .setUserID(SharedPreferenceService.getAdUserId()) //用户id
            .setOrientation(1) //期望视频的播放方向
            .build()

        // An example with two ids: calls with slotIndex 0, 1, 2 use ids 0, 1, 0, so each retry
        // tries a different slot than the one that just failed.
        val rewardVideoAd = GMRewardAd(activityRef!!.get(), AppConfigs.adSlotIdsPrimary[slotIndex % AppConfigs.adSlotIdsPrimary.size])
        slotIndex++
        val videoAdInfo = VideoAdInfo(VideoAdStatus.Init, rewardVideoAd)
        // The entry is added before loadAd, so a second call sees size 1 and returns instead of
        // starting a parallel load.
        synchronized(videoAdInfoList) {
            videoAdInfoList.add(videoAdInfo)
        }
        videoAdInfo.adStatus = VideoAdStatus.Loading
        // 加载激励广告
        rewardVideoAd.loadAd(rewardAdSlot, object : GMRewardedAdLoadCallback {
            // 激励广告加载成功
            override fun onRewardVideoAdLoad() {
                Log.i("VideoAdManager", "激励广告加载成功")
                videoAdInfo.adStatus = VideoAdStatus.LoadSuccess
                retryCount = 0
                // The loaded entry stays in the list, so this call stops at the size check and
                // only resets the counter.
                loadVideoAds(activityRef?.get())
            }

            // 激励广告缓存成功
            override fun onRewardVideoCached() {
                Log.i("VideoAdManager", "激励广告缓存成功")
                videoAdInfo.adStatus = VideoAdStatus.VideoAdCached
            }

            // 激励广告加载失败，最多连续重试5次
            override fun onRewardVideoLoadFail(adError: AdError) {
                Log.i("VideoAdManager", "激励广告加载失败，需要重新加载")
                // The failed entry stays listed until the next loadVideoAds call prunes it.
                // Because of that, the retry below can pass the size check.
                videoAdInfo.adStatus = VideoAdStatus.LoadFailed
                // Retries run while the count is below 5. One first attempt plus five retries
                // means six loads. After the sixth failure the counter resets and loading stops.
                if (retryCount >= 5) {
                    retryCount = 0
                    return
                }
                retryCount = retryCount + 1
                loadVideoAds(activityRef?.get())
            }
        })
    }

    fun playVideoAd(activity: Activity, videoAdListener: OnVideoAdListener?) {
        synchronized(videoAdInfoList) {
            // With an empty cache, the listener is told at once and nothing is shown.
            if (videoAdInfoList.size == 0) {
                videoAdListener?.onVideoClose()
                return@synchronized
            }
            var readyVideoAdInfo: VideoAdInfo? = null
            // The last ready entry wins. Entries still in Init or Loading are skipped.
            videoAdInfoList.forEach {
                if (it?.adStatus == VideoAdStatus.LoadSuccess || it?.adStatus == VideoAdStatus.VideoAdCached) {
                    readyVideoAdInfo = it
                }
            }
            if (readyVideoAdInfo == null) {
                videoAdListener?.onVideoClose()
                return@synchronized
            }
            // Removing the entry before showing it leaves room, so the reload after playback
            // passes the size check.
            videoAdInfoList.remove(readyVideoAdInfo)
            val finalVideoAd = readyVideoAdInfo!!
            finalVideoAd.rewardAd!!.setRewardAdListener(object : GMRewardedAdListener {
                override fun onRewardedAdShow() {
                    videoAdListener?.onVideoStart()
                }

                override fun onRewardClick() {}

                override fun onRewardVerify(rewardItem: RewardItem) {
                    videoAdListener?.onRewardVerify(rewardItem.rewardVerify())
                }

                override fun onRewardedAdShowFail(error: AdError) {
                    videoAdListener?.onVideoClose()
                    finalVideoAd.rewardAd!!.destroy()
                    loadVideoAds(activityRef?.get())
                }

                override fun onRewardedAdClosed() {
                    videoAdListener?.onVideoError()
                    finalVideoAd.rewardAd!!.destroy()
                    loadVideoAds(activityRef?.get())
                }

                override fun onVideoComplete() {
                    videoAdListener?.onVideoError()
                    finalVideoAd.rewardAd!!.destroy()
                    loadVideoAds(activityRef?.get())
                }

                override fun onVideoError() {
                    videoAdListener?.onVideoClose()
                    finalVideoAd.rewardAd!!.destroy()
                    loadVideoAds(activityRef?.get())
                }

                override fun onSkippedVideo() {
                    videoAdListener?.onVideoError()
                    finalVideoAd.rewardAd!!.destroy()
                    loadVideoAds(activityRef?.get())
                }
            })
            // The ad is shown while the list lock is still held.
            finalVideoAd.rewardAd!!.showRewardAd(activity)
        }
    }
}
