/*
 * Wraps the default EventBus with register and unregister calls that tolerate null and repeated
 * calls. Each checks isRegistered first, so a second call for the same subscriber does nothing.
 * Any exception is logged instead of thrown, so callers can use these from lifecycle callbacks
 * without guarding them.
 */
package cn.welrara.baselib.utils;

import android.util.Log;

import org.greenrobot.eventbus.EventBus;

/**
 * EventBus 注册管理器
 */
public class EventBusManager {

    /**
     * 注册 EventBus
     * @param subscriber 订阅者对象
     */
    public static void register2(Object subscriber) {
        if (subscriber == null) return;

        try {
            // Checking first avoids the exception EventBus throws when the same subscriber is
            // registered twice. A subscriber without @Subscribe methods still fails in register,
            // and the catch below only logs that.
            if (!EventBus.getDefault().isRegistered(subscriber)) {
                EventBus.getDefault().register(subscriber);
                Log.d("EventBusManager", "EventBus registered: " + subscriber.getClass().getSimpleName());
            }
        } catch (Exception e) {
            Log.e("EventBusManager", "Failed to register EventBus", e);
        }
    }

    /**
     * 注销 EventBus
     * @param subscriber 订阅者对象
     */
    public static void unregister2(Object subscriber) {
        if (subscriber == null) return;

        try {
            if (EventBus.getDefault().isRegistered(subscriber)) {
                EventBus.getDefault().unregister(subscriber);
                Log.d("EventBusManager", "EventBus unregistered: " + subscriber.getClass().getSimpleName());
            }
        } catch (Exception e) {
            Log.e("EventBusManager", "Failed to unregister EventBus", e);
        }
    }
}
