/*
 * Shared holder of the app's context, the current foreground activity, the background-pause signal
 * and the listeners for activity changes. AdapterPool hands it to each adapter's init.
 */
package com.fyber.fairbid.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ActivityLifecycleSignal;
import com.fyber.fairbid.BackgroundTimeout;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the application context, the current activity and the app's foreground/background signal.
 */
public class ContextReference {

    /**
     * Volatile so a write from the lifecycle thread is seen by every reader. It is null until
     * assigned, and AdapterPool.configureAdapters dereferences getApp(), so it must be set before
     * that runs.
     */
    public volatile Context applicationContext;
    public volatile Activity currentActivity;

    /**
     * Pauses when the app has stayed in the background for the background timeout.
     */
    public final ActivityLifecycleSignal pauseSignal;

    /**
     * Copy-on-write, so listeners can be added or removed while another thread iterates the list.
     */
    public final CopyOnWriteArrayList<ActivityListener> foregroundListeners = new CopyOnWriteArrayList<>();

    public ContextReference() {
        BackgroundTimeout backgroundTimeout = new BackgroundTimeout();
        this.pauseSignal = new ActivityLifecycleSignal(backgroundTimeout.name, backgroundTimeout.millis);
    }

    public Context getApp() {
        return applicationContext;
    }

    public Activity getForegroundActivity() {
        return currentActivity;
    }

    public interface ActivityListener {
        void onActivityChanged(@NonNull ContextReference contextReference, @Nullable Activity activity);
    }
}
