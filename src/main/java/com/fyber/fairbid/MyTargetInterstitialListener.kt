/*
 * Turns MyTarget interstitial callbacks into FairBid lifecycle signals for one cached
 * interstitial. Load and no-fill settle the fetch future, while display, click and dismiss go to
 * the ad's AdDisplay streams. The listener and the cached ad share that AdDisplay, so the events
 * sent here are what the caller of show sees.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.my.target.ads.InterstitialAd

internal class MyTargetInterstitialListener(
    val interstitialAd: MyTargetCachedInterstitialAd,
    val fetchResult: SettableFuture<DisplayableFetchResult>
) : InterstitialAd.InterstitialAdListener {

    override fun onLoad(ad: InterstitialAd) {
        Logger.debug("MyTargetCachedInterstitialAd - onLoad() triggered")

        // Settles the fetch with the cached holder itself, so the caller can then call show on it.
        fetchResult.set(DisplayableFetchResult(interstitialAd))
    }

    override fun onDisplay(ad: InterstitialAd) {
        Logger.debug("MyTargetCachedInterstitialAd - onImpression() triggered")

        this.interstitialAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onClick(ad: InterstitialAd) {
        Logger.debug("MyTargetCachedInterstitialAd - onClick() triggered")

        this.interstitialAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onNoAd(reason: String, ad: InterstitialAd) {
        Logger.debug("MyTargetCachedInterstitialAd - onError() triggered - ${reason}.")

        // The ad is destroyed before the failure is reported. The SDK's reason text becomes the
        // failure message, and the case is always mapped to NO_FILL.
        this.interstitialAd.ad.destroy()
        fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.NO_FILL, reason)))
    }

    override fun onVideoCompleted(ad: InterstitialAd) {

    }

    override fun onDismiss(ad: InterstitialAd) {
        Logger.debug("MyTargetCachedInterstitialAd - onClose() triggered")

        // Destroying comes before setting closeListener, so the ad is torn down by the time the
        // close is signalled.
        this.interstitialAd.ad.destroy()
        this.interstitialAd.adDisplay.closeListener.set(true)
    }
}
