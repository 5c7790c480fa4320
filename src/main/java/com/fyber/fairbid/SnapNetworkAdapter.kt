/*
 * Connects the Snap ad kit to the mediation layer as a network adapter for interstitial, rewarded
 * and banner ads. onInit must run first: it builds the kit and the SnapAdKitWrapper held in
 * snapAdManager, which onStart, setTestMode, getTestModeState and performNetworkFetch all read.
 * onStart then wires an event dispatcher into the kit before initialising and registering it. Each
 * fetch checks its input, picks a real or test slot id and claims the wrapper's single
 * current-slot reference. It then starts a type-specific load whose listeners later complete the
 * returned future; input failures complete the future at once.
 */
package com.fyber.fairbid

import android.Manifest
import android.content.Context
import android.util.Pair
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
import com.snap.adkit.dagger.AdKitApplication
import com.snap.adkit.external.SnapAdKit
import com.snap.adkit.external.SnapAdSize
import java.util.EnumSet

class SnapNetworkAdapter: NetworkAdapter() {

    /**
     * Test slot ids replace the configured instance id when test mode is on; APP_ID_PARAM is the
     * configuration key for the Snap app id.
     */
    companion object {
        const val APP_ID_PARAM = "app_id"
        const val INTERSTITIAL_TEST_ID = "02aaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa"
        const val REWARDED_TEST_ID = "01aaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa"
        const val BANNER_TEST_ID = "07aaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa"
    }

    override fun getActivities(): List<String> =
            listOf("com.snap.adkit.external.InterstitialAdsActivity")
    override fun getPermissions(): List<String> =
            listOf(Manifest.permission.INTERNET)
    override fun getNetwork() = Network.SNAP
    override fun getInstanceNameResource() = R.string.fb_ts_network_instance_slot_id
    override fun getAllAdTypeCapabilities() = EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER)
    override fun getConfiguredAdTypeCapabilities() = EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER)
    override fun getIconResource() = R.drawable.fb_ic_network_snap

    /**
     * Stays null until onInit, so getMarketingVersion returns a fallback message before then.
     */
    var snapAdKit: SnapAdKit? = null
    /**
     * Being lateinit, reading this before onInit assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var snapAdManager: SnapAdKitWrapper

    override fun getMarketingVersion() = snapAdKit?.sdkVersion ?: "SDK version can't be retrieved yet"

    /**
     * Reads the live test-mode flag each call, so it reflects the latest setTestMode.
     */
    override fun getTestModeState() = Pair("Using the test slot ids from Snap", snapAdManager.testModeEnabled.get())

    override fun areCredentialsAvailable() = !isConfigEmpty(APP_ID_PARAM)

    override fun getCredentialsInfo(): List<String> = if (!isConfigEmpty(APP_ID_PARAM)) {
        listOf("App id: " + configuration.getValue(APP_ID_PARAM))
    } else {
        listOf("There's no App id")
    }

    /**
     * The adapter counts as on board exactly when getAdapterDisabledReason finds no reason.
     */
    override fun isOnBoard() = adapterDisabledReason == null

    override fun onInit()  {
        // The cast throws if there is no foreground activity, so init needs one to be showing.
        AdKitApplication.init(contextReference.foregroundActivity as Context)
        snapAdKit = AdKitApplication.getSnapAdKit()
        val appId = configuration.getValue(APP_ID_PARAM)
        // The app id is checked before the kit, so a missing id reports INVALID_CREDENTIALS even
        // when the kit also failed to load.
        if (appId.isNullOrEmpty()) {
            val message = "Snap's app id is not present."
            throw FetchException(FailureReason.INVALID_CREDENTIALS, message)
        } else if (snapAdKit == null) {
            val message = "Snap's SDK failed to initialize."
            throw FetchException(FailureReason.UNKNOWN, message)
        } else {
            // The non-null assertion holds because the previous branch ruled out a null kit.
            snapAdManager = SnapAdKitWrapper(snapAdKit!!, contextReference, appId)
        }
    }

    override fun onStart() {
        // The dispatcher is created and attached to the kit before init() and register(), so it is
        // already listening when they run. This relies on onInit having assigned snapAdManager.
        // Events are fanned out on the UI thread, one after the other, so they keep their order.
        snapAdManager.snapListener = SnapAdEventDispatcher(adapterStarted, snapAdManager, uiThreadExecutorService)
        // The wrapper itself is added as the dispatcher's first listener, ahead of any cached ad
        // that a later fetch registers.
        snapAdManager.snapListener.addListener(snapAdManager)
        snapAdManager.snapAdKit.setupListener(snapAdManager.snapListener)
        snapAdManager.snapAdKit.init()
        snapAdManager.snapAdKit.register(snapAdManager.appId, null)
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun muteAdsOnStart(mute: Boolean) { }

    override fun setGdprConsent(gdprConsent: Int) { }
    override fun setTestMode(enable: Boolean) {
        // Test mode is stored in the wrapper's testModeEnabled flag; performNetworkFetch reads it to
        // choose the test slot ids.
        snapAdManager.testModeEnabled.set(enable)
    }
    /**
     * Checks run in order: a missing Snap class gives SDK_NOT_INTEGRATED, and only then is the API
     * level checked, so API 18 with the SDK present gives MINIMUM_OS_REQUIREMENTS_NOT_MET.
     */
    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
        return if (!Utils.classExists("com.snap.adkit.dagger.AdKitApplication")) {
            Logger.error("SnapAdapter - ${canonicalName} not 'on board': class com.snap.adkit.dagger.AdKitApplication not found in the class path. Make sure you've declared the Snap dependency correctly.")
            AdapterDisabledReason.SDK_NOT_INTEGRATED
        } else if (android.os.Build.VERSION.SDK_INT < 19) {
            AdapterDisabledReason.MINIMUM_OS_REQUIREMENTS_NOT_MET
        } else {
            null
        }
    }

    /**
     * The same future is always returned; input failures are set before returning, while success
     * or load failure is set later by the cached ad's listener.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val returnedFuture = SettableFuture.create<DisplayableFetchResult>()
        // Without an application context, the fetch fails at once with INTERNAL.
        val activity = contextReference.app
        if (activity == null) {
            returnedFuture.set(
                DisplayableFetchResult(
                    FetchFailure(RequestFailure.INTERNAL, "No Activity")
                )
            )
        } else {
            // An empty instance id sets a CONFIGURATION_ERROR failure, and the block yields null
            // so the elvis returns the already-completed future.
            val placementId = fetchOptions.networkInstanceId.ifEmpty {
                returnedFuture.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.CONFIGURATION_ERROR,
                            "There's no slot id defined for this request"
                        )
                    )
                )
                null
            } ?: return returnedFuture
            // Only UNKNOWN is rejected here; a missing ad type goes on
            val adType = fetchOptions.adType
            if (adType == AdType.UNKNOWN) {
                returnedFuture.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.INTERNAL,
                            "Ad type ${fetchOptions.adType} is not supported"
                        )
                    )
                )
                return returnedFuture
            }
            // In test mode the configured id is ignored, for example a REWARDED fetch loads
            // REWARDED_TEST_ID.
            val slotId = if (snapAdManager.testModeEnabled.get()) {
                when (fetchOptions.adType) {
                    AdType.INTERSTITIAL -> INTERSTITIAL_TEST_ID
                    AdType.REWARDED -> REWARDED_TEST_ID
                    AdType.BANNER -> BANNER_TEST_ID
                    else -> "This should never happen TM"
                }
            } else {
                placementId
            }
            // Only one load may be in flight: this claim succeeds only while no slot id is held,
            // otherwise the fetch fails with the message below.
            if (snapAdManager.adReference.currentSlotId.compareAndSet(null, slotId)) {
                when (fetchOptions.adType) {
                    AdType.INTERSTITIAL -> {
                        val cachedAd = SnapCachedInterstitialAd(
                            slotId,
                            snapAdManager.snapAdKit,
                            returnedFuture,
                            snapAdManager.snapListener,
                            AdDisplay.newBuilder().build()
                        )
                        Logger.debug("SnapCachedInterstitialAd - load() called for slotId " + cachedAd.slotId)
                        // The ad joins the shared dispatcher before the load call, so it is
                        // already listening when the kit reports the outcome.
                        cachedAd.snapGlobalListener.addListener(cachedAd)
                        // The kit is shared, so the slot id is set again for every load.
                        cachedAd.snapAdKit.updateSlotId(cachedAd.slotId)
                        cachedAd.snapAdKit.loadInterstitial()
                    }
                    AdType.REWARDED -> {
                        val cachedAd = SnapCachedRewardedAd(
                            slotId,
                            snapAdManager.snapAdKit,
                            returnedFuture,
                            snapAdManager.snapListener,
                            AdDisplay.newBuilder().build()
                        )
                        Logger.debug("SnapCachedRewardedAd - load() called for slotId " + cachedAd.slotId)
                        cachedAd.snapGlobalListener.addListener(cachedAd)
                        cachedAd.snapAdKit.updateSlotId(cachedAd.slotId)
                        cachedAd.snapAdKit.loadRewarded()
                    }
                    AdType.BANNER -> {
                        // Banners listen to their own banner view rather than the shared
                        // dispatcher and receive the ad reference that holds the claimed slot.
                        val cachedAd = SnapCachedBannerAd(
                            slotId,
                            snapAdManager.contextReference,
                            returnedFuture,
                            snapAdManager.adReference,
                            AdDisplay.newBuilder().build()
                        )
                        Logger.debug("[SnapCachedBannerAd] load() called for slotId " + cachedAd.slotId)
                        // Size, slot id and listener are all set on the view before loadAd starts
                        // the request.
                        cachedAd.bannerView.setAdSize(SnapAdSize.BANNER)
                        cachedAd.bannerView.updateSlotId(cachedAd.slotId)
                        cachedAd.bannerView.setupListener(cachedAd)
                        cachedAd.bannerView.loadAd()
                    }
                    else -> {
                        // Releases the claim taken above so that later fetches are not blocked by
                        // an unsupported type.
                        snapAdManager.adReference.currentSlotId.compareAndSet(slotId, null)
                        returnedFuture.set(
                            DisplayableFetchResult(
                                FetchFailure(
                                    RequestFailure.INTERNAL,
                                    "Ad type ${fetchOptions.adType} is not supported"
                                )
                            )
                        )
                    }
                }
            } else {
                // Another load still holds the slot reference, so this request is refused without
                // touching the kit.
                returnedFuture.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.INTERNAL,
                            "Only one ad can be loaded at any given moment"
                        )
                    )
                )
            }
        }
        return returnedFuture
    }

    override fun hasTestMode() = true
    /**
     * Start is asynchronous: onStart hands adapterStarted to the dispatcher instead of completing
     * it itself.
     */
    override fun isAdapterStartAsync() = true
}
