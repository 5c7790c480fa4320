/*
 * Wraps a JSONObject and serialises it on every getContent call, so later changes to the object
 * are sent.
 */
package com.fyber.fairbid.http.requests;

import org.json.JSONObject;

/**
 * Posts the JSON object as its text.
 */
public class JsonPostBodyProvider implements PostBodyProvider {

    private final JSONObject json;

    public JsonPostBodyProvider(JSONObject json) {
        this.json = json;
    }

    @Override
    public String getContent() {
        // JSON text is never empty, even for an empty object ("{}"), so this provider always makes
        // the request a POST.
        return json.toString();
    }

    @Override
    public String getContentType() {
        return "application/json; charset=UTF-8";
    }
}
