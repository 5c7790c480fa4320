/*
 * Runnable that hands one event and its response handler to the queue's sender, so that the send
 * can be run by an executor.
 */
package com.fyber.fairbid

/**
 * Sends one queued event through the queue's sender, reporting to its response handler.
 */
class SendEventTask(
    private val queuingEventSender: QueuingEventSender,
    private val event: AnalyticsEvent,
    private val responseHandler: EventResponseHandler
) : Runnable {
    override fun run() {
        queuingEventSender.sender.send(event, responseHandler)
    }
}
