/*
 * Loads and shows ads for the placement ids that one network adapter is configured with, outside
 * the regular waterfall. Construction builds the placement lists and syncs test mode, then
 * registers configurePlacements as a refresh listener so the lists are rebuilt on each
 * configuration refresh. configurePlacements splits ids into listed ones (named as programmatic)
 * and unlisted ones, enriches the listed ones from the cached mediation configuration, stores both
 * lists and posts them through MessageDispatcher. fetch sends unlisted ids straight to the adapter
 * and runs listed ones through a single-model auction; show hands the id to the adapter.
 */
package com.fyber.fairbid;

import android.os.Message;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.MediateResponseParser;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;
import com.fyber.fairbid.sdk.testsuite.data.TSNetworkConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

public final class NetworkPlacementLoader {

    /**
     * Describes one network placement id and, for ids listed as programmatic, the placement, ad
     * unit and extras found for it. equals and hashCode use only placementId, adType, placement
     * and adUnit, so extras and testingReady never affect list lookups such as the contains check
     * in fetch.
     */
    public static final class PlacementMetadata {
        public final String placementId;
        public final Constants.AdType adType;
        public final Placement placement;
        public final AdUnit adUnit;
        public final Map<String, Object> extras;
        public final boolean testingReady;

        /**
         * Fills in DUMMY_PLACEMENT, AdUnit.DEFAULT, empty extras and testingReady true.
         * configurePlacements builds every id this way first, and unlisted ids keep these values.
         */
        public PlacementMetadata(String placementId, Constants.AdType adType) {
            this(placementId, adType, Placement.DUMMY_PLACEMENT, AdUnit.DEFAULT, Collections.emptyMap(), true);
        }

        public PlacementMetadata(String placementId, Constants.AdType adType, Placement placement, AdUnit adUnit,
                                 Map<String, Object> extras, boolean testingReady
        ) {
            this.placementId = placementId;
            this.adType = adType;
            this.placement = placement;
            this.adUnit = adUnit;
            this.extras = extras;
            this.testingReady = testingReady;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final PlacementMetadata that = (PlacementMetadata) o;

            // placementId is dereferenced directly, so it must be non-null. placement and adUnit
            // may be null, as they are for listed ids with no programmatic model.
            if (!placementId.equals(that.placementId)) return false;
            if (adType != that.adType) return false;
            if (placement != null ? !placement.equals(that.placement) : that.placement != null) return false;
            return adUnit != null ? adUnit.equals(that.adUnit) : that.adUnit == null;
        }

        @Override
        public int hashCode() {
            // Combines the same four fields that equals compares, counting null as 0, so equal
            // instances hash alike.
            int result = placementId.hashCode();
            result = 31 * result + adType.hashCode();
            result = 31 * result + (placement != null ? placement.hashCode() : 0);
            result = 31 * result + (adUnit != null ? adUnit.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "TPNPlacementMetadata{" +
                    "id='" + placementId + '\'' +
                    ", type=" + adType +
                    ", placement=" + placement +
                    ", adUnit=" + adUnit +
                    '}';
        }
    }

    public static final ScheduledExecutorService executor = ExecutorPool.getInstance();

    @NonNull
    public static NetworkPlacementLoader create(@NonNull String networkName) {
        // The configuration's network must be non-null, because its canonical name selects the
        // adapter from the pool.
        final NetworkConfiguration networkConfiguration = AdapterStatusRepository.getInstance().getByName(networkName);
        final NetworkAdapter networkAdapter = MediationManager.getInstance().adapterPool.getAdapter(
                networkConfiguration.network.getCanonicalName(), false);

        return new NetworkPlacementLoader(networkAdapter);
    }

    public final NetworkAdapter adapter;

    /**
     * Both lists start empty so fetch can query them before any configuration exists; each
     * configurePlacements run replaces them wholesale.
     */
    public List<PlacementMetadata> unlistedPlacements;
    public List<PlacementMetadata> listedPlacements;
    /**
     * Set only by syncTestModeState. It stays null when the adapter has no test mode or is not yet
     * initialized.
     */
    public Pair<String, Boolean> testModeState;

    /**
     * Kept as one Runnable so the same instance is the one handed to the refresh listener
     * registration.
     */
    public final Runnable configureTask;

    public NetworkPlacementLoader(NetworkAdapter adapter) {
        this.unlistedPlacements = Collections.emptyList();
        this.listedPlacements = Collections.emptyList();
        this.configureTask = this::configurePlacements;

        this.adapter = adapter;

        // Placements and test mode are synced once here. The refresh listener below then reruns
        // only configurePlacements, so refreshes do not resync test mode.
        configurePlacements();
        syncTestModeState();

        MediationManager.getInstance().getMediateEndpointRequester().addRefreshListener(configureTask);
    }

    public final void configurePlacements() {
        // With no adapter configuration nothing runs, so the previous lists stay and no messages
        // are sent.
        final AdapterConfiguration configuration = adapter.getConfiguration();
        final Network network = adapter.getNetwork();
        // Applied only to listed entries as they are enriched below; unlisted entries keep true
        // from the short constructor.
        final boolean testingReady = TSNetworkConfig.PMN_TESTING_READY_NETWORKS.contains(network);

        if (configuration != null) {
            final List<PlacementMetadata> placements = new ArrayList<>();
            // Ids are collected rewarded first, then interstitial, then banner. An id present
            // under two ad types yields two entries.
            for (String id : configuration.getPlacementIds().rewardedIds) {
                placements.add(new PlacementMetadata(id, Constants.AdType.REWARDED));
            }
            for (String id : configuration.getPlacementIds().interstitialIds) {
                placements.add(new PlacementMetadata(id, Constants.AdType.INTERSTITIAL));
            }
            for (String id : configuration.getPlacementIds().bannerIds) {
                placements.add(new PlacementMetadata(id, Constants.AdType.BANNER));
            }

            final List<PlacementMetadata> unlistedPlacements = new ArrayList<>();
            final List<PlacementMetadata> listedPlacements = new ArrayList<>();

            for (PlacementMetadata placementMetadata : placements) {
                // Membership in programmaticIds decides the split: a listed id takes the auction
                // path in fetch, and an unlisted one goes straight to the adapter.
                if (configuration.getPlacementIds().programmaticIds.contains(placementMetadata.placementId)) {
                    listedPlacements.add(placementMetadata);
                } else {
                    unlistedPlacements.add(placementMetadata);
                }
            }

            // Keyed by network placement id. When several programmatic models share an id, the one
            // visited last overwrites the others.
            final Map<String, Placement> placementsById = new HashMap<>();
            final Map<String, AdUnit> adUnitsById = new HashMap<>();
            final Map<String, Map<String, Object>> extrasById = new HashMap<>();

            try {
                // get blocks the calling thread, including the constructor's, until the cached
                // configuration completes.
                final MediationConfig mediationConfig = MediationManager.getInstance()
                        .getMediateEndpointRequester().getConfigurationCacheFuture().get();

                final MediateResponseParser mediateResponseParser = mediationConfig.getMediateResponseParser();

                final List<Placement> mediationPlacements = new ArrayList<>(mediateResponseParser.getPlacements().values());

                for (Placement placement : mediationPlacements) {
                    for (AdUnit adUnit : placement.getAdUnits()) {
                        for (NetworkModel networkModel : adUnit.networkModels) {
                            if (networkModel.isProgrammatic()) {
                                placementsById.put(networkModel.getPlacementId(), placement);
                                adUnitsById.put(networkModel.getPlacementId(), adUnit);
                                extrasById.put(networkModel.getPlacementId(), networkModel.data);
                            }
                        }
                    }
                }

                // Each listed entry is rebuilt with what the maps hold for its id. An id that no
                // programmatic model mentions gets a null placement, ad unit and extras, which
                // makes its fetch fail at once. For example, id 42 found in ad unit U of placement
                // P becomes (42, type, P, U, model data).
                for (int i = 0; i < listedPlacements.size(); i++) {
                    final PlacementMetadata metadata = listedPlacements.get(i);
                    listedPlacements.set(
                            i,
                            new PlacementMetadata(
                                    metadata.placementId,
                                    metadata.adType,
                                    placementsById.get(metadata.placementId),
                                    adUnitsById.get(metadata.placementId),
                                    extrasById.get(metadata.placementId),
                                    testingReady
                            )
                    );

                }
            } catch (InterruptedException e) {
                // On either failure the listed entries keep their short-constructor values and are
                // still stored and posted below.
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            // Both fields are swapped in only after the lists are fully built.
            this.unlistedPlacements = unlistedPlacements;
            this.listedPlacements = listedPlacements;

            // The unlisted list goes out with the adapter's marketing name under message code 4,
            // and the listed list under code 5. Each is wrapped as an unmodifiable view.
            final Message unlistedMessage = MessageDispatcher.handler.obtainMessage(4);
            unlistedMessage.obj = new Pair<>(adapter.getMarketingName(), Collections.unmodifiableList(unlistedPlacements));
            MessageDispatcher.handler.sendMessage(unlistedMessage);

            final Message listedMessage = MessageDispatcher.handler.obtainMessage(5);
            listedMessage.obj = new Pair<>(adapter.getMarketingName(), Collections.unmodifiableList(listedPlacements));
            MessageDispatcher.handler.sendMessage(listedMessage);
        }
    }

    public final void syncTestModeState() {
        if (adapter.hasTestMode() && adapter.isInitialized()) {
            // getTestModeState is read twice: once for this field and once for the message sent
            // with code 8.
            testModeState = adapter.getTestModeState();

            final Message message = MessageDispatcher.handler.obtainMessage(8);
            message.obj = adapter.getTestModeState();

            MessageDispatcher.handler.sendMessage(message);
        }
    }


    /**
     * Unlisted metadata is fetched directly from the adapter. Anything else, including metadata
     * this loader never listed, takes the auction path. The returned future completes with a fetch
     * result, NO_FILL or an exception.
     */
    public SettableFuture<FetchResult> fetch(@NonNull PlacementMetadata metadata,
                                             @Nullable InternalBannerOptions internalBannerOptions) {
        // contains relies on PlacementMetadata.equals, so the argument must carry the same dummy
        // placement and default ad unit that unlisted entries hold.
        if (unlistedPlacements.contains(metadata)) {
            final FetchOptions.Builder builder = FetchOptions.builder(adapter.getCanonicalName(),
                    metadata.adType, new FetchOptionsListener());

            // The network placement id and optional banner options travel in the FetchOptions, and
            // the adapter's own future is returned unchanged.
            builder.networkPlacementId = metadata.placementId;
            builder.internalBannerOptions = internalBannerOptions;

            return adapter.fetch(new FetchOptions(builder));
        } else {
            final SettableFuture<FetchResult> fetchResultSettableFuture = SettableFuture.create();
            // A listed id with no programmatic model in the configuration has no placement or ad
            // unit to auction, so its fetch fails at once.
            if (metadata.placement == null || metadata.adUnit == null) {
                fetchResultSettableFuture.setException(new Exception("No programmatic model for " + metadata.placementId));
                return fetchResultSettableFuture;
            }

            final SettableFuture<MediationConfig> configurationCacheFuture = MediationManager.getInstance()
                    .getMediateEndpointRequester().getConfigurationCacheFuture();

            // Waits for the cached configuration through a listener on the shared executor instead
            // of blocking the caller.
            SettableFuture.Listener<MediationConfig> listener = new SettableFuture.Listener<MediationConfig>() {
                @Override
                public void onComplete(MediationConfig mediationConfig, Throwable throwable) {
                    if (throwable == null) {
                        // The waterfall and auction see only this single model built from the
                        // metadata.
                        final List<NetworkModel> networksList = Collections.singletonList(
                                new NetworkModel(adapter.getCanonicalName(), -1, metadata.adType,
                                        NetworkModel.DemandType.PROGRAMMATIC_MEDIATION,
                                        metadata.adUnit.id, metadata.placementId, Collections.emptyList(),
                                        metadata.extras, 0.0, AdExtras.fromJson(new JSONObject()), 0)
                        );

                        // The request's placement id comes from parsing the network placement id,
                        // and the request carries the banner options passed to fetch.
                        MediationRequest mediationRequest = new MediationRequest(metadata.adType,
                                Utils.parseId(metadata.placementId));

                        mediationRequest.setInternalBannerOptions(internalBannerOptions);

                        final Waterfall.Builder waterfallBuilder = new Waterfall.Builder(
                                metadata.placement,
                                mediationConfig.getAdapterPool(),
                                MediationManager.getInstance().getMediateEndpointRequester().impressionsStore
                        );

                        waterfallBuilder.programmaticNetworks = networksList;
                        waterfallBuilder.mediationRequest = mediationRequest;

                        final Waterfall waterfall = new Waterfall(waterfallBuilder);

                        // The ad unit timeout is scaled by 1000 for the auction; a timeoutSeconds
                        // of 10 gives 10000.
                        final int timeout = metadata.adUnit.timeoutSeconds() * 1000;

                        // A copy of the ad unit whose network model list holds only the single
                        // model. It is passed to the auction along with the waterfall.
                        final AdUnit adUnit = new AdUnit(
                                metadata.adUnit.name,
                                metadata.adUnit.id,
                                Collections.emptyList(),
                                networksList,
                                metadata.adUnit.options,
                                metadata.adUnit.config
                        );

                        final AuctionAgent auctionAgent = new AuctionAgent(
                                true,
                                timeout,
                                waterfall,
                                metadata.placement,
                                adUnit,
                                mediationConfig.getMediateResponseParser().getExchangeData(),
                                mediationConfig.getAdapterPool(),
                                new PauseSignal("test suite"),
                                executor,
                                MediationManager.getInstance().contextRef,
                                new Utils.ClockHelper()
                        );

                        // The audit result uses a second request keyed by the placement's own id.
                        // An auction error fails the future, a programmatic winner yields its
                        // fetch result, and any other winner is reported as NO_FILL.
                        auctionAgent.requestAuction(new WaterfallAuditResult(metadata.placement, new MediationRequest(
                                metadata.adType, metadata.placement.getId())))
                                .addListener((auctionResult, error) -> {
                                    if (error != null) {
                                        fetchResultSettableFuture.setException(error);
                                    } else if (auctionResult.getNetworkModel().isProgrammatic()) {
                                        fetchResultSettableFuture.set(auctionResult.getFetchResult());
                                    } else {
                                        fetchResultSettableFuture.set(FetchResult.NO_FILL);
                                    }
                                }, executor);
                    } else {
                        // A failed configuration future fails the fetch with the same throwable.
                        fetchResultSettableFuture.setException(throwable);
                    }
                }
            };

            configurationCacheFuture.addListener(new SettableFuture.ListenerRunnable(
                    configurationCacheFuture, listener), executor);

            return fetchResultSettableFuture;
        }
    }

    public AdDisplay show(@NonNull PlacementMetadata metadata) {
        // metadata.placement must be non-null; unlisted entries use the dummy placement's id here.
        final MediationRequest mediationRequest = new MediationRequest(metadata.adType,
                metadata.placement.getId());

        // Show always uses fresh default banner options, not the ones given to fetch.
        mediationRequest.setInternalBannerOptions(new InternalBannerOptions());

        return adapter.show(mediationRequest, metadata.adType, metadata.placementId);
    }
}
