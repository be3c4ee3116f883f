/*
 * Callback base for the events of a `LinkCall`. Every hook is empty, so subclasses override only
 * the events they care about. `factory` wraps one listener in a `Factory` that returns that same
 * instance for every client id and call. All calls built from that factory therefore report to one
 * shared object, which must cope with events from many calls.
 */
package com.mi.milink.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mi.milink.core.exception.CoreException;

/**
 * 请求观察者接口
 *
 */
public abstract class LinkEventListener {

    public void callStart(@NonNull LinkCall call) {}

    public void callFailed(@NonNull LinkCall call, @NonNull CoreException ioe) {}

    public void callEnd(@NonNull LinkCall call, @NonNull Response response) {}

    public void retryAndFlowUpEnd(@NonNull LinkCall call) {}

    public void retryAndFlowUpFailed(@NonNull LinkCall call) {}

    public void prepareRequestData(@NonNull LinkCall call, int timeout) {}

    public void connectStart(@NonNull LinkCall call) {}

    public void connectSuccess(@NonNull LinkCall call) {}

    public void requestDataStart(@NonNull LinkCall call) {}

    public void requestDataEnd(@NonNull LinkCall call) {}

    /**
     * The only hook that receives no call.
     */
    public void enterRequest() {}

    public void responseDataStart(@NonNull LinkCall call, int timeout) {}

    public void waitingResponseData(@NonNull LinkCall call, int timeout) {}

    public void waitingResponseEnd(@NonNull LinkCall call, int waitTimeoutState) {}

    /**
     * Receives the start and end timestamps, so an implementation can compute the response
     * duration from the difference.
     */
    public void responseDataEnd(@NonNull LinkCall call, long responseDataStartTime, long responseDataEndTime) {}

    public static Factory factory(@NonNull final LinkEventListener listener) {
        // 通过factory创建出来之后返回给所有的linkcall ,这样所有的事件处理都走的是这一个EventListener
        return new Factory() {
            @NonNull
            @Override
            public LinkEventListener create(int clientId, @NonNull LinkCall linkCall) {
                // `clientId` and `linkCall` are ignored; the same listener is always returned.
                return listener;
            }
        };
    }

    /**
     * Builds a listener for each call. Implementations may return null, as the annotation allows.
     */
    public interface Factory {
        /**
         * Creates an event listener for {@code call}.
         *
         * @param clientId id
         * @param call call
         * @return event listener
         */
        @Nullable
        LinkEventListener create(int clientId, @NonNull LinkCall call);
    }
}
