// Stand-in for the marketplace bridge SDK: display events of a banner.
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceBannerDisplayEventsListener {
    void onShow();

    void onSizeChange(int width, int height);

    void onClick();
}
