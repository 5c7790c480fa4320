package com.fyber.fairbid

/**
 * Sends one queued event through the queue's sender, reporting to the event's code.
 */
class SendEventTask(
    private val queuingEventSender: QueuingEventSender,
    private val event: AnalyticsEvent,
    private val eventCode: EventCode
) : Runnable {
    override fun run() {
        queuingEventSender.sender.send(event, eventCode)
    }
}
