/*
 * Drives the adapters' failure paths through static switches on the network SDK classes. Each test
 * sets a loadErrorCode or a fill flag, fetches through the pool's adapter for a network name, and
 * compares the RequestFailure that comes back. resetSwitches runs after every test and puts each
 * switch back, so the other tests see networks that load. The class also covers empty instance
 * ids, init without credentials on fresh adapter instances, and a Snap sequence of failed and
 * successful loads.
 */
package com.fyber.fairbid;

import com.adcolony.sdk.AdColony;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.testing.SdkHarness;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.inmobi.sdk.InMobiSdk;
import com.my.target.common.MyTargetUtils;
import com.ogury.sdk.Ogury;
import com.snap.adkit.dagger.AdKitApplication;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/**
 * The adapters' error paths: load errors mapped to a RequestFailure, an empty instance id,
 * missing credentials in onInit and the Snap load lock (one SDK start).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkAdapterErrorsTest {

    @Before
    public void setUp() throws Exception {
        // Only makes sure the harness has started the SDK and its adapter pool; the returned
        // harness is not needed here.
        SdkHarness.shared();
    }

    @After
    public void resetSwitches() {
        // A code of -1 and fill set to true let the loads succeed; RequestAdTest shows a network
        // filling once its code is back at -1.
        MobileAds.loadErrorCode = -1;
        AudienceNetworkAds.loadErrorCode = -1;
        Vungle.loadErrorCode = -1;
        AdColony.fill = true;
        InMobiSdk.fill = true;
        MyTargetUtils.fill = true;
        Ogury.fill = true;
        AdKitApplication.fill = true;
    }

    /** Fetches through the started adapter of the pool; null on success, else the failure. */
    private static RequestFailure fetch(String network, AdType adType, String instanceId) {
        // No listener is passed; the result is read from the future that fetch returns.
        FetchOptions.Builder builder = FetchOptions.builder(network, adType, null);
        builder.networkPlacementId = instanceId;
        NetworkAdapter adapter = MediationManager.getInstance().getAdapterPool().getAdapter(network, true);
        FetchResult result = SdkHarness.result(adapter.fetch(new FetchOptions(builder)), SdkHarness.TIMEOUT_MS);
        // For example, a no-fill load returns RequestFailure.NO_FILL and a successful fetch
        // returns null.
        return result.isSuccess() ? null : result.getFetchFailure().errorType;
    }

    @Test
    public void loadErrorsAreMappedToTheirRequestFailure() {
        // Each network fails in its own way: the first three through an SDK error code, the rest
        // through a no-fill flag.
        MobileAds.loadErrorCode = AdRequest.ERROR_CODE_NETWORK_ERROR;
        AudienceNetworkAds.loadErrorCode = AdError.NETWORK_ERROR_CODE;
        Vungle.loadErrorCode = VungleException.NETWORK_ERROR;
        AdColony.fill = false;
        InMobiSdk.fill = false;
        MyTargetUtils.fill = false;
        Ogury.fill = false;
        assertEquals(RequestFailure.NETWORK_ERROR, fetch("admob", AdType.INTERSTITIAL, "admob-error"));
        assertEquals(RequestFailure.NETWORK_ERROR, fetch("facebook", AdType.REWARDED, "facebook-error"));
        assertEquals(RequestFailure.NETWORK_ERROR, fetch("vungle", AdType.BANNER, "vungle-error"));
        assertEquals(RequestFailure.NO_FILL, fetch("adcolony", AdType.BANNER, "adcolony-error"));
        // InMobi keys its banners by the id as a long (see the next test), so its instance ids are
        // numeric.
        assertEquals(RequestFailure.NO_FILL, fetch("inmobi", AdType.REWARDED, "10999"));
        assertEquals(RequestFailure.NO_FILL, fetch("mytarget", AdType.BANNER, "10999"));
        assertEquals(RequestFailure.NO_FILL, fetch("ogury", AdType.INTERSTITIAL, "ogury-error"));
    }

    @Test
    public void inMobiBannerLoadFailureFailsTheFetchAndSendsNoDisplayEvent() {
        InMobiSdk.fill = false;
        assertEquals(RequestFailure.NO_FILL, fetch("inmobi", AdType.BANNER, "10998"));
        InMobiNetworkAdapter adapter = (InMobiNetworkAdapter) MediationManager.getInstance().getAdapterPool()
                .getAdapter("inmobi", true);
        // After a failed load the banner entry for 10998 is still in the adapter's map, but its
        // display event stream has no result, so a load failure never reaches the display as a
        // display event.
        assertFalse(adapter.getBannerAds().get(10998L).getAdDisplay().displayEventStream.hasResult());
    }

    @Test
    public void emptyInstanceIdIsAConfigurationError() {
        // An empty instance id fails the fetch with a configuration error before the network's
        // load is reached, whatever the ad type.
        assertEquals(RequestFailure.CONFIGURATION_ERROR, fetch("admob", AdType.REWARDED, ""));
        assertEquals(RequestFailure.CONFIGURATION_ERROR, fetch("facebook", AdType.BANNER, ""));
        assertEquals(RequestFailure.CONFIGURATION_ERROR, fetch("vungle", AdType.INTERSTITIAL, ""));
        assertEquals(RequestFailure.CONFIGURATION_ERROR, fetch("adcolony", AdType.BANNER, ""));
    }

    @Test
    public void initWithoutCredentialsThrowsAndLeavesTheAdapterUninitialized() {
        AdapterPool pool = MediationManager.getInstance().getAdapterPool();
        // Fresh instances are used, so the started adapters in the pool stay initialized for the
        // other tests.
        NetworkAdapter[] adapters = {new InMobiNetworkAdapter(), new OguryAdapter(), new SnapNetworkAdapter()};
        for (NetworkAdapter adapter : adapters) {
            // The configuration has an empty JSON object and no placement ids, so the adapter has
            // no credentials to start with.
            AdapterConfiguration empty = new AdapterConfiguration(adapter.getCanonicalName(), new JSONObject(), new NetworkPlacementIds());
            assertThrows(FetchException.class, () -> adapter.init(pool.contextRef, empty, pool.executorService,
                    ExecutorProvider.getInstance(), pool.locationProvider));
            // A failed init must not leave the adapter marked initialized.
            assertFalse(adapter.isInitialized());
        }
    }

    @Test
    public void snapReleasesItsLoadLockAfterAFailedLoad() {
        // Three fetches share one instance id: a null ad type fails with INTERNAL, a no fill fails
        // with NO_FILL, and the last fetch succeeds. The last one can only load if each failed
        // fetch released the Snap load lock.
        assertEquals(RequestFailure.INTERNAL, fetch("snap", null, "snap-lock"));
        AdKitApplication.fill = false;
        assertEquals(RequestFailure.NO_FILL, fetch("snap", AdType.INTERSTITIAL, "snap-lock"));
        AdKitApplication.fill = true;
        assertNull(fetch("snap", AdType.INTERSTITIAL, "snap-lock"));
    }
}
