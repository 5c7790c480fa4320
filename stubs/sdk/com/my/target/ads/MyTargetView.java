// Stand-in for the myTarget SDK: a banner view, drawn as a plain coloured view of its ad size.
package com.my.target.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.my.target.common.MyTargetUtils;

public class MyTargetView extends View {

    public static class AdSize {
        public static final AdSize ADSIZE_320x50 = new AdSize(320, 50);
        public static final AdSize ADSIZE_728x90 = new AdSize(728, 90);

        private final int widthDp;
        private final int heightDp;

        private AdSize(int widthDp, int heightDp) {
            this.widthDp = widthDp;
            this.heightDp = heightDp;
        }
    }

    public interface MyTargetViewListener {
        void onLoad(MyTargetView view);

        void onNoAd(String reason, MyTargetView view);

        void onShow(MyTargetView view);

        void onClick(MyTargetView view);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile MyTargetViewListener listener;
    private AdSize adSize = AdSize.ADSIZE_320x50;
    private boolean refreshAd = true;

    public MyTargetView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xe0, 0x3a, 0x3e));
        setAdSize(adSize);
    }

    public static void setDebugMode(boolean debugMode) {
    }

    /**
     * Ignored, so every slot answers the same.
     */
    public void setSlotId(int slotId) {
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (adSize.widthDp * density));
        setMinimumHeight((int) (adSize.heightDp * density));
    }

    public boolean isRefreshAd() {
        return refreshAd;
    }

    public void setRefreshAd(boolean refreshAd) {
        // Only stored: this view never reloads on a timer, whatever the flag.
        this.refreshAd = refreshAd;
    }

    public void withTestDevices(String... testDevices) {
    }

    public void setListener(MyTargetViewListener listener) {
        this.listener = listener;
    }

    public void load() {
        // Nothing is fetched: the answer comes from MyTargetUtils.fill as read when load is
        // called.
        boolean fill = MyTargetUtils.fill;
        mainHandler.post(() -> {
            MyTargetViewListener current = listener;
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

    /** Drops the listener, so no callback arrives after this. */
    public void destroy() {
        listener = null;
    }
}
