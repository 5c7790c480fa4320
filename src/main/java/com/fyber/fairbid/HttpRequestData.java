/*
 * Pairs a JSON request body with headers whose value lists are collapsed into one string per name
 * by FairBidHttpUtils.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.http.FairBidHttpUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HttpRequestData {

    public final JSONObject body;

    public final Map<String, String> headers;

    public HttpRequestData(Map<String, List<String>> requestHeaders, JSONObject body) {
        this.headers = FairBidHttpUtils.concatenateListIntoString(requestHeaders);
        this.body = body;
    }
}
