/*
 * Drives repeated runs of one task on a scheduled executor, taking each delay from a
 * RetryScheduleBuilder. start runs the task at once, and after a failure the caller calls retry to
 * schedule the next run. cancelScheduled pauses the task, while restart and resetInterval send the
 * schedule back to its first interval. Every state change is synchronized on the task.
 */
package com.fyber.fairbid

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Runs a task, and schedules each further run after the next interval of the schedule. A fixed
 * interval list is finished once every interval has been used; an exponential schedule never is.
 */
open class BaseRetryTask(
    private val task: Runnable,
    private val schedule: RetryScheduleBuilder,
    private val executor: ScheduledExecutorService
) {
    /**
     * Index of the next interval. It grows with each scheduled retry, not with start.
     */
    private var attempt = 0

    @Volatile
    var isFinished = false
        private set

    /**
     * True while the scheduled run has been cancelled and no new one is scheduled.
     */
    @Volatile
    var paused = false
        private set

    @Volatile
    var scheduledFuture: ScheduledFuture<*>? = null
        private set

    /**
     * Runs the task now.
     */
    @Synchronized
    fun start() {
        isFinished = false
        paused = false
        // start leaves attempt unchanged, so the next retry continues where the schedule left off.
        scheduledFuture = executor.schedule(task, 0, TimeUnit.MILLISECONDS)
    }

    /**
     * Starts the schedule over without running the task: the next retry waits the first interval.
     */
    @Synchronized
    fun restart() {
        cancelScheduled()
        // cancelScheduled leaves paused true, so after restart a retry does nothing until start or
        // scheduleNext runs.
        resetInterval()
        isFinished = false
    }

    /**
     * After a failed run: schedules the next one, unless the task is paused.
     */
    @Synchronized
    fun retry() {
        if (!paused) {
            scheduleNext()
        }
    }

    @Synchronized
    fun cancelScheduled() {
        // The cancel does not interrupt, so a run already in progress finishes.
        scheduledFuture?.cancel(false)
        paused = true
    }

    /**
     * Schedules the next run after the next interval, or marks the task finished when no interval
     * is left.
     */
    @Synchronized
    fun scheduleNext() {
        val delay = schedule.delayFor(attempt)
        if (delay == null) {
            // Example: with intervals 1, 5 and 10, attempts 0 to 2 get those delays. Attempt 3
            // gets null, so the task is marked finished and nothing is scheduled.
            isFinished = true
            return
        }
        attempt++
        isFinished = false
        paused = false
        scheduledFuture = executor.schedule(task, delay, schedule.unit)
    }

    /**
     * The next scheduled run uses the first interval again.
     */
    @Synchronized
    fun resetInterval() {
        attempt = 0
    }

    class RetryScheduleBuilder private constructor(
        private val intervals: LongArray?,
        private val factor: Double,
        private val initial: Long,
        val unit: TimeUnit
    ) {
        /**
         * A fixed list of intervals, used in order.
         */
        constructor(vararg intervals: Long, unit: TimeUnit) : this(intervals, 0.0, 0L, unit)

        /**
         * Exponential backoff: initial, initial * factor, initial * factor^2, ...
         */
        constructor(factor: Double, initial: Long, unit: TimeUnit) : this(null, factor, initial, unit)

        /**
         * The delay before the given retry (0 = first), or null when the schedule is used up.
         */
        fun delayFor(attempt: Int): Long? =
            if (intervals != null) {
                // getOrNull turns a used-up list into null. The exponential branch never returns
                // null: factor 2.0 with initial 1000 gives 1000, 2000, 4000 and so on.
                intervals.getOrNull(attempt)
            } else {
                (initial * Math.pow(factor, attempt.toDouble())).toLong()
            }
    }
}
