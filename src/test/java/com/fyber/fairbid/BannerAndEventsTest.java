/*
 * Drives banners, analytics events and event retries through the shared SdkHarness and
 * MediationManager. Banner checks read the host's view tree. Event checks count the event ids the
 * harness recorded per placement and read request bodies the harness server got on /events. The
 * retry check wires an EventResponseHandler to a BackoffRetryTask directly, outside the harness.
 */
package com.fyber.fairbid;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.MediateResponseParser;
import com.fyber.fairbid.testing.SdkHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import static com.fyber.fairbid.testing.SdkHarness.TIMEOUT_MS;
import static com.fyber.fairbid.testing.SdkHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Banners in the host activity and in a host's container, analytics events at the server (and
 * switched off by remote configuration), and the retry of an event the server refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerAndEventsTest {

    private SdkHarness sdk;
    private MediationManager manager;

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.shared();
        manager = MediationManager.getInstance();
    }

    /**
     * How many times the harness recorded eventId for the placement.
     */
    private int count(int placementId, int eventId) {
        return Collections.frequency(sdk.eventIds(placementId), eventId);
    }

    @Test
    public void bannerIsShownInHostActivityAndRefreshReplacesIt() {
        // setup() takes the activity through create, start and resume, so its content view exists
        // for the banner.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        BannerController.requestBanner(activity, new MediationRequest(AdType.BANNER, 202));
        // With no banner options on the request, the banner is expected as the single child of the
        // content view.
        await(() -> content.getChildCount() == 1, TIMEOUT_MS);
        View first = content.getChildAt(0);

        MediationRequest refresh = new MediationRequest(AdType.BANNER, 202);
        refresh.setRefresh();
        BannerController.requestBanner(activity, refresh);
        // A refresh swaps the view rather than adding one: there is still one child, but not the
        // first.
        await(() -> content.getChildCount() == 1 && content.getChildAt(0) != first, TIMEOUT_MS);
        // Each of the two ids must appear exactly once for placement 202 across both requests.
        await(() -> count(202, 1002) == 1 && count(202, 1400) == 1, TIMEOUT_MS);
    }

    @Test
    public void adMobBannerTakesTheWidthOfItsContainer() {
        InternalBannerOptions options = new InternalBannerOptions();
        options.container = new FrameLayout(sdk.activity);
        // Lays the container out 200 px wide, so the expected minimum width is 200.
        options.container.layout(0, 0, 200, 50);
        AdMobCachedBannerAd ad = new AdMobCachedBannerAd("admob-banner", sdk.activity, options,
                ExecutorProvider.getInstance(), AdDisplay.newBuilder().build());
        assertEquals(200, ad.getAdView().getMinimumWidth());
    }

    @Test
    public void eventsReachServerUnlessRemoteConfigSwitchesThemOff() throws Exception {
        manager.requestAd(new MediationRequest(AdType.INTERSTITIAL, 31));
        await(() -> count(31, 1000) == 1, TIMEOUT_MS);
        // Only the first body the server received on /events is read.
        assertEquals(2000, sdk.server.requests("/events").get(0).json().getInt("event_id"));

        MediateResponseParser parser =
                SdkHarness.parser("{\"sdk_configuration\":{\"events\":{\"enabled\":true,\"disabled_events\":[1000]}}}");
        // Kept so the finally block can restore the served events configuration for later tests.
        RemoteConfig served = sdk.awaitConfig().getMediateResponseParser().getSDKConfiguration().get("events", null);
        AnalyticsManager.getInstance().setFallbackProvider(parser.getSDKConfiguration().get("events", null));
        try {
            manager.requestAd(new MediationRequest(AdType.REWARDED, 32));
            // not fetched: its show failure is queued after the request event
            manager.showAd(AdType.INTERSTITIAL, 81, null);
            // Waiting for the show failure of 81 gives the request event of 32 time to arrive, so
            // a count of 0 means the disabled list held it back.
            await(() -> count(81, 1305) == 1, TIMEOUT_MS);
            assertEquals(0, count(32, 1000));
        } finally {
            AnalyticsManager.getInstance().setFallbackProvider(served);
        }
    }

    @Test
    public void refusedEventIsSentAgainAfterBackoff() {
        // One thread; sends counts every run of the task, and next records that the completion
        // callback ran.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        AtomicInteger sends = new AtomicInteger();
        AtomicBoolean next = new AtomicBoolean();
        EventResponseHandler response = new EventResponseHandler(1000);
        BackoffRetryTask retry = new BackoffRetryTask(sends::incrementAndGet, executor, () -> {
            next.set(true);
            return Unit.INSTANCE;
        });
        // retry becomes the handler's callback, so the onError and onSuccess calls below reach it.
        response.addCallback(retry);
        retry.start();
        await(() -> sends.get() == 1, TIMEOUT_MS);

        response.onError(500, null, null, "refused");
        // assertEquals with a delta compares as doubles: the first refusal waits about 10 s, give
        // or take one second.
        assertEquals(10, retry.getScheduledFuture().getDelay(TimeUnit.SECONDS), 1);
        response.onError(500, null, null, "refused");
        // A second refusal doubles the wait to about 20 s.
        assertEquals(20, retry.getScheduledFuture().getDelay(TimeUnit.SECONDS), 1);
        assertFalse(next.get());
        // Success runs the completion callback, which sets next.
        response.onSuccess(200, null, null);
        assertTrue(next.get());
        executor.shutdownNow();
    }
}
