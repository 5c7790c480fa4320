package com.fyber.fairbid;

import android.view.View;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;
import com.fyber.fairbid.testing.SdkHarness;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;

/**
 * Marketplace ads that the exchange auction answers (placements 210-212 of the stand-in
 * configuration) load through the marketplace bridge and show through MediationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceAdapterTest {

    private static SdkHarness sdk;
    private static final Map<Integer, AdEvents.ShowEvent> shows = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        if (sdk == null) {
            sdk = SdkHarness.start();
            sdk.awaitConfig();
            MediationManager.getInstance().adLifecycleEventStream.eventStream.addListener(event -> {
                if (event instanceof AdEvents.ShowEvent) {
                    shows.put(event.placementId, (AdEvents.ShowEvent) event);
                }
            }, Runnable::run);
        }
    }

    @AfterClass
    public static void tearDown() {
        sdk.stop();
    }

    private static WaterfallAuditResult fetch(AdType adType, int placementId) {
        return SdkHarness.result(MediationManager.getInstance().requestAd(new MediationRequest(adType, placementId)),
                SdkHarness.TIMEOUT_MS);
    }

    private static AdDisplay fetchAndShow(AdType adType, int placementId) throws Exception {
        assertEquals("marketplace", fetch(adType, placementId).fillResult.getNetworkModel().getName());
        MediationManager.getInstance().showAd(adType, placementId, null);
        SdkHarness.await(() -> shows.containsKey(placementId) && shows.get(placementId).adDisplay.closeListener.isDone(),
                SdkHarness.TIMEOUT_MS);
        AdDisplay display = shows.get(placementId).adDisplay;
        assertEquals(Boolean.TRUE, display.adDisplayedListener.get());
        return display;
    }

    @Test
    public void marketplaceAdsFromTheAuctionAreFetchedAndShown() throws Exception {
        fetchAndShow(AdType.INTERSTITIAL, 210);
        assertEquals(Boolean.TRUE, fetchAndShow(AdType.REWARDED, 211).rewardListener.get());

        BannerController.requestBanner(sdk.activity, new MediationRequest(AdType.BANNER, 212));
        View content = sdk.activity.findViewById(android.R.id.content);
        SdkHarness.await(() -> shows.containsKey(212) && shows.get(212).adDisplay.displayEventStream.hasResult()
                && AdapterInitializer.getOrDefault(shows.get(212).adDisplay.displayEventStream.eventFuture, null)
                .getBannerWrapper().getRealBannerView().getParent() == content, SdkHarness.TIMEOUT_MS);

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
