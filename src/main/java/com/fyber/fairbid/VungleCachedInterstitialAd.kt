/*
 * Represents a loaded Vungle interstitial placement, checking readiness and playing it through the
 * static Vungle API by instance id.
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

internal class VungleCachedInterstitialAd @JvmOverloads constructor(
    val instanceId: String,
    val globalConfig: AdConfig,
    val adDisplay: AdDisplay = AdDisplay.newBuilder().build()
) : CachedAd {

    /**
     * Availability is asked of the SDK on each call rather than cached, keyed only by instanceId.
     */
    override fun isAvailable() = Vungle.canPlayAd(instanceId)

    override fun show(mediationRequest: MediationRequest): AdDisplay {
        Logger.debug("VungleCachedInterstitialAd - show() called")
        if (!Vungle.canPlayAd(instanceId)) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        } else {
            // A new callback bound to this wrapper is created for each show, so playback events
            // reach this adDisplay.
            val playAdCallback = VungleInterstitialCallback(this)
            Vungle.playAd(instanceId, globalConfig, playAdCallback)
        }
        return adDisplay
    }

}
