// Stand-in for Google Play services: a plain replacement on Android's LocationManager written for
// this app, not the real library.
package com.google.android.gms.common;

/**
 * Why a GoogleApiClient could not connect. The stand-in's client always connects, so none is
 * ever made.
 */
public final class ConnectionResult {

    private ConnectionResult() {
    }
}
