/*
 * Requests interstitials through SdkHarness.request and inspects the WaterfallAuditResult it
 * returns. The waterfall test makes admob, facebook and vungle fail through static load error
 * codes, then lets facebook load and checks that it fills and that the result is kept. The second
 * test covers an unknown placement id and a placement that stops filling after one recorded
 * impression. The error codes are reset in finally so that later tests in the same JVM see
 * networks that load.
 */
package com.fyber.fairbid;

import com.facebook.ads.AudienceNetworkAds;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;
import com.fyber.fairbid.testing.SdkHarness;
import com.google.android.gms.ads.MobileAds;
import com.vungle.warren.Vungle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static com.fyber.fairbid.testing.SdkHarness.TIMEOUT_MS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Requesting an ad through the placement's waterfall, and the checks that end a request without
 * a fill. (The admob stand-in's instance is shared by several placements: no test here leaves an
 * admob ad loaded, so that the waterfall test can make admob fail.)
 */
@RunWith(RobolectricTestRunner.class)
public class RequestAdTest {

    /**
     * WATERFALL holds three networks (the first test asserts three network results), and CAPPED
     * fills until one impression has been recorded.
     */
    private static final int WATERFALL = 100;
    private static final int CAPPED = 300;

    private SdkHarness sdk;
    private MediationManager manager;

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.shared();
        manager = MediationManager.getInstance();
    }

    private WaterfallAuditResult request(int placementId) {
        return SdkHarness.request(AdType.INTERSTITIAL, placementId);
    }

    @Test
    public void waterfallFillsFromTheFirstNetworkThatLoads() {
        MobileAds.loadErrorCode = 3;
        AudienceNetworkAds.loadErrorCode = 1001;
        Vungle.loadErrorCode = 1;
        // The count is taken first because earlier tests on the shared SDK may already have sent
        // the same event; the wait below then looks for exactly two more.
        int noFillEvents = Collections.frequency(sdk.eventIds(WATERFALL), 1220);
        try {
            WaterfallAuditResult noFill = request(WATERFALL);
            assertFalse(noFill.isFilled());
            // One network result for each waterfall entry shows that all three networks were tried
            // before the request gave up.
            assertEquals(3, noFill.networkResults.size());
            // a TPN_FETCH_NOFILL event for the admob and facebook no fills; Vungle's error is not a no fill
            SdkHarness.await(() -> Collections.frequency(sdk.eventIds(WATERFALL), 1220) == noFillEvents + 2, TIMEOUT_MS);
            assertFalse(manager.isAvailable(AdType.INTERSTITIAL, WATERFALL, false));

            // Only facebook is allowed to load now, while admob and vungle still fail, so the fill
            // proves that the waterfall moves past failing networks.
            AudienceNetworkAds.loadErrorCode = -1;
            WaterfallAuditResult fill = request(WATERFALL);
            assertEquals("facebook", fill.fillResult.getNetworkModel().getName());
            assertTrue(manager.isAvailable(AdType.INTERSTITIAL, WATERFALL, false));
            assertSame(fill, request(WATERFALL)); // kept while the fill cooldown lasts
        } finally {
            MobileAds.loadErrorCode = -1;
            Vungle.loadErrorCode = -1;
        }
    }

    @Test
    public void unknownAndCappedPlacementsEndWithoutWaterfall() {
        WaterfallAuditResult unknown = request(999);
        // An unknown id resolves to the shared DUMMY_PLACEMENT object, not null, and gives no
        // fill.
        assertSame(Placement.DUMMY_PLACEMENT, unknown.placement);
        assertFalse(unknown.isFilled());

        assertTrue(request(CAPPED).isFilled());
        // Auto request is turned off so that the show does not start a new request of its own, and
        // the request below is the one that meets the cap.
        manager.disableAutoRequest(CAPPED);
        manager.showAd(AdType.INTERSTITIAL, CAPPED, null);
        ImpressionsStore store = manager.mediateEndpointRequester.impressionsStore;
        SdkHarness.await(() -> store.countImpressions("placement_id", CAPPED, 0) == 1, TIMEOUT_MS);

        WaterfallAuditResult capped = request(CAPPED);
        assertFalse(capped.isFilled());
        // No network results means the request ended before any network was tried.
        assertTrue(capped.networkResults.isEmpty());
    }
}
