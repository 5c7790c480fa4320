package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.abstr.CachedAd

/**
 * contextReference is a plain parameter and is not stored here. rewarded defaults to false.
 */
abstract class BaseCachedAd(
    val adUnitId: String,
    contextReference: ContextReference,
    val adDisplay: AdDisplay,
    val rewarded: Boolean = false
) : CachedAd
