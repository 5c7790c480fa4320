package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

/**
 * Forwards AdMob's [AdListener] callbacks of a cached banner ad to the ad and its fetch result.
 *
 * @param cachedBannerAd The current [AdMobCachedBannerAd] instance.
 * @param fetchResult The fetch result, i.e.: a future that is set in case of success or failure.
 */
internal class CachedBannerAdListener constructor(
        val cachedBannerAd: AdMobCachedBannerAd,
        val fetchResult: SettableFuture<DisplayableFetchResult>
) : AdListener() {

    /**
     * Called when an ad is clicked.
     */
    override fun onAdClicked() {
        Logger.debug("AdMobCachedBannerAd - onClick() triggered")
        // A click is forwarded to the ad's display as a single true event on its click stream.
        cachedBannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    /**
     * Called when an ad request failed.
     */
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        // The ad is told of the error first; the fetch result is completed only afterwards.
        cachedBannerAd.onFetchError(loadAdError)
        // Only these four AdMob codes are mapped; any other code becomes UNKNOWN.
        val reason = when (loadAdError.code) {
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> RequestFailure.INTERNAL
            AdRequest.ERROR_CODE_INVALID_REQUEST -> RequestFailure.CONFIGURATION_ERROR
            AdRequest.ERROR_CODE_NETWORK_ERROR -> RequestFailure.NETWORK_ERROR
            AdRequest.ERROR_CODE_NO_FILL -> RequestFailure.NO_FILL
            else -> RequestFailure.UNKNOWN
        }
        fetchResult.set(
                DisplayableFetchResult(FetchFailure(reason, loadAdError.message))
        )
    }

    /**
     * Called when an impression is recorded for an ad.
     */
    override fun onAdImpression() {
        Logger.debug("AdMobCachedBannerAd - onImpression() triggered")
    }

    /**
     * Called when an ad is loaded.
     */
    override fun onAdLoaded() {
        Logger.debug("AdMobCachedBannerAd - onLoad() triggered")
        // On success the future carries this same cached ad, so the caller displays the instance
        // whose clicks this listener reports.
        fetchResult.set(DisplayableFetchResult(cachedBannerAd))
    }

}
