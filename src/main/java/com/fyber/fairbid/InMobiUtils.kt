/*
 * Gives InMobi ad requests their shared extras, and InMobi banners their fixed layout parameters.
 */
package com.fyber.fairbid

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.fyber.fairbid.internal.Utils

object InMobiUtils {
    /**
     * Extras handed to every InMobi ad request. None are needed.
     */
    val extras: Map<String, String> = emptyMap()

    /**
     * Tablets get a 728x90 dp banner, other devices 320x50 dp, centred in the frame.
     */
    fun getBannerLayoutParams(context: Context): ViewGroup.LayoutParams =
        if (Utils.isTablet(context)) {
            // The sizes are in dp and are converted to pixels for the device before the layout
            // parameters are built.
            FrameLayout.LayoutParams(Utils.dpToPx(context, 728), Utils.dpToPx(context, 90), Gravity.CENTER)
        } else {
            FrameLayout.LayoutParams(Utils.dpToPx(context, 320), Utils.dpToPx(context, 50), Gravity.CENTER)
        }
}
