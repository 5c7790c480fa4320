// Stand-in for the marketplace bridge SDK: display events of an interstitial.
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceInterstitialDisplayEventsListener {
    void onShowError(MarketplaceAdShowError error);

    void onShow();

    void onClose();

    void onClick();
}
