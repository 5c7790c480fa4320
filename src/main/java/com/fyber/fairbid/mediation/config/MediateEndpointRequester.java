/*
 * Shared state for the mediate request: the pool, executor and context it uses, the endpoint read
 * from a system property, a future that consumers wait on for the configuration, and refresh
 * listeners dispatched to the executor on each load.
 */
package com.fyber.fairbid.mediation.config;

import com.fyber.fairbid.ConfigStore;
import com.fyber.fairbid.ImpressionsStore;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.adapter.AdapterPool;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Holds what the mediate request needs and what it yields: the configuration future, completed
 * by the first successful request, and the listeners told of every configuration (re)load.
 */
public class MediateEndpointRequester {

    /**
     * Delays, in seconds, between the attempts of the first mediate request.
     */
    public static final long[] retryIntervals = {5L, 10L, 20L, 40L, 80L, 160L, 320L};

    public final ContextReference contextRef;
    public final ScheduledExecutorService executorService;
    public final AdapterPool adapterPool;
    /**
     * From the system property "fairbid.mediate.endpoint"; null when it is not set.
     */
    public final String requestUrl;
    public volatile ImpressionsStore impressionsStore;

    public final SettableFuture<MediationConfig> configurationCacheFuture = SettableFuture.create();
    /**
     * Copy-on-write, so a listener added while notifyRefreshListeners iterates does not disturb
     * that loop and first runs on the next notification.
     */
    public final List<Runnable> refreshListeners = new CopyOnWriteArrayList<>();

    public MediateEndpointRequester(ContextReference contextRef, ScheduledExecutorService executorService,
                                    AdapterPool adapterPool, ConfigStore configStore) {
        this.contextRef = contextRef;
        this.executorService = executorService;
        this.adapterPool = adapterPool;
        // Read once at construction, so setting the property later has no effect on this instance.
        this.requestUrl = System.getProperty("fairbid.mediate.endpoint");
    }

    public SettableFuture<MediationConfig> getConfigurationCacheFuture() {
        return configurationCacheFuture;
    }

    /**
     * The listener runs on the requester's executor after every configuration load, the first
     * one included.
     */
    public void addRefreshListener(Runnable listener) {
        refreshListeners.add(listener);
    }

    public void notifyRefreshListeners() {
        for (Runnable listener : refreshListeners) {
            // Each listener is submitted as its own task, so the loop returns without waiting, and
            // the listeners may run concurrently or in a different order than they were added.
            executorService.execute(listener);
        }
    }
}
