/*
 * Connects the MyTarget SDK to the mediation layer as a network adapter for interstitial, rewarded
 * and banner ads. Whether the SDK is on the class path is checked when the adapter is constructed,
 * and isOnBoard reads that stored result. onInit collects test device ids from configuration and
 * starts a background lookup of the instance id. setTestMode and getTestModeState later read that
 * future; before onInit has run they treat the id as empty. performNetworkFetch validates the
 * activity and slot id synchronously, then builds and loads the ad on the UI thread, and a
 * per-type listener completes the returned future.
 */
package com.fyber.fairbid

import android.Manifest
import android.app.Activity
import android.util.Pair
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
import com.my.target.ads.InterstitialAd
import com.my.target.ads.MyTargetView
import com.my.target.ads.RewardedAd
import com.my.target.common.MyTargetPrivacy
import java.util.EnumSet
import java.util.concurrent.Future

class MyTargetAdapter : NetworkAdapter() {

    /**
     * Reported as the configured capabilities; these are the same three types as
     * getAllAdTypeCapabilities.
     */
    val enabledAdTypes: EnumSet<AdType> =
        EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER)

    /**
     * Evaluated during construction, so the class-path probe runs once per adapter instance and
     * isOnBoard reflects that result.
     */
    var disabledReason: AdapterDisabledReason? = getAdapterDisabledReason()

    /**
     * Assigned by onInit and null until then; the test-mode methods then fall back to an empty
     * instance id.
     */
    var instanceIdFuture: Future<String>? = null
    /**
     * Insertion-ordered and duplicate-free; filled from configuration and by setTestMode, and
     * handed to every cached ad that is created.
     */
    val testDeviceIds: MutableSet<String> = LinkedHashSet()

    override fun getNetwork(): Network = Network.MYTARGET

    override fun getMarketingVersion(): String = "5.11.12"

    @StringRes
    override fun getInstanceNameResource(): Int = R.string.fb_ts_network_instance_slot_id

    @DrawableRes
    override fun getIconResource(): Int = R.drawable.fb_ic_network_mytarget

    override fun getPermissions(): List<String> =
        listOf(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET)

    /**
     * Looks up MyTargetActivity by name: a missing class means the dependency is absent, so the
     * adapter is disabled with SDK_NOT_INTEGRATED and an error is logged.
     */
    override fun getAdapterDisabledReason(): AdapterDisabledReason? =
        if (!Utils.classExists("com.my.target.common.MyTargetActivity")) {
            Logger.error(
                "MyTargetAdapter - $marketingName not 'on board': class com.my.target.common.MyTargetActivity not found in the class path. Make sure you've declared the $marketingName dependency."
            )
            AdapterDisabledReason.SDK_NOT_INTEGRATED
        } else {
            null
        }

    override fun getAllAdTypeCapabilities(): EnumSet<AdType> =
        EnumSet.of(AdType.INTERSTITIAL, AdType.BANNER, AdType.REWARDED)

    override fun getConfiguredAdTypeCapabilities(): EnumSet<AdType> = enabledAdTypes

    override fun isOnBoard(): Boolean = disabledReason == null

    /**
     * No credentials are needed up front; the slot id arrives with each fetch as the network
     * instance id.
     */
    override fun areCredentialsAvailable() = true

    override fun getCredentialsInfo() = emptyList<String>()

    @Throws(FetchException::class)
    override fun onInit() {
        // The option is a comma-separated list; if it is absent, parsing is skipped.
        configuration.optValue("test_device_ids", null).also {
            if (it != null) {
                addTestDeviceIds(it)
            }
        }

        // The instance id is collected on the executor rather than the calling thread; only the
        // test-mode methods read the result later.
        instanceIdFuture = executorService.submit(InstanceIdCallable(this))
    }

    /**
     * Always returns the future at once. Validation failures complete it before returning, while
     * ad loads complete it later from a listener.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val fetchResult: SettableFuture<DisplayableFetchResult> = SettableFuture.create()
        val adType = fetchOptions.adType

        // Ads are built against the foreground activity; if there is none, the fetch fails as a
        // configuration error.
        val activity: Activity? = contextReference.foregroundActivity
        if (activity == null) {
            fetchResult.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "No Activity"
                    )
                )
            )
            return fetchResult
        }

        val slotIdString = fetchOptions.networkInstanceId
        // The slot id must parse as an Int: "12345" becomes 12345, while "abc" gives null and
        // fails the fetch.
        val slotId = slotIdString.toIntOrNull()
        if (slotId == null) {
            fetchResult.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "Slot Id not found."
                    )
                )
            )
            return fetchResult
        }

        when (adType) {
            AdType.INTERSTITIAL -> {
                // Construction and loading run on the UI thread, so fetchResult is completed
                // asynchronously after this method returns.
                uiThreadExecutorService.execute {
                    val cachedAd =
                        MyTargetCachedInterstitialAd(slotId, activity, testDeviceIds)

                    // A request carrying pmnAd is answered with NO_FILL and nothing is loaded.
                    if (hasPmnAd(fetchOptions)) {
                        val pmnAd = fetchOptions.pmnAd
                        Logger.debug("MyTargetCachedInterstitialAd - loadPmn() called. PMN = $pmnAd")
                        fetchResult.set(
                            DisplayableFetchResult(
                                FetchFailure(
                                    RequestFailure.NO_FILL,
                                    "MyTargetCachedInterstitialAd - MyTarget does not have programmatic interstitials."
                                )
                            )
                        )
                    } else {
                        Logger.debug("MyTargetCachedInterstitialAd - load() called")
                        // The listener is attached before load(), so the load outcome reaches it
                        // and completes fetchResult.
                        cachedAd.ad.setListener(MyTargetInterstitialListener(cachedAd, fetchResult))
                        cachedAd.ad.load()
                    }
                }
                return fetchResult
            }

            // Same flow as interstitial, using the rewarded ad and its own listener.
            AdType.REWARDED -> {
                uiThreadExecutorService.execute {
                    val cachedAd =
                        MyTargetCachedRewardedAd(slotId, activity, testDeviceIds)

                    if (hasPmnAd(fetchOptions)) {
                        val pmnAd = fetchOptions.pmnAd
                        Logger.debug("MyTargetCachedRewardedAd - loadPmn() called. PMN = $pmnAd")
                        fetchResult.set(
                            DisplayableFetchResult(
                                FetchFailure(
                                    RequestFailure.NO_FILL,
                                    "MyTargetCachedRewardedAd - MyTarget does not have programmatic rewarded ads."
                                )
                            )
                        )
                    } else {
                        Logger.debug("MyTargetCachedRewardedAd - load() called")
                        cachedAd.ad.setListener(MyTargetCachedRewardedAdListener(cachedAd, fetchResult))
                        cachedAd.ad.load()
                    }
                }
                return fetchResult
            }

            // Banners load through a view instead of an ad object, with the same pmnAd handling.
            AdType.BANNER -> {
                uiThreadExecutorService.execute {
                    val cachedAd =
                        MyTargetCachedBannerAd(slotId, activity, testDeviceIds)

                    if (hasPmnAd(fetchOptions)) {
                        val pmnAd = fetchOptions.pmnAd
                        Logger.debug("MyTargetCachedBannerAd - loadPmn() called. PMN = $pmnAd")
                        fetchResult.set(
                            DisplayableFetchResult(
                                FetchFailure(
                                    RequestFailure.NO_FILL,
                                    "MyTargetCachedBannerAd - MyTarget does not have programmatic banners."
                                )
                            )
                        )
                    } else {
                        Logger.debug("MyTargetCachedBannerAd - load() called")
                        cachedAd.view.setListener(MyTargetCachedBannerListener(cachedAd, fetchResult))
                        cachedAd.view.load()
                    }
                }
                return fetchResult
            }
            else ->
                fetchResult.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.UNKNOWN,
                            "Unknown ad type - $adType"
                        )
                    )
                )
        }

        // Reached only from the unknown-type branch, whose failure has already been set.
        return fetchResult
    }

    override fun hasTestMode() = true

    override fun muteAdsOnStart(isMuted: Boolean) {
    }

    override fun onStart() {
    }

    override fun onBackPressed() = false

    override fun setGdprConsent(consent: Int) {
        // 0 declines consent, 1 grants it
        when (consent) {
            0 -> MyTargetPrivacy.setUserConsent(false)
            1 -> MyTargetPrivacy.setUserConsent(true)
        }
    }

    /**
     * Splits on commas and drops blank entries without trimming: "a,,b, " adds a and b, while "a,
     * b" adds a and " b" with its space.
     */
    private fun addTestDeviceIds(testDeviceList: String?) {
        testDeviceList?.split(",")
            ?.filter {
                it.isNotBlank()
            }?.forEach { id ->
                testDeviceIds.add(id)
            }
    }

    override fun getActivities() =
        listOf("com.my.target.common.MyTargetActivity")

    override fun setTestMode(isEnabled: Boolean) {
        // Reads the instance id from the onInit future; a null future yields an empty string.
        val instanceId = instanceIdFuture?.let { AdapterInitializer.getOrDefault(it, "") }.orEmpty()
        // Turning test mode off, or having no instance id, switches debug mode off for all three
        // ad classes and drops the id from the test set.
        if (!isEnabled || instanceId.isBlank()) {
            InterstitialAd.setDebugMode(false)
            RewardedAd.setDebugMode(false)
            MyTargetView.setDebugMode(false)
            testDeviceIds.remove(instanceId)
        } else {
            if (instanceId.isNotBlank()) {
                // When enabling, the instance id is registered as a test device before debug mode
                // is switched on.
                testDeviceIds.add(instanceId)
                InterstitialAd.setDebugMode(true)
                RewardedAd.setDebugMode(true)
                MyTargetView.setDebugMode(true)
            }
        }
    }

    /**
     * Reports test mode as on only when the instance id is non-blank and present in the test set,
     * whether it came from setTestMode or from configuration.
     */
    override fun getTestModeState(): Pair<String, Boolean> {
        val instanceId = instanceIdFuture?.let { AdapterInitializer.getOrDefault(it, "") }.orEmpty()
        return Pair(
            instanceId, instanceId.isNotBlank() && testDeviceIds.contains(instanceId)
        )
    }

    /**
     * A non-null pmnAd marks a programmatic request.
     */
    private fun hasPmnAd(fetchOptions: FetchOptions) = fetchOptions.pmnAd != null
}
