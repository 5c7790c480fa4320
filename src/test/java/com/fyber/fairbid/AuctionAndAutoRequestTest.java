/*
 * Runs against the shared SdkHarness and the MediationManager singleton, so state such as ready
 * adapters and placement availability carries across tests. One test checks that the auction
 * answer picks the filling network and that each placement reached /auction. One removes the
 * marketplace adapter so the waterfall must fill. One counts RequestStartedEvents to show a closed
 * placement being requested again until auto-request is disabled.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.testing.SdkHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static com.fyber.fairbid.testing.SdkHarness.TIMEOUT_MS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The exchange auction that follows the waterfall, and the placement requested again by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AuctionAndAutoRequestTest {

    private static final int ADMOB_INTERSTITIAL = 11;
    private static final int FACEBOOK_INTERSTITIAL = 21;

    private SdkHarness sdk;
    private MediationManager manager;

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.shared();
        manager = MediationManager.getInstance();
    }

    /**
     * Requests an interstitial through the harness and returns the name of the network model in
     * its fill result.
     */
    private String fillNetwork(int placementId) {
        return SdkHarness.request(AdType.INTERSTITIAL, placementId)
                .fillResult.getNetworkModel().getName();
    }

    @Test
    public void auctionAnswerDecidesTheFill() throws Exception {
        assertEquals("admob", fillNetwork(200));
        assertEquals("inmobi", fillNetwork(220));
        assertEquals("admob", fillNetwork(230));
        // Reads placement_id from unit_params of every recorded /auction body; containsAll ignores
        // order and extra auctions.
        List<Integer> auctioned = sdk.server.requests("/auction").stream()
                .map(r -> r.json().optJSONObject("unit_params").optInt("placement_id")).collect(Collectors.toList());
        assertTrue(auctioned.toString(), auctioned.containsAll(List.of(200, 220, 230)));
    }

    @Test
    public void withoutTheMarketplaceAdapterTheAuctionFailsAndTheWaterfallFills() {
        // This is the live map of the manager's pool, so removal affects every later request; the
        // finally block puts the adapter back for the other tests.
        Map<String, NetworkAdapter> ready = manager.adapterPool.readyAdapters;
        NetworkAdapter marketplace = ready.remove(Network.FYBERMARKETPLACE.getCanonicalName());
        try {
            assertEquals("admob", SdkHarness.request(AdType.REWARDED, 201).fillResult.getNetworkModel().getName());
        } finally {
            ready.put(Network.FYBERMARKETPLACE.getCanonicalName(), marketplace);
        }
    }

    @Test
    public void shownPlacementIsRequestedAgainUntilDisabled() {
        List<Integer> requested = new CopyOnWriteArrayList<>();
        // Runnable::run delivers on the emitting thread; the copy-on-write list lets those threads
        // add while await reads it.
        manager.adLifecycleEventStream.eventStream.addListener(event -> {
            if (event instanceof AdLifecycleEventStream.RequestStartedEvent) {
                requested.add(event.placementId);
            }
        }, Runnable::run);
        fillNetwork(ADMOB_INTERSTITIAL);
        fillNetwork(FACEBOOK_INTERSTITIAL);
        sdk.showAndAwaitClose(AdType.INTERSTITIAL, ADMOB_INTERSTITIAL);
        // Two requests are expected: the initial fill and the one made after the close, and the
        // placement must be available again.
        SdkHarness.await(() -> Collections.frequency(requested, ADMOB_INTERSTITIAL) == 2
                && manager.isAvailable(AdType.INTERSTITIAL, ADMOB_INTERSTITIAL, false), TIMEOUT_MS);

        manager.disableAutoRequest(ADMOB_INTERSTITIAL);
        sdk.showAndAwaitClose(AdType.INTERSTITIAL, ADMOB_INTERSTITIAL);
        // the facebook placement's own request again comes after any that the admob close made
        sdk.showAndAwaitClose(AdType.INTERSTITIAL, FACEBOOK_INTERSTITIAL);
        // Once the other placement has its second request, any request the earlier close caused
        // has already been counted, so a count still at 2 shows no new one was made.
        SdkHarness.await(() -> Collections.frequency(requested, FACEBOOK_INTERSTITIAL) == 2, TIMEOUT_MS);
        assertEquals(2, Collections.frequency(requested, ADMOB_INTERSTITIAL));
    }
}
