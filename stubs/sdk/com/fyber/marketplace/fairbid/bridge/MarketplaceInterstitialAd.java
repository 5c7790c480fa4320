// Stand-in for the marketplace bridge SDK: a loaded interstitial. A show reports show, then close;
// a second show reports a show error.
package com.fyber.marketplace.fairbid.bridge;

import android.content.Context;

public class MarketplaceInterstitialAd {
    private volatile boolean available = true;

    MarketplaceInterstitialAd() {
    }

    public boolean isAvailable() {
        return available;
    }

    public void show(Context context, MarketplaceInterstitialDisplayEventsListener listener) {
        final boolean wasAvailable = available;
        available = false;
        MarketplaceBridge.mainHandler.post(() -> {
            if (!wasAvailable) {
                listener.onShowError(new MarketplaceAdShowError());
                return;
            }
            listener.onShow();
            listener.onClose();
        });
    }
}
