/*
 * Pairs a content string with the value for its content type.
 */
package com.fyber.fairbid.http.requests;

/**
 * The body of a request. An empty content makes the request a GET, any other content a POST.
 */
public interface PostBodyProvider {
    String getContent();

    String getContentType();
}
