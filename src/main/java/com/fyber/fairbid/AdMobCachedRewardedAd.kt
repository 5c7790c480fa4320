/*
 * Wraps an AdMob rewarded ad for mediation. The load callback hands the ad in through onLoad,
 * show() plays it on the UI executor, and AdMob callbacks are turned into display, reward and
 * close results on the shared AdDisplay. show() returns that AdDisplay at once, so callers read
 * outcomes from its streams and listeners rather than from the return value.
 */
package com.fyber.fairbid

import android.app.Activity
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.request.MediationRequest
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.rewarded.RewardedAd
import java.util.concurrent.ExecutorService

/**
 * Holds one loaded RewardedAd from onLoad until a show error or fetch error clears it.
 * isAvailable is true only while it is held.
 */
internal class AdMobCachedRewardedAd(
    val networkInstanceId: String,
    val activity: Activity,
    private val uiExecutor: ExecutorService,
    val adDisplay: AdDisplay
) :
    AbstractCachedAd<RewardedAd>() {

    private var rewardedAd: RewardedAd? = null

    override fun isAvailable(): Boolean =
        rewardedAd != null

    override fun onLoad(ad: RewardedAd) {
        Logger.debug("AdMobCachedRewardedAd - onLoad() triggered")
        rewardedAd = ad
    }

    override fun show(request: MediationRequest): AdDisplay {
        Logger.debug("AdMobCachedRewardedAd - show() called")

        if (isAvailable) {
            // The ad is shown as a task on uiExecutor, so show() returns before the ad appears.
            // The held ad is read again inside the task, so if it was cleared in the meantime only
            // an error is logged.
            uiExecutor.execute {
                AdMobRewardedCallback(this@AdMobCachedRewardedAd).apply {
                    // One callback object serves as both the full-screen content callback and the
                    // reward listener, so dismissal, show failure, impression and reward all route
                    // back to this instance.
                    rewardedAd?.fullScreenContentCallback = this
                    rewardedAd?.show(activity, this) ?: Logger.error("AdMobCachedRewardedAd - Rewarded ad was not loaded")
                }
            }
        } else {
            // With no ad held, the display stream gets NOT_READY, and reward and close listeners
            // are left unset.
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }

        return adDisplay
    }

    override fun onShowError(adError: AdError) {
        Logger.debug("AdMobCachedRewardedAd - onShowError() triggered - ${adError.code} - ${adError.message}.")
        rewardedAd = null
        adDisplay.displayEventStream.sendEvent(
            DisplayResult(
                AdMobErrors.toDisplayError(adError)
            )
        )
    }

    override fun onClose() {
        Logger.debug("AdMobCachedRewardedAd - onClose() triggered")
        // Reward is set to false only if it is still unresolved, so a reward granted earlier stays
        // true. Either way the reward listener is resolved before closeListener completes.
        if (!adDisplay.rewardListener.isDone()) {
            adDisplay.rewardListener.set(false)
        }
        adDisplay.closeListener.set(true)
    }

    override fun onImpression() {
        Logger.debug("AdMobCachedRewardedAd - onImpression() triggered")
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onFetchError(adError: AdError) {
        Logger.debug("AdMobCachedRewardedAd - onFetchError() triggered - ${adError.code} - ${adError.message}.")
        // Only the held ad is cleared here; the fetch failure itself is reported by the load
        // callback.
        rewardedAd = null
    }
}
