// Stand-in for the Facebook Audience Network rewarded video: a load answers on the main thread;
// a show reports the impression, the completed video (reward), then closed.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {

    private RewardedVideoAdListener listener;
    private volatile boolean adLoaded;

    public RewardedVideoAd(Context context, String placementId) {
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final int errorCode = AudienceNetworkAds.loadErrorCode;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (errorCode == -1) {
                adLoaded = true;
                listener.onAdLoaded(this);
            } else {
                listener.onError(this, new AdError(errorCode, "Ad failed to load"));
            }
        });
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    /**
     * Nothing is played here: impression, completion and close are posted at once, while the real
     * ad shows a video activity.
     */
    public void show() {
        adLoaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onLoggingImpression(this);
            listener.onRewardedVideoCompleted();
            listener.onRewardedVideoClosed();
        });
    }

    public void destroy() {
        adLoaded = false;
    }
}
