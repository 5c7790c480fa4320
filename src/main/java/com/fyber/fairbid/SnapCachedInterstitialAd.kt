/*
 * Represents one Snap interstitial slot registered on a shared SnapAdEventDispatcher. Every
 * callback is ignored unless its slot equals slotId. Ready and failed events resolve the fetch
 * future, and impression, click and close events feed the AdDisplay returned by show(). The
 * listener removes itself from the dispatcher on close or failure. isAvailable() is always true,
 * so readiness is decided by the fetch future.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.request.MediationRequest
import com.snap.adkit.external.SnapAdKit

internal class SnapCachedInterstitialAd(
    val slotId: String,
    val snapAdKit: SnapAdKit,
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
    val snapGlobalListener: SnapAdEventDispatcher,
    private val adDisplay: AdDisplay
) : CachedAd, SnapAdListener {

    override fun isAvailable() = true

    override fun onAdReady(slot: String?) {
        // The comparison uses equals, so a null slot never matches the non-null slotId.
        if (slotId == slot) {
            fetchResult.set(DisplayableFetchResult(this))
        }
    }

    override fun onAdClosed(slot: String?) {
        if (slotId == slot) {
            // A close after a display result completes closeListener. A close with no display
            // result yet is reported as NOT_READY instead, and closeListener is left unset.
            if (adDisplay.displayEventStream.hasResult()) {
                adDisplay.closeListener.set(true)
            } else {
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
            }

            snapGlobalListener.removeListener(this)
        }
    }

    /**
     * Reward events are ignored for this slot type.
     */
    override fun onRewardEarned(slot: String?) {
        // no-op
    }

    override fun onAdFailed(slot: String?) {
        if (slotId == slot) {
            fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.NO_FILL, "No fill")))

            // After removal, this instance receives no further events from the dispatcher.
            snapGlobalListener.removeListener(this)
        }
    }

    override fun onAdImpression(slot: String?) {
        if (slotId == slot) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        }
    }

    override fun onClick(slot: String?) {
        if (slotId == slot) {
            adDisplay.clickEventStream.sendEvent(true)
        }
    }

    override fun show(request: MediationRequest?): AdDisplay {
        Logger.debug("SnapCachedInterstitialAd - show() called for slotId $slotId")
        // playAd() is called without a slot, and its outcome arrives later through the
        // slot-filtered callbacks.
        snapAdKit.playAd()

        return adDisplay
    }

}
