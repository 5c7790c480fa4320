// Stand-in for the marketplace bridge SDK: a loaded rewarded ad. A show reports show, reward, then
// close; a second show reports a show error.
package com.fyber.marketplace.fairbid.bridge;

import android.content.Context;

public class MarketplaceRewardedAd {
    private volatile boolean available = true;

    MarketplaceRewardedAd() {
    }

    public boolean isAvailable() {
        return available;
    }

    public void show(Context context, MarketplaceRewardedDisplayEventsListener listener) {
        final boolean wasAvailable = available;
        available = false;
        MarketplaceBridge.mainHandler.post(() -> {
            if (!wasAvailable) {
                listener.onShowError(new MarketplaceAdShowError());
                return;
            }
            listener.onShow();
            listener.onReward();
            listener.onClose();
        });
    }
}
