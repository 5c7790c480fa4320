// Stand-in for the myTarget SDK: an interstitial ad for one slot.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.my.target.common.MyTargetUtils;

public class InterstitialAd {

    public interface InterstitialAdListener {
        void onLoad(InterstitialAd ad);

        void onNoAd(String reason, InterstitialAd ad);

        void onClick(InterstitialAd ad);

        void onDisplay(InterstitialAd ad);

        void onDismiss(InterstitialAd ad);

        void onVideoCompleted(InterstitialAd ad);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile InterstitialAdListener listener;

    public InterstitialAd(int slotId, Context context) {
    }

    public static void setDebugMode(boolean debugMode) {
    }

    public void withTestDevices(String... testDevices) {
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing is fetched: the answer comes from MyTargetUtils.fill as read when load is called,
     * whatever the slot.
     */
    public void load() {
        boolean fill = MyTargetUtils.fill;
        mainHandler.post(() -> {
            InterstitialAdListener current = listener;
            if (current == null) {
                return;
            }
            if (fill) {
                current.onLoad(this);
            } else {
                current.onNoAd("No ad", this);
            }
        });
    }

    /** Reports displayed, then dismissed. */
    public void show() {
        // Nothing is rendered. The real ad stays up until the user closes it.
        mainHandler.post(() -> {
            InterstitialAdListener current = listener;
            if (current != null) {
                current.onDisplay(this);
                current.onDismiss(this);
            }
        });
    }

    /** Drops the listener, so no callback arrives after this. */
    public void destroy() {
        listener = null;
    }
}
