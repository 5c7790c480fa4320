/*
 * Relays InMobi interstitial callbacks to FairBid for an InMobiCachedInterstitialAd. A load
 * success completes fetchResult with that wrapper, and a load failure completes it with the status
 * mapped by InMobiErrors.InMobiErrorMapper. Later callbacks push clicks, impressions, display
 * failures and the close signal onto the wrapper's AdDisplay, following the rewarded listener's
 * pattern but with no reward handling.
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

class InMobiInterstitialListener(
    val interstitialAd: InMobiCachedInterstitialAd,
    val fetchResult: SettableFuture<DisplayableFetchResult>
) : InterstitialAdEventListener() {

    override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        Logger.debug("InMobiCachedInterstitialAd - onLoad() triggered")

        fetchResult.set(DisplayableFetchResult(interstitialAd))
    }

    override fun onAdLoadFailed(inMobiInterstitial: InMobiInterstitial, inMobiAdRequestStatus: InMobiAdRequestStatus) {
        Logger.debug(
            "InMobiCachedInterstitialAd - onFetchError() triggered" +
                " - ${inMobiAdRequestStatus.statusCode} - ${inMobiAdRequestStatus.message}."
        )

        // The same future receives either this failure or the wrapper, depending on which load
        // callback arrives.
        fetchResult.set(DisplayableFetchResult(InMobiErrors.InMobiErrorMapper.toFetchFailure(inMobiAdRequestStatus)))
    }

    override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>) {
        Logger.debug("InMobiCachedInterstitialAd - onClick() triggered")

        interstitialAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
        Logger.debug("InMobiCachedInterstitialAd - onClose() triggered")

        // Only the close flag is set; unlike the rewarded listener, there is no reward future to
        // settle.
        interstitialAd.adDisplay.closeListener.set(true)
    }

    override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
        Logger.debug("InMobiCachedInterstitialAd - onShowError() triggered.")

        // The callback supplies no status, so every display failure becomes a fixed INTERNAL_ERROR
        // carrying RequestFailure.INTERNAL.
        val displayResult = DisplayResult(
            DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                "Ad Failed to Show",
                RequestFailure.INTERNAL
            )
        )

        interstitialAd.adDisplay.displayEventStream.sendEvent(displayResult)
    }

    override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        Logger.debug("InMobiCachedInterstitialAd - onImpression() triggered")

        // In this listener, the impression is what reports SUCCESS on the display stream;
        // otherwise that stream only receives the failure above.
        interstitialAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }
}
