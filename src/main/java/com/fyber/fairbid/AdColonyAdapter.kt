/*
 * Plugs AdColony into the programmatic adapter flow, for banners only. onInit reads and checks the
 * app id and onStart configures AdColony with it, so onInit must run first. The same id is
 * reported in the credentials info and the programmatic session info. performNetworkFetch returns
 * its future at once: configuration and type failures are set right away, while a banner is built
 * on the UI executor and its load completes the future.
 */
package com.fyber.fairbid

import android.Manifest
import androidx.annotation.DrawableRes
import com.adcolony.sdk.AdColony
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.sdk.R
import java.util.EnumSet

/**
 * Adapter for AdColony banners, loaded by zone id or, for a programmatic win, from the PMN
 * markup. AdColony is configured with the app_id of the adapter configuration.
 */
class AdColonyAdapter : ProgrammaticNetworkAdapter() {

    /**
     * Always only BANNER; nothing here changes it.
     */
    private val enabledAdTypes: EnumSet<AdType> = EnumSet.of(AdType.BANNER)

    private var appId: String? = null

    override fun getNetwork(): Network = Network.ADCOLONY

    override fun getMarketingVersion(): String = AdColony.getSdkVersion()

    @DrawableRes
    override fun getIconResource(): Int = R.drawable.fb_ic_network_default

    override fun getPermissions(): List<String> =
        listOf(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET)

    override fun getActivities(): List<String> = emptyList()

    override fun getAllAdTypeCapabilities(): EnumSet<AdType> = EnumSet.of(AdType.BANNER)

    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<AdType> = EnumSet.of(AdType.BANNER)

    override fun getConfiguredAdTypeCapabilities(): EnumSet<AdType> = enabledAdTypes

    override fun isOnBoard(): Boolean = Utils.classExists("com.adcolony.sdk.AdColony")

    /**
     * Tied to the configuration entry, not to the appId field, so it can be true before onInit has
     * run.
     */
    override fun areCredentialsAvailable(): Boolean = !isConfigEmpty("app_id")

    /**
     * Before onInit the template prints "App ID: null".
     */
    override fun getCredentialsInfo(): List<String> = listOf("App ID: $appId")

    @Throws(FetchException::class)
    override fun onInit() {
        // A null or empty app id makes init throw NOT_CONFIGURED.
        appId = configuration.getValue("app_id")
        if (appId.isNullOrEmpty()) {
            throw FetchException(FailureReason.NOT_CONFIGURED, "AdColony's app id is not present.")
        }
    }

    override fun onStart() {
        // Uses the application context and the id read in onInit. Run before onInit, it would pass
        // null.
        AdColony.configure(contextReference.app, appId)
    }

    /**
     * Returns the same info for any network model; only appId, set in onInit, varies.
     */
    override fun getProgrammaticSessionInfo(network: NetworkModel): ProgrammaticSessionInfo =
        ProgrammaticSessionInfo("AdColony_PMN", appId, null)

    override fun muteAdsOnStart(muted: Boolean) {
    }

    override fun onBackPressed() = false

    override fun setGdprConsent(gdprConsent: Int) {
    }

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val fetchResult: SettableFuture<DisplayableFetchResult> = SettableFuture.create()
        val adType = fetchOptions.adType

        val zoneId = fetchOptions.networkInstanceId
        // Checked before the ad type, so an unsupported type with no zone id fails with
        // CONFIGURATION_ERROR rather than UNKNOWN.
        if (zoneId.isEmpty()) {
            fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Zone ID not found.")))
            return fetchResult
        }

        if (adType == AdType.BANNER) {
            uiThreadExecutorService.execute {
                // Tablets get the leaderboard size, other devices the banner size.
                val cachedAd = AdColonyCachedBannerAd(Utils.isTablet(contextReference.app), zoneId)
                val pmnAd = fetchOptions.pmnAd
                // Either load call is given the future itself; nothing else on this path sets it.
                if (pmnAd != null) {
                    cachedAd.loadPmn(pmnAd, fetchResult)
                } else {
                    cachedAd.load(fetchResult)
                }
            }
        } else {
            // Set synchronously, so the caller gets back a future that has already completed.
            fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.UNKNOWN, "Unsupported ad type - $adType")))
        }

        return fetchResult
    }
}
