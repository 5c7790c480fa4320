/*
 * Cached ad actions send fetch options and a callback through the event flow, then step to the
 * next event.
 */
package com.fyber.fairbid

/**
 * What CachedAdLoadAction and CachedAdStopAction drive: an event flow that takes fetch options
 * with a callback, and a step to the next event.
 */
interface CachedAdEventSender {
    val eventFlow: EventFlow

    fun sendNextEvent()

    interface EventFlow {
        fun send(fetchOptions: OguryFetchOptions, callback: EventCallback)
    }
}
