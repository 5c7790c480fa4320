/*
 * Assembles outgoing HTTP requests: a caller gets an HttpConnectionBuilder, sets params, headers,
 * body provider, handler and user agent on it, then build() resolves everything into an immutable
 * HttpConnection. During build() the request parameters are copied, optionally signed, and passed
 * with the URL, headers and body through the process-wide RequestInterceptor, which can rewrite
 * the URL. The method is derived from the body (empty means GET), the final URL is assembled with
 * the configured scheme, and gzip, cookie and test-environment headers are added. A URL that
 * cannot be built yields a connection with a null URL rather than an exception.
 */
package com.fyber.fairbid.http.connection;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fyber.fairbid.http.FairBidHttpUtils;
import com.fyber.fairbid.http.interceptor.NoOpRequestInterceptor;
import com.fyber.fairbid.http.interceptor.RequestInterceptor;
import com.fyber.fairbid.http.requests.DefaultPostBodyProvider;
import com.fyber.fairbid.http.requests.PostBodyProvider;
import com.fyber.fairbid.http.requests.UserAgentProvider;
import com.fyber.fairbid.http.responses.ResponseHandler;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HttpClient {

    /**
     * Shared defaults used by every new builder; the two maps are immutable empty maps, which is
     * why build() copies the params before adding to them.
     */
    public static final PostBodyProvider defaultPostBodyProvider = new DefaultPostBodyProvider();
    public static final Map<String, String> defaultParams = Collections.emptyMap();
    public static final Map<String, String> defaultHeaders = Collections.emptyMap();
    /**
     * Process-wide and read at build time, so replacing it affects every connection built
     * afterwards; the default is a no-op implementation.
     */
    public static RequestInterceptor requestInterceptor = new NoOpRequestInterceptor();

    public static PostBodyProvider getDefaultPostBodyProvider() {
        return defaultPostBodyProvider;
    }

    public static Map getDefaultParams() {
        return defaultParams;
    }

    public static Map getDefaultHeaders() {
        return defaultHeaders;
    }

    /**
     * V is chosen by the caller and must match the ResponseHandler given to the builder.
     */
    @NonNull
    public static <V> HttpConnectionBuilder<V> createHttpConnectionBuilder(@NonNull final String url) {
        return new HttpConnectionBuilder<V>(url);
    }


    public static void setRequestInterceptor(@NonNull RequestInterceptor requestInterceptor) {
        if(requestInterceptor == null) {
            throw new IllegalArgumentException("Interceptor cannot be null");
        }
        HttpClient.requestInterceptor = requestInterceptor;
    }

    /**
     * Mutable, single-use configuration whose setters return this for chaining; nothing is
     * validated until build().
     */
    public static final class HttpConnectionBuilder<V> {

        public final String url;

        public PostBodyProvider postBodyProvider;
        public ResponseHandler<V> responseHandler;
        public String contentType;
        public String scheme;
        /**
         * Set only through includeSignature(); it cannot be turned back off on the same builder.
         */
        public boolean includeSignature;
        public Map<String, String> headers;
        public Map<String, String> requestParams;
        public UserAgentProvider userAgentProvider;

        /**
         * Defaults: https scheme, no signature, a text/plain UTF-8 content type, and the shared
         * empty params, headers and post body provider.
         */
        public HttpConnectionBuilder(@NonNull final String url) {
            this.postBodyProvider = getDefaultPostBodyProvider();
            this.contentType = "text/plain; charset=UTF-8";
            this.scheme = "https";
            this.requestParams = getDefaultParams();
            this.includeSignature = false;
            this.headers = getDefaultHeaders();
            this.url = url;
        }

        /**
         * Stores the caller's map by reference; build() reads it into a new map, so it is not
         * modified here.
         */
        public HttpConnectionBuilder<V> withRequestParams(
                @NonNull final Map<String, String> requestParams) {
            this.requestParams = requestParams;
            return this;
        }

        public HttpConnectionBuilder<V> withHeaders(
                @NonNull final Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public HttpConnectionBuilder<V> withResponseHandler(@NonNull final ResponseHandler<V> responseHandler) {
            this.responseHandler = responseHandler;
            return this;
        }

        /**
         * Keeps contentType in step with the provider, since build() sends this field rather than
         * asking the provider.
         */
        public HttpConnectionBuilder<V> withPostBodyProvider(
                @NonNull final PostBodyProvider postBodyProvider) {
            this.postBodyProvider = postBodyProvider;
            this.contentType = this.postBodyProvider.getContentType();
            return this;
        }

        public HttpConnectionBuilder<V> withUserAgentProvider(@NonNull final UserAgentProvider userAgentProvider) {
            this.userAgentProvider = userAgentProvider;
            return this;
        }

        public HttpConnectionBuilder<V> includeSignature() {
            includeSignature = true;
            return this;
        }

        public HttpConnection<V> build() {
            URL theUrl = null;
            final Map<String, String> requestParams = new HashMap<>(this.requestParams);
            if (includeSignature) {
                // The signed text is the url, "?" and the toString form of the params as they were
                // before the copy, so with the empty defaults it ends in "?{}".
                requestParams.put("extras", Utils.generateSignature(url + "?" + this.requestParams));
            }

            final String trackingBody = postBodyProvider.getContent();
            // A null or empty body gives GET and anything else POST, e.g. a body of "{}" makes the
            // request a POST.
            final String method = TextUtils.isEmpty(trackingBody) ? "GET" : "POST";
            // The interceptor sees the copied params and the builder's headers; the returned URL
            // replaces the original for everything below.
            String resolvedUrl = requestInterceptor.interceptUrl(method, url, headers, requestParams, trackingBody);

            Logger.automation("HttpClient"
                    + String.format(" - HTTP %s %s?%s %s", method, resolvedUrl, Utils.getMapAsUrlParams(requestParams), trackingBody));

            switch (method) {
                case "POST":
                    Logger.debug("HttpClient"
                            + String.format(" - HTTP %s %s?%s\n%s", method, resolvedUrl, Utils.getMapAsUrlParams(requestParams), trackingBody));
                    break;
                case "GET":
                    Logger.debug("HttpClient" + String.format(" - HTTP %s %s?%s", method, resolvedUrl, Utils.getMapAsUrlParams(requestParams)));
                    break;
                default:
                    Logger.debug("HttpClient - Unsupported method - " + method);
            }

            try {
                // The scheme and the params, encoded as the query, are combined with the resolved
                // URL here.
                theUrl = FairBidHttpUtils.urlBuilder(resolvedUrl, requestParams, scheme);
            } catch (MalformedURLException e) {
                // Failure is reported through the returned connection: its null URL makes call()
                // return an empty response without opening a socket.
                return new HttpConnection<>(new HttpConnection.Builder<V>(null));
            }

            Logger.automation("HttpClient - " + method + ": " + theUrl.toString());

            final HttpConnection.Builder<V> builder = new HttpConnection.Builder<>(theUrl);
            builder.body = postBodyProvider.getContent();
            // The second assignment wins, so the content type sent is the builder's field: the
            // text/plain default, or the provider's type when set through withPostBodyProvider.
            builder.contentType = postBodyProvider.getContentType();
            builder.contentType = contentType;
            // gzip is requested here, and the caller's headers are added after it, so a
            // caller-supplied Accept-Encoding replaces it.
            if (!TextUtils.isEmpty("Accept-Encoding")) {
                builder.headers.put("Accept-Encoding", "gzip");
            }
            builder.headers.putAll(headers);
            // Every connection built here reads cookies from and writes cookies to the shared
            // CookieManager.
            builder.withCookies = true;
            // Left unset, the connection gets no handler, so call() neither reads the response
            // body nor fires callbacks.
            if (responseHandler != null) {
                builder.responseHandler = responseHandler;
            }
            if (userAgentProvider != null) {
                builder.userAgentProvider = userAgentProvider;
            }

            applyTestEnvironmentHeaders(builder);

            return new HttpConnection<>(builder);
        }

        /**
         * Adds a mock response header only when the named JVM system property holds a non-empty
         * value, which then becomes the header value.
         */
        private void applyTestEnvironmentHeaders(HttpConnection.Builder<V> builder) {
            final String fairbidNetworkResponseKey = "fairbid.exchange.testEnvironmentConfiguration.response";
            String fairbidNetworkResponseValue = System.getProperty(fairbidNetworkResponseKey);

            final String fairbidNetworkResponseHeader = "mockadnetworkresponseid";

            if (!TextUtils.isEmpty(fairbidNetworkResponseValue) && !TextUtils.isEmpty(fairbidNetworkResponseHeader)) {
                builder.headers.put(fairbidNetworkResponseHeader, fairbidNetworkResponseValue);
            }
        }
    }
}
