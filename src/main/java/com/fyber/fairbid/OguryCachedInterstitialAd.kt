/*
 * Wraps an Ogury interstitial that is built lazily, from the app context and the ad unit id, the
 * first time oguryAd is read.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.request.MediationRequest
import com.ogury.ed.OguryInterstitialAd

internal class OguryCachedInterstitialAd(
    adUnitId: String,
    contextReference: ContextReference,
    adDisplay: AdDisplay
) : BaseCachedAd(adUnitId, contextReference, adDisplay) {

    private val interstitialAd = lazy {
            OguryInterstitialAd(
                contextReference.app,
                adUnitId
            )
        }

    override fun isAvailable(): Boolean = oguryAd.isLoaded

    /**
     * Starts the Ogury ad and returns adDisplay at once, without sending it any event here.
     */
    override fun show(mediationRequest: MediationRequest?): AdDisplay {
        oguryAd.show()
        return adDisplay
    }

    val oguryAd: OguryInterstitialAd
        get() = interstitialAd.value
}
