// Stand-in for the Facebook Audience Network banner view: a plain 320x50 dp coloured view that
// loads through its listener on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {

    private AdListener listener;

    /**
     * placementId is ignored here, while the real view loads for that placement.
     */
    public AdView(Context context, String placementId) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (320 * density));
        setMinimumHeight((int) (50 * density));
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final int errorCode = AudienceNetworkAds.loadErrorCode;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (errorCode == -1) {
                listener.onAdLoaded(this);
                listener.onLoggingImpression(this);
            } else {
                listener.onError(this, new AdError(errorCode, "Ad failed to load"));
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
