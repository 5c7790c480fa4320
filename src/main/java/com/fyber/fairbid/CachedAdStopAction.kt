package com.fyber.fairbid

/**
 * Makes [eventSender] send its next event.
 *
 * @property eventSender An instance of [CachedAdEventSender]
 */
class CachedAdStopAction constructor(val eventSender: CachedAdEventSender) : () -> Unit {
    override fun invoke() {
        // Stopping means advancing the sender to its next event.
        eventSender.sendNextEvent()
    }
}
