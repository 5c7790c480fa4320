/*
 * Forwards full-screen events of a shown interstitial to its cached ad: dismissal closes it,
 * display counts as an impression, and a failed show reports an error.
 */
package com.fyber.fairbid

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd

class CachedInterstitialShowCallback(
    val cachedAd: AbstractCachedAd<InterstitialAd>
) : FullScreenContentCallback() {

    override fun onAdDismissedFullScreenContent() {
        cachedAd.onClose()
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError?) {
        // A null error is replaced by an internal-error AdError, so onShowError always receives a
        // value.
        cachedAd.onShowError(error ?: AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR, "Failed to show", ""))
    }

    override fun onAdShowedFullScreenContent() {
        cachedAd.onImpression()
    }
}
