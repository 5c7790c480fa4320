/*
 * Listens to the ad event stream and, for rewarded requests, starts the retry loop of
 * retryUntilFilled with the shared auto-request controller and scheduler.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Constants
import java.util.concurrent.ScheduledExecutorService

/**
 * Drives the auto-request retries of rewarded placements, as [retryUntilFilled] says.
 */
class RewardedLifecycleEventConsumer(
    private val autoRequestController: AutoRequestController,
    private val executor: ScheduledExecutorService,
    private val errorReporter: ErrorReporter
) : EventStream.EventListener<AdEvents.AdEvent> {

    override fun onEvent(event: AdEvents.AdEvent) {
        // Both checks are needed: only request-start events of rewarded ads start retries, and
        // every other event is ignored.
        if (event.adType == Constants.AdType.REWARDED && event is AdLifecycleEventStream.RequestStartedEvent) {
            retryUntilFilled(event, autoRequestController, executor)
        }
    }
}
