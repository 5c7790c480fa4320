/*
 * Checks what showing an ad produces by collecting every event from MediationManager's lifecycle
 * event stream into a list that count filters by event class and placement id. It covers a
 * rewarded show with its click, close, reward, tracking requests, event ids, impression record,
 * invalidated sibling fill and new requests. It also covers a show of a placement that was never
 * fetched, a display that times out because nothing reports to it, and impression data with a loss
 * notification. Every test shares one SDK start, so waits look for additions rather than exact
 * totals.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.LossNotificationReason;
import com.fyber.fairbid.ads.PlacementType;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.sdk.placements.MediateResponseParser;
import com.fyber.fairbid.standin.StandInServer;
import com.fyber.fairbid.testing.SdkHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.fyber.fairbid.testing.SdkHarness.TIMEOUT_MS;
import static com.fyber.fairbid.testing.SdkHarness.await;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Showing a fetched ad (its display, tracking URLs, events, impression record and the next
 * request), showing one that was not fetched, the display timeout, and impression data.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowAdTest {

    private SdkHarness sdk;
    private MediationManager manager;
    /**
     * A CopyOnWriteArrayList, because SDK threads add events while the test thread streams over
     * the list.
     */
    private final List<AdEvents.AdEvent> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.shared();
        manager = MediationManager.getInstance();
        // Runnable::run as the executor calls the listener on the thread that emits the event, so
        // nothing is queued behind it.
        manager.adLifecycleEventStream.eventStream.addListener(events::add, Runnable::run);
    }

    private void fetch(AdType adType, int placementId) {
        assertTrue(SdkHarness.request(adType, placementId).isFilled());
    }

    private long count(Class<?> eventClass, int placementId) {
        // For example, count(AdEvents.ShowEvent.class, 201) counts only show events whose
        // placementId is 201.
        return events.stream().filter(e -> eventClass.isInstance(e) && e.placementId == placementId).count();
    }

    @Test
    public void showsFetchedRewardedAdAndTracksIt() {
        // Fetching placement 12 first gives a second rewarded fill, which the show of 201 must
        // invalidate later in this test.
        fetch(AdType.REWARDED, 12);
        fetch(AdType.REWARDED, 201);
        manager.showAd(AdType.REWARDED, 201, null);
        await(() -> count(AdEvents.ShowEvent.class, 201) == 1, TIMEOUT_MS);
        // The harness records each show by placement id, which gives the test the display that the
        // adapter drives.
        AdDisplay display = sdk.shows.get(201).adDisplay;
        // A click is sent by hand so that the fill's click tracking URL gets requested.
        display.clickEventStream.sendEvent(true);
        await(display.closeListener::isDone, TIMEOUT_MS);
        assertEquals(Boolean.TRUE, SdkHarness.result(display.adDisplayedListener, TIMEOUT_MS));
        assertEquals(Boolean.TRUE, SdkHarness.result(display.rewardListener, TIMEOUT_MS));

        // the auction fill's tracking URLs and the show events
        await(() -> !sdk.server.requests("/tracking/impression").isEmpty() && !sdk.server.requests("/tracking/click").isEmpty()
                && !sdk.server.requests("/tracking/completion").isEmpty(), TIMEOUT_MS);
        // The completion tracking URL is requested with POST.
        assertEquals("POST", sdk.server.requests("/tracking/completion").get(0).method);
        // containsAll accepts any order and any extra ids, so other events for placement 201 do
        // not break the check.
        await(() -> sdk.eventIds(201).containsAll(asList(1300, 1301, 1302, 1310, 1311, 1312)), TIMEOUT_MS);

        // the impression is recorded and counted; the other rewarded fill of the same instance is
        // invalidated, and both placements are requested again
        ImpressionsStore store = manager.mediateEndpointRequester.impressionsStore;
        await(() -> store.countImpressions("placement_id", 201, 0) == 1, TIMEOUT_MS);
        assertEquals(1, manager.getSessionImpressions(AdType.REWARDED));
        await(() -> count(AdLifecycleEventStream.FillInvalidatedEvent.class, 12) == 1, TIMEOUT_MS);
        // At least two starts per placement: the first request, plus the one made again after the
        // show.
        await(() -> count(AdLifecycleEventStream.RequestStartedEvent.class, 201) >= 2
                && count(AdLifecycleEventStream.RequestStartedEvent.class, 12) >= 2, TIMEOUT_MS);
        // The request behind the new fetch must reach the server's /events endpoint marked with
        // auto_request true.
        await(() -> sdk.server.requests("/events").stream().map(StandInServer.Request::json).anyMatch(e ->
                e.optInt("event_id") == 1001 && e.optJSONObject("request").optBoolean("auto_request")), TIMEOUT_MS);
    }

    @Test
    public void showingUnfetchedPlacementReportsNotReady() {
        // Placement 21 is never fetched in this class, so the show has nothing to display.
        manager.showAd(AdType.INTERSTITIAL, 21, null);
        await(() -> count(AdLifecycleEventStream.DisplayEvent.class, 21) == 1, TIMEOUT_MS);
        DisplayResult.Error error = events.stream().filter(e -> e instanceof AdLifecycleEventStream.DisplayEvent)
                .map(e -> ((AdLifecycleEventStream.DisplayEvent) e).displayResult.getError()).findFirst().get();
        assertEquals(DisplayResult.ErrorType.NOT_READY, error.getErrorType());
        assertEquals("Ad not fetched", error.getMessage());
        await(() -> sdk.eventIds(21).contains(1305), TIMEOUT_MS);
    }

    @Test
    public void displayTimeoutFailsAShowThatNeverReports() throws Exception {
        // Only the rewarded timeout of 1 applies here, because REWARDED is scheduled below, and
        // getDisplayTimeout reports that value, not the interstitial's 60.
        MediateResponseParser parser = SdkHarness.parser(
                "{\"sdk_configuration\":{\"interstitial\":{\"display_timeout\":60},\"rewarded\":{\"display_timeout\":1}}}");
        // No adapter is behind this display, so only the scheduled timeout can complete its event
        // future.
        AdDisplay display = AdDisplay.newBuilder().build();
        manager.scheduleDisplayTimeout(parser, display, AdType.REWARDED);
        DisplayResult result = SdkHarness.result(display.displayEventStream.eventFuture, TIMEOUT_MS);
        assertEquals(DisplayResult.ErrorType.TIMEOUT, result.getError().getErrorType());
        assertEquals(1, result.getDisplayTimeout());
        // A timed-out display also completes adDisplayedListener with false.
        assertFalse(display.adDisplayedListener.get());
    }

    @Test
    public void impressionDataOfFillAndLossNotification() {
        fetch(AdType.INTERSTITIAL, 200);
        ImpressionData data = manager.getImpressionData(AdType.INTERSTITIAL, 200);
        // The net payout of 1.0 and the instance id come from the fill that the configuration's
        // placement 200 gets.
        assertEquals(1.0, data.getNetPayout(), 0);
        assertEquals(PlacementType.INTERSTITIAL, data.getPlacementType());
        assertEquals("admob-interstitial", data.getNetworkInstanceId());
        manager.notifyLoss(AdType.INTERSTITIAL, 200, LossNotificationReason.LOST_TO_HIGHER_BID);
        // The loss notification shows up as an event for placement 200 on the server.
        await(() -> sdk.eventIds(200).contains(1306), TIMEOUT_MS);
    }
}
