/*
 * Base class for call dispatchers that relays per-call events (send, write success, read result,
 * response result) to one optional listener. It also holds the connection options, the id and a
 * send/receive counter shared with subclasses. Each notify method copies the listener field into a
 * local before checking it, so a concurrent switch to null cannot slip in between the check and
 * the call. None of the shown methods use their connection argument.
 */
package com.mi.milink.core.connection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mi.milink.core.connection.io.ICoreIOController;
import com.mi.milink.core.exception.CoreException;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseCoreCallDispatcher implements ICoreCallDispatcher, ICoreIOController, ICoreReaderDispatcher, ICoreWriterDispatcher {

    private final CoreConnectionOptions connectionOptions;
    /**
     * Captured once from the options, so getId() returns the value the options had at
     * construction.
     */
    private final int id;

    /**
     * Handed out through getSendAndReceiverCounter; this class never reads or changes it itself.
     */
    private final AtomicInteger mSendAndReceiverCounter = new AtomicInteger(0);
    /**
     * A single listener for the whole dispatcher; setting a new one replaces the old, and null
     * silences every notification.
     */
    private OnCallEventListener callEventListener;

    @SuppressWarnings("WeakerAccess")
    public BaseCoreCallDispatcher(@NonNull CoreConnectionOptions connectionOptions) {
        this.connectionOptions = connectionOptions;
        id = connectionOptions.getId();
    }

    public void notifyCallSend(@Nullable ICoreConnection connection, RealLinkCall linkCall) {
        // Unlike the other notify methods, this one also drops the event when the call is null.
        OnCallEventListener onCallEventListener = callEventListener;
        if (onCallEventListener != null &&
                linkCall != null)
            onCallEventListener.onCallSend(linkCall);
    }

    /**
     * Reports a read failure keyed by the sequence id, which may be null.
     */
    public void notifyReadCallFail(@Nullable ICoreConnection connection, @Nullable String seqId,
                                   @NonNull CoreException nonNullEx) {
        OnCallEventListener onCallEventListener = callEventListener;
        if (onCallEventListener != null)
            onCallEventListener.onReadCallFail(seqId, nonNullEx);
    }

    public void notifyReadCallSuccess(@Nullable ICoreConnection connection, @Nullable String seqId,
                                      byte[] headerBytes, byte[] dataBytes) {
        OnCallEventListener onCallEventListener = callEventListener;
        if (onCallEventListener != null)
            onCallEventListener.onReadCallSuccess(seqId, headerBytes, dataBytes);
    }

    /**
     * Response outcomes are reported separately from read outcomes, through their own listener
     * methods.
     */
    public void notifyResponseFail(@Nullable ICoreConnection connection, @Nullable String seqId,
                                   @NonNull CoreException nonNullEx) {
        OnCallEventListener onCallEventListener = callEventListener;
        if (onCallEventListener != null)
            onCallEventListener.onResponseFail(seqId, nonNullEx);
    }

    public void notifyResponseSuccess(@Nullable ICoreConnection connection, @Nullable String seqId,
                                      byte[] headerBytes, byte[] dataBytes) {
        OnCallEventListener onCallEventListener = callEventListener;
        if (onCallEventListener != null)
            onCallEventListener.onResponseSuccess(seqId, headerBytes, dataBytes);
    }

    public void notifyWriteCallSuccess(@Nullable ICoreConnection connection,
                                       @NonNull RealLinkCall linkCall) {
        OnCallEventListener onCallEventListener = callEventListener;
        if (onCallEventListener != null)
            onCallEventListener.onWriteCallSuccess(linkCall);
    }

    @NonNull
    public CoreConnectionOptions getConnectionOptions() {
        return connectionOptions;
    }

    public int getId() {
        return id;
    }

    @NonNull
    public AtomicInteger getSendAndReceiverCounter() {
        return mSendAndReceiverCounter;
    }

    @Override
    public void setOnCallEventListener(@Nullable ICoreConnection connection,
                                       @Nullable OnCallEventListener callEventListener) {
        // The connection argument is ignored, so the last listener set applies to events from any
        // connection.
        this.callEventListener = callEventListener;
    }

}
