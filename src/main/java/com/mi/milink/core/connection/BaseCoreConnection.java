/*
 * Base connection that keeps an integer lifecycle state in an atomic and reports each transition
 * to two optional listeners. Every notify method first stores the new state, then gives the change
 * listener the bare state code, then gives the state listener the typed event. The codes used are
 * 0 before any notify call, 1 connecting, 2 connected, 3 disconnecting, 4 disconnected and 5
 * connect failed. Because the state is stored before any listener runs, a callback that calls
 * getCurrentState already sees the new value.
 */
package com.mi.milink.core.connection;

import androidx.annotation.NonNull;

import com.mi.milink.core.exception.CoreException;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseCoreConnection implements ICoreConnection {

    /**
     * Starts at 0. Only setCurrentState writes it, and nothing checks that transitions happen in
     * order, so for example 2 can follow 5 directly.
     */
    private final AtomicInteger mCurrentState = new AtomicInteger(0);
    /**
     * getId reads through this field, so assigning new options changes the id reported afterwards.
     */
    public CoreConnectionOptions mConnectionOptions;

    public BaseCoreConnection(@NonNull CoreConnectionOptions connectionOptions) {
        this.mConnectionOptions = connectionOptions;
    }

    /**
     * Receives only the numeric state code, for every transition.
     */
    private OnConnectionChangedListener mOnConnectionChangedListener;

    public void notifyConnectFailed(boolean isActive, CoreException coreException) {
        // State first, then the listeners, so each callback observes the failed state; each
        // listener field is copied to a local so a concurrent reset to null cannot cause a null
        // call.
        setCurrentState(5);
        OnConnectionChangedListener onConnectionChangedListener = mOnConnectionChangedListener;
        if (onConnectionChangedListener != null)
            onConnectionChangedListener.onConnectionStateChanged(5);
        OnConnectionStateListener onConnectionStateListener = mOnConnectionStateListener;
        if (onConnectionStateListener != null)
            onConnectionStateListener.onConnectFailed(isActive, coreException);
    }

    /**
     * The active flag and the address are passed only to the state listener; the change listener
     * sees just code 2.
     */
    public void notifyConnected(boolean isActive, String ip) {
        setCurrentState(2);
        OnConnectionChangedListener onConnectionChangedListener = mOnConnectionChangedListener;
        if (onConnectionChangedListener != null)
            onConnectionChangedListener.onConnectionStateChanged(2);
        OnConnectionStateListener onConnectionStateListener = mOnConnectionStateListener;
        if (onConnectionStateListener != null)
            onConnectionStateListener.onConnected(isActive, ip);
    }

    @Override
    public void notifyConnecting(boolean isActive) {
        setCurrentState(1);
        OnConnectionChangedListener onConnectionChangedListener = mOnConnectionChangedListener;
        if (onConnectionChangedListener != null)
            onConnectionChangedListener.onConnectionStateChanged(1);
        OnConnectionStateListener onConnectionStateListener = mOnConnectionStateListener;
        if (onConnectionStateListener != null)
            onConnectionStateListener.onConnecting(isActive);
    }

    /**
     * Receives the typed events together with the active flag plus either the address or the
     * exception.
     */
    private OnConnectionStateListener mOnConnectionStateListener;

    public void notifyDisconnected(boolean isActive, @NonNull CoreException coreException) {
        setCurrentState(4);
        OnConnectionChangedListener onConnectionChangedListener = mOnConnectionChangedListener;
        if (onConnectionChangedListener != null)
            onConnectionChangedListener.onConnectionStateChanged(4);
        OnConnectionStateListener onConnectionStateListener = mOnConnectionStateListener;
        if (onConnectionStateListener != null)
            onConnectionStateListener.onDisconnected(isActive, coreException);
    }

    /**
     * Code 3 marks the start of teardown; notifyDisconnected later moves the state on to 4.
     */
    public void notifyDisconnecting(boolean isActive, @NonNull CoreException coreException) {
        setCurrentState(3);
        OnConnectionChangedListener onConnectionChangedListener = mOnConnectionChangedListener;
        if (onConnectionChangedListener != null)
            onConnectionChangedListener.onConnectionStateChanged(3);
        OnConnectionStateListener onConnectionStateListener = mOnConnectionStateListener;
        if (onConnectionStateListener != null)
            onConnectionStateListener.onDisconnecting(isActive, coreException);
    }

    public CoreConnectionOptions getConnectionOptions() {
        return mConnectionOptions;
    }

    @Override
    public int getCurrentState() {
        return mCurrentState.get();
    }

    public int getId() {
        return mConnectionOptions.getId();
    }

    public void setCurrentState(int state) {
        // getAndSet serves only as an atomic store; the previous value is discarded, and any int
        // is accepted.
        mCurrentState.getAndSet(state);
    }

    @Override
    public void setOnConnectionChangedListener(OnConnectionChangedListener listener) {
        mOnConnectionChangedListener = listener;
    }

    @Override
    public void setOnConnectionStateListener(OnConnectionStateListener listener) {
        mOnConnectionStateListener = listener;
    }

}
