/*
 * Describes one adapter fetch. builder(networkName, adType, listener) returns a Builder whose
 * public fields callers set directly, and the FetchOptions constructor copies them into final
 * fields. The builder's networkPlacementId becomes networkInstanceId here, with null replaced by
 * the empty string. Changing a Builder field after build does not change an already built
 * FetchOptions.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.FetchOptionsListener;
import com.fyber.fairbid.FmpAd;
import com.fyber.fairbid.InternalBannerOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.fyber.fairbid.sdk.placements.Placement;

/**
 * The immutable parameters of one adapter fetch.
 */
public class FetchOptions {

    private final String networkName;
    private final Constants.AdType adType;
    private final String networkInstanceId;
    private final boolean fromAuction;
    private final FmpAd marketplaceAd;
    private final PMNAd pmnAd;
    private final Placement placement;
    private final InternalBannerOptions internalBannerOptions;

    /**
     * Reads the builder's fields at this moment; the same builder can build again after further
     * changes.
     */
    public FetchOptions(Builder builder) {
        this.networkName = builder.networkName;
        this.adType = builder.adType;
        // e.g. a builder whose networkPlacementId is null gives networkInstanceId='' in toString.
        this.networkInstanceId = builder.networkPlacementId != null ? builder.networkPlacementId : "";
        this.fromAuction = builder.fromAuction;
        this.marketplaceAd = builder.marketplaceAd;
        this.pmnAd = builder.pmnAd;
        this.placement = builder.placement;
        this.internalBannerOptions = builder.internalBannerOptions;
    }

    public static Builder builder(String networkName, Constants.AdType adType, FetchOptionsListener fetchOptionsListener) {
        return new Builder(networkName, adType, fetchOptionsListener);
    }

    public Constants.AdType getAdType() {
        return adType;
    }

    public String getNetworkName() {
        return networkName;
    }

    /**
     * Never null: an unset instance id reads as "".
     */
    public String getNetworkInstanceId() {
        return networkInstanceId;
    }

    public PMNAd getPMNAd() {
        return pmnAd;
    }

    public Placement getPlacement() {
        return placement;
    }

    public FmpAd getMarketplaceAd() {
        return marketplaceAd;
    }

    public InternalBannerOptions getInternalBannerOptions() {
        return internalBannerOptions;
    }

    @Override
    public String toString() {
        // pmnAd and marketplaceAd print only as present or not, e.g. pmnAd=true; placement and
        // banner options are not printed.
        return "FetchOptions{networkName='" + networkName + "', adType=" + adType
                + ", networkInstanceId='" + networkInstanceId + "', fromAuction=" + fromAuction
                + ", pmnAd=" + (pmnAd != null) + ", marketplaceAd=" + (marketplaceAd != null) + "}";
    }

    /**
     * networkName and adType are fixed by the constructor; the public fields stay null or false
     * until a caller sets them.
     */
    public static class Builder {
        final String networkName;
        final Constants.AdType adType;

        public String networkPlacementId;
        public boolean fromAuction;
        public FmpAd marketplaceAd;
        public PMNAd pmnAd;
        public Placement placement;
        public InternalBannerOptions internalBannerOptions;

        /**
         * Package-private, so code in other packages gets a Builder only through
         * FetchOptions.builder.
         */
        Builder(String networkName, Constants.AdType adType, FetchOptionsListener fetchOptionsListener) {
            this.networkName = networkName;
            this.adType = adType;
        }
    }
}
