/*
 * Turns InMobi banner events into fetch results and click events for an InMobiCachedBannerAd. A
 * successful load completes the future with the cached ad itself. A fetch or load failure first
 * destroys any banner the ad holds and empties its frame, then completes the future with a mapped
 * failure. Impressions are only logged.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener

/**
 * Bridges InMobi banner callbacks to two outputs: the load outcome completes fetchResult, while
 * clicks go to the ad's display stream.
 */
class InMobiCachedBannerListener(
    private val bannerAd: InMobiCachedBannerAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : BannerAdEventListener() {
    override fun onAdClicked(inMobiBanner: InMobiBanner, map: MutableMap<Any, Any>) {
        Logger.debug("InMobiCachedBannerAd - onClick() triggered")
        // Each click sends true to the ad's own click stream, which is separate from the fetch
        // future.
        bannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdDisplayed(inMobiBanner: InMobiBanner) {
        Logger.debug("InMobiCachedBannerAd - onImpression() triggered")
    }

    override fun onAdFetchFailed(inMobiBanner: InMobiBanner, adRequestStatus: InMobiAdRequestStatus) {
        Logger.debug("InMobiCachedBannerAd - onFetchError() triggered - " + adRequestStatus.statusCode + " - " + adRequestStatus.message + ".")
        // The teardown runs before the result is set, so a failed banner is already destroyed when
        // the fetch future completes; the block is skipped when the ad holds no banner.
        bannerAd.inMobiBanner?.run {
            destroy()
            bannerAd.bannerFrame.removeAllViews()
        }
        fetchResult.set(DisplayableFetchResult(InMobiErrors.InMobiErrorMapper.toFetchFailure(adRequestStatus)))
    }

    /**
     * A load failure completes the fetch with the mapped failure; the ad was never shown, so its
     * display gets no event.
     */
    override fun onAdLoadFailed(inMobiBanner: InMobiBanner, status: InMobiAdRequestStatus) {
        Logger.debug("InMobiCachedBannerAd - onFetchError() triggered - " + status.statusCode + " - " + status.message + ".")
        bannerAd.inMobiBanner?.run {
            destroy()
            bannerAd.bannerFrame.removeAllViews()
        }
        fetchResult.set(DisplayableFetchResult(InMobiErrors.InMobiErrorMapper.toFetchFailure(status)))
    }

    override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
        Logger.debug("InMobiCachedBannerAd - onLoad() triggered")
        fetchResult.set(DisplayableFetchResult(bannerAd))
    }
}
