/*
 * Starts a fresh SDK for each test with SdkHarness.start and stops it in tearDown, then checks the
 * start end to end. The configuration is requested from /mediate, the start event reaches /events,
 * every listed adapter reports that it started, the user session tracker appears, and mute reaches
 * the marketplace bridge. Last, an AdMob interstitial is filled and shown, which checks that the
 * started pieces work together.
 */
package com.fyber.fairbid;

import com.fyber.FairBid;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.testing.SdkHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The pieces join: start against the stand-in server (config, start event, every configured adapter
 * started, user sessions), mute, fill an AdMob interstitial, show it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndFillSmokeTest {

    private static final int ADMOB_INTERSTITIAL = 11;
    /**
     * Every network in this list must report that its adapter started, so a network added to the
     * configuration needs an entry here to be checked.
     */
    private static final String[] NETWORKS =
            {"marketplace", "admob", "facebook", "vungle", "adcolony", "inmobi", "mytarget", "ogury", "snap"};

    private SdkHarness sdk;

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.start();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    @Test
    public void startsFillsAndShowsAdMobInterstitial() throws Exception {
        // Mute is set before the configuration arrives, and the marketplace bridge must still end
        // up muted once it starts.
        FairBid.Settings.setMuted(true);
        sdk.awaitConfig();
        assertTrue(FairBid.hasStarted());
        assertFalse(sdk.server.requests("/mediate").isEmpty());
        SdkHarness.await(() -> sdk.server.requests("/events").stream()
                .anyMatch(r -> r.json().optInt("event_id") == EventType.SDK_START.id), SdkHarness.TIMEOUT_MS);
        MediationManager manager = MediationManager.getInstance();
        AdapterPool pool = manager.getAdapterPool();
        for (String network : NETWORKS) {
            // The network name is the assertion message, so a failure names the adapter that did
            // not start.
            assertEquals(network, Boolean.TRUE, SdkHarness.result(pool.getAdapter(network, true).getAdapterStarted(), SdkHarness.TIMEOUT_MS));
        }
        // The tracker is set asynchronously after start, so the test polls until it is not null.
        SdkHarness.await(() -> manager.userSessionTracker != null, SdkHarness.TIMEOUT_MS);

        FyberMarketplaceAdapter marketplace = (FyberMarketplaceAdapter) pool.getAdapter("marketplace", true);
        SdkHarness.await(() -> marketplace.bridge.muted, SdkHarness.TIMEOUT_MS);

        sdk.fetchAndShow(AdType.INTERSTITIAL, ADMOB_INTERSTITIAL, "admob");
    }
}
