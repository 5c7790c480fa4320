/*
 * Bridges myTarget rewarded-ad callbacks into the fetch future and the AdDisplay of the wrapping
 * MyTargetCachedRewardedAd. The load outcome completes fetchResult: success carries the wrapper,
 * and no-fill carries a NO_FILL failure with the network's reason after the ad is destroyed.
 * Display, click, reward and dismiss callbacks forward to the wrapper's display stream, click
 * stream, reward listener and close listener.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.my.target.ads.Reward
import com.my.target.ads.RewardedAd

internal class MyTargetCachedRewardedAdListener(
    private val rewardedAd: MyTargetCachedRewardedAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : RewardedAd.RewardedAdListener {

    override fun onLoad(ad: RewardedAd) {
        Logger.debug("MyTargetCachedRewardedAd - onLoad() triggered")
        fetchResult.set(DisplayableFetchResult(rewardedAd))
    }

    override fun onNoAd(reason: String, ad: RewardedAd) {
        Logger.debug("MyTargetCachedRewardedAd - onError() triggered - $reason.")
        // The failed ad is destroyed before the failure is published, so it is released before the
        // fetch future completes.
        rewardedAd.ad.destroy()
        fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.NO_FILL, reason)))
    }

    override fun onDisplay(ad: RewardedAd) {
        Logger.debug("MyTargetCachedRewardedAd - onImpression() triggered")
        rewardedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onDismiss(ad: RewardedAd) {
        Logger.debug("MyTargetCachedRewardedAd - onClose() triggered")
        val rewardListener = rewardedAd.adDisplay.rewardListener
        // Report no reward if none was granted before closing
        if (!rewardListener.state.isDone()) {
            // The reward listener is always settled before the close listener is set, so close
            // never arrives with the reward still pending.
            rewardedAd.adDisplay.rewardListener.set(false)
        }
        // The ad is destroyed before the close is reported.
        rewardedAd.ad.destroy()
        rewardedAd.adDisplay.closeListener.set(true)
    }

    override fun onReward(reward: Reward, ad: RewardedAd) {
        Logger.debug("MyTargetCachedRewardedAd - onCompletion() triggered with reward type " + reward.type)
        // Once this sets true, the isDone check in onDismiss keeps the reward from being
        // overwritten with false.
        rewardedAd.adDisplay.rewardListener.set(true)
    }

    override fun onClick(ad: RewardedAd) {
        Logger.debug("MyTargetCachedRewardedAd - onClick() triggered")
        rewardedAd.adDisplay.clickEventStream.sendEvent(true)
    }
}
