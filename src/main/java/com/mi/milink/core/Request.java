/*
 * Immutable description of one request for the connection layer: the payload, whether a response
 * is expected, an optional timeout and the converter for the payload. Instances come only from
 * `Builder.build`, because the constructor is private. `newBuilder` copies all four fields into a
 * fresh builder, so a changed copy can be built while the original stays the same.
 */
package com.mi.milink.core;

import androidx.annotation.NonNull;

import com.mi.milink.core.connection.IRequestData;
import com.mi.milink.core.connection.IRequestDataConverter;

/**
 * 请求的模型，该类是连接层使用该请求，表示此次请求的一些属性
 *
 */
public class Request {

    private final IRequestData requestData;
    private final boolean needResponse;
    /**
     * Boxed so that "no timeout set" is represented by null, which is the builder's default.
     */
    private final Integer timeout;
    private final IRequestDataConverter requestDataConverter;

    private Request(IRequestData requestData, boolean needResponse, Integer timeout, IRequestDataConverter converter) {
        super();
        this.requestData = requestData;
        this.needResponse = needResponse;
        this.timeout = timeout;
        this.requestDataConverter = converter;
    }

    /**
     * Copies every field, including the converter that `toString` leaves out. Settings made on the
     * returned builder affect only the new `Request`.
     */
    public Builder newBuilder() {
        return new Builder()
                .setRequestData(this.requestData)
                .setNeedResponse(this.needResponse)
                .setTimeout(this.timeout)
                .setRequestDataConverter(this.requestDataConverter);
    }

    public IRequestData getRequestData() {
        return this.requestData;
    }

    public IRequestDataConverter getRequestDataConverter() {
        return this.requestDataConverter;
    }

    public Integer getTimeout() {
        return this.timeout;
    }

    public boolean isNeedResponse() {
        return this.needResponse;
    }

    @NonNull
    @Override
    public String toString() {
        // The converter is not included in this text.
        return "Request{"
                + "requestData=" + this.requestData
                + ", needResponse=" + this.needResponse
                + ", timeout=" + this.timeout
                + '}';
    }

    public static class Builder {

        private IRequestData requestData;
        /**
         * Requests expect a response unless the caller turns this off.
         */
        private boolean needResponse = true;
        private Integer timeout = null;
        private IRequestDataConverter requestDataConverter;

        /**
         * Performs no validation: missing request data or converter stays null in the built
         * `Request`.
         */
        public Request build() {
            return new Request(requestData, needResponse, timeout, requestDataConverter);
        }

        public Builder setNeedResponse(boolean pNeedResponse) {
            this.needResponse = pNeedResponse;
            return this;
        }

        public Builder setRequestData(IRequestData requestData) {
            this.requestData = requestData;
            return this;
        }

        public Builder setRequestDataConverter(IRequestDataConverter pRequestDataConverter) {
            this.requestDataConverter = pRequestDataConverter;
            return this;
        }

        public Builder setTimeout(Integer pTimeout) {
            this.timeout = pTimeout;
            return this;
        }

    }
}
