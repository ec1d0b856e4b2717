// Stand-in for Google Play services: a plain replacement on Android's LocationManager written for
// this app, not the real library.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * The location requests whose settings LocationServices.SettingsApi checks.
 */
public final class LocationSettingsRequest {
    final List<LocationRequest> requests;
    final boolean alwaysShow;

    private LocationSettingsRequest(List<LocationRequest> requests, boolean alwaysShow) {
        this.requests = requests;
        this.alwaysShow = alwaysShow;
    }

    /**
     * Builds a settings request.
     */
    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();
        private boolean alwaysShow;

        /** Adds a location request whose settings are to be checked. */
        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        /** Sets whether the user must be asked to change the settings (no "never" choice). */
        public Builder setAlwaysShow(boolean show) {
            alwaysShow = show;
            return this;
        }

        /** Returns the settings request. */
        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<>(requests), alwaysShow);
        }
    }
}
