/*
 * Integrates the Ogury SDK as a FairBid network adapter. onInit reads and validates the asset key,
 * and onStart passes that key to Ogury.start. performNetworkFetch validates the request, builds an
 * Ogury wrapper for an interstitial, rewarded or banner ad, attaches a listener that holds the
 * returned SettableFuture, and starts the load. That listener completes the future later; a
 * validation failure completes it immediately instead. The test-mode flag is written by
 * setTestMode and read on every fetch to rewrite ad unit ids.
 */
package com.fyber.fairbid

import android.text.TextUtils
import android.util.Pair
import com.fyber.FairBid
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.sdk.R
import com.ogury.ed.OguryBannerAdSize
import com.ogury.sdk.Ogury
import com.ogury.sdk.OguryConfiguration
import java.util.EnumSet
import java.util.concurrent.atomic.AtomicBoolean

internal class OguryAdapter : NetworkAdapter() {
    companion object {
        /**
         * These are the same three types that getAllAdTypeCapabilities builds.
         * getConfiguredAdTypeCapabilities returns this one shared set rather than a new copy.
         */
        @JvmField
        val SUPPORTED_AD_TYPES: EnumSet<AdType> = EnumSet.of(
            AdType.INTERSTITIAL,
            AdType.REWARDED,
            AdType.BANNER
        )
    }

    /**
     * The key stays null until onInit reads it from configuration. onStart and getCredentialsInfo
     * both use whatever value it holds at the time.
     */
    private var assetKey: String? = null
    /**
     * The flag is read and written only through atomic get and getAndSet, and the reference itself
     * is never reassigned.
     */
    private var testModeEnabled = AtomicBoolean(false)

    override fun setGdprConsent(gdprConsent: Int) { /* NOP */
    }

    override fun onStart() {
        // Passes the asset key that onInit stored; if onInit has not run, assetKey is still null
        // here. The monitoring entry tags the Ogury session with the FairBid SDK version.
        Ogury.start(OguryConfiguration.Builder(contextReference.app, assetKey)
            .putMonitoringInfo("fyber_fairbid_mediation_version", FairBid.SDK_VERSION)
            .build())
    }

    @Throws(FetchException::class)
    override fun onInit() {
        assetKey = configuration.getValue("asset_key")
        // TextUtils.isEmpty treats a null key and an empty key alike, so either one fails init
        // with NOT_CONFIGURED.
        if (TextUtils.isEmpty(assetKey)) {
            throw FetchException(
                FailureReason.NOT_CONFIGURED,
                "Ogury's asset key is not present."
            )
        }
    }

    override fun hasTestMode(): Boolean {
        return true
    }

    override fun getTestModeState(): Pair<String, Boolean> {
        // The label describes the rewrite that getInstanceId applies, and the boolean is the
        // flag's current value.
        return Pair("Appending _test to Ad Unit IDs", testModeEnabled.get())
    }

    override fun setTestMode(enabled: Boolean) {
        // The previous value returned by getAndSet is discarded, so this works as a plain set.
        testModeEnabled.getAndSet(enabled)
    }

    override fun getCredentialsInfo(): List<String> {
        return listOf("Asset key: $assetKey")
    }

    override fun getNetwork(): Network {
        return Network.OGURY
    }

    override fun getIconResource(): Int {
        return R.drawable.fb_ic_network_ogury
    }

    override fun getInstanceNameResource(): Int {
        return R.string.fb_ts_network_instance_ad_unit_id
    }

    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
        // Looks up the Ogury entry class by name. It returns SDK_NOT_INTEGRATED when the class is
        // absent and null when it is present, and isOnBoard is derived from that result.
        if (!Utils.classExists("com.ogury.sdk.Ogury")) {
            Logger.error("OguryAdapter - $canonicalName not 'on board': class com.ogury.sdk.Ogury not found in the class path. Make sure you've declared the Ogury dependency.")
            return AdapterDisabledReason.SDK_NOT_INTEGRATED
        }
        return null
    }

    override fun isOnBoard(): Boolean {
        return adapterDisabledReason == null
    }

    override fun getMarketingVersion(): String {
        return Ogury.getSdkVersion().toString()
    }

    override fun getAllAdTypeCapabilities(): EnumSet<AdType> {
        return EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER)
    }

    override fun getConfiguredAdTypeCapabilities(): EnumSet<AdType> {
        return SUPPORTED_AD_TYPES
    }

    override fun areCredentialsAvailable(): Boolean {
        // Checks the same asset_key entry that onInit validates.
        return !isConfigEmpty("asset_key")
    }

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val activity = contextReference.app
        val networkResult = SettableFuture.create<DisplayableFetchResult>()

        // A null contextReference.app fails the fetch with INTERNAL before any SDK call is made.
        if (activity == null) {
            val error = FetchFailure(RequestFailure.INTERNAL, "No Activity")
            networkResult.set(DisplayableFetchResult(error))
        } else if (TextUtils.isEmpty(fetchOptions.networkInstanceId)) {
            val error = FetchFailure(
                RequestFailure.CONFIGURATION_ERROR,
                "There's no ad unit id defined for this request"
            )
            networkResult.set(DisplayableFetchResult(error))
        } else {
            // Each supported branch gives its wrapper a fresh AdDisplay and registers the listener
            // holding networkResult before calling load. The method then returns without waiting
            // for the load to finish.
            when (fetchOptions.adType) {
                AdType.INTERSTITIAL -> {
                    val cachedAd = OguryCachedInterstitialAd(getInstanceId(fetchOptions), contextReference, AdDisplay.newBuilder().build())
                    Logger.debug("OguryCachedInterstitialAd - load() called")
                    cachedAd.oguryAd.setListener(OguryCachedInterstitialListener(networkResult, cachedAd))
                    cachedAd.oguryAd.load()
                }

                AdType.REWARDED -> {
                    val cachedRewardedAd = OguryCachedOptinVideoAd(getInstanceId(fetchOptions), contextReference, AdDisplay.newBuilder().build())
                    Logger.debug("OguryCachedRewardedAd - load() called")
                    cachedRewardedAd.oguryAd.setListener(CachedRewardedAdListener(networkResult, cachedRewardedAd))
                    cachedRewardedAd.oguryAd.load()
                }

                AdType.BANNER -> {
                    val oguryCachedBannerAd = OguryBannerCachedAd(getInstanceId(fetchOptions), contextReference, AdDisplay.newBuilder().build())
                    Logger.debug("OguryCachedBannerAd - load() called")
                    // The ad unit, listener and size are all set before loadAd, and the size is
                    // fixed at 320x50 for every banner request.
                    oguryCachedBannerAd.bannerView.setAdUnit(oguryCachedBannerAd.adUnitId)
                    oguryCachedBannerAd.bannerView.setListener(OguryCachedBannerAdListener(networkResult, oguryCachedBannerAd))
                    oguryCachedBannerAd.bannerView.setAdSize(OguryBannerAdSize.SMALL_BANNER_320x50)
                    oguryCachedBannerAd.bannerView.loadAd()
                }

                else -> {
                    // Any ad type other than the three handled above completes the future at once
                    // with INTERNAL.
                    val error = FetchFailure(
                        RequestFailure.INTERNAL,
                        "Ad type " + fetchOptions.adType + " is not supported"
                    )
                    networkResult.set(DisplayableFetchResult(error))
                }
            }
        }

        // The future may still be pending here and is completed later by the listener registered
        // above.
        return networkResult
    }

    override fun muteAdsOnStart(mute: Boolean) {
        // no-op
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    /**
     * Fully qualified Android permission names reported for this adapter.
     */
    override fun getPermissions(): List<String> {
        return listOf(
            "com.android.alarm.permission.SET_ALARM",
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE"
        )
    }

    /**
     * Activity class names from the io.presage package reported for this adapter.
     */
    override fun getActivities(): List<String> {
        return listOf(
            "io.presage.interstitial.ui.InterstitialActivity",
            "io.presage.interstitial.ui.InterstitialAndroid8TransparentActivity",
            "io.presage.interstitial.ui.InterstitialAndroid8RotableActivity",
            "io.presage.mraid.browser.ShortcutActivity",
            "io.presage.mraid.browser.Android8AndLaterShortcutActivity"
        )
    }

    private fun getInstanceId(fetchOptions: FetchOptions): String {
        // With test mode on, an instance id of "abc" becomes "abc_test"; otherwise the id is used
        // unchanged.
        return if (testModeEnabled.get()) fetchOptions.networkInstanceId + "_test" else fetchOptions.networkInstanceId
    }
}
