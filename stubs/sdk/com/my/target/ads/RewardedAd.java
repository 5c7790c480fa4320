// Stand-in for the myTarget SDK: a rewarded ad for one slot.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.my.target.common.MyTargetUtils;

public class RewardedAd {

    public interface RewardedAdListener {
        void onLoad(RewardedAd ad);

        void onNoAd(String reason, RewardedAd ad);

        void onClick(RewardedAd ad);

        void onDisplay(RewardedAd ad);

        void onDismiss(RewardedAd ad);

        void onReward(Reward reward, RewardedAd ad);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile RewardedAdListener listener;

    public RewardedAd(int slotId, Context context) {
    }

    public static void setDebugMode(boolean debugMode) {
    }

    public void withTestDevices(String... testDevices) {
    }

    public void setListener(RewardedAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        // Nothing is fetched: the answer comes from MyTargetUtils.fill as read when load is
        // called, whatever the slot.
        boolean fill = MyTargetUtils.fill;
        mainHandler.post(() -> {
            RewardedAdListener current = listener;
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

    /** Reports displayed, the reward, then dismissed. */
    public void show() {
        // Nothing is shown and the reward is always granted, unlike the real ad, which rewards
        // only after the user watches.
        mainHandler.post(() -> {
            RewardedAdListener current = listener;
            if (current != null) {
                current.onDisplay(this);
                current.onReward(new Reward("default"), this);
                current.onDismiss(this);
            }
        });
    }

    /** Drops the listener, so no callback arrives after this. */
    public void destroy() {
        listener = null;
    }
}
