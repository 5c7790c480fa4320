/*
 * Turns an auction HTTP response into the outcome of a SettableFuture. A non-empty JSON body is
 * passed on with its headers as HttpRequestData. An error reply, a 204 reply or an empty body sets
 * an exception instead. process skips parsing for 204, so onSuccess receives null data in that
 * case.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.http.responses.JsonObjectResponseHandler;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuctionResponseHandler extends JsonObjectResponseHandler {

    public final SettableFuture<HttpRequestData> future;

    /**
     * Stays -1 until onSuccess records the code; onError does not update it.
     */
    public int statusCode = -1;

    public AuctionResponseHandler(SettableFuture<HttpRequestData> future) {
        this.future = future;
    }

    @Override
    public void onError(final int statusCode,
                        final Map headerFields,
                        final Object data,
                        final String message) {

        Logger.error("AuctionRequestResponseHandler - auction request Failed: \nStatus code: " + statusCode +
                "\nError message: " + message + "\nServer response:\n" + Utils.safeJsonPrettyPrint((JSONObject) data));
        // The error message becomes the exception's message; the no-fill and empty-body cases
        // below set exceptions with no message.
        future.setException(new Exception(message));
    }

    @Override
    public void onSuccess(final int statusCode,
                          final Map headerFields,
                          final Object data) {

        JSONObject jsonData = (JSONObject) data;
        this.statusCode = statusCode;
        if (statusCode == 204) {
            // A 204 reply means there is no fill
            Logger.debug("Auction replied with a 204 (no fill)");
            future.setException(new Exception());
        } else {
            // Check that it's not an empty response
            if (jsonData != null && jsonData.length() != 0) {
                future.set(new HttpRequestData(headerFields, jsonData));
            } else {
                future.setException(new Exception());
            }
        }
    }

    @Override
    public JSONObject process(int code, InputStream inputStream) throws JSONException, IOException {
        // No body is read for 204, so the parent parser never sees an empty stream.
        if (code == 204) {
            return null;
        }

        return super.process(code, inputStream);
    }
}
