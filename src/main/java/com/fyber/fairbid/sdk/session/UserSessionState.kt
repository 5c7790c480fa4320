/*
 * Mutable state of one session's counters; the two maps are held by reference, so writes through
 * them change this state directly.
 */
package com.fyber.fairbid.sdk.session

import com.fyber.fairbid.internal.Constants.AdType
import java.util.EnumMap

/**
 * One user session: when it started, how long it lasted (ms) and its clicks and impressions per
 * ad type and rewarded completions.
 */
class UserSessionState(
    val startTimestamp: Long,
    var duration: Long,
    val clicks: EnumMap<AdType, Int>,
    val impressions: EnumMap<AdType, Int>,
    var completions: Int
) {
    /**
     * An ad type never counted reads as 0.
     */
    fun clicksFor(adType: AdType): Int = clicks[adType] ?: 0

    fun impressionsFor(adType: AdType): Int = impressions[adType] ?: 0
}
