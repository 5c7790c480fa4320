/*
 * Completes a rewarded Vungle fetch through the given future. A successful load sets it to a
 * result holding the cached ad. A load error sets it to a fetch failure whose type comes from
 * VungleErrorMapper.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.error.VungleException

class VungleRewardedLoadCallback(
    private val rewardedVideoAd: VungleCachedRewardedVideoAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : LoadAdCallback {
    override fun onAdLoad(id: String) {
        Logger.debug("VungleCachedRewardedVideoAd - onLoad() triggered")
        // The result wraps the ad itself, so the caller later shows this same object, which checks
        // the SDK again before playing.
        fetchResult.set(
            DisplayableFetchResult(rewardedVideoAd)
        )
    }

    /**
     * Unlike playback errors, load errors are typed through VungleErrorMapper and carry message rather
     * than localizedMessage.
     */
    override fun onError(id: String, exception: VungleException) {
        Logger.debug("VungleCachedRewardedVideoAd - onFetchError() triggered " +
                "- id: $id - message: ${exception.localizedMessage}.")
        // The future is set rather than failed, so callers receive a failure value instead of an
        // exception.
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    VungleErrorMapper.map(exception),
                    exception.message
                )
            )
        )
    }
}
