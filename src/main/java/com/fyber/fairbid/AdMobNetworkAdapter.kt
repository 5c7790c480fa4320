/*
 * Connects AdMob to the mediation adapter contract for interstitial, banner and rewarded ads. init
 * runs the base setup and then start; onInit feeds configured test device ids into the companion
 * registry, and onStart initializes MobileAds. performNetworkFetch checks the foreground activity
 * and ad unit, then on the UI executor either ends a PMN request with NO_FILL or starts an AdMob
 * load whose callback or listener is handed the future. Every load builds its request through
 * createAdRequestBuilder, which pushes changed test ids to MobileAds and applies the adapter's
 * last location and GDPR consent.
 */
package com.fyber.fairbid

import android.location.Location
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Pair

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.RequestFailure.CONFIGURATION_ERROR
import com.fyber.fairbid.ads.RequestFailure.UNKNOWN
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Constants.AdType.BANNER
import com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL
import com.fyber.fairbid.internal.Constants.AdType.REWARDED
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import com.fyber.fairbid.sdk.R
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.EnumSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Adapter for AdMob. Test device IDs are held in the companion, so every instance shares them and
 * pushes them into the process-wide MobileAds request configuration.
 */
class AdMobNetworkAdapter : NetworkAdapter() {

    override fun getActivities(): List<String> =
        listOf("com.google.android.gms.ads.AdActivity")

    /**
     * Every type AdMob supports here; enabledAdTypes holds the same three, so configured and full
     * capabilities match.
     */
    override fun getAllAdTypeCapabilities(): EnumSet<Constants.AdType> =
        EnumSet.of(INTERSTITIAL, BANNER, REWARDED)

    override fun getConfiguredAdTypeCapabilities(): EnumSet<Constants.AdType> =
        enabledAdTypes

    /**
     * Empty when the context reference has no app; otherwise the app ID is read from manifest
     * meta-data.
     */
    override fun getCredentialsInfo(): List<String> =
        contextReference?.app?.let {
            listOf("App ID: " + Utils.getMetaDataValue(it, "com.google.android.gms.ads.APPLICATION_ID"))
        } ?: emptyList()

    @DrawableRes
     override fun getIconResource(): Int =
        R.drawable.fb_ic_network_admob

    @StringRes
    override fun getInstanceNameResource(): Int =
        R.string.fb_ts_network_instance_ad_unit_id

    /**
     * The version comes from the MobileAds SDK, so it is only asked for after initialization;
     * before that "unknown" is returned and an error is logged.
     */
    override fun getMarketingVersion(): String {
        return when {
            this.isInitialized -> MobileAds.getVersionString()
            else -> "unknown".also {
                Logger.error(
                    "AdMobNetworkAdapter - Cannot retrieve the adapter version before it is initialized"
                )
            }
        }
    }

    override fun getNetwork(): Network =
        Network.ADMOB

    override fun getPermissions(): List<String> =
        listOf(
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.INTERNET
        )

    /**
     * First: the hashed device ID, or null before initialization. Second: whether that hash is in
     * the shared test-device list.
     */
    override fun getTestModeState(): Pair<String?, Boolean> {
        // Copied to a local so the getter, which may compute the hash, runs only once.
        val hashedAndroidId = hashedAndroidId
        // Before init the hash is null and the list never holds null, so the pair is (null,
        // false).
        return Pair(hashedAndroidId, testDeviceIds.any { it == hashedAndroidId })
    }

    override fun init(
        contextRef: ContextReference,
        configuration: AdapterConfiguration,
        fetchExecutor: ScheduledExecutorService,
        uiThreadExecutorService: ExecutorService,
        locationProvider: LocationProvider
    ) {
        // The base init runs first so the context, configuration and executors are set before
        // start() uses them.
        super.init(
            contextRef,
            configuration,
            fetchExecutor,
            uiThreadExecutorService,
            locationProvider
        )
        start()
    }

    /**
     * The adapter counts as present only when this AdMob class is on the classpath.
     */
    override fun isOnBoard(): Boolean =
        Utils.classExists("com.google.android.gms.ads.interstitial.InterstitialAd")

    /**
     * This mutes MobileAds for the whole app, not just this adapter's ads.
     */
    override fun muteAdsOnStart(muted: Boolean) =
        MobileAds.setAppMuted(muted)

    /**
     * Ids from every adapter instance go into the one shared list, so a second instance adds its
     * ids again rather than replacing them.
     */
    override fun onInit() {
        // A missing value becomes an empty string, which adds no IDs.
        configuration.optValue("test_device_ids", "")
            ?.let(TestDeviceIdsRegistry::addTestDeviceIds)
    }

    override fun onStart() {
        // Initializes with the application from the context reference, so no foreground activity
        // is needed here.
        MobileAds.initialize(contextReference.app)
    }

    /**
     * The future is returned at once. Ad type and PMN failures are set on the UI executor, and
     * loads finish later through the load callbacks or banner listener.
     */
    override fun performNetworkFetch(
        request: FetchOptions
    ): SettableFuture<DisplayableFetchResult> {
        // Every path returns this one future, completed either here or later on the UI executor.
        val fetchResult = SettableFuture.create<DisplayableFetchResult>()
        val adType = request.adType

		// Loading needs a foreground Activity. Without one, the fetch fails with a configuration
		// error before anything runs on the UI thread.
		val activity = contextReference.foregroundActivity
		// The activity is captured before the UI post, so the cached ad uses the activity that was
		// in the foreground at fetch time, even if another one comes forward before the task runs.
		if (activity == null) {
			fetchResult.set(
				DisplayableFetchResult(
					FetchFailure(CONFIGURATION_ERROR, "No Activity")
				)
			)
			return fetchResult
		}

        // Checked after the activity, so with both missing the failure says "No Activity".
        val instanceId = request.networkInstanceId
        if (TextUtils.isEmpty(instanceId)) {
            fetchResult.set(
                DisplayableFetchResult(
                    FetchFailure(CONFIGURATION_ERROR, "Ad Unit not found.")
                )
            )
            return fetchResult
        }

        // Each branch posts its work to the UI executor and returns at once; the cached ad is
        // created there, on the UI thread.
        when (adType) {
            INTERSTITIAL -> {
                uiThreadExecutorService.execute {
                    val cachedInterstitialAd = AdMobCachedInterstitialAd(
                        instanceId,
                        activity,
                        uiThreadExecutorService,
                        AdDisplay.newBuilder().build()
                    )

                    // AdMob has no programmatic path here, so PMN requests end as NO_FILL without
                    // a network call. The same holds for banners and rewarded ads below.
                    if (request.isPMNRequest) {
                        // Read only for the log line.
                        val pmnAd = request.pmnAd
                        Logger.debug("AdMobCachedInterstitialAd - loadPmn() called. PMN = $pmnAd")
                        fetchResult.set(
                            DisplayableFetchResult(
                                FetchFailure(
                                    RequestFailure.NO_FILL,
                                    "AdMobCachedInterstitialAd - AdMob does not have programmatic interstitials."
                                )
                            )
                        )
                    } else {
                        // The companion builder reads this adapter's location provider and
                        // consent, and may push changed test ids first.
                        val builder = createAdRequestBuilder(this)
                        Logger.debug("AdMobCachedInterstitialAd - load() called")
                        // The future is handed to the load callback and nothing else on this path
                        // sets it, so completion depends on AdMob calling back.
                        val loadCallback = CachedInterstitialLoadCallback(cachedInterstitialAd, fetchResult)
                        InterstitialAd.load(
                            cachedInterstitialAd.activity,
                            cachedInterstitialAd.networkInstanceId,
                            builder.build(),
                            loadCallback
                        )
                    }
                }
                return fetchResult
            }

            BANNER -> {
                uiThreadExecutorService.execute {
                    // Unlike the other two types, the banner also takes the request's internal
                    // banner options.
                    val cachedBannerAd = AdMobCachedBannerAd(
                        instanceId,
                        activity,
                        request.internalBannerOptions,
                        uiThreadExecutorService,
                        AdDisplay.newBuilder().build()
                    )

                    if (request.isPMNRequest) {
                        val pmnAd = request.pmnAd
                        Logger.debug("AdMobCachedBannerAd - loadPmn() called. PMN = $pmnAd")
                        fetchResult.set(
                            DisplayableFetchResult(
                                FetchFailure(
                                    RequestFailure.NO_FILL,
                                    "AdMobCachedBannerAd - AdMob does not have programmatic banners."
                                )
                            )
                        )
                    } else {
                        val builder = createAdRequestBuilder(this)
                        Logger.debug("AdMobCachedBannerAd - load() called")
                        // The same handover as the interstitial path, but through a listener set
                        // on the AdView.
                        val adListener = CachedBannerAdListener(cachedBannerAd, fetchResult)
                        cachedBannerAd.adView.setAdListener(adListener)
                        // The banner load is queued as a separate task after the listener is
                        // attached, so load events reach the listener.
                        cachedBannerAd.uiExecutor.execute(
                            AdMobBannerLoadTask(cachedBannerAd, builder)
                        )
                    }
                }

                return fetchResult
            }

            REWARDED -> {
                uiThreadExecutorService.execute {
                    val cachedRewardedAd =
                        AdMobCachedRewardedAd(
                            instanceId,
                            activity,
                            uiThreadExecutorService,
                            AdDisplay.newBuilder().build()
                        )

                    if (request.isPMNRequest) {
                        val pmnAd = request.pmnAd
                        Logger.debug("AdMobCachedRewardedAd - loadPmn() called. PMN = $pmnAd")
                        fetchResult.set(
                            DisplayableFetchResult(
                                FetchFailure(
                                    RequestFailure.NO_FILL,
                                    "AdMobCachedRewardedAd - AdMob does not have programmatic rewarded ads."
                                )
                            )
                        )
                    } else {
                        val builder = createAdRequestBuilder(this)
                        Logger.debug("AdMobCachedRewardedAd - load() called")
                        // The rewarded path mirrors the interstitial one, using RewardedAd.load.
                        val loadCallback = AdMobRewardedLoadCallback(cachedRewardedAd, fetchResult)
                        RewardedAd.load(
                            cachedRewardedAd.activity,
                            cachedRewardedAd.networkInstanceId,
                            builder.build(),
                            loadCallback
                        )
                    }
                }

                return fetchResult
            }
            else -> {
                // Any type other than interstitial, banner or rewarded fails at once with UNKNOWN.
                fetchResult.set(
                    DisplayableFetchResult(
                        FetchFailure(UNKNOWN, "Unknown ad type - $adType")
                    )
                )
                return fetchResult
            }
        }
    }

    override fun setGdprConsent(gdprConsent: Int) {
        // marketingVersion goes through getMarketingVersion, so a call before init logs "unknown"
        // plus an extra error line.
        Logger.debug(
            String.format(
                Locale.ENGLISH,
                "AdMob SDK v%s called with gdprConsent = %s",
                marketingVersion,
                gdprConsent
            )
        )
        // Only 0 changes requests, making them non-personalized. The default -1 and any other
        // value leave requests unchanged.
        this.gdprConsent = gdprConsent
    }

    /**
     * Every call sets the changed flag, so the next ad request pushes the list again.
     */
    override fun setTestMode(testMode: Boolean) {
        // Read once into a local so the check, the add and the remove all use the same value; the
        // first read after init also computes the hash.
        val hashedAndroidId = hashedAndroidId
        // Enabling adds the hash even if it is already present. Disabling removes only the first
        // match, so a hash added twice still counts as a test device.
        if (testMode && !hashedAndroidId.isNullOrEmpty()) {
            testDeviceIds.add(hashedAndroidId)
        } else {
            // Also reached when enabling with a null or empty hash. Such an id matches no entry,
            // since added ids are never blank, so only the flag changes.
            val index = testDeviceIds.indexOfFirst { it == hashedAndroidId }
            if (index > -1) {
                testDeviceIds.removeAt(index)
            }
        }
        // Set even when the list did not change, for example when disabling on a device that was
        // never added.
        testDeviceIdsChanged.set(true)
    }

    override fun areCredentialsAvailable(): Boolean = true

    override fun hasTestMode(): Boolean = true

    override fun onBackPressed(): Boolean = false

    /**
     * Null until the adapter is initialized. After that it is computed on first read and kept. A
     * null result is retried on the next read.
     */
    private var hashedAndroidId: String? = null
        get() {
            // Before init the field is returned untouched, and it is null then because only this
            // getter sets it.
            if (this.isInitialized) {
                if (field.isNullOrEmpty()) {
                    // Only access the ANDROID_ID when necessary
                    val androidId = contextReference.app.contentResolver?.let {
                        Settings.Secure.getString(it, Settings.Secure.ANDROID_ID)
                    }.let {
                        when {
                            // With no readable ANDROID_ID, or on a generic device, the fixed
                            // string "emulator" is hashed instead.
                            it == null || AdMobErrors.isGenericDevice() -> {
                                "emulator"
                            }
                            else -> {
                                it
                            }
                        }
                    }

                    field = try {
                        var hash: String? = null
                        // Up to two tries to get an MD5 digest. If both throw, the hash stays
                        // null.
                        for (i in 0..1) {
                            try {
                                // A fresh digest on each try, so a failed first attempt leaves no
                                // partial state.
                                val messageDigest = MessageDigest.getInstance("MD5")
                                // Kotlin's toByteArray encodes as UTF-8, so the same ANDROID_ID
                                // always yields the same hash.
                                messageDigest.update(androidId.toByteArray())
                                // The sign argument 1 keeps the number non-negative. %032X gives
                                // 32 uppercase hex digits, zero-padded, so a digest starting with
                                // a zero byte still gives 32 characters.
                                hash = String.format(
                                    Locale.US,
                                    "%032X",
                                    BigInteger(1, messageDigest.digest())
                                )
                                break
                            } catch (unused: NoSuchAlgorithmException) {
                            }
                        }
                        hash
                    } catch (ignored: ArithmeticException) {
                        null
                    }
                }
            }

            return field
        }

    /**
     * Read by getConfiguredAdTypeCapabilities. All three supported types are enabled, and nothing
     * here changes them.
     */
    private val enabledAdTypes = EnumSet.of(INTERSTITIAL, REWARDED, BANNER)

    /**
     * Held per adapter instance, unlike the test ids, which live in the companion.
     */
    private var gdprConsent = -1

    /**
     * One registry for the whole process: every adapter instance reads and writes the same list
     * and flag.
     */
    companion object TestDeviceIdsRegistry {
        /**
         * Passed whole to setTestDeviceIds, duplicates included.
         */
        private val testDeviceIds: MutableList<String> = mutableListOf()
        /**
         * Starts false, so no request touches the MobileAds configuration until ids are added or
         * test mode is set.
         */
        private val testDeviceIdsChanged = AtomicBoolean(false)

        /**
         * JvmStatic lets Java code call this as a static method of AdMobNetworkAdapter.
         */
        @JvmStatic
        fun addTestDeviceIds(testDeviceIdsString: String?) {
            // Splits on commas without trimming. "id1,,id2" gives two ids, while "id1, id2" keeps
            // the leading space of the second. An empty string adds nothing and leaves the flag
            // alone.
            testDeviceIdsString?.split(",")
                ?.filter { it.isNotBlank() }
                ?.toList()
                ?.forEach {
                    testDeviceIds.add(it)
                    testDeviceIdsChanged.set(true)
                }
        }

        /**
         * Builds one AdMob request from the shared test IDs, the last known location and the GDPR
         * consent value.
         */
        private fun createAdRequestBuilder(adapter: AdMobNetworkAdapter): AdRequest.Builder {
            val requestBuilder = AdRequest.Builder()
            // compareAndSet clears the flag, so only one request pushes each change to the global
            // MobileAds configuration.
            if (testDeviceIdsChanged.compareAndSet(true, false)) {
                testDeviceIdsChanged.set(false)
                // The whole current list replaces the configured test ids; the rest of the
                // existing request configuration is kept.
                MobileAds.setRequestConfiguration(
                    MobileAds.getRequestConfiguration().toBuilder()
                        .setTestDeviceIds(testDeviceIds).build()
                )
            }

            // Set on every request, whatever the consent or location.
            requestBuilder.setRequestAgent("Heyzap")
            // Read on every request, so each load uses the latest location known when its request
            // is built.
            val location: Location? = adapter.locationProvider.lastLocation

            // Location is sent only when the provider has a last known fix.
            if (location != null) {
                requestBuilder.setLocation(location)
            }

            if (adapter.gdprConsent == 0) {
                val extras = Bundle().apply {
                    // "npa" = "1" asks AdMob for non-personalized ads.
                    putString("npa", "1")
                }
                // Keyed by the AdMobAdapter class, whose extras bundle AdMob reads for its own
                // requests.
                requestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
            // Returned unbuilt, so callers build it themselves; the banner path builds it only
            // when its queued task runs.
            return requestBuilder
        }

        /**
         * A request counts as PMN whenever it carries a PMN ad.
         */
        private val FetchOptions.isPMNRequest get() = pmnAd != null
    }
}
