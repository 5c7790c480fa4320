/*
 * Wraps a Vungle placement as a rewarded cached ad. Both availability and show ask the Vungle SDK
 * whether the placement can play. Show then either reports NOT_READY on the display stream or
 * starts playback with a listener built around this ad, and returns the same AdDisplay in both
 * cases.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.request.MediationRequest
import com.vungle.warren.AdConfig
import com.vungle.warren.Vungle

import kotlin.jvm.JvmOverloads

class VungleCachedRewardedVideoAd @JvmOverloads constructor(
    val instanceId: String,
    val globalConfig: AdConfig,
    val adDisplay: AdDisplay = AdDisplay.newBuilder().build()
) : CachedAd {

    /**
     * The SDK is queried on every call, and no loaded flag is kept.
     */
    override fun isAvailable() = Vungle.canPlayAd(instanceId)

    override fun show(mediationRequest: MediationRequest): AdDisplay {
        Logger.debug("VungleCachedRewardedVideoAd - show() called")

        // The check is repeated because show can be called without a prior isAvailable check or
        // after availability has changed.
        if (!Vungle.canPlayAd(instanceId)) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        } else {
            Vungle.playAd(
                instanceId,
                globalConfig,
                VungleRewardedAdListener(this)
            )
        }

        return adDisplay
    }
}
