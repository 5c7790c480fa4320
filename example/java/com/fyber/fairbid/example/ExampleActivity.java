/*
 * Drives the FairBid SDK through one run. onCreate starts it, subscribes onAdEvent to the
 * manager's lifecycle stream and has fetchAndShow request the interstitial. Every step ends in
 * next, which goes from interstitial to rewarded to banner, then opens the test suite and sets
 * done, the flag ExampleRunner waits for. All listeners run through the ui executor, so the shown
 * set and the chain of steps are only touched on the main thread.
 */
package com.fyber.fairbid.example;

import android.app.Activity;
import android.os.Bundle;

import com.fyber.FairBid;
import com.fyber.fairbid.AdEvents;
import com.fyber.fairbid.AdLifecycleEventStream;
import com.fyber.fairbid.BannerController;
import com.fyber.fairbid.ImpressionDataImpl;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * An app's use of the SDK: start it, request an interstitial, a rewarded ad and a banner, show each
 * once it is available, print what the SDK reports, then open the test suite. One ad at a time.
 */
public class ExampleActivity extends Activity {

    static final String APP_ID = "example-app";
    /**
     * Placement IDs passed to each MediationRequest and printed in every label, as in "rewarded
     * 12".
     */
    static final int INTERSTITIAL = 11;
    static final int REWARDED = 12;
    static final int BANNER = 13;

    /** True once every result is printed and the test suite was asked for. */
    public volatile boolean done;

    /**
     * Lets SDK futures and streams call back through runOnUiThread, so every listener below runs
     * on the main thread, where ExampleRunner's looper idling picks it up.
     */
    private final Executor ui = this::runOnUiThread;
    /**
     * Placement IDs whose first ShowEvent was handled. add returns false for a repeat, so the
     * listeners are attached and the chain advanced once per placement.
     */
    private final Set<Integer> shown = new HashSet<>();
    private MediationManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FairBid.start(APP_ID, this);
        print("FairBid started: " + FairBid.hasStarted());
        manager = MediationManager.getInstance();
        // Subscribed before the first request so no show or display event of the interstitial is
        // missed.
        manager.adLifecycleEventStream.eventStream.addListener(this::onAdEvent, ui);
        fetchAndShow(AdType.INTERSTITIAL, INTERSTITIAL);
    }

    private void fetchAndShow(AdType type, int placementId) {
        manager.requestAd(new MediationRequest(type, placementId)).addListener(
                (SettableFuture.Listener<WaterfallAuditResult>) (result, error) -> {
                    // Only a filled audit is shown. A null result (the request failed) or an
                    // unfilled one is printed and skipped, so the chain still reaches the test
                    // suite.
                    if (result != null && result.isFilled()) {
                        manager.showAd(type, placementId, null);
                    } else {
                        print(label(type, placementId) + ": no fill ("
                                + (error != null ? error : result.errorMessage) + ")");
                        next(type);
                    }
                }, ui);
    }

    /**
     * Only two event kinds matter. A DisplayEvent means the show put no ad on screen and the chain
     * moves on. The first ShowEvent per placement attaches the display, click, reward and close
     * listeners. Request, progress and invalidation events fall through untouched.
     */
    private void onAdEvent(AdEvents.AdEvent event) {
        String label = label(event.adType, event.placementId);
        if (event instanceof AdLifecycleEventStream.DisplayEvent) {
            print(label + ": display failed: " + ((AdLifecycleEventStream.DisplayEvent) event).displayResult.getErrorMessage());
            next(event.adType);
        } else if (event instanceof AdEvents.ShowEvent && shown.add(event.placementId)) {
            NetworkResult fill = ((AdEvents.ShowEvent) event).auditResult.fillResult;
            AdDisplay display = ((AdEvents.ShowEvent) event).adDisplay;
            print(label + ": filled by " + fill.getNetworkModel().getName());
            // Impression data is built from the winning network result and its pricing value, so
            // the printed payout belongs to the fill that was shown.
            printImpressionData(ImpressionDataImpl.create(fill, fill.getPricingValue(), manager.userSessionTracker));
            // The first display result may come before this event (a banner's does), so it is read from the future.
            display.displayEventStream.eventFuture.addListener((SettableFuture.Listener<DisplayResult>) (result, e) -> {
                print(label + (result.isSuccess() ? ": display success" : ": display failed: " + result.getErrorMessage()));
                // The banner step advances on its display result, where the interstitial and
                // rewarded steps advance on close.
                if (event.adType == AdType.BANNER) {
                    next(AdType.BANNER);
                }
            }, ui);
            display.clickEventStream.addListener(clicked -> print(label + ": click"), ui);
            if (event.adType == AdType.REWARDED) {
                display.rewardListener.addListener((SettableFuture.Listener<Boolean>) (reward, e) ->
                        print(label + ": reward " + reward), ui);
            }
            // Closing ends a full-screen ad's step. A banner close also calls next, which the done
            // flag turns into a no-op.
            display.closeListener.addListener((SettableFuture.Listener<Boolean>) (closed, e) -> {
                print(label + ": closed");
                next(event.adType);
            }, ui);
        }
    }

    /** Interstitial, then rewarded, then banner, then the test suite. */
    private void next(AdType finished) {
        // Any other type, in practice BANNER, ends the chain. done makes repeat calls (a display
        // result plus a close, or a late failure) open the test suite only once.
        if (finished == AdType.INTERSTITIAL) {
            fetchAndShow(AdType.REWARDED, REWARDED);
        } else if (finished == AdType.REWARDED) {
            // A banner is requested and shown in one go; the SDK adds its view to this activity.
            BannerController.requestBanner(this, new MediationRequest(AdType.BANNER, BANNER));
        } else if (!done) {
            print("opening the test suite");
            FairBid.showTestSuite(this);
            done = true;
        }
    }

    private static void printImpressionData(ImpressionData data) {
        print("impression data: demand source " + data.getDemandSource()
                + ", net payout " + data.getNetPayout() + " " + data.getCurrency() + " (" + data.getPriceAccuracy() + ")"
                + ", rendering sdk " + data.getRenderingSdk() + " " + data.getRenderingSdkVersion()
                + ", instance " + data.getNetworkInstanceId()
                + ", placement type " + data.getPlacementType());
    }

    private static String label(AdType type, int placementId) {
        // Lower-cases the enum name: INTERSTITIAL with 11 gives "interstitial 11".
        return type.name().toLowerCase() + " " + placementId;
    }

    static void print(String line) {
        // Standard output, so the lines show up in the Robolectric test output.
        System.out.println(line);
    }
}
