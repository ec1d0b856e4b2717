/*
 * Shows the project's located documents on a full, gesture-enabled map inside a title-less dialog,
 * with the same marker colours, thumbnail info windows and open-on-tap behaviour as the details
 * preview. onCreateView places a SupportMapFragment in the child manager and calls updateLocation,
 * which resets mapInitialized and runs initMap. initMap sets mapInitialized only after it gets a
 * map, so onResume retries while the flag is still false. Each successful initMap clears the map
 * and redraws the markers for the current project.
 */
package com.seldavik.atlastimobile.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.util.Util;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class ProjectMapFragment extends DialogFragment {
	public static final String FRAGMENT_TAG = "project_location_fragment";
	Project p;
	SupportMapFragment mapFragment;
	LinearLayout mapContainer;
	Button editLocation;
	/**
	 * Stays null after a restore when the activity is not a ProjectDetailsListener, which the info
	 * window click checks for.
	 */
	ProjectInfoDetailsFragment.ProjectDetailsListener listener;
	GoogleMap map;
	LatLngBounds allDocsBounds;

	public interface DocLocationListener{
		void onUpdateLocation(LatLng newLoc);
	}
	public static ProjectMapFragment newInstance(Project p, ProjectInfoDetailsFragment.ProjectDetailsListener listener) {

		ProjectMapFragment f = new ProjectMapFragment();
		f.p = p;
		f.listener = listener;
		return f;
	}
	
	/**
	 * Removes the dialog title, then on restore reloads the project from the bundle and takes the
	 * listener from the activity when it implements the interface; the activity is not finished
	 * otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		if(savedInstanceState != null) {
			p = savedInstanceState.getParcelable("atlas_project");	
			if (getActivity() instanceof ProjectInfoDetailsFragment.ProjectDetailsListener) {
				listener = (ProjectInfoDetailsFragment.ProjectDetailsListener) getActivity();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_map, container, false);
		mapContainer = (LinearLayout) v.findViewById(R.id.mapContainer);
		editLocation = (Button) v.findViewById(R.id.editLocationButton);
		// The edit-location button is hidden, so this dialog only displays locations.
		editLocation.setVisibility(View.GONE);
        FragmentManager fm = getChildFragmentManager();
        // The map fragment exists before updateLocation below runs, so that call goes straight to
        // initMap.
        mapFragment = SupportMapFragment.newInstance();
        fm.beginTransaction().replace(R.id.mapContainer, mapFragment).commit();
        updateLocation(p);
		return v;
	}
	
	/**
	 * Retries setup when earlier attempts found no map yet.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(!mapInitialized)
			initMap();
	}

	boolean mapInitialized = false;
	Marker lastOpennedMarker = null;
	/**
	 * Has no once-only guard: each call reinstalls the listeners and clears and redraws markers
	 * for p.
	 */
	private void initMap() {
		if (mapFragment != null) {
			map = mapFragment.getMap();
			if(map != null) {
				mapInitialized = true;
				map.getUiSettings().setAllGesturesEnabled(true);
				map.getUiSettings().setZoomControlsEnabled(false);
				map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
					
					// Shows a 100 dp square thumbnail of the first primary document whose name
					// equals the marker title.
					@Override
					public View getInfoWindow(Marker marker) {
						ImageView thumb = new ImageView(getActivity());
						Doc d = null;
						for (Doc doc : p.getPrimDocs()) {
							if(marker.getTitle().equals(doc.getName())) {
								d = doc;
								break;
							}
						}
						ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int)Util.convertDpToPixel(100, getActivity()), (int)Util.convertDpToPixel(100, getActivity()));
						thumb.setLayoutParams(lp);
						thumb.setScaleType(ImageView.ScaleType.FIT_XY);
						
						thumb.setImageBitmap(d.getThumbnail());
						return thumb;
					}
					
					@Override
					public View getInfoContents(Marker marker) { return null; }
				});
				
				map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					
					// Same toggle as the details map: returns true to skip default handling, and a
					// second tap on the open marker closes its window.
					@Override
					public boolean onMarkerClick(Marker marker) {
						if(lastOpennedMarker != null) {
							lastOpennedMarker.hideInfoWindow();
							if(lastOpennedMarker.equals(marker)) {
								lastOpennedMarker = null;
								return true;
							}
						}
						marker.showInfoWindow();
						lastOpennedMarker = marker;
						return true;
					}
				});
				map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					
					@Override
					public void onInfoWindowClick(Marker marker) {
						Doc d = null;
						for (Doc doc : p.getPrimDocs()) {
							if(marker.getTitle().equals(doc.getName())) {
								d = doc;
								break;
							}
						}	
						if(d != null && listener != null)
							listener.onOpenDocFromProjectMap(d);
					}
				});
				ArrayList<Doc> docs = p.getPrimDocs();
				map.clear();
				LatLng loc = null;

				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				int markerCount = 0;
				for (Doc d : docs) {
					// only docs with a valid location get a marker
					if(d.getLat() > -91 && d.getLon() > -181) {
						loc = new LatLng(d.getLat(), d.getLon());
						
						builder.include(loc);
						markerCount++;
						MarkerOptions mo = new MarkerOptions().title(d.getName()).position(loc);
						// As in the details map, the first MIME substring match picks the hue,
						// with red as the fallback.
						if(d.getDataSource().getMime().contains("audio")) {
							mo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
						}
						else if(d.getDataSource().getMime().contains("image")) {
							mo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
						}
						else if(d.getDataSource().getMime().contains("video")) {
							mo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
						}
						else if(d.getDataSource().getMime().contains("text")) {
							mo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
						}
						else {
							mo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
						}

						map.addMarker(mo);
					}
				}
				if(markerCount > 0) {
					// The camera box here is screen width minus 100 px by 400 dp with 150 px
					// padding; anything closer than zoom 10 is pulled back to 10 around loc, the
					// last located document.
					if(markerCount > 1) {
						allDocsBounds = builder.build();
						CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(allDocsBounds, Util.getScreenWidth(getActivity()) - 100, (int)Util.convertDpToPixel(400, getActivity()), 150);
						map.moveCamera(cu);
						if(map.getCameraPosition().zoom > 10 && loc != null) {
							cu = CameraUpdateFactory.newLatLngZoom(loc, 10);
							map.moveCamera(cu);
						}
					} else if(loc != null) {
						CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(loc, 10);
						map.moveCamera(cu);
					}
				}
			}
		} 
	}

	/**
	 * Switches the dialog to a given project; resetting mapInitialized lets onResume retry if
	 * initMap finds no map. The MyMapFragment branch runs only while mapFragment is null, which
	 * onCreateView rules out for calls made after it.
	 */
	public void updateLocation(Project p) {
		this.p = p;
		mapInitialized = false;
		if(p != null) {        
			FragmentManager fm = getFragmentManager();
			if(mapFragment == null) {
				mapFragment = MyMapFragment.newInstance(new MyMapFragment.OnMapReadyListener() {
					
					@Override
					public void onMapReady(GoogleMap map) {
						ProjectMapFragment.this.map = map;
						initMap();
					}
				});
				fm.beginTransaction().replace(R.id.mapContainer, mapFragment).commit();
			} else {
				initMap();
			}
		}
	}
	/**
	 * Saves p under the key that onCreate reads back on restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("atlas_project", p);
		super.onSaveInstanceState(outState);
	}

}
