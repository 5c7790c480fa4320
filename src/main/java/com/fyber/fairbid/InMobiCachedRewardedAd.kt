/*
 * Wraps an InMobi interstitial used for rewarded placements. It reports readiness from the InMobi
 * object and shows it on uiExecutor, while events flow to the shared AdDisplay.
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

class InMobiCachedRewardedAd(
    val placementId: Long,
    val contextReference: ContextReference,
    val uiExecutor: ExecutorService,
    val adDisplay: AdDisplay
) :
    CachedAd {

    /**
     * Must be assigned before it is read, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var adListener: InMobiCachedRewardedAdListener
    var interstitial: InMobiInterstitial? = null

    override fun isAvailable(): Boolean {
        // False when no interstitial is attached, as well as when InMobi reports it not ready.
        return interstitial?.isReady ?: false
    }

    override fun show(mediationRequest: MediationRequest): AdDisplay {
        Logger.debug("InMobiCachedRewardedAd - show() called")

        val display = adDisplay

        // A not-ready ad returns the AdDisplay already holding NOT_READY, without queuing a show.
        if (this.isAvailable.not()) {
            display.displayEventStream.sendEvent(DisplayResult.NOT_READY)
            return display
        }

        uiExecutor.execute {
            interstitial?.show() ?: run {
                Logger.error("InMobiCachedRewardedAd - Rewarded ad was not loaded")
            }
        }

        return display
    }
}
