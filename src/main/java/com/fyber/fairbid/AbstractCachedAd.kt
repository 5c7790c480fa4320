/*
 * Adds five abstract hooks to CachedAd: one for each load outcome, one for a failed show, and one
 * each for close and impression. Every subclass therefore handles the same AdMob events, and T
 * fixes what onLoad receives.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.abstr.CachedAd
import com.google.android.gms.ads.AdError

/**
 * Base of the AdMob cached ads. The AdMob load and show callbacks report to these hooks.
 *
 * @param T what a successful load hands over (the loaded AdMob ad, or the banner ad itself).
 */
abstract class AbstractCachedAd<T> : CachedAd {

    abstract fun onLoad(ad: T)

    abstract fun onFetchError(error: AdError)

    abstract fun onShowError(error: AdError)

    abstract fun onClose()

    abstract fun onImpression()
}
