/*
 * Keeps one NetworkConfiguration status per network adapter, leaving out the marketplace adapter,
 * and publishes the enabled statuses as messages to MessageDispatcher's handler. The constructor
 * is reached through the lazily created singleton. It snapshots the adapter pool, builds statuses
 * sorted by label, and registers configListener on the configuration cache future, adding it again
 * after each refresh. When a configuration arrives, the loading flags are reset,
 * applyConfigurations sets them from the configured adapters, and the statuses are published.
 * refreshStatuses adds missing activities once and missing permissions on every call, then
 * publishes. Adapters and statuses are matched by marketing name.
 */
package com.fyber.fairbid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.mediation.config.MediationConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
    Repository singleton class.
 */
public class AdapterStatusRepository {

    /**
     * Set by getInstance on its first call and returned unchanged afterwards.
     */
    public static AdapterStatusRepository instance;

    /**
     * Adapters from the mediation pool at construction time, marketplace excluded; later changes
     * to the pool are not reflected here.
     */
    public final List<NetworkAdapter> adapters = new ArrayList<NetworkAdapter>();
    /**
     * One status per entry in adapters, sorted case-insensitively by label once the constructor
     * has built them; getByName scans this list.
     */
    public final List<NetworkConfiguration> statuses = new ArrayList<NetworkConfiguration>();
    public final Handler handler = MessageDispatcher.handler;
    /**
     * configListener is registered with this executor, so configuration callbacks are handed to
     * its pooled threads.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Becomes true only after a scan that had an app context, so the activity scan succeeds at
     * most once.
     */
    public boolean activitiesChecked = false;
    /**
     * Result of the latest applyConfigurations call made by configListener.
     */
    public boolean hasConfiguredAdapters = false;

    public AdapterStatusRepository() {

        List<NetworkAdapter> allAdapterInstances = MediationManager.getInstance().getAdapterPool().getAdapters();
        for (NetworkAdapter adapter : allAdapterInstances) {
            // The marketplace adapter gets no status; applyConfigurations handles it by canonical
            // name instead.
            if (!isFyberMarketplace(adapter)) {
                adapters.add(adapter);
            }
        }
        boolean isEmulator = isEmulator();
        for (NetworkAdapter adapter : adapters) {
            // Adapters that are not on board report an empty version string rather than their
            // marketing version.
            String marketingVersion = "";
            if (adapter.isOnBoard()) {
                marketingVersion = adapter.getMarketingVersion();
            }

            NetworkConfiguration networkConfiguration = new NetworkConfiguration(
                    adapter.isOnBoard(),
                    adapter.getAdapterDisabledReason(),
                    adapter.getNetwork(),
                    adapter.getMarketingName(),
                    adapter.getClass(),
                    adapter.getIconResource(),
                    marketingVersion,
                    adapter.getInstanceNameResource());

            networkConfiguration.setTestMode(adapter.hasTestMode());
            // The emulator check runs once before the loop, and its result becomes the debug flag
            // of every status.
            networkConfiguration.setDebug(isEmulator);
            statuses.add(networkConfiguration);
        }
        // Keep statuses sorted by name
        Collections.sort(statuses, AdapterStatusRepository::compareByName);

        // We will listen to configuration changes
        final MediateEndpointRequester mediateEndpointRequester = MediationManager.getInstance().getMediateEndpointRequester();
        // Covers the configuration future that exists now; the next line covers the futures that
        // later refreshes return.
        mediateEndpointRequester.getConfigurationCacheFuture().addListener(configListener, executor);
        // On each refresh the same listener is added to whatever getConfigurationCacheFuture
        // returns at that time.
        mediateEndpointRequester.addRefreshListener(() -> addConfigListener(mediateEndpointRequester));
    }

    /**
     * A null configuration only logs an error and leaves the statuses and hasConfiguredAdapters as
     * they were.
     */
    public final SettableFuture.Listener<MediationConfig> configListener = (mediationConfig, error) -> {
        if (mediationConfig != null) {
            // Mark all as disabled
            for (NetworkConfiguration status : statuses) {
                // The reset is needed because applyConfigurations only touches statuses whose
                // adapter appears in the new pool. Without it, a network dropped from the
                // configuration would stay enabled.
                status.loadingEnabled = false;
            }

            // Apply retrieved loading enabled (adapters are successfully configured)
            hasConfiguredAdapters = applyConfigurations(mediationConfig.getAdapterPool().getAdapters());
            publishStatuses();
            if (hasConfiguredAdapters) {
                // Message 6 is sent only when at least one adapter, or the marketplace adapter,
                // has a configuration.
                handler.sendEmptyMessage(6);
            }
        } else {
            Logger.error("AdapterStatusRepository - Error while retrieving mediate configuration");
        }
    };

    public static boolean isEmulator() {
        // Builds a new Utils on each call.
        return new Utils().isEmulator();
    }

    public synchronized void refreshStatuses() {
        // Activity checks run only until one scan succeeds, while permissions are checked again on
        // every call below.
        if (!activitiesChecked) {
            Context context = MediationManager.getInstance().contextRef.getApp();
            // Without an app context the flag stays false, so the next call tries the scan again.
            if (context != null) {
                for (NetworkAdapter adapter : adapters) {
                    // Get network configuration for this adapter
                    NetworkConfiguration networkConfiguration = getByName(adapter.getMarketingName());
                    if (networkConfiguration != null) {
                        ArrayList<String> missingActivities = new ArrayList<String>();
                        for (String activity : adapter.getActivities()) {
                            if (!Utils.activityExistsInPackage(context, activity)) {
                                missingActivities.add(activity);
                            }
                        }

                        // Replaces the list outright. An empty list means every activity of the
                        // adapter was found.
                        networkConfiguration.missingActivities = missingActivities;
                    }
                }

                activitiesChecked = true;
            }
        }

        // Fetches the context again because the activity block above may have been skipped.
        Context context = MediationManager.getInstance().contextRef.getApp();
        if (context != null) {
            for (NetworkAdapter adapter : adapters) {

                // Get network configuration for this adapter
                NetworkConfiguration networkConfiguration = getByName(adapter.getMarketingName());
                if (networkConfiguration != null) {

                    PackageManager packageManager = context.getPackageManager();
                    String packageName = context.getPackageName();
                    ArrayList<String> missingPermissions = new ArrayList<>();
                    for (String permission : adapter.getPermissions()) {
                        // Only PERMISSION_DENIED counts as missing, and each missing permission is
                        // also logged as a warning.
                        if (packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_DENIED) {
                            Logger.warn("Permission " + permission + " is missing from your manifest and is required for " + adapter.getMarketingName());
                            missingPermissions.add(permission);
                        }
                    }
                    // Replaced on each call, so a permission added since the last check no longer
                    // shows as missing.
                    networkConfiguration.missingPermissions = missingPermissions;
                }
            }
        }

        // Publishes even when there was no context, so listeners still receive the current flags.
        publishStatuses();
    }

    /**
     * A status counts as enabled when loading or test mode is on. Message 1 carries the enabled
     * list. Message 2 carries the not-ready count in arg1 and the enabled total in arg2. For
     * example, 5 enabled statuses with 2 not ready gives arg1=2 and arg2=5.
     * Publishing and the status changes of the main and the executor thread hold one lock, so the
     * last messages sent carry every change.
     */
    public final synchronized void publishStatuses() {
        // Collect the enabled statuses
        List<NetworkConfiguration> enabledStatuses = new LinkedList<>();
        int notReadyCount = 0;
        for (NetworkConfiguration status : statuses) {
            boolean networkEnabled = status.loadingEnabled || status.testMode;
            if (networkEnabled) {
                enabledStatuses.add(status);
                if (!status.isReady()) {
                    notReadyCount++;
                }
            }
        }

        // Send the list and the counts to the handler
        Message networkListMessage = handler.obtainMessage(1);
        // A new list is built on each call and wrapped read-only, so receivers cannot change what
        // later messages carry.
        networkListMessage.obj = Collections.unmodifiableList(enabledStatuses);
        handler.sendMessage(networkListMessage);
        Message networkStateMessage = handler.obtainMessage(2, notReadyCount, enabledStatuses.size());
        handler.sendMessage(networkStateMessage);
    }

    public static int compareByName(NetworkConfiguration leftNetworkConfiguration, NetworkConfiguration rightNetworkConfiguration) {
        // Compares the lower-cased labels, so for example "admob" sorts before "AppLovin" because
        // 'd' comes before 'p'.
        return leftNetworkConfiguration.label.toLowerCase().compareTo(rightNetworkConfiguration.label.toLowerCase());
    }

    private void addConfigListener(final MediateEndpointRequester mediateEndpointRequester) {
        mediateEndpointRequester.getConfigurationCacheFuture().addListener(configListener, executor);
    }

    public static boolean isFyberMarketplace(@NonNull final NetworkAdapter adapter) {
        // Matches by canonical name, so any adapter whose canonical name equals the marketplace
        // network's counts.
        return adapter.getCanonicalName().equals(Network.FYBERMARKETPLACE.getCanonicalName());
    }

    public static synchronized AdapterStatusRepository getInstance() {
        // The method is synchronized, so concurrent first calls still build only one repository.
        if (instance == null) {
            instance = new AdapterStatusRepository();
        }
        return instance;
    }

    @Nullable
    public NetworkConfiguration getByName(String name) {
        // Linear scan with an exact, case-sensitive label match that returns the first hit, or
        // null when no label matches.
        for (NetworkConfiguration status : statuses) {
            if (status.label.equals(name)) {
                return status;
            }
        }
        return null;
    }

    /**
     * The parameter hides the adapters field; it holds the configuration pool's adapters, not the
     * ones snapshotted at construction.
     */
    public final synchronized boolean applyConfigurations(List<NetworkAdapter> adapters) {
        boolean anyConfigured = false;

        for (int i = 0; i < adapters.size();i++) {
            NetworkAdapter adapter = adapters.get(i);

            // Get network configurations for this adapter
            NetworkConfiguration networkConfiguration = getByName(adapter.getMarketingName());
            if (networkConfiguration != null) {
                // An adapter counts as enabled exactly when it has a non-null configuration.
                boolean loadingEnabled = adapter.getConfiguration() != null;
                // For example, if A is configured and B is not, A is enabled, B is disabled and
                // the method returns true.
                anyConfigured = anyConfigured || loadingEnabled;
                networkConfiguration.loadingEnabled = loadingEnabled;
                networkConfiguration.credentialsAvailable = adapter.areCredentialsAvailable();
                if (networkConfiguration.credentialsAvailable) {
                    networkConfiguration.credentialsInfo = adapter.getCredentialsInfo();
                } else {
                    // Cleared when credentials are unavailable, so info from an earlier
                    // configuration is not left behind.
                    networkConfiguration.credentialsInfo = Collections.emptyList();
                }
            } else {
                // Custom case for Fyber Marketplace
                if (adapter.getCanonicalName().equals(Network.FYBERMARKETPLACE.getCanonicalName())) {
                    // The marketplace has no status, but its configuration still counts toward the
                    // return value.
                    anyConfigured = anyConfigured || adapter.getConfiguration() != null;
                }
            }
        }
        return anyConfigured;
    }
}
