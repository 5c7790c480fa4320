// Stand-in for the marketplace bridge SDK: the bridge's entry for an exchange auction request.
package com.fyber.marketplace.fairbid.bridge;

import org.json.JSONObject;

public class MarketplaceAuctionParameters {
    private final JSONObject marketplaceEntry;

    MarketplaceAuctionParameters(JSONObject marketplaceEntry) {
        this.marketplaceEntry = marketplaceEntry;
    }

    public JSONObject getMarketplaceEntry() {
        return marketplaceEntry;
    }
}
