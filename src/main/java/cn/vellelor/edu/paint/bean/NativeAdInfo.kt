/*
 * Wraps a unified native ad with its changeable status and an optional realAd that stays null
 * until assigned.
 */
package cn.vellelor.edu.paint.bean

import cn.vellelor.edu.paint.data.NativeAdStatus
import com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeAd
import com.bytedance.msdk.api.v2.ad.nativeAd.GMUnifiedNativeAd

data class NativeAdInfo(
    var adStatus: NativeAdStatus,
    val nativeAd: GMUnifiedNativeAd,
    var realAd: GMNativeAd? = null
)
