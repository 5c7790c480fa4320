package com.fyber.fairbid;

import com.fyber.FairBid;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;
import com.fyber.fairbid.testing.SdkHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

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
        FairBid.Settings.setMuted(true);
        sdk.awaitConfig();
        assertTrue(FairBid.hasStarted());
        assertFalse(sdk.server.requests("/mediate").isEmpty());
        SdkHarness.await(() -> sdk.server.requests("/events").stream()
                .anyMatch(r -> r.json().optInt("event_id") == EventType.SDK_START.id), SdkHarness.TIMEOUT_MS);
        MediationManager manager = MediationManager.getInstance();
        AdapterPool pool = manager.getAdapterPool();
        for (String network : NETWORKS) {
            assertEquals(network, Boolean.TRUE, SdkHarness.result(pool.getAdapter(network, true).getAdapterStarted(), SdkHarness.TIMEOUT_MS));
        }
        SdkHarness.await(() -> manager.userSessionTracker != null, SdkHarness.TIMEOUT_MS);

        FyberMarketplaceAdapter marketplace = (FyberMarketplaceAdapter) pool.getAdapter("marketplace", true);
        SdkHarness.await(() -> marketplace.bridge.muted, SdkHarness.TIMEOUT_MS);

        WaterfallAuditResult result = SdkHarness.result(
                manager.requestAd(new MediationRequest(AdType.INTERSTITIAL, ADMOB_INTERSTITIAL)), SdkHarness.TIMEOUT_MS);
        assertTrue(result.isFilled());
        assertEquals("admob", result.fillResult.getNetworkModel().getName());

        AtomicReference<AdDisplay> display = new AtomicReference<>();
        manager.adLifecycleEventStream.eventStream.addListener(event -> {
            if (event instanceof AdEvents.ShowEvent) {
                display.set(((AdEvents.ShowEvent) event).adDisplay);
            }
        }, Runnable::run);
        manager.showAd(AdType.INTERSTITIAL, ADMOB_INTERSTITIAL, null);

        SdkHarness.await(() -> display.get() != null && display.get().closeListener.isDone(), SdkHarness.TIMEOUT_MS);
        assertEquals(Boolean.TRUE, display.get().adDisplayedListener.get());
    }
}
