/*
 * Bridges a Facebook banner's callbacks to the mediation layer. A load completes the fetch future
 * with the cached banner as a displayable, an error completes it with a mapped failure, and a
 * click is pushed onto the banner display's click stream. Both outcomes complete the one future
 * passed in at construction.
 */
package com.fyber.fairbid

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

/**
 * Completes the fetch future for a Facebook banner and forwards clicks to the banner's display.
 */
internal class FacebookCachedBannerAdListener(
    val bannerAd: FacebookCachedBannerAd,
    val fetchResult: SettableFuture<DisplayableFetchResult>
) : AdListener {
    override fun onAdLoaded(ad: Ad) {
        Logger.debug("FacebookCachedBannerAd - onLoad() triggered")

        // The fetch succeeds with the cached banner itself, the same object whose display receives
        // the clicks below.
        fetchResult.set(DisplayableFetchResult(bannerAd))
    }

    override fun onError(ad: Ad, adError: AdError) {
        Logger.debug("FacebookCachedBannerAd - onError() triggered - ${adError.errorCode} - ${adError.errorMessage}.")

        // A failed load destroys the banner before the failure is reported.
        bannerAd.bannerAd.destroy()
        fetchResult.set(DisplayableFetchResult(FetchFailure(FacebookErrorMapper.map(adError), adError.errorMessage)))
    }

    override fun onAdClicked(ad: Ad) {
        Logger.debug("FacebookCachedBannerAd - onClick() triggered")

        bannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    /**
     * Impressions are only logged; no display event is sent from here.
     */
    override fun onLoggingImpression(ad: Ad) {
        Logger.debug("FacebookCachedBannerAd - onImpression() triggered")
    }
}
