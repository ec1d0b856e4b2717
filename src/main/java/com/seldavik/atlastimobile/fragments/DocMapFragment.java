/*
 * Dialog that shows a document's location on a map and lets the user set a new one. The button
 * toggles edit mode; while editing, a tap on the map reports the tapped point to the listener and
 * moves the single marker there. A document with coordinates below the checked bounds counts as
 * having no location: the button is hidden, edit mode is forced on and a hint toast appears. The
 * map fragment is added as a child in onCreateView, and the GoogleMap is fetched and configured in
 * onResume.
 */
package com.seldavik.atlastimobile.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.model.Doc;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class DocMapFragment extends DialogFragment {
    public static final String FRAGMENT_TAG = "doc_location_fragment";

    /**
     * Document whose name labels the marker and whose coordinates place it; restored from the
     * saved Bundle.
     */
    Doc d;
    DocLocationListener listener;
    LinearLayout mapContainer;
    Button editLocation;
    /**
     * Map taps change the location only while this is true.
     */
    boolean isEditing = false;
    SupportMapFragment mapFragment;
    GoogleMap map;

    public static DocMapFragment newInstance(DocLocationListener listener, Doc d){
        DocMapFragment f = new DocMapFragment();
        f.d = d;
        f.listener = listener;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is shown without a title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        if (savedInstanceState != null){
            d = (Doc) savedInstanceState.getParcelable("atlas_document");
            // The listener is restored only if the activity implements it; otherwise it stays
            // null.
            if (getActivity() instanceof DocLocationListener){
                listener = (DocLocationListener) getActivity();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map, container, false);
        mapContainer = (LinearLayout)v.findViewById(R.id.mapContainer);
        editLocation = (Button)v.findViewById(R.id.editLocationButton);
        editLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press flips edit mode, and the button label shows the action the next press
                // will take.
                isEditing = !isEditing;
                if (isEditing){
                    editLocation.setText("Done");
                }
                else{
                    editLocation.setText("Edit");
                }
            }
        });
        // For example, a latitude of -100 or a longitude of -200 means the document has no
        // location, so the user must pick one by tapping the map.
        if (d.getLat() < -91 || d.getLon() < -180){
            editLocation.setVisibility(View.GONE);
            isEditing = true;
            Toast.makeText(getActivity(), "Tap on the map to assign a location",
                    Toast.LENGTH_LONG).show();
        }


        // Uses the child fragment manager so the map lives inside this dialog's own layout, in
        // mapContainer.
        FragmentManager fm = getChildFragmentManager();
        mapFragment = SupportMapFragment.newInstance();
        fm.beginTransaction().replace(R.id.mapContainer, mapFragment).commit();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapFragment != null) {
            // The map is fetched here rather than when the view is created. If it is still null,
            // no listener or marker is set up during this resume.
            map = mapFragment.getMap();
            if (map != null){
                map.getUiSettings().setAllGesturesEnabled(true);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng newLoc) {
                        if (isEditing) {
                            listener.onUpdateLocation(newLoc);
                            // Clearing first keeps a single marker on the map. The listener is
                            // told of the new point before the marker moves.
                            map.clear();
                            map.addMarker(new MarkerOptions()
                                    .title(d.getName())
                                    .position(newLoc));
                        }
                    }
                });
                /* Document has a location -> place marker on map */
                if (d.getLat() > -91 && d.getLon() > -181){
                    LatLng loc = new LatLng(d.getLat(),d.getLon());
                    // Centres on the stored location at zoom level 14 before adding the marker.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 14));
                    map.addMarker(new MarkerOptions()
                            .title(d.getName())
                            .position(loc));
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("atlas_document",d);
        super.onSaveInstanceState(outState);
    }

    /**
     * Implemented by the host; onUpdateLocation receives each point tapped while editing.
     */
    public interface DocLocationListener{
        public void onUpdateLocation(LatLng location);
    }
}
