// Stand-in for the Ogury SDK: a banner view, drawn as a plain coloured 320x50 dp view.
package com.ogury.ed;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ogury.core.OguryError;
import com.ogury.sdk.Ogury;

public class OguryBannerAdView extends View {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile OguryBannerAdListener listener;

    public OguryBannerAdView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (320 * density));
        setMinimumHeight((int) (50 * density));
        setBackgroundColor(Color.rgb(0x1b, 0x1b, 0x3a));
    }

    /**
     * Ignored, as is setAdSize, so the view stays 320 by 50 dp.
     */
    public void setAdUnit(String adUnitId) {
    }

    public void setListener(OguryBannerAdListener listener) {
        this.listener = listener;
    }

    public void setAdSize(OguryBannerAdSize adSize) {
    }

    public void loadAd() {
        // No request is made: the result follows Ogury.fill as read at call time.
        boolean fill = Ogury.fill;
        mainHandler.post(() -> {
            OguryBannerAdListener current = listener;
            if (current == null) {
                return;
            }
            if (fill) {
                current.onAdLoaded();
            } else {
                current.onAdError(new OguryError(2008, "No fill"));
            }
        });
    }

    /** Drops the listener, so no callback arrives after this. */
    public void destroy() {
        listener = null;
    }
}
