// Stand-in for the Vungle SDK banner loader: a load answers on the main thread; a loaded banner
// is handed out once as a view.
package com.vungle.warren;

import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Banners {

    private static final Set<String> loadedBanners = ConcurrentHashMap.newKeySet();

    public static void loadBanner(String placementId, AdConfig.AdSize adSize, LoadAdCallback callback) {
        final int errorCode = Vungle.loadErrorCode;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (errorCode == -1) {
                loadedBanners.add(placementId);
                callback.onAdLoad(placementId);
            } else {
                callback.onError(placementId, new VungleException(errorCode));
            }
        });
    }

    /** Null unless a banner was loaded for the placement and not handed out yet. */
    public static VungleBanner getBanner(String placementId, AdConfig.AdSize adSize, PlayAdCallback playAdCallback) {
        if (!loadedBanners.remove(placementId) || Vungle.context == null) {
            return null;
        }
        return new VungleBanner(Vungle.context);
    }
}
