/*
 * The three ad formats a placement can have: banner, interstitial and rewarded.
 */
package com.fyber.fairbid.ads;

public enum PlacementType {
    BANNER,
    INTERSTITIAL,
    REWARDED
}
