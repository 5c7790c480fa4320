/*
 * Builds the request only when run, on the executor it was queued on, so AdView loads whatever
 * state the builder has at that moment.
 */
package com.fyber.fairbid

import com.google.android.gms.ads.AdRequest

/**
 * Loads the banner's AdView with a request built from the given builder. The listener must be
 * attached to the AdView before this runs.
 */
internal class AdMobBannerLoadTask(
    private val cachedAd: AdMobCachedBannerAd,
    private val requestBuilder: AdRequest.Builder
) : Runnable {

    override fun run() {
        cachedAd.adView.loadAd(requestBuilder.build())
    }
}
