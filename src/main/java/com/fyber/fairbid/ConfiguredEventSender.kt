/*
 * Filters analytics events by remote configuration and hands the rest to a shared queue, starting
 * a send when the queue's sending flag allows it.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger

internal class ConfiguredEventSender(
    private val eventQueue: QueuingEventSender,
    val remoteConfig: RemoteConfig
) {
    fun report(event: AnalyticsEvent) {
        val code = event.responseHandler.code
        if (remoteConfig.getBoolean("enabled", true)
            && remoteConfig.getBoolean(code.toString(), true)) {
            if (eventQueue.queue.offer(event)){
                Logger.debug("[QueuingEventSender] The event $code has been queued successfully")
                // Only the caller that flips sending from true to false calls sendNextEvent, so
                // concurrent reports start at most one send.
                if(eventQueue.sending.compareAndSet(true,false)){
                    eventQueue.sendNextEvent()
                }
            } else {
                Logger.debug("[QueuingEventSender] Discarding event $code - the queue has reached its maximum size of 10000")
            }
        } else {
            Logger.format("Event %d is not being sent - disabled by remote configuration.", code)
        }
    }
}
