/*
 * Shows one document's name, comment, metadata text and map location, and lets the user edit the
 * name and comment in place. Name and comment each sit in a ViewSwitcher: tapping the text flips
 * it to an EditText, and the Done key, the back key or a touch on the root view flips it back
 * through leaveEditFields, which reports changes to the listener. On each resume updateLocation
 * either embeds a child map fragment showing a marker or puts an "Add location" button in the map
 * container. The document and listener come from newInstance; after recreation the document is
 * read from the saved bundle and the listener is taken from the activity.
 */
package com.seldavik.atlastimobile.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditText;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.util.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class DocInfoDetailsFragment extends Fragment {

	Doc d;
	DocDetailsFragment.DocDetailsListener listener;
	
	TextView info;
	TextView comment;
	EditText editComment;
	TextView name;
	EditText editName;
	LinearLayout mapContainer;
	
	ViewSwitcher editableComment;
	ViewSwitcher editableName;
	
	MyMapFragment mapFragment;
	
	GoogleMap map;
	boolean mapInitialized = false;
	
	Button addLocationButton;
	
	/**
	 * Shared by both edit fields, so Done closes whichever editor is open; its result is returned,
	 * so the key event is consumed only when an editor was actually closed.
	 */
	TextView.OnEditorActionListener myEditorActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if(actionId == EditorInfo.IME_ACTION_DONE) {
				return leaveEditFields();
			}
			return false;
		}
	
	};
	
	/**
	 * The fields are assigned directly rather than through arguments, so after recreation onCreate
	 * must restore them from the bundle and the activity.
	 */
	public static DocInfoDetailsFragment newInstance(Doc d, DocDetailsFragment.DocDetailsListener listener) {
		DocInfoDetailsFragment f = new DocInfoDetailsFragment();

		f.d = d;
		f.listener = listener;
		return f;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
        // Restore the document-info
        if(savedInstanceState != null) {

            // Same key that onSaveInstanceState writes.
            d = (Doc) savedInstanceState.get("atlas_document");

            if(getActivity() instanceof DocDetailsFragment.DocDetailsListener) {
            		listener = (DocDetailsFragment.DocDetailsListener) getActivity();

	            // Without a document or a listener-implementing activity, nothing here can work,
	            // so the activity is closed.
	            if(d == null) getActivity().finish(); // No document, no info
            } else {
            	getActivity().finish();
            }

        }
		
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        View v = inflater.inflate(R.layout.fragment_doc_info, container, false);
        
        name = (TextView) v.findViewById(R.id.docDetailName);
        editableName = (ViewSwitcher) v.findViewById(R.id.editable_d_name);
        editName = (EditText) v.findViewById(R.id.edit_d_name);
        info = (TextView) v.findViewById(R.id.docDetailInfo);
        mapContainer = (LinearLayout) v.findViewById(R.id.mapContainer);
        
        // This fragment creates and attaches no map or button here; that happens later, in
        // onResume.
        editName.setOnEditorActionListener(myEditorActionListener);
        
        name.setText(d.getName());
        name.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {


				// The editor is refilled from the document, not from the displayed text, and the
				// switch makes the EditText the current view, which is how leaveEditFields knows
				// an edit is open.
				editName.setText(d.getName());
				editableName.showNext();
				Util.dispatchClickEvent(editName, 100);
			}
		});

        updateInfo();

        // Hide keyboard when another view gets clicked
        v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return leaveEditFields();
			}

		});

		editableComment = (ViewSwitcher) v.findViewById(R.id.editable_comment);
		editComment = (EditText) v.findViewById(R.id.edit_comment);
		
		editComment.setOnEditorActionListener(myEditorActionListener);

		comment = (TextView) v.findViewById(R.id.commentTxt);
		
		// A null comment leaves whatever text the layout gives.
		if(d.getComment() != null) {
			comment.setText(d.getComment());
		}

		
		comment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editComment.setText(d.getComment());
				editableComment.showNext();
				Util.dispatchClickEvent(editComment, 100);
			}
		});
		
        
        return v;
        
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so a location added elsewhere shows up when the user returns.
		updateLocation(d);
	}

	/**
	 * Can be reached both from the map-ready callback and from updateLocation; mapInitialized
	 * makes the setup run once, and if getMap still yields null the flag stays false so a later
	 * call can retry.
	 */
	private void initMap() {
		if(mapFragment != null && !mapInitialized) {
			map = mapFragment.getMap();
			if(map != null) {
				mapInitialized = true;

				// The map acts as a static preview; with gestures off, taps reach the click
				// listener, which hands the document to the listener.
				map.getUiSettings().setAllGesturesEnabled(false);
				map.getUiSettings().setZoomControlsEnabled(false);

				map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

					@Override
					public void onMapClick(LatLng loc) {

						listener.onMapClicked(d);
					}
				});

				scrollToDoc();
			}
		}
	}

	private void scrollToDoc() {
		if(map != null && d != null) {
			// Latitudes are at least -90 and longitudes at least -180, so values below those
			// bounds mean the document has no location.
			if(d.getLat() > -91 && d.getLon() > -181) {
				LatLng loc = new LatLng(d.getLat(), d.getLon());
				// Clearing first keeps a single marker when the document is shown again; the
				// camera jumps to zoom 14 without animation.
				map.clear();
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 14));
				map.addMarker(new MarkerOptions().title(d.getName()).position(loc));
			}
		}
	}

	public void updateLocation(Doc d) {

		this.d = d;

		if(d != null && d.getLat() > -91 && d.getLon() > -181) {

			// The button is removed so the map fragment is not placed next to it in the same
			// container.
			if(addLocationButton != null) {
				mapContainer.removeView(addLocationButton);
			}

			if(!mapInitialized) {

				FragmentManager fm = getChildFragmentManager();

				// The map fragment is created once; its ready callback stores the map and runs
				// initMap, which also places the marker.
				if(mapFragment == null) {
					mapFragment = MyMapFragment.newInstance(new MyMapFragment.OnMapReadyListener() {
						@Override
						public void onMapReady(GoogleMap map) {
							DocInfoDetailsFragment.this.map = map;
							initMap();
						}
					});
					fm.beginTransaction().replace(R.id.mapContainer, mapFragment).commit();

				} else {
					initMap();

				}

			} else {
				scrollToDoc();
			}

		} else {
			// The button is only added to an empty container, so repeated resumes do not stack
			// buttons.
			if(mapContainer.getChildCount() < 1) {
				addLocationButton = new Button(getActivity());
				addLocationButton.setText("Add location");
				addLocationButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onMapClicked(d);
					}
				});
				mapContainer.addView(addLocationButton);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		outState.putParcelable("atlas_document", d);
		
		super.onSaveInstanceState(outState);
	}
	
	public boolean notifyBackPressed() {
		
		return leaveEditFields();
		
	}

	/**
	 * Both editors are checked independently, so one call can close both; the result tells callers
	 * whether back or touch was consumed.
	 */
	public boolean leaveEditFields() {
		
		boolean handled = false;
		
		if(editableName.getCurrentView() instanceof EditText) {
			doneEditingName();
			handled = true;
		}
		
		if(editableComment.getCurrentView() instanceof EditText) {
			doneEditingComment();
			handled = true;
		}
		
		return handled;
		
	}
	
	private void doneEditingName() {
		
		String newName = editName.getText().toString();
		// An empty or unchanged name is dropped, but the switcher still flips back and the
		// keyboard is hidden.
		if(newName != null && !newName.equals(d.getName()) && newName.length() > 0) {
			listener.onTextUpdated(DialogEditText.TYPE_CHANGE_D_NAME, newName, d);
			name.setText(newName);
		}
		
		editableName.showPrevious();
		Util.hideKeyboard(getActivity(), editName);
		
	}
	
	private void doneEditingComment() {
		
		String newComment = editComment.getText().toString();
		// The comment is sent even when unchanged, and an empty string is sent as is, so a comment
		// can be cleared.
		if(newComment == null) newComment = "";
		listener.onTextUpdated(DialogEditText.TYPE_CHANGE_COMMENT, newComment, d);
		comment.setText(newComment);
		
		editableComment.showPrevious();
		
		Util.hideKeyboard(getActivity(), editComment);
		
	}
	
	/**
	 * The text is first set synchronously without an address; the AsyncTask resolves the address
	 * off the main thread, and onPostExecute runs on the main thread after this method returns, so
	 * the address version replaces it.
	 */
	public void updateInfo() {


		new AsyncTask<Integer, Integer, String>() {

			@Override
			protected String doInBackground(Integer... params) {
				if(info != null) {
					// Longitude is passed before latitude here.
					String address = Util.getAddressStringForLocation(getActivity(), d.getLon(), d.getLat());
					String addressPart = "";
					if(address != null) {
						addressPart = " \nClose to: " + address;
					}
					return "Author: " + d.getAuthor() + "\nCreated: " + d.getFormattedCDate() + " \nModified: " + d.getFormattedMDate() + " \nFiletype: " + d.getDataSource().getMime()
							+ addressPart;
				} else {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				info.setText(result);
			}
		}.execute(0);

		info.setText("Author: " + d.getAuthor() + "\nCreated: " + d.getFormattedCDate() + " \nModified: " + d.getFormattedMDate() + " \nFiletype: " + d.getDataSource().getMime());
		
	}
	
	/**
	 * Only the displayed text changes; an editor opened later reloads from the document.
	 */
	public void updateName(String newName) {
		
		name.setText(newName);
		
	}
	
	public void updateComment(String newComment) {
		
		comment.setText(newComment);
		
	}

}
