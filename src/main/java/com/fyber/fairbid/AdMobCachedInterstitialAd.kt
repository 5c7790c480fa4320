/*
 * Holds one loaded AdMob interstitial and shows it through the shared AdDisplay. AdMob load, show,
 * close and impression callbacks become display events. onLoad stores the ad, and onFetchError or
 * onShowError clears it, so isAvailable tells whether a loaded ad is held. show checks
 * availability on the calling thread, returns the same AdDisplay at once and runs the actual show
 * on uiExecutor; outcomes arrive later on that AdDisplay's streams.
 */
package com.fyber.fairbid

import android.app.Activity
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.request.MediationRequest
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import java.util.concurrent.ExecutorService

class AdMobCachedInterstitialAd(
    val networkInstanceId: String,
    val activity: Activity,
    val uiExecutor: ExecutorService,
    val adDisplay: AdDisplay
) : AbstractCachedAd<InterstitialAd>() {

    /**
     * Null until onLoad succeeds, and reset to null after any fetch or show error.
     */
    var interstitialAd: InterstitialAd? = null

    override fun isAvailable(): Boolean =
        interstitialAd != null

    override fun onLoad(ad: InterstitialAd) {
        Logger.debug("AdMobCachedInterstitialAd - onLoad() triggered")

        interstitialAd = ad
    }

    override fun show(mediationRequest: MediationRequest): AdDisplay {
        Logger.debug("AdMobCachedInterstitialAd - show() called")

        val display = adDisplay

        // With no ad held, the caller still gets the AdDisplay, already carrying NOT_READY, and
        // nothing is queued on uiExecutor.
        if (isAvailable.not()) {
            display.displayEventStream.sendEvent(DisplayResult.NOT_READY)
            return display
        }

        uiExecutor.execute {
            val showCallback = CachedInterstitialShowCallback(this)
            // The callback is attached before show so it is in place for the show's callbacks; the
            // null checks and log cover the ad being cleared between the availability check and
            // this task running.
            interstitialAd?.fullScreenContentCallback = showCallback
            interstitialAd?.show(activity) ?: run {
                Logger.error("AdMobCachedInterstitialAd - Interstitial ad was not loaded")
            }
        }

        return display
    }

    override fun onFetchError(error: AdError) {
        Logger.debug(
            "AdMobCachedInterstitialAd - onFetchError() triggered" +
                " - ${error.code} - ${error.message}."
        )

        interstitialAd = null
    }

    override fun onShowError(error: AdError) {
        Logger.debug(
            "AdMobCachedInterstitialAd - onShowError() triggered" +
                " - ${error.code} - ${error.message}."
        )

        interstitialAd = null

        val displayResult = DisplayResult(AdMobErrors.toDisplayError(error))
        adDisplay.displayEventStream.sendEvent(displayResult)
    }

    override fun onClose() {
        Logger.debug("AdMobCachedInterstitialAd - onClose() triggered")

        adDisplay.closeListener.set(true)
    }

    override fun onImpression() {
        Logger.debug("AdMobCachedInterstitialAd - onImpression() triggered")

        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }
}
