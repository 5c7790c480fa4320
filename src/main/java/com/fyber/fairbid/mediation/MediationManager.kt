/*
 * Runs ad mediation: construction builds the adapter pool, the mediate-config requester and the
 * auto-request machinery, and nearly every later action waits on the requester's configuration
 * future before it does anything. A request reports an analytics event and shares any in-flight
 * fetch for the same non-banner placement through ongoingFetches. It also arms a per-placement
 * auto-request retry task and, once the config arrives, starts a waterfall audit whose result
 * completes the returned future. Availability, show, impression data and loss reports all read the
 * cached audit result through getAuditResult. start(activity) schedules adapter discovery and the
 * mediate request, and wires session tracking, pause handling and the auto-request rebooter onto
 * adLifecycleEventStream.
 */
package com.fyber.fairbid.mediation

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Pair
import com.fyber.FairBid
import com.fyber.fairbid.ActivityLifecycleSignal
import com.fyber.fairbid.AdLifecycleEventStream
import com.fyber.fairbid.AdapterInitializer
import com.fyber.fairbid.AnalyticsManager
import com.fyber.fairbid.AutoRequestController
import com.fyber.fairbid.AutoRequestRebooter
import com.fyber.fairbid.BannerController
import com.fyber.fairbid.BannerLifecycleEventConsumer
import com.fyber.fairbid.ConfigStore
import com.fyber.fairbid.ErrorReporter
import com.fyber.fairbid.EventType
import com.fyber.fairbid.ExecutorProvider
import com.fyber.fairbid.ForegroundActivityTracker
import com.fyber.fairbid.FyberMarketplaceAdapter
import com.fyber.fairbid.ImpressionDataImpl
import com.fyber.fairbid.ImpressionsStore
import com.fyber.fairbid.InterstitialLifecycleEventConsumer
import com.fyber.fairbid.TrackingEventReporter
import com.fyber.fairbid.MediateRequestTask
import com.fyber.fairbid.NestedConfiguration
import com.fyber.fairbid.AdUnitIdParams
import com.fyber.fairbid.ObservableFuture
import com.fyber.fairbid.RequestInfo
import com.fyber.fairbid.ResultFunction
import com.fyber.fairbid.BaseRetryTask
import com.fyber.fairbid.RewardedLifecycleEventConsumer
import com.fyber.fairbid.SdkComponents
import com.fyber.fairbid.WaterfallResultHandler
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.LossNotificationReason
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.ShowOptions
import com.fyber.fairbid.common.concurrency.ExecutorPool
import com.fyber.fairbid.common.concurrency.PausableRunnable
import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.adapter.AdapterScanner
import com.fyber.fairbid.mediation.config.MediateEndpointRequester
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.MediateResponseParser
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import com.fyber.fairbid.sdk.session.UserSessionStorage
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * One instance is normally held in the companion's ref and created lazily by getInstance, and all
 * state below is shared by callers on many threads.
 */
class MediationManager {
    @JvmField
    var userSessionTracker: UserSessionTracker? = null
    @JvmField
    val executorService = ExecutorPool.getInstance()
    @JvmField
    val adsConfig: FairBid.AdsConfig = FairBid.config

    @JvmField
    val pauseExpensiveWorkSignal = PauseSignal("Expensive Work")

    /**
     * Source of the application context, the current and foreground activity, the pause signal and
     * the foreground listeners used throughout.
     */
    @JvmField
    val contextRef: ContextReference = SdkComponents.contextReference

    @JvmField
    val adapterPool: AdapterPool
    @JvmField
    val mediateEndpointRequester: MediateEndpointRequester
    @JvmField
    val clockHelper: Utils.ClockHelper
    @JvmField
    val adLifecycleEventStream: AdLifecycleEventStream = AdLifecycleEventStream()

    @JvmField
    val autoRequestController: AutoRequestController
    @JvmField
    val rewardedLifecycleEventConsumer: RewardedLifecycleEventConsumer
    @JvmField
    val interstitialLifecycleEventConsumer: InterstitialLifecycleEventConsumer
    @JvmField
    val bannerLifecycleEventConsumer: BannerLifecycleEventConsumer

    @JvmField
    val ongoingFetches = ConcurrentHashMap<Pair<AdType, Int>, SettableFuture<WaterfallAuditResult>>()

    /**
     * Runs on the executor from start(). It creates the impressions store, sorts each scanned
     * adapter class into the ready or disabled map, adds the marketplace adapter as ready, and
     * finally starts the mediate request task.
     */
    private fun initAdapters() {
        mediateEndpointRequester.impressionsStore = ImpressionsStore(mediateEndpointRequester.contextRef.getApp())
        val adapterPool = mediateEndpointRequester.adapterPool
        // Adapters whose SDK is present and whose activities are declared become available, the rest are disabled
        for (adapterClass in AdapterScanner.adapterClasses) {
            // A null adapter means the class could not be turned into an instance. It is logged at
            // debug and lands in neither map.
            val adapter = NetworkAdapter.createAdapterFromKlass(adapterClass)
            if (adapter != null) {
                if (adapter.isOnBoard()) {
                    Logger.info("AdapterPool - " + adapter.getMarketingName() + " SDK is present.")
                    // An SDK that is present still falls through to the disabled map when the app
                    // context is null or the activity check fails.
                    if (adapterPool.contextRef.getApp() != null && adapter.checkActivities(adapterPool.contextRef.getApp())) {
                        adapterPool.readyAdapters.put(adapter.getCanonicalName(), adapter)
                        // Skips the disabled-map insertion below, so each created adapter ends up
                        // in exactly one of the two maps.
                        continue
                    }
                    Logger.error(
                            "AdapterPool - " + adapter.getMarketingName() +
                                    " SDK disabled due to missing activities. Please check your AndroidManifest.xml."
                    )
                } else {
                    Logger.info("AdapterPool - " + adapter.getMarketingName() + " SDK is not present.")
                }
                adapterPool.disabledAdapters.put(adapter.getCanonicalName(), adapter)
                continue
            }
            Logger.debug("AdapterPool - Could not load adapter for " + adapterClass)
        }
        // Added after the scan and without the on-board or activity checks, so it is ready
        // whatever the scan found.
        val marketplaceAdapter: NetworkAdapter = FyberMarketplaceAdapter(adapterPool.contextRef)
        adapterPool.readyAdapters.put(marketplaceAdapter.getCanonicalName(), marketplaceAdapter)
        Logger.automation("Requesting 'mediate': " + mediateEndpointRequester.requestUrl)
        // The retry schedule treats each of the requester's retryIntervals as seconds.
        MediateRequestTask.start(mediateEndpointRequester, clockHelper,
                BaseRetryTask.RetryScheduleBuilder(*MediateEndpointRequester.retryIntervals, unit = TimeUnit.SECONDS))
    }

    fun getAdapterPool(): AdapterPool {
        return this.adapterPool
    }

    fun getMediateEndpointRequester(): MediateEndpointRequester {
        return this.mediateEndpointRequester
    }

    /**
     * Order matters here: the pool is built before the requester that takes it, and the
     * auto-request controller is built before the three consumers that take it. The consumers are
     * only subscribed at the end, once every field is set.
     */
    init {
        val errorReporter = ErrorReporter.getInstance()

        this.adapterPool = AdapterPool(
                this.contextRef,
                this.executorService,
                errorReporter,
                LocationProvider()
        )
        this.clockHelper = Utils.ClockHelper()
        this.autoRequestController = AutoRequestController(adsConfig.isAutoRequestingEnabled(), this.executorService)
        this.rewardedLifecycleEventConsumer = RewardedLifecycleEventConsumer(this.autoRequestController, this.executorService, errorReporter)
        this.interstitialLifecycleEventConsumer = InterstitialLifecycleEventConsumer(this.autoRequestController, this.executorService, errorReporter)
        this.bannerLifecycleEventConsumer = BannerLifecycleEventConsumer(this.autoRequestController, errorReporter)

        val configStore = ConfigStore(errorReporter, this.executorService, this.contextRef)
        this.mediateEndpointRequester = MediateEndpointRequester(
                this.contextRef,
                this.executorService,
                this.adapterPool,
                configStore
        )
        // The auto-request controller hears pause and resume on the shared pause signal.
        this.contextRef.pauseSignal.listeners.add(this.autoRequestController)
        this.registerLifecycleConsumers()
    }

    /**
     * Subscribes the rewarded, interstitial and banner consumers to the lifecycle stream, each
     * dispatched on the shared executor. It is called once from init.
     */
    fun registerLifecycleConsumers() {
        this.adLifecycleEventStream.eventStream.addListener(
            this.rewardedLifecycleEventConsumer,
            this.executorService
        )
        this.adLifecycleEventStream.eventStream.addListener(
            this.interstitialLifecycleEventConsumer,
            this.executorService
        )
        this.adLifecycleEventStream.eventStream.addListener(
            this.bannerLifecycleEventConsumer,
            this.executorService
        )
    }

    /**
     * Returns a future that completes with the waterfall audit result. A second call for the same
     * non-banner (type, placement) while the first runs gets the first call's future back.
     */
    fun requestAd(request: MediationRequest): ObservableFuture<WaterfallAuditResult> {
        val adType: AdType = request.adType
        val placementId = request.placementId

        // The config is applied only if getOrDefault yields one right now. applyPlacementConfig
        // sets fields on the passed request and returns it, so finalRequest is the same object in
        // both branches and only the analytics event depends on this step.
        val mediationConfig: MediationConfig? =
            AdapterInitializer.getOrDefault(this.mediateEndpointRequester.getConfigurationCacheFuture(), null)
        val finalRequest = if (mediationConfig != null) {
            this.applyPlacementConfig(request, mediationConfig)
        } else {
            request
        }
        // A banner refresh is classified first, so a refresh that is also an auto request reports
        // only BANNER_REFRESH_TRIGGERS_REQUEST. Anything neither refresh nor auto counts as
        // manual.
        if (request.adType == AdType.BANNER && request.isRefresh) {
            AnalyticsManager.getInstance().apply {
                val event = eventBuilderFactory.create(EventType.BANNER_REFRESH_TRIGGERS_REQUEST)
                event.requestInfo = createRequestInfo(finalRequest)
                val refreshInterval = finalRequest.getBannerRefreshInterval()
                event.extras.put("refresh_interval", refreshInterval)
                eventReporter.report(event)
            }
        } else if (request.isAutoRequest) {
            AnalyticsManager.getInstance().apply {
                val event = eventBuilderFactory.create(EventType.PLACEMENT_AUTO_REQUEST)
                event.requestInfo = createRequestInfo(finalRequest)
                eventReporter.report(event)
            }
        } else {
            AnalyticsManager.getInstance().apply {
                val event = eventBuilderFactory.create(EventType.PLACEMENT_MANUAL_REQUEST)
                event.requestInfo = createRequestInfo(finalRequest)
                eventReporter.report(event)
            }
        }

        // A caller-supplied executor is kept; only a missing one is filled with the shared pool.
        if (request.getExecutorService() == null) {
            request.setExecutorService(this.executorService)
        }
        val requestPair = Pair.create(adType, placementId)

        // An ongoing fetch for the same placement is shared
        val existingRequestFuture = this.ongoingFetches[requestPair]
        // The shared future is returned after the analytics event has already been sent. It is
        // returned before the RequestStartedEvent, the auto-request arming and a second waterfall,
        // so none of these happen for a duplicate.
        if (existingRequestFuture != null) {
            return existingRequestFuture
        }

        val future = SettableFuture.create<WaterfallAuditResult>()

        // Banners are never recorded, so every banner request gets its own future and its own
        // waterfall.
        if (adType != AdType.BANNER) {
            this.ongoingFetches[requestPair] = future
        }

        // Consumers learn about the request and get its future before any waterfall work starts.
        this.adLifecycleEventStream.eventStream.sendEvent(AdLifecycleEventStream.RequestStartedEvent(adType, placementId, future))
        // When the retry task fires, it re-requests a copy of this request marked as auto. Banners
        // go through BannerController with the current foreground activity, and other types call
        // requestAd again. The pause signal is handed to the runnable.
        val autoRequestRunnable = object : PausableRunnable(this.contextRef.pauseSignal, this.executorService) {
            override fun runTask() {
                Logger.debug(MediationManager.TAG + " - Running automatic request for " + adType.toString() + " - " + placementId)
                val autoRequest = MediationRequest(request)
                autoRequest.setAutoRequest()

                if (adType == AdType.BANNER) {
                    BannerController.requestBanner(contextRef.foregroundActivity, autoRequest)
                } else {
                    requestAd(autoRequest)
                }
            }
        }
        // Retry tasks are kept per placement id, not per (type, placement). An existing finished
        // task is restarted, and a running one is left as is. A new one is built from the
        // controller's interval provider and scheduler. In every case the task is stored back
        // under the placement id.
        if (autoRequestController.isRequestEnabled(adType, placementId)) {
            var retryManager = autoRequestController.retryManagers.get(placementId)
            if (retryManager != null) {
                if (retryManager.isFinished) {
                    retryManager.restart()
                }
            } else {
                retryManager = BaseRetryTask(
                        autoRequestRunnable,
                        autoRequestController.retryIntervalsProvider.invoke(),
                        autoRequestController.scheduledExecutorService
                )
            }
            autoRequestController.retryManagers.put(placementId, retryManager)
        }

        // The waterfall waits for the configuration. It receives the original request object,
        // which onFetchConfigReady configures again.
        this.mediateEndpointRequester.getConfigurationCacheFuture().addListener(SettableFuture.Listener { mediationConfig, _ ->
            this.onFetchConfigReady(request, placementId, adType, future, mediationConfig)
        }, this.executorService)

        // On completion, with a result or an error, the ongoing-fetch entry is cleared and the
        // outcome logged.
        future.addListener(
            { result, error -> this.onWaterfallAuditFinished(requestPair, result, error) },
            this.executorService
        )

        return future
    }

    /**
     * With a config, it applies the placement settings, starts the waterfall and forwards that
     * future's outcome into the caller's future. Without one, it completes the future normally
     * with a DUMMY_PLACEMENT result that carries an error message, so listeners see an ERROR
     * outcome rather than a failed future.
     */
    private fun onFetchConfigReady(request: MediationRequest, placementId: Int,
                                   adType: AdType, future: SettableFuture<WaterfallAuditResult>,
                                   mediationConfig: MediationConfig?) {
        if (mediationConfig != null) {
            AdapterInitializer.forward(
                    this.startWaterfall(
                            mediationConfig.getMediateResponseParser(), placementId, adType,
                            this.applyPlacementConfig(request, mediationConfig)
                    ),
                    future, this.executorService
            )
        } else {
            Logger.error("$TAG - Error while retrieving mediate configuration")
            val result = WaterfallAuditResult(Placement.DUMMY_PLACEMENT, request)
            result.errorMessage = "Error while retrieving the configuration"
            future.set(result)
        }
    }

    /**
     * Removal comes first, so a later request for the same pair always starts a fresh fetch. An
     * error message outranks a fill. A null result (the future failed) gives a null outcome, which
     * the else branch logs with the throwable's message.
     */
    private fun onWaterfallAuditFinished(requestPair: Pair<AdType, Int>, result: WaterfallAuditResult?, error: Throwable?) {
        this.ongoingFetches.remove(requestPair)

        Logger.info("Waterfall Audit is finished")
        result?.let {
            when {
                it.errorMessage != null -> WaterfallAuditResult.AuditOutcome.ERROR
                it.fillResult != null -> WaterfallAuditResult.AuditOutcome.FILL
                else -> WaterfallAuditResult.AuditOutcome.NO_FILL
            }
        }.also {
            when (it) {
                WaterfallAuditResult.AuditOutcome.ERROR ->
                    Logger.info("Waterfall audit result error - ${result?.errorMessage}")
                WaterfallAuditResult.AuditOutcome.FILL -> {
                    val fillResult = result?.fillResult
                    Logger.info(
                            "Waterfall audit result selected network - " +
                                    (if (fillResult != null) fillResult.networkModel.name else "")
                    )
                }
                WaterfallAuditResult.AuditOutcome.NO_FILL ->
                    Logger.info("Waterfall audit result - NO FILL")
                else -> Logger.info("Waterfall error - ${error?.message}")
            }
        }
    }


    /**
     * The parser runs the audit. Each id it reports as progress is turned into a
     * WaterfallProgressEvent on the lifecycle stream.
     */
    fun startWaterfall(parser: MediateResponseParser, placementId: Int, adType: AdType, request: MediationRequest): SettableFuture<WaterfallAuditResult> {
        return parser.startWaterfallAudit(
                placementId,
                adType,
                request,
                pauseExpensiveWorkSignal,
                ResultFunction<Int, Void> { id -> sendAdLifecycleEvent(adType, id) }
        )
    }

    /**
     * Returns null only to satisfy the ResultFunction<Int, Void> signature.
     */
    private fun sendAdLifecycleEvent(adType: AdType, placementId: Int): Void? {
        this.adLifecycleEventStream.eventStream.sendEvent(AdLifecycleEventStream.WaterfallProgressEvent(adType, placementId))
        return null
    }

    /**
     * Never waits: it returns null unless the config future is done, an audit future exists for
     * this (placement, type), and that future is done too. get() is called only after isDone, and
     * any exception from it also yields null.
     */
    fun getAuditResult(adType: AdType, placementId: Int): WaterfallAuditResult? {
        val cacheFuture = this.mediateEndpointRequester.getConfigurationCacheFuture()
        if (! cacheFuture.isDone()) {
            Logger.debug("$TAG - getAuditResultImmediately ($adType, $placementId) - the config is still being requested, not available")
            return null
        }
        val config = try {
            cacheFuture.get()
        } catch (e: Exception) {
            Logger.debug("$TAG - getAuditResultImmediately ($adType, $placementId) - exception getting the config, not available")
            return null
        }
        val auditResultFuture = config.getMediateResponseParser().getAuditResultFuture(placementId, adType)
        if (auditResultFuture == null) {
            Logger.debug("$TAG - getAuditResultImmediately ($adType, $placementId) - the placement $placementId must be fetched first")
            return null
        }
        if (! auditResultFuture.isDone()) {
            Logger.debug("$TAG - getAuditResultImmediately ($adType, $placementId) - waterfall auditing is not completed yet")
            return null
        }
        return try {
            auditResultFuture.get()
        } catch (e: Exception) {
            Logger.debug("$TAG - getAuditResultImmediately ($adType, $placementId) - exception getting audit result, not available")
            null
        }
    }

    /**
     * A filled audit result is not enough to count as available: the filling adapter's isReady,
     * asked with the network's own placement id, decides the answer. When that check fails,
     * cleanup runs later on the config future's listener, while this call returns false at once.
     */
    fun isAvailable(adType: AdType, placementId: Int, sendRequestIfNotAvailable: Boolean): Boolean {
        val auditResult = this.getAuditResult(adType, placementId)
        val isAvailable: Boolean = if (auditResult != null && auditResult.isFilled()) {
            val fillResult = auditResult.fillResult!!
            Logger.debug("$TAG - there is a fill for ($adType, $placementId) from ${fillResult.networkAdapter.marketingName} - checking its current availability")
            fillResult.networkAdapter.isReady(
                    adType,
                    fillResult.networkModel.placementId
            ).also {
                if (! it) {
                    // The cached fill went stale, drop it and optionally request a new one
                    this.mediateEndpointRequester.getConfigurationCacheFuture().addListener(
                            { mediationConfig, throwable ->
                                mediationConfig.getMediateResponseParser().removeCachedPlacement(placementId, adType)
                                // Re-requesting needs both the caller's flag and auto-request
                                // being enabled for the placement. The new request copies the
                                // mediation request stored in the audit result.
                                if (sendRequestIfNotAvailable && this.autoRequestController.isRequestEnabled(adType, placementId)) {
                                    this.requestAutomatically(auditResult.mediationRequest)
                                }
                            }, this.executorService
                    )
                }
            }
        } else {
            false
        }
        Logger.debug("$TAG - isAvailable ($adType, $placementId) - $isAvailable")
        return isAvailable
    }

    /**
     * Copies the request first, so the caller's object is never marked as auto.
     */
    fun requestAutomatically(request: MediationRequest) {
        MediationRequest(request).also { it.setAutoRequest() }.let {
            this.requestAd(it)
        }
    }

    /**
     * Records the disabled state and cancels whatever is pending for the placement.
     */
    fun disableAutoRequest(placementId: Int) {
        Logger.debug("AutoRequestController - Disabling auto-request for $placementId...")
        autoRequestController.autoRequestStates.put(placementId, false)
        autoRequestController.cancelAutoRequest(placementId)
    }

    /**
     * Only records the enabled state. No request is scheduled until something asks the controller
     * again.
     */
    fun enableAutoRequest(placementId: Int) {
        Logger.debug("AutoRequestController - Enabling auto-request for $placementId...")
        autoRequestController.autoRequestStates.put(placementId, true)
    }

    /**
     * The context setup only happens on the first call, while applicationContext is still null.
     * Everything after that block runs on every call: session start, analytics reporter, adapter
     * discovery, pause listener and rebooter.
     */
    fun start(activity: Activity) {
        if (contextRef.applicationContext == null) {
            contextRef.applicationContext = activity.applicationContext
            Logger.debug("ContextReference - updateContext - applicationContext: " + contextRef.applicationContext)
            val context = contextRef.applicationContext
            if (context is Application) {
                Logger.debug("ContextReference - registerApplicationCallbacks - hit")
                // Lifecycle callbacks are registered only on API 14 and above; older devices get
                // neither pause tracking nor foreground tracking from here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    context.registerActivityLifecycleCallbacks(contextRef.pauseSignal)
                    context.registerActivityLifecycleCallbacks(ForegroundActivityTracker(contextRef))
                } else {
                    Logger.debug("ContextReference - registerApplicationCallbacks -  SDK < 14, not registering callbacks")
                }
            }
            // An activity already recorded is kept; the passed one is used only when none is set.
            if (contextRef.currentActivity == null) {
                contextRef.currentActivity = activity
            }
        }
        this.startUserSessions(activity.applicationContext)
        val analyticsReporter = TrackingEventReporter(this.executorService, AnalyticsManager.getInstance(), clockHelper)
        this.adLifecycleEventStream.eventStream.addListener(analyticsReporter, this.executorService)
        // Adapter discovery and the mediate request run off the caller's thread.
        this.executorService.execute { this.initAdapters() }
        val pauseListener = object : PauseSignal.PauseSignalListener {
            override fun onResume(signal: PauseSignal) {
                // Integer division truncates the pause to whole seconds, for example 95,500 ms
                // becomes 95.
                val backgroundSeconds = signal.getPauseDuration() / 1000L
                // The new-session decision needs the session background timeout from the config,
                // so it waits for the config future.
                mediateEndpointRequester.getConfigurationCacheFuture()
                        .addListener({ config, e -> onConfigReadyAfterResume(backgroundSeconds, config, e) }, executorService)
            }

            override fun onPause(signal: PauseSignal) {
                val userSessionTracker = this@MediationManager.userSessionTracker
                // The background is tracked only when the tracker has already been created from
                // the config.
                userSessionTracker?.trackBackground()
            }

            private fun onConfigReadyAfterResume(backgroundSeconds: Long, config: MediationConfig?, e: Throwable?) {
                if (config != null) {
                    // The active user is reported on every resume that finds a config, whatever
                    // the pause length.
                    AdapterInitializer.reportActiveUser(config.getReportActiveUserUrl(), executorService)
                    // A long enough stay in the background starts a new session
                    if (backgroundSeconds > config.getMediateResponseParser().getSessionBackgroundTimeout()) {
                        // The comparison is strict: with a timeout of 30, a 30-second pause keeps
                        // the session and a 31-second one starts a new one.
                        userSessionTracker!!.start()
                    }
                } else {
                    Logger.error("$TAG - Error while retrieving mediate configuration")
                }
            }
        }
        contextRef.pauseSignal.listeners.add(pauseListener)
        // The rebooter is set up only when auto-requesting is on in the ads config. It listens to
        // activity changes through the restarter signal, to ad lifecycle events on its own
        // scheduler, and to foreground changes.
        if (adsConfig.isAutoRequestingEnabled()) {
            Logger.debug("Registering the autorequest restarter for this session")
            val rebooter = AutoRequestRebooter(this.executorService)
            val application = activity.application
            val restarterSignal = ActivityLifecycleSignal("Autorequest restarter signal", 500)
            application.registerActivityLifecycleCallbacks(restarterSignal)
            restarterSignal.listeners.add(rebooter)
            this.adLifecycleEventStream.eventStream.addListener(rebooter, rebooter.scheduler)
            this.contextRef.foregroundListeners.add(rebooter)
        }
    }

    /**
     * Creating the tracker is deferred until the config arrives, since its session limit comes
     * from there.
     */
    fun startUserSessions(context: Context) {
        this.mediateEndpointRequester.getConfigurationCacheFuture().addListener(
                { config: MediationConfig?, error: Throwable? -> this.createUserSessionTracker(context, config, error) },
                this.executorService
        )
    }

    /**
     * Reads the user_sessions block of the SDK configuration. max_num_sessions is used only when
     * it is an Int of 0 or more; otherwise the limit is 10. For example, -1 or a missing key gives
     * 10, while 0 stays 0. The tracker is subscribed to the lifecycle stream before it is started.
     */
    private fun createUserSessionTracker(context: Context, config: MediationConfig?, error: Throwable?) {
        if (config == null) {
            Logger.error("$TAG - Error while retrieving mediate configuration")
            return
        }
        val sessionsConfig = config.getMediateResponseParser().getSDKConfiguration().get<Any?>("user_sessions", null) as NestedConfiguration
        val sharedPrefs = UserSessionStorage.sharedPrefs(context)

        this.userSessionTracker = UserSessionTracker(
                this.executorService,
                this.clockHelper,
                UserSessionStorage(sharedPrefs),
                (sessionsConfig.get<Any?>("max_num_sessions", null) as? Int).let {
                    if (it != null && it >= 0) it else 10
                }
        )

        this.adLifecycleEventStream.eventStream.addListener(this.userSessionTracker, this.executorService)
        this.userSessionTracker?.start()
    }

    /**
     * t0 is taken before requestAd so the handler can measure from the call itself.
     */
    fun requestAdWithTiming(request: MediationRequest) {
        val t0 = System.currentTimeMillis()
        val future = this.requestAd(request)
        this.mediateEndpointRequester.getConfigurationCacheFuture()
                .addListener({ config, error: Throwable? -> this.onRequestConfigReady(request, future, t0, config, error) },
                        this.executorService)
    }

    /**
     * Attaches a WaterfallResultHandler to the request's future with null show options. Nothing is
     * attached when the config is missing.
     */
    private fun onRequestConfigReady(request: MediationRequest, future: ObservableFuture<WaterfallAuditResult>, t0: Long, mediationConfig: MediationConfig?, throwable: Throwable?) {
        if (mediationConfig != null) {
            future.addListener(WaterfallResultHandler(this, future, mediationConfig, request.adType, request.placementId, t0, null),
                    this.executorService)
        } else {
            Logger.error("$TAG - Error while retrieving mediate configuration")
        }
    }

    /**
     * Availability is checked without re-requesting. On failure it sends a NOT_READY DisplayEvent,
     * reports the show attempt, and reports SHOW_FAILURE_NO_FILL. That report is built only from
     * the ad format and placement id and is marked as not auto.
     */
    fun showAd(adType: AdType, placementId: Int, showOptions: ShowOptions?) {
        val t0 = System.currentTimeMillis()
        if (!this.isAvailable(adType, placementId, false)) {
            Logger.error("Ad not fetched")
            val result = DisplayResult(DisplayResult.Error(DisplayResult.ErrorType.NOT_READY, "Ad not fetched", RequestFailure.UNAVAILABLE))
            this.adLifecycleEventStream.eventStream.sendEvent(AdLifecycleEventStream.DisplayEvent(adType, placementId, result))
            AnalyticsManager.getInstance().reportShowAttempt(adType, placementId, null)
            AnalyticsManager.getInstance().apply {
                val event = eventBuilderFactory.create(EventType.SHOW_FAILURE_NO_FILL)
                val adFormat = RequestInfo.AdFormat.fromAdType(adType)
                val noFillRequest = RequestInfo(null, null, adFormat, placementId)
                noFillRequest.isAutoRequest = false
                event.requestInfo = noFillRequest
                eventReporter.report(event)
            }
        } else {
            this.mediateEndpointRequester.getConfigurationCacheFuture()
                    .addListener({ mediationConfig, throwable ->
                        this.onConfigReadyForShow(placementId, adType, showOptions, t0, mediationConfig, throwable)
                    }, this.executorService)
        }
    }

    /**
     * The handler gets the show options and t0 from showAd. If the parser has no audit future for
     * the placement, nothing is attached and no display event follows from here.
     */
    private fun onConfigReadyForShow(placementId: Int, adType: AdType, showOptions: ShowOptions?, t0: Long, mediationConfig: MediationConfig?, throwable: Throwable?) {
        if (mediationConfig != null) {
            val auditResultFuture = mediationConfig.getMediateResponseParser().getAuditResultFuture(placementId, adType)
            auditResultFuture?.addListener(
                    WaterfallResultHandler(this, auditResultFuture, mediationConfig,
                            adType, placementId, t0, showOptions),
                    this.executorService
            )
        } else {
            Logger.error("$TAG - Error while retrieving mediate configuration")
        }
    }

    /**
     * Apply placement-specific config
     */
    fun applyPlacementConfig(request: MediationRequest, mediationConfig: MediationConfig): MediationRequest {
        // Changes the passed request in place and returns the same object. The placement's ad type
        // from the config, not the request's, decides whether banner settings apply. The banner
        // no-fill limit defaults to 3 when refresh_no_fill_limit is absent. The session id is
        // whatever exchangeData maps to mediation_session_id, or null.
        val placement = mediationConfig.getMediateResponseParser().getPlacementForId(request.placementId)
        if (placement.adType == AdType.BANNER) {
            request.setBannerRefreshInterval(placement.bannerRefreshInterval)

            request.setBannerRefreshLimit(
                mediationConfig.getMediateResponseParser().getSDKConfiguration().getBannerConfiguration()
                    .get("refresh_no_fill_limit", DEFAULT_BANNER_REFRESH_NO_FILL_LIMIT).toInt()
            )
        }
        request.setMediationSessionId(
            mediationConfig.getMediateResponseParser().exchangeData["mediation_session_id"] as String?
        )
        return request
    }

    /**
     * Non-banner types, including a null type, use display_timeout from the rewarded config for
     * REWARDED and the interstitial config otherwise, defaulting to 10 seconds. A timeout there
     * sends DisplayResult(timeoutDuration). Banners use a fixed 5 seconds and send a TIMEOUT error
     * instead. Only a failure caused by TimeoutException triggers either event.
     */
    fun scheduleDisplayTimeout(parser: MediateResponseParser, adDisplay: AdDisplay, adType: AdType?) {
        if (adType != AdType.BANNER) {
            val sdkConfig = parser.getSDKConfiguration()
            val interstitialTimeout = sdkConfig.getInterstitialConfiguration()
            val timeoutDuration: Int = if (adType == AdType.REWARDED) {
                sdkConfig.getRewardedConfiguration()
            } else {
                interstitialTimeout
            }.get("display_timeout", DEFAULT_DISPLAY_TIMEOUT).toInt()

            AdapterInitializer.withTimeout(adDisplay.displayEventStream.eventFuture, this.executorService, timeoutDuration.toLong(), TimeUnit.SECONDS)
                .addListener({ result, e ->
                    if (e != null && e.cause is TimeoutException) {
                        adDisplay.displayEventStream.sendEvent(DisplayResult(timeoutDuration))
                    }
                }, this.executorService
                )
        } else {
            AdapterInitializer.withTimeout(adDisplay.displayEventStream.eventFuture, this.executorService, DEFAULT_DISPLAY_TIMEOUT_FOR_BANNER.toLong(), TimeUnit.SECONDS)
                .addListener({ result, e ->
                    if (e != null && e.cause is TimeoutException) {
                        adDisplay.displayEventStream.sendEvent(
                            DisplayResult(
                                DisplayResult.Error(
                                    DisplayResult.ErrorType.TIMEOUT,
                                    "An unknown error occurred - the ad failed to show",
                                    RequestFailure.INTERNAL
                                )
                            )
                        )
                    }
                },
                    this.executorService
                )
        }
    }

    /**
     * Reports only for a cached, filled audit result; anything else returns silently. age is the
     * milliseconds since the audit started, for example a start at 1,000 and now at 4,500 give
     * 3,500.
     */
    fun notifyLoss(adType: AdType, placementId: Int, reason: LossNotificationReason) {
        val auditResult: WaterfallAuditResult = this.getAuditResult(adType, placementId) ?: return
        if (!auditResult.isFilled()) return

        AnalyticsManager.getInstance().apply {
            val now = System.currentTimeMillis()
            val startTime = auditResult.startTime
            val fillResult = auditResult.fillResult
            val event = eventBuilderFactory.create(EventType.LOSS_NOTIFICATION)
            event.requestInfo = createRequestInfo(auditResult.mediationRequest)
            event.networkHeaders = createNetworkHeaders(auditResult.auditState)
            event.extras.put("loss_notification", reason)
            event.extras.put("age", now - startTime)
            event.extras.put("ecpm", extractPricing(fillResult!!))
            if (fillResult != null) {
                event.networkInfo = createNetworkModelInfo(fillResult.networkModel)
            } else {
                event.networkInfo = AdUnitIdParams(auditResult.defaultAdUnitId)
            }
            eventReporter.report(event)
        }
    }

    /**
     * Passing true means a stale fill is dropped and, if auto-request is enabled, requested again.
     * The audit result is read a second time after the availability check, and each check can
     * return null on its own.
     */
    fun getImpressionData(adType: AdType, placementId: Int): ImpressionData? {
        if (!this.isAvailable(adType, placementId, true)) return null
        val auditResult = this.getAuditResult(adType, placementId) ?: return null
        if (!auditResult.isFilled()) return null

        val fillResult = auditResult.fillResult
        val ecpm = fillResult!!.getPricingValue()
        return ImpressionDataImpl.create(fillResult, ecpm, this.userSessionTracker)
    }

    /**
     * Returns 0 until the config has succeeded and the tracker exists. Otherwise it gives the
     * current session's impression count for the three supported formats.
     */
    fun getSessionImpressions(adType: AdType): Int {
        return if (this.mediateEndpointRequester.getConfigurationCacheFuture().state.isSuccessful() &&
                userSessionTracker != null) {
            // Only the three ad formats have per-session counts. Every other type reports 0.
            when (adType) {
                AdType.BANNER, AdType.INTERSTITIAL, AdType.REWARDED ->
                    return this.userSessionTracker?.getCurrentSession()?.impressionsFor(adType) as Int
                else -> 0
            }
        } else {
            0
        }
    }

    fun setMuted(mute: Boolean) {
        // Deferred until the config future completes, so the ready-adapter set has been built by
        // then. Applied on the UI thread, so successive calls reach the adapters in call order.
        this.mediateEndpointRequester.getConfigurationCacheFuture().addListener(
                { mediationConfig, throwable ->
                    synchronized(this) {
                        val pool = this.adapterPool
                        // The snapshot is taken under the pool's lock, so muteAds runs on a copy
                        // and outside that lock.
                        val networkAdapters = synchronized(pool) {
                            ArrayList<NetworkAdapter>(pool.readyAdapters.values)
                        }
                        for (networkAdapter in networkAdapters) {
                            Logger.debug("changing mute state on adapter " + networkAdapter.marketingName + " to " + mute)
                            networkAdapter.muteAds(mute)
                        }
                    }
                }, ExecutorProvider.getInstance()
        )
    }

    companion object {
        /**
         * Written only by getInstance, and volatile so other threads see the assigned instance.
         */
        @Volatile
        @JvmField
        var ref: MediationManager? = null

        const val TAG = "MediationManager"
        /**
         * Both display timeouts are in seconds.
         */
        private const val DEFAULT_DISPLAY_TIMEOUT_FOR_BANNER = 5
        private const val DEFAULT_DISPLAY_TIMEOUT = 10
        private const val DEFAULT_BANNER_REFRESH_NO_FILL_LIMIT = 3

        /**
         * Synchronized, so concurrent first calls create a single instance.
         */
        @JvmStatic
        @Synchronized
        fun getInstance() = ref ?: MediationManager().also { ref = it }

        /**
         * Each placement with auto-request enabled gets a fresh request of the given type, marked
         * as auto by requestAutomatically.
         */
        @JvmStatic
        fun autoRequestPlacements(mediationManager: MediationManager,
                                  placementIds: Collection<Int>, adType: AdType) {
            for (placementId in placementIds) {
                if (mediationManager.autoRequestController.isRequestEnabled(adType, placementId)) {
                    mediationManager.requestAutomatically(MediationRequest(adType, placementId))
                }
            }
        }
    }
}
