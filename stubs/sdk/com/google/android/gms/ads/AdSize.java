// Stand-in for the Google Mobile Ads banner size (anchored adaptive banners only).
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The given width in dp, with a banner height of 50 dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The height is fixed at 50 dp, whereas the real SDK works it out from the device screen.
        return new AdSize(width, 50);
    }
}
