/*
 * One getter; the default provider reads the http.agent property.
 */
package com.fyber.fairbid.http.requests;

/**
 * Gives the User-Agent header value; null or empty leaves the default.
 */
public interface UserAgentProvider {
    String get();
}
