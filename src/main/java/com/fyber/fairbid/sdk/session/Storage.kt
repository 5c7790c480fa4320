/*
 * Contract for recording session data: toggling persistence, and saving start, duration,
 * completions and per-ad-type impression and click counts.
 */
package com.fyber.fairbid.sdk.session

import com.fyber.fairbid.internal.Constants

interface Storage {
    fun enablePersistence()
    fun disablePersistence()

    fun saveStart(startTimestamp: Long)
    fun saveDuration(duration: Long)
    fun saveCompletions(number: Int)

    fun saveImpressions(adType: Constants.AdType, number: Int)
    fun saveClicks(adType: Constants.AdType, number: Int)
}
