/*
 * Receives every Snap AdKit event, handles SDK initialization itself and fans all other events out
 * to registered SnapAdListener instances on executor. Initialization success completes
 * adapterStarted with true. Failures trigger a retry through snapInitializer until the retry
 * budget is used up, then complete it with false. Ad events are matched by type and forwarded with
 * their slotId to each listener's matching method.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger
import com.snap.adkit.external.SnapAdClicked
import com.snap.adkit.external.SnapAdDismissed
import com.snap.adkit.external.SnapAdEventListener
import com.snap.adkit.external.SnapAdImpressionHappened
import com.snap.adkit.external.SnapAdInitFailed
import com.snap.adkit.external.SnapAdInitSucceeded
import com.snap.adkit.external.SnapAdKitEvent
import com.snap.adkit.external.SnapAdLoadFailed
import com.snap.adkit.external.SnapAdLoadSucceeded
import com.snap.adkit.external.SnapAdRewardEarned
import com.snap.adkit.external.SnapBannerAdImpressionRecorded
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger

class SnapAdEventDispatcher(
    val adapterStarted: SettableFuture<Boolean>,
    val snapInitializer: Callback,
    val executor: ExecutorService
) : SnapAdEventListener {

    private val MAX_ATTEMPTS = 3
    /**
     * Counts initialization failures across retries; it is never reset here.
     */
    val attemptCount = AtomicInteger(0)

    val listeners = mutableSetOf<SnapAdListener>()

    /**
     * Returns false when the listener is already registered, since listeners is a set.
     */
    fun addListener(listener: SnapAdListener): Boolean {
        return listeners.add(listener)
    }

    fun removeListener(listener: SnapAdListener): Boolean {
        return listeners.remove(listener)
    }

    override fun onEvent(event: SnapAdKitEvent, slotId: String?) {
        if (event == SnapAdInitSucceeded) {
            adapterStarted.set(true)
        } else if (event is SnapAdInitFailed) {
            Logger.debug("SnapAdListener Snap failed to initialize. ${event.throwable.message}")
            // The failure count is raised before comparing. Failures one to three each call
            // snapInitializer again, and the fourth, with a count of 4 above MAX_ATTEMPTS of 3,
            // completes adapterStarted with false.
            if (attemptCount.addAndGet(1) > MAX_ATTEMPTS) {
                Logger.debug("SnapAdListener Too many attempts already performed - $attemptCount. We'll stop here")
                adapterStarted.set(false)
            } else {
                Logger.debug("SnapAdListener Let's retry - attempt num $attemptCount")
                snapInitializer.execute()
            }
        } else {
            executor.execute {
                Logger.debug("SnapAdListener Snap event $event received for slotId $slotId")

                // Listeners are copied before iterating, so additions or removals during the
                // callbacks do not alter this loop; events not matched below are dropped.
                val listenerSet = listeners.toSet()
                if (event == SnapAdLoadSucceeded) {
                    listenerSet.forEach { it.onAdReady(slotId) }

                } else if (event is SnapAdLoadFailed) {
                    listenerSet.forEach { it.onAdFailed(slotId) }

                } else if (event == SnapAdClicked) {
                    listenerSet.forEach { it.onClick(slotId) }

                } else if (event == SnapAdImpressionHappened) {
                    listenerSet.forEach { it.onAdImpression(slotId) }

                } else if (event == SnapBannerAdImpressionRecorded) {
                    listenerSet.forEach { it.onAdImpression(slotId) }

                } else if (event == SnapAdDismissed) {
                    listenerSet.forEach { it.onAdClosed(slotId) }

                } else if (event == SnapAdRewardEarned) {
                    listenerSet.forEach { it.onRewardEarned(slotId) }
                }
            }
        }
    }
}
