/*
 * Pairs a reward video ad with a status that can be reassigned.
 */
package cn.vellelor.edu.paint.bean

import cn.vellelor.edu.paint.data.VideoAdStatus
import com.bytedance.msdk.api.v2.ad.reward.GMRewardAd

data class VideoAdInfo(
    var adStatus: VideoAdStatus,
    val rewardAd: GMRewardAd
)
