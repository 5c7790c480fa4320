// Stand-in for the Ogury SDK: an interstitial ad for one ad unit.
package com.ogury.ed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ogury.core.OguryError;
import com.ogury.sdk.Ogury;

public class OguryInterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OguryInterstitialAdListener listener;
    private volatile boolean loaded = false;

    public OguryInterstitialAd(Context context, String adUnitId) {
    }

    public void setListener(OguryInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        // No request is made: the result follows Ogury.fill as read at call time.
        boolean fill = Ogury.fill;
        mainHandler.post(() -> {
            if (fill) {
                loaded = true;
                listener.onAdLoaded();
            } else {
                listener.onAdError(new OguryError(2008, "No fill"));
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Reports displayed, then closed. */
    public void show() {
        // Nothing is rendered. The real ad stays up until the user closes it.
        mainHandler.post(() -> {
            loaded = false;
            listener.onAdDisplayed();
            listener.onAdClosed();
        });
    }
}
