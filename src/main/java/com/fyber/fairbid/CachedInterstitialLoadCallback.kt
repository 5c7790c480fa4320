/*
 * Turns the outcome of a Google Mobile Ads interstitial load into a completed fetch future. On
 * failure or success, the cached ad is notified first and the future is set afterwards. This means
 * the cached ad has already handled the outcome by the time anyone waiting on the future is
 * released.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class CachedInterstitialLoadCallback(
    val cachedAd: AbstractCachedAd<InterstitialAd>,
    val fetchResult: SettableFuture<DisplayableFetchResult>
) : InterstitialAdLoadCallback() {

    override fun onAdFailedToLoad(loadError: LoadAdError) {
        cachedAd.onFetchError(loadError)
        // Maps the SDK error code onto the mediation failure enum: for example, ERROR_CODE_NO_FILL
        // becomes NO_FILL, and any code other than the four listed becomes UNKNOWN.
        val requestFailure = when (loadError.code) {
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> RequestFailure.INTERNAL
            AdRequest.ERROR_CODE_INVALID_REQUEST -> RequestFailure.CONFIGURATION_ERROR
            AdRequest.ERROR_CODE_NETWORK_ERROR -> RequestFailure.NETWORK_ERROR
            AdRequest.ERROR_CODE_NO_FILL -> RequestFailure.NO_FILL
            else -> RequestFailure.UNKNOWN
        }
        // The SDK's own message travels with the mapped reason, so the original error text is not
        // lost.
        fetchResult.set(DisplayableFetchResult(FetchFailure(requestFailure, loadError.message)))
    }

    override fun onAdLoaded(ad: InterstitialAd) {
        cachedAd.onLoad(ad)
        // On success the cached ad itself is the displayable result, already holding the loaded
        // ad.
        fetchResult.set(DisplayableFetchResult(cachedAd))
    }
}
