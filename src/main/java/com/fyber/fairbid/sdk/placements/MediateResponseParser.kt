/*
 * Turns a mediation configuration response into SDK settings, per-network settings, placements,
 * adapter configurations with per-network placement ids, exchange data and a report URL, and then
 * runs ad requests against that model. Parsing happens once from the constructor; refreshModel
 * later replaces only the placements, exchange data and URL, reusing the stored SDK and network
 * settings. startWaterfallAudit first checks the placement, then may hand back a cached non-banner
 * fill that is still inside its cooldown, or builds a Waterfall from the first ad unit's networks.
 * A finished waterfall goes through runAuction, which either returns the mediation result at once
 * or asks an AuctionAgent, and onAuctionComplete settles the caller's future. Completed non-banner
 * results are cached by ad type and placement id in auditResultFutures, which
 * removeInvalidatedFills prunes when a filled adapter is no longer ready.
 */
package com.fyber.fairbid.sdk.placements

import android.text.TextUtils
import android.util.Pair
import com.fyber.fairbid.AdUnit
import com.fyber.fairbid.AdapterInitializer
import com.fyber.fairbid.AdapterInitializer.FutureForwarder
import com.fyber.fairbid.DisplayTimeoutSettings
import com.fyber.fairbid.AnalyticsManager
import com.fyber.fairbid.AuctionAgent
import com.fyber.fairbid.BannerConfig
import com.fyber.fairbid.ImpressionsStore
import com.fyber.fairbid.ConfigSection
import com.fyber.fairbid.EventType
import com.fyber.fairbid.ResultFunction
import com.fyber.fairbid.AdTypeConfigStore
import com.fyber.fairbid.NetworkPlacementIds
import com.fyber.fairbid.RemoteConfig
import com.fyber.fairbid.SdkConfiguration
import com.fyber.fairbid.UnconfiguredNetworkInstance
import com.fyber.fairbid.UserSessionsConfig
import com.fyber.fairbid.Waterfall
import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.EnumSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ScheduledExecutorService
import org.json.JSONObject

/**
 * All lateinit fields are assigned by the parse call in init, so they are readable as soon as the
 * constructor returns.
 */
class MediateResponseParser(
    json: JSONObject,
    val adapterPool: AdapterPool,
    val capStore: ImpressionsStore,
    val executor: ScheduledExecutorService,
    val contextReference: ContextReference,
    val timeSource: Utils.ClockHelper
) {
    /**
     * Keys are built as (adType, placementId), in that order, by every lookup, insert and removal.
     * Entries are added only by onAuditResultReceived and never for banners. Listeners on the
     * executor write to this map while callers read it, hence the concurrent map.
     */
    val auditResultFutures =
        ConcurrentHashMap<Pair<AdType, Int>, SettableFuture<WaterfallAuditResult>>()
    lateinit var adapterConfigurations: List<AdapterConfiguration>
    lateinit var placements: Map<Int, Placement>
    lateinit var exchangeData: Map<String, Any?>
    /**
     * Null when the response has no report_active_user_url, because optString is given a null
     * fallback.
     */
    var reportActiveUserUrl: String? = null
    private lateinit var sdkConfiguration: SdkConfiguration
    /**
     * Kept after parsing so that refreshModel can rebuild placements against the same network
     * settings.
     */
    private lateinit var networkConfigurations: UnconfiguredNetworkInstance

    init {
        // Must run before any getter: reading a lateinit field before parse assigns it throws
        // UninitializedPropertyAccessException.
        parse(json)
    }

    /**
     * A missing sdk_configuration is replaced by an empty object, so every section is still
     * created, just from null sub-objects. The SDK settings are built first because the network
     * settings and the placements are both built from them.
     */
    fun parse(json: JSONObject) {
        val sdkConfigurationJson = json.optJSONObject("sdk_configuration") ?: JSONObject()
        val sdkConfiguration = SdkConfiguration()
        sdkConfiguration.configValues["user_sessions"] =
            UserSessionsConfig(sdkConfigurationJson.optJSONObject("user_sessions"))

        sdkConfiguration.configValues["interstitial"] =
            DisplayTimeoutSettings(sdkConfigurationJson.optJSONObject("interstitial"))

        sdkConfiguration.configValues["rewarded"] =
            DisplayTimeoutSettings(sdkConfigurationJson.optJSONObject("rewarded"))

        val bannerJson = sdkConfigurationJson.optJSONObject("banner")
        val bannerConfig = BannerConfig(bannerJson)
        if (bannerJson != null) {
            // The raw refresh_no_fill_limit value is copied in beside whatever BannerConfig reads
            // itself, and only when a banner object is present.
            bannerConfig.configValues["refresh_no_fill_limit"] = bannerJson.opt("refresh_no_fill_limit")
        }
        sdkConfiguration.configValues["banner"] = bannerConfig

        val eventsJson = sdkConfigurationJson.optJSONObject("events")
        val eventsConfig = RemoteConfig()
        if (eventsJson != null) {
            eventsConfig.configValues["enabled"] = eventsJson.opt("enabled")
            val disabledEvents = eventsJson.optJSONArray("disabled_events")
            if (disabledEvents != null) {
                for (i in 0 until disabledEvents.length()) {
                    // Each disabled event id becomes a key set to false, for example [3, 7] gives
                    // "3" -> false and "7" -> false. An entry that is not a number reads as 0
                    // through optInt and so disables "0".
                    eventsConfig.configValues[disabledEvents.optInt(i).toString()] = false
                }
            }
        }
        sdkConfiguration.configValues["events"] = eventsConfig

        this.sdkConfiguration = sdkConfiguration

        // The same networks array is read again further down by
        // AdapterConfiguration.fromJsonArray.
        val jsonNetworkConfigurations = json.optJSONArray("networks")
        this.networkConfigurations =
            UnconfiguredNetworkInstance(sdkConfiguration).apply {
                if (jsonNetworkConfigurations != null) {
                    for (i in 0 until jsonNetworkConfigurations.length()) {
                        // Entries that are not objects are skipped, and so are entries with a
                        // missing or empty name, since optString returns an empty string for a
                        // missing key. When a name appears twice, the later entry overwrites the
                        // earlier one.
                        jsonNetworkConfigurations.optJSONObject(i)?.let { jsonNetwork ->
                            val networkName = jsonNetwork.optString("name")
                            if (!TextUtils.isEmpty(networkName)) {
                                networks[networkName] = AdTypeConfigStore.fromJson(
                                    jsonNetwork.optJSONObject("configuration")
                                ).apply {
                                    // A failed update is only logged; the network's configuration
                                    // is stored all the same, just without the SDK-level fallback.
                                    try {
                                        update(sdkConfiguration)
                                    } catch (e: ConfigSection.ConfigException) {
                                        Logger.format(
                                            "Network %s will not have fallback to SDK configurations",
                                            networkName
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

        this.placements = Placement.fromJsonArray(
            json.optJSONArray("placements"), sdkConfiguration, networkConfigurations
        )
        // Collects, per network name, every non-empty placement id across all placements and ad
        // units. Each id goes into an ad-type bucket and, independently, into the programmatic
        // set.
        val networkPlacementIds = HashMap<String, NetworkPlacementIds>()
        this.placements.values.forEach { placement ->
            placement.adUnits.forEach { adUnit ->
                adUnit.networkModels.forEach { networkModel ->
                    val placementId = networkModel.placementId
                    if (placementId.isNotEmpty()) {
                        // One NetworkPlacementIds per network name is created lazily on the first
                        // non-empty id and reused for all later ones.
                        var networkPlacementId: NetworkPlacementIds? = networkPlacementIds[networkModel.name]

                        if (networkPlacementId == null) {
                            networkPlacementId = NetworkPlacementIds()
                            networkPlacementIds[networkModel.name] = networkPlacementId
                        }

                        // Buckets placement ids by the placement's ad type
                        when (placement.adType) {
                            // Only the three ad formats have a bucket. Ids of any other ad type
                            // are kept only in the programmatic set, when they are programmatic.
                            AdType.BANNER -> {
                                networkPlacementId.bannerIds.add(placementId)
                            }
                            AdType.INTERSTITIAL -> {
                                networkPlacementId.interstitialIds.add(placementId)
                            }
                            AdType.REWARDED -> {
                                networkPlacementId.rewardedIds.add(placementId)
                            }
                            else -> {}
                        }

                        // Requires both a model flagged as programmatic and a programmatic adapter
                        // in the pool, so the programmatic set can be a subset of the ad-type
                        // buckets.
                        if (isProgrammaticNetwork(networkModel)) {
                            networkPlacementId.programmaticIds.add(placementId)
                        }
                    }
                }
            }
        }

        // Adapter configurations pair each network entry of the response with the ids gathered
        // above. This must run after the placements are parsed, because the ids come from them.
        this.adapterConfigurations = AdapterConfiguration.fromJsonArray(
            jsonNetworkConfigurations, networkPlacementIds
        )
        this.exchangeData =
            Utils.createMapFromJsonObject(json.optJSONObject("exchange_data"))
        this.reportActiveUserUrl = json.optString("report_active_user_url", null)
    }

    /**
     * Returns null when nothing is cached for this pair, which is always the case for banners.
     */
    fun getAuditResultFuture(
        placementId: Int, adType: AdType
    ): SettableFuture<WaterfallAuditResult>? =
        auditResultFutures[Pair.create(adType, placementId)]

    /**
     * Never returns null: an unknown id gives the shared DUMMY_PLACEMENT, which
     * startWaterfallAudit compares against to reject the request.
     */
    fun getPlacementForId(placementId: Int): Placement {
        return placements[placementId] ?: run {
            Logger.debug("Could not find placement with id \"$placementId\"")
            Placement.DUMMY_PLACEMENT
        }
    }

    fun getSDKConfiguration(): SdkConfiguration = sdkConfiguration

    /**
     * parse always stores a UserSessionsConfig under user_sessions, so the cast holds once
     * construction is done. A missing background_timeout gives 1800. The value is truncated
     * through toInt, so 90.7 becomes 90.
     */
    fun getSessionBackgroundTimeout(): Long {
        val userSessionsConfig = sdkConfiguration["user_sessions", null]
                as UserSessionsConfig
        return (userSessionsConfig["background_timeout", 1800] as Number).toInt().toLong()
    }

    /**
     * Leaves the SDK settings, network settings, adapter configurations and cached audit futures
     * untouched. Only placements, exchange data and the URL are replaced, and the new placements
     * are built with the settings from the first parse.
     */
    fun refreshModel(json: JSONObject) {
        placements = Placement.fromJsonArray(
            json.optJSONArray("placements"), sdkConfiguration, networkConfigurations
        )
        exchangeData = Utils.createMapFromJsonObject(json.optJSONObject("exchange_data"))
        reportActiveUserUrl = json.optString("report_active_user_url", null)
    }

    /**
     * Uses the same (adType, placementId) key order as getAuditResultFuture and
     * onAuditResultReceived.
     */
    fun removeCachedPlacement(placementId: Int, adType: AdType) {
        auditResultFutures.remove(Pair.create(adType, placementId))
    }

    /**
     * Returns the ids of placements whose cached fill was dropped because its adapter no longer
     * reports ready. Only completed futures are looked at, so get() does not wait.
     */
    fun removeInvalidatedFills(adType: AdType): Set<Int> {
        val invalidatedPlacementIds = hashSetOf<Int>()

        // Iterators of ConcurrentHashMap are weakly consistent, so removing entries inside this
        // loop does not throw ConcurrentModificationException.
        for ((key, futureResult) in auditResultFutures) {
            if (key.first === adType && futureResult.isDone) {
                val placementId = key.second

                try {
                    val result: WaterfallAuditResult = futureResult.get()
                    val fillResult = result.fillResult

                    // Only results without an error that hold a fill are checked
                    if (result.errorMessage == null && fillResult != null) {
                        val fillAdapter = fillResult.networkAdapter
                        val networkModel = fillResult.networkModel
                        val adUnitAdType = result.placement.adType

                        // A fill is expected to carry both its adapter and its network model,
                        // since the !! operators throw otherwise. Readiness is asked for the
                        // model's own ad type and placement id.
                        if (!fillAdapter!!.isReady(networkModel!!.adType, networkModel.placementId)) {
                            val realPlacementId = result.placement.id
                            // The removal key comes from the result's placement id and type rather
                            // than from the map key being iterated.
                            removeCachedPlacement(realPlacementId, adUnitAdType)
                            invalidatedPlacementIds.add(realPlacementId)
                        }
                    }
                } catch (e: ExecutionException) {
                    // On a failed or interrupted get, the entry stays in the map and is only
                    // logged.
                    Logger.debug(
                        "There was an issue retrieving this audit result: AdType: %s - placement id: %s",
                        adType,
                        placementId
                    )
                } catch (e: InterruptedException) {
                    Logger.debug(
                        "There was an issue retrieving this audit result: AdType: %s - placement id: %s",
                        adType,
                        placementId
                    )
                }
            }
        }

        return invalidatedPlacementIds
    }

    /**
     * The returned future always completes with a WaterfallAuditResult: an empty one for a
     * rejected request, a reused one within cooldown, or one settled after the waterfall and any
     * auction.
     */
    fun startWaterfallAudit(
        placementId: Int, adType: AdType,
        mediationRequest: MediationRequest,
        pausingSignal: PauseSignal,
        request: ResultFunction<Int, Void>
    ): SettableFuture<WaterfallAuditResult> {
        val future = SettableFuture.create<WaterfallAuditResult>()
        // This placement is the one the waterfall and all results are built from; when the id is
        // unknown it is DUMMY_PLACEMENT and the first check below rejects it.
        val placement = getPlacementForId(placementId)
        val currentPlacement = getPlacementForId(placementId)
        val currentAdType = currentPlacement.adType
        val defaultAdUnit = currentPlacement.defaultAdUnit
        var shouldPerformWaterfallAudit = true

        // The checks run in order and the first match decides. Ad unit capping is checked only for
        // an existing, uncapped placement whose type matches. The identical AdUnit.DEFAULT means the
        // placement has no ad units.
        when {
            currentPlacement == Placement.DUMMY_PLACEMENT -> {
                Logger.debug("MediateResponseParser - The requested placement does not exist")
                shouldPerformWaterfallAudit = false
            }
            currentPlacement.isCapped(capStore) -> {
                Logger.debug(
                    "MediateResponseParser - Ad fetch not allowed for placement: \"${currentPlacement.name}\" - id: \"$placementId\""
                )
                shouldPerformWaterfallAudit = false
            }
            adType != currentAdType -> {
                Logger.debug(
                    "MediateResponseParser - The placement type \"$currentAdType\" does not match the requested ad type \"$adType\""
                )
                shouldPerformWaterfallAudit = false
            }
            defaultAdUnit !== AdUnit.DEFAULT -> {
                // Any single matching capping rule on the default ad unit is enough to block the
                // fetch.
                if (defaultAdUnit.cappingRules.any { rule -> rule.matches(defaultAdUnit.id, capStore) }) {
                    Logger.debug(
                        "MediateResponseParser - Ad fetch not allowed for ad unit: \"${defaultAdUnit.id}\""
                    )
                    shouldPerformWaterfallAudit = false
                }
            }
            else -> {
                Logger.debug(
                    "MediateResponseParser - There are no ad units configured within the requested placement"
                )
                shouldPerformWaterfallAudit = false
            }
        }

        if (shouldPerformWaterfallAudit) {
            // onFetch is called for every accepted request, including one that ends up returning a
            // cached fill.
            request.onFetch(placementId)
            var existingReference: SettableFuture<WaterfallAuditResult>? = null
            // Banners never reuse a cached result; every banner request runs a fresh waterfall.
            if (adType !== AdType.BANNER) {
                existingReference = getAuditResultFuture(placementId, adType)
                if (existingReference != null) {
                    val auditResult: WaterfallAuditResult? =
                        AdapterInitializer.getOrDefault(existingReference, null)
                    // Only a cached result that is filled can be reused; otherwise
                    // existingReference is cleared so a new waterfall runs.
                    if (auditResult != null && auditResult.isFilled()) {
                        Logger.debug(
                            String.format(
                                Locale.ENGLISH,
                                "Placement %d for ad type %s has been requested before and has a fill.\n" +
                                        "Checking for cooldown period...",
                                placementId,
                                adType
                            )
                        )
                        val requestTime = System.currentTimeMillis()
                        val fillCooldown = auditResult.placement.defaultAdUnit.config["fill_cooldown_time", 120].toLong()
                        Logger.debug(String.format(Locale.ENGLISH, "Cooldown time = %d s", fillCooldown))
                        // The cooldown defaults to 120 s, or 120000 ms. With startTime 10000 and a
                        // request at 100000, 100000 <= 130000, so the old fill is returned; a
                        // request at 140000 runs a new waterfall.
                        if (requestTime <= auditResult.startTime + fillCooldown * 1000) {
                            Logger.debug("Cooldown period is still valid - returning existing fill.")
                            val analyticsManager = AnalyticsManager.getInstance()
                            val age = System.currentTimeMillis() - auditResult.startTime
                            // A FILL_COOLDOWN event records the reused fill's age in ms and the
                            // cooldown in seconds.
                            val event = analyticsManager.applyAuditResult(
                                analyticsManager.eventBuilderFactory.create(EventType.FILL_COOLDOWN),
                                auditResult
                            )
                            event.extras["age"] = age
                            event.extras["fill_cooldown_time"] =
                                auditResult.placement.defaultAdUnit.config["fill_cooldown_time", 120].toLong()
                            analyticsManager.eventReporter.report(event)
                        }  else {
                            existingReference = null
                            Logger.debug("Cooldown period has expired - proceeding with the request.")
                        }
                    } else {
                        existingReference = null
                    }
                }
            }

            if (existingReference != null) {
                // The reused future is returned before the listener at the end of the method is
                // attached, so onAuditResultReceived is not registered again for it.
                return existingReference
            } else {
                // Seconds to ms: a timeoutSeconds of 10 gives a 10000 ms waterfall timeout.
                val timeoutMillis = placement.defaultAdUnit.timeoutSeconds() * 1000
                val builder =
                    Waterfall.Builder(placement, adapterPool, capStore).apply {
                        this.timeoutMillis = timeoutMillis
                        this.mediationRequest = mediationRequest
                        this.timeSource = this@MediateResponseParser.timeSource
                    }
                val mediationNetworks =
                    arrayListOf<NetworkModel>()
                val programmaticNetworks =
                    arrayListOf<NetworkModel>()
                // Only the first ad unit's network models enter the waterfall.
                placement.adUnits[0].networkModels.forEach { entry ->
                    val isProgrammatic = entry.isProgrammatic
                    // A non-programmatic model goes to mediation. A programmatic model goes to the
                    // programmatic list only when its adapter is programmatic; otherwise it is
                    // dropped and logged.
                    when {
                        !isProgrammatic -> mediationNetworks.add(entry)
                        isProgrammaticNetwork(entry) -> programmaticNetworks.add(entry)
                        else -> Logger.debug("Programmatic implementation for \"${entry.name}\" missing - filtering it from the programmatic bucket...")
                    }
                }

                with(builder) {
                    this.networks = mediationNetworks
                    this.programmaticNetworks = programmaticNetworks
                }

                with(Waterfall(builder)) {
                    Logger.debug(describeWaterfall(placement, this))

                    // prepare must come before the first requestNetwork. With no mediation
                    // networks the waterfall is finished right away, so its result future can
                    // still complete.
                    if (networkIterator.hasNext()) {
                        prepare()
                        requestNetwork(networkIterator.next())
                    } else {
                        finish()
                    }
                    // onWaterfallResult runs on the executor once the waterfall's result future
                    // completes.
                    result.addListener({ networkResults, error ->
                        this@MediateResponseParser.onWaterfallResult(
                            this,
                            placement,
                            pausingSignal,
                            future,
                            mediationRequest,
                            networkResults,
                            error
                        )
                    }, executor)
                }
            }
        } else {
            // A rejected request completes at once with an empty result. The listener below still
            // runs, so for a non-banner type this empty result replaces any cached one.
            val emptyResult = WaterfallAuditResult(placement, mediationRequest)
            future.set(emptyResult)
        }

        // Attached on every path except cache reuse, so each new result goes through
        // onAuditResultReceived.
        future.addListener({ result: WaterfallAuditResult?, error: Throwable? ->
            this@MediateResponseParser.onAuditResultReceived(
                adType, placementId, future, result, error
            )
        }, executor)
        return future
    }

    /**
     * Null network results mean the waterfall failed; the caller then receives an empty result
     * instead of an error.
     */
    private fun onWaterfallResult(
        waterfall: Waterfall,
        placement: Placement,
        pausingSignal: PauseSignal,
        future: SettableFuture<WaterfallAuditResult>,
        mediationRequest: MediationRequest,
        networkResults: List<NetworkResult>?,
        error: Throwable?
    ) {
        if (networkResults != null) {
            val auctionAgentFuture =
                runAuction(waterfall, placement, networkResults, pausingSignal)
            Logger.debug(describeWaterfall(placement, waterfall))
            // The auction future and the caller's future are passed to FutureForwarder, registered
            // as a listener on the auction future, which is how the auction outcome reaches the
            // caller.
            auctionAgentFuture.addListener(FutureForwarder(future, auctionAgentFuture), executor)
        } else {
            Logger.error(
                "MediateResponseParser - Error while evaluating the networks within the waterfall",
                error
            )
            future.set(WaterfallAuditResult(placement, mediationRequest))
        }
    }

    /**
     * The previous entry is removed first, so a request that ends with an error (null result)
     * leaves nothing cached. Every future in the map was put there by this listener after
     * completing, so oldFuture.get() does not wait.
     */
    private fun onAuditResultReceived(
        adType: AdType, placementId: Int,
        future: SettableFuture<WaterfallAuditResult>,
        result: WaterfallAuditResult?,
        error: Throwable?
    ) {
        val pair: Pair<AdType, Int> = Pair.create(adType, placementId)
        val oldFuture = auditResultFutures.remove(pair)

        if (result != null && AdType.BANNER != adType) {
            auditResultFutures.put(pair, future)

            if (oldFuture != null) {
                try {
                    val auditResult = oldFuture.get()

                    // A filled result being replaced is reported as FILL_DISCARDED along with its
                    // age in ms.
                    if (auditResult.isFilled()) {
                        AnalyticsManager.getInstance().run {
                            val age = System.currentTimeMillis() - auditResult.startTime
                            val event = applyAuditResult(
                                eventBuilderFactory.create(EventType.FILL_DISCARDED),
                                auditResult
                            )
                            event.extras["age"] = age
                            eventReporter.report(event)
                        }
                    }
                } catch (e: Exception) {
                    Logger.error("Unexpected problem happened", e)
                }
            }
        }
    }

    /**
     * Builds the mediation result from the waterfall output, then either settles it right away or
     * lets an AuctionAgent compete against it.
     */
    fun runAuction(
        waterfall: Waterfall,
        placement: Placement,
        networkResults: List<NetworkResult>,
        pausingSignal: PauseSignal
    ): SettableFuture<WaterfallAuditResult> {

        val future = SettableFuture.create<WaterfallAuditResult>()
        val result =
            WaterfallAuditResult(
                placement, waterfall.mediationRequest
            )

        networkResults.forEach { networkResult ->
            result.networkResults.add(networkResult)
            // The first winning network result becomes both lastResult and fillResult; later
            // winners are only added to the list.
            if (networkResult.isWinner && result.lastResult == null) {
                result.lastResult = networkResult
                result.fillResult = networkResult
            }
        }

        val defaultAdUnit = placement.defaultAdUnit

        // Registered before the future is set, so the request is always tracked. It reports on the
        // shared result object, which onAuctionComplete may change before setting the future.
        future.addListener({ networkResult, error ->
            trackRequestResult(result, networkResult, error)
        }, executor)

        // Without a marketplace URL on the default ad unit, no auction runs and the mediation
        // result is final.
        if (TextUtils.isEmpty(defaultAdUnit.marketplaceUrl)) {
            Logger.debug(
                "MediateResponseParser - Cannot run auction - returning mediation result right away"
            )
            future.set(result)
        } else {
            // The auction timeout is in seconds: a value of 5 gives 5000 ms.
            val timeout = placement.defaultAdUnit.getAuctionTimeout() * 1000
            val auctionAgent = AuctionAgent(
                false,
                timeout,
                waterfall,
                placement,
                defaultAdUnit,
                exchangeData,
                adapterPool,
                pausingSignal,
                executor,
                contextReference,
                timeSource
            )

            Logger.debug(
                "MediateResponseParser - AuctionAgent created (" + auctionAgent + ") for placement - "
                        + placement.name + "(id: " + placement.id + ")"
            )
            // The auction is handed the mediation result, and onAuctionComplete settles the future
            // on the executor when the auction ends.
            val auctionResultFuture: SettableFuture<NetworkResult?> =
                auctionAgent.requestAuction(result)

            auctionResultFuture.addListener({ networkResult, error ->
                onAuctionComplete(
                    auctionAgent,
                    result, future, placement, networkResult, error
                )
            }, executor)
        }

        return future
    }

    /**
     * Reports AD_REQUEST_FILL or AD_REQUEST_NO_FILL depending on whether the settled result holds
     * a fill. Latency is measured in ms from the mediation request's start, and tta carries the
     * default ad unit's timeout in seconds.
     */
    private fun trackRequestResult(
        result: WaterfallAuditResult,
        additionalResult: WaterfallAuditResult?,
        error: Throwable?
    ) {
        if (result.isFilled()) {
            AnalyticsManager.getInstance().run {
                val latency = System.currentTimeMillis() - result.mediationRequest.timeStartedAt
                val event = applyAuditResult(
                    eventBuilderFactory.create(EventType.AD_REQUEST_FILL),
                    result
                )
                event.extras["latency"] = latency
                event.extras["tta"] = result.placement.defaultAdUnit.timeoutSeconds()
                // Only the fill event carries the placement's ad type.
                event.adTypes = mapAdTypes(EnumSet.of(result.placement.adType))
                eventReporter.report(event)
            }
        } else {
            AnalyticsManager.getInstance().run {
                val latency = System.currentTimeMillis() - result.mediationRequest.timeStartedAt
                val event = applyAuditResult(
                    eventBuilderFactory.create(EventType.AD_REQUEST_NO_FILL),
                    result
                )
                event.extras["latency"] = latency
                event.extras["tta"] = result.placement.defaultAdUnit.timeoutSeconds()
                eventReporter.report(event)
            }
        }
    }

    /**
     * Builds the debug text logged before the waterfall runs and again after it finishes. It
     * includes the waterfall's own string form, the programmatic list or "None", and the first ad
     * unit's marketplace URL or "No URL found".
     */
    fun describeWaterfall(placement: Placement, waterfall: Waterfall): String {
        val builder = StringBuilder()
            .append("\n")
            .append("====================================================================")
            .append("\n")
            .append("Requested placement")
            .append(" - ")
            .append(placement.name)
            .append(" (id: ")
            .append(placement.id)
            .append(')')
            .append(" with ad type")
            .append(" - ")
            .append(placement.adType)
            .append("\n")
            .append("--------------------------------------------------------------------")
            .append(waterfall)

        val programmaticNetworks = waterfall.programmaticNetworks
        val programmaticDescription = StringBuilder()
        programmaticDescription.append("\n\t")
        programmaticDescription.append("\nProgrammatic Networks")
        programmaticDescription.append(":")
        if (programmaticNetworks.isEmpty()) {
            programmaticDescription.append("\n\t+-- None")
        } else {
            for (networkModel in programmaticNetworks) {
                programmaticDescription.append("\n\t")
                programmaticDescription.append(networkModel)
            }
        }

        val marketplaceDescription = StringBuilder()
        marketplaceDescription.append("\nFyber Marketplace URL: ")
        if (placement.adUnits.isNotEmpty()) {
            marketplaceDescription.append(placement.adUnits[0].marketplaceUrl)
        } else {
            marketplaceDescription.append("No URL found")
        }

        return builder
            .append(programmaticDescription.toString())
            .append("\n")
            .append(marketplaceDescription.toString())
            .append("\n")
            .append("====================================================================")
            .toString()
    }

    /**
     * Both the adapter type and the model flag are required. The adapter lookup passes false as
     * its second argument.
     */
    fun isProgrammaticNetwork(networkModel: NetworkModel) =
        adapterPool.getAdapter(
            networkModel.name,
            false
        ) is ProgrammaticNetworkAdapter && networkModel.isProgrammatic

    companion object {
        /**
         * Callback invoked when the [AuctionAgent] has completed running the auction.
         */
        @JvmStatic
        fun onAuctionComplete(
            auctionAgent: AuctionAgent,
            result: WaterfallAuditResult,
            future: SettableFuture<WaterfallAuditResult>,
            placement: Placement,
            networkResult: NetworkResult?,
            error: Throwable?
        ) {
            // startTime is overwritten in every case, so the fill cooldown in startWaterfallAudit
            // counts from the auction agent's listener start.
            result.startTime = auctionAgent.listenerStartTimeMillis

            if (networkResult != null) {
                // This is where we handle an auction //
                if (networkResult.fetchResult.isSuccess) {
                    Logger.debug(
                        "MediateResponseParser - Auction succeeded - "
                                + networkResult
                    )
                    // A successful auction replaces the mediation fill and settles the future at
                    // once, so no fallback is evaluated.
                    result.fillResult = networkResult
                    future.set(result)
                    return
                } else {
                    Logger.info(
                        "MediateResponseParser - Auction did not succeed - " +
                                "Error when loading ad from exchange or PMN."
                    )
                }
            } else {
                Logger.debug(
                    "MediateResponseParser - Auction failed - "
                            + (error?.localizedMessage ?: "Unknown error")
                )
            }


            // Falling back to the TMN or not //
            Logger.info(
                "MediateResponseParser - Auction - " + if (placement.canFallbackToMediation()) "Falling back to mediation winner." else "No winner (fallback disabled)."
            )
            // Read before any change to fillResult, so the log and the fallback event reflect the
            // mediation outcome.
            val mediationWasFilled: Boolean = result.isFilled()
            if (placement.canFallbackToMediation()) {
                // MEDIATION_FALLBACK is reported only when there is a mediation fill to keep; the
                // fill stays in result unchanged.
                if (mediationWasFilled) {
                    Logger.info("MediateResponseParser - Auction - Falling back to mediation winner")
                    val analyticsManager = AnalyticsManager.getInstance()
                    val builder = analyticsManager.applyAuditResult(
                        analyticsManager.eventBuilderFactory.create(EventType.MEDIATION_FALLBACK),
                        result
                    )
                    analyticsManager.eventReporter.report(builder)
                } else {
                    Logger.info(
                        "MediateResponseParser - Auction - 'mediation_fallback' flag is true " +
                                "but there is no TMN fill to fall back to"
                    )
                }
            } else {
                Logger.info(
                    "MediateResponseParser - Auction - 'mediation_fallback' flag is false: "
                            + (if (mediationWasFilled) "discarding TMN fill" else "no TMN fill to be discarded")
                )
                // If we're not falling back to have a mediation win, then the
                // result will be an empty one.
                result.fillResult = null
            }
            // Every path that reaches this point settles the future exactly once, with or without
            // a fill.
            future.set(result)
        }
    }

    /**
     * Reads lateinit fields, which parse assigns in the constructor, so this is readable once the
     * object is built.
     */
    override fun toString(): String {
        return "MediateResponseParser{adapterConfigurations=" + adapterConfigurations +
            ", placements=" + placements + ", exchangeData=" + exchangeData +
            ", reportActiveUserUrl='" + reportActiveUserUrl + "'}"
    }
}
