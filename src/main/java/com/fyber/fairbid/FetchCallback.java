/*
 * Receives the result of one adapter fetch started by NetworkRequestTask and turns it into the
 * auction's final NetworkResult. It first reports one analytics event, chosen by whether the fetch
 * was for a PMN or FMP win and whether it succeeded, failed, timed out or errored, each with the
 * latency measured from the task's start time. It then normalizes the outcome into a FetchResult
 * and completes the owning AuctionAgent's resultFuture with it, adding the auction's tracking
 * URLs, price, demand source, impression, advertiser, creative and campaign ids.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;

import java.util.concurrent.TimeoutException;

public class FetchCallback implements SettableFuture.Listener<FetchResult> {

    public final NetworkRequestTask task;
    public final boolean isPmn;
    /**
     * Taken by NetworkRequestTask after adapter.fetch returned, so latency leaves out the time
     * spent inside the fetch call.
     */
    public final long startTimeMillis;

    public FetchCallback(NetworkRequestTask task, boolean isPmn, long startTimeMillis) {
        this.task = task;
        this.isPmn = isPmn;
        this.startTimeMillis = startTimeMillis;
    }

    @Override
    public void onComplete(FetchResult fetchResult, Throwable throwable) {
        // For example, a start at 5000 and completion at 5750 give a latency of 750 ms, attached
        // to whichever load event is reported.
        Long latency = System.currentTimeMillis() - startTimeMillis;

        // PMN events pass the task's network model, while FMP events pass null as the model.
        if (isPmn) {
            if (fetchResult != null) {
                if (fetchResult.isSuccess()) {
                    AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
                    AnalyticsEvent pmnLoadSuccessEvent =
                            analyticsManager.applyAuditWithModel(analyticsManager.
                                    eventBuilderFactory.create(EventType.PMN_LOAD_SUCCESS), task.model,
                                    task.result, task.auctionData);
                    pmnLoadSuccessEvent.extras.put("latency", latency);
                    analyticsManager.eventReporter.report(pmnLoadSuccessEvent);
                } else {
                    AnalyticsManager.getInstance().reportPmnLoadError(task.model, task.result,
                            task.auctionData, "The fetch was unsuccessful", latency);
                }
                // Request failure (timeout/ no fill)
            } else if (throwable != null) {
                // A TimeoutException cause includes the one NetworkRequestTask sets on the fetch
                // future when the auction itself times out, so that case is reported as a load
                // timeout.
                if (throwable.getCause() instanceof TimeoutException) {
                    AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
                    AnalyticsEvent pmnLoadSuccessEvent =
                            analyticsManager.applyAuditWithModel(analyticsManager.
                                    eventBuilderFactory.create(EventType.PMN_LOAD_TIMEOUT), task.model,
                                    task.result, task.auctionData);
                    pmnLoadSuccessEvent.extras.put("latency", latency);
                    analyticsManager.eventReporter.report(pmnLoadSuccessEvent);
                } else {
                    AnalyticsManager.getInstance().reportPmnLoadError(task.model, task.result,
                            task.auctionData,
                            "The following error arose when fetching the network: " +
                                    throwable.getMessage(), latency);
                }
            }
        } else {
            if (fetchResult != null) {
                if (fetchResult.isSuccess()) {
                    AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
                    AnalyticsEvent pmnLoadSuccessEvent =
                            analyticsManager.applyAuditWithModel(analyticsManager.eventBuilderFactory.
                                    create(EventType.FMP_LOAD_SUCCESS), null, task.result,
                                    task.auctionData);
                    pmnLoadSuccessEvent.extras.put("latency", latency);
                    analyticsManager.eventReporter.report(pmnLoadSuccessEvent);
                } else {
                    AnalyticsManager.getInstance().reportFmpLoadError(task.result, task.auctionData,
                            "The fetch was unsuccessful", latency);
                }
                // Request failure
            } else if (throwable != null) {
                // Same timeout check as the PMN branch, reported as FMP_LOAD_TIMEOUT.
                if (throwable.getCause() instanceof TimeoutException) {
                    AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
                    AnalyticsEvent pmnLoadSuccessEvent =
                            analyticsManager.applyAuditWithModel
                                    (analyticsManager.eventBuilderFactory.create
                                            (EventType.FMP_LOAD_TIMEOUT), null, task.result,
                                            task.auctionData);
                    pmnLoadSuccessEvent.extras.put("latency", latency);
                    analyticsManager.eventReporter.report(pmnLoadSuccessEvent);
                } else {
                    AnalyticsManager.getInstance().reportFmpLoadError(task.result, task.auctionData,
                            "The following error arose when fetching the network: " +
                                    throwable.getMessage(), latency);
                }
            }
        }

        FetchResult result;
        // A non-null fetch result is passed through unchanged, whether it succeeded or not.
        if (fetchResult != null) {
            if (fetchResult.isSuccess()) {
                Logger.debug("AuctionAgent - Fetch succeeded for network: " + task.model.getName());
            } else {
                Logger.debug("AuctionAgent - Fetch failed for network: " + task.model.getName());
            }
            result = fetchResult;
        } else {
            Logger.debug("AuctionAgent" +
                    String.format(
                            " - There was an error while fetching \"%s\" with fo=%s. Error - %s",
                            task.model.getName(),
                            task.options,
                            throwable.getMessage()));
            // Without a fetch result, a TimeoutException cause becomes a TIMEOUT failure, and any
            // other error becomes SKIPPED with the cause's message, or the throwable's own message
            // when there is no cause.
            if (throwable.getCause() instanceof TimeoutException) {
                FetchFailure error =
                        new FetchFailure(RequestFailure.TIMEOUT, "Request timed out");
                result = new FetchResult(error);
            } else {
                Throwable cause = throwable.getCause() != null ? throwable.getCause() : throwable;
                result = new FetchResult(RequestFailure.SKIPPED, cause.getMessage());
            }
        }

        AuctionAgent agent = task.agent;
        FetchOptions options = task.options;
        NetworkModel model = task.model;
        NetworkAdapter adapter = task.adapter;
        AuctionData auctionData = task.auctionData;
        String demandSource = task.demandSource;

        if (result.isSuccess()) {
            // A fill is labelled as marketplace only when the adapter's canonical name equals the
            // marketplace network name; any other adapter is labelled PMN.
            Logger.automation("Auction finished with a " + (Network.FYBERMARKETPLACE.getCanonicalName()
                    .equals(adapter.getCanonicalName()) ? "Fyber Marketplace" : "PMN") + " fill for "
                    + options.getAdType());
        }
        // resultFuture is completed even for a failed fetch, carrying the failure inside the
        // NetworkResult instead of as an exception.
        agent.resultFuture.set(new NetworkResult.Builder(result, model, adapter)
                .setTrackingUrls(auctionData.trackingUrls)
                .setPricingValue(auctionData.pricingValue)
                .setDemandSource(demandSource)
                .setImpressionId(auctionData.impressionId)
                .setAdvertiserDomain(auctionData.advertiserDomain)
                .setCreativeId(auctionData.creativeId)
                .setCampaignId(auctionData.campaignId)
                .build());
        // On failure, the logged message comes from the FetchResult's fetch failure.
        agent.logger.log("setAuctionResult finished: %s  - ct: [%s] %s", adapter.getCanonicalName(),
                options.getAdType(),
                result.isSuccess() ? "success" : "failed: " + result.getFetchFailure().message);
    }
}
