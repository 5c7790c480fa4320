/*
 * Wraps a MyTarget interstitial for one slot, created lazily with the given test devices. show
 * only starts it and returns the shared AdDisplay. Display, click and close events are sent by
 * MyTargetInterstitialListener, not here.
 */
package com.fyber.fairbid

import android.app.Activity
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.request.MediationRequest
import com.my.target.ads.InterstitialAd

internal class MyTargetCachedInterstitialAd(
    slotId: Int,
    val activity: Activity,
    val testDevices: Set<String> = setOf(),
    val adDisplay: AdDisplay = AdDisplay.newBuilder().build(),
) : CachedAd {

    private val adLazy = lazy {
        InterstitialAd(slotId, activity).also {
            it.withTestDevices(*testDevices.toTypedArray())
        }
    }

    val ad by adLazy

    override fun show(mediationRequest: MediationRequest): AdDisplay {
        Logger.debug("MyTargetCachedInterstitialAd - show() called")

        // If the listener has not touched ad yet, this first access builds it.
        ad.show()

        return adDisplay
    }

    override fun isAvailable(): Boolean {
        return true
    }
}
