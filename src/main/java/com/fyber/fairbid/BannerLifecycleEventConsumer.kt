/*
 * Listens to ad lifecycle events and acts on banners only. A show event cancels the placement's
 * auto-request, and a display result that reports failure asks for a retry.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Constants

/**
 * Drives the auto-request retries of banner placements: a banner request that ends without a
 * banner on screen is retried on the placement's schedule, a shown banner stops the retries.
 */
class BannerLifecycleEventConsumer(
    private val autoRequestController: AutoRequestController,
    private val errorReporter: ErrorReporter
) : EventStream.EventListener<AdEvents.AdEvent> {

    override fun onEvent(event: AdEvents.AdEvent) {
        if (event.adType != Constants.AdType.BANNER) {
            return
        }
        when (event) {
            is AdEvents.ShowEvent -> autoRequestController.cancelAutoRequest(event.placementId)
            is AdLifecycleEventStream.DisplayEvent ->
                if (!event.displayResult.isSuccess) {
                    // The retry is keyed by ad type and placement id. A successful display result
                    // does nothing here.
                    autoRequestController.retry(event.adType, event.placementId)
                }
        }
    }
}
