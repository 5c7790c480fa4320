/*
 * A single hook that receives everything about a request: method, url, header and param maps, and
 * body. The string it returns replaces the url.
 */
package com.fyber.fairbid.http.interceptor;

import java.util.Map;

/**
 * Sees every request before its URL is built. It returns the URL to use and may change the
 * headers and params it is given.
 */
public interface RequestInterceptor {
    String interceptUrl(String method, String url, Map<String, String> headers,
                        Map<String, String> params, String body);
}
