// Stand-in for Google Play services: a plain replacement on Android's LocationManager written for
// this app, not the real library.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives location fixes requested through LocationServices.FusedLocationApi.
 */
public interface LocationListener {
    /** Called on the main thread with a new fix. */
    void onLocationChanged(Location location);
}
