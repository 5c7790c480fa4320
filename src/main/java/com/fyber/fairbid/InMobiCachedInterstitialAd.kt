/*
 * Holds an InMobi interstitial for later display; it counts as ready only when the interstitial
 * exists and reports isReady. If it is not ready, show sends NOT_READY on the shared AdDisplay.
 * Otherwise show posts the native show call to the UI executor and returns the same AdDisplay at
 * once, so display events reach it later.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.request.MediationRequest
import com.inmobi.ads.InMobiInterstitial
import java.util.concurrent.ExecutorService

class InMobiCachedInterstitialAd(
    val placementId: Long,
    val contextReference: ContextReference,
    private val uiExecutor: ExecutorService,
    val adDisplay: AdDisplay,
) : CachedAd {

    /**
     * Must be assigned before it is first read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adListener: InMobiInterstitialListener

    var interstitial: InMobiInterstitial? = null

    override fun isAvailable(): Boolean {
        return interstitial?.isReady ?: false
    }

    override fun show(mediationRequest: MediationRequest): AdDisplay {
        Logger.debug("InMobiCachedInterstitialAd - show() called")

        val display = adDisplay
        if (!isAvailable()){
            display.displayEventStream.sendEvent(DisplayResult.NOT_READY)
            return display
        }

        // The interstitial is read again on the UI executor's thread. If it is null by then, only
        // an error is logged.
        uiExecutor.execute {
            interstitial?.show()
                ?: Logger.error("InMobiCachedInterstitialAd - Interstitial ad was not loaded")
        }

        return display
    }
}
