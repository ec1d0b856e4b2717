// Stand-in for Google Play services: a plain replacement on Android's LocationManager written for
// this app, not the real library.
package com.google.android.gms.location;

/**
 * What location updates to ask for: priority, interval and how many.
 */
public final class LocationRequest {
    /** Balanced accuracy and power: the network provider is used first, then GPS. */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    long interval = 60 * 60 * 1000;
    long fastestInterval = interval / 6;
    int numUpdates = Integer.MAX_VALUE;

    private LocationRequest() {
    }

    /** Makes a request with the defaults: balanced priority, one hour interval, no update limit. */
    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Sets the priority (a PRIORITY_ constant). */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** Sets the wanted time between updates in milliseconds. */
    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /** Returns the shortest time between updates in milliseconds (a sixth of the default interval). */
    public long getFastestInterval() {
        return fastestInterval;
    }

    /** Sets after how many fixes the updates stop. */
    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }
}
