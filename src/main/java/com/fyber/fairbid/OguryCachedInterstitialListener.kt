/*
 * Adds no members: all callback handling comes from OguryCachedAdListener, and this class only
 * lets it serve as an Ogury interstitial listener.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ogury.ed.OguryInterstitialAdListener

internal class OguryCachedInterstitialListener(
    fetchResult: SettableFuture<DisplayableFetchResult>,
    cachedOguryAd: OguryCachedInterstitialAd
) : OguryCachedAdListener<OguryCachedInterstitialAd>(fetchResult, cachedOguryAd),
    OguryInterstitialAdListener
