/*
 * Callback interface for per-slot Snap ad events, where a listener implements only the events it
 * cares about. The slot id may be null.
 */
package com.fyber.fairbid

/**
 * Snap ad events for one slot id, as fanned out by SnapAdEventDispatcher. Each method does
 * nothing unless overridden.
 */
interface SnapAdListener {
    fun onAdReady(slotId: String?) = Unit

    fun onAdFailed(slotId: String?) = Unit

    fun onClick(slotId: String?) = Unit

    fun onAdImpression(slotId: String?) = Unit

    fun onAdClosed(slotId: String?) = Unit

    fun onRewardEarned(slotId: String?) = Unit

    fun onAdExpired(slotId: String?) = Unit

    fun onAdFailedToShow(slotId: String?) = Unit
}
