// Stand-in for the Ogury SDK: callbacks of a banner.
package com.ogury.ed;

import com.ogury.core.OguryError;

public interface OguryBannerAdListener {
    void onAdLoaded();

    void onAdError(OguryError error);

    void onAdClicked();

    void onAdDisplayed();

    void onAdClosed();
}
