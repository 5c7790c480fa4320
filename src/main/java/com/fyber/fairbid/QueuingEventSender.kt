/*
 * Sends queued analytics events one at a time. sendNextEvent takes the head of a bounded queue and
 * starts a retrying send for it. Each attempt is gated by the context's pause signal through a
 * ForegroundRunnable on the io executor. The retry task gets a NextEventCallback that refers back
 * to this sender, and the start handler calls sendNextEvent once the start event succeeds.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

class QueuingEventSender(
    val sender: EventSender,
    private val ioExecutor: ScheduledExecutorService,
    private val foregroundRunnableFactory: ForegroundRunnable.ForegroundRunnableFactory,
) {

    val sending  = AtomicBoolean(false)

    /**
     * Holds at most 10000 events. poll returns null on an empty queue instead of blocking.
     */
    val queue = ArrayBlockingQueue<AnalyticsEvent>(10000)

    fun sendNextEvent() {
        val event: AnalyticsEvent? = queue.poll()
        if (event != null) {
            Logger.debug(String.format("[QueuingEventSender] The event %s will now be sent", event.data.eventId))
            val responseHandler = EventResponseHandler(event.data.eventId)
            // The layers wrap each other from the inside out: the send task, then the
            // EventRunnable, then the pause-gated ForegroundRunnable, then the retry task that
            // drives the attempts.
            val eventRunnable = EventRunnable(SendEventTask(this, event, responseHandler))
            val foregroundRunnable = ForegroundRunnable(
                eventRunnable,
                foregroundRunnableFactory.contextReference.pauseSignal,
                ioExecutor
            )
            val retryTask = BackoffRetryTask(foregroundRunnable, ioExecutor, NextEventCallback(this))
            // The retry task is attached to the response handler before it starts, so it is in place
            // before the first attempt runs.
            responseHandler.addCallback(retryTask)
            retryTask.start()
        } else {
            sending.compareAndSet(false, true)
        }
    }

}
