/*
 * Connects Facebook interstitial, rewarded and banner ads to mediation. performNetworkFetch first
 * checks the foreground activity, the placement id and any PMN ad, and fails the future at once if
 * a check fails. Otherwise it builds the ad on the UI thread and hands the future to that ad
 * type's listener before loading. The future is returned before loading starts, so callers always
 * wait on it.
 */
package com.fyber.fairbid

import android.Manifest
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.InterstitialAd
import com.facebook.ads.RewardedVideoAd
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.sdk.R
import java.util.EnumSet

/**
 * Adapter for Facebook interstitial, rewarded and banner ads. Each ad is built and loaded on the
 * UI thread with a listener that completes the fetch future and later drives the ad's display.
 */
class FacebookAdapter : NetworkAdapter() {

    /**
     * The configured ad types are the same three as all supported types, and nothing here narrows
     * them.
     */
    private val enabledAdTypes: EnumSet<AdType> =
        EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER)

    override fun getNetwork(): Network = Network.FACEBOOK

    /**
     * The version comes from the Facebook SDK at runtime.
     */
    override fun getMarketingVersion(): String = AudienceNetworkAds.getSdkVersion()

    @StringRes
    override fun getInstanceNameResource(): Int = R.string.fb_ts_network_instance_placement_id

    @DrawableRes
    override fun getIconResource(): Int = R.drawable.fb_ic_network_default

    override fun getPermissions(): List<String> =
        listOf(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET)

    override fun getActivities(): List<String> = emptyList()

    override fun getAllAdTypeCapabilities(): EnumSet<AdType> =
        EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER)

    override fun getConfiguredAdTypeCapabilities(): EnumSet<AdType> = enabledAdTypes

    /**
     * The adapter counts as present only when the Facebook SDK class can be loaded.
     */
    override fun isOnBoard(): Boolean = Utils.classExists("com.facebook.ads.AudienceNetworkAds")

    /**
     * Facebook needs no app credentials; every ad is addressed by its placement id.
     */
    override fun areCredentialsAvailable() = true

    override fun getCredentialsInfo() = emptyList<String>()

    /**
     * There is nothing to prepare before start; initialization happens in onStart with the
     * application context.
     */
    override fun onInit() {
    }

    override fun onStart() {
        AudienceNetworkAds.initialize(contextReference.app)
    }

    /**
     * Muting, back presses and GDPR consent are not passed to Facebook, and back presses are never
     * consumed.
     */
    override fun muteAdsOnStart(muted: Boolean) {
    }

    override fun onBackPressed() = false

    override fun setGdprConsent(gdprConsent: Int) {
    }

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        // One future per fetch, and every path below returns this same future.
        val fetchResult: SettableFuture<DisplayableFetchResult> = SettableFuture.create()
        val adType = fetchOptions.adType

        // The ads are built with the foreground Activity, so without one the fetch fails at once.
        val activity = contextReference.foregroundActivity
        if (activity == null) {
            return failed(fetchResult, RequestFailure.CONFIGURATION_ERROR, "No Activity")
        }

        // The network instance id is used as the Facebook placement id, so an empty one fails as a
        // configuration error.
        val placementId = fetchOptions.networkInstanceId
        if (placementId.isEmpty()) {
            return failed(fetchResult, RequestFailure.CONFIGURATION_ERROR, "Placement ID not found.")
        }

        // Facebook ads are only loaded by placement, so PMN requests end as NO_FILL.
        if (fetchOptions.pmnAd != null) {
            Logger.debug("FacebookAdapter - PMN = ${fetchOptions.pmnAd}")
            return failed(fetchResult, RequestFailure.NO_FILL, "FacebookAdapter - Facebook does not have programmatic ads.")
        }

        // Each load is posted to the UI thread, so performNetworkFetch returns before the ad
        // object exists.
        when (adType) {
            AdType.INTERSTITIAL -> uiThreadExecutorService.execute {
                Logger.debug("FacebookCachedInterstitialAd - load() called")
                // The activity captured above is used even if it leaves the foreground before the
                // posted task runs.
                val interstitialAd = InterstitialAd(activity, placementId)
                val cachedAd = FacebookCachedInterstitialAd(interstitialAd)
                interstitialAd.setAdListener(FacebookCachedInterstitialAdListener(cachedAd, fetchResult))
                interstitialAd.loadAd()
            }

            AdType.REWARDED -> uiThreadExecutorService.execute {
                Logger.debug("FacebookCachedRewardedVideoAd - load() called")
                val rewardedVideoAd = RewardedVideoAd(activity, placementId)
                val cachedAd = FacebookCachedRewardedVideoAd(rewardedVideoAd)
                rewardedVideoAd.setAdListener(FacebookRewardedVideoAdListener(cachedAd, fetchResult))
                rewardedVideoAd.loadAd()
            }

            AdType.BANNER -> uiThreadExecutorService.execute {
                Logger.debug("FacebookCachedBannerAd - load() called")
                val adView = AdView(activity, placementId)
                val cachedAd = FacebookCachedBannerAd(adView)
                adView.setAdListener(FacebookCachedBannerAdListener(cachedAd, fetchResult))
                adView.loadAd()
            }

            else -> failed(fetchResult, RequestFailure.UNKNOWN, "Unknown ad type - $adType")
        }

        // The future is still unset on the UI-thread paths. For an unsupported ad type, failed has
        // already set it.
        return fetchResult
    }

    /**
     * Sets the failure on the future and returns it, so each early check can end the fetch with
     * one return.
     */
    private fun failed(
        fetchResult: SettableFuture<DisplayableFetchResult>,
        reason: RequestFailure,
        message: String
    ): SettableFuture<DisplayableFetchResult> {
        fetchResult.set(DisplayableFetchResult(FetchFailure(reason, message)))
        return fetchResult
    }
}
