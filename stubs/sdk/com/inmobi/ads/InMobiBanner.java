// Stand-in for the InMobi SDK: a banner, drawn as a plain coloured 320x50 dp view.
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

public class InMobiBanner extends View {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile BannerAdEventListener listener;

    /**
     * The placement id is ignored, and the size is always 320 by 50 dp.
     */
    public InMobiBanner(Context context, long placementId) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (320 * density));
        setMinimumHeight((int) (50 * density));
        setBackgroundColor(Color.rgb(0x2f, 0x6d, 0xb5));
    }

    public void setExtras(Map<String, String> extras) {
    }

    /**
     * Ignored: this banner never refreshes on its own.
     */
    public void setEnableAutoRefresh(boolean enabled) {
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /** Loads from programmatic markup. */
    public void load(byte[] markup) {
        // The markup is not parsed. As with load(Context), the answer depends only on
        // InMobiSdk.fill as read at call time.
        answerLoad();
    }

    public void load(Context context) {
        answerLoad();
    }

    /** Drops the listener, so no callback arrives after this. */
    public void destroy() {
        listener = null;
    }

    private void answerLoad() {
        boolean fill = InMobiSdk.fill;
        mainHandler.post(() -> {
            BannerAdEventListener current = listener;
            if (current == null) {
                return;
            }
            if (fill) {
                current.onAdLoadSucceeded(this, new AdMetaInfo());
            } else {
                current.onAdLoadFailed(this,
                        new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL, "No fill"));
            }
        });
    }
}
