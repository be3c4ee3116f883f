/*
 * Receives push tokens from the HMS SDK, stores each one through SharedPreferenceService and posts
 * EventBusMsg code 9 so subscribers learn a token changed.
 */
package cn.vellelor.edu.paint.service

import android.util.Log
import cn.welrara.baselib.bean.EventBusMsg
import cn.welrara.baselib.service.SharedPreferenceService
import com.huawei.hms.push.HmsMessageService
import org.greenrobot.eventbus.EventBus

class HuaweiMsgService : HmsMessageService() {


    /**
     * HMS SDK通过此接口返回token，保存后通知刷新推送token。
     * @param token token
     */
    override fun onNewToken(token: String?) {
        Log.d("HuaweiMsgService", "onNewToken: $token")
        SharedPreferenceService.setPushToken(token)
        // Code 9 is the same event MiPushMessageReceiver posts after a Xiaomi registration.
        EventBus.getDefault().post(EventBusMsg(9))
    }

    companion object
}
