/*
 * Bridges InMobi interstitial callbacks for a rewarded placement to FairBid. Load results complete
 * the fetchResult future, while click, reward, dismiss, display and display-failure callbacks feed
 * the AdDisplay of the wrapped InMobiCachedRewardedAd. The future is completed with either the
 * wrapper itself or a mapped fetch failure, and display-time callbacks reach the same AdDisplay
 * that show returned.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener

class InMobiCachedRewardedAdListener(
    val rewardedAd: InMobiCachedRewardedAd,
    val fetchResult: SettableFuture<DisplayableFetchResult>
): InterstitialAdEventListener() {

    override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        Logger.debug("InMobiCachedRewardedAd - onLoad() triggered")

        // The future carries the wrapper, not the raw InMobiInterstitial, so the caller shows it
        // through InMobiCachedRewardedAd.show.
        fetchResult.set(DisplayableFetchResult(rewardedAd))
    }

    override fun onAdLoadFailed(inMobiInterstitial: InMobiInterstitial, inMobiAdRequestStatus: InMobiAdRequestStatus) {
        Logger.debug(
            "InMobiCachedRewardedAd - onFetchError() triggered" +
                " - ${inMobiAdRequestStatus.statusCode} - ${inMobiAdRequestStatus.message}."
        )

        fetchResult.set(DisplayableFetchResult(InMobiErrors.InMobiErrorMapper.toFetchFailure(inMobiAdRequestStatus)))
    }

    override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>) {
        Logger.debug("InMobiCachedRewardedAd - onClick() triggered")

        rewardedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onRewardsUnlocked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>) {
        Logger.debug("InMobiCachedRewardedAd - onCompletion() triggered")

        // Marks the reward as earned; onAdDismissed later leaves this value in place.
        rewardedAd.adDisplay.rewardListener.set(true)
    }

    override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
        Logger.debug("InMobiCachedRewardedAd - onClose() triggered")

        //Called when the ad is dismissed

        with(rewardedAd.adDisplay) {
            // Only a reward not already settled is set to false. A dismissal without
            // onRewardsUnlocked therefore reports no reward, while an earlier true stands, and the
            // reward is resolved before closeListener is set.
            if (rewardListener.isDone().not()) {
                rewardListener.set(false)
            }

            closeListener.set(true)
        }
    }

    override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
        Logger.debug("InMobiCachedRewardedAd - onShowError() triggered.")

        // The callback supplies no status, so every display failure becomes a fixed INTERNAL_ERROR
        // carrying RequestFailure.INTERNAL.
        val displayResult = DisplayResult(
            DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                "Ad Failed to Show",
                RequestFailure.INTERNAL
            )
        )

        rewardedAd.adDisplay.displayEventStream.sendEvent(displayResult)
    }

    override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        Logger.debug("InMobiCachedRewardedAd - onImpression() triggered")

        rewardedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }
}
