/*
 * A plain holder of a RequestFailure kind and its text, built by FetchResult, with a toString for
 * logs.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.ads.RequestFailure;

/**
 * Why a fetch failed; the message may be null.
 */
public class FetchFailure {

    public final RequestFailure errorType;
    public final String message;

    public FetchFailure(RequestFailure errorType, String message) {
        this.errorType = errorType;
        this.message = message;
    }

    @Override
    public String toString() {
        // A null message prints as 'null' inside the quotes.
        return "FetchFailure{errorType=" + errorType + ", message='" + message + "'}";
    }
}
