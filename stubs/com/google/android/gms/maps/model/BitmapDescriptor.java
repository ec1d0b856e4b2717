// Stand-in for Google Play services: a plain in-memory replacement written for this app, not the
// real library.
package com.google.android.gms.maps.model;

/**
 * A marker's icon. The stand-in has only the default marker, so the icon is just its hue.
 */
public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /** The marker colour's hue in degrees (0 to 360). */
    public float getHue() {
        return hue;
    }
}
