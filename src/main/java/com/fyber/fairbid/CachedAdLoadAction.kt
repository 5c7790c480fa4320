package com.fyber.fairbid

/**
 * Sends [fetchOptions] together with [callback] through the event flow of [eventSender].
 *
 * @property eventSender An instance of [CachedAdEventSender]
 * @property fetchOptions The options passed on to the event flow.
 * @property callback The callback passed on to the event flow.
 */
class CachedAdLoadAction constructor(
    val eventSender: CachedAdEventSender,
    val fetchOptions: OguryFetchOptions,
    val callback: EventCallback
) : () -> Unit {
    override fun invoke() {
        // Invoking the action only hands the options and callback to the event flow; the loading
        // happens there.
        eventSender.eventFlow.send(fetchOptions, callback)
    }
}
