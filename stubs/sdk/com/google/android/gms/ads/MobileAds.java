// Stand-in for the Google Mobile Ads SDK entry point: version, mute, init and the request
// configuration, plus the test switch that decides how loads answer.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /** -1 fills every load; any other value is reported as the LoadAdError code of each load. */
    public static volatile int loadErrorCode = -1;

    private static RequestConfiguration requestConfiguration = new RequestConfiguration();

    public static String getVersionString() {
        return "1.0";
    }

    public static void setAppMuted(boolean muted) {
    }

    /**
     * Does nothing here, while the real SDK starts initializing.
     */
    public static void initialize(Context context) {
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
