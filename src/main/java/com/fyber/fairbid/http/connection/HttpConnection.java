/*
 * Executes one prepared HTTP request as a Callable, either directly or on an executor via
 * trigger(). call() opens the connection, applies timeouts, user agent, content type, headers and
 * stored cookies, writes any body, then reads headers, saves cookies and lets the ResponseHandler
 * turn the possibly gzipped stream into content. Errors are captured into the HttpResponse instead
 * of being thrown, and the handler's onSuccess or onError runs once at the end. The connection
 * field is only populated during call(), so the helper methods that use it must run inside that
 * call.
 */
package com.fyber.fairbid.http.connection;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.fyber.fairbid.http.requests.UserAgentProvider;
import com.fyber.fairbid.http.responses.HttpResponse;
import com.fyber.fairbid.http.responses.ResponseHandler;
import com.fyber.fairbid.internal.Logger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

public final class HttpConnection<V> implements Callable<HttpResponse<V>> {

    public final URL url;
    public final String body;
    /**
     * This is the builder's map itself, not a copy, so later changes to the builder's map are
     * visible here.
     */
    public final Map<String, String> headers;
    public final String contentType;
    public final ResponseHandler<V> responseHandler;
    public final boolean withCookies;
    public final UserAgentProvider userAgentProvider;

    /**
     * Set by call(); getResponseStream, writeBody and applyRequestHeaders dereference it, so they
     * are only valid after call() has opened it.
     */
    public HttpURLConnection connection;

    public HttpConnection(@NonNull final Builder<V> builder) {
        url = builder.url;
        body = builder.body;
        contentType = builder.contentType;
        headers = builder.headers;
        responseHandler = builder.responseHandler;
        withCookies = builder.withCookies;
        userAgentProvider = builder.userAgentProvider;
    }

    /**
     * Error statuses (400 and up) are read from the error stream, everything else from the input
     * stream, then unwrapped if gzipped.
     */
    public final InputStream getResponseStream(
            final Map<String, List<String>> headerFields) throws IOException {
        InputStream stream;
        if (connection.getResponseCode() >= 400) {
            stream = connection.getErrorStream();
        } else {
            stream = connection.getInputStream();
        }
        List<String> contentEncoding =
                headerFields.get("Content-Encoding") != null ? headerFields.get("Content-Encoding") : Collections.<String>emptyList();
        // Matches only when one Content-Encoding value equals "gzip" exactly; other encodings are
        // returned undecoded.
        if (contentEncoding.contains("gzip")) {
            stream = new GZIPInputStream(stream);
        }
        return stream;
    }

    /**
     * Only a non-empty body turns the request into a POST with output; otherwise the method stays
     * at the connection's default GET.
     */
    public final void writeBody() throws IOException {
        if (!TextUtils.isEmpty(body)) {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // the streaming length is in bytes of the UTF-8 encoded body
            connection.setFixedLengthStreamingMode(body.getBytes("UTF-8").length);
            OutputStream out = connection.getOutputStream();
            BufferedWriter bufferedWriter =
                    new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            try {
                bufferedWriter.write(body);
            } finally {
                // The writer is closed first so its buffered characters are flushed to the stream
                // before the stream itself is closed.
                bufferedWriter.close();
                out.close();
            }
        }
    }

    /**
     * The returned Future yields the same HttpResponse that call() returns; callbacks run on the
     * executor's thread, not the caller's.
     */
    @NonNull
    public Future<HttpResponse<V>> trigger(@NonNull final ExecutorService executor) {
        return executor.submit(this);
    }

    @WorkerThread
    @Override
    public HttpResponse<V> call() throws IOException {
        HttpResponse<V> resultResponse;
        if (url == null) {
            resultResponse = new HttpResponse.Builder<V>().build();
        } else {
            final HttpResponse.Builder<V> builder = new HttpResponse.Builder<>();

            InputStream stream = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                // Both connect and read are limited to 60000 ms, i.e. 60 seconds each.
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(60000);

                if(userAgentProvider != null) {
                    final String userAgent = userAgentProvider.get();
                    if(!TextUtils.isEmpty(userAgent)) {
                        connection.setRequestProperty("User-Agent", userAgent);
                    }
                }
                if (!TextUtils.isEmpty(contentType)) {
                    connection.setRequestProperty("Content-Type", contentType);
                }
                // Caller headers are added after Content-Type and User-Agent, using add rather
                // than set.
                applyRequestHeaders();

                // Cookies are looked up under the full URL, as storeCookies stores them.
                if (withCookies) {
                    final String cookie = CookieManager.getInstance().getCookie(url.toString());
                    if (!TextUtils.isEmpty(cookie)) {
                        connection.addRequestProperty("Cookie", cookie);
                    }
                }

                // The body must be written before any response data is read, since reading headers
                // sends the request.
                writeBody();

                // Fetching the header fields completes the request, and cookies are saved before
                // the status or body are looked at.
                final Map<String, List<String>> headers = connection.getHeaderFields();
                storeCookies(url, headers);

                final int responseCode = connection.getResponseCode();
                builder.setResponseCode(responseCode).setHeaders(headers);
                // Without a handler the body stream is never opened, so only status and headers
                // are recorded.
                if (responseHandler != null) {
                    stream = getResponseStream(headers);
                    builder.setContent(responseHandler.process(responseCode, stream));
                }

                resultResponse = builder.build();
            } catch (Exception exception) {
                Logger.error("HttpConnection - There was an error with the connection - "
                        + exception.getMessage(), exception);
                // A non-null connection means openConnection succeeded, so any status code already
                // set is kept, and an exception without a message still leaves an error string. A
                // failure before that point is reported as 500 with "Unknown error".
                if (connection != null) {
                    builder.setErrorString(exception.getMessage() != null ? exception.getMessage() : exception.toString());
                } else {
                    builder.setResponseCode(500).setErrorString("Unknown error");
                }
                resultResponse = builder.build();
            } finally {
                if (stream != null) {
                    stream.close();
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // The callbacks run after the connection is closed, whether the response came from
        // success, an exception or a null URL.
        if (responseHandler != null) {
            // Success needs a 2xx status and no error message, e.g. 204 goes to onSuccess while
            // 302 or 404 goes to onError.
            boolean successful = resultResponse.getResponseCode() >= 200 && resultResponse.getResponseCode() < 300;

            if (successful && TextUtils.isEmpty(resultResponse.getErrorMessage())) {
                responseHandler
                        .onSuccess(resultResponse.getResponseCode(), resultResponse.getHeaders(),
                                resultResponse.getContent());
            } else {
                responseHandler.onError(resultResponse.getResponseCode(),
                        resultResponse.getHeaders(), resultResponse.getContent(),
                        resultResponse.getErrorMessage());
            }
        }

        return resultResponse;
    }

    /**
     * Null header values are sent as empty strings instead of being dropped.
     */
    public final void applyRequestHeaders() {
        for(final Map.Entry<String, String> entry : headers.entrySet()) {
            final String value = entry.getValue() != null ? entry.getValue() : "";
            connection.addRequestProperty(entry.getKey(), value);
        }
    }

    /**
     * Set-Cookie and Set-Cookie2 values are merged and stored under the full URL string, the same
     * key call() reads with.
     */
    public final void storeCookies(
            @NonNull final URL url,
            @NonNull final Map<String, List<String>> headers) {
        if (withCookies) {
            final List<String> cookies = new ArrayList<>();
            final List<String> setCookies = headers.get("Set-Cookie");
            cookies.addAll(setCookies == null ? Collections.<String>emptyList() : setCookies);
            final List<String> setCookies2 = headers.get("Set-Cookie2");
            cookies.addAll(setCookies2 == null ? Collections.<String>emptyList() : setCookies2);
            final CookieManager cookieManager = CookieManager.getInstance();
            for (final String cookie : cookies) {
                cookieManager.setCookie(url.toString(), cookie);
            }
            // On Lollipop and later the CookieManager is flushed directly; older releases persist
            // through CookieSyncManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
        }
    }

    /**
     * The headers map starts empty and mutable so HttpClient can add to it, and withCookies starts
     * false until set.
     */
    public static final class Builder<T> {
        public final URL url;
        public String body;
        public String contentType;
        public ResponseHandler<T> responseHandler;
        public Map<String, String> headers;
        public boolean withCookies;
        public UserAgentProvider userAgentProvider;

        /**
         * A null URL is accepted and makes call() skip the network entirely.
         */
        public Builder(@Nullable final URL url) {
            headers = new HashMap<>();
            withCookies = false;
            this.url = url;
        }
    }
}
