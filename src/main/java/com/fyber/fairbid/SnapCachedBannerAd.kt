/*
 * Connects Snap ad kit events to one banner slot. A load success for the matching slot completes
 * the fetch future with this ad, and a load failure completes it with a no-fill failure. In both
 * cases the load limiter's current slot is cleared, but only if it still holds this slot. Clicks
 * and dismissals both go through handleClick. show wraps the lazily created BannerView and sends
 * it on the shared AdDisplay. isAvailable always returns true.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.request.MediationRequest
import com.snap.adkit.external.BannerView
import com.snap.adkit.external.SnapAdClicked
import com.snap.adkit.external.SnapAdDismissed
import com.snap.adkit.external.SnapAdEventListener
import com.snap.adkit.external.SnapAdKitEvent
import com.snap.adkit.external.SnapAdLoadFailed
import com.snap.adkit.external.SnapAdLoadSucceeded

internal class SnapCachedBannerAd(
    val slotId: String,
    contextReference: ContextReference,
    private val fetchResultFuture: SettableFuture<DisplayableFetchResult>,
    private val adLoadLimiter: AdLoadLimiter,
    private val adDisplay: AdDisplay
) : CachedAd, SnapAdEventListener {
    /**
     * Created from the application context on first access, which happens in show; each later show
     * reuses the same view.
     */
    val bannerView by lazy {
        BannerView(contextReference.app)
    }

    /**
     * Emits a click only for this slot, and only when getOrDefault on the displayed listener
     * yields true (false is the fallback).
     */
    fun handleClick(slot: String?) {
        if (slotId == slot) {
            val displayNotifier = adDisplay.adDisplayedListener
            val called = AdapterInitializer.getOrDefault(displayNotifier, false)
            if (called) {
                Logger.debug("[SnapCachedBannerAd] click received for slotId $slot")
                adDisplay.clickEventStream.sendEvent(true)
            }
        }
    }

    /**
     * Receives Snap events for all slots; only those for this ad's slot are handled.
     */
    override fun onEvent(event: SnapAdKitEvent, slot: String?) {
        Logger.debug("[SnapCachedBannerAd] Snap event $event received for slotId $slot")
        // The success, click and dismiss events are compared with ==, while a load failure is
        // matched by type with is.
        if (event == SnapAdLoadSucceeded) {
            if (slotId == slot) {
                // The limiter is cleared only when this call completed the future. If the future
                // was already set, a repeated success leaves the limiter unchanged. compareAndSet
                // keeps a different slot's entry in place.
                if (fetchResultFuture.set(DisplayableFetchResult(this))) {
                    //clean up for this slot, since the ad already finished loading
                    adLoadLimiter.currentSlotId.compareAndSet(slot, null)
                }
            }
        } else if (event is SnapAdLoadFailed) {
            if (slotId == slot) {
                Logger.debug("[SnapCachedBannerAd] no fill received for slotId $slot")
                //remove this slot, since it already finished loading, with failure
                adLoadLimiter.currentSlotId.compareAndSet(slot, null)
                fetchResultFuture.set(
                    DisplayableFetchResult(
                        FetchFailure(RequestFailure.NO_FILL, "No fill")
                    )
                )
            }
        } else if (event == SnapAdClicked) {
            handleClick(slot)
        } else if (event == SnapAdDismissed) {
            // A dismissal takes the same path as a click, so it also emits a click event when the
            // slot matches and the listener check passes.
            handleClick(slot)
        }
    }

    override fun isAvailable(): Boolean {
        return true
    }

    override fun show(request: MediationRequest?): AdDisplay {
        Logger.debug("[SnapCachedBannerAd] show() called for slotId $slotId")
        adDisplay.displayEventStream.sendEvent(DisplayResult(BannerViewWrapper(bannerView)))
        return adDisplay
    }
}
