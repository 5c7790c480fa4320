package com.fyber.fairbid;

import android.view.View;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;
import com.fyber.fairbid.testing.SdkHarness;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;

/**
 * Each network fetches and shows one of its formats through MediationManager, on the placements
 * of the stand-in configuration whose waterfall holds only that network (one SDK start).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkAdaptersShowTest {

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

    /** Requests and shows a full-screen ad; returns its display once closed. */
    private static AdDisplay fetchAndShow(AdType adType, int placementId, String network) throws Exception {
        MediationManager manager = MediationManager.getInstance();
        WaterfallAuditResult result = SdkHarness.result(
                manager.requestAd(new MediationRequest(adType, placementId)), SdkHarness.TIMEOUT_MS);
        assertEquals(network, result.fillResult.getNetworkModel().getName());
        manager.showAd(adType, placementId, null);
        SdkHarness.await(() -> shows.containsKey(placementId) && shows.get(placementId).adDisplay.closeListener.isDone(),
                SdkHarness.TIMEOUT_MS);
        AdDisplay display = shows.get(placementId).adDisplay;
        assertEquals(Boolean.TRUE, display.adDisplayedListener.get());
        return display;
    }

    /** Requests a banner through BannerController and waits until its view is in the activity. */
    private static void showBanner(int placementId, String network) {
        BannerController.requestBanner(sdk.activity, new MediationRequest(AdType.BANNER, placementId));
        View content = sdk.activity.findViewById(android.R.id.content);
        SdkHarness.await(() -> shows.containsKey(placementId) && shows.get(placementId).adDisplay.displayEventStream.hasResult()
                && bannerView(placementId).getParent() == content, SdkHarness.TIMEOUT_MS);
        assertEquals(network, shows.get(placementId).auditResult.fillResult.getNetworkModel().getName());
    }

    private static View bannerView(int placementId) {
        return AdapterInitializer.getOrDefault(shows.get(placementId).adDisplay.displayEventStream.eventFuture, null)
                .getBannerWrapper().getRealBannerView();
    }

    @Test
    public void adMobRewarded() throws Exception {
        assertEquals(Boolean.TRUE, fetchAndShow(AdType.REWARDED, 12, "admob").rewardListener.get());
    }

    @Test
    public void facebookBanner() {
        showBanner(23, "facebook");
    }

    @Test
    public void vungleInterstitial() throws Exception {
        fetchAndShow(AdType.INTERSTITIAL, 31, "vungle");
    }

    @Test
    public void adColonyProgrammaticBannerFromTheAuction() {
        showBanner(221, "adcolony");
    }

    @Test
    public void inMobiBanner() {
        showBanner(53, "inmobi");
    }

    @Test
    public void myTargetRewarded() throws Exception {
        assertEquals(Boolean.TRUE, fetchAndShow(AdType.REWARDED, 62, "mytarget").rewardListener.get());
    }

    @Test
    public void oguryOptInVideo() throws Exception {
        assertEquals(Boolean.TRUE, fetchAndShow(AdType.REWARDED, 72, "ogury").rewardListener.get());
    }

    @Test
    public void snapInterstitial() throws Exception {
        fetchAndShow(AdType.INTERSTITIAL, 81, "snap");
    }
}
