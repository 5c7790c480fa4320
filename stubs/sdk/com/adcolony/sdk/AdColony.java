// Stand-in for the AdColony SDK entry point: configure, version and banner requests, plus the
// test switch that decides whether requests fill. Answers arrive on the main thread.
package com.adcolony.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdColony {

    /** true fills every banner request; false answers each with "not filled". */
    public static volatile boolean fill = true;

    private static volatile Context context;

    /**
     * appId is ignored here; the real AdColony uses it to configure the app.
     */
    public static void configure(Context appContext, String appId) {
        context = appContext;
    }

    /**
     * This is a fixed value, unlike the real SDK, which reports its own version.
     */
    public static String getSdkVersion() {
        return "1.0";
    }

    public static void requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size, AdColonyAdOptions options) {
        final boolean filled = fill && context != null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (filled) {
                listener.onRequestFilled(new AdColonyAdView(context, size));
            } else {
                listener.onRequestNotFilled(new AdColonyZone());
            }
        });
    }
}
