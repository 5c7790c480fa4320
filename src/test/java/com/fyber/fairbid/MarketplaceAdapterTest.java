package com.fyber.fairbid;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.testing.SdkHarness;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

/**
 * Marketplace ads that the exchange auction answers (placements 210-212 of the stand-in
 * configuration) load through the marketplace bridge and show through MediationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceAdapterTest {

    private SdkHarness sdk;

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.shared();
    }

    @Test
    public void marketplaceAdsFromTheAuctionAreFetchedAndShown() throws Exception {
        sdk.fetchAndShow(AdType.INTERSTITIAL, 210, "marketplace");
        assertEquals(Boolean.TRUE, sdk.fetchAndShow(AdType.REWARDED, 211, "marketplace").rewardListener.get());

        sdk.showBanner(212, "marketplace");

        FairBid.Settings.setMuted(true);
        MarketplaceBridge bridge = ((FyberMarketplaceAdapter) MediationManager.getInstance().getAdapterPool()
                .getAdapter(Network.FYBERMARKETPLACE.getCanonicalName(), true)).bridge;
        SdkHarness.await(() -> bridge.muted, SdkHarness.TIMEOUT_MS);
    }

    @Test
    public void bridgeLoadErrorFailsTheFetchWithItsRequestFailure() {
        FyberMarketplaceAdapter adapter = (FyberMarketplaceAdapter) MediationManager.getInstance().getAdapterPool()
                .getAdapter(Network.FYBERMARKETPLACE.getCanonicalName(), true);
        FetchOptions.Builder options = FetchOptions.builder("marketplace", AdType.REWARDED, new FetchOptionsListener());
        options.placement = sdk.awaitConfig().getMediateResponseParser().getPlacementForId(211);
        options.marketplaceAd = new FmpAd(new JSONObject(), Collections.emptyMap(), 3.0);
        MarketplaceBridge.fill = false;
        FetchResult result;
        try {
            result = SdkHarness.result(adapter.fetch(new FetchOptions(options)), SdkHarness.TIMEOUT_MS);
        } finally {
            MarketplaceBridge.fill = true;
        }
        assertEquals(RequestFailure.UNKNOWN, result.getFetchFailure().errorType);
    }
}
