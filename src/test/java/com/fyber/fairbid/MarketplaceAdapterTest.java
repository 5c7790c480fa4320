/*
 * Checks the marketplace adapter through the shared SdkHarness in three ways. The first test runs
 * the harness's full fetch-and-show flows for interstitial, rewarded and banner placements, then
 * checks that the global mute setting reaches the adapter's bridge. The second turns off the
 * bridge's static fill switch to force a load error. The third fetches directly through
 * performNetworkFetch and shows the same cached ad twice. The options helper builds FetchOptions
 * from the placement of the parsed configuration and an FmpAd that wraps the JSON response it is
 * given.
 */
package com.fyber.fairbid;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.testing.SdkHarness;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Marketplace ads that the exchange auction answers (placements 210-212 of the stand-in
 * configuration) load through the marketplace bridge and show through MediationManager; a failed
 * show reaches the ad's display.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceAdapterTest {

    private SdkHarness sdk;

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.shared();
    }

    /**
     * Looks the adapter up in MediationManager's pool by the network's canonical name; the cast
     * assumes the pool holds a FyberMarketplaceAdapter under that name.
     */
    private static FyberMarketplaceAdapter adapter() {
        return (FyberMarketplaceAdapter) MediationManager.getInstance().getAdapterPool()
                .getAdapter(Network.FYBERMARKETPLACE.getCanonicalName(), true);
    }

    /** Fetch options of a marketplace ad from the auction for the placement. */
    private FetchOptions options(AdType adType, int placementId, JSONObject response) {
        FetchOptions.Builder options = FetchOptions.builder("marketplace", adType, new FetchOptionsListener());
        // The placement comes from the response parser of the configuration the harness waits for,
        // so the ad is tied to a placement the SDK knows.
        options.placement = sdk.awaitConfig().getMediateResponseParser().getPlacementForId(placementId);
        // The response JSON becomes the marketplace ad, with an empty map as its second argument.
        options.marketplaceAd = new FmpAd(response, Collections.emptyMap(), 3.0);
        return new FetchOptions(options);
    }

    @Test
    public void marketplaceAdsFromTheAuctionAreFetchedAndShown() throws Exception {
        sdk.fetchAndShow(AdType.INTERSTITIAL, 210, "marketplace");
        // rewardListener.get() blocks until the reward outcome is known; TRUE means the rewarded
        // show granted its reward.
        assertEquals(Boolean.TRUE, sdk.fetchAndShow(AdType.REWARDED, 211, "marketplace").rewardListener.get());

        sdk.showBanner(212, "marketplace");

        FairBid.Settings.setMuted(true);
        MarketplaceBridge bridge = adapter().bridge;
        // The setting reaches the bridge asynchronously, so the test polls until the timeout
        // instead of asserting once.
        SdkHarness.await(() -> bridge.muted, SdkHarness.TIMEOUT_MS);
    }

    @Test
    public void bridgeLoadErrorFailsTheFetchWithItsRequestFailure() {
        // fill is a static switch shared by every test in the JVM, so the finally block restores
        // it even when waiting for the result throws.
        MarketplaceBridge.fill = false;
        FetchResult result;
        try {
            result = SdkHarness.result(adapter().fetch(options(AdType.REWARDED, 211, new JSONObject())), SdkHarness.TIMEOUT_MS);
        } finally {
            MarketplaceBridge.fill = true;
        }
        // A bridge load error with no more specific cause is reported as RequestFailure.UNKNOWN.
        assertEquals(RequestFailure.UNKNOWN, result.getFetchFailure().errorType);
    }

    @Test
    public void aFullScreenAdThatFailsToShowSendsAnErrorToItsDisplay() throws Exception {
        for (AdType adType : new AdType[]{AdType.INTERSTITIAL, AdType.REWARDED}) {
            FetchOptions options = options(adType, 210, new JSONObject("{\"ad\":{\"markup\":\"<div/>\"}}"));
            CachedAd ad = SdkHarness.result(adapter().performNetworkFetch(options), SdkHarness.TIMEOUT_MS).getCachedAd();
            // Waiting for the first display's close listener makes sure the first show has
            // finished before the second one starts.
            SdkHarness.result(ad.show(null).closeListener, SdkHarness.TIMEOUT_MS);
            // the stand-in's ad shows once; a second show fails
            AdDisplay second = ad.show(null);
            // The failed second show completes the display's event future with a result that is
            // not a success.
            assertFalse(SdkHarness.result(second.displayEventStream.eventFuture, SdkHarness.TIMEOUT_MS).isSuccess());
        }
    }
}
