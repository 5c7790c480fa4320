/*
 * Represents a rewarded Ogury opt-in video ad ready for display. The Ogury ad object is built from
 * the app context and ad unit id on first access, then reused, so the availability check and show
 * act on one instance.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.request.MediationRequest
import com.ogury.ed.OguryOptinVideoAd

class OguryCachedOptinVideoAd(adUnitId: String, contextReference: ContextReference, adDisplay: AdDisplay) : BaseCachedAd(adUnitId, contextReference = contextReference, adDisplay = adDisplay, rewarded = true) {

    private val lazyOguryAd = lazy {
        OguryOptinVideoAd(contextReference.app, adUnitId)
    }

    val oguryAd
        get() = lazyOguryAd.value

    override fun isAvailable() = oguryAd.isLoaded

    override fun show(request: MediationRequest?): AdDisplay {
        // Only starts playback here; no display result is sent from this method.
        oguryAd.show()
        return adDisplay
    }
}
