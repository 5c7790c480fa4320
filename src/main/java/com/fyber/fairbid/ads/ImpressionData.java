/*
 * A read-only view of one impression: its payout with currency and price accuracy, the network and
 * rendering SDK that served it, and its identifiers.
 */
package com.fyber.fairbid.ads;

/**
 * What is known about one impression.
 */
public interface ImpressionData {

    /**
     * Returned by getPriceAccuracy to describe the figure from getNetPayout.
     */
    enum PriceAccuracy {
        UNDISCLOSED,
        PREDICTED,
        PROGRAMMATIC
    }

    double getNetPayout();

    PriceAccuracy getPriceAccuracy();

    PlacementType getPlacementType();

    String getCurrency();

    String getDemandSource();

    String getRenderingSdk();

    String getRenderingSdkVersion();

    String getNetworkInstanceId();

    String getCountryCode();

    String getImpressionId();

    String getAdvertiserDomain();

    String getCreativeId();

    String getCampaignId();

    String getVariantId();

    int getImpressionDepth();
}
