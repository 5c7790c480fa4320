/*
 * Completes a pending Vungle interstitial fetch. A successful load resolves the future with the
 * cached wrapper, and an error resolves it with a failure mapped by VungleErrorMapper.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.error.VungleException

internal class VungleInterstitialLoadListener(
    private val interstitialAd: VungleCachedInterstitialAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : LoadAdCallback {

    override fun onAdLoad(id: String) {
        Logger.debug("VungleCachedInterstitialAd - onLoad() triggered")
        // The placement id passed in is not checked; the wrapper given at construction is always
        // the result.
        fetchResult.set(DisplayableFetchResult(interstitialAd))
    }

    override fun onError(id: String, exception: VungleException) {
        Logger.debug("VungleCachedInterstitialAd - onFetchError() triggered - " +
                "id: $id - message: ${exception.localizedMessage}.")
        // The log line uses localizedMessage, while the failure carries exception.message.
        fetchResult.set(DisplayableFetchResult(
                FetchFailure(VungleErrorMapper.map(exception), exception.message)))
    }
}
