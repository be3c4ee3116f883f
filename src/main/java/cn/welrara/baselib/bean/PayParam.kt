/*
 * Holds payment parameters as mutable string and int fields, all defaulting to empty or zero, with
 * a toString listing every field.
 */
package cn.welrara.baselib.bean

class PayParam {
    /**
     * 自定义ID
     */
    var customId: String = ""
    var accountId: String = ""

    var vipTimeType: Int = 0

    var xiaomiOrderId: String = ""

    var xiaomiUid: String = ""

    override fun toString(): String {
        return "PayParam(customId='$customId', accountId='$accountId', vipTimeType=$vipTimeType, xiaomiOrderId='$xiaomiOrderId', xiaomiUid='$xiaomiUid')"
    }
}
