/*
 * Extends the support map fragment so that a listener given to newInstance receives the map each
 * time the fragment resumes, once the map view exists. Without a listener, no call is made.
 */
package com.seldavik.atlastimobile.fragments;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

public class MyMapFragment extends SupportMapFragment
{
   public interface OnMapReadyListener
    {
        void onMapReady(GoogleMap map);
    }
        public static MyMapFragment newInstance(OnMapReadyListener listener)
        {
            MyMapFragment fragment =  new MyMapFragment();
            fragment.listener = listener;
            return fragment;
        }
    OnMapReadyListener listener;

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null)
            listener.onMapReady(getMap());
    }
}
