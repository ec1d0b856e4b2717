// Stand-in for Google Play services: a plain in-memory replacement written for this app, not the
// real library.
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map kept in memory: its markers, camera position, settings and listeners. No tiles are drawn;
 * SupportMapFragment shows it as a plain view with the marker titles. The user's touches reach
 * the map through clickMarker, clickInfoWindow and clickMap, which the plain view calls and which
 * tests may call to play a touch.
 */
public class GoogleMap {

    /** Width in pixels of the whole world at zoom level 0; each level doubles it. */
    static final double WORLD_SIZE = 256;
    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    /**
     * Gives the view shown as a marker's info window.
     */
    public interface InfoWindowAdapter {
        /** Returns the whole info window for the marker, or null to use getInfoContents. */
        View getInfoWindow(Marker marker);

        /** Returns the content of the info window, or null for the default window. */
        View getInfoContents(Marker marker);
    }

    /** Told when a marker is clicked. */
    public interface OnMarkerClickListener {
        /**
         * Returns true when the click was handled; false lets the map open the marker's info
         * window and centre the camera on it.
         */
        boolean onMarkerClick(Marker marker);
    }

    /** Told when a marker's info window is clicked. */
    public interface OnInfoWindowClickListener {
        /** Called with the marker whose info window was clicked. */
        void onInfoWindowClick(Marker marker);
    }

    /** Told when the map (not a marker) is clicked. */
    public interface OnMapClickListener {
        /** Called with the point that was clicked. */
        void onMapClick(LatLng point);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapClickListener onMapClickListener;
    /** The marker whose info window is open, or null. */
    Marker infoWindowMarker;
    /** The view the adapter gave for the open info window; null means the default window. */
    View infoWindowView;
    /** Run after every change, so the plain view can show it. */
    Runnable onChange;

    GoogleMap() {
    }

    /** Returns the map's user interface settings. */
    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Sets the adapter asked for info window views. */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Sets the listener told about marker clicks. */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /** Sets the listener told about info window clicks. */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /** Sets the listener told about clicks on the map. */
    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** Adds a marker made from the options and returns it. */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::infoWindowChanged);
        markers.add(marker);
        changed();
        return marker;
    }

    /** Removes all markers and closes any info window. */
    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        infoWindowView = null;
        changed();
    }

    /**
     * The stand-in's own: returns the markers on the map in the order they were added, so its
     * view can show them and tests can pick one to click.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Moves the camera at once. */
    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
        changed();
    }

    /** Returns where the camera points. */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * The stand-in's way to play the user's tap on a marker: the marker-click listener is told,
     * and unless it returns true the marker's info window opens and the camera centres on it.
     */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        marker.showInfoWindow();
        moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), cameraPosition.zoom));
    }

    /** The stand-in's way to play the user's tap on a marker's open info window. */
    public void clickInfoWindow(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /**
     * The stand-in's way to play the user's tap on the map at a point: an open info window
     * closes and the map-click listener is told.
     */
    public void clickMap(LatLng point) {
        if (infoWindowMarker != null) {
            infoWindowMarker.hideInfoWindow();
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /** Keeps at most one info window open and asks the adapter for the view of a new one. */
    private void infoWindowChanged(Marker marker) {
        if (marker.isInfoWindowShown()) {
            if (!markers.contains(marker)) {
                return;
            }
            Marker previous = infoWindowMarker;
            infoWindowMarker = marker;
            if (previous != null && previous != marker) {
                previous.hideInfoWindow();
            }
            View window = null;
            if (infoWindowAdapter != null) {
                window = infoWindowAdapter.getInfoWindow(marker);
                if (window == null) {
                    window = infoWindowAdapter.getInfoContents(marker);
                }
            }
            infoWindowView = window;
        } else if (marker == infoWindowMarker) {
            infoWindowMarker = null;
            infoWindowView = null;
        }
        changed();
    }

    private void changed() {
        if (onChange != null) {
            onChange.run();
        }
    }

    /** Where the point lies in a view of the given size, for the current camera. */
    PointF toScreen(LatLng point, int width, int height) {
        double scale = WORLD_SIZE * Math.pow(2, cameraPosition.zoom);
        LatLng target = cameraPosition.target;
        float x = (float) ((worldX(point.longitude) - worldX(target.longitude)) * scale + width / 2.0);
        float y = (float) ((worldY(point.latitude) - worldY(target.latitude)) * scale + height / 2.0);
        return new PointF(x, y);
    }

    /** The point shown at the given place in a view of the given size, for the current camera. */
    LatLng fromScreen(float x, float y, int width, int height) {
        double scale = WORLD_SIZE * Math.pow(2, cameraPosition.zoom);
        LatLng target = cameraPosition.target;
        double wx = worldX(target.longitude) + (x - width / 2.0) / scale;
        double wy = worldY(target.latitude) + (y - height / 2.0) / scale;
        wy = Math.max(0, Math.min(1, wy));
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
        return new LatLng(latitude, wx * 360 - 180);
    }

    /** A longitude as a fraction of the world's width, 0 at -180 and 1 at 180. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** A latitude as a fraction of the world's height in the Mercator projection, 0 at the top. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
