/*
 * Holds a parsed exchange auction reply and checks that it is usable. Each public constructor
 * matches one reply type and funnels into the private one. That constructor fills the fields the
 * type lacks with null, false or 0 and derives the demand source. validate then checks the fields
 * that the reply's type needs.
 */
package com.fyber.fairbid;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.fyber.fairbid.mediation.Network;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * The parsed reply of an exchange auction.
 */
public class AuctionData {

    public enum Type {
        UNKNOWN, TMN, PMN, FMP
    }

    public static class Validation {
        /**
         * A shared valid result; its reason is null.
         */
        public static final Validation VALID = new Validation(true, null);

        private final boolean valid;
        private final String reason;

        public Validation(boolean valid, String reason) {
            this.valid = valid;
            this.reason = reason;
        }

        public boolean isValid() {
            return valid;
        }

        public String getReason() {
            return reason;
        }
    }

    public final Type type;
    public final TrackingUrls trackingUrls;
    @Nullable
    public final TrackingUrls fallbackTrackingUrls;
    /**
     * The auction session, which also identifies the impression.
     */
    @Nullable
    public final String impressionId;
    @Nullable
    public final JSONObject pmnData;
    @Nullable
    public final String markup;
    public final double pricingValue;
    public final boolean hasAd;
    @Nullable
    public final String advertiserDomain;
    @Nullable
    public final String creativeId;
    @Nullable
    public final String campaignId;
    /**
     * Where the marketplace ad comes from: the ad network the reply names, or the marketplace.
     */
    @Nullable
    public final String demandSource;
    @Nullable
    public final Map<String, String> headers;

    /**
     * An unknown reply.
     */
    public AuctionData() {
        // Unknown: no impression id, default tracking urls, price 0 and no ad, so validate rejects
        // it.
        this(Type.UNKNOWN, null, TrackingUrls.DEFAULT, null, null, null, 0d, false, null,
                null, null, null, Collections.<String, String>emptyMap());
    }

    /**
     * A TMN reply: the local mediation fill wins.
     */
    public AuctionData(String sessionId, TrackingUrls trackingUrls, double pricingValue, Type type,
                       Map<String, String> headers) {
        // The type is the caller's argument, not fixed here; hasAd is false, and markup and pmn
        // data are null.
        this(type, sessionId, trackingUrls, null, null, null, pricingValue, false, null,
                null, null, null, headers);
    }

    /**
     * An FMP reply: a marketplace ad.
     */
    public AuctionData(String sessionId, TrackingUrls trackingUrls, String advertiserDomain,
                       String creativeId, String campaignId, String pmnId, double pricingValue,
                       boolean hasAd, JSONObject auction, Type type,
                       TrackingUrls fallbackTrackingUrls, String markup, Map<String, String> headers) {
        // Only this path passes pmnId on, and it leaves pmnData null.
        this(type, sessionId, trackingUrls, fallbackTrackingUrls, null, markup, pricingValue, hasAd,
                advertiserDomain, creativeId, campaignId, pmnId, headers);
    }

    /**
     * A PMN reply: a programmatic network won.
     */
    public AuctionData(String sessionId, TrackingUrls trackingUrls, JSONObject pmnData,
                       double pricingValue, boolean hasAd, JSONObject auction, Type type,
                       TrackingUrls fallbackTrackingUrls, String markup, Map<String, String> headers) {
        // Advertiser domain, creative and campaign ids and pmnId are null here, so demandSource is
        // null unless the type passed is FMP.
        this(type, sessionId, trackingUrls, fallbackTrackingUrls, pmnData, markup, pricingValue,
                hasAd, null, null, null, null, headers);
    }

    /**
     * Argument order here differs from the public constructors; for example, pmnData and markup
     * come before pricingValue. The three String ids after hasAd share one type, so a swap among
     * them still compiles.
     */
    private AuctionData(Type type, String sessionId, TrackingUrls trackingUrls,
                        TrackingUrls fallbackTrackingUrls, JSONObject pmnData, String markup,
                        double pricingValue, boolean hasAd,
                        String advertiserDomain, String creativeId, String campaignId,
                        String pmnId, Map<String, String> headers) {
        this.type = type;
        this.trackingUrls = trackingUrls;
        this.fallbackTrackingUrls = fallbackTrackingUrls;
        this.pmnData = pmnData;
        this.markup = markup;
        this.pricingValue = pricingValue;
        this.hasAd = hasAd;
        this.advertiserDomain = advertiserDomain;
        this.creativeId = creativeId;
        this.campaignId = campaignId;
        this.headers = headers;
        this.impressionId = sessionId;
        // Only FMP gets a demand source: a non-empty pmnId, else the marketplace network's
        // marketing name. For example, FMP with a null pmnId gives the marketing name, and PMN
        // gives null.
        this.demandSource = type != Type.FMP ? null
                : !TextUtils.isEmpty(pmnId) ? pmnId : Network.FYBERMARKETPLACE.getMarketingName();
    }

    /**
     * A marketplace reply needs an ad with markup, a programmatic reply needs its "pmn" data.
     */
    public Validation validate() {
        switch (type) {
            case TMN:
                // No field is checked, so price and headers may be anything.
                return Validation.VALID;
            case FMP:
                // hasAd false fails even when markup is present.
                if (!hasAd || TextUtils.isEmpty(markup)) {
                    return new Validation(false, "The marketplace response has no ad markup");
                }
                return Validation.VALID;
            case PMN:
                // An empty object fails as well as a missing one.
                if (pmnData == null || pmnData.length() == 0) {
                    return new Validation(false, "The programmatic response has no pmn data");
                }
                return Validation.VALID;
            default:
                // UNKNOWN lands here.
                return new Validation(false, "Unknown auction response type");
        }
    }
}
