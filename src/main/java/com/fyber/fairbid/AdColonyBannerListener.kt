/*
 * Bridges AdColony banner callbacks to a pending fetch. A fill stores the delivered view on the
 * cached banner and completes fetchResult with that banner, a no-fill completes it with a NO_FILL
 * failure, and clicks go to the cached ad's click stream.
 */
package com.fyber.fairbid

import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyZone
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class AdColonyBannerListener(
    val fetchResult: SettableFuture<DisplayableFetchResult>,
    val cachedBannerAd: AdColonyCachedBannerAd
) : AdColonyAdViewListener() {
    override fun onClicked(ad: AdColonyAdView) {
        Logger.debug("AdColonyCachedBannerAd - onClick() triggered")
        cachedBannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onRequestFilled(adColonyAdView: AdColonyAdView) {
        // The view is attached before the future completes, so whoever reads the result finds it
        // already set.
        cachedBannerAd.adView = adColonyAdView
        // The PMN suffix is appended only when pmnAd is non-null.
        Logger.debug("AdColonyCachedBannerAd: onRequestFilled called for zone id = " + cachedBannerAd.zoneId + (cachedBannerAd.pmnAd?.let { " and PMN = $it" } ?: ""))
        fetchResult.set(DisplayableFetchResult(cachedBannerAd))
    }

    override fun onRequestNotFilled(zone: AdColonyZone) {
        Logger.debug("AdColonyCachedBannerAd: onNoFill called for zone id = " + cachedBannerAd.zoneId + (cachedBannerAd.pmnAd?.let { " and PMN = $it" } ?: ""))
        val fetchFailure = FetchFailure(RequestFailure.NO_FILL, "No fill for the zone")
        fetchResult.set(DisplayableFetchResult(fetchFailure))
    }

}
