/*
 * The do-nothing RequestInterceptor: it returns the url unchanged and never changes headers,
 * params or body.
 */
package com.fyber.fairbid.http.interceptor;

import java.util.Map;

/**
 * Leaves every request as it is.
 */
public class NoOpRequestInterceptor implements RequestInterceptor {
    @Override
    public String interceptUrl(String method, String url, Map<String, String> headers,
                               Map<String, String> params, String body) {
        return url;
    }
}
