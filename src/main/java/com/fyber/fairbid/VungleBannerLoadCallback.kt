/*
 * Receives the outcome of a Vungle banner load started by VungleAdapter.performNetworkFetch.
 * Either outcome is delivered as a set DisplayableFetchResult value, so the future is never failed
 * with an exception.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.error.VungleException

/**
 * Completes one pending fetch future, either with bannerAd on load or with a mapped failure on
 * error.
 */
internal class VungleBannerLoadCallback(
    val bannerAd: VungleCachedBannerAd,
    val fetchResult: SettableFuture<DisplayableFetchResult>
) : LoadAdCallback {
    override fun onAdLoad(id: String) {
        Logger.debug("VungleCachedBannerAd - onLoad() triggered")

        // The id argument is not consulted here; the result is always the banner given at
        // construction.
        fetchResult.set(DisplayableFetchResult(bannerAd))
    }

    override fun onError(id: String, exception: VungleException) {
        Logger.debug("VungleCachedBannerAd - onFetchError() triggered - id: ${id} - message: ${exception.localizedMessage}.")

        // The failure type comes from the exception and keeps its message.
        fetchResult.set(DisplayableFetchResult(FetchFailure(VungleErrorMapper.map(exception), exception.message)))
    }
}
