/*
 * Registers as a response-handler callback that calls retry on failure and runs the onSuccess
 * lambda on success. Its delays of 10, 20, 40, 80, 160 and 300 seconds are handed to the base
 * retry schedule.
 */
package com.fyber.fairbid

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class BackoffRetryTask(task: Runnable, service: ScheduledExecutorService, val onSuccess: () -> Unit) :
    BaseRetryTask(
        task,
        BaseRetryTask.RetryScheduleBuilder(*BACKOFF_SCHEDULE_SECONDS, unit = TimeUnit.SECONDS),
        service
    ), BaseResponseHandler.Callback {

    override fun onSuccess() {
        onSuccess.invoke()
    }

    override fun onFailure() {
        retry()
    }

    companion object {
        @JvmField
        val BACKOFF_SCHEDULE_SECONDS = longArrayOf(10, 20, 40, 80, 160, 300)
    }
}
