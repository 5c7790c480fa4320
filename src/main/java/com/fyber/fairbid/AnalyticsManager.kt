/*
 * Builds analytics events through the event factory, fills them with request, network and header
 * data taken from mediation requests, waterfall audit results and auction data, and passes them on
 * for sending. Start and start-failure events are created on the caller's thread, then finished on
 * the scheduled executor, where provider attributes and framework info are added and the send is
 * wrapped in a ForegroundRunnable driven by a BackoffRetryTask that is registered on a response
 * handler. Every other report method builds its event synchronously and hands it to eventReporter.
 * One shared instance lives in the companion and must be assigned before getInstance is called.
 */
package com.fyber.fairbid

import android.text.TextUtils
import androidx.annotation.AnyThread
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Framework
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import java.util.EnumSet
import java.util.concurrent.ScheduledExecutorService

/**
 * Helps the analytics module with common operations that may require using other modules.
 */
internal class AnalyticsManager(
    @JvmField val eventBuilderFactory: AnalyticsEvent.Factory,
    val executor: ScheduledExecutorService,
    val clockHelper: Utils.ClockHelper,
    val eventDispatcher: EventSender,
    @JvmField val eventReporter: ConfiguredEventSender,
    val startEventResponseHandler: StartEventResponseHandler,
    val attributesProvider: AttributesProvider,
    val taskFactory: ForegroundRunnable.ForegroundRunnableFactory
) {

    @AnyThread
    fun onSdkStart() {
        // The event is created on the calling thread; attribute lookup, framework info and sending
        // all happen later on the executor.
        val data = eventBuilderFactory.create(EventType.SDK_START)

        executor.execute { dispatchStartEvent(data) }
    }

    /**
     * Inject optional attributes to the event, and
     * dispatch it with the startEventResponseHandler.
     */
    private fun dispatchStartEvent(eventData: AnalyticsEvent) {
        // Provider attributes are merged into extras with putAll, so a provider key replaces any
        // extra of the same name already on the event.
        val attributes = attributesProvider.getAttributes()

        val extras = eventData.extras
        extras.putAll(attributes)

        val framework = Framework.framework
        // A null framework or "native" leaves frameworkInfo unset; any other name missing from
        // Platform.byName throws on the executor thread, so the event is never sent.
        if (framework != null && framework != "native") {
            val platform = FrameworkInfo.Platform.byName[framework]
                ?: throw IllegalArgumentException(framework)
            // A missing plugin version is reported as "unknown" rather than null.
            eventData.frameworkInfo = FrameworkInfo(
                platform,
                Framework.frameworkVersion,
                Framework.pluginVersion ?: "unknown"
            )
        }

        // The send is wrapped in a ForegroundRunnable tied to the background signal and retried by
        // BackoffRetryTask. The retry task is added to startEventResponseHandler before it starts.
        ForegroundRunnable(
            { dispatchEvent(eventData) },
            taskFactory.contextReference.pauseSignal,
            taskFactory.executor
        ).let { task ->
            BackoffRetryTask(task, executor) { null }.also { retryTask ->
                startEventResponseHandler.addCallback(retryTask)
                retryTask.start()
            }
        }
    }

    @AnyThread
    fun reportSdkStartFailure(statusCode: Int, errorMessage: String?) {
        // Same split as onSdkStart: the event is created here and completed and sent on the
        // executor.
        val data = eventBuilderFactory.create(EventType.SDK_START_FAIL)

        executor.execute { dispatchStartFailure(data, statusCode, errorMessage) }
    }

    private fun dispatchStartFailure(
        eventData: AnalyticsEvent,
        statusCode: Int,
        errorMessage: String?
    ) {
        val attributes = attributesProvider.getAttributes()

        val extras = eventData.extras
        extras.putAll(attributes)

        val framework = Framework.framework
        if (framework != null && framework != "native") {
            val platform = FrameworkInfo.Platform.byName[framework]
                ?: throw IllegalArgumentException(framework)
            eventData.frameworkInfo = FrameworkInfo(
                platform,
                Framework.frameworkVersion,
                Framework.pluginVersion ?: "unknown"
            )
        }

        // Int.MIN_VALUE marks "no status code", so reportSdkStartFailure(Int.MIN_VALUE, "timeout")
        // adds only error_message.
        if (statusCode != Int.MIN_VALUE) {
            extras["status_code"] = statusCode
        }

        // A null or empty message leaves error_message out of extras entirely.
        if (!TextUtils.isEmpty(errorMessage)) {
            extras["error_message"] = errorMessage
        }

        // The response handler is built from the event type id and tracks this retry task in place
        // of startEventResponseHandler.
        val responseHandler = EventResponseHandler(eventData.eventType.id)

        // Each failure report gets its own handler, and that same handler is passed to send in
        // dispatchWithTracker, so failure retries never touch the shared start handler.
        ForegroundRunnable(
            { dispatchWithTracker(eventData, responseHandler) },
            taskFactory.contextReference.pauseSignal,
            taskFactory.executor
        ).let { task ->
            BackoffRetryTask(task, executor) { null }.also { retryTask ->
                responseHandler.addCallback(retryTask)
                retryTask.start()
            }
        }
    }

    fun setFallbackProvider(remoteConfig: RemoteConfig) {
        // A failure to set the fallback provider is swallowed and only logged, so callers never
        // see the exception.
        try {
            eventReporter.remoteConfig.setFallbackProvider(remoteConfig)
        } catch (e: ConfigStore.FallbackProviderException) {
            Logger.error("The analytics events fallback provider cannot be set - default values will be used")
        }
    }

    /**
     * Sends the event through the dispatcher together with the [startEventResponseHandler].
     *
     * @param eventData
     */
    private fun dispatchEvent(eventData: AnalyticsEvent) {
        // The handler passed here is the one holding the start event's retry task as a callback.
        eventDispatcher.send(eventData, startEventResponseHandler)
    }

    /**
     * Sends the event through the dispatcher together with the given [EventResponseHandler].
     *
     * @param eventData
     * @param responseHandler
     */
    private fun dispatchWithTracker(eventData: AnalyticsEvent, responseHandler: EventResponseHandler) {
        eventDispatcher.send(eventData, responseHandler)
    }

    fun reportAuctionPmnFailure(
        auditResult: WaterfallAuditResult,
        auctionData: AuctionData?,
        errorMessage: String
    ) {
        // With a null network model, the network info falls back to the audit's default ad unit
        // id, while headers still come from auctionData.
        applyAuditWithModel(
            eventBuilderFactory.create(EventType.AUCTION_PMN_RESPONSE_FAILURE),
            null,
            auditResult,
            auctionData
        ).also {
            it.extras["error_message"] = errorMessage
            eventReporter.report(it)
        }
    }

    /**
     * Create a [RequestInfo] from the given [MediationRequest].
     *
     * @param request The [MediationRequest] used for the ad call.
     * @return An instance of [RequestInfo] containing request info.
     */
    fun createRequestInfo(request: MediationRequest): RequestInfo {
        // isAutoRequest is assigned after construction because RequestInfo does not take it as a
        // constructor argument.
        return RequestInfo(
            request.requestId,
            request.mediationSessionId,
            RequestInfo.AdFormat.fromAdType(request.adType),
            request.placementId
        ).apply { isAutoRequest = request.isAutoRequest }
    }

    /**
     * Set the request info and the network info of an [AnalyticsEvent] from the given [WaterfallAuditResult].
     *
     * @param eventData  The event data to modify.
     * @param auditResult The audit result used to apply the data.
     * @return An instance of [AnalyticsEvent] that contains request info.
     */
    fun applyAuditResult(
        eventData: AnalyticsEvent,
        auditResult: WaterfallAuditResult
    ) = eventData.apply {
        requestInfo = createRequestInfo(auditResult.mediationRequest)

        // A filled audit uses the fill result's network model; the !! relies on fillResult being
        // non-null whenever isFilled is true.
        networkInfo = if (auditResult.isFilled) {
            createNetworkModelInfo(auditResult.fillResult!!.networkModel)
        } else {
            AdUnitIdParams(auditResult.defaultAdUnitId)
        }
    }

    fun applyAuditWithModel(
        eventData: AnalyticsEvent,
        networkModel: NetworkModel?,
        audit: WaterfallAuditResult,
        auctionData: AuctionData?
    ) = eventData.apply {
        requestInfo = createRequestInfo(audit.mediationRequest)

        // An explicit model wins regardless of fill state; unlike applyAuditResult, this path also
        // sets network headers.
        networkInfo = if (networkModel != null) {
            createNetworkModelInfo(networkModel)
        } else {
            AdUnitIdParams(audit.defaultAdUnitId)
        }

        networkHeaders = createNetworkHeaders(auctionData)
    }

    fun reportAuctionServerError(
        auctionResponseHandler: AuctionResponseHandler?,
        auditResult: WaterfallAuditResult
    ) {
        eventBuilderFactory.create(EventType.AUCTION_SERVER_ERROR).apply {
            requestInfo = createRequestInfo(auditResult.mediationRequest)
            // With no response handler, status_code is reported as -1.
            extras["status_code"] = auctionResponseHandler?.statusCode ?: -1
            networkInfo = AdUnitIdParams(auditResult.defaultAdUnitId)
        }.also {
            eventReporter.report(it)
        }
    }

    fun reportAuctionTimeout(auditResult: WaterfallAuditResult) {
        eventBuilderFactory.create(EventType.AUCTION_TIMEOUT).apply {
            requestInfo = createRequestInfo(auditResult.mediationRequest)
            networkInfo = AdUnitIdParams(auditResult.defaultAdUnitId)
            // The timeout is read from the placement's default ad unit, not from the request.
            extras["auction_timeout"] =
                auditResult.placement.defaultAdUnit.getAuctionTimeout()
        }.also {
            eventReporter.report(it)
        }
    }

    fun reportBannerRefreshNoFill(request: MediationRequest) {
        eventBuilderFactory.create(EventType.BANNER_REFRESH_NO_FILL)
            .apply {
                requestInfo = createRequestInfo(request)
                // Only request info and the refresh interval are set; no network info is attached.
                extras["refresh_interval"] = request.bannerRefreshInterval
            }.also(eventReporter::report)
    }

    fun createNetworkHeaders(auctionData: AuctionData?): NetworkHeaders {
        // A null auctionData or null headers map gives an empty map, so every header field becomes
        // null.
        val networkHeaders = auctionData?.headers ?: emptyMap()

        return NetworkHeaders(
            networkHeaders["X-IA-AdNetwork"],
            networkHeaders["X-IA-Adomain"],
            networkHeaders["X-IA-Campaign-ID"],
            networkHeaders["X-IA-Creative-ID"],
            networkHeaders["X-IA-Session"]
        )
    }

    fun reportShowAttempt(
        adType: Constants.AdType,
        placementId: Int,
        mediationResult: WaterfallAuditResult?
    ) {
        eventBuilderFactory.create(EventType.SHOW_ATTEMPT).apply {
            // Without an audit result, request and session ids are null and only the format and
            // placement id are known.
            requestInfo = if (mediationResult != null) {
                createRequestInfo(mediationResult.mediationRequest)
            } else {
                RequestInfo(
                    null, null,
                    RequestInfo.AdFormat.fromAdType(adType),
                    placementId
                )
            }
        }.also {
            eventReporter.report(it)
        }
    }

    fun reportPmnLoadError(
        networkModel: NetworkModel,
        auditResult: WaterfallAuditResult,
        auctionData: AuctionData?,
        errorMessage: String,
        latency: Long
    ) {
        applyAuditWithModel(
            eventBuilderFactory.create(EventType.PMN_LOAD_ERROR),
            networkModel,
            auditResult,
            auctionData
        )
            .apply {
                extras["latency"] = latency
                extras["error_message"] = errorMessage
            }
            .also(eventReporter::report)
    }


    /**
     * Send an event showing that the auction FMP response failed.
     *
     * @param auditResult The audit result used to create the event.
     * @param auctionData The auction data for the event attributes.
     * @param errorMessage Additional message data to add to the event.
     */
    fun reportAuctionFmpFailure(
        auditResult: WaterfallAuditResult,
        auctionData: AuctionData?,
        errorMessage: String
    ) {
        applyAuditWithModel(
            eventBuilderFactory.create(EventType.AUCTION_FMP_RESPONSE_FAILURE),
            null,
            auditResult,
            auctionData
        ).also {
            it.extras["error_message"] = errorMessage
            eventReporter.report(it)
        }
    }

    /**
     * @param auctionData can be null.
     */
    fun reportFmpLoadError(
        auditResult: WaterfallAuditResult,
        auctionData: AuctionData?,
        errorMessage: String,
        latency: Long
    ) {
        applyAuditWithModel(
            eventBuilderFactory.create(EventType.FMP_LOAD_ERROR),
            null,
            auditResult,
            auctionData
        )
            .apply {
                extras["latency"] = latency
                extras["error_message"] = errorMessage
            }
            .also(eventReporter::report)
    }

    fun reportTpnFetchNoFill(
        request: MediationRequest,
        loadResult: NetworkResult,
        latency: Long
    ) {
        // Network info comes from the load result's model, then request info and latency are added
        // on top.
        setNetworkModelFromAd(eventBuilderFactory.create(EventType.TPN_FETCH_NOFILL), loadResult)
            .apply {
                requestInfo = createRequestInfo(request)
                extras["latency"] = latency
            }
            .also(eventReporter::report)
    }

    fun setNetworkModelFromAd(eventData: AnalyticsEvent, loadResult: NetworkResult) =
        eventData.apply {
            networkInfo = createNetworkModelInfo(loadResult.networkModel)
        }

    fun applyAgeAndLatency(
        eventData: AnalyticsEvent,
        auditResult: WaterfallAuditResult,
        latency: Long,
        age: Long
    ) = applyAuditResult(eventData, auditResult).apply {
        extras["age"] = age
        extras["latency"] = latency
    }

    fun createNetworkModelInfo(model: NetworkModel?): NetworkModelInfo {
        // A null model is reported as AdUnit.NONE, with an empty placement id and null impression
        // and zone ids.
        if (model == null) {
            val nullNetworkModel = AdUnit.NONE
            return NetworkModelInfo(
                nullNetworkModel.canonicalName,
                nullNetworkModel.displayName,
                "",
                null,
                null
            )
        }

        // A zone id of -1 becomes null, so zoneId 5 is reported as 5 and -1 is reported as absent.
        val zoneId: Int? =
            if (model.zoneId == -1) {
                null
            } else {
                model.zoneId
            }

        // An impression id of 0 is likewise reported as null.
        val impressionId = model.impressionId.takeIf { it != 0 }

        return NetworkModelInfo(
            model.canonicalName,
            model.name,
            model.placementId,
            impressionId,
            zoneId
        )
    }

    fun mapAdTypes(adTypes: EnumSet<Constants.AdType>): List<String> {
        val result = mutableListOf<String>()

        // EnumSet iterates in enum declaration order, so the output order follows that order
        // rather than insertion order; any unmapped type is skipped and never reaches the list.
        adTypes.forEach {
            when (it) {
                Constants.AdType.INTERSTITIAL -> result.add("INT")
                Constants.AdType.REWARDED -> result.add("RW")
                Constants.AdType.BANNER -> result.add("BAN")
                else -> Unit
            }
        }

        return result
    }

    fun extractPricing(previousNetworkResult: NetworkResult): Double? {
        // A pricing value of exactly 0.0 is returned as null.
        return previousNetworkResult.getPricingValue().takeIf { it != 0.0 }
    }

    companion object {
        @JvmField
        var instance: AnalyticsManager? = null

        @Synchronized
        @JvmStatic
        fun getInstance(): AnalyticsManager {
            if (instance == null) {
                throw NullPointerException("Analytics module was not initialized")
            }

            return instance!!
        }
    }
}
