/*
 * Runs one fetch-and-show, or one banner show, for each network through the shared harness. Each
 * test uses a placement id whose waterfall holds only that network, and passes the network name
 * the harness expects to fill it. The rewarded cases also require the reward listener to complete
 * with TRUE, so a show that never grants its reward fails the test. All tests share one SDK start,
 * so no test restarts or reconfigures the SDK.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.testing.SdkHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Each network fetches and shows one of its formats through MediationManager, on the placements
 * of the stand-in configuration whose waterfall holds only that network (one SDK start).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkAdaptersShowTest {

    private SdkHarness sdk;

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.shared();
    }

    @Test
    public void adMobRewarded() throws Exception {
        // TRUE from the reward listener means the AdMob rewarded show completed and granted the
        // reward.
        assertEquals(Boolean.TRUE, sdk.fetchAndShow(AdType.REWARDED, 12, "admob").rewardListener.get());
    }

    @Test
    public void facebookBanner() {
        // Banners go through showBanner instead of fetchAndShow, and no reward is checked.
        sdk.showBanner(23, "facebook");
    }

    @Test
    public void vungleInterstitial() throws Exception {
        sdk.fetchAndShow(AdType.INTERSTITIAL, 31, "vungle");
    }

    @Test
    public void adColonyProgrammaticBannerFromTheAuction() {
        // Placement 221 is filled by AdColony as a programmatic banner rather than through a plain
        // waterfall entry.
        sdk.showBanner(221, "adcolony");
    }

    @Test
    public void inMobiBanner() {
        sdk.showBanner(53, "inmobi");
    }

    @Test
    public void myTargetRewarded() throws Exception {
        assertEquals(Boolean.TRUE, sdk.fetchAndShow(AdType.REWARDED, 62, "mytarget").rewardListener.get());
    }

    @Test
    public void oguryOptInVideo() throws Exception {
        // The Ogury rewarded format must also grant its reward through the same listener.
        assertEquals(Boolean.TRUE, sdk.fetchAndShow(AdType.REWARDED, 72, "ogury").rewardListener.get());
    }

    @Test
    public void snapInterstitial() throws Exception {
        sdk.fetchAndShow(AdType.INTERSTITIAL, 81, "snap");
    }
}
