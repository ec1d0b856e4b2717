// Stand-in for Google Play services: a plain replacement on Android's LocationManager written for
// this app, not the real library.
package com.google.android.gms.common.api;

/**
 * An API a GoogleApiClient can be built with, such as LocationServices.API.
 */
public final class Api {

    /** Makes an API; the stand-in tells APIs apart only by object. */
    public Api() {
    }
}
