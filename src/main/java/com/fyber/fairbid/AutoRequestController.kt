/*
 * Decides whether a placement may be requested again and drives the retry task kept for each
 * placement id. retry checks isRequestEnabled, then schedules that placement's task only if it is
 * not already waiting. Pause signals reset the interval of every registered task, resume signals
 * restart every task, and cancelAutoRequest drops one task. Both maps are concurrent, so entries
 * may be read and changed from several threads.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Controls retry completion and pausing.
 * Controls whether a specific placement can be requested or not.
 */
class AutoRequestController @JvmOverloads constructor(
    private val defaultEnabled: Boolean,
    val scheduledExecutorService: ScheduledExecutorService,
    val retryIntervalsProvider: () -> BaseRetryTask.RetryScheduleBuilder = { BaseRetryTask.RetryScheduleBuilder(*retryIntervals, unit = TimeUnit.SECONDS) }
) : PauseSignal.PauseSignalListener {
    /**
     * Keeps track of the placement IDs that can be requested or not.
     * Used by [isRequestEnabled]
     */
    val autoRequestStates = ConcurrentHashMap<Int, Boolean>()
    // Holds the retry task for each placement id; retry does nothing for an id with no entry,
    // because the lookup uses a safe call.
    val retryManagers = ConcurrentHashMap<Int, BaseRetryTask>()

    fun retry(adType: Constants.AdType, placementId: Int) {
        if (isRequestEnabled(adType, placementId)) {
            // Reschedules an existing retry task unless one is already pending.
            retryManagers[placementId]?.run {
                // A paused task drops its scheduled run first, and because pending is then false
                // it is always scheduled again. Example: an unpaused, unfinished task whose future
                // is not done counts as pending and is left alone, while one whose future is done
                // or null gets scheduled again.
                if (paused) {
                    cancelScheduled()
                }
                val pending = !paused && !isFinished && scheduledFuture?.isDone == false
                if (!pending) {
                    scheduleNext()
                    Logger.debug("AutoRequestController - Retrying request for $adType - $placementId...")
                }
            }
        } else {
            Logger.debug("AutoRequestController - The placement $adType - $placementId is disabled for requesting")
        }
    }

    fun isRequestEnabled(adType: Constants.AdType, placementId: Int): Boolean =
        if(adType == Constants.AdType.BANNER){
            true
        } else {
            autoRequestStates[placementId] ?: defaultEnabled
        }

    override fun onPause(pauseSignal: PauseSignal) {
        for ((placementId, retryController) in retryManagers) {
            Logger.debug("AutoRequestController - Resetting retry interval for placement $placementId")
            retryController.resetInterval()
        }
    }

    override fun onResume(pauseSignal: PauseSignal) {
        for ((placementId, retryController) in retryManagers) {
            Logger.debug("AutoRequestController - Resuming retry mechanism for placement $placementId")
            // Cancelling before scheduling leaves each resumed task with one fresh schedule and
            // not the old one as well.
            retryController.cancelScheduled()
            retryController.scheduleNext()
        }
    }

    fun cancelAutoRequest(placementId: Int) {
        retryManagers.remove(placementId)?.run {
            resetInterval()
            Logger.debug("AutoRequestController - Stopping retry mechanism for $placementId")
        }
    }

    companion object ScheduleDefaults {
        /**
         * Retry intervals in seconds.
         */
        private val retryIntervals = longArrayOf(10L, 20L, 40L, 80L, 160L, 320L)
    }
}
