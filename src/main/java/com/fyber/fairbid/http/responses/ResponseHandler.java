/*
 * Interface for handling an HTTP response. process reads the status code and body stream into a
 * value of type V, and onSuccess or onError then receive that value with the response headers,
 * plus a message in the error case.
 */
package com.fyber.fairbid.http.responses;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Reads a response body and receives the outcome of the request. The body is null when nothing
 * was read.
 */
public interface ResponseHandler<V> {
    V process(int code, InputStream inputStream) throws IOException, JSONException;

    void onSuccess(int code, Map<String, List<String>> headers, V body);

    void onError(int code, Map<String, List<String>> headers, V body, String message);
}
