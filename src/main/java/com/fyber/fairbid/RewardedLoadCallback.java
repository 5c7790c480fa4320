/*
 * Bridges a marketplace rewarded load to the fetch future the adapter handed out. The marketplace
 * calls onAdLoaded or onAdLoadFailed, and either way fetchResult is completed with a
 * DisplayableFetchResult, so a failure arrives as a set value and never as an exception on the
 * future.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadListener;
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedAd;

/**
 * Completes a marketplace rewarded fetch: with the loaded ad in its wrapper, or with the load error
 * mapped through toRequestFailure.
 */
public class RewardedLoadCallback implements MarketplaceAdLoadListener<MarketplaceRewardedAd> {
    public final FyberMarketplaceAdapter adapter;
    public final SettableFuture<DisplayableFetchResult> fetchResult;

    public RewardedLoadCallback(FyberMarketplaceAdapter adapter, SettableFuture<DisplayableFetchResult> fetchResult) {
        this.adapter = adapter;
        this.fetchResult = fetchResult;
    }

    @Override
    public void onAdLoaded(MarketplaceRewardedAd ad) {
        // RewardedAdWrapper is an inner class of FyberMarketplaceAdapter, so it is created through
        // the adapter instance.
        fetchResult.set(new DisplayableFetchResult(adapter.new RewardedAdWrapper(ad)));
    }

    @Override
    public void onAdLoadFailed(MarketplaceAdLoadError error) {
        // The failure type comes from toRequestFailure, while the error's text is appended to the
        // message.
        fetchResult.set(new DisplayableFetchResult(new FetchFailure(
                FyberMarketplaceAdapter.toRequestFailure(adapter, error), "Marketplace rewarded load failed: " + error)));
    }
}
