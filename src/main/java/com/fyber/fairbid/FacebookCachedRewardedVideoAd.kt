/*
 * Wraps a Facebook rewarded video so it can be checked and shown through the CachedAd contract,
 * with outcomes reported on a single AdDisplay.
 */
package com.fyber.fairbid

import com.facebook.ads.RewardedVideoAd
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.request.MediationRequest
import kotlin.jvm.JvmOverloads

/**
 * JvmOverloads lets Java callers leave out adDisplay and get a freshly built one.
 */
internal class FacebookCachedRewardedVideoAd @JvmOverloads constructor(
    val rewardedVideoAd: RewardedVideoAd,
    val adDisplay: AdDisplay = AdDisplay.newBuilder().build()
) : CachedAd {
    override fun isAvailable(): Boolean =
        rewardedVideoAd.isAdLoaded

    override fun show(mediationRequest: MediationRequest): AdDisplay {
        Logger.debug("FacebookCachedRewardedVideoAd - show() called")
        // When the ad is not loaded, NOT_READY is sent instead of calling show(). The same
        // adDisplay is returned in both cases.
        if (!rewardedVideoAd.isAdLoaded) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        } else {
            rewardedVideoAd.show()
        }
        return adDisplay
    }
}
