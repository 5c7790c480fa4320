/*
 * Loads an AdColony banner for one zone and reports it through a display stream. load and loadPmn
 * both request an ad view with an AdColonyBannerListener that gets the fetch future and this
 * instance. loadPmn also stores the PMN ad and passes its markup as the "adm" option. isAvailable
 * and show both read adView, which nothing in this class assigns, so they see whatever value it
 * holds when they are called.
 */
package com.fyber.fairbid

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.ads.PMNAd

/**
 * An instance built without an explicit adDisplay gets its own newly built one, and show returns
 * that same object on every call.
 */
internal class AdColonyCachedBannerAd @JvmOverloads constructor(
    private val leaderboard: Boolean,
    val zoneId: String,
    val adDisplay : AdDisplay = AdDisplay.newBuilder().build()
) : CachedAd {

    /**
     * Locally stored ad reference.
     */
    var adView: AdColonyAdView? = null
    var pmnAd: PMNAd? = null

    override fun isAvailable() = adView != null

    override fun show(mediationRequest: MediationRequest): AdDisplay {
        Logger.debug("AdColonyCachedBannerAd - show() called")
        // Each call sends exactly one event: the view wrapped for display, or NOT_READY when
        // adView is null.
        if (adView != null) {
            adDisplay.displayEventStream.sendEvent(DisplayResult(AdColonyBannerWrapper(adView!!)))
        } else {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
        return adDisplay
    }

    fun load(fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("AdColonyCachedBannerAd - load() called for zon id = $zoneId")
        val cachedBannerListener = AdColonyBannerListener(fetchResult, this)
        // A leaderboard value of true asks for the LEADERBOARD size and false asks for BANNER;
        // loadPmn picks the size the same way.
        val size = if (leaderboard) AdColonyAdSize.LEADERBOARD else AdColonyAdSize.BANNER
        AdColony.requestAdView(
                zoneId,
                cachedBannerListener,
                size,
                AdColonyAdOptions()
        )
    }

    fun loadPmn(pmnAd: PMNAd, fetchResult: SettableFuture<DisplayableFetchResult>) {
        this.pmnAd = pmnAd
        Logger.debug("AdColonyCachedBannerAd - loadPmn() called for zone id $zoneId and PMN = $pmnAd")
        val cachedBannerListener = AdColonyBannerListener(fetchResult, this)
        val size = if (leaderboard) AdColonyAdSize.LEADERBOARD else AdColonyAdSize.BANNER

        val options = AdColonyAdOptions().apply {
            setOption("adm", pmnAd.markup)
        }

        AdColony.requestAdView(
                zoneId,
                cachedBannerListener,
                size,
                options
        )
    }
}
