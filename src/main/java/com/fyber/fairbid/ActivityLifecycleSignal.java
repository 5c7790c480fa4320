/*
 * Turns application activity callbacks into a PauseSignal. A pause is only scheduled on a
 * main-looper handler, so a quick switch between activities, where one pause comes before the next
 * resume, never pauses the signal. Only onActivityResumed and onActivityPaused act; the other
 * callbacks are empty.
 */
package com.fyber.fairbid;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.common.concurrency.PauseSignal;

/**
 * Pauses once no activity has been resumed for the given delay after the last activity pause,
 * and resumes on the next activity resume.
 */
public class ActivityLifecycleSignal extends PauseSignal implements Application.ActivityLifecycleCallbacks {

    private final int delayMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable pauseRunnable = new Runnable() {
        @Override
        public void run() {
            pause();
        }
    };

    public ActivityLifecycleSignal(String name, int delayMillis) {
        super(name);
        this.delayMillis = delayMillis;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The pending pause is cancelled first. With a 1000 ms delay, a pause at 0 ms and a resume
        // at 300 ms leave the signal running.
        handler.removeCallbacks(pauseRunnable);
        resume();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Removing before posting keeps at most one pending pause, timed from the latest activity
        // pause.
        handler.removeCallbacks(pauseRunnable);
        handler.postDelayed(pauseRunnable, delayMillis);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
