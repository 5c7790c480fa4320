/*
 * Holds an InMobi banner for later display and reports the outcome of showing it through the
 * supplied AdDisplay's event stream. The banner, listener and frame are assigned from outside
 * after construction. show reads bannerFrame only when a banner is present, so the frame must be
 * set before that call.
 */
package com.fyber.fairbid

import android.widget.FrameLayout

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.request.MediationRequest
import com.inmobi.ads.InMobiBanner

class InMobiCachedBannerAd(
    val placementId: Long,
    val contextReference: ContextReference,
    val adDisplay: AdDisplay
) : CachedAd {

    /**
     * While null, show sends a NOT_READY error instead of a display.
     */
    var inMobiBanner: InMobiBanner? = null
    lateinit var adListener: InMobiCachedBannerListener
    lateinit var bannerFrame: FrameLayout

    override fun show(request: MediationRequest): AdDisplay {
        Logger.debug("InMobiCachedBannerAd - onShow() called")
        inMobiBanner?.let {
            // The banner and its frame are wrapped together and sent as a successful display
            // result.
            val display = InMobiBannerDisplay(it, bannerFrame)
            adDisplay.displayEventStream.sendEvent(DisplayResult(display))
        } ?: run {
            adDisplay.displayEventStream.sendEvent(DisplayResult(
                DisplayResult.Error(
                    DisplayResult.ErrorType.NOT_READY,
                    "Error when showing",
                    RequestFailure.INTERNAL)
            ))
        }
        // The same AdDisplay is returned either way, and callers learn success or failure from its
        // event stream.
        return adDisplay
    }

    /**
     * This reports true even when inMobiBanner is null.
     */
    override fun isAvailable() = true
}
