/*
 * Translates Ogury callbacks for one cached ad into FairBid fetch and display signals. The loaded
 * flag splits the lifecycle: before onAdLoaded any error completes fetchResult with a
 * FetchFailure, and afterwards errors become display errors on the ad's display stream. onAdLoaded
 * completes the fetch only the first time it fires. The class is open, so format-specific
 * listeners can reuse this mapping.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ogury.core.OguryError
import com.ogury.ed.OguryAdListener
import java.util.concurrent.atomic.AtomicBoolean

open class OguryCachedAdListener<Ad : BaseCachedAd>(
    val fetchResult: SettableFuture<DisplayableFetchResult>,
    val cachedAd: Ad
) : OguryAdListener {

    /**
     * Flipped once by onAdLoaded through compareAndSet, and read by onAdError to decide whether an
     * error concerns loading or showing.
     */
    val loaded = AtomicBoolean(false)

    override fun onAdClicked() {
        cachedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdClosed() {
        // For a rewarded ad, a close that arrives before the close listener completes
        // settles the reward as false. The close is then signalled.
        if (cachedAd.rewarded) {
            if (!cachedAd.adDisplay.closeListener.isDone()) {
                cachedAd.adDisplay.rewardListener.set(false)
            }
        }

        cachedAd.adDisplay.closeListener.set(true)
    }

    override fun onAdDisplayed() {
        cachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    // Error codes are the ones reported by the Ogury SDK
    override fun onAdError(oguryError: OguryError?) {
        // For example, code 2003 after load yields an AD_EXPIRED display error, and a null error
        // yields INTERNAL_ERROR with a generic text. The Ogury message is preferred, and each
        // fixed text is used only when that message is null.
        if (loaded.get()) {
            val displayResult = DisplayResult(
                if (oguryError == null) {
                    DisplayResult.Error(
                        DisplayResult.ErrorType.INTERNAL_ERROR, "Some unknown error occurred", null
                    )
                } else when (oguryError.errorCode) {
                    0 ->
                        DisplayResult.Error(
                            DisplayResult.ErrorType.INTERNAL_ERROR, oguryError.message
                                ?: "No Internet connection", null
                        )

                    2003 ->
                        DisplayResult.Error(
                            DisplayResult.ErrorType.AD_EXPIRED, oguryError.message
                                ?: "The loaded ad is expired. You must call the show method within 4 hours after the load.", null
                        )

                    2005 ->
                        DisplayResult.Error(
                            DisplayResult.ErrorType.NOT_READY, oguryError.message
                                ?: "Another ad is already displayed on the screen.", null
                        )

                    2007 ->
                        DisplayResult.Error(
                            DisplayResult.ErrorType.APP_NOT_FOREGROUND, oguryError.message
                                ?: "You tried to show an ad while the application was in background. Make sure to only call the show method when the application is visible to the user.", null
                        )

                    else ->
                        DisplayResult.Error(
                            DisplayResult.ErrorType.INTERNAL_ERROR, oguryError.message ?: "Some unknown error occurred.", null
                        )
                }
            )

            cachedAd.adDisplay.displayEventStream.sendEvent(displayResult)
        } else {
            // A null error, or code 2001, 2008 or 2009, is reported as NO_FILL. Other codes go
            // through the mapping below, so for example 2004 before load becomes
            // ADAPTER_NOT_STARTED and 0 becomes NETWORK_ERROR.
            val isNoFill = oguryError == null || oguryError.errorCode in listOf(2001, 2008, 2009)

            if (isNoFill) {
                fetchResult.set(DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.NO_FILL,
                        oguryError?.message ?: "No fill"
                    )
                ))
            } else {
                fetchResult.set(DisplayableFetchResult(
                    FetchFailure(
                        when (oguryError?.errorCode) {
                            null -> RequestFailure.UNKNOWN
                            0 -> RequestFailure.NETWORK_ERROR
                            2001, 2008, 2009 -> RequestFailure.NO_FILL
                            2002, 2005, 2007 -> RequestFailure.INTERNAL
                            2003 -> RequestFailure.UNAVAILABLE
                            2004, 2006 ->
                                RequestFailure.ADAPTER_NOT_STARTED
                            else -> RequestFailure.UNKNOWN
                        },
                        oguryError?.message ?: "Unknown error"
                    )
                ))
            }
        }
    }

    override fun onAdLoaded() {
        // compareAndSet turns a duplicate load callback into a no-op, so fetchResult is set at
        // most once from here.
        if (loaded.compareAndSet(false, true)) {
            fetchResult.set(DisplayableFetchResult(cachedAd))
        }
    }
}
