// Stand-in for the Vungle SDK entry point: init, load, play and version, plus the test switch that
// decides how loads answer. Answers arrive on the main thread.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Vungle {

    /** -1 fills every load; any other value is reported as the VungleException code of each load. */
    public static volatile int loadErrorCode = -1;

    static volatile Context context;

    private static final Set<String> loadedPlacements = ConcurrentHashMap.newKeySet();

    public static void init(String appId, Context appContext, InitCallback callback) {
        context = appContext;
        new Handler(Looper.getMainLooper()).post(callback::onSuccess);
    }

    public static String getSdkVersion() {
        return "1.0";
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        final int errorCode = loadErrorCode;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (errorCode == -1) {
                loadedPlacements.add(placementId);
                callback.onAdLoad(placementId);
            } else {
                callback.onError(placementId, new VungleException(errorCode));
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return loadedPlacements.contains(placementId);
    }

    /** Reports start, viewed, the reward, then the end of the ad. */
    public static void playAd(String placementId, AdConfig adConfig, PlayAdCallback callback) {
        loadedPlacements.remove(placementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onAdStart(placementId);
            callback.onAdViewed(placementId);
            callback.onAdRewarded(placementId);
            callback.onAdEnd(placementId, true, false);
            callback.onAdEnd(placementId);
        });
    }
}
