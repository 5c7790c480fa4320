/*
 * Follows the application's activity lifecycle and keeps a context reference's current activity in
 * step with it; only the resume and destroy callbacks act. Every resume sets the current activity
 * and notifies the listeners, even when the same activity resumes again. A destroy clears it only
 * if the destroyed activity was the current one.
 */
package com.fyber.fairbid;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.fyber.fairbid.internal.ContextReference;

/**
 * Keeps the context reference's current activity on the activity in the foreground and tells its
 * foreground listeners of every change.
 */
public class ForegroundActivityTracker implements Application.ActivityLifecycleCallbacks {

    private final ContextReference contextRef;

    public ForegroundActivityTracker(ContextReference contextRef) {
        this.contextRef = contextRef;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        contextRef.currentActivity = activity;
        notifyListeners(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // A destroyed activity is no longer handed out
        if (contextRef.currentActivity == activity) {
            contextRef.currentActivity = null;
            notifyListeners(null);
        }
    }

    private void notifyListeners(Activity activity) {
        for (ContextReference.ActivityListener listener : contextRef.foregroundListeners) {
            listener.onActivityChanged(contextRef, activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    /**
     * Pausing or stopping does not clear the current activity, so a paused activity stays current
     * until another one resumes or it is destroyed.
     */
    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
