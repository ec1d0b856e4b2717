// Stand-in for Google Play services: a plain replacement on Android's LocationManager written for
// this app, not the real library.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Entry points of the location API.
 */
public final class LocationServices {
    /** The location API, to add to a GoogleApiClient. */
    public static final Api API = new Api();
    /** Checks the device's location settings. */
    public static final SettingsApi SettingsApi = new SettingsApi();
    /** Requests location fixes. */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
