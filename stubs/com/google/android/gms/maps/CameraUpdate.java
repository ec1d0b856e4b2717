// Stand-in for Google Play services: a plain in-memory replacement written for this app, not the
// real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move made by CameraUpdateFactory and applied with GoogleMap.moveCamera. Every move the
 * code makes ends at a fixed position, so the update is that position.
 */
public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
