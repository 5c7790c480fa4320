/*
 * Completes a pending fetch for an AdMob rewarded ad. On load, the ad is stored in the cached ad
 * and the future resolves with that cached ad as displayable. On failure, the cached ad is cleared
 * and the future resolves with a FetchFailure that carries a mapped reason and the SDK's message.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

internal class AdMobRewardedLoadCallback(
    private val cachedAd: AbstractCachedAd<RewardedAd>,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : RewardedAdLoadCallback() {

    override fun onAdFailedToLoad(adError: LoadAdError) {
        cachedAd.onFetchError(adError)
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    when (adError.code) {
                        // Four AdMob error codes map onto RequestFailure values, and any other
                        // code becomes UNKNOWN.
                        AdRequest.ERROR_CODE_INTERNAL_ERROR -> RequestFailure.INTERNAL
                        AdRequest.ERROR_CODE_INVALID_REQUEST -> RequestFailure.CONFIGURATION_ERROR
                        AdRequest.ERROR_CODE_NETWORK_ERROR -> RequestFailure.NETWORK_ERROR
                        AdRequest.ERROR_CODE_NO_FILL -> RequestFailure.NO_FILL
                        else -> RequestFailure.UNKNOWN
                    },
                    adError.message
                )
            )
        )
    }

    override fun onAdLoaded(ad: RewardedAd) {
        // The ad is stored before the future is set, so whoever waits on fetchResult gets a cached
        // ad that already reports available.
        cachedAd.onLoad(ad)
        fetchResult.set(DisplayableFetchResult(cachedAd))
    }
}
