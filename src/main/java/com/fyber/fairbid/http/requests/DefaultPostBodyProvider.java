/*
 * Supplies empty content, which PostBodyProvider treats as a GET; the plain-text type is still
 * returned.
 */
package com.fyber.fairbid.http.requests;

/**
 * No body, so the request is a GET.
 */
public class DefaultPostBodyProvider implements PostBodyProvider {
    @Override
    public String getContent() {
        return "";
    }

    @Override
    public String getContentType() {
        return "text/plain; charset=UTF-8";
    }
}
