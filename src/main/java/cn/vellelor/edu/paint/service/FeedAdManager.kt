/*
 * Keeps a small cache of native feed ads from the bytedance msdk and hands out one ad per
 * showNativeAd call. loadFeedAds prunes failed entries and adds a new entry in Loading state. Its
 * callbacks then either mark the entry LoadSuccess and chain another load, or mark it LoadFailed
 * and retry. showNativeAd takes out a loaded entry, attaches dislike and render listeners, and
 * after a successful render puts the express view into the caller's container before it refills
 * the cache. Every change to nativeAdInfoList synchronizes on the list itself, and chained loads
 * take their activity from activityRef.
 */
package cn.vellelor.edu.paint.service

import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import cn.vellelor.edu.paint.R
import cn.vellelor.edu.paint.bean.NativeAdInfo
import cn.vellelor.edu.paint.data.NativeAdStatus
import cn.vellelor.edu.paint.listener.OnNativeAdListener
import cn.welrara.baselib.utils.DeviceUtils
import cn.welrara.baselib.utils.NetWorkUtils
import cn.welrara.baselib.utils.PixeUtils
import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.v2.GMDislikeCallback
import com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeAd
import com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeAdLoadCallback
import com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeExpressAdListener
import com.bytedance.msdk.api.v2.ad.nativeAd.GMUnifiedNativeAd
import com.bytedance.msdk.api.v2.slot.GMAdSlotNative
import java.lang.ref.WeakReference
import org.xutils.x

object FeedAdManager {

    /**
     * The cap of two counts entries in any status, so loads that are still running take up cache
     * slots.
     */
    private val nativeAdInfoList = ArrayList<NativeAdInfo?>(2)
    /**
     * Counts consecutive failed loads: values 0 to 4 trigger another attempt, and a failure at 5
     * resets it and stops, giving six attempts in all.
     */
    private var retryCount = 0

    /**
     * Held weakly so the singleton does not keep a finished activity alive; retries and chained
     * loads read it instead of the original argument.
     */
    private var activityRef: WeakReference<Activity?>? = null

    /**
     * Null entries and LoadFailed entries are destroyed, both the loaded ad and its loader, and
     * removed through the iterator so the list is not changed under the loop.
     */
    private fun removeLoadFailedAds() {
        synchronized(nativeAdInfoList) {
            val iterator = nativeAdInfoList.iterator()
            while (iterator.hasNext()) {
                val nativeAdInfo: NativeAdInfo? = iterator.next()
                if (nativeAdInfo == null ||nativeAdInfo.adStatus == NativeAdStatus.LoadFailed) {
                    Log.i("FeedAdManager", "信息流广告加载失败，需要移除")
                    nativeAdInfo?.realAd?.destroy()
                    nativeAdInfo?.nativeAd?.destroy()
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Destroys every cached ad and loader, including entries still loading, then empties the
     * cache.
     */
    fun releaseAllAds() {
        synchronized(nativeAdInfoList) {
            for (nativeAdInfo in nativeAdInfoList) {
                nativeAdInfo?.realAd?.destroy()
                nativeAdInfo?.nativeAd?.destroy()
            }
            nativeAdInfoList.clear()
        }
    }

    /**
     * Pruning runs before the null check, so even a null activity clears failed entries. Each call
     * starts at most one load, and the success callback chains the next one.
     */
    fun loadFeedAds(activity: Activity?) {
        //删除加载失败的广告
        removeLoadFailedAds()
        if (activity == null) {
            return
        }
        // The stored activity is replaced only when it is gone, finishing or destroyed, so a newer
        // activity passed in serves this load but not later chained loads.
        if (activityRef?.get()==null || (activityRef?.get()?.isFinishing == true || activityRef?.get()?.isDestroyed == true)) {
            //如果当前没有生效的activity
            activityRef = WeakReference(activity)
        }

        // For example, one loaded entry plus one still loading makes two, and loading stops.
        // Resetting retryCount here also ends any retry chain.
        if (nativeAdInfoList.size >= 2) {
            //当前缓存的广告大于等于2时 停止加载
            retryCount = 0
            Log.i("FeedAdManager", "当前缓存的信息流广告数大于等于2")
            return
        }
        //判断网络是否连接
        if (!NetWorkUtils.isNetworkConnected(x.app())) {
            // 若果网络未连接，则直接返回
            Log.e("FeedAdManager", "无网络，无法加载信息流广告")
            return
        }
        // The image width is the screen width less 60dp, passed through px2dp. onRenderSuccess
        // uses the same 60dp margin as the space available.
        var adSlot = GMAdSlotNative.Builder()
            .setMuted(true) // 穿山甲平台控制视频播放关闭声音
            .setVolume(0f) // 设置最初低音量
            .setAdStyleType(1) //个性化模板广告
            .setImageAdSize(
                PixeUtils.px2dp(
                    x.app(),
                    (DeviceUtils.getScreenWidth(x.app()) - PixeUtils.dp2px(x.app(), 60f)).toFloat()
                ), 0
            )
            .setAdCount(1)
            .build()

        // 新建一个API加载广告，需要传入当前的activity
        val gmUnifiedNativeAd = GMUnifiedNativeAd(activity, "947075800")
        // The entry joins the cache before its load starts, so later calls count it toward the
        // cap.
        val nativeAdInfo = NativeAdInfo(NativeAdStatus.Init, gmUnifiedNativeAd)
        synchronized(
            nativeAdInfoList,
            fun() {
                nativeAdInfoList.add(nativeAdInfo)
            })
        nativeAdInfo.adStatus = NativeAdStatus.Loading //设置为开始加载广告
        gmUnifiedNativeAd.loadAd(
            adSlot,
            object : GMNativeAdLoadCallback {
                // The failed entry stays in the list until the retry's removeLoadFailedAds prunes
                // it. If activityRef is empty, the retry call only prunes and returns.
                override fun onAdLoadedFail(adError: AdError) {
                    nativeAdInfo.adStatus = NativeAdStatus.LoadFailed
                    Log.i("FeedAdManager", "信息流广告加载失败")
                    if (retryCount < 5) {
                        retryCount += 1
                        loadFeedAds(activityRef?.get())
                    } else {
                        //停止尝试加载
                        retryCount = 0
                    }
                }

                override fun onAdLoaded(nativeAds: List<GMNativeAd>) {
                    // An empty result is handled like a load failure, with the same retry rule.
                    if (nativeAds.size == 0) {
                        Log.i("FeedAdManager", "信息流广告加载失败")
                        nativeAdInfo.adStatus = NativeAdStatus.LoadFailed
                        if (retryCount < 5) {
                            retryCount += 1
                            loadFeedAds(activityRef?.get())
                        } else {
                            //停止尝试加载
                            retryCount = 0
                        }
                        return
                    }
                    //加载成功，重置失败次数
                    retryCount = 0
                    Log.i("FeedAdManager", "信息流广告加载成功")
                    nativeAdInfo.adStatus = NativeAdStatus.LoadSuccess
                    // Only the first ad is kept, which matches setAdCount(1).
                    nativeAdInfo.realAd = nativeAds[0]
                    //继续加载
                    loadFeedAds(activityRef?.get())
                }
            })
    }

    /**
     * The lookup and listener setup run inside the lock, and the SDK callbacks fire later.
     */
    fun showNativeAd(activity: Activity, adContainerView: ViewGroup, listener: OnNativeAdListener?) {
        synchronized(nativeAdInfoList) {
            //存在缓存的信息流广告时
            if (nativeAdInfoList.size != 0) {
                //找到已经成功加载的广告
                var nativeAdInfo: NativeAdInfo? = null
                // The loop does not break, so the last LoadSuccess entry in list order is chosen.
                for (nativeAdInfo0 in nativeAdInfoList) {
                    if (nativeAdInfo0?.adStatus == NativeAdStatus.LoadSuccess) {
                        nativeAdInfo = nativeAdInfo0
                    }
                }
                if (nativeAdInfo == null) {
                    listener?.onAdFailed()
                    return
                }

                //找到广告并移除广告信息
                nativeAdInfoList.remove(nativeAdInfo)
                if (nativeAdInfo.realAd != null && nativeAdInfo.realAd?.hasDislike() == true) {
                    // On a dislike choice the listener is told first, and then the container is
                    // cleared and both SDK objects are destroyed.
                    nativeAdInfo.realAd?.setDislikeCallback(
                        activity,
                        object : GMDislikeCallback {
                            override fun onSelected(
                                position: Int,
                                value: String?
                            ) {
                                listener?.onAdDismissed()
                                // 用户选择不喜欢原因后，移除广告展示
                                adContainerView.removeAllViews()
                                nativeAdInfo.realAd?.destroy()
                                nativeAdInfo.nativeAd.destroy()
                            }

                            override fun onCancel() {
                            }

                            override fun onRefuse() {

                            }

                            override fun onShow() {

                            }
                        })
                }

                //记录广告信息到容器视图中
                adContainerView.setTag(R.id.native_ad_info, nativeAdInfo)
                nativeAdInfo.realAd?.setNativeAdListener(object : GMNativeExpressAdListener {
                    override fun onAdClick() {
                    }

                    override fun onAdShow() {
                        listener?.onAdShown()
                        Log.i("FeedAdManager", "信息流广告展示成功")
                    }

                    // Render failure destroys the ad and loads a replacement, and the container is
                    // left as it was.
                    override fun onRenderFail(view: View?, msg: String?, code: Int) {
                        listener?.onAdFailed()
                        Log.i("FeedAdManager", "信息流广告渲染失败")
                        nativeAdInfo.realAd?.destroy()
                        nativeAdInfo.nativeAd.destroy()
                        loadFeedAds(activityRef?.get())
                    }

                    override fun onRenderSuccess(width: Float, height: Float) {
                        Log.i("FeedAdManager", "信息流广告渲染成功: $width x $height")
                        val oldView = nativeAdInfo.realAd?.expressView
                        // The view is attached only while the container is in a window and the
                        // activity is alive. Otherwise it is not shown, but the refill below still
                        // runs.
                        if (adContainerView.isAttachedToWindow &&
                            adContainerView.windowToken != null)
                        {
                            if( oldView != null &&
                                !activity.isFinishing &&
                                !activity.isDestroyed
                            ) {
                                // Android throws IllegalStateException when addView gets a child
                                // that already has a parent, so the view is detached first.
                                if( oldView.parent is ViewGroup){
                                    (oldView.parent as ViewGroup).removeView(oldView)
                                }
                                val contentView = LayoutInflater.from(x.app()).inflate(R.layout.view_native_ad, null, false)
                                val adExpressView: FrameLayout = contentView.findViewById(R.id.fl_express_ad)

                                var adWidth: Int
                                var adHeight: Int
                                // A negative reported size falls back to template sizing,
                                // MATCH_PARENT by WRAP_CONTENT.
                                if (width < 0 || height < 0) {
                                    //使用模板样式
                                    adWidth = ViewGroup.LayoutParams.MATCH_PARENT
                                    adHeight = ViewGroup.LayoutParams.WRAP_CONTENT
                                } else {
                                    adWidth = PixeUtils.dp2px(x.app(), width)
                                    adHeight = PixeUtils.dp2px(x.app(), height)
                                    //宽高比
                                    val ratio = adWidth * 1.0f / adHeight
                                    //我们的空间实际有多大
                                    val realWidth =
                                        DeviceUtils.getScreenWidth(x.app()) - PixeUtils.dp2px(x.app(), 60f)


                                    // The ad only shrinks and never grows. For example, if dp2px
                                    // gives 1200x600 and realWidth is 900, the ratio is 2 and the
                                    // size becomes 900x450, with the height truncated by toInt.
                                    if (adWidth > realWidth) {
                                        //如果广告宽度大于屏幕宽度,那么我们将对广告进行等比例放缩
                                        adHeight = (realWidth / ratio).toInt()
                                        adWidth = realWidth
                                    }


                                }
                                val layoutParams =
                                    FrameLayout.LayoutParams(adWidth, adHeight)
                                layoutParams.gravity = Gravity.CENTER
                                // The ad is centred in the wrapper's fl_express_ad, and the
                                // wrapper is then added at full width after any existing children
                                // of the container.
                                adExpressView.addView(oldView, layoutParams)
                                // 将模板广告View添加到容器中
                                adContainerView.addView(
                                    contentView,
                                    ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                    )
                                )
                            }
                        }
                        //继续加载
                        loadFeedAds(activityRef?.get())
                    }

                })
                // render() leads to either onRenderSuccess or onRenderFail above.
                nativeAdInfo.realAd?.render()
            } else {
                // An empty cache fails at once, and no load is started from here.
                listener?.onAdFailed()
            }
        }
    }

}
