/*
 * Keeps the last known location and a thread-safe queue of listener entries, each pairing a
 * callback with the executor it should be run on. The shown code only stores these values and does
 * not dispatch any updates.
 */
package com.fyber.fairbid.mediation;

import android.location.Location;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class LocationProvider {

    public ConcurrentLinkedQueue<LocationListenerEntry> listeners =
            new ConcurrentLinkedQueue<>();

    public Location lastLocation = null;

    public interface LocationListener {
        void onLocationChanged(Location location);
    }

    public static class LocationListenerEntry {
        public final LocationListener listener;
        public final Executor executor;

        public LocationListenerEntry(LocationListener locationListener, Executor executor) {
            this.listener = locationListener;
            this.executor = executor;
        }

    }
}
