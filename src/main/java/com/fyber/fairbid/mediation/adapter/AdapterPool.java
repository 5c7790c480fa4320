/*
 * Registry of network adapters, split into ready and disabled maps keyed by canonical name.
 * Lookups read those maps and getAdapters returns a combined copy. configureAdapters pushes each
 * configuration to its adapter and takes every ready adapter through init, preference-listener
 * registration and start, in that order.
 */
package com.fyber.fairbid.mediation.adapter;

import android.content.Context;

import androidx.annotation.Nullable;

import com.fyber.fairbid.ErrorReporter;
import com.fyber.fairbid.ExecutorProvider;
import com.fyber.fairbid.FetchException;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.LocationProvider;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Every adapter instance, keyed by its network's canonical name: the ready ones (SDK on board and
 * activities declared) and the disabled ones. Callers lock on the pool for lookups.
 */
public class AdapterPool {

    public final ContextReference contextRef;
    public final ScheduledExecutorService executorService;
    public final LocationProvider locationProvider;

    /**
     * Concurrent maps, so they can be read while other threads change them. getAdapter prefers the
     * ready map when a name appears in both.
     */
    public final Map<String, NetworkAdapter> readyAdapters = new ConcurrentHashMap<>();
    public final Map<String, NetworkAdapter> disabledAdapters = new ConcurrentHashMap<>();

    public AdapterPool(ContextReference contextRef, ScheduledExecutorService executorService,
                       ErrorReporter errorReporter, LocationProvider locationProvider) {
        this.contextRef = contextRef;
        this.executorService = executorService;
        this.locationProvider = locationProvider;
    }

    /**
     * With initializedOnly, only a ready adapter that was initialized with its configuration;
     * otherwise any ready or disabled adapter of that name.
     */
    @Nullable
    public NetworkAdapter getAdapter(String canonicalName, boolean initializedOnly) {
        // Needed because ConcurrentHashMap.get throws on a null key.
        if (canonicalName == null) {
            return null;
        }
        NetworkAdapter adapter = readyAdapters.get(canonicalName);
        if (initializedOnly) {
            // With initializedOnly, a disabled adapter is never returned, and a ready one is
            // returned only while isInitialized reports true.
            return adapter != null && adapter.isInitialized() ? adapter : null;
        }
        return adapter != null ? adapter : disabledAdapters.get(canonicalName);
    }

    /**
     * The ready adapters followed by the disabled ones.
     */
    public List<NetworkAdapter> getAdapters() {
        // Builds a new list on each call, so callers may modify it without touching the pool. It
        // is a snapshot and does not include later additions.
        List<NetworkAdapter> adapters = new ArrayList<>(readyAdapters.values());
        adapters.addAll(disabledAdapters.values());
        return adapters;
    }

    /**
     * Initializes and starts every ready adapter with its configuration from the mediate response.
     * A ready adapter the response does not configure stays uninitialized (and never starts),
     * except the marketplace adapter, which needs no credentials. An adapter whose onInit fails
     * is logged and stays not started. A disabled adapter only keeps its configuration, so the
     * test suite can tell it is configured on the dashboard.
     */
    public void configureAdapters(List<AdapterConfiguration> configurations) {
        // If two configurations share a name, the later one in the list wins.
        Map<String, AdapterConfiguration> configurationsByName = new HashMap<>();
        for (AdapterConfiguration configuration : configurations) {
            configurationsByName.put(configuration.networkName, configuration);
        }
        for (NetworkAdapter adapter : disabledAdapters.values()) {
            // A disabled adapter with no configuration for its name receives null from the lookup.
            adapter.setConfiguration(configurationsByName.get(adapter.getCanonicalName()));
        }
        // Iterates a copy, so the loop is unaffected if readyAdapters changes during the init and
        // start calls.
        for (NetworkAdapter adapter : new ArrayList<>(readyAdapters.values())) {
            AdapterConfiguration configuration = configurationsByName.get(adapter.getCanonicalName());
            // The marketplace adapter passes this check with a null configuration and is
            // initialized with it.
            if (configuration == null && adapter.getNetwork() != Network.FYBERMARKETPLACE) {
                Logger.info("AdapterPool - " + adapter.getMarketingName() + " is not configured - it will not be started");
                continue;
            }
            try {
                adapter.init(contextRef, configuration, executorService, ExecutorProvider.getInstance(), locationProvider);
            } catch (FetchException e) {
                Logger.error("AdapterPool - " + adapter.getMarketingName() + " could not be initialized - " + e.getMessage());
                continue;
            }
            // Registered only after a successful init and before start, so only started adapters
            // hear privacy changes. getApp() must already be non-null here.
            contextRef.getApp().getSharedPreferences("fairbid.privacy", Context.MODE_PRIVATE)
                    .registerOnSharedPreferenceChangeListener(adapter);
            adapter.start();
        }
    }
}
