/*
 * Runs one mediation waterfall for a placement, fetching models one at a time. requestNetwork
 * starts a fetch, the adapter's listener passes the answer to onNetworkResult, and that either
 * requests the next model from networkIterator or calls finish, which completes result only once.
 * prepare schedules the timeout that ends a stalled waterfall, and the timeout task and the fetch
 * listeners coordinate through this object's lock and the finished flag.
 */
package com.fyber.fairbid;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.Placement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Fetches a placement's mediation network models one after the other, in their configured order,
 * until one fills or the timeout passes. result then completes with one NetworkResult per
 * network that answered; a fill is flagged as the winner.
 */
public class Waterfall {

    /**
     * Mutable holder for the constructor's inputs. Unset lists stay empty, and a null timeSource
     * is replaced by a default clock in the constructor.
     */
    public static class Builder {
        public final Placement placement;
        public final AdapterPool adapterPool;
        public final CappingContext capStore;
        public int timeoutMillis;
        /**
         * Must be set before the Waterfall is built, because the constructor calls
         * getExecutorService on it.
         */
        public MediationRequest mediationRequest;
        public Utils.ClockHelper timeSource;
        public List<NetworkModel> networks = Collections.emptyList();
        public List<NetworkModel> programmaticNetworks = Collections.emptyList();

        public Builder(Placement placement, AdapterPool adapterPool, CappingContext capStore) {
            this.placement = placement;
            this.adapterPool = adapterPool;
            this.capStore = capStore;
        }
    }

    public final Placement placement;
    public final AdapterPool adapterPool;
    public final CappingContext capStore;
    public final int timeoutMillis;
    @NonNull
    public final MediationRequest mediationRequest;
    public final List<NetworkModel> networks;
    public final List<NetworkModel> programmaticNetworks;
    /**
     * onNetworkResult advances this under the lock, so each following model is handed out once.
     */
    public final Iterator<NetworkModel> networkIterator;
    public final Utils.ClockHelper timeSource;
    public final SettableFuture<List<NetworkResult>> result = SettableFuture.create();

    /**
     * Taken from the mediation request, or from the shared ExecutorPool when the request gives
     * none; it runs both the timeout and the fetch listeners.
     */
    private final ScheduledExecutorService executor;
    private final List<NetworkResult> networkResults = new ArrayList<>();
    private ScheduledFuture<?> timeout;
    /**
     * Guarded by this object's lock. Once it is true, new requests and late answers are dropped.
     */
    private boolean finished;

    public Waterfall(Builder builder) {
        this.placement = builder.placement;
        this.adapterPool = builder.adapterPool;
        this.capStore = builder.capStore;
        this.timeoutMillis = builder.timeoutMillis;
        this.mediationRequest = builder.mediationRequest;
        this.networks = builder.networks;
        this.programmaticNetworks = builder.programmaticNetworks;
        this.networkIterator = networks.iterator();
        this.timeSource = builder.timeSource != null ? builder.timeSource : new Utils.ClockHelper();
        ScheduledExecutorService requestExecutor = mediationRequest.getExecutorService();
        this.executor = requestExecutor != null ? requestExecutor : ExecutorPool.getInstance();
    }

    /**
     * Starts the timeout: once it passes, the waterfall finishes with the results it has.
     */
    public synchronized void prepare() {
        // A timeout of zero or less schedules nothing, leaving only a winner or the end of the
        // list to finish the waterfall. Example: with 3000 ms and a fetch still pending at that
        // point, finish runs with the answers collected so far.
        if (timeoutMillis > 0) {
            timeout = executor.schedule(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("Waterfall - timed out after " + timeoutMillis + " ms");
                    finish();
                }
            }, timeoutMillis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Fetches one network model. A capped model or one without an adapter is skipped.
     */
    public void requestNetwork(final NetworkModel networkModel) {
        // Stops requesting once the waterfall has finished. The lock is released before the fetch
        // starts, so no fetch runs while it is held.
        synchronized (this) {
            if (finished) {
                return;
            }
        }
        // One matching capping rule is enough to skip the model. The SKIPPED result goes through
        // onNetworkResult like a real answer, and that method then picks the next model or
        // finishes.
        for (ItemPredicate rule : networkModel.cappingRules) {
            if (rule.matches(networkModel.networkId, capStore)) {
                Logger.debug("Waterfall - " + networkModel.getName() + " is capped - skipping it");
                onNetworkResult(new NetworkResult.Builder(
                        new FetchResult(RequestFailure.SKIPPED, "Capped"), networkModel, null).build());
                return;
            }
        }

        final NetworkAdapter adapter;
        synchronized (adapterPool) {
            adapter = adapterPool.getAdapter(networkModel.getName(), true);
        }
        // A model with no adapter is skipped the same way as a capped one, with "No adapter" as
        // the message.
        if (adapter == null) {
            Logger.debug("Waterfall - no adapter for " + networkModel.getName() + " - skipping it");
            onNetworkResult(new NetworkResult.Builder(
                    new FetchResult(RequestFailure.SKIPPED, "No adapter"), networkModel, null).build());
            return;
        }

        FetchOptions.Builder builder = FetchOptions.builder(networkModel.getName(),
                networkModel.adType, new FetchOptionsListener());
        builder.networkPlacementId = networkModel.getPlacementId();
        builder.placement = placement;
        builder.internalBannerOptions = mediationRequest.getInternalBannerOptions();

        // Taken just before the fetch, so the no-fill report measures only the adapter's time; for
        // example, a start at 1000 and an answer at 1250 report 250 ms.
        final long fetchStart = timeSource.getCurrentTimeMillis();
        final SettableFuture<FetchResult> fetchFuture = adapter.fetch(new FetchOptions(builder));
        fetchFuture.addListener(new SettableFuture.Listener<FetchResult>() {
            @Override
            public void onComplete(FetchResult fetchResult, Throwable error) {
                // A future that failed delivers no FetchResult, so an UNKNOWN failure is made here
                // instead; String.valueOf turns an exception without a message into the text
                // "null".
                if (fetchResult == null) {
                    fetchResult = new FetchResult(RequestFailure.UNKNOWN,
                            error != null ? String.valueOf(error.getMessage()) : "Unknown error");
                }
                // Any successful fetch is marked the winner, which stops the waterfall in
                // onNetworkResult. Its pricing value comes from the model and its demand source
                // from the adapter.
                NetworkResult networkResult = new NetworkResult.Builder(fetchResult, networkModel, adapter)
                        .setPricingValue(networkModel.pricingValue)
                        .setDemandSource(adapter.getMarketingName())
                        .setWinner(fetchResult.isSuccess())
                        .build();
                // Only NO_FILL failures are reported here; other failures are only recorded.
                if (!fetchResult.isSuccess() && fetchResult.getFetchFailure().errorType == RequestFailure.NO_FILL) {
                    AnalyticsManager.getInstance().reportTpnFetchNoFill(mediationRequest, networkResult,
                            timeSource.getCurrentTimeMillis() - fetchStart);
                }
                onNetworkResult(networkResult);
            }
        }, executor);
    }

    private void onNetworkResult(NetworkResult networkResult) {
        NetworkModel next = null;
        // The next model is chosen under the lock but requested after the lock is released.
        // Example: with models A, B and C, a no-fill from A is stored and B is requested; if B
        // fills, it is stored as the winner and finish runs without touching C.
        synchronized (this) {
            if (finished) {
                return;
            }
            networkResults.add(networkResult);
            if (!networkResult.isWinner() && networkIterator.hasNext()) {
                next = networkIterator.next();
            }
        }
        if (next != null) {
            requestNetwork(next);
        } else {
            finish();
        }
    }

    /**
     * Completes result with the results so far. Only the first call acts.
     */
    public void finish() {
        List<NetworkResult> results;
        synchronized (this) {
            if (finished) {
                return;
            }
            // Set under the lock so that the timeout and onNetworkResult cannot both complete
            // result.
            finished = true;
            if (timeout != null) {
                // cancel(false) does not interrupt a timeout task that is already running; that
                // task's own finish call then returns at once.
                timeout.cancel(false);
            }
            results = new ArrayList<>(networkResults);
        }
        // result is set outside the lock, so this object's lock is not held while it completes.
        result.set(results);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("\nWaterfall (timeout ")
                .append(timeoutMillis).append(" ms):");
        if (networks.isEmpty()) {
            builder.append("\n\t+-- None");
        }
        for (NetworkModel networkModel : networks) {
            builder.append("\n").append(networkModel);
        }
        return builder.toString();
    }
}
