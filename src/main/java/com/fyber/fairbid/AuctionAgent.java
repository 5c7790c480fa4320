/*
 * Runs one server-side auction for a placement and turns the reply into a single NetworkResult on
 * resultFuture. requestAuction collects session details for the waterfall's programmatic networks
 * and builds a JSON body section by section. It then posts the body and blocks for the reply until
 * the deadline set by auctionStartTimeMillis plus timeoutMillis, while scheduleTimeout arms a
 * separate watcher that fails resultFuture once that window ends. processAuctionResponse sorts the
 * reply by a header into TMN, PMN or FMP and validates it. A TMN reply completes resultFuture from
 * the local fill; PMN and FMP replies go through processProgrammaticResponse or straight to
 * startNetworkRequest, whose task and FetchCallback complete resultFuture later. Callers never get
 * resultFuture itself: they get a second future that blendIntoFuture feeds from it.
 */
package com.fyber.fairbid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.http.FairBidHttpUtils;
import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.http.requests.DefaultUserAgentProvider;
import com.fyber.fairbid.http.requests.JsonPostBodyProvider;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Framework;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkInfo;
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;
import com.fyber.fairbid.sdk.session.UserSessionTracker;
import com.fyber.fairbid.user.Gender;
import com.fyber.fairbid.user.UserInfo;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAuctionParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * resultFuture is created once per instance and never replaced, so each instance carries the
 * outcome of one auction request.
 */
public class AuctionAgent {

    /**
     * When true, requestAuction sets demand_test_ad on request_params after every other section is
     * built, so the flag is sent even if building request_params failed.
     */
    public final boolean demandTestAd;
    /**
     * Length of the auction window counted from auctionStartTimeMillis; both the timeout watcher
     * and the blocking HTTP wait take their remaining time from it.
     */
    public final long timeoutMillis;
    /**
     * Its programmaticNetworks list serves two roles: it is the candidate list for pmn_bids, and
     * processProgrammaticResponse searches it for the network model of a winning programmatic ad.
     */
    public final Waterfall waterfall;

    @NonNull
    public final Placement placement;
    public final AdUnit adUnit;
    /**
     * Serialized as-is through new JSONObject(map) into mediation_auction_data.exchange_data.
     */
    public final Map<String, Object> exchangeData;
    /**
     * Every lookup on the pool in this class runs inside synchronized (adapterPool), so the pool
     * object itself is the lock.
     */
    public final AdapterPool adapterPool;

    /**
     * Not used by the agent itself; it is handed to each NetworkRequestTask, a PausableRunnable.
     */
    public final PauseSignal pauseSignal;
    /**
     * Runs the HTTP request, the timeout watcher and every future listener registered here.
     */
    public final ScheduledExecutorService executor;
    public final ContextReference contextReference;
    public final Utils.ClockHelper clockHelper;
    public final AuctionLogger logger;

    /**
     * The one outcome of the auction. A TMN fill, FetchCallback after a network fetch, timeouts,
     * HTTP errors and invalid or unusable replies each complete or fail it.
     */
    public final SettableFuture<NetworkResult> resultFuture = SettableFuture.create();

    /**
     * Set at the start of requestAuction. scheduleTimeout and remainingTimeMillis both read it, so
     * it must be assigned before either runs.
     */
    public long auctionStartTimeMillis;
    /**
     * Written by blendIntoFuture when resultFuture completes and its outcome starts being
     * forwarded.
     */
    public long listenerStartTimeMillis;

    public AuctionAgent(
            boolean demandTestAd,
            long timeoutMillis,
            Waterfall waterfall,
            @NonNull Placement placement,
            AdUnit adUnit, Map<String, Object> exchangeData,
            AdapterPool adapterPool,
            PauseSignal pauseSignal,
            ScheduledExecutorService executor,
            ContextReference contextReference,
            Utils.ClockHelper clockHelper) {

        this.demandTestAd = demandTestAd;
        this.timeoutMillis = timeoutMillis;
        this.waterfall = waterfall;
        this.placement = placement;
        this.adUnit = adUnit;
        this.exchangeData = exchangeData;
        this.adapterPool = adapterPool;

        this.pauseSignal = pauseSignal;
        this.executor = executor;
        this.contextReference = contextReference;
        this.clockHelper = clockHelper;
        this.logger = new AuctionLogger(placement.getName(), placement.getAdType(), this);
    }

    /**
     * The calling thread blocks until the HTTP reply arrives or the window ends, then processes
     * the reply in place. The returned future completes only after resultFuture does, which for
     * PMN and FMP wins happens later, when the adapter fetch finishes.
     */
    public SettableFuture<NetworkResult> requestAuction(@NonNull final WaterfallAuditResult result) {

        // This future is distinct from resultFuture; the listener below fills it through
        // blendIntoFuture once resultFuture completes.
        final SettableFuture<NetworkResult> settableFuture = SettableFuture.create();

        resultFuture.addListener(() -> blendIntoFuture(settableFuture), executor);

        Logger.debug(logger.prefixed("go"));

        // Must come before scheduleTimeout, which measures the window from here. For example,
        // timeoutMillis 3000 puts the deadline 3000 ms after this instant.
        auctionStartTimeMillis = System.currentTimeMillis();

        // The timeout is armed before the body is built, so building the body and the network
        // round trip share the same time budget.
        scheduleTimeout(result);

        final List<NetworkModel> networks = waterfall.programmaticNetworks;
        Constants.AdType adType = placement.getAdType();

        final ArrayList<ProgrammaticNetworkInfo> programmaticNetworks = new ArrayList<>();

        // An entry is added only when all of these hold: the adapter exists, it is a
        // ProgrammaticNetworkAdapter, it lists this ad type among its programmatic capabilities,
        // its configuration marks this placement id as programmatic, and it returns session info.
        // A missing adapter is skipped silently; any other mismatch falls through to the warning
        // log.
        for (final NetworkModel network : networks) {
            final NetworkAdapter adapter;
            synchronized (adapterPool) {
                adapter = adapterPool.getAdapter(network.getName(), true);
            }

            if (adapter != null) {
                if (adapter instanceof ProgrammaticNetworkAdapter) {
                    final ProgrammaticNetworkAdapter pmnAdapter = ((ProgrammaticNetworkAdapter) adapter);
                    final String networkPlacementId = network.getPlacementId();

                    final boolean isProgrammatic = pmnAdapter.getAllProgrammaticAdTypeCapabilities()
                            .contains(adType) && pmnAdapter.getConfiguration()
                            .isProgrammatic(networkPlacementId);

                    if (isProgrammatic) {
                        final ProgrammaticSessionInfo sessionInfo = pmnAdapter.getProgrammaticSessionInfo(network);

                        if (sessionInfo != null) {
                            ProgrammaticNetworkInfo info = new ProgrammaticNetworkInfo(network.getName(),
                                    sessionInfo.programmaticName,
                                    sessionInfo.appId, network.getPlacementId(),
                                    sessionInfo.sessionId, network.networkId);
                            programmaticNetworks.add(info);
                        }

                        // Skips the warning even when sessionInfo was null, so a programmatic
                        // network without a session is dropped with no log.
                        continue;
                    }
                }

                logger.log(
                        "NetworkModel[%s] is defined as PMN for %s [%s] and ad type [%s], but does not support it!",
                        network.getName(),
                        adapter.getMarketingName(),
                        network.getPlacementId(),
                        adType);

            }
        }

        final NetworkAdapter marketplaceAdapter;
        synchronized (adapterPool) {
            marketplaceAdapter = adapterPool.getAdapter(Network.FYBERMARKETPLACE.getCanonicalName(), true);
        }
        final FyberMarketplaceAdapter exchangeAdapter = (FyberMarketplaceAdapter) marketplaceAdapter;
        // Without a marketplace adapter there is no bridge to build the request with, so the
        // auction fails at once.
        if (exchangeAdapter == null) {
            resultFuture.setException(new Exception("Exchange adapter is missing"));
            return settableFuture;
        }
        // The bridge gives auction parameters for the placement id as a string; the same
        // parameters later supply the marketplace_sdk_params entry.
        final MarketplaceAuctionParameters parameters =
                exchangeAdapter.bridge.getAuctionParameters(String.valueOf(placement.getId()));

        // The tracker may be absent; when present, this auction is counted before the body and its
        // user_sessions section are built.
        UserSessionTracker userSessionTracker = MediationManager.getInstance().userSessionTracker;
        if (userSessionTracker != null) {
            userSessionTracker.trackAuction();
        }

        AuctionRequestBody auctionRequestBody =
                new AuctionRequestBody(parameters);

        // Each section is built in its own try block. A JSONException only logs, so a failed
        // section is left out of the body while the others are still sent.
        JSONObject clientParams = new JSONObject();
        try {
            Integer ageFromBirthdate = UserInfo.getAgeFromBirthdate();
            // Age is sent only when known and not negative; an age of 0 is still sent.
            if (ageFromBirthdate != null && ageFromBirthdate.intValue() >= 0) {
                clientParams.put("age", ageFromBirthdate);
            }
            Gender gender = UserInfo.getGender();
            // Only MALE and FEMALE are sent; any other gender value leaves the key out.
            if (gender == Gender.MALE || gender == Gender.FEMALE) {
                clientParams.put("gender", gender.code);
            }
            // A non-empty system property adds distributor_id, for use against a test environment.
            String portal = System.getProperty("fairbid.exchange.testEnvironmentConfiguration.portal");
            if (!TextUtils.isEmpty(portal)) {
                clientParams.put("distributor_id", portal);
            }
            clientParams.put("bundle_id", auctionRequestBody.deviceInfo.getBundleId());
            Context app = contextReference.getApp();
            // The advertising data read here wins over the device info value, and the same choice
            // drives do_not_track below, so the id and its tracking flag come from one source.
            Utils.AdvertisingData advertisingData = Utils.getAdvertisingData(app);
            if (advertisingData != null) {
                clientParams.put("android_advertising_id", advertisingData.advertisingId);
            } else {
                clientParams.put("android_advertising_id", auctionRequestBody.deviceInfo.getAdvertisingId());
            }
            JSONObject privacy = new JSONObject();
            SharedPreferences sharedPreferences = app.getSharedPreferences("fairbid.privacy", 0);
            // -1 marks an unset value and leaves the key out. A stored 1 sends true, and any other
            // stored value, such as 0, sends false.
            int gdprConsent = sharedPreferences.getInt("gdpr_consent", -1);
            if (gdprConsent != -1) {
                privacy.put("gdpr_privacy_consent", gdprConsent == 1);
            }
            String gdprConsentString = sharedPreferences.getString("gdpr_consent_string", null);
            if (gdprConsentString != null) {
                privacy.put("gdpr_consent_string", gdprConsentString);
            }
            String usPrivacyString = sharedPreferences.getString("iab_us_privacy_string", null);
            if (usPrivacyString != null) {
                privacy.put("us_privacy", usPrivacyString);
            }
            boolean limitTrackingEnabled = auctionRequestBody.deviceInfo.isLimitTrackingEnabled();
            privacy.put("do_not_track",
                    advertisingData != null ? advertisingData.limitAdTracking : limitTrackingEnabled);
            clientParams.put("privacy", privacy);
            String rawUserId = UserInfo.getRawUserId();
            if (rawUserId != null) {
                clientParams.put("publisher_supplied_user_id", rawUserId);
            }
            auctionRequestBody.body.put("client_params", clientParams);
        } catch (JSONException e) {
            Logger.error("AuctionRequestBody - Error when converting client params to json", e);
        }
        // The automation log prints each section as built so far, even when building it failed
        // part way.
        Logger.automation("{\"client_params\": " + clientParams + "}");

        JSONObject sdkParams = new JSONObject();
        try {
            // A null list leaves its key out; an empty list still sends an empty array.
            // NumberFormatException is caught here as well as JSONException.
            List<Integer> supportedApis = auctionRequestBody.sdkInfo.getSupportedApis();
            if (supportedApis != null) {
                JSONArray array = new JSONArray();
                for (Integer api : supportedApis) {
                    array.put(api);
                }
                sdkParams.put("api", array);
            }
            List<Integer> supportedProtocols = auctionRequestBody.sdkInfo.getSupportedProtocols();
            if (supportedProtocols != null) {
                JSONArray array = new JSONArray();
                for (Integer protocol : supportedProtocols) {
                    array.put(protocol);
                }
                sdkParams.put("protocols", array);
            }
            List<String> supportedMimes = auctionRequestBody.sdkInfo.getSupportedMimes();
            if (supportedMimes != null) {
                JSONArray array = new JSONArray();
                for (String mime : supportedMimes) {
                    array.put(mime);
                }
                sdkParams.put("mimes", array);
            }
            auctionRequestBody.body.put("sdk_params", sdkParams);
        } catch (JSONException | NumberFormatException e) {
            Logger.error("AuctionRequestBody - Error when converting sdk params to json", e);
        }
        Logger.automation("{\"sdk_params\": " + sdkParams + "}");

        JSONObject deviceParams = new JSONObject();
        try {
            deviceParams.put("height", auctionRequestBody.deviceInfo.getHeight());
            deviceParams.put("width", auctionRequestBody.deviceInfo.getWidth());
            deviceParams.put("language", auctionRequestBody.deviceInfo.getLanguage());
            deviceParams.put("device_model", auctionRequestBody.deviceInfo.getDeviceModel());
            deviceParams.put("framework_name", Framework.framework);
            List<String> inputLanguages = auctionRequestBody.deviceInfo.getInputLanguages();
            if (inputLanguages != null) {
                JSONArray array = new JSONArray();
                for (String language : inputLanguages) {
                    array.put(language);
                }
                deviceParams.put("input_languages", array);
            }
            auctionRequestBody.body.put("device_params", deviceParams);
        } catch (JSONException e) {
            Logger.error("AuctionRequestBody - Error when converting device params to json", e);
        }
        Logger.automation("{\"device_params\": " + deviceParams + "}");

        JSONObject locationParams = new JSONObject();
        try {
            locationParams.put("mobile_country_code", auctionRequestBody.deviceInfo.getMobileCountryCode());
            locationParams.put("mobile_network_code", auctionRequestBody.deviceInfo.getMobileNetworkCode());
            locationParams.put("network", auctionRequestBody.deviceInfo.getNetwork());
            locationParams.put("latitude_longitude", auctionRequestBody.deviceInfo.getLatitudeLongitude());
            locationParams.put("vertical_accuracy", auctionRequestBody.deviceInfo.getVerticalAccuracy());
            locationParams.put("horizontal_accuracy", auctionRequestBody.deviceInfo.getHorizontalAccuracy());
            locationParams.put("time_accuracy", auctionRequestBody.deviceInfo.getTimeAccuracy());
            locationParams.put("carrier", auctionRequestBody.deviceInfo.getCarrier());
            auctionRequestBody.body.put("location_params", locationParams);
        } catch (JSONException e) {
            Logger.error("AuctionRequestBody - Error when converting location params to json", e);
        }
        Logger.automation("{\"location_params\": " + locationParams + "}");

        JSONObject requestParams = new JSONObject();
        try {
            // The test-mode system property must equal PMN_ENABLED exactly to add demand_test_ad.
            if (TextUtils.equals(System.getProperty("fairbid.exchange.testEnvironmentConfiguration.pmnTestMode"),
                    "PMN_ENABLED")) {
                requestParams.put("demand_test_ad", true);
            }
            requestParams.put("version", "2.2.0-fairbid-android-3.13.0");
            // secure is 1 when cleartext traffic is not permitted and 0 otherwise.
            requestParams.put("secure", !FairBidHttpUtils.isCleartextPermitted() ? 1 : 0);
            requestParams.put("supported_types_bitwise", auctionRequestBody.sdkInfo.getSupportedTypesBitwise());
            auctionRequestBody.body.put("request_params", requestParams);
        } catch (JSONException e) {
            Logger.error("AuctionRequestBody - Error when converting request params to json", e);
        }
        Logger.automation("{\"request_params\": " + requestParams + "}");

        int placementId = placement.getId();
        int adUnitId = adUnit.id;
        JSONObject unitParams = new JSONObject();
        try {
            unitParams.put("app_version", auctionRequestBody.deviceInfo.getAppVersion());
            unitParams.put("placement_id", placementId);
            unitParams.put("unit_id", adUnitId);
            auctionRequestBody.body.put("unit_params", unitParams);
        } catch (JSONException e) {
            Logger.error("AuctionRequestBody - Error when converting unit params to json", e);
        }
        Logger.automation("{\"unit_params\": " + unitParams + "}");

        JSONObject mediationAuctionData = new JSONObject();
        try {
            // mediation_bids come from the local waterfall audit, and pmn_bids from the
            // programmatic networks collected above.
            mediationAuctionData.put("mediation_bids", auctionRequestBody.createMediationBids(result));
            mediationAuctionData.put("pmn_bids", auctionRequestBody.createPmnBids(programmaticNetworks));
            mediationAuctionData.put("exchange_data", new JSONObject(exchangeData));
            auctionRequestBody.body.put("mediation_auction_data", mediationAuctionData);
        } catch (JSONException e) {
            Logger.error("AuctionRequestBody - Error when converting mediation auction data to json", e);
        }
        Logger.automation("{\"mediation_auction_data\": " + mediationAuctionData + "}");

        long currentTimeMillis = System.currentTimeMillis();
        JSONObject contextualData = new JSONObject();
        try {
            // One timestamp is captured for building user_sessions, so every session in it is
            // measured against the same instant.
            contextualData.put("user_sessions", auctionRequestBody.createUserSessions(userSessionTracker,
                    result.placement.getAdType(), currentTimeMillis));
            auctionRequestBody.body.put("contextual_data", contextualData);
        } catch (JSONException e) {
            Logger.error("AuctionRequestBody - Error when converting contextual data to json", e);
        }
        Logger.automation("{\"contextual_data\": " + contextualData + "}");

        JSONObject marketplaceEntry = parameters.getMarketplaceEntry();
        try {
            auctionRequestBody.body.put("marketplace_sdk_params", marketplaceEntry);
        } catch (JSONException e) {
            Logger.error("AuctionRequestBody - Error when adding Marketplace SDK params to json", e);
        }
        Logger.automation("{\"marketplace_sdk_params\": " + marketplaceEntry + "}");

        if (demandTestAd) {
            try {
                // opt returns null when request_params is missing, for example after its section
                // failed, so a fresh object is made and the test flag still goes out.
                JSONObject testRequestParams = (JSONObject) auctionRequestBody.body.opt("request_params");
                if (testRequestParams == null) {
                    testRequestParams = new JSONObject();
                }
                testRequestParams.put("demand_test_ad", true);
                auctionRequestBody.body.put("request_params", testRequestParams);
            } catch (JSONException e) {
                Logger.error("AuctionRequestBody - Error when converting request params to json", e);
            }
        }

        JsonPostBodyProvider postBodyProvider = new JsonPostBodyProvider(auctionRequestBody.body);

        // A non-empty system property overrides the ad unit's marketplace URL as the endpoint.
        String endPoint = System.getProperty("fairbid.exchange.endpoint");

        if (TextUtils.isEmpty(endPoint)) {
            endPoint = adUnit.getMarketplaceUrl();
        }

        SettableFuture<HttpRequestData> httpRequestFuture =
                SettableFuture.create();

        // The handler completes httpRequestFuture and keeps the HTTP status code, which the catch
        // block below reads to recognize a 204 reply.
        AuctionResponseHandler responseHandler =
                new AuctionResponseHandler(httpRequestFuture);

        Logger.debug("Requesting " + placement.getAdType().toString()
                .toLowerCase(Locale.ENGLISH) + " from Fyber Marketplace - " + endPoint);

        // AUCTION_REQUEST is reported before the request is triggered, so it is logged even if the
        // request later times out.
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        AnalyticsEvent auctionRequestEvent = analyticsManager.eventBuilderFactory.create(EventType.AUCTION_REQUEST);
        auctionRequestEvent.requestInfo = analyticsManager.createRequestInfo(result.mediationRequest);
        auctionRequestEvent.networkInfo = new AdUnitIdParams(result.getDefaultAdUnitId());
        analyticsManager.eventReporter.report(auctionRequestEvent);

        DefaultUserAgentProvider userAgentProvider = new DefaultUserAgentProvider(
                exchangeAdapter.bridge);

        // The request runs on the executor while this thread waits on httpRequestFuture below.
        HttpClient
                .createHttpConnectionBuilder(endPoint)
                .withResponseHandler(responseHandler)
                .withPostBodyProvider(postBodyProvider)
                .withUserAgentProvider(userAgentProvider)
                .build()
                .trigger(executor);

        try {

            // The wait is bounded by what remains of the window. For example, with a 3000 ms
            // budget and 400 ms already spent, the wait is 2600 ms.
            HttpRequestData httpRequestData =
                    httpRequestFuture.get(remainingTimeMillis(), TimeUnit.MILLISECONDS);

            // A null result runs no branch, so resultFuture is left for the timeout watcher or
            // another path to settle.
            if (httpRequestData != null) {
                JSONObject auctionResponse = httpRequestData.body;
                logger.log("Request success - returned response - %s", auctionResponse.toString());
                processAuctionResponse(httpRequestData, result, programmaticNetworks);
            }
        } catch (TimeoutException ex) {
            Logger.debug(logger.prefixed("Auction request timed out"));
            // The timeout is reported only when this setException call returns true, the same
            // guard failOnTimeout uses.
            if (resultFuture.setException(ex)) {
                AnalyticsManager.getInstance().reportAuctionTimeout(result);
            }
        } catch (InterruptedException | ExecutionException e) {
            logger.log("Auction - exception performing the request %s", e.getLocalizedMessage());
            // HTTP 204 No Content is treated as no fill: it is reported as AUCTION_NO_FILL instead
            // of a server error, and the future still fails.
            if (responseHandler.statusCode == 204) {
                Logger.automation("Auction finished with no fill for "
                        + result.placement.getAdType());
                AnalyticsEvent auctionNoFillRequestEvent =
                        analyticsManager.eventBuilderFactory.create(EventType.AUCTION_NO_FILL);
                auctionNoFillRequestEvent.requestInfo =
                        analyticsManager.createRequestInfo(result.mediationRequest);
                auctionNoFillRequestEvent.networkInfo =
                        new AdUnitIdParams(result.getDefaultAdUnitId());
                analyticsManager.eventReporter.report(auctionNoFillRequestEvent);
                this.resultFuture.setException(e);
            } else {
                if (resultFuture.setException(e)) {
                    AnalyticsManager.getInstance().reportAuctionServerError(responseHandler, result);
                }
            }
        }

        return settableFuture;
    }

    /**
     * Runs as a resultFuture listener on the executor and forwards resultFuture's outcome into the
     * future the caller holds.
     */
    private void blendIntoFuture(SettableFuture<NetworkResult> future) {
        listenerStartTimeMillis = System.currentTimeMillis();
        AdapterInitializer.forward(resultFuture, future, executor);
    }

    /**
     * The remaining time is the deadline minus now. For example, a start at 10000, timeoutMillis
     * 3000 and now at 10200 give 2800 ms. failOnTimeout acts only when the wrapped future
     * completes with a throwable.
     */
    public final void scheduleTimeout(@NonNull final WaterfallAuditResult result) {

        final long timeoutLimit = auctionStartTimeMillis + timeoutMillis;
        final long remaining = timeoutLimit - System.currentTimeMillis();

        logger.log("setting timeout for %d millis", remaining);
        AdapterInitializer.withTimeout(
                resultFuture,
                executor,
                remaining,
                TimeUnit.MILLISECONDS).addListener(
                (networkResult, throwable) ->
                        failOnTimeout(result, networkResult, throwable),
                executor);
    }

    /**
     * Any throwable from the timeout wrapper is turned into a TimeoutException on resultFuture.
     * NetworkRequestTask looks for a TimeoutException cause on resultFuture to fail a pending
     * fetch.
     */
    private void failOnTimeout(@NonNull WaterfallAuditResult result,
                               final NetworkResult networkResult,
                               Throwable throwable) {

        if (throwable != null
                && resultFuture.setException(new TimeoutException("Auction timeout - " + throwable))) {
            AnalyticsManager.getInstance().reportAuctionTimeout(result);
        }
    }

    /**
     * The result turns negative after the deadline. For example, a start at 10000, timeoutMillis
     * 3000 and now at 13500 give -500.
     */
    public final long remainingTimeMillis() {
        long timeoutLimit = auctionStartTimeMillis + timeoutMillis;
        long currentTimeMillis = System.currentTimeMillis();

        return timeoutLimit - currentTimeMillis;
    }

    public final void processAuctionResponse(@NonNull final HttpRequestData httpRequestData,
                                             @NonNull final WaterfallAuditResult result,
                                             List<ProgrammaticNetworkInfo> programmaticNetworks) {

        JSONObject response = httpRequestData.body;
        Map<String, String> headers = httpRequestData.headers;

        // A missing or non-numeric header leaves internalAdTypeId null, which maps to UNKNOWN.
        String adTypeHeader = headers.get("X-IA-Ad-Type");
        Integer internalAdTypeId = null;

        if (!TextUtils.isEmpty(adTypeHeader)) {
            try {
                internalAdTypeId = Integer.parseInt(adTypeHeader);
            } catch (NumberFormatException ignore) {
            }
        }

        AuctionData.Type auctionType;
        if (internalAdTypeId == null) {
            auctionType = AuctionData.Type.UNKNOWN;
        } else {
            // The header value maps as 14 to TMN, 11 to PMN, and 4, 6 or 8 to FMP; any other value
            // maps to UNKNOWN.
            switch (internalAdTypeId) {
                case 14: {
                    auctionType = AuctionData.Type.TMN;
                    break;
                }
                case 11: {
                    auctionType = AuctionData.Type.PMN;
                    break;
                }
                case 8:
                case 6:
                case 4: {
                    auctionType = AuctionData.Type.FMP;
                    break;
                }
                default: {
                    auctionType = AuctionData.Type.UNKNOWN;
                }
            }
        }

        TrackingUrls tracking;

        if (auctionType == AuctionData.Type.FMP) {
            // Only the completion URL comes from the response, the rest are the defaults
            TrackingUrls defaultTracking = TrackingUrls.DEFAULT;
            TrackingUrls fmp = TrackingUrls.fromJson(response);
            tracking =
                    new TrackingUrls(defaultTracking.impressionUrl, defaultTracking.clickUrl, fmp.completionUrl);
        } else {
            // Non-FMP replies take all three tracking URLs from the response.
            tracking = TrackingUrls.fromJson(response);
        }

        String sessionId = headers.get("X-IA-Session");

        // pricing_value defaults to 0 when the auction object or the field is missing.
        double pricingValue = Utils.getJSONEntryOrEmpty(response, "auction")
                .optDouble("pricing_value", 0d);

        AuctionData auctionData;

        // A TMN reply needs only the session, tracking, price and headers, because the ad comes
        // from the local waterfall fill.
        if (auctionType == AuctionData.Type.TMN) {
            auctionData =
                    new AuctionData(sessionId, tracking, pricingValue, auctionType, headers);
        } else {

            boolean hasAd = response.has("ad");
            JSONObject auction = response.optJSONObject("auction");
            // mediation_fallback is optional; when present, its tracking URLs become
            // fallbackTrackingUrls, which are applied to the local fill further down.
            JSONObject adLifeCycle = response.optJSONObject("mediation_fallback");
            TrackingUrls adLifecycleTracking = null;
            if (adLifeCycle != null) {
                adLifecycleTracking = TrackingUrls.fromJson(adLifeCycle);
            }

            String dcoMarkup = Utils.getJSONEntryOrEmpty(response, "ad")
                    .optString("markup", null);

            if (auctionType == AuctionData.Type.FMP) {

                String advertiserDomain = headers.get("X-IA-Adomain");
                String creativeId = headers.get("X-IA-Creative-ID");
                String campaignId = headers.get("X-IA-Campaign-ID");
                String pmnId = headers.get("X-IA-AdNetwork");

                auctionData = new AuctionData(sessionId, tracking, advertiserDomain, creativeId,
                        campaignId, pmnId, pricingValue, hasAd, auction, auctionType,
                        adLifecycleTracking, dcoMarkup, headers);
            } else if (auctionType == AuctionData.Type.PMN) {
                JSONObject pmnResponse = Utils.getJSONEntryOrEmpty(response, "pmn");
                auctionData = new AuctionData(sessionId, tracking, pmnResponse, pricingValue, hasAd,
                        auction, auctionType, adLifecycleTracking, dcoMarkup, headers);
            } else {
                // UNKNOWN replies get an empty AuctionData, and validate decides what happens to
                // them.
                auctionData = new AuctionData();
            }
        }

        // On failure, PMN and FMP report their own failure events and TMN reports a server error.
        // UNKNOWN has no case, so it reports nothing, but every invalid reply fails resultFuture.
        AuctionData.Validation validity = auctionData.validate();

        if (!validity.isValid()) {
            switch (auctionData.type) {
                case PMN: {
                    AnalyticsManager.getInstance().reportAuctionPmnFailure(result, auctionData,
                            validity.getReason());
                    break;
                }
                case FMP: {
                    AnalyticsManager.getInstance().reportAuctionFmpFailure(result, auctionData,
                            validity.getReason());
                    break;
                }
                case TMN: {
                    AnalyticsManager.getInstance().reportAuctionServerError(null, result);
                }
            }
            resultFuture.setException(new Exception(validity.getReason()));
            return;
        }

        // This is a reference check against the DEFAULT instance, so the log runs for any tracking
        // object built from the response, even one with the same URLs.
        if (TrackingUrls.DEFAULT != auctionData.trackingUrls) {
            Logger.automation(String.format("[%s] Tracking URLs: impression=%s click=%s " +
                            "completion=%s",
                    result.placement.getAdType().name(),
                    auctionData.trackingUrls.impressionUrl, auctionData.trackingUrls.clickUrl,
                    auctionData.trackingUrls.completionUrl));
        }

        // The auction data is stored on the audit result before any completion, so code reacting
        // to resultFuture can read it.
        result.auditState = auctionData;

        if (auctionData.type == AuctionData.Type.TMN) {

            AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
            AnalyticsEvent auctionTMNFillEvent =
                    analyticsManager.eventBuilderFactory.create(EventType.AUCTION_TMN_FILL_RESPONSE);
            auctionTMNFillEvent.requestInfo =
                    analyticsManager.createRequestInfo(result.mediationRequest);
            auctionTMNFillEvent.networkInfo = new AdUnitIdParams(result.getDefaultAdUnitId());
            analyticsManager.eventReporter.report(auctionTMNFillEvent);
            // TMN means the server chose the local waterfall, so a local fill must exist. Without
            // one, the auction fails even though the server answered.
            if (!result.isFilled()) {
                this.resultFuture.setException(new Exception("Auction replied with a TMN fill but " +
                        "there is no local TMN fill"));
            } else {
                TrackingUrls trackingData = auctionData.trackingUrls;
                // Set the request specific tracking URLs, before setting the result
                if (result.fillResult != null) {
                    result.fillResult.setTrackingUrls(trackingData);
                }
                String impressionID = auctionData.impressionId;
                if (result.fillResult != null) {
                    result.fillResult.setImpressionId(impressionID);
                }

                Logger.automation("Auction finished with a TMN fill for "
                        + result.placement.getAdType());

                this.resultFuture.set(result.fillResult);
            }

        } else {

            // Will not always be null
            TrackingUrls trackingData = auctionData.fallbackTrackingUrls;

            // When mediation_fallback was present, its tracking URLs and the impression id are
            // pushed onto any local fill, whichever type won.
            if (trackingData != null) {

                // Set the request specific tracking URLs, before setting the result
                if (result.fillResult != null) {
                    result.fillResult.setTrackingUrls(trackingData);
                }
                String impressionID = auctionData.impressionId;
                if (result.fillResult != null) {
                    result.fillResult.setImpressionId(impressionID);
                }
            }

            if (auctionData.type == AuctionData.Type.PMN) {
                try {
                    JSONObject pmnResponse = auctionData.pmnData;
                    // The PMNAd is built from the markup, the pmn data, the price and the same
                    // programmatic network list that was sent as pmn_bids.
                    PMNAd pmnAd = PMNAd.fromPmnDataResponse(auctionData.markup,
                            pmnResponse, auctionData.pricingValue, programmaticNetworks);
                    processProgrammaticResponse(pmnAd, result, auctionData);
                } catch (JSONException e) {
                    AnalyticsManager.getInstance().reportAuctionPmnFailure(result, auctionData,
                            "There was a problem parsing the json for a programmatic response");
                    resultFuture.setException(new Exception("There was a problem" +
                            " parsing the json for a programmatic response"));
                }

            } else if (auctionData.type == AuctionData.Type.FMP) {
                // An FMP win has no waterfall model, so a model is built for the marketplace
                // network with the returned price as its bid floor and empty extras.
                FmpAd fmpAd =
                        new FmpAd(httpRequestData.body, httpRequestData.headers, auctionData.pricingValue);

                double bidFloor = fmpAd.pricingValue;
                Constants.AdType adType = result.placement.getAdType();
                String fyberMarketplace = Network.FYBERMARKETPLACE.getCanonicalName();
                int adUnitId = adUnit.id;
                String placementName = placement.getName();
                NetworkModel model =
                        new NetworkModel(fyberMarketplace, -1, adType,
                                NetworkModel.DemandType.FYBER_MARKET_PLACE, adUnitId, placementName,
                                Collections.emptyList(),
                                Collections.emptyMap(), bidFloor,
                                AdExtras.fromJson(new JSONObject()), 0);

                NetworkAdapter adapter;
                synchronized (adapterPool) {
                    // The lookup uses the model name, which is the marketplace canonical name, so
                    // this finds the same adapter as the one used to build the request.
                    adapter = adapterPool.getAdapter(model.getName(), true);
                }

                if (adapter != null) {
                    AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
                    AnalyticsEvent networkLoadRequestEvent =
                            analyticsManager.applyAuditWithModel(analyticsManager.eventBuilderFactory.create(
                                    EventType.AUCTION_FMP_RESPONSE_SUCCESS), null,
                                    result, auctionData);
                    analyticsManager.eventReporter.report(networkLoadRequestEvent);

                    // The FMP ad travels to the adapter as marketplaceAd, while the PMN path sets
                    // pmnAd. NetworkRequestTask uses this difference to pick PMN or FMP events.
                    FetchOptions.Builder fetchOptionsBuilder =
                            FetchOptions.builder(
                                    model.getName(),
                                    placement.getAdType(),
                                    new FetchOptionsListener());

                    fetchOptionsBuilder.networkPlacementId = model.getPlacementId();
                    fetchOptionsBuilder.fromAuction = true;
                    fetchOptionsBuilder.marketplaceAd = fmpAd;
                    fetchOptionsBuilder.placement = placement;
                    fetchOptionsBuilder.internalBannerOptions = result.mediationRequest.getInternalBannerOptions();
                    FetchOptions fetchOptions = new FetchOptions(fetchOptionsBuilder);

                    Logger.debug(logger.prefixed("processExchangeResponse [" +
                            placement.getAdType() + "]"));
                    // FMP passes the demand source from the auction data, whereas the PMN path
                    // builds its own from the adapter's marketing name.
                    startNetworkRequest(adapter, model, fetchOptions, result, auctionData,
                            auctionData.demandSource);
                } else {
                    AnalyticsManager.getInstance().reportAuctionFmpFailure(result, auctionData,
                            "The Marketplace adapter could not be found");
                    resultFuture.setException(new Exception("Exchange adapter is missing"));
                }
            }
        }
    }

    /**
     * The adapter is looked up by the ad's pmn id. instanceof is false for a missing adapter too,
     * so both cases take the failure branch.
     */
    public final void processProgrammaticResponse(@NonNull PMNAd pmnAd,
                                                  @NonNull WaterfallAuditResult result,
                                                  @NonNull final AuctionData auctionData) {

        Logger.debug(logger.prefixed("processProgrammaticResponse called for : [" +
                pmnAd + "]"));
        final String instanceId = pmnAd.getPmnId();

        NetworkAdapter adapter;
        synchronized (adapterPool) {
            adapter = adapterPool.getAdapter(instanceId, true);
        }

        if (adapter instanceof ProgrammaticNetworkAdapter) {
            String networkId = adapter.getCanonicalName();
            NetworkModel configuredNetwork = null;
            // The first waterfall programmatic model whose name equals the adapter's canonical
            // name is used; without a match the auction fails.
            for (int i = 0, waterfallNetworksSize = waterfall.programmaticNetworks.size(); i <
                    waterfallNetworksSize; i++) {
                NetworkModel candidateNetwork = waterfall.programmaticNetworks.get(i);
                if (networkId.equals(candidateNetwork.getName())) {
                    configuredNetwork = candidateNetwork;
                    break;
                }
            }

            if (configuredNetwork != null) {
                AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
                AnalyticsEvent networkLoadRequestEvent =
                        analyticsManager.applyAuditWithModel(
                                analyticsManager.eventBuilderFactory.create(EventType.AUCTION_PMN_RESPONSE_SUCCESS),
                                configuredNetwork, result, auctionData);
                analyticsManager.eventReporter.report(networkLoadRequestEvent);

                FetchOptions.Builder fetchOptionsBuilder =
                        FetchOptions.builder(
                                configuredNetwork.getName(),
                                placement.getAdType(),
                                new FetchOptionsListener());

                fetchOptionsBuilder.networkPlacementId = configuredNetwork.getPlacementId();
                fetchOptionsBuilder.fromAuction = true;
                fetchOptionsBuilder.pmnAd = pmnAd;
                fetchOptionsBuilder.placement = placement;
                fetchOptionsBuilder.internalBannerOptions = result.mediationRequest.getInternalBannerOptions();
                FetchOptions fetchOptions = new FetchOptions(fetchOptionsBuilder);

                Logger.debug(logger.prefixed("processExchangeAdResponseProgrammatic " +
                        "success for network: " + instanceId + " [" + placement.
                        getAdType() + "]"));

                // For example, an adapter whose marketing name is "Acme" gives the demand source
                // "Acme bidder".
                final String demandSource = adapter.getMarketingName() + " bidder";

                startNetworkRequest(adapter, configuredNetwork, fetchOptions, result, auctionData,
                        demandSource);

            } else {
                AnalyticsManager.getInstance().reportAuctionPmnFailure(result, auctionData,
                        "The waterfall doesn't contain this network as a programmatic one");

                String errorMessage =
                        "There was an issue retrieving the proper network configuration from the waterfall";

                Logger.debug(logger.
                        prefixed(errorMessage));
                resultFuture.setException(new Exception(errorMessage));
            }

        } else {
            AnalyticsManager.getInstance().reportAuctionPmnFailure(result, auctionData,
                    "The programmatic adapter could not be found");

            String errorMessage = "processExchangeAdResponseProgrammatic " +
                    "cannot find PMN adapter for " + instanceId;

            Logger.debug(logger.prefixed(errorMessage));
            resultFuture.setException(new Exception(errorMessage));
        }
    }

    /**
     * run() is called directly on the current thread. The task's runTask starts the adapter fetch
     * and attaches the FetchCallback that completes resultFuture.
     */
    public final void startNetworkRequest(@NonNull final NetworkAdapter adapter,
                                          final NetworkModel model,
                                          @NonNull FetchOptions options,
                                          final WaterfallAuditResult result,
                                          final AuctionData auctionData,
                                          @Nullable String demandSource) {

        Logger.debug(logger.prefixed("startNetworkRequest called for adapter: " +
                adapter.getCanonicalName() + "[" + options.getAdType() + "]"));

        new NetworkRequestTask(this, pauseSignal, executor, adapter, options, model, result,
                auctionData, demandSource).run();
    }

}
