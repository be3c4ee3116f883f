/*
 * Passes each interceptor a chain whose proceed calls the interceptor at the current index with a
 * copy positioned at the next index, so each stage runs the rest by calling proceed. Copies share
 * the call, listener and interceptor list, and take the client and timeout current when proceed
 * runs. A null response from any interceptor becomes a CoreException.
 */
package com.mi.milink.core.connection;

import androidx.annotation.NonNull;

import com.mi.milink.core.ICoreLinkClient;
import com.mi.milink.core.Interceptor;
import com.mi.milink.core.LinkCall;
import com.mi.milink.core.LinkEventListener;
import com.mi.milink.core.Request;
import com.mi.milink.core.Response;
import com.mi.milink.core.exception.CoreException;

import java.io.IOException;
import java.util.List;

/**
 * 真实的拦截接口实现类
 */

public class RealRequestInterceptorChain implements Interceptor.Chain {

    public final RealLinkCall call;

    private final Request request;

    private volatile ICoreLinkClient mCoreLinkClient;

    private final List<Interceptor> interceptors;

    private final int index;

    @NonNull
    private final LinkEventListener eventListener;

    private volatile int timeout;

    public RealRequestInterceptorChain(@NonNull RealLinkCall call, @NonNull Request request, @NonNull ICoreLinkClient mCoreLinkClient, @NonNull LinkEventListener linkEventListener,
            @NonNull List<Interceptor> interceptors, int index, int timeOut) {
        this.call = call;
        this.request = request;
        this.mCoreLinkClient = mCoreLinkClient;
        this.interceptors = interceptors;
        this.index = index;
        this.timeout = timeOut;
        this.eventListener = linkEventListener;
    }

    @NonNull
    @Override
    public ICoreLinkClient client() {
        return mCoreLinkClient;
    }

    /**
     * Only copies made later by proceed on this instance see the new client.
     */
    public void updateClient(@NonNull ICoreLinkClient client) {
        synchronized (this) {
            mCoreLinkClient = client;
        }
    }

    @NonNull
    @Override
    public LinkEventListener eventListener() {
        return eventListener;
    }

    @NonNull
    @Override
    public Request request() {
        return request;
    }

    @NonNull
    @Override
    public Response proceed(@NonNull Request request) throws IOException {
        // Reaching the end means the last interceptor called proceed instead of returning a
        // response.
        if (index >= interceptors.size()) {
            throw new AssertionError();
        }
        // Example: with five interceptors, proceed at index 0 calls interceptor 0 with a copy at
        // index 1; interceptor 4 must return without proceeding, since its copy sits at index 5.
        RealRequestInterceptorChain next = copy(index + 1, request);
        Interceptor interceptor = interceptors.get(index);
        Response response = interceptor.intercept(next);
        if (response == null) {
            throw new CoreException(-1009, "interceptor:" + interceptor + " returned is null.");
        }
        return response;
    }

    @NonNull
    private RealRequestInterceptorChain copy(int index, Request request) {
        return new RealRequestInterceptorChain(call, request, mCoreLinkClient, eventListener, interceptors, index, timeout);
    }

    @NonNull
    @Override
    public LinkCall call() {
        return call;
    }

    @Override
    public int timeout() {
        return timeout;
    }

    @Override
    public void updateTimeout(int timeOut) {
        // Example: with timeout 15000, updateTimeout(5000) sets 5000, a later 8000 is ignored, and
        // -1 sets 0.
        if (timeOut >= this.timeout) { // 只能够设置小的超时时间
            return;
        }
        synchronized (this) {
            this.timeout = Math.max(timeOut, 0);
        }
    }

}
