/*
 * Base for short-connection heartbeat strategies: it stores an id and a keep-alive value and
 * reports a heartbeat timeout to a listener that is attached after construction.
 */
package com.mi.milink.core.heartbeat;

import com.mi.milink.core.exception.ConnectionClosedByShortException;

public abstract class BaseShortHeartbeatStrategy implements IShortHeartbeatStrategy {

    private OnHeartbeatDeadListener mHeartbeatDeadListener;

    public int id;
    public int shortKeepAlive;

    public BaseShortHeartbeatStrategy(int id, int shortKeepAlive) {
        this.id = id;
        this.shortKeepAlive = shortKeepAlive;
    }

    public void notifyHeartbeatDead() {
        // The listener is optional, so a timeout reported before setHeartbeatDeadListener is
        // called is dropped.
        if (mHeartbeatDeadListener != null) {
            mHeartbeatDeadListener.onHeartbeatDead(new ConnectionClosedByShortException(-1014, "short connection heartbeat timeout."));
        }
    }

    public int getId() {
        return id;
    }

    public void setHeartbeatDeadListener(OnHeartbeatDeadListener listener) {
        mHeartbeatDeadListener = listener;
    }
}
