// Stand-in for Google Play services: a plain in-memory replacement written for this app, not the
// real library.
package com.google.android.gms.maps.model;

/**
 * Makes marker icons: the default marker in a given hue.
 */
public final class BitmapDescriptorFactory {
    /** Hue of a red marker. */
    public static final float HUE_RED = 0.0f;
    /** Hue of an orange marker. */
    public static final float HUE_ORANGE = 30.0f;
    /** Hue of a green marker. */
    public static final float HUE_GREEN = 120.0f;
    /** Hue of an azure marker. */
    public static final float HUE_AZURE = 210.0f;
    /** Hue of a blue marker. */
    public static final float HUE_BLUE = 240.0f;

    private BitmapDescriptorFactory() {
    }

    /** Returns the default marker icon in the given hue (0 to 360). */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
