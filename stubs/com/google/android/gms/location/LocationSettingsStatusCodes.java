// Stand-in for Google Play services: a plain replacement on Android's LocationManager written for
// this app, not the real library.
package com.google.android.gms.location;

/**
 * Status codes of a location settings check.
 */
public final class LocationSettingsStatusCodes {
    /** Location is on: a GPS or network provider is enabled. */
    public static final int SUCCESS = 0;
    /** Location is off; Status.startResolutionForResult lets the user turn it on. */
    public static final int RESOLUTION_REQUIRED = 6;

    private LocationSettingsStatusCodes() {
    }
}
