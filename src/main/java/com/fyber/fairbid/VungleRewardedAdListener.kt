/*
 * A reward callback settles the reward as true. The one-argument end callback settles it as false
 * only if nothing settled it first, and then signals close. An impression sends display success,
 * clicks go to the click stream, and errors become INTERNAL_ERROR display results tagged NO_FILL.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.error.VungleException

/**
 * Forwards the Vungle playback events of a cached rewarded video ad to its ad display.
 */
class VungleRewardedAdListener(val rewardedVideoAd: VungleCachedRewardedVideoAd) : PlayAdCallback {
    /**
     * The three-argument end callback does nothing; close handling lives in the one-argument
     * onAdEnd.
     */
    override fun onAdEnd(placementId: String, wasSuccessfulView: Boolean, wasCallToActionClicked: Boolean) {
    }

    override fun onAdStart(id: String) {
        Logger.debug("VungleCachedRewardedVideoAd - onLoad() triggered")
    }

    override fun onAdEnd(id: String) {
        Logger.debug("VungleCachedRewardedVideoAd - onClose() triggered")

        // The isDone guard keeps a reward already granted by onAdRewarded from being overwritten,
        // so a completed view ends true and one without a reward ends false. The reward is always
        // settled before close is signalled.
        if (!rewardedVideoAd.adDisplay.rewardListener.isDone()) {
            rewardedVideoAd.adDisplay.rewardListener.set(false)
        }

        rewardedVideoAd.adDisplay.closeListener.set(true)
    }

    override fun onAdRewarded(id: String) {
        Logger.debug("VungleCachedRewardedVideoAd - onCompletion() triggered")
        rewardedVideoAd.adDisplay.rewardListener.set(true)
    }

    override fun onAdViewed(id: String) {
        Logger.debug("VungleCachedRewardedVideoAd - onImpression() triggered")
        rewardedVideoAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onAdClick(id: String) {
        Logger.debug("VungleCachedRewardedVideoAd - onClick() triggered")
        rewardedVideoAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdLeftApplication(id: String) {
    }

    override fun onError(id: String, e: VungleException) {
        Logger.debug("VungleCachedRewardedVideoAd - onShowError() triggered - id: $id - message: ${e.localizedMessage}.")
        val localizedMessage = e.localizedMessage as String
        rewardedVideoAd.adDisplay.displayEventStream.sendEvent(DisplayResult(
            DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR, localizedMessage,
                RequestFailure.NO_FILL
            )
        ))
    }
}
