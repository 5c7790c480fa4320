/*
 * Listens to ad lifecycle events. For each interstitial request start, it waits on that request's
 * audit result and then either cancels or schedules the placement's auto-request.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Constants
import java.util.concurrent.ScheduledExecutorService

/**
 * Drives the auto-request retries of interstitial placements, as [retryUntilFilled] says.
 */
class InterstitialLifecycleEventConsumer(
    private val autoRequestController: AutoRequestController,
    private val executor: ScheduledExecutorService,
    private val errorReporter: ErrorReporter
) : EventStream.EventListener<AdEvents.AdEvent> {

    override fun onEvent(event: AdEvents.AdEvent) {
        // Other ad types and other kinds of event pass through without effect.
        if (event.adType == Constants.AdType.INTERSTITIAL && event is AdLifecycleEventStream.RequestStartedEvent) {
            retryUntilFilled(event, autoRequestController, executor)
        }
    }
}

/**
 * A fetch of the request without a fill is retried on the placement's schedule; a fill stops the
 * retries (and resets the schedule). Shared with [RewardedLifecycleEventConsumer].
 */
internal fun retryUntilFilled(
    event: AdLifecycleEventStream.RequestStartedEvent,
    autoRequestController: AutoRequestController,
    executor: ScheduledExecutorService
) {
    // The listener runs on the given executor. The error argument is ignored, so a null result, as
    // from a failed audit, counts as unfilled and schedules a retry.
    event.auditResultFuture.addListener({ result, _ ->
        if (result != null && result.isFilled()) {
            autoRequestController.cancelAutoRequest(event.placementId)
        } else {
            autoRequestController.retry(event.adType, event.placementId)
        }
    }, executor)
}
