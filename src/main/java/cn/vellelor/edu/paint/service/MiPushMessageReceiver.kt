/*
 * Handles Xiaomi push callbacks: any register command result stores its first argument as the push
 * token and posts EventBusMsg code 9, and a tapped notification reopens the app's launch activity.
 */
package cn.vellelor.edu.paint.service

import android.content.Context
import android.content.Intent
import android.util.Log
import cn.welrara.baselib.bean.EventBusMsg
import cn.welrara.baselib.service.SharedPreferenceService
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import org.greenrobot.eventbus.EventBus

class MiPushMessageReceiver : PushMessageReceiver() {

    override fun onCommandResult(context: Context?, message: MiPushCommandMessage?) {
        if (context == null || message == null) {
            return
        }

        val arguments = message.commandArguments

        // Only the first argument is read; a missing or empty list gives null, which is still
        // stored as the token.
        val cmdArg1 = if (arguments != null && arguments.size > 0) arguments[0] else null

        if (MiPushClient.COMMAND_REGISTER == message.command) {
            //register result
            SharedPreferenceService.setPushToken(cmdArg1)
            EventBus.getDefault().post(EventBusMsg(9))
            Log.d(TAG, "xiaomi register id is: " + cmdArg1)
        }
    }

    override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {
        //process notification message
        if (context == null) {
            return
        }
        // The launch intent can be null; NEW_TASK is required because a receiver context has no
        // activity task to start into.
        var intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    companion object {
        const val TAG = "MiPushMessageReceiver"
    }


}
