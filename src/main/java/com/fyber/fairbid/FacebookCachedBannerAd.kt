package com.fyber.fairbid

import com.facebook.ads.AdView
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.request.MediationRequest
import kotlin.jvm.JvmOverloads

/**
 * Facebook cached banner ad.
 *
 * @param bannerAd   the cached facebook banner ad.
 * @param adDisplay the ad display object that handles ad lifecycle state.
 */
internal class FacebookCachedBannerAd @JvmOverloads constructor(
    val bannerAd: AdView,
    val adDisplay: AdDisplay = AdDisplay.newBuilder().build()
) : CachedAd {
    /**
     * The AdView is shown with no loaded-state check. It is wrapped and sent straight away as the
     * display result, and the same adDisplay is returned.
     */
    override fun show(mediationRequest: MediationRequest): AdDisplay {
        Logger.debug("FacebookCachedBannerAd - onShow() called")

        // Wrap the AdView and send the display result
        val bannerContainerView = FacebookBannerWrapper(bannerAd)
        adDisplay.displayEventStream.sendEvent(DisplayResult(bannerContainerView))
        return adDisplay
    }

    /**
     * Always reports available because show() does not depend on a loaded state.
     */
    override fun isAvailable(): Boolean = true
}
