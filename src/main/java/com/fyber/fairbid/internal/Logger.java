/*
 * Static logging facade over the platform log. A volatile flag gates the debug, info, automation
 * and trace output, and setDebugLogging can switch it while init can turn it on.
 */
package com.fyber.fairbid.internal;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

/**
 * SDK log output. Debug, info and automation lines are written only while debug logging is on;
 * warnings and errors are always written.
 */
public final class Logger {

    private static final String TAG = "FairBid";
    private static final String AUTOMATION_TAG = "FairBid-Automation";

    /**
     * Volatile so a toggle on one thread takes effect for log calls on every other thread.
     */
    private static volatile boolean debugLogging = false;

    private Logger() {
    }

    /**
     * Also turns debug logging on when the platform log level of the tag is set to debug
     * (adb shell setprop log.tag.FairBid DEBUG).
     */
    public static void init(Context context) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            // Only ever sets the flag, so init never turns off logging that setDebugLogging
            // enabled earlier.
            debugLogging = true;
        }
    }

    public static void setDebugLogging(boolean enabled) {
        debugLogging = enabled;
    }

    public static boolean isEnabled() {
        return debugLogging;
    }

    public static void debug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    public static void debug(String format, Object... args) {
        if (debugLogging) {
            // Formatting happens only when logging is on, and Locale.ENGLISH keeps digits and
            // separators the same on every device locale. A format that does not match its
            // arguments throws here.
            Log.d(TAG, String.format(Locale.ENGLISH, format, args));
        }
    }

    /**
     * Formats the message and writes it as a debug line.
     */
    public static void format(String format, Object... args) {
        debug(format, args);
    }

    public static void info(String message) {
        if (debugLogging) {
            Log.i(TAG, message);
        }
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    /**
     * Lines for automated test runs, under their own tag.
     */
    public static void automation(String message) {
        if (debugLogging) {
            Log.d(AUTOMATION_TAG, message);
        }
    }

    public static void trace(Throwable throwable) {
        if (debugLogging) {
            // Writes the full stack trace as one debug line, and only while debug logging is on.
            Log.d(TAG, Log.getStackTraceString(throwable));
        }
    }
}
