/*
 * Turns Ogury banner callbacks into the result of a pending banner fetch. The shared
 * SettableFuture is completed with the cached banner on load, or with a FetchFailure whose reason
 * is mapped from Ogury's numeric error code. Clicks are forwarded to the banner's AdDisplay, while
 * display and close callbacks are ignored.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ogury.core.OguryError
import com.ogury.ed.OguryBannerAdListener

internal class OguryCachedBannerAdListener(
        val fetchResult: SettableFuture<DisplayableFetchResult>,
        val oguryCachedBannerAd: OguryBannerCachedAd): OguryBannerAdListener {
    override fun onAdLoaded() {
        fetchResult.set(DisplayableFetchResult(oguryCachedBannerAd))
    }

    override fun onAdError(oguryError: OguryError?) {
        // A missing error and Ogury error codes 2001, 2008 and 2009 are reported as no fill
        if (oguryError == null ||
            oguryError.errorCode == 2001 ||
            oguryError.errorCode == 2008 ||
            oguryError.errorCode == 2009) {
            // A null error falls back to the message "No fill".
            fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.NO_FILL, oguryError?.message ?: "No fill")))
        } else {
            // All other codes are mapped here. For example, 0 becomes NETWORK_ERROR, 2004 and 2006
            // become ADAPTER_NOT_STARTED, and any code not listed becomes UNKNOWN.
            fetchResult.set(DisplayableFetchResult(FetchFailure(when(oguryError?.errorCode) {
                0 -> RequestFailure.NETWORK_ERROR
                2001, 2008, 2009 -> RequestFailure.NO_FILL
                2002 -> RequestFailure.INTERNAL
                2003 -> RequestFailure.UNAVAILABLE
                2004 -> RequestFailure.ADAPTER_NOT_STARTED
                2005 -> RequestFailure.INTERNAL
                2006 -> RequestFailure.ADAPTER_NOT_STARTED
                2007 -> RequestFailure.INTERNAL
                else -> RequestFailure.UNKNOWN
            }, oguryError?.message ?: "Unknown error")))
        }
    }

    override fun onAdClicked() {
        // Every click sends true on the click stream, and repeated clicks are not filtered out.
        oguryCachedBannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdDisplayed() {
        // no-op
    }

    override fun onAdClosed() {
        // no-op
    }
}
