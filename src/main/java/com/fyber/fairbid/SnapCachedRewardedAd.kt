/*
 * Follows the same slot-filtered Snap listener pattern as the interstitial wrapper, with reward
 * handling added. onRewardEarned sets the reward listener to true for the matching slot. A close
 * after a display result settles any still-open reward as false, then completes closeListener. The
 * instance unregisters from the dispatcher on close or failure.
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

internal class SnapCachedRewardedAd(
    val slotId: String,
    val snapAdKit: SnapAdKit,
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
    val snapGlobalListener: SnapAdEventDispatcher,
    private val adDisplay: AdDisplay
) : CachedAd, SnapAdListener {

    override fun isAvailable() = true

    override fun onAdReady(slot: String?) {
        if (slotId == slot) {
            fetchResult.set(DisplayableFetchResult(this))
        }
    }

    override fun onAdClosed(slot: String?) {
        if (slotId == slot) {
            // The reward and close listeners are resolved only when the display stream already
            // holds a result.
            if (adDisplay.displayEventStream.hasResult()) {
                adDisplay.rewardListener.run {
                    // The reward is set to false only if it is still unresolved. For example, the
                    // sequence reward, then close gives reward true and close true, while close
                    // alone gives reward false.
                    if (!isDone()) {
                        set(false)
                    }
                }

                adDisplay.closeListener.set(true)
            } else {
                // Closing before any display result reports NOT_READY and leaves the reward and
                // close listeners unset.
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
            }

            snapGlobalListener.removeListener(this)
        }
    }

    override fun onRewardEarned(slot: String?) {
        if (slotId == slot) {
            // This may run before or after the impression; onAdClosed then keeps this true value.
            adDisplay.rewardListener.set(true)
        }
    }

    override fun onAdFailed(slot: String?) {
        if (slotId == slot) {
            fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.NO_FILL, "No fill")))

            // Once removed, later events for this slot no longer reach this instance.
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
        Logger.debug("SnapCachedRewardedAd - show() called for slotId $slotId")
        // Outcomes of this call arrive through the slot-filtered callbacks above, not through the
        // returned AdDisplay directly.
        snapAdKit.playAd()

        return adDisplay
    }
}
