// Stand-in for the marketplace bridge SDK: a loaded banner. It shows a plain View in the given
// container.
package com.fyber.marketplace.fairbid.bridge;

import android.view.View;
import android.view.ViewGroup;

public class MarketplaceBannerAd {
    private View view;

    MarketplaceBannerAd() {
    }

    public void showInView(ViewGroup container, MarketplaceBannerDisplayEventsListener listener) {
        MarketplaceBridge.mainHandler.post(() -> {
            view = new View(container.getContext());
            container.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onShow();
        });
    }

    public int getAdWidth() {
        return 320;
    }

    public int getAdHeight() {
        return 50;
    }

    public boolean canRefresh() {
        return true;
    }

    public void destroy() {
        MarketplaceBridge.mainHandler.post(() -> {
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        });
    }
}
