/*
 * Acts on the audited waterfall result of a show request for one placement and ad type. onResult
 * turns an error or a no-fill into a display failure event. On a fill it reports, shows the
 * winning adapter's ad, schedules the display timeout, emits a ShowEvent and waits on the display
 * outcome. onAdDisplayed then invalidates the other fills of that ad type. On success it records
 * the impression in SQLite, starts a mediate request task and reports banner refreshes; on failure
 * it may request the next ad. Auto-requests go through the MediationManager given at construction.
 */
package com.fyber.fairbid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.ShowOptions;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.MediateResponseParser;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;
import com.fyber.fairbid.user.UserInfo;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class WaterfallResultHandler extends AdapterInitializer.Callback<WaterfallAuditResult> {

    public final Constants.AdType adType;
    public final MediationConfig config;
    public final int placementId;
    public final MediationManager manager;
    /**
     * Written into the audit result's endTime once a non-error result arrives.
     */
    public final long requestTimestamp;
    public final ShowOptions showOptions;

    public WaterfallResultHandler(MediationManager manager, ObservableFuture<WaterfallAuditResult> dispatcher, MediationConfig config,
                                  Constants.AdType adType, int placementId, long requestTimestamp,
                                  ShowOptions options
    ) {
        super(dispatcher);
        this.manager = manager;
        this.config = config;
        this.adType = adType;
        this.placementId = placementId;
        this.requestTimestamp = requestTimestamp;
        this.showOptions = options;
    }

    @Override
    public void onResult(WaterfallAuditResult auditResult, Exception error) {
        MediateResponseParser mediateResponseParser = config.getMediateResponseParser();

        // Errors return before the cached placement is removed, and they report the show attempt
        // with no audit result for every ad type, banners included.
        if (error != null) {
            Logger.error("MediationManager - Mediation Failed", error);
            DisplayResult displayResult = new DisplayResult(
                    new DisplayResult.Error(DisplayResult.ErrorType.REQUEST_ERROR, error.getMessage(), RequestFailure.UNKNOWN));

            manager.adLifecycleEventStream.eventStream.sendEvent(
                    new AdLifecycleEventStream.DisplayEvent(adType, placementId, displayResult));

            AnalyticsManager.getInstance().reportShowAttempt(adType, placementId, null);
            return;
        }

        auditResult.endTime = requestTimestamp;

        // Removed for both fill and no-fill results, before the fill check.
        mediateResponseParser.removeCachedPlacement(placementId, adType);
        Logger.info("MediationManager - got waterfall result");

        MediationRequest request = auditResult.mediationRequest;

        // Null showOptions leave the request's own options in place.
        if (showOptions != null) {
            request.setShowOptions(showOptions);
        }

        // Banners skip the show attempt report on this path.
        if (adType != Constants.AdType.BANNER) {
            AnalyticsManager.getInstance().reportShowAttempt(adType, placementId, auditResult);
        }

        if (auditResult.isFilled()) {
            Logger.info("MediationManager - waterfall has a fill");

            NetworkResult selectedFill = auditResult.fillResult;

            Logger.info(String.format("Winner - Network: %s", selectedFill.getNetworkAdapter().getMarketingName()));

            /* If there's a fill, call show on the selected adapter */
            Logger.info("MediationManager - calling network show on adapter: " + selectedFill.getNetworkAdapter());

            // Refreshed requests skip the instance attempt event.
            if (!request.isRefresh()) {
                AnalyticsManager reporter = AnalyticsManager.getInstance();
                AnalyticsEvent event = reporter.applyAuditResult(
                        reporter.eventBuilderFactory.create(EventType.SHOW_AD_INSTANCE_ATTEMPT), auditResult);
                event.networkHeaders = reporter.createNetworkHeaders(auditResult.auditState);
                reporter.eventReporter.report(event);
            }

            NetworkModel networkModel = selectedFill.getNetworkModel();

            /* Notify the hooks on the request so it has a reference to the network models */
            request.setNetworkModel(networkModel);

            // The network model and auction data are set before show, so the request handed to the
            // adapter carries both.
            request.setAuctionData(auditResult.auditState);

            // The ShowEvent and listeners are attached only after show returns the display.
            AdDisplay display = selectedFill.getNetworkAdapter().show(
                    request, networkModel.adType, networkModel.getPlacementId());

            // The display timeout is scheduled on the display that show returned, and that display
            // is then attached to the request.
            manager.scheduleDisplayTimeout(mediateResponseParser, display, adType);

            request.addDisplay(display);

            manager.adLifecycleEventStream.eventStream.sendEvent(
                    new AdEvents.ShowEvent(auditResult, display));

            // onAdDisplayed runs on the manager's executor once the display outcome is known.
            display.adDisplayedListener.addListener((displaySuccess, exception) -> onAdDisplayed(mediateResponseParser, adType, auditResult, placementId, networkModel, request, selectedFill, display, displaySuccess, exception), manager.executorService);

            /*
             * If an impression might have happened (the ad might be displayed) then schedule a
             *  request for the next fill to be displayed (if auto-requesting)
             */
            if (manager.autoRequestController.isRequestEnabled(adType, placementId)) {

                // The next request is made when the ad closes, and only if auto-request was
                // enabled at the moment the result arrived.
                display.closeListener.addListener(() -> requestNext(request), manager.executorService);
            }
        } else if (!request.isCancelled()) {
            DisplayResult result = new DisplayResult(
                    new DisplayResult.Error(DisplayResult.ErrorType.REQUEST_ERROR,
                            "No fill for this request", RequestFailure.NO_FILL));

            request.sendDisplayFailed(result);

            // Only refreshed banners skip the DisplayEvent. A refreshed interstitial or a
            // first-time banner still sends it, and sendDisplayFailed runs in every case.
            if (!request.isRefresh() || adType != Constants.AdType.BANNER) {
                manager.adLifecycleEventStream.eventStream.sendEvent(
                        new AdLifecycleEventStream.DisplayEvent(adType, placementId, result));
            }
        }
    }

    /**
     * displaySuccess is compared against Boolean.TRUE, so false and null both take the failure
     * branch. The invalidated depths are emitted as FillInvalidatedEvents at the end in both
     * branches.
     */
    private void onAdDisplayed(MediateResponseParser mediateResponseParser, Constants.AdType adType,
                               WaterfallAuditResult auditResult, int placementId,
                               NetworkModel networkModel, MediationRequest request,
                               NetworkResult selectedFill, AdDisplay display,
                               Boolean displaySuccess, Throwable exception) {
        // Wall-clock time of the outcome, stored as the audit result's elapsedTime on success.
        long displayTimestamp = System.currentTimeMillis();

        /* Invalidate all other fills for the same ad type and store them in the invalidated fills */
        final Set<Integer> invalidatedImpressionDepths = mediateResponseParser.removeInvalidatedFills(adType);

        // removeInvalidatedFills has already run for both outcomes; the branches differ only in
        // when those fills are re-requested.
        if (displaySuccess == Boolean.TRUE) {

            auditResult.elapsedTime = displayTimestamp;

            // A successful display starts a mediate request task with the given retry schedule.
            MediateRequestTask.start(manager.mediateEndpointRequester, manager.clockHelper,
                    new BaseRetryTask.RetryScheduleBuilder(2.0, 4L, TimeUnit.SECONDS));

            /* Record the impression in the past impressions table */
            ImpressionsStore impressionsStore = manager.mediateEndpointRequester.impressionsStore;
            long insertedRow;
            // Inserts are serialized on the impressions store object. The database is opened for
            // each insert and closed in finally, even when the insert throws.
            synchronized (impressionsStore) {
                SQLiteDatabase writableDatabase = null;
                try {
                    writableDatabase = impressionsStore.dbHelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("placement_id", placementId);
                    values.put("ad_unit_id", networkModel.adUnitId);
                    values.put("network_id", networkModel.networkId);
                    // Stored in whole seconds; for example, 5500 ms becomes 5.
                    values.put("timestamp", new Date().getTime() / 1000L);
                    insertedRow = writableDatabase.insert("past_impressions", null, values);
                } catch (SQLiteException e) {
                    Logger.error("SQLiteException when inserting in the database", e);
                    insertedRow = -1L;
                } catch (RuntimeException e) {
                    Logger.error("RuntimeException when inserting in the database", e);
                    insertedRow = -1L;
                } finally {
                    if (writableDatabase != null) {
                        writableDatabase.close();
                    }
                }
            }
            // insert returns the new row id or -1, and both caught exception types also set -1, so
            // the flag is true only for a positive row id.
            request.setImpressionStoreUpdated(insertedRow > 0L);

            // Refreshed banners report a refresh success event that carries the interval, price
            // and user id.
            if (request.isRefresh() && Constants.AdType.BANNER == adType) {
                AnalyticsManager reporter = AnalyticsManager.getInstance();

                AnalyticsEvent trackingInfo = reporter.eventBuilderFactory.create(EventType.BANNER_REFRESH_SUCCESS);
                trackingInfo.requestInfo = reporter.createRequestInfo(request);
                trackingInfo.networkInfo = reporter.createNetworkModelInfo(selectedFill.getNetworkModel());
                trackingInfo.networkHeaders = reporter.createNetworkHeaders(auditResult.auditState);
                trackingInfo.extras.put("refresh_interval", request.getBannerRefreshInterval());
                trackingInfo.extras.put("ecpm", reporter.extractPricing(selectedFill));
                trackingInfo.extras.put("user_id", UserInfo.getUserId());

                reporter.eventReporter.report(trackingInfo);
            }

            // After a success, invalidated fills are re-requested only once the ad closes; after a
            // failure they are handled at once.
            display.closeListener.addListener(() -> handleInvalidatedFills(invalidatedImpressionDepths, adType), manager.executorService);
        } else {
            // A failed non-banner display triggers the next automatic request when auto-request is
            // enabled for this placement.
            if (manager.autoRequestController.isRequestEnabled(adType, placementId)
                    && adType != Constants.AdType.BANNER) {
                requestNext(request);
            }

            handleInvalidatedFills(invalidatedImpressionDepths, adType);
        }

        for (Integer invalidatedImpressionDepth : invalidatedImpressionDepths) {
            manager.adLifecycleEventStream.eventStream.sendEvent(
                    new AdLifecycleEventStream.FillInvalidatedEvent(adType, invalidatedImpressionDepth));
        }
    }

    private void requestNext(MediationRequest request) {
        manager.requestAutomatically(request);
    }

    private void handleInvalidatedFills(Set<Integer> invalidatedImpressionDepths, Constants.AdType adType) {
        MediationManager.autoRequestPlacements(manager, invalidatedImpressionDepths, adType);
    }
}
