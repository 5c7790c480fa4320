/*
 * Static helpers for building request URLs, flattening response headers into single strings, and
 * asking the platform whether cleartext HTTP is allowed.
 */
package com.fyber.fairbid.http;

import android.os.Build;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;

import com.fyber.fairbid.internal.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * URL and header helpers shared by the HTTP client and its callers.
 */
public final class FairBidHttpUtils {

    private FairBidHttpUtils() {
    }

    /**
     * Appends the params as a query to the url. A url without a scheme gets the given one; a url
     * that has its own scheme keeps it.
     */
    public static URL urlBuilder(String url, Map<String, String> params, String scheme) throws MalformedURLException {
        // A null url fails early with the same exception type the URL constructor throws.
        if (url == null) {
            throw new MalformedURLException("No url");
        }
        StringBuilder builder = new StringBuilder();
        if (!url.contains("://")) {
            builder.append(scheme).append("://");
        }
        builder.append(url);
        // Null or empty params leave the url as it is, apart from the added scheme.
        if (params != null && !params.isEmpty()) {
            // A url that already holds a '?' gets the params after '&' instead, so only one '?'
            // appears.
            builder.append(url.contains("?") ? '&' : '?').append(Utils.getMapAsUrlParams(params));
        }
        return new URL(builder.toString());
    }

    /**
     * Joins each header's values with ", ", e.g. {"A"=["1","2"]} gives {"A"="1, 2"}. Names are
     * matched case-insensitively; the status line (null name) is left out.
     */
    public static Map<String, String> concatenateListIntoString(Map<String, List<String>> headers) {
        // CASE_INSENSITIVE_ORDER lets a lookup of "content-type" find "Content-Type"; if two names
        // differ only in case, the later entry overwrites the earlier one.
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                // Skipping the null key is required, because CASE_INSENSITIVE_ORDER throws
                // NullPointerException when it compares null.
                if (entry.getKey() == null) {
                    continue;
                }
                List<String> values = entry.getValue();
                // A null value list is kept as a null value rather than dropped.
                result.put(entry.getKey(), values == null ? null : TextUtils.join(", ", values));
            }
        }
        return result;
    }

    /**
     * Before API 23 there is no network security policy, so cleartext traffic is permitted.
     */
    public static boolean isCleartextPermitted() {
        if (Build.VERSION.SDK_INT >= 23) {
            return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
        }
        return true;
    }
}
