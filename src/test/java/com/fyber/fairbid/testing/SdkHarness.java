package com.fyber.fairbid.testing;

import android.app.Activity;
import android.os.Looper;

import com.fyber.FairBid;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.standin.StandInServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server and the SDK against it, and waits for SDK work. Background work runs
 * on real threads; main-looper tasks run only while a wait idles the looper, so every wait here
 * does.
 */
public final class SdkHarness {

    public static final String APP_ID = "standin-app";
    public static final long TIMEOUT_MS = 15000;

    public final StandInServer server;
    public final Activity activity;

    private SdkHarness(StandInServer server, Activity activity) {
        this.server = server;
        this.activity = activity;
    }

    /**
     * Starts the server, then FairBid.start(APP_ID, activity) with a resumed activity.
     */
    public static SdkHarness start() throws IOException {
        StandInServer server = new StandInServer().start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FairBid.start(APP_ID, activity);
        return new SdkHarness(server, activity);
    }

    /**
     * Waits until the mediate configuration has arrived and returns it.
     */
    public MediationConfig awaitConfig() {
        SettableFuture<MediationConfig> config =
                MediationManager.getInstance().getMediateEndpointRequester().getConfigurationCacheFuture();
        return result(config, TIMEOUT_MS);
    }

    public void stop() {
        server.stop();
    }

    /**
     * The event_id of every analytics event about the placement that the server received, in order.
     */
    public List<Integer> eventIds(int placementId) {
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
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Condition not met within " + timeoutMs + " ms");
            }
            try {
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
        await(future::isDone, timeoutMs);
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new AssertionError("The future failed", e);
        }
    }
}
