// Stand-in for Google Play services: a plain in-memory replacement written for this app, not the
// real library.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment holding a GoogleMap. Its view is the stand-in's plain map view; no tiles are drawn.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    /** Makes a map fragment. */
    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PlainMapView view = new PlainMapView(inflater.getContext(), map);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.onChange = null;
    }

    /**
     * Returns the fragment's map. The stand-in's map lives as long as the fragment, so it is
     * never null; markers set before the view exists show once it does.
     */
    public GoogleMap getMap() {
        return map;
    }
}
