package com.fyber.fairbid

import com.fyber.fairbid.mediation.abstr.CachedAd
import com.google.android.gms.ads.AdError

/**
 * Base of the AdMob cached ads. The AdMob load and show callbacks report to these hooks; each
 * hook does nothing unless the cached ad overrides it.
 *
 * @param T what a successful load hands over (the loaded AdMob ad, or the banner ad itself).
 */
abstract class AbstractCachedAd<T> : CachedAd {

    open fun onLoad(ad: T) {}

    open fun onFetchError(error: AdError) {}

    open fun onShowError(error: AdError) {}

    open fun onClose() {}

    open fun onImpression() {}
}
