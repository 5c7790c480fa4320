/*
 * Keeps non-banner ads whose display was confirmed but whose close was not yet reported, and
 * closes them when the app resumes after switching Activities. onEvent hooks each show event's
 * displayed future. trackDisplayedAd then adds the event to pendingAds and hooks its close future,
 * and onAdClosed removes it again. onActivityChanged sets rebootRequested when the foreground
 * Activity differs from the last one seen. The next onResume consumes that flag and completes the
 * close future of every still-pending ad with true. All future callbacks run on scheduler.
 */
package com.fyber.fairbid;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Marks displayed, not yet closed ads as closed when the app resumes after another
 * Activity came to the foreground, so that their auto request starts again.
 */
public class AutoRequestRebooter implements EventStream.EventListener<AdEvents.AdEvent>, PauseSignal.PauseSignalListener, ContextReference.ActivityListener {
    /**
     * Synchronized because scheduler callbacks add and remove entries while onResume copies the
     * list from the pause-signal thread.
     */
    public final List<AdEvents.ShowEvent> pendingAds = Collections.synchronizedList(new ArrayList<>());
    public final ScheduledExecutorService scheduler;

    /**
     * toString() of the last non-null Activity reported; compared by value to detect a switch.
     */
    public String lastActivityName;
    /**
     * Set on every Activity change and cleared only by a successful compareAndSet in onResume, so
     * one switch triggers at most one reboot pass.
     */
    public final AtomicBoolean rebootRequested = new AtomicBoolean(false);

    public AutoRequestRebooter(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }


    @Override
    public void onEvent(@NonNull AdEvents.AdEvent event) {
        // type 1 is a show event
        if (event.getType() == 1 && event.adType != Constants.AdType.BANNER) {
            // The cast depends on type 1 always being a ShowEvent.
            AdEvents.ShowEvent adShowEvent = (AdEvents.ShowEvent) event;
            AdDisplay adDisplay = adShowEvent.adDisplay;

            if (adDisplay != null) {
                // Runs once the displayed future completes, whatever its outcome; trackDisplayedAd
                // filters the outcome.
                adDisplay.adDisplayedListener.addListener(
                        (trackedSuccess, t) -> trackDisplayedAd(adShowEvent, adDisplay, trackedSuccess, t),
                        scheduler
                );
            }
        }
    }

    private void trackDisplayedAd(AdEvents.ShowEvent adShowEvent,
                                  AdDisplay adDisplay,
                                  Boolean trackingSuccess,
                                  Throwable t) {
        // A false, null or failed display result leaves the ad untracked, so it is never rebooted.
        if (Boolean.TRUE == trackingSuccess) {
            pendingAds.add(adShowEvent);
            // Registered only after the ad is added, so a close can never arrive for an ad not yet
            // in the list.
            adDisplay.closeListener.addListener((closed, t2) -> onAdClosed(adShowEvent, closed, t2), scheduler);
        }
    }

    private void onAdClosed(AdEvents.ShowEvent adShowEvent, Boolean closed, Throwable t) {
        // Runs for any close outcome, including false or a failure, so a failed close also stops
        // the ad from being rebooted.
        pendingAds.remove(adShowEvent);
    }

    @Override
    public void onPause(PauseSignal pauseSignal) {
        // do nothing
    }

    @Override
    public void onResume(PauseSignal pauseSignal) {
        // Atomically reads and clears the flag; a resume with no Activity switch since the last
        // pass does nothing.
        if (rebootRequested.compareAndSet(true, false)) {
            // Iterates over a snapshot because completing closeListener leads onAdClosed to remove
            // entries from pendingAds on the scheduler.
            for (AdEvents.ShowEvent adShowEvent : new ArrayList<>(pendingAds)) {
                MediationRequest mediationRequest = adShowEvent.auditResult.mediationRequest;
                Logger.debug(String.format("Autorequest for placement - %s and ad type - %s seems to be stopped. Let's `reboot` it...",
                        mediationRequest.getPlacementId(),
                        mediationRequest.getAdType()
                ));

                // Completing the close future with true is what marks the ad closed; any other
                // listener on that future, such as close tracking, is notified too.
                adShowEvent.adDisplay.closeListener.set(true);
            }
        }
    }

    @Override
    public void onActivityChanged(@NonNull ContextReference contextReference, @Nullable Activity currentActivity) {
        if (null != currentActivity) {
            String currentActivityName = currentActivity.toString();
            // Example: switching from A to B sets true, and then a report of B again sets false. A
            // null Activity changes neither field.
            rebootRequested.set(!currentActivityName.equals(this.lastActivityName));
            this.lastActivityName = currentActivityName;
        }
    }

}
