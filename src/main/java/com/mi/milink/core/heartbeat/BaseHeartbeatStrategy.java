/*
 * Common base for long-connection heartbeat strategies. It holds the client being probed, an
 * optional protocol that builds heartbeat packets and judges replies, and the listener that
 * subclasses reach through notifyHeartbeatDead once they decide the link is dead.
 */
package com.mi.milink.core.heartbeat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mi.milink.core.CoreLinkClient;
import com.mi.milink.core.IHeartbeatProtocol;
import com.mi.milink.core.exception.CoreException;

public abstract class BaseHeartbeatStrategy implements IHeartbeatStrategy {

    public final CoreLinkClient mCoreLinkClient;
    public final IHeartbeatProtocol mHeartBeatProtocol;
    private final OnHeartbeatDeadListener mHeartbeatDeadListener;

    public BaseHeartbeatStrategy(@NonNull CoreLinkClient coreLinkClient, @Nullable IHeartbeatProtocol heartBeatProtocol, @NonNull OnHeartbeatDeadListener listener) {
        this.mCoreLinkClient = coreLinkClient;
        this.mHeartBeatProtocol = heartBeatProtocol;
        this.mHeartbeatDeadListener = listener;
    }

    /**
     * Both checks are read again on every call, so a disconnect stops heartbeats the next time
     * this is asked.
     */
    public boolean canHeartbeat() {
        return mCoreLinkClient.isLongConnection() && mCoreLinkClient.isConnected();
    }

    public int getId() {
        return mCoreLinkClient.getId();
    }

    public void notifyHeartbeatDead(@NonNull CoreException e) {
        mHeartbeatDeadListener.onHeartbeatDead(e);
    }
}
