/*
 * Connects Vungle to the mediation layer: it reports the network's identity, resources and ad type
 * support, starts the Vungle SDK, and turns each fetch into a Vungle load. onInit has to run
 * before onStart, because it reads and checks the app id that onStart passes to Vungle.init, and
 * the start outcome arrives later through adapterStarted. performNetworkFetch returns a future at
 * once and completes it either right away with a failure or later from a load callback that holds
 * the cached ad.
 */
package com.fyber.fairbid

import android.Manifest
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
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
import com.vungle.warren.AdConfig
import com.vungle.warren.Banners
import com.vungle.warren.InitCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException
import java.util.EnumSet

/**
 * Adapter for Vungle interstitial, rewarded and banner ads. Vungle is started with the app_id of
 * the adapter configuration; ads are then loaded and played by placement id.
 */
class VungleAdapter : NetworkAdapter() {

    /**
     * Holds the same three types as getAllAdTypeCapabilities; this set is the one reported as
     * configured.
     */
    private val enabledAdTypes: EnumSet<AdType> =
        EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER)

    private var appId: String? = null

    override fun getNetwork(): Network = Network.VUNGLE

    override fun getMarketingVersion(): String = Vungle.getSdkVersion()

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
     * The adapter counts as present only when the Vungle SDK class can be found at runtime.
     */
    override fun isOnBoard(): Boolean = Utils.classExists("com.vungle.warren.Vungle")

    /**
     * Only checks that "app_id" is set in the configuration; onInit does the actual read.
     */
    override fun areCredentialsAvailable(): Boolean = !isConfigEmpty("app_id")

    override fun getCredentialsInfo(): List<String> = listOf("App ID: $appId")

    @Throws(FetchException::class)
    override fun onInit() {
        // A null or empty app id makes init throw NOT_CONFIGURED.
        appId = configuration.getValue("app_id")
        if (appId.isNullOrEmpty()) {
            throw FetchException(FailureReason.NOT_CONFIGURED, "Vungle's app id is not present.")
        }
    }

    /**
     * Vungle reports the end of its start through the callback, which completes adapterStarted.
     */
    override fun onStart() {
        // Success completes adapterStarted with true, and an error fails it with the
        // VungleException, so anyone waiting sees a failed start as an exception.
        Vungle.init(appId, contextReference.app, object : InitCallback {
            override fun onSuccess() {
                adapterStarted.set(true)
            }

            override fun onError(exception: VungleException) {
                adapterStarted.setException(exception)
            }
        })
    }

    /**
     * Matches onStart, which returns before Vungle's callback completes adapterStarted.
     */
    override fun isAdapterStartAsync(): Boolean = true

    override fun muteAdsOnStart(muted: Boolean) {
    }

    override fun onBackPressed() = false

    override fun setGdprConsent(gdprConsent: Int) {
    }

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        // Every path returns this same future. Early failures complete it before it is returned,
        // and loads complete it later from a callback.
        val fetchResult: SettableFuture<DisplayableFetchResult> = SettableFuture.create()
        val adType = fetchOptions.adType

        val placementId = fetchOptions.networkInstanceId
        // An empty placement id fails at once with CONFIGURATION_ERROR, before the ad type is even
        // looked at.
        if (placementId.isEmpty()) {
            return failed(fetchResult, RequestFailure.CONFIGURATION_ERROR, "Placement ID not found.")
        }

        // Vungle ads are only loaded by placement, so PMN requests end as NO_FILL.
        if (fetchOptions.pmnAd != null) {
            Logger.debug("VungleAdapter - PMN = ${fetchOptions.pmnAd}")
            return failed(fetchResult, RequestFailure.NO_FILL, "VungleAdapter - Vungle does not have programmatic ads.")
        }

        when (adType) {
            // Each load is posted to the UI thread executor, so fetchResult is returned while it
            // is still pending.
            AdType.INTERSTITIAL -> uiThreadExecutorService.execute {
                Logger.debug("VungleCachedInterstitialAd - load() called")
                // The cached ad is built before the load so that the callback can hand it back as
                // the fetch result once Vungle reports it loaded.
                val cachedAd = VungleCachedInterstitialAd(placementId, AdConfig())
                Vungle.loadAd(placementId, VungleInterstitialLoadListener(cachedAd, fetchResult))
            }

            AdType.REWARDED -> uiThreadExecutorService.execute {
                Logger.debug("VungleCachedRewardedVideoAd - load() called")
                val cachedAd = VungleCachedRewardedVideoAd(placementId, AdConfig())
                Vungle.loadAd(placementId, VungleRewardedLoadCallback(cachedAd, fetchResult))
            }

            AdType.BANNER -> uiThreadExecutorService.execute {
                Logger.debug("VungleCachedBannerAd - load() called")
                // The banner size is fixed at AdConfig.AdSize.BANNER, and loadBanner reads it back
                // from the cached ad, so the load and the ad use the same size.
                val cachedAd = VungleCachedBannerAd(placementId, AdConfig.AdSize.BANNER)
                Banners.loadBanner(placementId, cachedAd.bannerSize, VungleBannerLoadCallback(cachedAd, fetchResult))
            }

            else -> failed(fetchResult, RequestFailure.UNKNOWN, "Unknown ad type - $adType")
        }

        return fetchResult
    }

    /**
     * Completes the future with a FetchFailure of the given reason and message and returns it, so
     * callers can return the result in one expression.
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
