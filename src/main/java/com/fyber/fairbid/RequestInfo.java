/*
 * Describes the ad request an analytics event belongs to and turns it into event parameters
 * through toMap. The ad format is kept as an AdFormat constant and reported by its short code, and
 * AdFormat.fromAdType maps the SDK's ad types onto these constants. Every field except
 * isAutoRequest is fixed at construction.
 */
package com.fyber.fairbid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * The request an analytics event is about.
 */
public final class RequestInfo implements MetricParams {

    @Nullable
    public final String requestId;
    @Nullable
    public final String mediationSessionId;
    public final AdFormat adFormat;
    public final int placementId;
    /**
     * The only mutable field. It starts false and is set after construction, and toMap reports
     * whatever value it holds at the time of the call.
     */
    public boolean isAutoRequest;

    public RequestInfo(@Nullable String requestId, @Nullable String mediationSessionId, AdFormat adFormat, int placementId) {
        this.requestId = requestId;
        this.mediationSessionId = mediationSessionId;
        this.adFormat = adFormat;
        this.placementId = placementId;
    }

    @NonNull
    @Override
    public Map<String, ?> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("request_id", requestId);
        map.put("mediation_session_id", mediationSessionId);
        // A null format gives a null value instead of an exception; BANNER, for example, is
        // reported as "BAN".
        map.put("ad_format", adFormat == null ? null : adFormat.value);
        map.put("placement_id", placementId);
        map.put("auto_request", isAutoRequest);
        return map;
    }

    public enum AdFormat {
        INTERSTITIAL("INT"), REWARDED("RW"), BANNER("BAN"), UNKNOWN("UNKNOWN");

        public final String value;

        AdFormat(String value) {
            this.value = value;
        }

        public static AdFormat fromAdType(Constants.AdType adType) {
            if (adType == null) {
                return UNKNOWN;
            }
            switch (adType) {
                case INTERSTITIAL:
                    return INTERSTITIAL;
                case REWARDED:
                    return REWARDED;
                case BANNER:
                    return BANNER;
                default:
                    return UNKNOWN;
            }
        }
    }
}
