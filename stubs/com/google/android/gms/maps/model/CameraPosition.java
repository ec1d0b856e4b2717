// Stand-in for Google Play services: a plain in-memory replacement written for this app, not the
// real library.
package com.google.android.gms.maps.model;

/**
 * Where the map's camera points: the point at the centre of the view and the zoom level.
 */
public final class CameraPosition {
    /** The point at the centre of the map view. */
    public final LatLng target;
    /** Zoom level; at level z the whole world is 256 * 2^z pixels wide. */
    public final float zoom;

    /** Makes a camera position. */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
