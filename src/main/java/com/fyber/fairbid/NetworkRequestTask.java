/*
 * Runs one ad-network fetch for an auction winner as a PausableRunnable. runTask starts the
 * adapter fetch and ties the fetch future to the auction, so that a timeout on the agent's
 * resultFuture fails the fetch with a TimeoutException. It then reports a PMN or FMP load-request
 * event, chosen by whether the options carry a PMN ad, and attaches a FetchCallback. That callback
 * later reports the load outcome and completes the agent's resultFuture. The public fields are
 * read by FetchCallback.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.common.concurrency.PausableRunnable;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

public class NetworkRequestTask extends PausableRunnable {
    public final AuctionAgent agent;
    public final FetchOptions options;
    public final NetworkAdapter adapter;
    public final NetworkModel model;
    public final WaterfallAuditResult result;
    public final AuctionData auctionData;
    public final String demandSource;

    public NetworkRequestTask(
            AuctionAgent agent,
            PauseSignal pauseSignal,
            Executor executor,
            NetworkAdapter adapter,
            FetchOptions options,
            NetworkModel model,
            WaterfallAuditResult result,
            AuctionData auctionData,
            String demandSource) {
        super(pauseSignal, executor);
        this.agent = agent;
        this.adapter = adapter;
        this.options = options;
        this.model = model;
        this.result = result;
        this.auctionData = auctionData;
        this.demandSource = demandSource;
    }

    @Override
    public void runTask() {
        Logger.debug(agent.logger.prefixed("startNetworkRequest calling adapter start: " + adapter.
                getCanonicalName() + "[" + options.getAdType() + "] fo = " + options));

        // The fetch starts before any listener is attached or any event is reported, so the
        // load-request event follows the actual start.
        final SettableFuture<FetchResult> settableFuture = adapter.fetch(options);

        // cancel future in case auction times out
        agent.resultFuture.addListener((networkResult, throwable) -> {
            if (throwable != null) {
                // Only a TimeoutException cause fails the fetch. Other auction failures leave the
                // fetch future to finish on its own.
                if (throwable.getCause() instanceof TimeoutException) {
                    settableFuture.setException(new TimeoutException("The auction " +
                            "timed out"));
                }
            }
        }, agent.executor);

        long startTimeMillis = System.currentTimeMillis();
        // processProgrammaticResponse sets pmnAd on the options and the FMP path does not, so this
        // separates the two kinds of win.
        boolean isPmn = options.getPMNAd() != null;

        if (isPmn) {
            AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
            AnalyticsEvent pmnLoadRequestEvent =
                    analyticsManager.applyAuditWithModel(
                            analyticsManager.eventBuilderFactory.create(EventType.PMN_LOAD_REQUEST),
                            model, result, auctionData);
            analyticsManager.eventReporter.report(pmnLoadRequestEvent);
        } else {
            AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
            AnalyticsEvent pmnLoadRequestEvent =
                    analyticsManager.applyAuditWithModel(
                            analyticsManager.eventBuilderFactory.create(EventType.FMP_LOAD_REQUEST),
                            null, result, auctionData);
            analyticsManager.eventReporter.report(pmnLoadRequestEvent);
        }

        FetchCallback callback = new FetchCallback(this, isPmn, startTimeMillis);
        // The callback runs on the agent's executor once the fetch future completes, whether by
        // the adapter or by the timeout link above.
        settableFuture
                .addListener(
                        new SettableFuture.ListenerRunnable(settableFuture, callback), agent.executor);
    }
}
