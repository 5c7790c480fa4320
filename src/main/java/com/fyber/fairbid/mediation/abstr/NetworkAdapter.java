/*
 * Base class for per-network ad adapters, driving each adapter through init, start, fetch and
 * show. init stores the context, configuration, executors and location provider, applies GDPR
 * consent, runs onInit and only then marks the adapter initialized. start runs once per instance
 * and completes the shared adapterStarted future. fetch waits on that future, then under startLock
 * either begins a network fetch for the instance's AdInstanceState or reuses the one already
 * running. show consumes a ready cached ad, removes its state from fetchStates and tells
 * availability listeners the ad is gone.
 */
package com.fyber.fairbid.mediation.abstr;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.UiThread;

import com.fyber.FairBid;
import com.fyber.fairbid.AdapterDisabledReason;
import com.fyber.fairbid.AdapterInitializer;
import com.fyber.fairbid.ExecutorProvider;
import com.fyber.fairbid.AdCacheKey;
import com.fyber.fairbid.AdInstanceState;
import com.fyber.fairbid.FetchException;
import com.fyber.fairbid.FetchStateRegistry;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.LocationProvider;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses supply the network identity, capability sets, the onInit and onStart hooks and
 * performNetworkFetch, while this class owns the state and ordering around them.
 */
public abstract class NetworkAdapter implements SharedPreferences.OnSharedPreferenceChangeListener {

    public interface AvailabilityListener {
        /**
         * Called every time the ad availability changed.
         *
         * @param canonicalName
         * 		the network reporting a change in the ad availability
         */
        void notifyAvailabilityChanged(int placementId, String canonicalName, Constants.AdType adType, boolean availability);
    }

    /**
     * Adapter instances created by {@link #createAdapterFromKlass(Class)}, one per class
     */
    public static final Map<Class<?>, NetworkAdapter> instancesByClass = new HashMap<>();
    public AdapterConfiguration configuration;
    public ContextReference contextReference;
    /**
     * Completes once: false if start ran before init, true after a synchronous onStart, or with
     * onStart's exception; when isAdapterStartAsync returns true the subclass must complete it
     * itself.
     */
    public SettableFuture<Boolean> adapterStarted = SettableFuture.create();
    /**
     * List of listeners to the availability change event on this adapter
     */
    public final List<AvailabilityListener> availabilityListeners = new ArrayList<>();
    /**
     * Mechanism to tell this adapter to perform some contextual scheduled tasks
     */
    public ScheduledExecutorService executorService = ExecutorPool.getInstance();

    /**
     * Some implementations require to call their SDK's in the UI thread, so {@link #onStart()} is run on this executor
     */
    public ExecutorService uiThreadExecutorService;
    /**
     * Object used for synchronization when looking up and starting fetches
     */
    public final Object startLock = new Object();
    /**
     * Whether init has completed
     */
    public final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * was start called already?
     */
    public final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Holds one AdInstanceState per ad type and instance id; an entry is removed when its fetch
     * fails or when show consumes it.
     */
    public final FetchStateRegistry fetchStates = new FetchStateRegistry();

    public LocationProvider locationProvider;

    /**
     * Returns the cached instance for the class or builds one through its public no-argument
     * constructor. If reflection throws, the error is logged and null is returned without caching,
     * so the next call tries again.
     */
    public static <T extends NetworkAdapter> T createAdapterFromKlass(Class<T> klass) {
        NetworkAdapter instance = instancesByClass.get(klass);
        if (instance == null) {
            try {
                instance = klass.getConstructor().newInstance();
                instancesByClass.put(klass, instance);
            } catch (Throwable t) {
                Logger.trace(t);
            }
        }
        // The map is keyed by the class itself, so the instance stored under klass is a T.
        return (T) instance;
    }

    public abstract EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities();

    public void addAvailabilityChangeListener(AvailabilityListener listener) {
        availabilityListeners.add(listener);
    }

    /**
     * @return true if all activities are present
     */
    public boolean checkActivities(Context context) {
        // The loop does not stop at the first missing activity, so every missing entry is logged
        // before false is returned.
        boolean wasValid = true;
        for (String activity : this.getActivities()) {
            if (!Utils.activityExistsInPackage(context, activity)) {
                wasValid = false;
                Logger.warn("Activity " + activity + " is missing from your manifest and is required for " + this.getMarketingName());
            }
        }
        return wasValid;
    }

    /**
     * A null result means the start future failed and t holds the cause, which becomes an UNKNOWN
     * failure. false means start ran before init. true continues into the fetch itself.
     */
    private void onStartCompleted(FetchOptions fetchOptions, SettableFuture<FetchResult> futureResult, Boolean result, Throwable t) {
        if (result != null) {
            if (result){
                SettableFuture<FetchResult> fetchFuture;
                // Holding startLock across the state check and fetch means concurrent fetches for
                // the same instance start at most one network request.
                synchronized (startLock) {
                    AdInstanceState state = fetchStates.getState(fetchOptions);
                    InstanceState instanceState;
                    synchronized (state){
                        instanceState = state.currentState;
                    }

                    // Only a state still in init triggers a network fetch. For example, if two
                    // fetches for the same instance arrive, the first moves the state to fetching,
                    // and the second sees fetching and shares the same fetchFuture.
                    if (instanceState == InstanceState.init) {
                        fetch(state, fetchOptions);
                    }

                    fetchFuture = state.fetchFuture;
                }

                // Forwarding happens after startLock is released, so the caller's future is
                // completed outside the lock.
                AdapterInitializer.forward(fetchFuture, futureResult, executorService);
            }else{
                futureResult.set(FetchResult.ADAPTER_NOT_STARTED);
            }
        } else {
            // Falls back to a fixed message when the exception carries none.
            String message = t.getMessage() != null ? t.getMessage() : "Failed to start adapter";
            futureResult.set(new FetchResult(RequestFailure.UNKNOWN, message));
        }

    }

    @NonNull
    public final SettableFuture<FetchResult> fetch(FetchOptions fetchOptions) {
        SettableFuture <FetchResult> futureResult = SettableFuture.create();

        SettableFuture<Boolean> future = start();
        future.addListener((result, t) -> onStartCompleted(fetchOptions, futureResult, result, t), executorService);

        //return already, we'll get the fetch callback later
        return futureResult;
    }

    public SettableFuture<Boolean> getAdapterStarted() {
        return adapterStarted;
    }

    public abstract Network getNetwork();

    public String getCanonicalName() {
        return getNetwork().getCanonicalName();
    }

    public String getMarketingName() {
        return getNetwork().getMarketingName();
    }

    public final AdapterConfiguration getConfiguration() {
        return configuration;
    }

    public final void setConfiguration(AdapterConfiguration configuration) {
        this.configuration = configuration;
    }

    @Nullable
    public final ContextReference getContextReference() {
        return contextReference;
    }

    @StringRes
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_default;
    }

    public abstract String getMarketingVersion();

    @DrawableRes
    public abstract int getIconResource();

    public abstract List<String> getPermissions();

    public abstract List<String> getActivities();

    @NonNull
    public abstract List<String> getCredentialsInfo();

    public AdapterDisabledReason getAdapterDisabledReason() {
        return null;
    }

    public abstract EnumSet<Constants.AdType> getAllAdTypeCapabilities();

    public abstract boolean isOnBoard();

    /**
     * Later calls are logged and ignored, so their arguments are discarded. initialized is set
     * last, so if onInit throws, the fields stay assigned but the adapter remains uninitialized
     * and a later init runs again.
     */
    public void init(ContextReference context, AdapterConfiguration configuration, ScheduledExecutorService executorService,
                     ExecutorService uiThreadExecutorService, LocationProvider locationProvider) throws FetchException {

        if (isInitialized()) {
            Logger.warn(getMarketingName() + " Adapter already initialized, skipping.");
            return;
        }
        this.contextReference = context;
        this.configuration = configuration;
        this.executorService = executorService;
        this.uiThreadExecutorService = uiThreadExecutorService;
        this.locationProvider = locationProvider;

        // Runs after contextReference is assigned, because applyGdprConsent reads the app context
        // from it, and before onInit, so the network gets the consent value first.
        applyGdprConsent();
        onInit();
        Logger.debug(getMarketingName() + " Adapter has been initialized.");
        initialized.set(true);

    }

    public abstract void onInit() throws FetchException;

    /**
     * True when there is no configuration or the value for key is null or empty.
     */
    public final boolean isConfigEmpty(@NonNull String key) {
        return getConfiguration() == null || TextUtils.isEmpty(getConfiguration().getValue(key));
    }

    /**
     * @return true if the credentials are there, false in any other case
     */
    public abstract boolean areCredentialsAvailable();

    /**
     * Runs on the UI executor. An exception from onStart completes adapterStarted exceptionally,
     * and waiting fetches then receive an UNKNOWN failure through onStartCompleted.
     */
    private void performStart() {
        try {
            onStart();
        } catch (Throwable t) {
            adapterStarted.setException(t);
            return;
        }

        // An async adapter leaves adapterStarted open here and must complete it once its network
        // reports readiness.
        if (!isAdapterStartAsync()) {
            adapterStarted.set(true);
        }
    }

    @UiThread
    public abstract void onStart();

    public boolean isAdapterStartAsync() {
        return false;
    }

    /**
     * The start outcome is ignored, so mute is applied even if start failed or reported false.
     */
    private void onMuteStartCompleted(boolean muteAds, Boolean result, Throwable t) {
        muteAdsOnStart(muteAds);
    }

    public abstract void muteAdsOnStart(boolean muteAds);

    /**
     * Deferred until adapterStarted completes, then applied on the UI thread, in call order.
     */
    public void muteAds(boolean muteAds) {
        // Each call adds its own listener, so repeated calls are each applied once the adapter
        // start settles.
        adapterStarted.addListener((result, t) -> onMuteStartCompleted(muteAds, result, t), ExecutorProvider.getInstance());
    }

    /**
     * Called when hardware back button is pressed on the activity.
     * Allows to intercept and prevent this action from happening.
     *
     * @return true if back press is being 'eaten' by this action.
     */
    public abstract boolean onBackPressed();

    /**
     * Checks if there is a chance that the controller shows/controls network's test mode
     *
     * @return <code>true</code> if there is a test mode
     */
    public boolean hasTestMode() {
        return false;
    }

    /**
     * Set a flag for test mode at the Network level if exists/enabled.
     *
     * @param testMode
     * 		Test mode or not
     */
    public void setTestMode(boolean testMode) {
    }

    @Nullable
    public Pair<String, Boolean> getTestModeState() {
        return null;
    }

    /**
     * 0 = did not consent
     * 1 = did consent
     * -1 = unknown
     */
    public abstract void setGdprConsent(int gdprState);

    public final boolean isInitialized() {
        return initialized.get();
    }

    /**
     * True only when the adapter is initialized, a state exists for the key, it is ready, and its
     * cached ad is non-null and still available. Each read is synchronized on its own, so the
     * state may change between checks.
     */
    public final boolean isReady(Constants.AdType adType, String instanceId) {
        if (!isInitialized()) {
            return false;
        }
        AdCacheKey key = new AdCacheKey(adType, instanceId);

        // Reads the map directly rather than through getState, so a query never adds an entry.
        AdInstanceState state = fetchStates.states.get(key);

        if (state == null) {
            return false;
        }

        InstanceState instanceState;
        synchronized (state){
            instanceState = state.currentState;
        }

        if (instanceState == InstanceState.ready) {
            CachedAd ad;
            synchronized (state){
                ad = state.cachedAd;
            }

            return ad != null && ad.isAvailable();
        }

        return false;
    }

    /**
     * Performs the actual ad pre-fetch for the given AdNetwork instance
     *
     * @return a future which will be successful in case a pre-fetch was successful or fail otherwise
     */
    public abstract SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions);

    /**
     * Not final, can be overridden by adapters to enforce custom logic
     */
    public void fetch(@NonNull AdInstanceState state, @NonNull FetchOptions fetchOptions) {

        Logger.debug("NetworkAdapter - fetch - %s - Network: %s - Instance Id %s",
                    fetchOptions.getAdType(), fetchOptions.getNetworkName(), fetchOptions.getNetworkInstanceId());

        // Marking the state fetching before the request starts makes any later onStartCompleted
        // for this instance skip a second fetch.
        state.setState(InstanceState.fetching);

        //we're fetching
        SettableFuture<DisplayableFetchResult> future = performNetworkFetch(fetchOptions);
        // The completion handler runs on executorService, not on whatever thread completes the
        // network future.
        future.addListener(()->{onFetchCompleted(future, state);}, executorService);
    }

    private void onFetchCompleted(SettableFuture<DisplayableFetchResult> future, AdInstanceState state) {
        // The fallback result carries a NO_FILL failure with a generic message.
        DisplayableFetchResult result = AdapterInitializer.getOrDefault(future,
                new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "Unknown error")));
        if (result.isSuccess()) {
            // The ad is stored and the state becomes ready before fetchFuture completes. Anyone
            // who sees success (and shows at once) or ready will find it.
            state.cachedAd = result.getCachedAd();
            state.setState(InstanceState.ready);
            state.fetchFuture.set(FetchResult.SUCCESS);
        }else{
            // The entry is removed before fetchFuture completes, so isReady and show stop finding
            // it, and the key is free for a later fetch.
            AdCacheKey key = new AdCacheKey(state.fetchOptions.getAdType(), state.fetchOptions.getNetworkInstanceId());
            fetchStates.states.remove(key);

            FetchFailure fetchFailure = result.getFetchFailure();
            Logger.debug(state.fetchOptions.getNetworkName() +
                            " - " +
                            state.fetchOptions.getAdType() +
                            " - setting failure "
                            + fetchFailure);

            state.fetchFuture.set(new FetchResult(fetchFailure));
            // Unlike success, the state becomes failed only after the future is set, and only
            // holders of this state object see it because it has already left the map.
            state.setState(InstanceState.failed);
        }
    }


    /**
     * Shows the cached ad which was previously fetched
     */
    public AdDisplay show(MediationRequest request, final Constants.AdType adType, final String networkInstanceId) {
        // Only a ready state can show. Once ready, the entry is removed whether or not the ad is
        // still valid, so each fetched ad is shown at most once. Every other path returns a
        // display that reports NOT_READY.
        Logger.debug(String.format("NetworkAdapter - show  \"%s\" network instance id \"%s\"", adType, networkInstanceId));

        AdCacheKey key = new AdCacheKey(adType, networkInstanceId);
        AdInstanceState state = fetchStates.states.get(key);

        if (state != null) {
            InstanceState instanceState;
            synchronized (state){
                instanceState = state.currentState;
            }

            if (instanceState == InstanceState.ready) {
                CachedAd cache;
                synchronized (state){
                    cache = state.cachedAd;
                }

                // Removing before the validity check also discards an expired ad, so the next
                // fetch for this instance goes back to the network.
                fetchStates.states.remove(key);

                if (cache != null) {
                    if (cache.isAvailable()) {
                        Logger.debug("NetworkAdapter - show: ad is ready to be displayed");
                        AdDisplay display = cache.show(request);

                        // request must not be null here. Listeners are told the ad for this
                        // placement is no longer available.
                        int placementId = request.getPlacementId();
                        // Listeners are called on the calling thread, in the order they were
                        // added, each with availability false for this placement.
                        for (AvailabilityListener listener : availabilityListeners) {
                            listener.notifyAvailabilityChanged(placementId, getCanonicalName(), key.adType, false);
                        }

                        return display;
                    } else {
                        Logger.debug("NetworkAdapter - show: ad is not valid anymore");
                    }
                }
            }
        }

        // return a generic 'not showing' AdHolder
        AdDisplay emptyDisplay = new AdDisplay(AdDisplay.newBuilder());
        emptyDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
        return emptyDisplay;
    }

    /**
     * compareAndSet makes the body run once. If init has not completed yet, adapterStarted is
     * fixed at false and later calls just return that same future, so init must come before the
     * first start.
     */
    public final SettableFuture<Boolean> start() {
        if(started.compareAndSet(false, true)){

            if(!initialized.get()){
                adapterStarted.set(false);
            }else{
                uiThreadExecutorService.submit(this::performStart);
            }
        }

        return adapterStarted;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        // The isInitialized check means init has already assigned contextReference, which
        // applyGdprConsent reads.
        if (FairBid.hasStarted() && "gdpr_consent".equals(key) && isInitialized()) {
            applyGdprConsent();
        }
    }

    /**
     * Reads the stored consent from the app context and passes it to the network. The label is for
     * logging only: for example, 1 logs "1 (did consent)", and any value other than 1 or 0 is
     * logged as unknown.
     */
    public final void applyGdprConsent() {
        Context appContext = contextReference.getApp();
        final int gdprConsent = AdapterConfiguration.getGdprConsent(appContext);
        String consentLabel = gdprConsent == 1 ? "1 (did consent)" :
                gdprConsent == 0 ? "0 (did not consent)" :
                        "-1 (unknown)";


        Logger.debug("Stored GDPR Consent Value = " + consentLabel + " - For adapter = " + getCanonicalName());
        setGdprConsent(gdprConsent);
    }
    /**
     * An instance moves from init to fetching, then to ready on success or failed on failure.
     */
    public enum InstanceState {
        init(), fetching(), failed(), ready()
    }
}
