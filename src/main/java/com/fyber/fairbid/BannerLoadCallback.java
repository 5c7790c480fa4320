/*
 * Settles the fetch future for one marketplace banner load on either outcome, so whoever waits on
 * it always receives a fetch result.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadListener;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerAd;

/**
 * Completes a marketplace banner fetch: with the loaded ad in its wrapper, or with the load error
 * mapped through toRequestFailure.
 */
public class BannerLoadCallback implements MarketplaceAdLoadListener<MarketplaceBannerAd> {
    public final FyberMarketplaceAdapter adapter;
    public final SettableFuture<DisplayableFetchResult> fetchResult;

    public BannerLoadCallback(FyberMarketplaceAdapter adapter, SettableFuture<DisplayableFetchResult> fetchResult) {
        this.adapter = adapter;
        this.fetchResult = fetchResult;
    }

    @Override
    public void onAdLoaded(MarketplaceBannerAd ad) {
        // The wrapper is an inner class of the adapter, so each wrapped ad is tied to this adapter
        // instance.
        fetchResult.set(new DisplayableFetchResult(adapter.new BannerAdWrapper(ad)));
    }

    @Override
    public void onAdLoadFailed(MarketplaceAdLoadError error) {
        // A failed load still completes the future normally. It carries a FetchFailure with the
        // reason from toRequestFailure and the error's text.
        fetchResult.set(new DisplayableFetchResult(new FetchFailure(
                FyberMarketplaceAdapter.toRequestFailure(adapter, error), "Marketplace banner load failed: " + error)));
    }
}
