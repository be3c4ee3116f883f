/*
 * Exposes remotely set switches and limits, each read again on every access from the params JSON
 * object. Every getter looks up its own key and expects an object under it. It reads that object's
 * "value" member as a Boolean or Int, and it falls back to a fixed default when params, the key or
 * "value" is absent. Nothing is cached, so a new params object takes effect on the next read.
 */
package cn.vellelor.edu.paint.service

import com.google.gson.JsonElement
import com.google.gson.JsonObject

object OnlineParamManager {
    /**
     * Null until it is assigned, and while it is null every property returns its default. Each key
     * is expected to hold an object such as {"isShowInsertAd":{"value":false}}.
     */
    var params: JsonObject? = null

    /**
     * 是否显示自带插屏广告
     */
    val isShowInsertAd: Boolean
        get() {
            // The default is to show. With the example shape above this returns false, and with
            // the key missing it returns true.
            var isShow = true
            if (params != null) {
                val showInsertAdEle: JsonElement? = params!!.get("isShowInsertAd")
                if (showInsertAdEle != null) {
                    // Gson's asJsonObject throws IllegalStateException when the key holds a bare
                    // primitive such as true instead of an object, and this getter does not catch
                    // it.
                    val showInsertAdJon = showInsertAdEle.asJsonObject
                    if (showInsertAdJon != null) {
                        val showInsertAd: JsonElement? = showInsertAdJon.get("value")
                        if (showInsertAd != null) {
                            // Gson's asBoolean parses a JSON string with Boolean.parseBoolean, so
                            // "true" in any letter case gives true and every other string gives
                            // false.
                            isShow = showInsertAd.asBoolean
                        }
                    }
                }
            }
            return isShow
        }

    /**
     * 是否是使用web页面反馈
     */
    val isUseWebFeedback: Boolean
        get() {
            // Unlike the ad switches, this one defaults to false, so the web feedback page is used
            // only when params sets the value to true.
            var isUse = false
            if (params != null) {
                val isUseFeedbackEle: JsonElement? = params!!.get("isUseWebFeedback")
                if (isUseFeedbackEle != null) {
                    val isUseFeedbackJon = isUseFeedbackEle.asJsonObject
                    if (isUseFeedbackJon != null) {
                        val useFeedback: JsonElement? = isUseFeedbackJon.get("value")
                        if (useFeedback != null) {
                            isUse = useFeedback.asBoolean
                        }
                    }
                }
            }
            return isUse
        }

    /**
     * 是否显示填色广告
     */
    val isShowFillColorAd: Boolean
        get() {
            // Same lookup as isShowInsertAd under the key isShowFillColorAd, and it defaults to
            // true.
            var isShow = true
            if (params != null) {
                val showAdEle: JsonElement? = params!!.get("isShowFillColorAd")
                if (showAdEle != null) {
                    val showAdJon = showAdEle.asJsonObject
                    if (showAdJon != null) {
                        val showAd: JsonElement? = showAdJon.get("value")
                        if (showAd != null) {
                            isShow = showAd.asBoolean
                        }
                    }
                }
            }
            return isShow
        }

    /**
     * 启动app次数达到某次数时弹出主页插屏广告
     */
    val appStartCountForMainInsertAd: Int
        get() {
            // Defaults to 3 launches, so {"appStartCountForMainInsertAd":{"value":5}} yields 5.
            // Gson's asInt also accepts a numeric string such as "5", and a non-numeric string
            // throws NumberFormatException.
            var mCount = 3
            if (params != null) {
                val showAdEle: JsonElement? = params!!.get("appStartCountForMainInsertAd")
                if (showAdEle != null) {
                    val showAdJon = showAdEle.asJsonObject
                    if (showAdJon != null) {
                        val showAd: JsonElement? = showAdJon.get("value")
                        if (showAd != null) {
                            // The value is returned as given: zero or a negative number passes
                            // through without any range check, and the same holds for every Int
                            // getter below.
                            mCount = showAd.asInt
                        }
                    }
                }
            }
            return mCount
        }

    /**
     * 是否显示编辑作品的广告
     */
    val isShowEditWorkAd: Boolean
        get() {
            // Key isShowEditWorkAd, default true; a missing "value" member inside the object also
            // leaves the default.
            var isShow = true
            if (params != null) {
                val showAdEle: JsonElement? = params!!.get("isShowEditWorkAd")
                if (showAdEle != null) {
                    val showAdJon = showAdEle.asJsonObject
                    if (showAdJon != null) {
                        val showAd: JsonElement? = showAdJon.get("value")
                        if (showAd != null) {
                            isShow = showAd.asBoolean
                        }
                    }
                }
            }
            return isShow
        }

    /**
     * 是否显示添加形状广告
     */
    val isShowShapeAd: Boolean
        get() {
            // Key isShowShapeAd, default true, read the same way as the other Boolean switches.
            var isShow = true
            if (params != null) {
                val showAdEle: JsonElement? = params!!.get("isShowShapeAd")
                if (showAdEle != null) {
                    val showAdJon = showAdEle.asJsonObject
                    if (showAdJon != null) {
                        val showAd: JsonElement? = showAdJon.get("value")
                        if (showAd != null) {
                            isShow = showAd.asBoolean
                        }
                    }
                }
            }
            return isShow
        }

    /**
     * 是否显示添加文字广告
     */
    val isShowInputTextAd: Boolean
        get() {
            // Key isShowInputTextAd, default true.
            var isShow = true
            if (params != null) {
                val showAdEle: JsonElement? = params!!.get("isShowInputTextAd")
                if (showAdEle != null) {
                    val showAdJon = showAdEle.asJsonObject
                    if (showAdJon != null) {
                        val showAd: JsonElement? = showAdJon.get("value")
                        if (showAd != null) {
                            isShow = showAd.asBoolean
                        }
                    }
                }
            }
            return isShow
        }

    /**
     * 是否显示退出app广告
     */
    val isShowExitAppAd: Boolean
        get() {
            // Key isShowExitAppAd, default true; a value of false turns the switch off.
            var isShow = true
            if (params != null) {
                val showAdEle: JsonElement? = params!!.get("isShowExitAppAd")
                if (showAdEle != null) {
                    val showAdJon = showAdEle.asJsonObject
                    if (showAdJon != null) {
                        val showAd: JsonElement? = showAdJon.get("value")
                        if (showAd != null) {
                            isShow = showAd.asBoolean
                        }
                    }
                }
            }
            return isShow
        }

    /**
     * 是否显示渐变广告
     */
    val isShowGradientBgAd: Boolean
        get() {
            // Key isShowGradientBgAd, default true.
            var isShow = true
            if (params != null) {
                val showAdEle: JsonElement? = params!!.get("isShowGradientBgAd")
                if (showAdEle != null) {
                    val showAdJon = showAdEle.asJsonObject
                    if (showAdJon != null) {
                        val showAd: JsonElement? = showAdJon.get("value")
                        if (showAd != null) {
                            isShow = showAd.asBoolean
                        }
                    }
                }
            }
            return isShow
        }

    /**
     * 是否显示解锁图层广告
     */
    val isShowUnlockLayerAd: Boolean
        get() {
            // Key isShowUnlockLayerAd, default true.
            var isShow = true
            if (params != null) {
                val showAdEle: JsonElement? = params!!.get("isShowUnlockLayerAd")
                if (showAdEle != null) {
                    val showAdJon = showAdEle.asJsonObject
                    if (showAdJon != null) {
                        val showAd: JsonElement? = showAdJon.get("value")
                        if (showAd != null) {
                            isShow = showAd.asBoolean
                        }
                    }
                }
            }
            return isShow
        }

    /**
     * 最大尝试加载广告的次数
     */
    val maxTryLoadAdCount: Int
        get() {
            // Defaults to 5, the same number FullInsertAdManager writes as a literal for its retry
            // cap; that manager does not read this property.
            var mCount = 5
            if (params != null) {
                val countEle: JsonElement? = params!!.get("maxTryLoadAdCount")
                if (countEle != null) {
                    val countJon = countEle.asJsonObject
                    if (countJon != null) {
                        val count: JsonElement? = countJon.get("value")
                        if (count != null) {
                            mCount = count.asInt
                        }
                    }
                }
            }
            return mCount
        }

    /**
     * 观看激励视频看满多少个广告才奖励特权时长
     */
    val maxLookVideoCount: Int
        get() {
            // Defaults to 3 videos, so with {"maxLookVideoCount":{"value":2}} two watched videos
            // meet the count.
            var mCount = 3
            if (params != null) {
                val countEle: JsonElement? = params!!.get("maxLookVideoCount")
                if (countEle != null) {
                    val countJon = countEle.asJsonObject
                    if (countJon != null) {
                        val count: JsonElement? = countJon.get("value")
                        if (count != null) {
                            mCount = count.asInt
                        }
                    }
                }
            }
            return mCount
        }

    /**
     * 最大填色次数
     */
    val maxFillColorUseCount: Int
        get() {
            // Defaults to one use. The count limits, this one and the two below, all share that
            // default.
            var mCount = 1
            if (params != null) {
                val countEle: JsonElement? = params!!.get("maxFillColorUseCount")
                if (countEle != null) {
                    val countJon = countEle.asJsonObject
                    if (countJon != null) {
                        val count: JsonElement? = countJon.get("value")
                        if (count != null) {
                            mCount = count.asInt
                        }
                    }
                }
            }
            return mCount
        }

    /**
     * 最大输入文字次数
     */
    val maxTextInputUseCount: Int
        get() {
            // Key maxTextInputUseCount, default 1.
            var mCount = 1
            if (params != null) {
                val countEle: JsonElement? = params!!.get("maxTextInputUseCount")
                if (countEle != null) {
                    val countJon = countEle.asJsonObject
                    if (countJon != null) {
                        val count: JsonElement? = countJon.get("value")
                        if (count != null) {
                            mCount = count.asInt
                        }
                    }
                }
            }
            return mCount
        }

    /**
     * 最大渐变背景使用次数
     */
    val maxGradientBgUseCount: Int
        get() {
            // Key maxGradientBgUseCount, default 1.
            var mCount = 1
            if (params != null) {
                val countEle: JsonElement? = params!!.get("maxGradientBgUseCount")
                if (countEle != null) {
                    val countJon = countEle.asJsonObject
                    if (countJon != null) {
                        val count: JsonElement? = countJon.get("value")
                        if (count != null) {
                            mCount = count.asInt
                        }
                    }
                }
            }
            return mCount
        }

    /**
     * 最大VIP试用次数
     */
    val maxVipTryCount: Int
        get() {
            // Defaults to two tries, unlike the single-use limits above;
            // {"maxVipTryCount":{"value":0}} returns 0 unchanged.
            var mCount = 2
            if (params != null) {
                val countEle: JsonElement? = params!!.get("maxVipTryCount")
                if (countEle != null) {
                    val countJon = countEle.asJsonObject
                    if (countJon != null) {
                        val count: JsonElement? = countJon.get("value")
                        if (count != null) {
                            mCount = count.asInt
                        }
                    }
                }
            }
            return mCount
        }
}
