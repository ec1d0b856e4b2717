// Stand-in for Google Play services: a plain replacement on Android's LocationManager written for
// this app, not the real library.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/**
 * The answer of a location settings check.
 */
public final class LocationSettingsResult {
    private final Status status;

    LocationSettingsResult(Status status) {
        this.status = status;
    }

    /** Returns the status, whose code is a LocationSettingsStatusCodes constant. */
    public Status getStatus() {
        return status;
    }
}
