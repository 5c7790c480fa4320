// Stand-in for the Facebook Audience Network SDK entry point: init and version, plus the test
// switch that decides how loads answer.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    /** -1 fills every load; any other value is reported as the AdError code of each load. */
    public static volatile int loadErrorCode = -1;

    /**
     * The body is empty here, whereas the real SDK initializes itself.
     */
    public static void initialize(Context context) {
    }

    public static String getSdkVersion() {
        return "1.0";
    }
}
