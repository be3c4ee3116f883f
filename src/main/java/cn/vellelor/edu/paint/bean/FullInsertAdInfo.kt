/*
 * Pairs a full-screen interstitial ad with a status that can be reassigned in place.
 */
package cn.vellelor.edu.paint.bean

import cn.vellelor.edu.paint.data.FullInsertAdStatus
import com.bytedance.msdk.api.v2.ad.interstitialFull.GMInterstitialFullAd

data class FullInsertAdInfo(
    var adStatus: FullInsertAdStatus,
    val insertFullAd: GMInterstitialFullAd
)
