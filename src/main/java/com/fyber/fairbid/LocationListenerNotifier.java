/*
 * Wraps one location update for one registered listener entry as a Runnable, so it can be run on
 * any executor or handler. run passes the stored location to the entry's listener.
 */
package com.fyber.fairbid;

import android.location.Location;

import com.fyber.fairbid.mediation.LocationProvider;

public class LocationListenerNotifier implements Runnable {

	public final LocationProvider.LocationListenerEntry entry;
	public final Location location;

	public LocationListenerNotifier(LocationProvider.LocationListenerEntry entry, Location location) {
		this.entry = entry;
		this.location = location;
	}

	@Override
	public void run() {
		entry.listener.onLocationChanged(location);
	}
}
