/*
 * Connects the InMobi SDK to the mediation layer as a programmatic adapter for interstitial,
 * rewarded and banner ads. onInit reads and checks account_id. onStart then starts the SDK
 * asynchronously and completes adapterStarted from the SDK's callback. performNetworkFetch builds
 * one cached ad per placement on the UI executor and returns a future that is either set here on
 * failure or handed to that ad's listener. GDPR consent is kept in gdprConsent so a value set
 * before start reaches init, and later changes are pushed to the SDK at once.
 */
package com.fyber.fairbid

import android.widget.FrameLayout
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Constants.AdType.BANNER
import com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL
import com.fyber.fairbid.internal.Constants.AdType.REWARDED
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.user.Gender
import com.fyber.fairbid.user.UserInfo
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.sdk.InMobiSdk
import org.json.JSONException
import org.json.JSONObject
import java.util.EnumSet

class InMobiNetworkAdapter : ProgrammaticNetworkAdapter() {

    /**
     * Assigned only in onInit; onStart and getProgrammaticSessionInfo read it, so calling them
     * first throws UninitializedPropertyAccessException.
     */
    lateinit var accountId: String
    /**
     * Keyed by the numeric placement id; each fetch puts a fresh entry, replacing any earlier ad
     * for the same placement, and the entry stays even when that load fails.
     */
    val rewardedAds: MutableMap<Long, InMobiCachedRewardedAd> = mutableMapOf()
    val interstitialAds: MutableMap<Long, InMobiCachedInterstitialAd> = mutableMapOf()
    val bannerAds: MutableMap<Long, InMobiCachedBannerAd> = mutableMapOf()
    /**
     * Returned as-is by getConfiguredAdTypeCapabilities, so any change to this set shows up there.
     */
    val enabledAdTypes: EnumSet<AdType> = EnumSet.of(
        INTERSTITIAL,
        REWARDED,
        BANNER
    )

    /**
     * -1 is the unset value; buildGdprConsentJson maps it to an empty JSON object, as it does any
     * value other than 0 or 1.
     */
    private var gdprConsent: Int = -1

    @Throws(FetchException::class)
    override fun onInit() {
        val accountIdValue = configuration.getValue("account_id")
        // A null, empty or whitespace-only value stops initialization with NOT_CONFIGURED, so
        // accountId is never left blank.
        if (accountIdValue == null || accountIdValue.isBlank()) {
            throw FetchException(FailureReason.NOT_CONFIGURED, "No account_id for InMobi")
        }
        accountId = accountIdValue
        // Ties the SDK's own logging to whether this library's Logger is enabled.
        InMobiSdk.setLogLevel(if (Logger.isEnabled()) InMobiSdk.LogLevel.DEBUG else InMobiSdk.LogLevel.NONE)
    }

    override fun onStart() {

        // Init sends whatever consent was stored by setGdprConsent before this point. The outcome
        // arrives only through the callback, which is why isAdapterStartAsync returns true.
        InMobiSdk.init(
            contextReference.app,
            accountId,
            buildGdprConsentJson(gdprConsent)
        ) { error ->
            if (error != null) {
                // A failed init completes adapterStarted exceptionally and skips all the setup
                // below.
                adapterStarted.setException(error)
            } else {
                // register for location updates and hand over the last known location right away
                synchronized(locationProvider) {
                    // The entry pairs the InMobi location listener with the UI executor, so
                    // updates are delivered on that executor. The add and the lastLocation read
                    // run under the provider's monitor, which keeps them together for any code
                    // that locks the same object.
                    val listenerHolder = LocationProvider.LocationListenerEntry(InMobiLocationListener, uiThreadExecutorService)
                    locationProvider.listeners.add(listenerHolder)
                    // With no known location nothing is sent now; the listener waits for the next
                    // update.
                    locationProvider.lastLocation?.let { lastLocation ->
                        listenerHolder.executor.execute(LocationListenerNotifier(listenerHolder, lastLocation))
                    }
                }
                // Age, postal code and gender are each passed to the SDK only when UserInfo has a
                // value.
                UserInfo.getAgeFromBirthdate()?.let { InMobiSdk.setAge(it) }
                UserInfo.getPostalCode()?.let { InMobiSdk.setPostalCode(it) }
                UserInfo.getGender()?.let {
                    // UNKNOWN sets no gender
                    when (it) {
                        Gender.MALE -> InMobiSdk.setGender(InMobiSdk.Gender.MALE)
                        Gender.FEMALE -> InMobiSdk.setGender(InMobiSdk.Gender.FEMALE)
                        else -> {
                        }
                    }
                }
                // Marks the adapter started only after init succeeded and the user data was
                // applied.
                adapterStarted.set(true)
            }
        }
    }

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {

        val fetchResultFuture = SettableFuture.create<DisplayableFetchResult>()
        val adType = fetchOptions.adType
        val networkInstanceId = fetchOptions.networkInstanceId
        // The instance id must parse as a Long: "12345" gives 12345L, while "abc" gives -1L. A
        // literal "-1" also gives -1L and is rejected the same way.
        val placementId = try {
            networkInstanceId.toLong()
        } catch (nfe: NumberFormatException) {
            -1L
        }

        if (placementId == -1L) {
            fetchResultFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "Unsupported network instance id: $networkInstanceId"
                    )
                )
            )
            return fetchResultFuture
        }

        // Each supported type returns its own future right away. Any other type sets a failure and
        // falls through to the final return.
        when (adType) {
            INTERSTITIAL -> {
                // The ad is built and loaded on the UI executor, so this method returns before
                // loading starts and the future is still unset at that point.
                uiThreadExecutorService.execute {
                    // The ad is stored in the map before the context and markup checks, so a
                    // failed fetch still leaves it there.
                    val cachedAd = InMobiCachedInterstitialAd(
                        placementId,
                        contextReference,
                        uiThreadExecutorService,
                        AdDisplay.newBuilder().build()
                    ).also { interstitialAds.put(placementId, it) }

                    if (isPmnFetch(fetchOptions)) {
                        // The !! is needed because the null check inside isPmnFetch does not
                        // smart-cast fetchOptions.pmnAd here.
                        val pmnAd = fetchOptions.pmnAd!!
                        Logger.debug("InMobiCachedInterstitialAd - loadPmn() called. PMN = $pmnAd")
                        // The future is passed to the listener. Inside this block the method sets
                        // it only on the no-context and missing-markup paths.
                        cachedAd.adListener = InMobiInterstitialListener(cachedAd, fetchResultFuture)
                        val app = cachedAd.contextReference.app
                        if (app != null) {
                            // Null or empty markup fails the fetch with INTERNAL; no InMobi object
                            // is created.
                            if (!pmnAd.markup.isNullOrEmpty()) {
                                val interstitial = InMobiInterstitial(app, cachedAd.placementId, cachedAd.adListener)
                                interstitial.setExtras(InMobiUtils.extras)
                                interstitial.setListener(cachedAd.adListener)
                                // Loads from the supplied markup, encoded as UTF-8 bytes, instead
                                // of requesting an ad by placement.
                                interstitial.load(pmnAd.markup.toByteArray(Charsets.UTF_8))
                                // Kept on the cached ad after load is called, so the ad holds the
                                // SDK object it loaded.
                                cachedAd.interstitial = interstitial
                            } else {
                                Logger.debug("InMobiCachedInterstitialAd - markup is null.")
                                fetchResultFuture.set(
                                    DisplayableFetchResult(FetchFailure(RequestFailure.INTERNAL, "PMN markup is null"))
                                )
                            }
                        } else {
                            // Without an application context no SDK object can be built, so the
                            // fetch fails with CONFIGURATION_ERROR.
                            fetchResultFuture.set(
                                DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No Context"))
                            )
                        }
                    } else {
                        Logger.debug("InMobiCachedInterstitialAd - load() called")
                        cachedAd.adListener = InMobiInterstitialListener(cachedAd, fetchResultFuture)
                        val app = cachedAd.contextReference.app
                        if (app != null) {
                            val interstitial = InMobiInterstitial(app, cachedAd.placementId, cachedAd.adListener)
                            interstitial.setExtras(InMobiUtils.extras)
                            interstitial.setListener(cachedAd.adListener)
                            // The non-markup path asks the SDK to fetch an ad for the placement
                            // itself.
                            interstitial.load()
                            cachedAd.interstitial = interstitial
                        } else {
                            fetchResultFuture.set(
                                DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No Context"))
                            )
                        }
                    }
                }
                return fetchResultFuture
            }
            REWARDED -> {
                uiThreadExecutorService.execute {
                    // Rewarded ads are also loaded through InMobiInterstitial; they differ from
                    // interstitials only in the listener type and the map they are stored in.
                    val cachedAd = InMobiCachedRewardedAd(
                        placementId,
                        contextReference,
                        uiThreadExecutorService,
                        AdDisplay.newBuilder().build()
                    ).also { rewardedAds.put(placementId, it) }

                    if (isPmnFetch(fetchOptions)) {
                        val pmnAd = fetchOptions.pmnAd!!
                        Logger.debug("InMobiCachedRewardedAd - loadPmn() called. PMN = $pmnAd")
                        cachedAd.adListener = InMobiCachedRewardedAdListener(cachedAd, fetchResultFuture)
                        val app = cachedAd.contextReference.app
                        if (app != null) {
                            if (!pmnAd.markup.isNullOrEmpty()) {
                                val interstitial = InMobiInterstitial(app, cachedAd.placementId, cachedAd.adListener)
                                interstitial.setExtras(InMobiUtils.extras)
                                interstitial.setListener(cachedAd.adListener)
                                interstitial.load(pmnAd.markup.toByteArray(Charsets.UTF_8))
                                cachedAd.interstitial = interstitial
                            } else {
                                Logger.debug("InMobiCachedRewardedAd - markup is null.")
                                fetchResultFuture.set(
                                    DisplayableFetchResult(FetchFailure(RequestFailure.INTERNAL, "PMN markup is null"))
                                )
                            }
                        } else {
                            fetchResultFuture.set(
                                DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No Context"))
                            )
                        }
                    } else {
                        Logger.debug("InMobiCachedRewardedAd - load() called")
                        cachedAd.adListener = InMobiCachedRewardedAdListener(cachedAd, fetchResultFuture)
                        val app = cachedAd.contextReference.app
                        if (app != null) {
                            val interstitial = InMobiInterstitial(app, cachedAd.placementId, cachedAd.adListener)
                            interstitial.setExtras(InMobiUtils.extras)
                            interstitial.setListener(cachedAd.adListener)
                            interstitial.load()
                            cachedAd.interstitial = interstitial
                        } else {
                            fetchResultFuture.set(
                                DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No Context"))
                            )
                        }
                    }
                }
                return fetchResultFuture
            }
            BANNER -> {
                uiThreadExecutorService.execute {
                    val cachedAd = InMobiCachedBannerAd(
                        placementId,
                        contextReference,
                        AdDisplay.newBuilder().build(),
                    ).also { bannerAds.put(placementId, it) }
                    if (isPmnFetch(fetchOptions)) {
                        val pmnAd = fetchOptions.pmnAd!!
                        Logger.debug("InMobiCachedBannerAd - loadPmn() called. PMN = $pmnAd")
                        cachedAd.adListener = InMobiCachedBannerListener(cachedAd, fetchResultFuture)
                        val app = cachedAd.contextReference.app
                        if (app != null) {
                            if (!pmnAd.markup.isNullOrEmpty()) {
                                // The banner is placed inside a new FrameLayout with layout params
                                // from InMobiUtils, and the cached ad keeps that frame.
                                cachedAd.bannerFrame = FrameLayout(app)
                                val banner = InMobiBanner(app, cachedAd.placementId)
                                val layoutParams = InMobiUtils.getBannerLayoutParams(app)
                                cachedAd.bannerFrame.addView(banner, layoutParams)
                                banner.setExtras(InMobiUtils.extras)
                                // Auto-refresh is turned off, so the banner shows only the ad from
                                // this single load.
                                banner.setEnableAutoRefresh(false)
                                banner.setListener(cachedAd.adListener)
                                banner.load(pmnAd.markup.toByteArray(Charsets.UTF_8))
                                cachedAd.inMobiBanner = banner
                            } else {
                                Logger.debug("InMobiCachedBannerAd - markup is null.")
                                fetchResultFuture.set(
                                    DisplayableFetchResult(FetchFailure(RequestFailure.INTERNAL, "PMN markup is null"))
                                )
                            }
                        } else {
                            fetchResultFuture.set(
                                DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No Context"))
                            )
                        }
                    } else {
                        Logger.debug("InMobiCachedBannerAd - load() called")
                        cachedAd.adListener = InMobiCachedBannerListener(cachedAd, fetchResultFuture)
                        val app = cachedAd.contextReference.app
                        if (app != null) {
                            cachedAd.bannerFrame = FrameLayout(app)
                            val banner = InMobiBanner(app, cachedAd.placementId)
                            val layoutParams = InMobiUtils.getBannerLayoutParams(app)
                            cachedAd.bannerFrame.addView(banner, layoutParams)
                            banner.setExtras(InMobiUtils.extras)
                            banner.setEnableAutoRefresh(false)
                            banner.setListener(cachedAd.adListener)
                            // Unlike the markup path, this load receives the application context
                            // rather than bytes.
                            banner.load(app)
                            cachedAd.inMobiBanner = banner
                        } else {
                            fetchResultFuture.set(
                                DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No Context"))
                            )
                        }
                    }
                }
                return fetchResultFuture
            }
            else -> {
                // Unsupported ad types complete the future synchronously with CONFIGURATION_ERROR.
                fetchResultFuture.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.CONFIGURATION_ERROR,
                            "Creative Type $adType not supported."
                        )
                    )
                )
            }
        }

        return fetchResultFuture
    }

    /**
     * A fetch counts as markup-based only when the options carry a pmnAd object, whatever its
     * contents.
     */
    private fun isPmnFetch(fetchOptions: FetchOptions): Boolean = fetchOptions.pmnAd != null

    override fun getProgrammaticSessionInfo(network: NetworkModel): ProgrammaticSessionInfo {
        // Pairs the SDK's current token with the account id; onInit must have run first.
        val sessionSignals = InMobiSdk.getToken()
        return ProgrammaticSessionInfo(
            "Inmobi_PMN", accountId, sessionSignals
        )
    }

    override fun muteAdsOnStart(alsoMutePlayback: Boolean) {
        // No-op
    }

    override fun setGdprConsent(consent: Int) {
        // The value is stored for a later onStart and also sent to the SDK immediately.
        gdprConsent = consent

        InMobiSdk.updateGDPRConsent(buildGdprConsentJson(consent))
    }

    /**
     * Maps 0 to gdpr_consent_available=false and 1 to true. For example, -1 or 2 produce {} with
     * no key at all.
     */
    fun buildGdprConsentJson(consent: Int): JSONObject {

        val consentDictionary = JSONObject()
        when (consent) {
            0 -> try {
                consentDictionary.put("gdpr_consent_available", false)
            } catch (e: JSONException) {
                // If put throws, the key is left out and the caller gets the same empty object as
                // for unknown consent.
                e.printStackTrace()
            }
            1 -> try {
                consentDictionary.put("gdpr_consent_available", true)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return consentDictionary
    }

    override fun onBackPressed(): Boolean = false

    override fun areCredentialsAvailable(): Boolean =
        !isConfigEmpty("account_id")

    override fun getNetwork(): Network = Network.INMOBI

    override fun getActivities(): List<String> =
        listOf("com.inmobi.ads.rendering.InMobiAdActivity")

    /**
     * Builds a new set on every call, unlike getConfiguredAdTypeCapabilities, which returns the
     * shared field.
     */
    override fun getAllAdTypeCapabilities(): EnumSet<AdType> =
        EnumSet.of(INTERSTITIAL, BANNER, REWARDED)

    override fun getConfiguredAdTypeCapabilities(): EnumSet<AdType> = enabledAdTypes

    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<AdType> =
        EnumSet.of(INTERSTITIAL, REWARDED, BANNER)

    /**
     * String concatenation prints "Account ID: null" when the key is missing.
     */
    override fun getCredentialsInfo(): List<String> = listOf(
        "Account ID: " + configuration.getValue("account_id")
    )

    override fun getPermissions(): List<String> = REQUIRED_PERMISSIONS

    override fun getInstanceNameResource(): Int =
        R.string.fb_ts_network_instance_placement_id

    override fun getIconResource(): Int = R.drawable.fb_ic_network_inmobi

    override fun getMarketingVersion(): String = InMobiSdk.getVersion()

    /**
     * Checks by class name that the InMobi SDK is on the classpath, so this works even when the
     * SDK is absent.
     */
    override fun isOnBoard(): Boolean = Utils.classExists("com.inmobi.sdk.InMobiSdk")

    override fun isAdapterStartAsync(): Boolean = true

    companion object {
        /**
         * Exposes the list to Java callers as a static field rather than through a getter.
         */
        @JvmField
        val REQUIRED_PERMISSIONS: List<String> = listOf(
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET"
        )
    }
}
