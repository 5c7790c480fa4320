/*
 * Test helper that starts a local server and the SDK, then drives and observes the SDK through
 * MediationManager. A listener on the ad lifecycle stream stores the latest ShowEvent of each
 * placement in shows; showAndAwaitClose and showBanner wait on that map. Each wait goes through
 * await or result, which idle the main looper in a loop, because posted SDK callbacks run only
 * then. start (or shared) must run first, since the other helpers read
 * MediationManager.getInstance() state. shared keeps one harness per JVM in a static field and
 * waits for the configuration on every call.
 */
package com.fyber.fairbid.testing;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.fyber.FairBid;
import com.fyber.fairbid.AdEvents;
import com.fyber.fairbid.AdapterInitializer;
import com.fyber.fairbid.BannerController;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.MediateResponseParser;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;
import com.fyber.fairbid.standin.StandInServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server and the SDK against it, and waits for SDK work. Background work runs
 * on real threads; main-looper tasks run only while a wait idles the looper, so every wait here
 * does.
 */
public final class SdkHarness {

    public static final String APP_ID = "standin-app";
    /**
     * This bounds every wait in the harness: 15000 ms, i.e. 15 seconds.
     */
    public static final long TIMEOUT_MS = 15000;

    /**
     * It is set on the first shared() call and reused for the rest of the JVM; stop() does not
     * clear it.
     */
    private static SdkHarness shared;

    public final StandInServer server;
    public final Activity activity;
    /** The last ShowEvent of each placement. */
    public final Map<Integer, AdEvents.ShowEvent> shows = new ConcurrentHashMap<>();

    private SdkHarness(StandInServer server, Activity activity) {
        this.server = server;
        this.activity = activity;
    }

    /**
     * Starts the server, then FairBid.start(APP_ID, activity) with a resumed activity.
     */
    public static SdkHarness start() throws IOException {
        StandInServer server = new StandInServer().start();
        // setup() takes the activity to resumed before FairBid.start receives it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FairBid.start(APP_ID, activity);
        SdkHarness sdk = new SdkHarness(server, activity);
        // Runnable::run runs the listener on the thread that publishes the event, hence the
        // concurrent map. The listener is added after FairBid.start, so events published before
        // that are not recorded. put overwrites, so only the last event of a placement remains.
        MediationManager.getInstance().adLifecycleEventStream.eventStream.addListener(event -> {
            if (event instanceof AdEvents.ShowEvent) {
                sdk.shows.put(event.placementId, (AdEvents.ShowEvent) event);
            }
        }, Runnable::run);
        return sdk;
    }

    /**
     * The harness of this JVM, started on first use, with its configuration arrived.
     */
    public static SdkHarness shared() throws IOException {
        if (shared == null) {
            // Only the first call starts the server and the SDK; later calls reuse them.
            shared = start();
        }
        // This runs on every call; once the configuration future is done it returns at once.
        shared.awaitConfig();
        return shared;
    }

    /**
     * Requests the placement's ad through MediationManager and returns the waterfall's result.
     */
    public static WaterfallAuditResult request(AdType adType, int placementId) {
        // requestAd gives a future; result idles the looper until it is done and turns a failed
        // request into an AssertionError.
        return result(MediationManager.getInstance().requestAd(new MediationRequest(adType, placementId)), TIMEOUT_MS);
    }

    /**
     * Requests a full-screen ad that the network must fill, shows it, and returns its display once
     * closed.
     */
    public AdDisplay fetchAndShow(AdType adType, int placementId, String network) throws Exception {
        // The test fails if any network other than the named one filled the request.
        assertEquals(network, request(adType, placementId).fillResult.getNetworkModel().getName());
        AdDisplay display = showAndAwaitClose(adType, placementId);
        // The display counts only if its displayed future holds TRUE; FALSE or null fails the
        // assertion.
        assertEquals(Boolean.TRUE, display.adDisplayedListener.get());
        return display;
    }

    /**
     * Shows the placement's fetched ad and returns its display once closed.
     */
    public AdDisplay showAndAwaitClose(AdType adType, int placementId) {
        // This drops the placement's earlier event, so the wait below cannot be met by a previous
        // show.
        shows.remove(placementId);
        MediationManager.getInstance().showAd(adType, placementId, null);
        // A new ShowEvent must arrive, and its closeListener must be done, before the display is
        // returned.
        await(() -> shows.containsKey(placementId) && shows.get(placementId).adDisplay.closeListener.isDone(),
                TIMEOUT_MS);
        return shows.get(placementId).adDisplay;
    }

    /**
     * Requests a banner through BannerController and waits until the network's view is in the
     * activity.
     */
    public void showBanner(int placementId, String network) {
        BannerController.requestBanner(activity, new MediationRequest(AdType.BANNER, placementId));
        // The banner counts as shown once the network's real view has the activity's content frame
        // as its parent.
        View content = activity.findViewById(android.R.id.content);
        // The conditions short-circuit in order, so the display future is read only once the event
        // exists and its stream has a result.
        await(() -> shows.containsKey(placementId)
                && shows.get(placementId).adDisplay.displayEventStream.hasResult()
                && AdapterInitializer.getOrDefault(shows.get(placementId).adDisplay.displayEventStream.eventFuture, null)
                .getBannerWrapper().getRealBannerView().getParent() == content, TIMEOUT_MS);
        // The network check runs only after display, because the fill result comes from the
        // recorded event.
        assertEquals(network, shows.get(placementId).auditResult.fillResult.getNetworkModel().getName());
    }

    /**
     * A parser of the given mediate response, built on the SDK's own pool, store and executor.
     */
    public static MediateResponseParser parser(String json) throws JSONException {
        MediationManager manager = MediationManager.getInstance();
        // The parser shares the live manager's pool, impression store, executor, context and
        // clock, so it works on the same state as the SDK. new JSONObject throws JSONException on
        // malformed input.
        return new MediateResponseParser(new JSONObject(json), manager.adapterPool,
                manager.mediateEndpointRequester.impressionsStore, manager.executorService,
                manager.contextRef, manager.clockHelper);
    }

    /**
     * Waits until the mediate configuration has arrived and returns it.
     */
    public MediationConfig awaitConfig() {
        // This future completes when the mediate configuration arrives; result waits for it with
        // the looper idling.
        SettableFuture<MediationConfig> config =
                MediationManager.getInstance().getMediateEndpointRequester().getConfigurationCacheFuture();
        return result(config, TIMEOUT_MS);
    }

    public void stop() {
        // Only the server stops; the SDK and the shared field remain as they were.
        server.stop();
    }

    /**
     * The event_id of every analytics event about the placement that the server received, in order.
     */
    public List<Integer> eventIds(int placementId) {
        // Only requests to "/events" are scanned, in the order the server recorded them. For
        // example, a body {"event_id": 7, "request": {"placement_id": 12}} adds 7 to eventIds(12).
        // An event without a "request" object is skipped. optInt gives 0 for a missing key, so
        // eventIds(0) also matches requests that carry no placement_id.
        List<Integer> ids = new ArrayList<>();
        for (StandInServer.Request request : server.requests("/events")) {
            JSONObject event = request.json();
            JSONObject about = event.optJSONObject("request");
            if (about != null && about.optInt("placement_id") == placementId) {
                ids.add(event.optInt("event_id"));
            }
        }
        return ids;
    }

    /**
     * Idles the main looper until the condition holds; fails the test on timeout.
     */
    public static void await(BooleanSupplier condition, long timeoutMs) {
        // The condition is tested after every idle and before the deadline check, so one that
        // turns true just at the deadline still passes. fail throws, which ends the loop.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // This runs every task now queued on the main looper, including those posted from
            // background threads, so the condition can see their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Condition not met within " + timeoutMs + " ms");
            }
            try {
                // The short sleep lets background threads progress between polls instead of
                // spinning.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Idles the main looper until the future is done and returns its value; fails the test on
     * timeout or when the future failed.
     */
    public static <T> T result(Future<T> future, long timeoutMs) {
        // Because the wait ends only once isDone is true, get returns without blocking; an
        // ExecutionException becomes an AssertionError that keeps its cause.
        await(future::isDone, timeoutMs);
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new AssertionError("The future failed", e);
        }
    }
}
