/*
 * Wraps an Ogury banner view as a cached ad. Showing it hands the view to the display stream at
 * once, and it always reports itself available. The view is built lazily from the app that the
 * context reference holds.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.request.MediationRequest
import com.ogury.ed.OguryBannerAdView

class OguryBannerCachedAd(
    adUnitId: String,
    contextReference: ContextReference,
    adDisplay: AdDisplay
) : BaseCachedAd(adUnitId, contextReference, adDisplay) {
    /**
     * The constructor parameter is captured here, so the view is created on first access and then
     * reused.
     */
    val bannerView: OguryBannerAdView by lazy {
        OguryBannerAdView(contextReference.app)
    }

    override fun show(mediationRequest: MediationRequest?): AdDisplay {
        adDisplay.displayEventStream.sendEvent(DisplayResult(OguryBannerDisplayable(bannerView)))

        // For us, the Ad is presented as soon as we provide a [Displayable] to the SDK.
        return adDisplay
    }

    /**
     * Availability never depends on the banner view or on any load state.
     */
    override fun isAvailable() = true
}
