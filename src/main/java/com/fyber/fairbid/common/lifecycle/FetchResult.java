/*
 * Wraps an optional FetchFailure, where null means success; SUCCESS and the no-argument
 * constructor both hold null. ADAPTER_NOT_STARTED and NO_FILL are shared failure results that
 * callers can reuse instead of building new ones.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.ads.RequestFailure;

/**
 * The success, or the failure, of one fetch.
 */
public class FetchResult {

    public static final FetchResult SUCCESS = new FetchResult();
    public static final FetchResult ADAPTER_NOT_STARTED =
            new FetchResult(RequestFailure.ADAPTER_NOT_STARTED, "Adapter not started");
    public static final FetchResult NO_FILL = new FetchResult(RequestFailure.NO_FILL, "No fill");

    private final FetchFailure fetchFailure;

    public FetchResult() {
        this.fetchFailure = null;
    }

    /**
     * Passing null here also gives a success.
     */
    public FetchResult(FetchFailure fetchFailure) {
        this.fetchFailure = fetchFailure;
    }

    public FetchResult(RequestFailure requestFailure, String message) {
        this(new FetchFailure(requestFailure, message));
    }

    public boolean isSuccess() {
        return fetchFailure == null;
    }

    /**
     * Null for a successful result.
     */
    public FetchFailure getFetchFailure() {
        return fetchFailure;
    }
}
