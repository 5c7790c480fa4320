// Stand-in for the marketplace bridge SDK: display events of a rewarded ad.
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceRewardedDisplayEventsListener {
    void onShowError(MarketplaceAdShowError error);

    void onShow();

    void onClose();

    void onClick();

    void onReward();
}
