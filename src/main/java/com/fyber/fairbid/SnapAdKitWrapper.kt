package com.fyber.fairbid

import com.fyber.fairbid.internal.ContextReference
import com.snap.adkit.external.SnapAdKit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wraps the SnapAdKit dependency and registers it under the app id.
 *
 * It also clears the tracked ad id once an ad fails to load, is dismissed, expires or fails to show.
 */
class SnapAdKitWrapper(
    val snapAdKit: SnapAdKit,
    val contextReference: ContextReference,
    val appId: String
) : SnapAdListener,
      Callback {

    /**
     * Holds the ad id that is currently tracked.
     */
    val adReference = AdLoadLimiter()

    /**
     * Must be assigned before first use, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var snapListener: SnapAdEventDispatcher

    /**
     * Registers the SnapAdKit under the app id.
     */
    override fun execute() {
        snapAdKit.register(appId, null)
    }

    val testModeEnabled = AtomicBoolean(false)

    override fun onClick(snapAdId: String?) = Unit

    override fun onAdImpression(snapAdId: String?) = Unit

    override fun onAdClosed(snapAdId: String?) {
        // compareAndSet clears the tracked id only while it still equals this ad's id, so a late
        // callback for an older ad cannot clear a newer one.
        adReference.currentSlotId.compareAndSet(snapAdId, null)
    }

    override fun onAdFailed(snapAdId: String?) {
        adReference.currentSlotId.compareAndSet(snapAdId, null)
    }

    override fun onAdExpired(snapAdId: String?) {
        adReference.currentSlotId.compareAndSet(snapAdId, null)
    }

    override fun onAdFailedToShow(snapAdId: String?) {
        adReference.currentSlotId.compareAndSet(snapAdId, null)
    }
}
