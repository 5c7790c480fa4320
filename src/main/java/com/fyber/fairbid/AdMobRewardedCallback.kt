/*
 * Routes AdMob full-screen and reward callbacks back to one AdMobCachedRewardedAd. Dismissal and
 * show failure go through its methods, while impression and reward write directly to its
 * AdDisplay.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem

internal class AdMobRewardedCallback(
    private val cachedAd: AdMobCachedRewardedAd
) :
    FullScreenContentCallback(),
    OnUserEarnedRewardListener {

    override fun onAdDismissedFullScreenContent() {
        cachedAd.onClose()
    }

    /**
     * A null error is replaced with an internal-error AdError so onShowError always receives one.
     */
    override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
        cachedAd.onShowError(adError ?: AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR, "Failed to show", ""))
    }

    override fun onAdShowedFullScreenContent() {
        Logger.debug("AdMobCachedRewardedAd - onImpression() triggered")
        // Sends SUCCESS directly instead of calling cachedAd.onImpression(), which sends the same
        // event.
        cachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onUserEarnedReward(item: RewardItem) {
        Logger.debug("AdMobCachedRewardedAd - onCompletion() triggered")
        // If this runs before dismissal, onClose finds the reward listener already done and leaves
        // true in place.
        cachedAd.adDisplay.rewardListener.set(true)
    }
}
