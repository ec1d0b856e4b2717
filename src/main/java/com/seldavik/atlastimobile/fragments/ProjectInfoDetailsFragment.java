/*
 * Shows a project's summary screen: a header image, an editable name and comment, author and date
 * info, content counts that lead elsewhere, and a small gesture-free map of its located documents.
 * Every user action is forwarded to the ProjectDetailsListener, which is set through newInstance
 * or, after recreation, is the host activity. The name and the comment each use a ViewSwitcher
 * that flips between a TextView and an EditText. leaveEditFields commits whichever field is in
 * edit mode, and it is reached from a touch on the root view, the IME done action and
 * notifyBackPressed. The map is built once, on the first updateLocation call after the map is
 * available.
 */
package com.seldavik.atlastimobile.fragments;

import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditText;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Locatable;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.util.ThumbnailFactory;
import com.seldavik.atlastimobile.util.Util;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class ProjectInfoDetailsFragment extends Fragment {
	/**
	 * The project shown; set by newInstance, restored in onCreate and replaced by updateInfo, and
	 * it must be non-null before onCreateView runs.
	 */
	Project p;
	public static final String FRAGMENT_TAG = "project_details_fragment";
	LinearLayout headerContainer;
	TextView name, info, comment, contentDocs, contentQs, contentCodes, contentMemos;
	ViewSwitcher editableName, editableComment;
	EditText editName, editComment;
	LinearLayout mapContainer;
	MyMapFragment mapFragment;
	ProjectDetailsListener listener;
	GoogleMap map;
	/**
	 * Bounds over every located document, built only when there are at least two markers.
	 */
	LatLngBounds allDocsBounds;
	
	/**
	 * Routes taps on the four count views to the matching navigation callback by view identity;
	 * taps from any other view do nothing.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			if (v == contentDocs) {
				listener.onGoToDocs();
			} 
			else if (v == contentQs) {
				listener.onGoToQs();
			}
			else if (v == contentCodes) {
				listener.onGoToCs();
			}
			else if (v == contentMemos) {
				listener.onGoToMemos();
			}
		}
	};

	/**
	 * Callbacks from this screen to its host; onTextUpdated, inherited from
	 * DialogEditText.ChangeTextListener, receives committed name and comment edits.
	 */
	public interface ProjectDetailsListener extends DialogEditText.ChangeTextListener{
		void onGoToDocs();
		void onGoToQs();
		void onGoToCs();
		void onGoToMemos();
		void onMapClicked(Locatable locatable);
		void onOpenDocFromProjectMap(Doc d);
	}
	
	/**
	 * Fields are set directly rather than through arguments, so after recreation onCreate has to
	 * rebuild them from the saved state and the activity.
	 */
	public static ProjectInfoDetailsFragment newInstance(Project p, ProjectDetailsListener listener) {

		ProjectInfoDetailsFragment f = new ProjectInfoDetailsFragment();
		f.p = p;
		f.listener = listener;
		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a restore needs recovery: the project comes back from the key written in
		// onSaveInstanceState, and the listener must be the activity; if either is missing the
		// activity is finished.
		if(savedInstanceState != null) {
			p = savedInstanceState.getParcelable("atlas_project");	
			if (getActivity() instanceof ProjectDetailsListener) {
				listener = (ProjectDetailsListener) getActivity();
				if(p == null)
					getActivity().finish();
			} else {
				getActivity().finish();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// headerContainer is looked up before loadHeaderImage because that method's callback
		// writes the container's background.
		View v = inflater.inflate(R.layout.fragment_project_info, container, false);
		headerContainer = (LinearLayout) v.findViewById(R.id.headerContainer);
		loadHeaderImage();
		
		name = (TextView) v.findViewById(R.id.projectDetailName);
		editableName = (ViewSwitcher) v.findViewById(R.id.editable_p_name);
		editName = (EditText) v.findViewById(R.id.edit_p_name);
		info = (TextView) v.findViewById(R.id.projectDetailInfo);
		contentDocs = (TextView) v.findViewById(R.id.projectDetailContentDocs);
		contentQs = (TextView) v.findViewById(R.id.projectDetailContentQs);
		contentCodes = (TextView) v.findViewById(R.id.projectDetailContentCodes);
		contentMemos = (TextView) v.findViewById(R.id.projectDetailContentMemos);
		contentDocs.setOnClickListener(clickListener);
		contentQs.setOnClickListener(clickListener);
		contentCodes.setOnClickListener(clickListener);
		contentMemos.setOnClickListener(clickListener);
		mapContainer = (LinearLayout) v.findViewById(R.id.mapContainer);
		editName.setOnEditorActionListener(myEditorActionListener);
		name.setText(p.getName());
		// Tapping the name loads its current value into the editor, flips the switcher to the
		// EditText and passes a click to it through Util with the value 100.
		name.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editName.setText(p.getName());
				editableName.showNext();
				Util.dispatchClickEvent(editName, 100);
			}
		});
		// Fills info and counts now that the views exist; updateInfo skips any view that is still
		// null.
		updateInfo(p);
		
		// A touch anywhere on the root commits open edits, and it returns true, consuming the
		// touch, only when a field was open.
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
		// A null comment leaves the layout's own text in place.
		if(p.getComment() != null) {
			comment.setText(p.getComment());
		}
		comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editComment.setText(p.getComment());
				editableComment.showNext();
				Util.dispatchClickEvent(editComment, 100);
			}
		});
		return v;
	}

	/**
	 * Only onHeaderReady is used: the bitmap is tiled in both directions as the header background.
	 * The isAdded check drops an image that arrives after the fragment is detached, when
	 * getResources would throw.
	 */
	private void loadHeaderImage(){
		new ThumbnailFactory(new ThumbnailFactory.ThumbnailListener() {
			
			@Override
			public void onOneProjectThumbnailReady(Project p) {}
			
			@Override
			public void onOneDocThumbnailReady(Doc d) {}
			
			@Override
			public void onError(String message) {}
			
			@Override
			public void onAllDone(ArrayList<Project> ps) {}
			
			@Override
			public void onHeaderReady(Bitmap bmp) {
				if(isAdded()) {
					BitmapDrawable header = new BitmapDrawable(getResources(), bmp);
					header.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					headerContainer.setBackgroundDrawable(header);
				}
			}
		}).loadProjectHeader(getActivity(), p);
	}
	
	/**
	 * Each resume tries to set up the map; updateLocation does nothing once mapInitialized is
	 * true.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateLocation();
	}

	/**
	 * Set before any listener or marker is added, so setup runs once per fragment instance; it
	 * stays false while no map is available, which lets a later call retry.
	 */
	boolean mapInitialized = false;
	/**
	 * The marker whose info window is open, shared between marker clicks so a second tap can close
	 * it.
	 */
	Marker lastOpennedMarker = null;
	private void initMap() {
		if (mapFragment != null) {
			map = mapFragment.getMap();
			if(map != null) {
				if(!mapInitialized) {
					mapInitialized = true;
					// The preview ignores pan and zoom gestures, but marker and map taps still
					// reach the listeners below.
					map.getUiSettings().setAllGesturesEnabled(false);
					map.getUiSettings().setZoomControlsEnabled(false);
					map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
						
						// Returning a view here replaces the whole info window, so getInfoContents
						// is not consulted; the window is a 100 dp square thumbnail.
						@Override
						public View getInfoWindow(Marker marker) {
							ImageView thumb = new ImageView(getActivity());
							Doc d = null;
							// Markers are matched to documents by name, so two documents with the
							// same name resolve to the first one. If no document matches, d stays
							// null and the window shows no thumbnail.
							for (Doc doc : p.getPrimDocs()) {
								if(marker.getTitle().equals(doc.getName())) {
									d = doc;
									break;
								}
							}
							ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int)Util.convertDpToPixel(100, getActivity()), (int)Util.convertDpToPixel(100, getActivity()));
							thumb.setLayoutParams(lp);
							thumb.setScaleType(ImageView.ScaleType.FIT_XY);
							
							if(d != null)
								thumb.setImageBitmap(d.getThumbnail());
							return thumb;
						}
						
						@Override
						public View getInfoContents(Marker marker) { return null; }
					});
					map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
						
						// Toggles info windows and returns true so the map skips its default
						// marker handling. Example: tap A shows A; tap A again hides it and clears
						// the field; tap B while A is open hides A and shows B.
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
							// Looks up the document by marker title the same way the info window
							// does, and opens it only when one matches.
							Doc d = null;
							for (Doc doc : p.getPrimDocs()) {
								if(marker.getTitle().equals(doc.getName())) {
									d = doc;
									break;
								}
							}	
							if(d != null)
								listener.onOpenDocFromProjectMap(d);
						}
					});
					
					// Any tap on the map background reports the whole project as the clicked
					// location.
					map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
						@Override
						public void onMapClick(LatLng location) {
							listener.onMapClicked(p);
						}
					});

					ArrayList<Doc> docs = p.getPrimDocs();
					// Removes earlier markers before drawing; with no located documents the camera
					// is left where it was.
					map.clear();

					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					if(docs != null && docs.size() > 0) {
						int markerCount = 0;
						LatLng loc = null;
						for (Doc d : docs) {
							// only docs with a valid location get a marker
							if(d.getLat() > -91 && d.getLon() > -181) {
								loc = new LatLng(d.getLat(), d.getLon());

								builder.include(loc);
								markerCount++;
								MarkerOptions mo = new MarkerOptions().title(d.getName()).position(loc);
								// The first matching substring of the MIME type picks the hue,
								// checked in the order audio, image, video, text, with red for
								// anything else; "video/mp4" gives azure and "application/pdf"
								// red.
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
							// With two or more markers, the camera fits their bounds in a box of
							// screen width minus 50 px by 150 dp with 100 px padding. If that
							// lands closer than zoom 10, the camera re-centres on loc, the last
							// located document, at zoom 10; two documents a street apart would fit
							// at a high zoom and get pulled back to 10.
							if(markerCount > 1) {
								allDocsBounds = builder.build();
								CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(allDocsBounds, Util.getScreenWidth(getActivity()) - 50, (int)Util.convertDpToPixel(150, getActivity()), 100);
								map.moveCamera(cu);
								if(map.getCameraPosition().zoom > 10) {
									cu = CameraUpdateFactory.newLatLngZoom(loc, 10);
									map.moveCamera(cu);
								}
							} else {
								// A single marker has no area to fit, so it is centred at zoom 10.
								CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(loc, 10);
								map.moveCamera(cu);
							}
						}
					}
				}
			}
		} 
	}

	/**
	 * Creates the child map fragment on the first call and lets its ready callback run initMap,
	 * whose exceptions are printed rather than thrown; later calls run initMap directly. Nothing
	 * happens once the map is set up or while p is null.
	 */
	public void updateLocation() {
		if(p != null && !mapInitialized) {
			FragmentManager fm = getChildFragmentManager();
			if(mapFragment == null) {
				mapFragment = MyMapFragment.newInstance(new MyMapFragment.OnMapReadyListener() {
					
					@Override
					public void onMapReady(GoogleMap map) {
						ProjectInfoDetailsFragment.this.map = map;
						try {
							initMap();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				fm.beginTransaction().replace(R.id.mapContainer, mapFragment).commit();
			} else {
				initMap();
			}
		}
	}
	
	/**
	 * Saves the project under the key that onCreate reads back on restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("atlas_project", p);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Returns true when an open edit field was closed, letting the host treat the back press as
	 * consumed.
	 */
	public boolean notifyBackPressed(){
		return leaveEditFields();
	}
	
	/**
	 * Only the IME done action commits edits; other actions return false so the editor handles
	 * them itself.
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
	 * Commits both fields independently, so one call can close both; a field counts as open when
	 * its switcher is showing the EditText.
	 */
	public boolean leaveEditFields(){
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
	
	/**
	 * The name is sent only when it is non-empty and differs from p's name; otherwise the label
	 * keeps its old text. In every case the switcher returns to the label and the keyboard is
	 * hidden.
	 */
	private void doneEditingName() {
		String newName = editName.getText().toString();
		if(newName != null && !newName.equals(p.getName())) {
			if(newName.length() > 0) { // No Name isn't allowed
				// The comment, unlike the name, is always sent, even when it is unchanged.
				listener.onTextUpdated(DialogEditText.TYPE_CHANGE_P_NAME, newName, p);
				name.setText(newName);
			}
		}
		editableName.showPrevious();
		Util.hideKeyboard(getActivity(), editName);
	}
	/**
	 * A null text becomes an empty string before it is sent and shown.
	 */
	private void doneEditingComment() {
		String newComment = editComment.getText().toString();
		if(newComment == null) {
			newComment = "";
		}
		listener.onTextUpdated(DialogEditText.TYPE_CHANGE_COMMENT, newComment, p);
		comment.setText(newComment);
		editableComment.showPrevious();
		Util.hideKeyboard(getActivity(), editComment);
	}
	
	/**
	 * Stores the project even when the fragment is not attached; views are filled only when it is
	 * added and they exist. Quotations are summed over primary documents, so three documents with
	 * 2, 0 and 5 quotations give "Quotations: 7". The header reloads only when requestHeaderUpdate
	 * is set, and map markers are not redrawn here.
	 */
	public void updateInfo(Project p) {
		this.p = p;
		if(isAdded()) {
			if(info != null) {
				info.setText("Author: " + p.getAuthor() 
						+ "\nCreated: " + p.getFormattedCDate()
						+ " \nModified: " + p.getFormattedMDate());
			}
			if(contentDocs != null) {
				ArrayList<Doc> docs = p.getPrimDocs();
				int qCount = 0, cCount = p.getCodes().size();
				for (Doc d : docs) {
					qCount += d.getQuotations().size();
				}
				contentDocs.setText("Docs: " + docs.size());
				contentQs.setText("Quotations: " + qCount);
				contentCodes.setText("Codes: " + cCount);
				contentMemos.setText("Memos: " + p.getMemos().size());
			}
			if(name != null) {
				name.setText(p.getName());
			}
			if(p.requestHeaderUpdate) {
				loadHeaderImage();
			}
		}
	}
	

	/**
	 * Changes only the label, not p, and needs onCreateView to have run.
	 */
	public void updateName(String newName) {
		name.setText(newName);
	}

	/**
	 * Changes only the label, not p's comment, and needs onCreateView to have run.
	 */
	public void updateComment(String newComment) {
		comment.setText(newComment);
	}
}
