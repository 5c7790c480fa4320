// Stand-in for the InMobi SDK: its static entry point (start, user data, consent, auction token).
package com.inmobi.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class InMobiSdk {

    /** Tests set this to false so that every InMobi load answers with no fill. */
    public static volatile boolean fill = true;

    private static volatile boolean initialized = false;

    public enum LogLevel { DEBUG, NONE }

    public enum Gender { MALE, FEMALE }

    public static void setLogLevel(LogLevel logLevel) {
    }

    /** Answers on the main thread; a null error means the SDK started. */
    public static void init(Context context, String accountId, JSONObject consent, SdkInitializationListener listener) {
        // Always succeeds and ignores the account id and consent, unlike the real SDK, which can
        // report an error here.
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            listener.onInitializationComplete(null);
        });
    }

    public static void setAge(int age) {
    }

    public static void setPostalCode(String postalCode) {
    }

    public static void setGender(Gender gender) {
    }

    public static void setLocation(Location location) {
    }

    /** The token for programmatic auctions, null until the SDK started. */
    public static String getToken() {
        return initialized ? "inmobi-stand-in-token" : null;
    }

    public static void updateGDPRConsent(JSONObject consent) {
    }

    public static String getVersion() {
        return "stand-in";
    }
}
