// Stand-in for the Ogury SDK: its static entry point (holds the stand-in's fill switch).
package com.ogury.sdk;

public final class Ogury {

    /** Tests set this to false so that every Ogury load answers with a no-fill error. */
    public static volatile boolean fill = true;

    /**
     * Empty here; the Ogury SDK starts from this call.
     */
    public static void start(OguryConfiguration configuration) {
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}
