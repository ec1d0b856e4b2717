// Stand-in for Google Play services: a plain in-memory replacement written for this app, not the
// real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes camera moves.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Moves the camera to centre on the point at the given zoom level. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, GoogleMap.clampZoom(zoom)));
    }

    /**
     * Moves the camera to the bounds' centre at the highest zoom at which the bounds fit into a
     * view of width x height pixels less the padding on each side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        // Spans as fractions of the world's width and height (Mercator).
        double spanX = GoogleMap.worldX(ne.longitude) - GoogleMap.worldX(sw.longitude);
        double spanY = GoogleMap.worldY(sw.latitude) - GoogleMap.worldY(ne.latitude);
        double zoom = GoogleMap.MAX_ZOOM;
        if (spanX > 0) {
            zoom = Math.min(zoom, log2(Math.max(1, width - 2 * padding) / (GoogleMap.WORLD_SIZE * spanX)));
        }
        if (spanY > 0) {
            zoom = Math.min(zoom, log2(Math.max(1, height - 2 * padding) / (GoogleMap.WORLD_SIZE * spanY)));
        }
        return new CameraUpdate(new CameraPosition(centre, GoogleMap.clampZoom((float) zoom)));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
