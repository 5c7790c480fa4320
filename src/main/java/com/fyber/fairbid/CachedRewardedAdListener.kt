package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ogury.ed.OguryOptinVideoAdListener
import com.ogury.ed.OguryReward

/**
 * A concrete implementation of [OguryCachedAdListener] for opt-in video ads that also handles rewards.
 *
 * @param fetchResult The fetch result, i.e.: a future that is set in case of success or failure.
 * @param cachedRewardedAd The [OguryCachedOptinVideoAd] opt-in video ad instance.
 */
class CachedRewardedAdListener constructor(
        fetchResult: SettableFuture<DisplayableFetchResult>,
        cachedRewardedAd: OguryCachedOptinVideoAd
) : OguryCachedAdListener<OguryCachedOptinVideoAd>(fetchResult, cachedRewardedAd),
    OguryOptinVideoAdListener {


    override fun onAdRewarded(reward: OguryReward?) {
        // A null reward is ignored and no reward is signalled. Currency name and value are only
        // logged; the reward listener just receives true.
        if (reward != null) {
            Logger.debug("OguryAdapter - onAdRewarded - Currency ${reward.name} with value ${reward.value}")
            cachedAd.adDisplay.rewardListener.set(true)
        }
    }
}
