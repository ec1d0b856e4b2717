/*
 * Hosts an AudioLiveView that shows a document's quotations on a time line, with an optional
 * waveform, zoom and a selected code. newInstance sets fields directly; after recreation onCreate
 * restores the document, selection, code and times from the saved bundle and takes the listener
 * from the activity, while the sound file returns only through waveFormLoaded. onCreateView
 * applies duration, listener, code, quotations, waveform, start position, stored zoom and pending
 * selection to the new view. The static lastZoom carries the zoom across view recreation, and the
 * public methods forward to the view only once it exists.
 */
package com.seldavik.atlastimobile.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.cheapsound.CheapSoundFile;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.views.AudioLiveView;

public class AudioLiveFragment extends Fragment {
	Doc d;
	AudioLiveView lv;
	/**
	 * A value of -1 means no selection is pending; onCreateView uses the value once and then sets
	 * it to -1.
	 */
	int selectedQuotation = 0;
	String selectedCode = null;
	AudioLiveView.AudioVideoLiveViewListener listener;
	long duration = 0;
	long startTime = 0;
	public static final String FRAGMENT_TAG = "audio_live_view_tag";
	/**
	 * Static, so it is shared by every instance and survives the fragment itself; 1 means there is
	 * no zoom to restore.
	 */
	static float lastZoom = 1;
	/**
	 * Not put in the saved bundle, so after recreation it stays null until waveFormLoaded is
	 * called again.
	 */
	CheapSoundFile soundFile;

	/**
	 * The listener and sound file are kept only in fields, which is why onCreate must get the
	 * listener from the activity after recreation.
	 */
	public static AudioLiveFragment newInstance(Doc d, int selectedQuotation, String selectedCode, long duration, long startTime, CheapSoundFile sf,
			AudioLiveView.AudioVideoLiveViewListener listener) {
		AudioLiveFragment f = new AudioLiveFragment();
		f.d = d;
		f.selectedQuotation = selectedQuotation;
		f.listener = listener;
		f.duration = duration;
		f.startTime = startTime;
		f.selectedCode = selectedCode;
		f.soundFile = sf;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// retrieve the selected doc..
			d = savedInstanceState.getParcelable("atlas_document");
			selectedQuotation = savedInstanceState.getInt("atlas_quotation_pos");
			selectedCode = savedInstanceState.getString("selectedCode");
			startTime = savedInstanceState.getLong("startTime");
			duration = savedInstanceState.getLong("duration");

			// Defaults to 1, so no zoom is restored when no view existed at save time.
			lastZoom = savedInstanceState.getFloat("zoom", 1f);
			
			// The host activity must implement the listener; otherwise it is finished rather than
			// left running without one.
			if (getActivity() instanceof AudioLiveView.AudioVideoLiveViewListener) {
				listener = (AudioLiveView.AudioVideoLiveViewListener) getActivity();
			} else {
				getActivity().finish();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("atlas_document", d);
		outState.putInt("atlas_quotation_pos", selectedQuotation);
		outState.putString("selectedCode", selectedCode);
		outState.putLong("startTime", startTime);
		outState.putLong("duration", duration);
		if (lv != null)
			outState.putFloat("zoom", lv.getZoomFactor());

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// A finishing activity resets the zoom so the next fresh fragment starts unzoomed;
		// otherwise the current zoom is kept for the recreated view.
		if (!getActivity().isFinishing()) {
			lastZoom = lv.getZoomFactor();
		} else {
			lastZoom = 1f;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Stored before the view is rebuilt so onCreateView can apply it again.
		lastZoom = lv.getZoomFactor();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_doc_audio_live, container, false);
		lv = (AudioLiveView) v.findViewById(R.id.LiveView);

		lv.setDuration(duration);

		lv.setOnQuotationListener(listener);
		lv.setSelectedCode(selectedCode);
		lv.setQs(d.getQuotations());

		// set the wave if there is one
		if (soundFile != null) {
			lv.waveFormLoaded(soundFile);
		}

		// move to the start time if we've got one
		if (startTime > 0) {
			// A start time of 0 means none was given, so the position is left unchanged.
			updateCurrentPos(startTime);
		}


		// restore last zoom
		if (lastZoom != 1) {
			lv.setZoomFactor(lastZoom);
			// The stored zoom is consumed once, e.g. 2.5 is applied and then set back to 1 so a
			// later, unrelated view does not inherit it.
			lastZoom = 1;
		}

		// select and scroll to the quotation
		if (selectedQuotation >= 0) {
			selectQuotation(selectedQuotation, true, true);
			// Cleared after use so the saved state carries no pending selection and a rebuilt view
			// does not scroll back to it.
			selectedQuotation = -1;
		}

		return v;
	}

	public void updateCurrentPos(long currentTime) {
		if (lv != null) {
			lv.onTimeChanged(currentTime);
		}
	}

	public void updateDuration(long duration) {
		if (lv != null) {
			lv.setDuration(duration);
		}
	}

	public void quotationAdded(int pos) {
		if (lv != null) {
			lv.newQuotationAdded();
		}

		// Selects the new quotation without scrolling; the call is ignored when no view exists
		// yet.
		selectQuotation(pos, true, false);
	}

	public void quotationDeleted(int pos) {
		if (lv != null) {
			// The view's list is refreshed before the selection is cleared with -1 and the z
			// positions are recalculated, so both work on the list without the deleted quotation.
			lv.updateQList();
			selectQuotation(-1, true, false);
			updateZs();
		}
	}

	public void selectQuotation(int i, boolean selectionMode, boolean scrollTo) {
		if (lv != null)
			lv.setCurrentQIndex(i, selectionMode, scrollTo);
	}

	public void updateZs() {
		if (lv != null) {
			lv.calculateZPos();
			lv.refreshView();
		}
	}

	public void updateQList() {
		if (lv != null) {
			lv.updateQList();
		}
	}

	public void setSelectedCode(String codeName) {
		if (lv != null) {
			lv.setSelectedCode(codeName);
		}
	}

	public void createLiveQStarted(int t) {
		if (lv != null) {
			lv.createLiveQStarted(t);
		}
	}

	public void createLiveQDone(Quotation q) {
		if (lv != null) {
			lv.createLiveQDone(q);
		}
	}

	public void loadingWaveFormProgress(double progress) {
		if (lv != null) {
			lv.loadingWaveFormProgress(progress);
		}
	}

	public void waveFormLoaded(CheapSoundFile sf) {
		// Kept even without a view so that onCreateView can pass it to the view created later.
		soundFile = sf;
		if (lv != null) {
			lv.waveFormLoaded(sf);
		}
	}
}
