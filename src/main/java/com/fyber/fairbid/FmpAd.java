/*
 * Holds an exchange auction win: the reply body and headers are stored as the given references,
 * not copies, beside the pricing value.
 */
package com.fyber.fairbid;

import java.util.Map;

import org.json.JSONObject;

/**
 * A marketplace ad won in an exchange auction: the reply body and headers the marketplace bridge
 * loads the ad from.
 */
public class FmpAd {

    public final JSONObject budgetAuctionDataJson;
    public final Map<String, String> marketplaceInitDataMap;
    public final double pricingValue;

    public FmpAd(JSONObject body, Map<String, String> headers, double pricingValue) {
        this.budgetAuctionDataJson = body;
        this.marketplaceInitDataMap = headers;
        this.pricingValue = pricingValue;
    }
}
