// Stand-in for Google Play services: a plain in-memory replacement written for this app, not the
// real library.
package com.google.android.gms.maps.model;

/**
 * What a new marker looks like and where it sits; handed to GoogleMap.addMarker.
 */
public final class MarkerOptions {
    String title;
    LatLng position;
    BitmapDescriptor icon;

    /** Sets the title shown on the marker and in its default info window. */
    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    /** Sets the marker's position. */
    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** Sets the marker's icon; without one the marker is red. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
