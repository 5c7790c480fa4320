package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Constants
import java.util.concurrent.ScheduledExecutorService

/**
 * Drives the auto-request retries of rewarded placements: a fetch without a fill is retried
 * on the placement's schedule, a fill stops the retries (and resets the schedule).
 */
class RewardedLifecycleEventConsumer(
    private val autoRequestController: AutoRequestController,
    private val executor: ScheduledExecutorService,
    private val errorReporter: ErrorReporter
) : EventStream.EventListener<AdEvents.AdEvent> {

    override fun onEvent(event: AdEvents.AdEvent) {
        if (event.adType == Constants.AdType.REWARDED && event is AdLifecycleEventStream.RequestStartedEvent) {
            event.auditResultFuture.addListener({ result, _ ->
                if (result != null && result.isFilled()) {
                    autoRequestController.cancelAutoRequest(event.placementId)
                } else {
                    autoRequestController.retry(event.adType, event.placementId)
                }
            }, executor)
        }
    }
}
