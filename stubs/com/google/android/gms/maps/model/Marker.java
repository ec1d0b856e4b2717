// Stand-in for Google Play services: a plain in-memory replacement written for this app, not the
// real library.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/**
 * A marker on the map, made by GoogleMap.addMarker from its MarkerOptions. Two markers are equal
 * only when they are the same object.
 */
public final class Marker {
    private final String title;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final Consumer<Marker> onInfoWindowChange;
    private boolean infoWindowShown;

    /**
     * Used by the stand-in's GoogleMap: makes a marker from its options and tells the map through
     * onInfoWindowChange whenever the marker's info window opens or closes.
     */
    public Marker(MarkerOptions options, Consumer<Marker> onInfoWindowChange) {
        this.title = options.title;
        this.position = options.position;
        this.icon = options.icon != null ? options.icon
                : BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
        this.onInfoWindowChange = onInfoWindowChange;
    }

    /** The marker's title. */
    public String getTitle() {
        return title;
    }

    /** The marker's position. */
    public LatLng getPosition() {
        return position;
    }

    /** The marker's icon (the default red one when the options gave none). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Opens the marker's info window; the map asks its info window adapter for the view. */
    public void showInfoWindow() {
        infoWindowShown = true;
        onInfoWindowChange.accept(this);
    }

    /** Closes the marker's info window. */
    public void hideInfoWindow() {
        if (infoWindowShown) {
            infoWindowShown = false;
            onInfoWindowChange.accept(this);
        }
    }

    /** Whether the marker's info window is open. */
    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
