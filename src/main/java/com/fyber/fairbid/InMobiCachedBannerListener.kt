package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener

/**
 * Bridges InMobi banner callbacks to two outputs: the load outcome completes fetchResult, while
 * clicks and show errors go to the ad's display streams.
 */
class InMobiCachedBannerListener(
    private val bannerAd: InMobiCachedBannerAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : BannerAdEventListener() {
    override fun onAdClicked(inMobiBanner: InMobiBanner, map: MutableMap<Any, Any>) {
        Logger.debug("InMobiCachedBannerAd - onClick() triggered")
        bannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdDisplayed(inMobiBanner: InMobiBanner) {
        Logger.debug("InMobiCachedBannerAd - onImpression() triggered")
    }

    override fun onAdFetchFailed(inMobiBanner: InMobiBanner, adRequestStatus: InMobiAdRequestStatus) {
        Logger.debug("InMobiCachedBannerAd - onFetchError() triggered - " + adRequestStatus.statusCode + " - " + adRequestStatus.message + ".")
        // The banner is destroyed and the frame emptied before failure is reported, so a failed
        // banner does not stay attached. If no banner is held, cleanup is skipped.
        bannerAd.inMobiBanner?.run {
            destroy()
            bannerAd.bannerFrame.removeAllViews()
        }
        // A fetch failure completes the future with the InMobi status mapped to an error.
        fetchResult.set(DisplayableFetchResult(InMobiErrors.InMobiErrorMapper.toFetchFailure(adRequestStatus)))
    }

    /**
     * A load failure completes a pending fetch with the mapped failure and is also reported as an
     * INTERNAL_ERROR display event.
     */
    override fun onAdLoadFailed(inMobiBanner: InMobiBanner, status: InMobiAdRequestStatus) {
        Logger.debug("InMobiCachedBannerAd - onShowError() triggered.")
        bannerAd.inMobiBanner?.run {
            destroy()
            bannerAd.bannerFrame.removeAllViews()
        }
        fetchResult.set(DisplayableFetchResult(InMobiErrors.InMobiErrorMapper.toFetchFailure(status)))
        bannerAd.adDisplay.displayEventStream.sendEvent(
            DisplayResult(
                DisplayResult.Error(
                    DisplayResult.ErrorType.INTERNAL_ERROR,
                    "Error when showing",
                    RequestFailure.INTERNAL
                )
            )
        )
    }

    override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
        Logger.debug("InMobiCachedBannerAd - onLoad() triggered")
        // On success the future completes with the cached ad itself.
        fetchResult.set(DisplayableFetchResult(bannerAd))
    }
}
