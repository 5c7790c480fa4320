package com.fyber.fairbid

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAdListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

/**
 * One listener serves both stages. Load and error complete the fetch future, and the other
 * callbacks drive the display streams of the same ad.
 */
internal class FacebookRewardedVideoAdListener(
    private val rewardedVideoAd: FacebookCachedRewardedVideoAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : RewardedVideoAdListener {
    /**
     * The SDK ad is destroyed before the fetch is failed, so the failed instance is never offered
     * for display.
     */
    override fun onError(ad: Ad, error: AdError) {
        Logger.debug("FacebookCachedRewardedVideoAd - onError() triggered - " +
                "${error.errorCode} - ${error.errorMessage}.")

        // perform cleanup
        rewardedVideoAd.rewardedVideoAd.destroy()

        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    FacebookErrorMapper.map(error),
                    error.errorMessage
                )
            )
        )
    }

    override fun onAdClicked(ad: Ad) {
        Logger.debug("FacebookCachedRewardedVideoAd - onClick() triggered")

        // Yes, we are sending multiple clicks if they come.
        rewardedVideoAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onLoggingImpression(ad: Ad) {
        // Ad impression logged callback from Facebook.
        Logger.debug("FacebookCachedRewardedVideoAd - onImpression() triggered")
        rewardedVideoAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    /**
     * A successful load completes the fetch with the cached ad itself as the displayable.
     */
    override fun onAdLoaded(ad: Ad) {
        Logger.debug("FacebookCachedRewardedVideoAd - onLoad() triggered")
        fetchResult.set(
            DisplayableFetchResult(rewardedVideoAd)
        )
    }

    /**
     * Completion grants the reward. The close handler checks this future so it does not override a
     * reward already granted.
     */
    override fun onRewardedVideoCompleted() {
        Logger.debug("FacebookCachedRewardedVideoAd - onCompletion() triggered")
        rewardedVideoAd.adDisplay.rewardListener.set(true)
    }

    override fun onRewardedVideoClosed() {
        Logger.debug("FacebookCachedRewardedVideoAd - onClose() triggered")

        // check if we haven't set this flag already, i.e. user watched rewarded video
        // all the way to the end (rewarding them)
        // but if we haven't let's set it to false
        if (rewardedVideoAd.adDisplay.rewardListener.state.isDone().not()) {
            rewardedVideoAd.adDisplay.rewardListener.set(false)
        }

        // perform cleanup
        rewardedVideoAd.rewardedVideoAd.destroy()

        // Close comes last, after the reward is resolved and the ad destroyed, so close listeners
        // always see a final reward state.
        rewardedVideoAd.adDisplay.closeListener.set(true)
    }
}
