/*
 * Turns a response body stream into a JSONObject by reading it to text with
 * AdapterInitializer.convertToString and then parsing it with org.json.
 */
package com.fyber.fairbid.http.responses;

import com.fyber.fairbid.AdapterInitializer;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the response body into a JSONObject. An empty body gives null.
 */
public abstract class JsonObjectResponseHandler implements ResponseHandler<Object> {

    @Override
    public JSONObject process(int code, InputStream inputStream) throws JSONException, IOException {
        // A null stream gives null without reading anything.
        if (inputStream == null) {
            return null;
        }
        String content = AdapterInitializer.convertToString(inputStream);
        if (content.isEmpty()) {
            return null;
        }
        // Text that is not a JSON object, such as a top-level array, throws JSONException to the
        // caller.
        return new JSONObject(content);
    }
}
