/*
 * Forwards each location from the mediation location provider to the InMobi SDK, through a single
 * shared listener object.
 */
package com.fyber.fairbid

import android.location.Location
import com.fyber.fairbid.mediation.LocationProvider
import com.inmobi.sdk.InMobiSdk

/**
 * Hands every location update to the InMobi SDK.
 */
object InMobiLocationListener : LocationProvider.LocationListener {
    override fun onLocationChanged(location: Location) {
        InMobiSdk.setLocation(location)
    }
}
