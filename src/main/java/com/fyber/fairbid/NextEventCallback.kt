/*
 * Chains the event queue: each successful send calls sendNextEvent, so events go out one after
 * another.
 */
package com.fyber.fairbid

/**
 * Runs once an event has been sent successfully: the queue goes on with its next event.
 */
class NextEventCallback(private val queuingEventSender: QueuingEventSender) : () -> Unit {
    override fun invoke() {
        queuingEventSender.sendNextEvent()
    }
}
