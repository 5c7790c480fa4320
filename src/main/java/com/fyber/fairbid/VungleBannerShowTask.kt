/*
 * Runnable that fetches the prepared Vungle banner for the cached ad's instance id and size and
 * reports it on the AdDisplay. A wrapped banner is sent as a display result, or NOT_READY when no
 * banner comes back.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.vungle.warren.Banners

internal class VungleBannerShowTask(
    private val adDisplay: AdDisplay,
    private val cachedBanner: VungleCachedBannerAd
) : Runnable {
    override fun run() {
        val bannerAd =
            Banners.getBanner(
                cachedBanner.instanceId,
                cachedBanner.bannerSize,
                null)

        if (bannerAd != null) {
            adDisplay.displayEventStream
                .sendEvent(DisplayResult(VungleBannerWrapper(bannerAd)))
        } else {
            adDisplay.displayEventStream
                .sendEvent(DisplayResult.NOT_READY)
        }
    }
}
