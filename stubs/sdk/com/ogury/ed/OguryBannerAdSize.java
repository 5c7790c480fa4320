// Stand-in for the Ogury SDK: banner sizes.
package com.ogury.ed;

public enum OguryBannerAdSize {
    SMALL_BANNER_320x50
}
