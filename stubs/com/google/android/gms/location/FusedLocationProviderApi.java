// Stand-in for Google Play services: a plain replacement on Android's LocationManager written for
// this app, not the real library.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Location updates, handed on to Android's LocationManager.
 */
public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * Asks LocationManager for updates from an enabled provider (network first, then GPS) and
     * hands each fix to the listener on the main thread. The updates stop after the request's
     * number of updates or when the client disconnects. Nothing is delivered while neither
     * provider is enabled.
     */
    public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request, final LocationListener listener) {
        final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        String provider = null;
        for (String candidate : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (manager.isProviderEnabled(candidate)) {
                provider = candidate;
                break;
            }
        }
        if (provider == null) {
            return;
        }
        final android.location.LocationListener updates = new android.location.LocationListener() {
            private int fixes;

            @Override
            public void onLocationChanged(Location location) {
                fixes++;
                if (fixes >= request.numUpdates) {
                    manager.removeUpdates(this);
                }
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        manager.requestLocationUpdates(provider, request.interval, 0, updates, Looper.getMainLooper());
        client.runOnDisconnect(new Runnable() {
            @Override
            public void run() {
                manager.removeUpdates(updates);
            }
        });
    }
}
