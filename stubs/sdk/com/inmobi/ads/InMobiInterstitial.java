// Stand-in for the InMobi SDK: a full-screen ad, used for interstitial and rewarded placements.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitial {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdEventListener listener;
    private volatile boolean ready = false;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void setExtras(Map<String, String> extras) {
    }

    public void setListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        answerLoad();
    }

    /** Loads from programmatic markup. */
    public void load(byte[] markup) {
        // The markup is not parsed; the answer depends only on InMobiSdk.fill as read at call
        // time.
        answerLoad();
    }

    public boolean isReady() {
        return ready;
    }

    /** Reports displayed, the reward (a plain interstitial listener ignores it), then dismissed. */
    public void show() {
        // Nothing is rendered. Displayed, rewards and dismissed arrive back to back in one
        // main-thread task, while the real ad waits for the user to close it.
        mainHandler.post(() -> {
            ready = false;
            listener.onAdDisplayed(this, new AdMetaInfo());
            listener.onRewardsUnlocked(this, new HashMap<>());
            listener.onAdDismissed(this);
        });
    }

    private void answerLoad() {
        boolean fill = InMobiSdk.fill;
        mainHandler.post(() -> {
            if (fill) {
                ready = true;
                listener.onAdLoadSucceeded(this, new AdMetaInfo());
            } else {
                listener.onAdLoadFailed(this,
                        new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL, "No fill"));
            }
        });
    }
}
