/*
 * Holds SDK-wide constants: the permissions the app must hold, the lowest supported platform
 * level, a session start time fixed when the class loads, and the ad-type enum that maps placement
 * type strings to placement types.
 */
package com.fyber.fairbid.internal;

import android.Manifest;

import com.fyber.fairbid.ads.PlacementType;

public class Constants {

    public static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE
    };

    /**
     * Same value as the manifest's minSdkVersion.
     */
    public static final int MINIMUM_SUPPORTED_SDK_VERSION = 16;

    /**
     * Evaluated once during class initialization and never reassigned, so every caller in the
     * process reads the same value.
     */
    private static final long SDK_SESSION_START_TIMESTAMP = System.currentTimeMillis();

    /**
     * When the SDK was loaded in this process, in milliseconds.
     */
    public static long getSdkSessionStartTimestamp() {
        return SDK_SESSION_START_TIMESTAMP;
    }

    public enum AdType {
        UNKNOWN(null),
        BANNER(PlacementType.BANNER),
        INTERSTITIAL(PlacementType.INTERSTITIAL),
        REWARDED(PlacementType.REWARDED);

        private final PlacementType placementType;

        AdType(PlacementType placementType) {
            this.placementType = placementType;
        }

        public PlacementType getPlacementType() {
            return placementType;
        }

        /**
         * Maps a placement "type" string (case-insensitive) to its ad type; anything else is UNKNOWN.
         */
        public static AdType fromPlacementType(String placementType) {
            for (AdType adType : values()) {
                // UNKNOWN is skipped, so the string "unknown" and a null input
                // (equalsIgnoreCase(null) is false) both fall through to UNKNOWN, while "Rewarded"
                // matches REWARDED.
                if (adType != UNKNOWN && adType.name().equalsIgnoreCase(placementType)) {
                    return adType;
                }
            }
            return UNKNOWN;
        }
    }
}
