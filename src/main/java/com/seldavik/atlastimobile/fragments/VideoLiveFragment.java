/*
 * Shows a VideoLiveView timeline of one document's quotations and passes playback, video-strip and
 * quotation events from the host into it. newInstance sets the document, the selected quotation
 * and code, the listener, the duration and the start time straight on fields. After recreation,
 * onCreate restores most of these from the bundle and takes the listener from the activity.
 * onCreateView resolves the document path and calls initViews, which pushes that state into the
 * view once. The public update methods check lv for null and drop calls made before the view
 * exists, but updateVideoStrip also keeps its strip so initViews can apply it later.
 */
package com.seldavik.atlastimobile.fragments;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.Util;
import com.seldavik.atlastimobile.views.AudioLiveView;
import com.seldavik.atlastimobile.views.VideoLiveView;

import java.io.IOException;
import java.util.ArrayList;

public class VideoLiveFragment extends Fragment {

	public static final String FRAGMENT_TAG = "video_live_view_tag";

	Doc d;
	/**
	 * Quotation to select when the view is first built; initViews sets it to -1 after use, so a
	 * rebuilt view does not select and scroll to it again.
	 */
	int selectedQuotation = 0;
	String selectedCode = null;
	VideoLiveView lv;
	AudioLiveView.AudioVideoLiveViewListener listener;

	String videoPath = null;
	/**
	 * -1 until a duration is supplied; the value is passed to the view unchanged.
	 */
	int duration = -1;
	/**
	 * Not written to the saved bundle, so after recreation it is 0 and initViews skips the initial
	 * position update.
	 */
	int startTime = 0;

	VideoView videoView;

	Handler handler;
	SeekBar seekBar;
	ImageButton playPauseButton;

	/**
	 * Static so the zoom outlives the fragment instance that is replaced on a configuration
	 * change. onPause and onConfigurationChanged store it, and initViews applies it once and
	 * resets it.
	 */
	static float lastZoom = 1.0f;

	/**
	 * Holds the latest strip so that a strip delivered before onCreateView is still shown when
	 * initViews runs.
	 */
	ArrayList<Bitmap> strip;

	public static VideoLiveFragment newInstance(Doc d, int selectedQuotation,
			String selectedCode,
			AudioLiveView.AudioVideoLiveViewListener listener, int duration, int startTime) {
		VideoLiveFragment f = new VideoLiveFragment();
		f.d = d;
		f.selectedQuotation = selectedQuotation;
		f.listener = listener;
		f.duration = duration;
		f.selectedCode = selectedCode;
		f.startTime = startTime;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			this.d = savedInstanceState.getParcelable("atlas_document");
			this.selectedQuotation = savedInstanceState
					.getInt("atlas_quotation_pos");
			this.selectedCode = savedInstanceState.getString("selectedCode");
			this.duration = savedInstanceState.getInt("duration");
			// The listener cannot be saved in the bundle, so only the activity can supply it
			// again; an activity without the interface is finished.
			if (getActivity() instanceof AudioLiveView.AudioVideoLiveViewListener) {
				this.listener = (AudioLiveView.AudioVideoLiveViewListener) getActivity();
			} else {
				getActivity().finish();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_doc_video_live, container,
				false);

		try {
			// If the path cannot be resolved, the stack trace is printed, videoPath stays null and
			// the view is still built.
			videoPath = Util.getDocPath(getActivity(), d);

		} catch (IOException e) {
			e.printStackTrace();
		}

		initViews(v);

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("atlas_document", d);
		outState.putInt("atlas_quotation_pos", selectedQuotation);
		outState.putString("selectedCode", selectedCode);
		outState.putInt("duration", duration);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		lastZoom = lv.getZoomFactor();
	}

	@Override
	public void onPause() {
		super.onPause();
		// While the activity lives on, the zoom is kept for the next view. When it is finishing it
		// is reset, so the next document opens at zoom 1.0.
		if (!getActivity().isFinishing()) {
			lastZoom = lv.getZoomFactor();
		} else {
			lastZoom = 1.0f;
		}
	}

	private void initViews(View v) {

		lv = (VideoLiveView) v.findViewById(R.id.LiveView);
		lv.setDuration(duration);
		lv.setOnQuotationListener(listener);
		if (strip != null) {
			// Here the strip's own size is passed as the frame total, whereas updateVideoStrip
			// receives the total separately.
			lv.setVideoStrip(strip, strip.size());
		}
		lv.setQs(d.getQuotations());
		lv.setSelectedCode(selectedCode);
		if (selectedQuotation >= 0) {
			selectQuotation(selectedQuotation, true, true);
			selectedQuotation = -1;
		}
		if (startTime > 0) {
			updateCurrentPos(startTime);
		}
		// 1.0 is the default, so only a stored zoom is applied; resetting it means it is used for
		// one view only.
		if (lastZoom != 1.0f) {
			lv.setZoomFactor(lastZoom);
			lastZoom = 1.0f;
		}
	}

	public void quotationAddedFromVideoView(Quotation q) {
		lv.addQuotationFromVideoView(q);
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

	public void updateVideoStrip(ArrayList<Bitmap> strip, int totalFrameSize) {
		this.strip = strip;
		// The strip is stored even when it cannot be shown yet.
		if (isAdded() && lv != null) {
			lv.setVideoStrip(strip, totalFrameSize);
		}
	}

	public void loadingVideoStripProgress(int percent) {
		if (isAdded() && lv != null) {
			lv.loadingVideoStripProgress(percent);
		}
	}

	/**
	 * The view is told a quotation was added, then position pos is selected in selection mode
	 * without scrolling to it.
	 */
	public void quotationAdded(int pos) {
		if (lv != null) {
			lv.newQuotationAdded();
		}
		selectQuotation(pos, true, false);
	}

	public void selectQuotation(int i, boolean selectionMode, boolean scrollTo) {
		if (lv != null) {
			lv.setCurrentQIndex(i, selectionMode, scrollTo);
		}
	}

	public void updateZs() {
		if (lv != null) {
			// Positions are recalculated before the redraw so the refresh shows the updated
			// values.
			lv.calculateZPos();
			lv.refreshView();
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
}
