// Stand-in for the Facebook Audience Network interstitial: a load answers on the main thread; a
// show reports displayed and the impression, then dismissed.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private InterstitialAdListener listener;
    private volatile boolean adLoaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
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
     * Nothing is displayed here: displayed, impression and dismissed are posted at once, while the
     * real ad opens a full-screen activity.
     */
    public void show() {
        adLoaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onInterstitialDisplayed(this);
            listener.onLoggingImpression(this);
            listener.onInterstitialDismissed(this);
        });
    }

    public void destroy() {
        adLoaded = false;
    }
}
