// Stand-in for Google Play services: a plain replacement on Android's LocationManager written for
// this app, not the real library.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

/**
 * The outcome of a call, given by a status code (see LocationSettingsStatusCodes).
 */
public final class Status {
    private final int statusCode;

    /** Makes a status with the given code. */
    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /** Returns the status code. */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Lets the user resolve the problem: opens the system's location settings screen for a
     * result, which comes back to the activity's onActivityResult with the request code.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
