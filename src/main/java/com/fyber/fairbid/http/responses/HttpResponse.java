/*
 * Immutable once built: the private constructor copies a Builder's fields, and each Builder setter
 * returns the builder so calls can be chained. Headers default to an empty map, responseCode
 * defaults to 0, and errorMessage and content default to null.
 */
package com.fyber.fairbid.http.responses;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The status code, headers, processed body and error message of one request.
 */
public class HttpResponse<V> {

    private final int responseCode;
    private final String errorMessage;
    private final Map<String, List<String>> headers;
    private final V content;

    /**
     * The headers map is stored by reference, not copied.
     */
    private HttpResponse(Builder<V> builder) {
        this.responseCode = builder.responseCode;
        this.errorMessage = builder.errorMessage;
        this.headers = builder.headers;
        this.content = builder.content;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public V getContent() {
        return content;
    }

    public static class Builder<V> {
        /**
         * Zero unless setResponseCode is called.
         */
        private int responseCode;
        private String errorMessage;
        /**
         * Empty by default, so getHeaders is non-null unless setHeaders(null) is called.
         */
        private Map<String, List<String>> headers = Collections.emptyMap();
        private V content;

        public Builder<V> setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public Builder<V> setHeaders(Map<String, List<String>> headers) {
            this.headers = headers;
            return this;
        }

        public Builder<V> setContent(V content) {
            this.content = content;
            return this;
        }

        /**
         * Stored as errorMessage and returned by getErrorMessage.
         */
        public Builder<V> setErrorString(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public HttpResponse<V> build() {
            return new HttpResponse<>(this);
        }
    }
}
