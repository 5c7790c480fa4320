// Stand-in for the marketplace bridge SDK: the listener a load answers through.
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceAdLoadListener<T> {
    void onAdLoaded(T ad);

    void onAdLoadFailed(MarketplaceAdLoadError error);
}
