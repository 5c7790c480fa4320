/*
 * Value object assembled by its Builder. The fetch result, network model and adapter are fixed at
 * construction, optional auction details are set through chained builder calls, and build copies
 * them into the result. After building, only the tracking URLs and the impression id can still
 * change, through their setters; every other field stays as built.
 */
package com.fyber.fairbid.mediation;

import com.fyber.fairbid.TrackingUrls;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;

/**
 * One network's fetch outcome inside a waterfall or an auction.
 */
public class NetworkResult {

    private final FetchResult fetchResult;
    private final NetworkModel networkModel;
    private final NetworkAdapter networkAdapter;
    /**
     * Not final, because setTrackingUrls can replace it after construction.
     */
    private TrackingUrls trackingUrls;
    private final double pricingValue;
    private final String demandSource;
    /**
     * Not final, so setImpressionId can fill or replace it after build. It is null unless the
     * builder set it.
     */
    private String impressionId;
    private final String advertiserDomain;
    private final String creativeId;
    private final String campaignId;
    private final boolean winner;

    /**
     * Package-private, so code outside the package creates results through Builder.build. Each
     * field is copied once from the builder.
     */
    NetworkResult(Builder builder) {
        this.fetchResult = builder.fetchResult;
        this.networkModel = builder.networkModel;
        this.networkAdapter = builder.networkAdapter;
        this.trackingUrls = builder.trackingUrls;
        this.pricingValue = builder.pricingValue;
        this.demandSource = builder.demandSource;
        this.impressionId = builder.impressionId;
        this.advertiserDomain = builder.advertiserDomain;
        this.creativeId = builder.creativeId;
        this.campaignId = builder.campaignId;
        this.winner = builder.winner;
    }

    public FetchResult getFetchResult() {
        return fetchResult;
    }

    public NetworkModel getNetworkModel() {
        return networkModel;
    }

    public NetworkAdapter getNetworkAdapter() {
        return networkAdapter;
    }

    public TrackingUrls getTrackingUrls() {
        return trackingUrls;
    }

    public void setTrackingUrls(TrackingUrls trackingUrls) {
        this.trackingUrls = trackingUrls;
    }

    public double getPricingValue() {
        return pricingValue;
    }

    public String getDemandSource() {
        return demandSource;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public void setImpressionId(String impressionId) {
        this.impressionId = impressionId;
    }

    public String getAdvertiserDomain() {
        return advertiserDomain;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    /**
     * Whether this network filled the waterfall.
     */
    public boolean isWinner() {
        return winner;
    }

    @Override
    public String toString() {
        // Null-safe: with no model the network and instance print as null, and with no fetch
        // result success prints false, e.g. NetworkResult{network=null, instance=null,
        // success=false, winner=false, pricingValue=0.0}.
        return "NetworkResult{network=" + (networkModel != null ? networkModel.getName() : null)
                + ", instance=" + (networkModel != null ? networkModel.getPlacementId() : null)
                + ", success=" + (fetchResult != null && fetchResult.isSuccess())
                + ", winner=" + winner + ", pricingValue=" + pricingValue + '}';
    }

    public static class Builder {
        private final FetchResult fetchResult;
        private final NetworkModel networkModel;
        private final NetworkAdapter networkAdapter;
        /**
         * Starts at TrackingUrls.DEFAULT, while the other optional fields start at Java defaults:
         * 0.0 for the price, false for winner and null for the strings.
         */
        private TrackingUrls trackingUrls = TrackingUrls.DEFAULT;
        private double pricingValue;
        private String demandSource;
        private String impressionId;
        private String advertiserDomain;
        private String creativeId;
        private String campaignId;
        private boolean winner;

        /**
         * Takes the three values every result needs. None is checked for null, and toString
         * tolerates a null model or fetch result.
         */
        public Builder(FetchResult fetchResult, NetworkModel networkModel, NetworkAdapter networkAdapter) {
            this.fetchResult = fetchResult;
            this.networkModel = networkModel;
            this.networkAdapter = networkAdapter;
        }

        public Builder setTrackingUrls(TrackingUrls trackingUrls) {
            this.trackingUrls = trackingUrls;
            // Each setter returns the builder so calls chain, e.g. new Builder(r, m,
            // a).setPricingValue(1.5).setWinner(true).build().
            return this;
        }

        public Builder setPricingValue(double pricingValue) {
            this.pricingValue = pricingValue;
            return this;
        }

        public Builder setDemandSource(String demandSource) {
            this.demandSource = demandSource;
            return this;
        }

        public Builder setImpressionId(String impressionId) {
            this.impressionId = impressionId;
            return this;
        }

        public Builder setAdvertiserDomain(String advertiserDomain) {
            this.advertiserDomain = advertiserDomain;
            return this;
        }

        public Builder setCreativeId(String creativeId) {
            this.creativeId = creativeId;
            return this;
        }

        public Builder setCampaignId(String campaignId) {
            this.campaignId = campaignId;
            return this;
        }

        public Builder setWinner(boolean winner) {
            this.winner = winner;
            return this;
        }

        public NetworkResult build() {
            // Calling build again gives a new, independent result with the builder's current
            // values, so a builder can be reused after further setters.
            return new NetworkResult(this);
        }
    }
}
