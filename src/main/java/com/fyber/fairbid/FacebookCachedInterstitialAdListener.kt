/*
 * Bridges Facebook interstitial callbacks into FairBid's fetch and display flow. Load outcomes
 * complete the SettableFuture passed in at construction: success completes it with the cached
 * interstitial wrapper, and an error completes it with a mapped FetchFailure. Display, click and
 * dismissal callbacks are pushed onto the wrapper's AdDisplay streams.
 */
package com.fyber.fairbid

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class FacebookCachedInterstitialAdListener(
    private val interstitialAd: FacebookCachedInterstitialAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : InterstitialAdListener {

    override fun onInterstitialDisplayed(ad: Ad) {
        Logger.debug("FacebookCachedInterstitialAd - onImpression() triggered")
        // The display stream is told SUCCESS only when the SDK reports that the interstitial was
        // shown.
        interstitialAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onInterstitialDismissed(ad: Ad) {
        Logger.debug("FacebookCachedInterstitialAd - onClose() triggered")
        // The native ad is destroyed before closeListener is set, so anything reacting to the
        // close sees an ad that has already been released.
        interstitialAd.interstitialAd.destroy()

        interstitialAd.adDisplay.closeListener.set(true)
    }

    override fun onError(ad: Ad, error: AdError) {
        Logger.debug("FacebookCachedInterstitialAd - onError() triggered - ${error.errorCode} - ${error.errorMessage}.")
        interstitialAd.interstitialAd.destroy()
        // Destroys the failed ad and completes the fetch future with a failure whose reason comes
        // from FacebookErrorMapper and whose message is the SDK's own text.
        fetchResult.set(DisplayableFetchResult(FetchFailure(FacebookErrorMapper.map(error), error.errorMessage)))
    }

    override fun onAdLoaded(ad: Ad) {
        Logger.debug("FacebookCachedInterstitialAd - onLoad() triggered")
        // Success completes the future with the wrapper itself, which is later used to show the
        // ad.
        fetchResult.set(DisplayableFetchResult(interstitialAd))
    }

    override fun onAdClicked(ad: Ad) {
        Logger.debug("FacebookCachedInterstitialAd - onClick() triggered")
        interstitialAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onLoggingImpression(ad: Ad) {
        // no-op
    }
}
