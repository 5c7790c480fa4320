/*
 * Holds three nullable tracking URLs, reads them from an auction reply's JSON, and reuses the
 * shared empty instance when the reply gives none.
 */
package com.fyber.fairbid;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The impression, click and completion URLs an auction reply asks to be called.
 */
public class TrackingUrls {

    /**
     * No URLs. Shared, so callers can tell "nothing given" apart by reference.
     */
    public static final TrackingUrls DEFAULT = new TrackingUrls(null, null, null);

    @Nullable
    public final String impressionUrl;
    @Nullable
    public final String clickUrl;
    @Nullable
    public final String completionUrl;

    public TrackingUrls(@Nullable String impressionUrl, @Nullable String clickUrl, @Nullable String completionUrl) {
        this.impressionUrl = impressionUrl;
        this.clickUrl = clickUrl;
        this.completionUrl = completionUrl;
    }

    /**
     * Reads "impression_url", "click_url" and "completion_url". Gives DEFAULT when none is there.
     */
    public static TrackingUrls fromJson(@Nullable JSONObject json) {
        if (json == null) {
            return DEFAULT;
        }
        // optString with a null fallback returns null for a missing key, so absent URLs stay null
        // instead of becoming empty strings.
        String impression = json.optString("impression_url", null);
        String click = json.optString("click_url", null);
        String completion = json.optString("completion_url", null);
        // Example: a reply with only "click_url" gives a new instance whose impression and
        // completion URLs are null. A reply with none of the three keys gives DEFAULT, the same
        // object every time.
        if (impression == null && click == null && completion == null) {
            return DEFAULT;
        }
        return new TrackingUrls(impression, click, completion);
    }
}
