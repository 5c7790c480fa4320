/*
 * Keeps one in-memory session and mirrors every change into UserSessionStorage, so the stored last
 * session tracks it. Show events attach listeners to the displayed ad. Those listeners run on
 * executorService and raise the counters through synchronized methods. Duration is refreshed only
 * when trackBackground or trackAuction is called. start() archives the ending session from
 * storage, not from the in-memory object.
 */
package com.fyber.fairbid.sdk.session

import com.fyber.fairbid.AdEvents
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import java.util.EnumMap
import java.util.concurrent.ScheduledExecutorService

/**
 * Counts the impressions, clicks and rewarded completions of the current user session from the
 * show events, and keeps them in the storage. start() ends the current session, adding it to the
 * stored past sessions (at most maxSessions, the latest), and begins a new one.
 */
class UserSessionTracker(
    private val executorService: ScheduledExecutorService,
    private val clockHelper: Utils.ClockHelper,
    private val storage: UserSessionStorage,
    private val maxSessions: Int
) : EventStream.EventListener<AdEvents.AdEvent> {

    /**
     * Begins at construction time but reaches storage only through start() or a later counter or
     * duration update.
     */
    private var currentSession = newSession(clockHelper.getCurrentTimeMillis())

    @Synchronized
    fun start() {
        val now = clockHelper.getCurrentTimeMillis()
        val lastSession = storage.getLastSession()
        if (lastSession != null) {
            // Example with maxSessions 3: stored starts 1, 2, 3 plus last 4 sort to 1, 2, 3, 4,
            // and only 2, 3, 4 are kept. takeLast throws for a negative maxSessions.
            storage.setStoredSessions(
                (storage.getStoredSessions() + lastSession).sortedBy { it.startTimestamp }.takeLast(maxSessions)
            )
        }
        storage.resetLastSession()
        // now is read once, so the in-memory start and the stored start are equal.
        currentSession = newSession(now)
        storage.saveStart(now)
        Logger.debug("UserSessionTracker - a new user session started")
    }

    /**
     * Returns the live object, so the caller sees later counts change.
     */
    @Synchronized
    fun getCurrentSession(): UserSessionState = currentSession

    /**
     * The app went to the background: the session lasted until now.
     */
    fun trackBackground() {
        updateDuration()
    }

    /**
     * An auction is about to run: the session lasts at least until now.
     */
    fun trackAuction() {
        updateDuration()
    }

    override fun onEvent(event: AdEvents.AdEvent) {
        if (event is AdEvents.ShowEvent) {
            val adType = event.adType
            val adDisplay = event.adDisplay ?: return
            // Counts go to whichever session is current when the listener fires, so an impression
            // that arrives after start() lands in the new session.
            adDisplay.adDisplayedListener.addListener({ displayed: Boolean?, _: Throwable? ->
                if (displayed == true) trackImpression(adType)
            }, executorService)
            // The click future completes with the first click only
            adDisplay.clickEventStream.eventFuture.addListener({ _: Boolean?, error: Throwable? ->
                if (error == null) trackClick(adType)
            }, executorService)
            adDisplay.rewardListener.addListener({ rewarded: Boolean?, _: Throwable? ->
                if (rewarded == true) trackCompletion()
            }, executorService)
        }
    }

    @Synchronized
    private fun updateDuration() {
        currentSession.duration = clockHelper.getCurrentTimeMillis() - currentSession.startTimestamp
        storage.saveDuration(currentSession.duration)
    }

    @Synchronized
    private fun trackImpression(adType: AdType) {
        // A type not yet counted goes from 0 to 1.
        val impressions = currentSession.impressionsFor(adType) + 1
        currentSession.impressions[adType] = impressions
        storage.saveImpressions(adType, impressions)
    }

    @Synchronized
    private fun trackClick(adType: AdType) {
        val clicks = currentSession.clicksFor(adType) + 1
        currentSession.clicks[adType] = clicks
        storage.saveClicks(adType, clicks)
    }

    @Synchronized
    private fun trackCompletion() {
        currentSession.completions++
        storage.saveCompletions(currentSession.completions)
    }

    private fun newSession(start: Long) =
        UserSessionState(start, 0, EnumMap(AdType::class.java), EnumMap(AdType::class.java), 0)
}
