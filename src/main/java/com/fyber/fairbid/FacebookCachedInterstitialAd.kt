/*
 * Wraps a loaded Audience Network interstitial as a CachedAd. Availability mirrors the ad's loaded
 * flag, and show either displays the ad or emits NOT_READY on the display stream, returning the
 * same AdDisplay on every call.
 */
package com.fyber.fairbid

import com.facebook.ads.InterstitialAd
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.request.MediationRequest
import kotlin.jvm.JvmOverloads

internal class FacebookCachedInterstitialAd @JvmOverloads constructor(
        /**
         * The cached facebook interstitial ad.
         */
        val interstitialAd: InterstitialAd,
        val adDisplay: AdDisplay = AdDisplay.newBuilder().build()
) : CachedAd {
    override fun isAvailable(): Boolean = interstitialAd.isAdLoaded

    override fun show(mediationRequest: MediationRequest): AdDisplay {
        Logger.debug("FacebookCachedInterstitialAd - show() called")

        // An ad that is not loaded is never shown; the failure reaches the caller only through the
        // returned AdDisplay.
        if (!interstitialAd.isAdLoaded) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        } else {
            interstitialAd.show()
        }

        return adDisplay
    }
}
