/*
 * Plays a video file in a VideoView and lets the user mark time ranges as quotations, either by
 * holding a button during playback or by touch gestures over the video, and shows those quotations
 * as animated overlays while playback passes through them. A single Handler drives two loops:
 * VideoUpdater polls the player every 100 ms to sync the seek bar, progress texts, overlays and
 * the live fragment, and vcUpdater hides the video controls after inactivity. The lower pane holds
 * either a DocInfoMainFragment or a VideoLiveFragment, both looked up by tag, and changes are
 * persisted through DBUtil with this activity passed as the DBCallback, whose methods below
 * refresh the open fragments and set RESULT_UPDATE. A non-empty quotation selection opens an
 * ActionMode whose play and repeat items drive playQStart and playQEnd. An AsyncTask extracts
 * thumbnail frames into a static strip that later instances reuse.
 */
package com.seldavik.atlastimobile;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.seldavik.atlastimobile.db.DBCallback;
import com.seldavik.atlastimobile.db.DBUtil;
import com.seldavik.atlastimobile.fragments.AudioLiveFragment;
import com.seldavik.atlastimobile.fragments.CodeDetailsFragment;
import com.seldavik.atlastimobile.fragments.DocInfoMainFragment;
import com.seldavik.atlastimobile.fragments.DocMapFragment;
import com.seldavik.atlastimobile.fragments.QuotationsDetailsFragment;
import com.seldavik.atlastimobile.fragments.VideoLiveFragment;
import com.seldavik.atlastimobile.fragments.dialogs.ColorPickerFragment;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditCodes;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditText;
import com.seldavik.atlastimobile.fragments.dialogs.DialogInfo;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Commentable;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Locatable;
import com.seldavik.atlastimobile.model.Memo;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.FragmentHelper;
import com.seldavik.atlastimobile.util.ThumbnailFactory;
import com.seldavik.atlastimobile.util.Util;
import com.seldavik.atlastimobile.views.AudioLiveView;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Serves as listener for the live timeline view, for DBUtil results, for the contextual action bar
 * of selected quotations and for map location edits, so most callbacks either forward to a tagged
 * fragment or persist a change through DBUtil.
 */
public class VideoViewerActivity extends DocViewer implements AudioLiveView.AudioVideoLiveViewListener,
		DBCallback, ActionMode.Callback, DocMapFragment.DocLocationListener {

	/**
	 * Milliseconds: the first hide check runs 5000 ms after initViews, and each later check or
	 * re-check waits 2500 ms.
	 */
	static final int HIDE_VC_DELAY_INITIAL = 5000, HIDE_VC_DELAY = 2500;

	/**
	 * Filled from Util.getDocPath in onCreate; stays null if that lookup throws.
	 */
	String videoPath = null;

	/**
	 * selectedQuotationPos is an index into d.getQuotations(), -1 meaning none; selectedQFromList
	 * copies it in onCreate when no tab was restored, and initViews turns that into opening tab 1
	 * of the info view.
	 */
	int selectedQuotationPos = -1, selectedQFromList = -1;
	String selectedCode = null;

	/**
	 * Set from the intent so the quotation chosen in onCreate opens with its details; cleared
	 * after the first use in initViews.
	 */
	boolean showQDetails = false;

	/**
	 * Taken from p in onCreate and only passed to DBUtil.renameDoc.
	 */
	String projectFolder = null;

	/**
	 * isFullScreen starts true, but showInfoView and showLiveView set it false during initViews;
	 * isQOverlayVisible tracks the alpha of the overlay container, not whether any overlay exists.
	 */
	boolean isFullScreen = true, isLiveView = false, isQOverlayVisible = true;

	/**
	 * Receives every touch on the video control layer; taps toggle the controls and horizontal
	 * scrolls seek.
	 */
	GestureDetector videoGestureDetector;

	/**
	 * Both Runnables below are posted on this Handler, created on the UI thread in onCreate, so
	 * they run on the UI thread.
	 */
	VideoUpdater updater;
	Handler handler;

	DrawerLayout drawer;

	ImageButton playPauseButton, toggleFullscreenButton;

	RelativeLayout overlayContainer, videoContaier, videoControl,
			videoControlBottom;

	/**
	 * lastControlInteraction is a System.currentTimeMillis() stamp, -1 once the controls are
	 * hidden; playQStart and playQEnd bound the quotation being played and are -1 when no
	 * quotation playback is active.
	 */
	long lastControlInteraction = -1, playQStart = -1, playQEnd = -1;
	/**
	 * invertProgress true shows the remaining time with a minus sign; isRepeatQMode replays the
	 * selected quotation at its end; playQPaused makes the next playQuotation resume from the
	 * current position instead of the quotation start.
	 */
	boolean invertProgress = true, isRepeatQMode, playQPaused;

	TextView progressTxt;
	TextView progressTxtStatic, addLiveQHint, createLiveQIndicator;

	ProgressBar staticProgressBar;

	/**
	 * Media times in ms of a hold-to-create quotation; createLiveQStart above -1 means the button
	 * is being held, which also keeps the controls from hiding.
	 */
	int createLiveQStart = -1, createLiveQEnd = -1;

	MenuItem refreshView = null;

	VideoView videoView;
	SeekBar seekBar;

	/**
	 * Milliseconds of media per pixel of video width; stays 1 until calculateMsPerPx runs.
	 */
	float msPerPx = 1;

	/**
	 * createQStartT and createQStartX describe a drag-to-create gesture; -1 means none is in
	 * progress, and while it is -1 a scroll seeks instead.
	 */
	int createQStartT = -1, createQDistanceX = -1;
	float createQStartX = -1;

	ActionMode mActionMode;

	Button addQButton;

	boolean playSelectedQ = false;

	/**
	 * customStartTime starts playback at that time once the player is prepared, seekToAtStart only
	 * seeks there; onPrepared resets both to -1 after use.
	 */
	int customStartTime = -1, seekToAtStart = -1;

	/**
	 * Static, so the chosen info tab survives recreation of the activity within the same process;
	 * -1 means no tab was picked.
	 */
	static int lastSelectedTab = -1;

	/**
	 * Current selection; the action mode, repeat mode and the details button all use element 0.
	 */
	private ArrayList<Quotation> selectedQs;

	/**
	 * Seven overlay anchor points recomputed on every layout pass by calculateLiveQZones;
	 * addLiveQuotationOverlay places overlays on liveQZones in turn.
	 */
	PointF[] liveQZones = new PointF[7], liveQStartZones = new PointF[7];

	DocInfoMainFragment docInfoFragment = null;

	LinearLayout infoFragmentContainer;

	/**
	 * Indexes into d.getQuotations() of quotations whose overlay has been added, so the list
	 * relies on the index order of d's quotations staying unchanged while overlays are shown.
	 */
	ArrayList<Integer> shownLiveQuotations = new ArrayList<Integer>();
	boolean isALiveQCurrentlyShown = false;

	/**
	 * Counts overlays placed so far; taken modulo the number of zones it picks the next zone in
	 * round-robin order.
	 */
	int totalQCount = 0;

	/**
	 * Static so a strip loaded once is handed to new instances after rotation or recreation
	 * instead of loading again; onPause drops it when the activity is finishing.
	 */
	static ArrayList<Bitmap> videoStrip = null;

	/**
	 * UUID of the first selected quotation, compared in isQSelected; null when nothing is
	 * selected.
	 */
	String selectedQUuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_viewer);

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		handler = new Handler();
		updater = new VideoUpdater();

		// These extras are read on every creation, including recreation from saved state, so the
		// intent's quotation still gets shown and played after a restart.
		selectedQuotationPos = getIntent().getIntExtra(
				"atlas_quotation_pos", -1);
		showQDetails = getIntent().getBooleanExtra(
				"atlas_open_details", false);
		playSelectedQ = getIntent().getBooleanExtra(
				"atlas_play_quotation", false);
		customStartTime = getIntent().getIntExtra(
				"atlas_custom_starttime", -1);

		// A fresh start takes p and d from the intent, a restore takes them from the bundle saved
		// in onSaveInstanceState.
		if (savedInstanceState == null) {

			p = getIntent().getParcelableExtra("atlas_project");
			d = getIntent().getParcelableExtra("atlas_document");

		} else {
			p = savedInstanceState.getParcelable("atlas_project");
			d = savedInstanceState.getParcelable("atlas_document");

			// Bundle.getInt returns 0 for a missing key, so a restore without a saved position
			// seeks to 0 and a restore without a saved tab selects tab 0.
			seekToAtStart = savedInstanceState
					.getInt("seekToAtStart");
			lastSelectedTab = savedInstanceState
					.getInt("atlas_extra_tab_pos");
			isLiveView = savedInstanceState.getBoolean("isLiveView");

		}

		if (lastSelectedTab < 0) {
			// start at the intent's quotation pos if no tab was picked
			selectedQFromList = selectedQuotationPos;
		}

		// Built here so showInfoView can read its current tab; showInfoView replaces it with a new
		// instance.
		docInfoFragment = DocInfoMainFragment.newInstance(d, lastSelectedTab,
				this);

		setTitle(d.getName());

		ActionBar bar = getSupportActionBar();
		bar.setSubtitle("in " + p.getName());

		projectFolder = p.getProjectFolder();

		// On failure the path stays null and initViews still hands it to the VideoView.
		try {
			videoPath = Util.getDocPath(this, d);
		} catch (IOException e) {
			e.printStackTrace();
		}

		initViews(false);

		// Two first-run flags in private preferences: the very first document opened shows the
		// combined intro and marks both flags, and otherwise the time-based intro shows once. Each
		// flag is only ever written as 1.
		SharedPreferences sp = getSharedPreferences("atlas_shared_prefs",
				Context.MODE_PRIVATE);
		int docsOpenedCount = sp.getInt("atlas_docs_opened", 0);

		if (docsOpenedCount < 1) {
			sp.edit().putInt("atlas_docs_opened", 1).commit();
			sp.edit().putInt("atlas_time_based_docs_opened", 1)
					.commit();
			FragmentHelper
					.showInfoDialog(
							this,
							getSupportFragmentManager(),
							DialogInfo.INFO_TYPE_INITIAL_DOC_AND_TIME_BASED);
		} else {
			int timeBasedOpenedCount = sp.getInt(
					"atlas_time_based_docs_opened", 0);
			if (timeBasedOpenedCount < 1) {
				sp.edit()
						.putInt("atlas_time_based_docs_opened",
								1).commit();
				FragmentHelper.showInfoDialog(this,
						getSupportFragmentManager(),
						DialogInfo.INFO_TYPE_INITIAL_TIME_BASED_DOC);

			}
		}

	}

	@Override
	public void onBackPressed() {
		// Back is consumed step by step: close the right drawer, then leave fullscreen, then let
		// the info fragment handle it, and only then finish.
		if (drawer.isDrawerOpen(Gravity.RIGHT)) {
			drawer.closeDrawers();
			return;
		} else {

			if (isFullScreen) {
				toggleFullscreen();
				return;
			}

			// backPressed returning true means the fragment consumed the press, for example by
			// moving within its own tabs.
			DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
					.findFragmentByTag("doc_info_main");
			if (f != null && f.isAdded()) {
				if (!f.backPressed()) {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// d and p are saved so onCreate can restore them without the intent extras.
		outState.putInt("atlas_quotation_pos", -1);
		outState.putBoolean("isLiveView", isLiveView);
		outState.putParcelable("atlas_document", d);
		outState.putParcelable("atlas_project", p);

		// onPause fills seekToAtStart before this runs, so a restart resumes at the last position.
		if (seekToAtStart > -1) {
			outState.putInt("seekToAtStart", seekToAtStart);
		}

		// The tab is saved only while the info fragment is attached; in live view onCreate reads 0
		// as the tab.
		DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f != null && f.isAdded()) {
			outState.putInt("atlas_extra_tab_pos",
					f.getCurrentSelectedTabPos());
		}

		super.onSaveInstanceState(outState);
	}

	protected void initViews(boolean startPlaback) {
		// Called from onCreate and again from onConfigurationChanged after setContentView, so it
		// looks up every view anew and attaches all listeners again; startPlaback asks onPrepared
		// to begin playback.
		super.initViews();

		infoFragmentContainer = (LinearLayout) this
				.findViewById(R.id.videoViewerFragmentContainer);
		overlayContainer = (RelativeLayout) this
				.findViewById(R.id.liveQuotationPopupContainer);
		videoContaier = (RelativeLayout) this.findViewById(R.id.videoLayout);
		videoControl = (RelativeLayout) this.findViewById(R.id.videoControl);
		videoControlBottom = (RelativeLayout) this
				.findViewById(R.id.videoControlBottom);
		videoView = (VideoView) this.findViewById(R.id.videoView);
		addQButton = (Button) this.findViewById(R.id.addLiveQButton);
		createLiveQIndicator = (TextView) this
				.findViewById(R.id.createQIndicator);
		addLiveQHint = (TextView) this.findViewById(R.id.addLiveQuotationHint);
		staticProgressBar = (ProgressBar) this
				.findViewById(R.id.staticProgressBar);
		drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);

		// The listener is never removed, so zones and msPerPx are recomputed after every layout
		// pass, including size changes from toggling fullscreen.
		ViewTreeObserver observer = videoView.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				calculateMsPerPx();
				calculateLiveQZones();
			}
		});

		// Holding the add button records a quotation: ACTION_DOWN stores the current media time
		// and ACTION_UP ends it; returning false lets the button still process the touch as usual.
		addQButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (createLiveQStart == -1) {
						createLiveQStarted(videoView.getCurrentPosition());
					}
					break;
				case MotionEvent.ACTION_UP:
					if (createLiveQStart > -1) {
						createLiveQDone(videoView.getCurrentPosition());
					}
					break;

				}
				return false;
			}
		});

		// The detector only interprets gestures; onScroll must return false and the touch listener
		// on videoControl passes it every event.
		videoGestureDetector = new GestureDetector(this,
				new GestureDetector.OnGestureListener() {

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						// A tap toggles the controls; clearing lastControlInteraction stops the
						// pending vcUpdater check from hiding them again.
						if (playPauseButton.getVisibility() == View.VISIBLE) {
							hideVideoControl();
							lastControlInteraction = -1;
						} else {
							showVideoControl();
						}
						return true;

					}

					@Override
					public void onShowPress(MotionEvent e) {
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// GestureDetector reports distanceX as previous minus current x, so
						// dragging left moves forward: 20 px left at 50 ms/px seeks 1000 ms ahead.
						if (createQStartT < 0) {
							lastControlInteraction = System
									.currentTimeMillis();
							seekTo(videoView.getCurrentPosition()
									+ (int) (msPerPx * distanceX));
						}
						return false;
					}

					@Override
					public void onLongPress(MotionEvent e) {
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						return false;
					}

					@Override
					public boolean onDown(MotionEvent e) {
						return false;
					}
				});

		videoView.setVideoPath(videoPath);
		videoView.setFocusable(true);
		videoView.setClickable(true);
		lastControlInteraction = System.currentTimeMillis();
		// First automatic hide check, 5000 ms after the views are set up.
		handler.postDelayed(vcUpdater, HIDE_VC_DELAY_INITIAL);

		// Touch layer over the video: ACTION_UP completes a drag or hold-created quotation and
		// resets all creation state, ACTION_MOVE previews the dragged end by seeking, and every
		// event then goes to the gesture detector. Returning true keeps later events of the
		// gesture arriving here.
		videoControl.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {

					if (createQStartT > -1) {
						// on touch release, add quotation
						int createQEndT = videoView.getCurrentPosition();
						float createQEndX = event.getX();
						float qWidth = createQEndX - createQStartX;

						// The horizontal drag distance is converted to a time offset through
						// msPerPx, e.g. 40 px at 50 ms/px is 2000 ms after createQStartT.
						int duration = (int) (msPerPx * qWidth);

						// Seeks to the dragged end so the video shows where the quotation will
						// end.
						seekTo(createQStartT + duration);

						// Start and end are ordered before saving so a drag to the left still
						// yields a positive range.
						if (createQEndT < createQStartT) {
							addQuotation(createQEndT, createQStartT, null);
						} else {
							addQuotation(createQStartT, createQEndT, null);
						}

					} else if (createLiveQStart > -1) {
						int createQEndT = videoView.getCurrentPosition();
						createLiveQDone(createQEndT);
					}
					// Reset on every release so the next touch starts fresh even when nothing was
					// created.
					createQStartT = -1;
					createLiveQEnd = -1;
					createLiveQStart = -1;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// While dragging, the preview seek follows the finger, e.g. 40 px right of the
					// start at 50 ms/px shows createQStartT plus 2000 ms.
					if (createQStartT > -1) {
						float createQEndX = event.getX();
						float qWidth = createQEndX - createQStartX;
						int duration = (int) (msPerPx * qWidth);
						seekTo(createQStartT + duration);
					}
				}
				videoGestureDetector.onTouchEvent(event);
				return true;
			}
		});

		// Runs once the player knows the duration; everything that needs the duration (seek bar
		// maximum, msPerPx, live view, video strip) is set up here.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {

				// Playback controls and the seek range depend on the duration, so the button stays
				// unusable until now.
				playPauseButton.setEnabled(true);
				seekBar.setMax(mp.getDuration());

				staticProgressBar.setMax(mp.getDuration());

				// Positions the player at 1 ms.
				mp.seekTo(1);

				playPauseButton.setImageDrawable(getResources().getDrawable(
						R.drawable.av_play_bright));

				calculateMsPerPx();

				// The live fragment may have been built before the duration was known.
				VideoLiveFragment f = (VideoLiveFragment) getSupportFragmentManager()
						.findFragmentByTag("video_live_view_tag");
				if (f != null && f.isAdded()) {
					f.updateDuration(videoView.getDuration());
				}

				// A play request from the intent is honoured once; the flag is cleared first so a
				// later prepare does not replay it.
				if (playSelectedQ) {
					playSelectedQ = false;
					if (selectedQuotationPos >= 0) {
						playQuotation(d.getQuotations().get(selectedQuotationPos));
						selectedQuotationPos = -1;
					}
				}

				calculateLiveQZones();

				// A custom start time begins playback there, seekToAtStart only positions the
				// player; both are consumed so a later prepare does not repeat them.
				if (customStartTime > -1) {
					startPlaying(customStartTime);
				} else if (seekToAtStart > -1) {
					seekTo(seekToAtStart);
				}

				customStartTime = -1;
				seekToAtStart = -1;

				if (startPlaback) {
					startPlaying();
				}

				// The strip is extracted only when no earlier instance left one in the static
				// field; otherwise the existing strip is handed straight to the live fragment.
				if (videoStrip == null) {
					new LoadVideoStripTask(videoView.getDuration())
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] { videoPath });
				} else {
					VideoLiveFragment fV = (VideoLiveFragment) getSupportFragmentManager()
							.findFragmentByTag("video_live_view_tag");
					if (fV != null) {
						fV.updateVideoStrip(videoStrip, videoStrip.size());
					}
				}

			}
		});

		// On completion only the icon returns to play; the updater stops by itself because the
		// player is no longer playing.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {

				playPauseButton.setImageDrawable(getResources().getDrawable(
						R.drawable.av_play_bright));

			}
		});

		// Assigned after the gesture listener that reads it, which is fine because that listener
		// only runs on later touches.
		playPauseButton = (ImageButton) this.findViewById(R.id.playPauseVideo);
		playPauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lastControlInteraction = System.currentTimeMillis();
				if (videoView != null) {
					if (videoView.isPlaying()) {
						pausePlaying();
					} else {
						startPlaying();
					}
				}
			}
		});

		progressTxt = (TextView) this.findViewById(R.id.videoProgressTxt);
		progressTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lastControlInteraction = System.currentTimeMillis();
				// Switches between elapsed and remaining time and redraws both texts.
				invertProgress = !invertProgress;
				updateProgressTxt(videoView.getCurrentPosition());

			}
		});
		progressTxtStatic = (TextView) this
				.findViewById(R.id.videoProgressTxtStatic);
		progressTxtStatic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same toggle for the text shown while the controls are hidden; it does not count
				// as control interaction.
				invertProgress = !invertProgress;
				updateProgressTxt(videoView.getCurrentPosition());

			}
		});
		seekBar = (SeekBar) this.findViewById(R.id.videoSeekBar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastControlInteraction = System.currentTimeMillis();

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Only user drags refresh the hide timer and seek; the updater's own setProgress
				// calls report fromUser false, so they do not seek the player back in a loop.
				if (fromUser) {
					lastControlInteraction = System.currentTimeMillis();
				}

				if (videoView != null && fromUser) {

					staticProgressBar.setProgress(progress);

					videoView.seekTo(progress);
					updateProgressTxt(progress);
					updateLiveView(progress);
					handleShowLiveQs(progress);

				}
			}
		});

		toggleFullscreenButton = (ImageButton) this
				.findViewById(R.id.toggleFullscreen);
		toggleFullscreenButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				toggleFullscreen();
			}
		});

		// A quotation chosen from a list opens the info view on tab 1; otherwise the view saved
		// with the state is restored.
		if (!isLiveView) {
			if (selectedQFromList > -1) {
				selectedQFromList = -1;
				lastSelectedTab = 1;
			}
			showInfoView(false);
		} else {
			showLiveView(false);
		}

		// The quotation passed in the intent is selected and, if requested, shown with its details
		// once.
		if (selectedQuotationPos > -1) {

			showQuotation(selectedQuotationPos, false, showQDetails, true,
					false);
			showQDetails = false;

		}
	}

	/**
	 * Starts a hold-created quotation: the indicator slides down from one height above into view,
	 * the start time is stored and the live fragment is told.
	 */
	void createLiveQStarted(int startTime) {
		createLiveQIndicator.setVisibility(View.VISIBLE);
		createLiveQIndicator.setTranslationY(-createLiveQIndicator.getHeight());

		createLiveQIndicator.animate().y(0).start();

		createLiveQStart = startTime;

		VideoLiveFragment f = (VideoLiveFragment) getSupportFragmentManager()
				.findFragmentByTag("video_live_view_tag");
		if (f != null && f.isAdded()) {
			f.createLiveQStarted(startTime);
		}

	}

	void createLiveQDone(int endTime) {

		// Slides the indicator back up and hides it only when that animation ends.
		createLiveQIndicator
				.animate()
				.y(-createLiveQIndicator.getHeight())
				.withEndAction(new Runnable() {

					@Override
					public void run() {
						createLiveQIndicator.setVisibility(View.GONE);
					}
				}).start();

		createLiveQEnd = endTime;

		// Holding while seeking backwards can make the end earlier than the start; swapping gives
		// the range in order, e.g. 8000 and 5000 become 5000 to 8000.
		if (createLiveQStart > createLiveQEnd) {
			int temp = createLiveQStart;
			createLiveQStart = createLiveQEnd;
			createLiveQEnd = temp;

		}

		// Unlike addQuotation with times, this path has no minimum length, so a press and release
		// at the same media time saves a quotation with equal start and end.
		Quotation q = new Quotation();

		// The author is the configured preference, falling back to the device name.
		String author = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(getString(R.string.pref_author),
						Util.getDeviceName());

		q.setAuthor(author);
		q.setStartTime(createLiveQStart);
		q.setEndTime(createLiveQEnd);

		addQuotation(q);

		VideoLiveFragment f = (VideoLiveFragment) getSupportFragmentManager()
				.findFragmentByTag("video_live_view_tag");
		if (f != null && f.isAdded()) {
			f.createLiveQDone(q);
		}

		// Reset so the next ACTION_DOWN can start a new quotation.
		createLiveQEnd = -1;
		createLiveQStart = -1;

	}

	@SuppressWarnings("deprecation")
	private void calculateLiveQZones() {
		// Zones mix fixed pixel offsets and fractions of the view size; the fixed ones do not
		// scale with the screen.
		liveQZones[0] = new PointF(100, 50);
		liveQStartZones[0] = new PointF(0, 120);

		// Integer math: for a 1200 x 800 view this is (1200 - 400, 800 - 600) = (800, 200).
		liveQZones[1] = new PointF(videoView.getWidth() - videoView.getWidth()
				/ 3, videoView.getHeight() - videoView.getHeight() / 4 * 3);
		liveQStartZones[1] = new PointF(videoView.getWidth(),
				videoView.getHeight() / 2);

		liveQZones[2] = new PointF(250, 180);
		liveQStartZones[2] = new PointF(300, 0);

		// For a 1200 x 800 view this is (1200 - 300, 800 - 160) = (900, 640).
		liveQZones[3] = new PointF(videoView.getWidth()
				- videoView.getWidth() / 4, videoView.getHeight()
				- videoView.getHeight() / 5);
		liveQStartZones[3] = new PointF(videoView.getWidth(),
				videoView.getHeight());

		liveQZones[4] = new PointF(videoView.getWidth() / 2, 100);
		liveQStartZones[4] = new PointF(0, 0);

		liveQZones[5] = new PointF(150, videoView.getHeight() - 200);
		liveQStartZones[5] = new PointF(0, videoView.getHeight());

		liveQZones[6] = new PointF(190, videoView.getHeight() / 2);
		liveQStartZones[6] = new PointF(0, videoView.getHeight());

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The position is kept so onSaveInstanceState stores it and the next prepare seeks back to
		// it.
		if (videoView != null) {
			seekToAtStart = videoView.getCurrentPosition();
			if (videoView.isPlaying()) {
				videoView.pause();
				addQButton.setEnabled(false);
			}
		}

		// The static strip is dropped only when leaving for good, so rotation keeps it but the
		// next document loads its own.
		if (isFinishing() && videoStrip != null) {
			videoStrip = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stopPlayback is called only while playing; a paused player is left to the VideoView.
		if (videoView != null) {
			if (videoView.isPlaying()) {
				videoView.stopPlayback();
				addQButton.setEnabled(false);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.doc_viewer_menu, menu);

		// Kept so every DBUtil call can show the refresh item while it works.
		refreshView = menu.findItem(R.id.action_refresh);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem switchViewItem = menu.findItem(R.id.action_switch_view);

		// Icons show the view the button switches to, not the current one;
		// supportInvalidateOptionsMenu reruns this after each switch.
		if (isLiveView) {
			switchViewItem.setIcon(R.drawable.switch_to_infoview);
		} else {
			switchViewItem.setIcon(R.drawable.switch_to_liveview);
		}

		MenuItem toggleShowQuotationsItem = menu
				.findItem(R.id.action_show_hide_quotation);
		if (isQOverlayVisible) {
			toggleShowQuotationsItem.setTitle(R.string.hide_quotations);
		} else {
			toggleShowQuotationsItem.setTitle(R.string.show_quotations);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled stays true for every item matched here; unknown items go to the superclass.
		boolean handled = true;
		switch (item.getItemId()) {
		// Up finishes the activity instead of navigating to a parent.
		case android.R.id.home:
			finish();
			break;
		// Switches the lower pane between info and live view, then refreshes the menu icon.
		case R.id.action_switch_view:
			if (isLiveView) {
				showInfoView(true);
			} else {
				showLiveView(true);
			}
			// Needed so onPrepareOptionsMenu swaps the icon to match isLiveView.
			supportInvalidateOptionsMenu();

			break;
		case R.id.action_toggle_dynamic_qlist:
			DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
					.findFragmentByTag("doc_info_main");
			if (f != null) {
				f.toggleDynamicQList();
			}
			break;
		case R.id.action_help:
			FragmentHelper.showInfoDialog(this, getSupportFragmentManager(),
					DialogInfo.INFO_TYPE_HELP_DOC_VIDEO);
			break;
		// Only fades the overlay container; overlays keep being added and removed underneath.
		case R.id.action_show_hide_quotation:
			if (isQOverlayVisible) {
				hideQOverlay();
			} else {
				showQOverlay();
			}
			supportInvalidateOptionsMenu();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Position, playing state and fullscreen are read before setContentView replaces the
		// views.
		int runTime = videoView.getCurrentPosition();
		boolean wasPlaying = videoView.isPlaying();
		boolean wasFullScreen = isFullScreen;

		// Inflating the layout again yields new views, so initViews has to run afterwards to
		// reconnect everything and reload the video.
		setContentView(R.layout.activity_video_viewer);

		// If it was playing, onPrepared resumes playback at the same time; otherwise it only
		// seeks.
		if (wasPlaying) {
			customStartTime = runTime;
		} else {
			seekToAtStart = runTime;
		}

		// The static lastSelectedTab carries the current tab into the info fragment showInfoView
		// creates.
		DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f != null && f.isAdded()) {
			lastSelectedTab = f.getCurrentSelectedTabPos();
		}

		// A details fragment embedded in the pane, not shown as a dialog, is removed because
		// showInfoView or showLiveView replaces that pane anyway.
		QuotationsDetailsFragment f2 = (QuotationsDetailsFragment) getSupportFragmentManager()
				.findFragmentByTag("quotation_details_fragment");
		if (f2 != null && f2.isAdded() && f2.getDialog() == null) {
			getSupportFragmentManager().beginTransaction().remove(f2).commit();
		}

		initViews(false);

		// initViews leaves isFullScreen false, so it is set false and toggled to reach fullscreen
		// again, which also hides the bottom pane.
		if (wasFullScreen) {
			isFullScreen = false;
			toggleFullscreen();
		}
	}

	private void calculateMsPerPx() {
		// Called from the layout listener and from onPrepared, so the value is valid once both the
		// width and the duration are known.
		int duration = videoView.getDuration();
		int width = videoView.getWidth();

		// msPerPx is milliseconds of media per pixel of view width, e.g. a 60000 ms
		// video in a 1200 px view gives 50, so dragging 10 px moves 500 ms. A zero width before
		// the first layout makes this Infinity, and a zero or -1 duration before prepare makes it
		// zero or negative.
		msPerPx = (float) duration / width;
	}

	private void startPlaying() {
		startPlaying(-1);
	}

	private void startPlaying(int customStartTime) {
		// The player starts before an optional seek, so a custom start time jumps while already
		// playing.
		videoView.start();
		addQButton.setEnabled(true);
		// Starts the 100 ms polling loop that keeps the UI in sync while playing.
		handler.postDelayed(updater, 100);
		playPauseButton.setImageDrawable(getResources().getDrawable(
				R.drawable.av_pause_bright));

		if (customStartTime > -1) {
			seekTo(customStartTime);
		}

		// The hint about live quotations is shown at most Util.MAX_SHOW_LIVE_Q_HINT times across
		// launches, counted in private preferences.
		SharedPreferences sp = getSharedPreferences("atlas_shared_prefs",
				Context.MODE_PRIVATE);
		int hintCount = sp.getInt(
				"atlas_vid_live_q_hint_count", 0);
		if (hintCount < Util.MAX_SHOW_LIVE_Q_HINT) {
			sp.edit()
					.putInt("atlas_vid_live_q_hint_count",
							hintCount + 1).commit();
			fadeLiveQHintInAndOut();
		}
	}

	private void fadeInCreatingLiveQHint() {
		addLiveQHint.setText("Creating live Quotation...");
		// Clearing the listener and cancelling first stops a pending chained fade-out from
		// overriding this fade-in.
		addLiveQHint.animate().setListener(null).cancel();
		addLiveQHint.animate().setDuration(500).alpha(1);
	}

	private void fadeOutCreatingLiveQHint() {
		addLiveQHint.animate().setListener(null).cancel();
		addLiveQHint.animate().setDuration(500).alpha(0);
	}

	private void fadeLiveQHintInAndOut() {
		// Fades the hint in over 500 ms; the listener chains the fade-out.
		addLiveQHint.setText(R.string.add_video_live_q_hint);
		addLiveQHint.animate().setDuration(500).alpha(1)
				.setListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// After a 500 ms fade-in, a second 3000 ms fade-out is chained. The
						// listener is cleared first, so the fade-out does not chain another one.
						addLiveQHint.animate().setListener(null).alpha(0).setDuration(3000);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
	}

	private void pausePlaying() {
		// Clearing the quotation bounds stops the updater's end check; pausing any playback ends
		// quotation playback.
		playQStart = playQEnd = -1;
		// Invalidating the action mode reruns onPrepareActionMode so the play item shows play
		// again and the repeat item updates.
		if (mActionMode != null) {
			mActionMode.invalidate();
		}

		videoView.pause();
		playPauseButton.setImageDrawable(getResources().getDrawable(
				R.drawable.av_play_bright));

		// Live quotations can only be recorded while playing.
		addQButton.setEnabled(false);

	}

	private void toggleFullscreen() {

		// Leaving fullscreen shows the bottom pane and the thin static progress bar; entering
		// hides both.
		if (isFullScreen) {
			isFullScreen = false;

			showBottomFragment();

			staticProgressBar.setVisibility(View.VISIBLE);

			toggleFullscreenButton.setImageDrawable(getResources().getDrawable(
					R.drawable.av_full_screen_bright));

		} else {

			isFullScreen = true;

			staticProgressBar.setVisibility(View.INVISIBLE);
			hideBottomFragment();
			toggleFullscreenButton
					.setImageDrawable(getResources().getDrawable(
							R.drawable.av_return_from_full_screen_bright));
		}
	}

	private void addQuotation(Quotation q) {
		// Persists q for d through DBUtil; quotationAdded below receives the result.
		DBUtil.addQuotationToDoc(this, this, d, q, refreshView);
	}

	private void addQuotation(int startTime, int endTime, String name) {
		// Ranges shorter than 1 ms are ignored; the absolute value accepts reversed times, which
		// are stored as given.
		if (Math.abs(endTime - startTime) >= 1) {
			Quotation q = new Quotation();

			String author = PreferenceManager.getDefaultSharedPreferences(this)
					.getString(getString(R.string.pref_author),
							Util.getDeviceName());

			q.setAuthor(author);
			q.setName(name);
			q.setStartTime(startTime);
			q.setEndTime(endTime);

			addQuotation(q);
		}

	}

	private void updateProgressTxt(int runTime) {
		// Remaining mode shows duration minus position, e.g. 90000 ms long at 30000 ms prints "-"
		// plus the time string of 60000 ms; elapsed mode prints a space and the position.
		if (invertProgress) {
			progressTxt.setText("-"
					+ Util.getTimeString(videoView.getDuration() - runTime));
			progressTxtStatic.setText("-"
					+ Util.getTimeString(videoView.getDuration() - runTime));
		} else {
			progressTxt.setText(" " + Util.getTimeString(runTime));
			progressTxtStatic.setText(" " + Util.getTimeString(runTime));
		}
	}

	private void handleShowLiveQs(int runTime) {
		// For each quotation of d, adds an overlay when the time lies strictly inside it and
		// removes it when not, keeping shownLiveQuotations in step. The bounds are exclusive: for
		// a quotation from 2000 to 5000, time 2000 shows nothing and 2100 shows it.
		ArrayList<Quotation> qs = d.getQuotations();
		if (qs != null && qs.size() > 0) {
			boolean qAlreadyInList = false;
			boolean foundOneOrMoreQs = false;

			// While a quotation plays in repeat mode the overlays are left as they are; otherwise
			// they are refreshed.
			if (!isRepeatQMode || (isRepeatQMode && playQStart <= -1)) {
				for (int i = 0; i < qs.size(); i++) {

					// Each index is checked against the shown list before adding, so a quotation
					// that stays active over many 100 ms polls gets exactly one overlay.
					if (runTime > qs.get(i).getStartTime()
							&& runTime < qs.get(i).getEndTime()) {
						foundOneOrMoreQs = true;
						// qAlreadyInList is reset after use so the next quotation is checked from
						// scratch.
						if (shownLiveQuotations != null) {
							for (int j = 0; j < shownLiveQuotations.size(); j++) {
								if (shownLiveQuotations.get(j) == i) {
									qAlreadyInList = true;
									break;
								}
							}

							if (!qAlreadyInList) {
								shownLiveQuotations.add(i);
								addLiveQuotationOverlay(qs.get(i));
							} else {
								qAlreadyInList = false;
							}
						}

					} else {
						// Leaving a quotation's range removes its first matching entry and starts
						// its exit animation.
						if (shownLiveQuotations != null) {
							for (int k = 0; k < shownLiveQuotations.size(); k++) {
								if (shownLiveQuotations.get(k) == i) {
									removeLiveQ(qs.get(shownLiveQuotations
											.get(k)));
									shownLiveQuotations.remove(k);
									break;
								}
							}
						}
					}
				}

				// no quotation at this time?
				if (!foundOneOrMoreQs && isALiveQCurrentlyShown) {
					shownLiveQuotations.clear();
				}
			}
		}
	}

	void showLiveView(boolean animate) {
		// Lower pane becomes the live timeline; isFullScreen goes false because the pane is made
		// visible.
		isLiveView = true;
		isFullScreen = false;
		infoFragmentContainer.setVisibility(View.VISIBLE);

		// An existing live fragment is removed before the replacement so only one instance carries
		// the tag.
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();

		VideoLiveFragment prev = (VideoLiveFragment) getSupportFragmentManager()
				.findFragmentByTag("video_live_view_tag");

		if (prev != null) {
			ft.remove(prev);

		}

		// The new fragment gets the current selection, highlighted code, duration and position;
		// before prepare the duration may not be known, which onPrepared then passes in.
		VideoLiveFragment f = VideoLiveFragment.newInstance(d,
				selectedQuotationPos, selectedCode, this,
				videoView.getDuration(), videoView.getCurrentPosition());
		// A strip from an earlier load is passed immediately.
		if (videoStrip != null) {
			f.updateVideoStrip(videoStrip, videoStrip.size());
		}

		if (animate) {
			ft.setCustomAnimations(R.anim.slide_in_from_top,
					R.anim.slide_out_to_bottom);
		}

		ft.replace(R.id.videoViewerFragmentContainer, f,
				"video_live_view_tag");

		ft.commit();

		// The position is kept while a play request is pending so onPrepared can still play it;
		// the code highlight is handed over once and then cleared.
		if (!playSelectedQ) {
			selectedQuotationPos = -1;
		}
		selectedCode = null;

	}

	void showInfoView(boolean animate) {
		// Lower pane becomes the info fragment, rebuilt with the tab that was last selected.
		isFullScreen = false;
		isLiveView = false;
		selectedCode = null;
		infoFragmentContainer.setVisibility(View.VISIBLE);

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();

		// Tab positions above -2 count as valid; the current tab of the old fragment wins over the
		// stored one.
		if (docInfoFragment != null
				&& docInfoFragment.getCurrentSelectedTabPos() > -2) {
			lastSelectedTab = docInfoFragment.getCurrentSelectedTabPos();
		}

		docInfoFragment = DocInfoMainFragment.newInstance(d, lastSelectedTab,
				this);

		// Reset so a later showInfoView without a tab does not reuse this one.
		lastSelectedTab = -1;

		if (animate) {
			ft.setCustomAnimations(R.anim.slide_in_from_bottom,
					R.anim.slide_out_to_top);
		}

		ft.replace(R.id.videoViewerFragmentContainer, docInfoFragment,
				"doc_info_main");
		ft.commit();

	}

	void showBottomFragment() {
		// Only the flag and the pane's visibility change; no fragment transaction happens.
		isFullScreen = false;
		infoFragmentContainer.setVisibility(View.VISIBLE);
	}

	void hideBottomFragment() {
		isFullScreen = true;
		infoFragmentContainer.setVisibility(View.GONE);
	}

	/**
	 * show popup when code is clicked
	 */
	private void showCodePopup(View v, final Code c,
			boolean fromLinkCodesDialog) {

		// The popup anchors to v, the view that was clicked.
		PopupMenu popup = new PopupMenu(this, v);

		MenuInflater inflater = popup.getMenuInflater();

		// In the document the menu includes show details; the coding dialog variant has comment,
		// rename and color only, each wired the same way.
		if (!fromLinkCodesDialog) {
			inflater.inflate(R.menu.code_popup_in_doc, popup.getMenu());

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {

					switch (item.getItemId()) {

					case R.id.action_show_details:
						showCodeDetails(c, false);
						break;
					case R.id.action_comment:
						FragmentHelper.showEditText(VideoViewerActivity.this,
								getSupportFragmentManager(), null,
								VideoViewerActivity.this, c.getComment(),
								DialogEditText.TYPE_CHANGE_COMMENT, c, false);
						break;
					case R.id.action_rename:
						// show rename dialog
						FragmentHelper.showEditText(VideoViewerActivity.this,
								getSupportFragmentManager(), null,
								VideoViewerActivity.this, c.getName(),
								DialogEditText.TYPE_CHANGE_C_NAME, c, false);
						break;
					case R.id.action_pick_color:
						FragmentHelper.showColorPickerDialog(
								VideoViewerActivity.this,
								getSupportFragmentManager(), c,
								new ColorPickerFragment.ColorPickerListener() {

									@Override
									public void onColorPicked(int color, Code c) {
										DBUtil.changeCodeColor(
												VideoViewerActivity.this,
												VideoViewerActivity.this, c,
												color, refreshView);
									}
								});
						break;
					}
					return true;
				}
			});

		} else {
			// Same handlers as above without the details item.
			inflater.inflate(R.menu.code_popup_in_coding_dialog, popup.getMenu());

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {

					switch (item.getItemId()) {

					case R.id.action_comment:
						FragmentHelper.showEditText(VideoViewerActivity.this,
								getSupportFragmentManager(), null,
								VideoViewerActivity.this, c.getComment(),
								DialogEditText.TYPE_CHANGE_COMMENT, c, false);
						break;
					case R.id.action_rename:
						// show rename dialog
						FragmentHelper.showEditText(VideoViewerActivity.this,
								getSupportFragmentManager(), null,
								VideoViewerActivity.this, c.getName(),
								DialogEditText.TYPE_CHANGE_C_NAME, c, false);
						break;
					case R.id.action_pick_color:
						FragmentHelper.showColorPickerDialog(
								VideoViewerActivity.this,
								getSupportFragmentManager(), c,
								new ColorPickerFragment.ColorPickerListener() {

									@Override
									public void onColorPicked(int color, Code c) {
										DBUtil.changeCodeColor(
												VideoViewerActivity.this,
												VideoViewerActivity.this, c,
												color, refreshView);
									}
								});
						break;
					}
					return true;
				}
			});

		}
		popup.show();
	}

	/**
	 * show popup when quotation is clicked
	 */
	private void showQuotationPopup(View v, final Quotation q, final Doc d) {

		// The parameter d hides the field of the same name within this method.
		PopupMenu popup = new PopupMenu(this, v);

		MenuInflater inflater = popup.getMenuInflater();

		inflater.inflate(R.menu.audio_quotation_popup, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {

				switch (item.getItemId()) {

				case R.id.action_show_details:
					// The position is looked up in the passed d; details open in selection mode.
					showQuotation(Util.getQuotationPos(q, d), true, true, true,
							false);
					break;
				case R.id.action_delete:
					confirmDeleteQuotation(q);
					break;
				case R.id.action_comment:
					FragmentHelper.showEditText(VideoViewerActivity.this,
							getSupportFragmentManager(), null,
							VideoViewerActivity.this, q.getComment(),
							DialogEditText.TYPE_CHANGE_COMMENT, q, false);
					break;
				case R.id.action_rename:
					// show rename dialog
					FragmentHelper.showEditText(VideoViewerActivity.this,
							getSupportFragmentManager(), null,
							VideoViewerActivity.this, q.getName(),
							DialogEditText.TYPE_CHANGE_Q_NAME, q, false);
					break;
				case R.id.action_edit_in_doc:
					onShowQInDocFromQList(q, d, false);
					break;
				case R.id.action_play_in_doc:
					playQuotation(q);
					break;
				}
				return true;
			}
		});
		// The popup opens only when a d was passed.
		if (d != null) {
			popup.show();
		}
	}

	private void showCodeDetails(Code c, boolean addToBackStack) {
		// addToBackStack is not passed on; the dialog shows c in the context of d.
		FragmentHelper.showCodeDetailsDialog(getSupportFragmentManager(), c, d,
				this);
	}

	private void showCodeInDoc(Code c) {
		// The code name is stored so a newly created live fragment can highlight it; an existing
		// live fragment is told directly.
		selectedCode = c.getName();
		VideoLiveFragment f = (VideoLiveFragment) getSupportFragmentManager()
				.findFragmentByTag("video_live_view_tag");
		if (f != null && f.isAdded()) {
			f.setSelectedCode(c.getName());
		} else {
			showLiveView(true);
		}
	}

	private void dismissAllDialogs() {
		// Only details fragments shown as dialogs are dismissed; a details fragment embedded in
		// the pane has no dialog and stays.
		QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager()
				.findFragmentByTag("quotation_details_fragment");
		if (f != null && f.isAdded() && f.getDialog() != null) {
			f.dismiss();
		}

		CodeDetailsFragment fc = (CodeDetailsFragment) getSupportFragmentManager()
				.findFragmentByTag("code_details_fragment");
		if (fc != null && fc.isAdded() && fc.getDialog() != null) {
			fc.dismiss();
		}
	}

	private void confirmSwitchDocument(final Doc d, final int pos) {

		// The parameter d is the document to open; the message uses this.d for the one being left.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					switchToDocument(d, pos);
					dialog.dismiss();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.cancel();
					break;
				}
			}
		};

		new AlertDialog.Builder(this).setTitle("Leave document")
				.setMessage("Do you want to leave the current document '" + this.d.getName() + "' and open '" +
						d.getName() + "'")
				.setPositiveButton(R.string.yes, dialogClickListener)
				.setNegativeButton(R.string.cancel, dialogClickListener).show();
	}

	private void switchToDocument(Doc d, int pos) {

		// The target viewer is chosen by the first matching substring of the MIME type in the
		// order audio, video, image, text; a type matching none of them does nothing.
		if (d.getDataSource().getMime().contains("audio")) {
			Intent i = new Intent(this, AudioViewerActivity.class);
			i.putExtra("atlas_document", d);
			i.putExtra("atlas_project", p);
			i.putExtra("atlas_quotation_pos", pos);
			// FLAG_ACTIVITY_FORWARD_RESULT hands the result this activity would return to the new
			// activity, which then returns it to the caller; this one finishes.
			startActivity(i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
			finish();
		} else if (d.getDataSource().getMime().contains("video")) {
			Intent i = new Intent(this, VideoViewerActivity.class);
			i.putExtra("atlas_quotation_pos", pos);
			i.putExtra("atlas_document", d);
			i.putExtra("atlas_project", p);
			// Only the video branch dismisses open details dialogs first.
			dismissAllDialogs();
			startActivity(i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));

			finish();
		} else if (d.getDataSource().getMime().contains("image")) {

			Intent i = new Intent(this, ImageViewerActivity.class);
			i.putExtra("atlas_document", d);
			i.putExtra("atlas_project", p);
			i.putExtra("atlas_quotation_pos", pos);
			startActivity(i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));

			finish();
		} else if (d.getDataSource().getMime().contains("text")) {

			Intent i = new Intent(this, TextViewerActivity.class);
			i.putExtra("atlas_quotation_pos", pos);
			i.putExtra("atlas_document", d);
			i.putExtra("atlas_project", p);
			startActivity(i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));

			finish();
		}

	}

	private void playQuotation(Quotation q) {
		// Selecting the quotation first may seek to its start or select it in the live fragment.
		showQuotation(Util.getQuotationPos(q, d), true, false, true, false);

		// The bounds let VideoUpdater stop or loop once playback passes the end.
		playQStart = q.getStartTime();
		playQEnd = q.getEndTime();

		if (videoView != null) {
			startPlaying();

			// After a pause from the action bar, playback resumes where it stopped instead of at
			// the quotation start, e.g. paused at 3500 inside 2000 to 5000 resumes at 3500.
			if (!playQPaused) {
				videoView.seekTo((int) playQStart);
			}
			playQPaused = false;

			if (mActionMode != null) {
				mActionMode.invalidate();
			}

		} else {
			// Without a player the quotation playback state is cleared.
			playQStart = playQEnd = -1;
			playQPaused = false;
		}
	}

	private void confirmDeleteQuotation(final Quotation q) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					DBUtil.deleteQuotation(VideoViewerActivity.this, q, d,
							VideoViewerActivity.this, refreshView);
					dialog.dismiss();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.cancel();
					break;
				}
			}
		};

		// The confirmation names the quotation if it has a non-empty name; the delete runs through
		// DBUtil only after the positive button.
		String qName = q.getName();
		String msg = getString(R.string.confirm_delete_quotation);
		if (qName != null && qName.length() > 0) {
			msg = getString(R.string.confirm_delete_quotation_with_name)
					+ qName + "'?";
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.confirm_delete_quotation_title)
				.setMessage(msg)
				.setPositiveButton(R.string.yes, dialogClickListener)
				.setNegativeButton(R.string.cancel, dialogClickListener).show();
	}

	private void hideQOverlay() {
		// Clearing isALiveQCurrentlyShown means handleShowLiveQs will not clear its list on an
		// empty stretch until a new overlay is added.
		isQOverlayVisible = false;
		isALiveQCurrentlyShown = false;
		overlayContainer.animate().alpha(0);
	}

	private void showQOverlay() {
		// Fades the container back in; overlays added while hidden are shown with it.
		isQOverlayVisible = true;
		overlayContainer.animate().alpha(1);
	}

	private void clearOverlays() {
		// Drops both the index list and every overlay view at once.
		shownLiveQuotations.clear();

		overlayContainer.removeAllViews();
	}

	@SuppressWarnings("deprecation")
	public void addLiveQuotationOverlay(Quotation q) {
		// Marks that an overlay exists, which lets handleShowLiveQs clear its list when no
		// quotation matches.
		isALiveQCurrentlyShown = true;

		View liveQView = getLiveQuotationView(q);

		if (liveQView != null && liveQZones != null) {

			overlayContainer.addView(liveQView);

			// Animation length is half the quotation length capped at 2000, so at most 1000 ms; an
			// 800 ms quotation fades in over 400 ms.
			long duration = q.getEndTime() - q.getStartTime();
			if (duration > 2000) {
				duration = 2000;
			}

			// handleShowLiveQs adds the index before calling this, so the count of other overlays
			// on screen is the list size minus one.
			int parallelQCount = 0;
			if (shownLiveQuotations != null) {
				parallelQCount = shownLiveQuotations.size() - 1;
				if (parallelQCount < 0) {
					parallelQCount = 0;
				}
			}

			liveQView.setAlpha(0);

			liveQView.setScaleX(0.3f);
			liveQView.setScaleY(0.3f);

			// Overlay scale grows with the video width in dp: under 300 gives 0.5, under 400 gives
			// 1, under 700 gives 1.2, otherwise 1.5.
			float vvWidth = Util.convertPixelsToDp(videoView.getWidth(), this);
			float scale = 0.5f;
			if (vvWidth < 300) {
				scale = 0.5f;
			} else if (vvWidth < 400) {
				scale = 1;
			} else if (vvWidth < 700) {
				scale = 1.2f;
			} else {
				scale = 1.5f;
			}

			// With fewer parallel overlays than zones, zones are used round-robin by totalQCount,
			// e.g. the tenth overlay (totalQCount 9) uses zone 2.
			if (parallelQCount < liveQZones.length) {
				int pos = totalQCount;
				if (totalQCount >= liveQZones.length) {
					pos = totalQCount % liveQZones.length;
				}

				PointF zone = liveQZones[pos];
				// Zones are null until the first layout; the view stays added with alpha 0 and
				// totalQCount does not advance.
				if (zone == null) {
					return;
				}

				liveQView.setX(zone.x);
				liveQView.setY(zone.y);

				liveQView.animate().setDuration(duration / 2).alpha(1)
						.scaleX(scale).scaleY(scale);

			} else {
				// Beyond the zone count overlays stack at the horizontal center below a third of
				// the height, 120 px apart, e.g. 7 parallel gives one step down.
				int defaultCount = parallelQCount - (liveQZones.length - 1);

				liveQView.setX(videoView.getWidth() / 2);

				liveQView.setY(videoView.getHeight() / 3 + defaultCount * 120);
				liveQView.animate().setDuration(duration / 2).alpha(1)
						.scaleX(scale).scaleY(scale);
			}

			// Counted only when the overlay was placed.
			totalQCount++;
		}

	}

	@SuppressWarnings("deprecation")
	private View getLiveQuotationView(Quotation q) {
		// Inflated against the container for its layout parameters but not attached; the caller
		// adds it.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.video_quotation_element,
				overlayContainer, false);

		// The quotation id is the tag removeLiveQ matches on.
		v.setTag(q.getId());

		TextView qtv = (TextView) v.findViewById(R.id.quotationName);
		// The name is underlined in white and hidden when empty.
		if (q.getName() != null && q.getName().length() > 0) {
			String name = q.getName();
			// TODO make string resource and format
			if (name.length() > 15) {
				// Names over 15 characters are cut to 12 plus "...", so a 20 character name shows
				// as 15 characters.
				name = name.substring(0, 12) + "...";

			}

			qtv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			qtv.setText(name);

			qtv.setTextColor(Color.WHITE);

		} else {
			qtv.setVisibility(View.GONE);
		}

		// Each code name is written in its own color, or in the main text color when the color is
		// -1, and the markup is converted with Html.fromHtml.
		TextView codesTxt = (TextView) v.findViewById(R.id.codesTxt);
		ArrayList<Code> cs = q.getCodes();

		if (cs != null && cs.size() > 0) {
			StringBuffer sb = new StringBuffer();

			sb.append("<html>");

			for (int i = 0; i < cs.size(); i++) {
				Code c = cs.get(i);
				if (c.getColor() != -1) {
					sb.append("<font color=\"#"
							+ Util.getHexStringOfInt(c.getColor(), false)
							+ "\">" + c.getName() + " </font>");
				} else {
					sb.append("<font color=\"#"
							+ Util.getHexStringOfInt(
									getResources().getColor(R.color.atlas_txt_main), false)
							+ "\">" + c.getName() + " </font>");
				}
			}
			sb.append("</p>");
			sb.append("</html>");

			String codeHtml = sb.toString();

			codesTxt.setText(Html.fromHtml(codeHtml));

		} else {
			codesTxt.setVisibility(View.GONE);
		}

		return v;
	}

	public void removeLiveQ(final Quotation q) {
		// Finds the first overlay tagged with q's id and animates it out; the view is removed only
		// when the animation ends.
		int liveQCount = overlayContainer.getChildCount();
		for (int i = 0; i < liveQCount; i++) {
			View v = overlayContainer.getChildAt(i);
			if (((Integer) v.getTag()) == q.getId()) {
				// Same timing as the fade-in: half the quotation length, capped at 1000 ms.
				long duration = q.getEndTime() - q.getStartTime();
				if (duration > 2000) {
					duration = 2000;
				}

				// The overlay slides 200 px left or right, picked at random.
				float translateX = 200;
				if (new Random().nextBoolean()) {
					translateX = 200;
				} else {
					translateX = -200;
				}
				v.animate()
						.setDuration(duration / 2)
						.alpha(0)
						.scaleX(0)
						.scaleY(0)
						.translationXBy(translateX)
						.setListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								// The view is looked up again by tag because the child index may
								// have changed during the animation.
								if (overlayContainer != null) {
									for (int j = 0; j < overlayContainer
											.getChildCount(); j++) {
										View v = overlayContainer
												.getChildAt(j);
										if (((Integer) v.getTag()) == q.getId()) {
											overlayContainer.removeViewAt(j);
										}
									}
								}

							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}
						});
				break;
			}
		}

	}

	private void seekTo(int ms) {
		// Seeks and also updates the live fragment.
		seekTo(ms, true);
	}

	private void seekTo(int ms, boolean updateLiveView) {
		// Overlays are updated before the player moves, then the seek bar, static bar and text
		// follow.
		handleShowLiveQs(ms);

		videoView.seekTo(ms);
		seekBar.setProgress(ms);
		staticProgressBar.setProgress(ms);
		updateProgressTxt(ms);
		// onUpdateMediaTimeOnly passes false, so the live fragment is not updated there.
		if (updateLiveView) {
			updateLiveView(ms);
		}
	}

	void updateLiveView(long time) {
		// The fragment is updated even if it is not yet added.
		VideoLiveFragment f = (VideoLiveFragment) getSupportFragmentManager()
				.findFragmentByTag("video_live_view_tag");
		if (f != null) {
			f.updateCurrentPos(time);
		}
	}

	void showQuotation(int pos, boolean addToBackStack,
					   boolean showDetails, boolean selectionMode,
					   boolean forceLiveView) {

		// pos must be a valid index of d.getQuotations(); otherwise the list throws.
		Quotation q = d.getQuotations().get(pos);
		showQuotation(q, pos, d, addToBackStack, showDetails, selectionMode,
				forceLiveView);
	}

	void showQuotation(Quotation q, int pos, Doc d,
					   boolean addToBackStack, boolean showDetails,
					   boolean selectionMode, boolean forceLiveView) {

		// Selection becomes exactly this one quotation, looked up again by position in the passed
		// d.
		selectedQuotationPos = pos;
		this.selectedQs = new ArrayList<Quotation>(1);
		selectedQs.add(d.getQuotations().get(selectedQuotationPos));

		// Forcing live view builds a new live fragment, which reads selectedQuotationPos;
		// otherwise the selection change opens or updates the action mode.
		if (forceLiveView && isLiveView == false) {
			showLiveView(true);
		} else {
			onQuotationSelectionChanged(selectedQs);
		}

		// The live fragment selects and scrolls to the quotation itself; without it the player
		// seeks to the quotation's start.
		VideoLiveFragment fLive = (VideoLiveFragment) getSupportFragmentManager()
				.findFragmentByTag("video_live_view_tag");
		if (fLive != null && fLive.isAdded()) {
			fLive.selectQuotation(pos, selectionMode, true);
		} else {
			seekTo((int) q.getStartTime());
		}

		if (showDetails) {
			QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager()
					.findFragmentByTag("quotation_details_fragment");
			// An open details fragment just switches to q instead of opening another.
			if (f != null && f.isAdded()) {
				f.changeQ(q);

			} else {
				// Stays 0 without a container, so the embedded layout is then not used.
				float infoFragmentWidth = 0;
				if (infoFragmentContainer != null) {
					infoFragmentWidth = Util.convertPixelsToDp(
							infoFragmentContainer.getWidth(), this);
				}

				// In landscape with a pane wider than 300 dp, details are embedded in the pane
				// with a back stack entry; otherwise they open as a dialog.
				if (Util.getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE
						&& infoFragmentWidth > 300
						&& infoFragmentContainer != null) {
					QuotationsDetailsFragment f1 = QuotationsDetailsFragment
							.newInstance(q, d, this);
					android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.videoViewerFragmentContainer, f1,
									"quotation_details_fragment")
							.addToBackStack(null);

					ft.commit();
				} else {
					FragmentHelper.showQuotationDetailsDialog(
							getSupportFragmentManager(), q, d, addToBackStack,
							this);
				}
			}
		} else {

			// Without details, an already open details fragment still follows the new selection.
			QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager()
					.findFragmentByTag("quotation_details_fragment");
			if (f != null && f.isAdded()) {
				f.changeQ(q);

			} else if (infoFragmentContainer != null && isLiveView) {
			}

		}
	}

	private void updateProject(ArrayList<Code> cs, Quotation q) {
		// Copies the new codes into p's copy of the document's quotation; any exception there,
		// such as a -1 position, leaves p unchanged.
		int docPos = Util.getDocPos(d, p);
		try {
			p.getPrimDocs().get(docPos).getQuotations()
					.get(Util.getQuotationPos(q, d)).swapCodes(cs);
		} catch (Exception e) {

		}
	}

	private void showVideoControl() {

		// Any reveal counts as interaction, even when the controls are already visible.
		lastControlInteraction = System.currentTimeMillis();

		// Only hidden controls are revealed: the static time text is hidden, a hide check is
		// queued, and the controls animate back to full alpha and height.
		if (playPauseButton.getVisibility() != View.VISIBLE) {
			progressTxtStatic.setVisibility(View.INVISIBLE);
			handler.postDelayed(vcUpdater, HIDE_VC_DELAY);

			playPauseButton.setVisibility(View.VISIBLE);

			videoControlBottom.setVisibility(View.VISIBLE);

			playPauseButton.animate().alpha(1).scaleY(1);
			videoControlBottom.animate().alpha(1).scaleY(1);
		}

	}

	/**
	 * Hide check: while a live quotation is being recorded the stamp is refreshed so the controls
	 * stay; with recent interaction it checks again 2500 ms later; otherwise it hides once and
	 * sets the stamp to -1, which ends the loop.
	 */
	Runnable vcUpdater = new Runnable() {

		@Override
		public void run() {

			if (createLiveQStart > -1) {
				lastControlInteraction = System.currentTimeMillis();
			}

			// Interaction at 0 and a check at 2500 gives 2500, not less than the delay, so the
			// controls hide.
			if (System.currentTimeMillis() - lastControlInteraction < HIDE_VC_DELAY) {
				handler.postDelayed(this, HIDE_VC_DELAY);
			} else if (lastControlInteraction > -1) {
				// Runs only when the stamp is set; after a manual hide the stamp is -1 and the
				// loop ends silently.
				hideVideoControl();
				lastControlInteraction = -1;
			}

		}
	};

	private void hideVideoControl() {

		// Both animate to zero alpha and height; the shared listener finishes the hide.
		playPauseButton.animate().alpha(0).scaleY(0)
				.setListener(hideVCAnimationListener);
		videoControlBottom.animate().alpha(0).scaleY(0)
				.setListener(hideVCAnimationListener);
	}

	/**
	 * When a hide animation ends, the controls become invisible, the static time text shows, and
	 * the listener detaches from both animators so later show animations do not hide them again.
	 */
	private Animator.AnimatorListener hideVCAnimationListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			progressTxtStatic.setVisibility(View.VISIBLE);
			playPauseButton.setVisibility(View.INVISIBLE);
			playPauseButton.animate().setListener(null);

			videoControlBottom.setVisibility(View.INVISIBLE);
			videoControlBottom.animate().setListener(null);
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}
	};

	/**
	 * Polls while the player is playing and reposts itself every 100 ms; it stops when playback
	 * pauses and startPlaying posts it again.
	 */
	class VideoUpdater implements Runnable {

		@Override
		public void run() {

			if (videoView.isPlaying()) {
				int runTime = videoView.getCurrentPosition();

				// While recording a live quotation the indicator shows elapsed seconds and
				// hundredths: start 10000 and position 12345 give 2 s and (2345 - 2000) / 10 = 34,
				// shown as "02.34".
				if (createLiveQStart > -1) {

					int secs = (runTime - createLiveQStart) / 1000;
					int rest = (runTime - createLiveQStart - secs * 1000) / 10;

					String sString = "" + secs;
					if (secs < 10) {
						sString = "0" + secs;
					}

					String restString = "" + rest;
					if (rest < 10) {
						restString = "0" + rest;
					}
					createLiveQIndicator.setText(sString + "." + restString);
				}

				// Seek bar, static bar, time text, overlays and live fragment all follow the same
				// polled position.
				seekBar.setProgress(runTime);

				staticProgressBar.setProgress(runTime);

				updateProgressTxt(runTime);
				handleShowLiveQs(runTime);

				updateLiveView(runTime);

				// Once playback passes the quotation end it either replays the first selected
				// quotation or pauses; in both cases this run does not repost, and a replay posts
				// a new loop through startPlaying.
				if (playQEnd > -1 && runTime > playQEnd) {
					if (isRepeatQMode) {
						playQuotation(selectedQs.get(0));
					} else {
						playQStart = -1;
						playQEnd = -1;
						pausePlaying();
					}
				} else {
					handler.postDelayed(this, 100);
				}
			}

		}

	};

	@Override
	public void logDebug(String msg) {
		// Debug output goes to the system log under a fixed tag.
		Log.d("atlas.ti", msg);
	}

	@Override
	public void onDeleteDocFromDetails(Doc d) {
	}

	@Override
	public void onOpenDocFromDocDetails(Doc d) {
	}

	@Override
	public void onMapClicked(Locatable l) {
		// Opens a map dialog for l with this activity as location listener.
		FragmentHelper.showMapDialog(this, getSupportFragmentManager(), l,
				this, null);

	}

	@Override
	public void onTextUpdated(int type, String newText, Commentable toChange) {
		// Applies the text from the edit dialog by type, each through DBUtil with refreshView.
		switch (type) {

		case DialogEditText.TYPE_CHANGE_COMMENT:

			DBUtil.updateComment(this, toChange, this, newText, refreshView);
			// The edit dialog's back stack entry and everything above it are popped after a
			// comment change.
			getSupportFragmentManager().popBackStack(
					"edit_txt_fragment",
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			break;

		case DialogEditText.TYPE_CHANGE_Q_NAME:
			DBUtil.renameQuotation(this, this, (Quotation) toChange, newText,
					refreshView);
			break;
		case DialogEditText.TYPE_CHANGE_D_NAME:

			DBUtil.renameDoc(this, this, (Doc) toChange, newText, projectFolder,
					refreshView);

			break;
		case DialogEditText.TYPE_CHANGE_C_NAME:

			// An empty code name is rejected with a toast and the rename dialog reopens with the
			// current name.
			if (newText != null && newText.length() > 0) {
				DBUtil.renameCode(this, this, (Code) toChange, newText,
						refreshView);
			} else {
				Toast.makeText(this, "Please enter a name", Toast.LENGTH_LONG)
						.show();
				FragmentHelper.showEditText(this, getSupportFragmentManager(),
						null, this, ((Code) toChange).getName(),
						DialogEditText.TYPE_CHANGE_C_NAME, toChange, false);
			}

			break;
		}

	}

	@Override
	public void onCancelEditText() {
		// Popping inclusively removes the edit dialog entry and anything added after it.
		getSupportFragmentManager().popBackStack("edit_txt_fragment",
				FragmentManager.POP_BACK_STACK_INCLUSIVE);

	}

	@Override
	public void onShowQInDocFromQList(Quotation q, Doc d, boolean openDetails) {

		// Without a d, the document is looked up in p from the quotation.
		if (d == null) {
			d = Util.getDocOfQ(p, q);
		}

		int qPos = Util.getQuotationPos(q, d);

		if (d != null) {
			// Documents are compared by name; in the same document dialogs close and the quotation
			// is selected only if it is not already selected, otherwise the user confirms
			// switching documents.
			if (this.d.getName().equals(d.getName())) {
				// same video, no need to reload
				dismissAllDialogs();
				if (selectedQuotationPos != qPos) {
					showQuotation(q, Util.getQuotationPos(q, d), d, false,
							openDetails, true, false);
				}
			} else {
				confirmSwitchDocument(d, qPos);
			}
		} else {

			// When no d is found, the quotation's parent document name decides whether it belongs
			// to the open document; it is then shown with details as requested and live view
			// forced.
			if (this.d.getName().equals(q.getParentDocument()) && Util.getQuotationPos(q, this.d) > -1) {
				// same video, no need to reload
				dismissAllDialogs();

				selectedQuotationPos = qPos = Util.getQuotationPos(q, this.d);
				dismissAllDialogs();
				showQuotation(qPos, false, openDetails, true, true);
			} else if (d != null) {
				confirmSwitchDocument(d, qPos);
			}
		}
	}

	@Override
	public void onShowQuotationDetails(Quotation q, boolean addToBackStack) {
		// Details are shown with selection mode on.
		showQuotation(Util.getQuotationPos(q, d), addToBackStack, true, true,
				false);
	}

	@Override
	public void onShowQuotationPopup(View v, Quotation q, Doc d) {
		showQuotationPopup(v, q, d);

	}

	@Override
	public void onPlayQuotation(Quotation q) {
		playQuotation(q);

	}

	@Override
	public boolean isQSelected(Quotation q) {
		// Selection is matched by UUID; q.getUuid() must not return null.
		return q.getUuid().equals(selectedQUuid);
	}

	@Override
	public void onShowQInDocFromQDetails(Doc d, int qPos) {
	}

	@Override
	public void onEditQuotationComment(Quotation q) {
		FragmentHelper.showEditText(this, getSupportFragmentManager(), null,
				this, q.getComment(), DialogEditText.TYPE_CHANGE_COMMENT, q, false);
	}

	@Override
	public void onEditQuotationName(Quotation q) {
		FragmentHelper.showEditText(this, getSupportFragmentManager(), null,
				this, q.getName(), DialogEditText.TYPE_CHANGE_Q_NAME, q, false);

	}

	@Override
	public void onDeleteQuotationFromDetails(Quotation q, Doc d) {
		confirmDeleteQuotation(q);
	}

	@Override
	public void onShowNextQ(Quotation current, Doc d) {
		// Quotations are matched by id, and the step wraps around: with 5 quotations the one after
		// index 4 is index 0.
		ArrayList<Quotation> qs = d.getQuotations();
		if (qs != null) {
			for (int i = 0; i < qs.size(); i++) {
				if (current.getId() == qs.get(i).getId()) {
					// found current
					if (qs.size() > i + 1) {
						// Next quotation opens with details.
						showQuotation(i + 1, false, true, true, false);
					} else {
						// Wraps to the first quotation.
						showQuotation(0, false, true, true, false);
					}
					break;
				}

			}
		}

	}

	@Override
	public void onShowPrevQ(Quotation current, Doc d) {
		ArrayList<Quotation> qs = d.getQuotations();
		if (qs != null) {
			for (int i = 0; i < qs.size(); i++) {
				if (current.getId() == qs.get(i).getId()) {
					// found current
					if (i > 0) {
						// Previous quotation opens with details.
						showQuotation(i - 1, false, true, true, false);
					} else {
						// Wraps from the first quotation to the last.
						showQuotation(qs.size() - 1, false, true, true, false);
					}
					break;
				}

			}
		}

	}

	@Override
	public void onPlayQ(Quotation current, Doc d) {
		// Toggles: a running quotation playback pauses, otherwise current starts playing.
		if (playQStart > -1) {
			pausePlaying();
		} else {
			playQuotation(current);
		}
	}

	@Override
	public void onCodeListElementClicked(Code c, boolean addToBackStack) {
		// Highlights the code in the live view first, then closes any details dialogs.
		showCodeInDoc(c);

		dismissAllDialogs();

	}

	@Override
	public void onAboutCodeClicked(Code c) {
		showCodeDetails(c, false);
	}

	@Override
	public void onAddCodeClicked(Code c) {
	}

	@Override
	public void onShowCodePopup(View v, Code c, boolean fromQDetails) {

		// Always opens the document variant of the code popup, whatever fromQDetails says.
		showCodePopup(v, c, false);
	}

	@Override
	public void onShowEditCodes(Quotation q) {
		// The dialog lists p's codes; confirming swaps q's codes through DBUtil.
		FragmentHelper.showAddCodeToQuotationDialog(this,
				getSupportFragmentManager(), q, p.getCodes(),
				new DialogEditCodes.EditCodesDialogListener() {

					@Override
					public void onSwapCodes(ArrayList<Code> codes, Quotation q) {
						DBUtil.swapCodesForQuotation(VideoViewerActivity.this,
								VideoViewerActivity.this, q, codes, refreshView);
					}

					@Override
					public void onShowLinkCodePopup(View v, Code c) {
						// Codes inside this dialog get the popup variant without details.
						showCodePopup(v, c, true);
					}
				}, this);
	}

	@Override
	public void onDeleteCodeFromDetails(Code c) {
	}

	@Override
	public void onCodeColorChanged(int color, Code c) {
		DBUtil.changeCodeColor(this, this, c, color, refreshView);

	}

	@Override
	public void onQuotationAdded(Quotation q) {
		// A quotation created in the live fragment is persisted like any other.
		addQuotation(q);

	}

	@Override
	public void onQuotationPosEdited(Quotation q) {

		// New bounds are persisted; quotationPosEdited below then flags the thumbnail.
		DBUtil.editQuotationPos(this, this, q, refreshView);
	}

	@Override
	public void toggleLiveViewFullscreen() {
	}

	@Override
	public void onUpdateVisibleQuotations(ArrayList<Quotation> visibleQs) {
		DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		// Forwarded only while the info list is in dynamic mode.
		if (f != null && f.isDynamicQList) {
			f.notifyVisibleQuotationsChanged(visibleQs);
		}
	}

	@Override
	public boolean isDynamicQList() {
		DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		// False when no info fragment is attached.
		return (f != null ? f.isDynamicQList : false);
	}

	@Override
	public void onQuotationSelectionChanged(ArrayList<Quotation> selectedQs) {

		// Stored even when null or empty; the UUID and list refresh follow only for a non-empty
		// selection.
		this.selectedQs = selectedQs;
		if (selectedQs != null && selectedQs.size() > 0) {
			selectedQUuid = selectedQs.get(0).getUuid();

			DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
					.findFragmentByTag("doc_info_main");
			if (f != null) {
				f.notifyQuotationDataSetChanged();
			}
		}

		// With no action mode yet, a non-empty selection starts one; a single quotation shows its
		// name and code count, several show their number.
		if (mActionMode == null) {

			if (selectedQs != null && selectedQs.size() > 0) {
				// startActionMode calls onCreateActionMode, which inflates the quotation menu
				// because selectedQs is already set.
				mActionMode = startActionMode(this);

				if (selectedQs.size() == 1) {
					String name = selectedQs.get(0).getName();
					if (name == null || name.length() < 1) {
						name = getString(R.string.unnamed_quotation);
					}
					// TODO optimize strings
					mActionMode.setTitle(name);
					mActionMode.setSubtitle("Codes: "
							+ selectedQs.get(0).getCodes().size());
				} else {
					mActionMode.setTitle("Select");
					mActionMode.setSubtitle("" + selectedQs.size());
				}
			}

		} else {

			// With an action mode open, the titles are updated or, for an empty selection, the
			// mode finishes, which runs onDestroyActionMode and clears all selection state.
			if (selectedQs != null && selectedQs.size() != 0) {
				if (selectedQs.size() == 1) {
					String name = selectedQs.get(0).getName();
					if (name == null || name.length() < 1) {
						name = getString(R.string.unnamed_quotation);
					}
					// TODO optimize strings
					mActionMode.setTitle(name);
					mActionMode.setSubtitle("Codes: "
							+ selectedQs.get(0).getCodes().size());
				} else {
					mActionMode.setTitle("Selected");
					mActionMode.setSubtitle("" + selectedQs.size());
				}
			} else {
				// Finishing resets the selection and playback fields in onDestroyActionMode.
				mActionMode.finish();
			}

		}

		// Any selection change stops quotation playback.
		if (playQStart > -1) {
			pausePlaying();
		}

	}

	@Override
	public void onPlayerSeek(final int newTime, final boolean updateMedia,
			final boolean showVideoControl) {
		// Runs on the UI thread because it touches views.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (showVideoControl) {
					showVideoControl();
				}

				// With updateMedia the player seeks as well; otherwise only the bars and time text
				// move and the overlays stay.
				if (updateMedia) {
					seekTo(newTime);
				} else {
					// The bars and text follow without moving the player.
					seekBar.setProgress(newTime);
					staticProgressBar.setProgress(newTime);
					updateProgressTxt(newTime);
				}

			}
		});

	}

	@Override
	public void onUpdateMediaTimeOnly(final int newTime) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The player seeks but the live fragment is not told.
				seekTo(newTime, false);
			}
		});
	}

	@Override
	public boolean isPlaying() {
		// False before the views exist.
		return videoView != null && videoView.isPlaying();
	}

	@Override
	public void docAddedtoProject(Doc d, Project p, boolean isNewProject) {
	}

	@Override
	public void addDocFailed(int reason, Doc d, Project p) {
	}

	@Override
	public void projectRenamed(Project p) {
	}

	@Override
	public void projectDeleted(Project p) {
	}

	@Override
	public void projectAdded(Project p) {
	}

	@Override
	public void projectUpdated(Project p) {
	}

	@Override
	public void allProjectsLoaded(ArrayList<Project> ps) {
	}

	@Override
	public void documentDeleted(Doc d) {
	}

	@Override
	public void documentRenamed(Doc d, String oldName) {
		DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f != null && f.isAdded()) {
			f.setName(d);
		}
		// Marks the result so the caller can tell something changed; every callback that changes
		// data below sets it too.
		setResult(Util.RESULT_UPDATE);

	}

	@Override
	public void commentEdited(Commentable c) {
		// Only the fragment showing the changed kind of object is updated; d's own comment is
		// copied locally first.
		if (c instanceof Doc) {
			d.setComment(c.getComment());

			DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
					.findFragmentByTag("doc_info_main");
			if (f != null && f.isAdded()) {
				f.setComment(c);
			}
		} else if (c instanceof Quotation) {
			QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager()
					.findFragmentByTag("quotation_details_fragment");
			if (f != null && f.isAdded()) {
				f.updateComment(c.getComment());
			}
		} else if (c instanceof Code) {
			CodeDetailsFragment f = (CodeDetailsFragment) getSupportFragmentManager()
					.findFragmentByTag("code_details_fragment");
			if (f != null && f.isAdded()) {
				f.updateComment(c.getComment());
			}
		}

		setResult(Util.RESULT_UPDATE);
	}

	@Override
	public void quotationAdded(Doc d, Quotation q) {
		// d is replaced by the instance DBUtil returns so later index lookups see the new
		// quotation.
		this.d = d;

		VideoLiveFragment f = (VideoLiveFragment) getSupportFragmentManager()
				.findFragmentByTag("video_live_view_tag");

		// The live fragment selects the new quotation by its index; without it the selection is
		// set here, which opens the action mode.
		if (f != null && f.isAdded()) {
			f.quotationAdded(Util.getQuotationPos(q, d));

		} else {
			ArrayList<Quotation> sQ = new ArrayList<Quotation>();
			sQ.add(q);
			onQuotationSelectionChanged(sQ);

		}

		DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f2 != null && f2.isAdded()) {
			f2.notifyQuotationAdded(d);
		}

		setResult(Util.RESULT_UPDATE);
	}

	@Override
	public void quotationPosEdited(Quotation q) {
		// Flags the quotation so its thumbnail is rebuilt for the new range.
		q.requestThumbUpdate = true;

		DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f2 != null && f2.isAdded()) {
			f2.notifyQuotationChanged(d);
		}
		setResult(Util.RESULT_UPDATE);

	}

	@Override
	public void quotationRenamed(Quotation q) {
		QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager()
				.findFragmentByTag("quotation_details_fragment");

		// Updates the details fragment even when it is not added.
		if (f != null) {
			f.updateName(q.getName());
		}

		DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f2 != null && f2.isAdded()) {
			f2.notifyQuotationChanged(d);
		}

		setResult(Util.RESULT_UPDATE);
	}

	@Override
	public void quotationDeleted(Quotation q, Doc d) {
		// d is replaced by the returned instance and any details dialog is dismissed.
		this.d = d;
		dismissAllDialogs();

		VideoLiveFragment f = (VideoLiveFragment) getSupportFragmentManager()
				.findFragmentByTag("video_live_view_tag");

		if (f != null && f.isAdded()) {
			// Clears the selection in the live view, then redraws its quotation layout.
			f.selectQuotation(-1, true, false);
			f.updateZs();
		}

		DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f2 != null && f2.isAdded()) {
			f2.notifyQuotationDeleted(d);
		}
		setResult(Util.RESULT_UPDATE);
	}

	@Override
	public void codeAdded(Code c, Quotation q, boolean newlyCreated) {
		QuotationsDetailsFragment qdf = (QuotationsDetailsFragment) getSupportFragmentManager()
				.findFragmentByTag("quotation_details_fragment");
		if (qdf != null && qdf.isAdded()) {
			qdf.notifyUpdate();
		}

		DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f2 != null && f2.isAdded()) {
			f2.notifyQuotationChanged(d);
		}

		setResult(Util.RESULT_UPDATE);
	}

	@Override
	public void codesSwapped(Quotation q, boolean newlyCreated) {
		QuotationsDetailsFragment qdf = (QuotationsDetailsFragment) getSupportFragmentManager()
				.findFragmentByTag("quotation_details_fragment");
		if (qdf != null && qdf.isAdded()) {
			qdf.notifyUpdate();
		}

		// Only newly created links are mirrored into p's copy of the quotation.
		if (newlyCreated) {
			updateProject(q.getCodes(), q);
		}

		DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f2 != null && f2.isAdded()) {
			f2.notifyQuotationChanged(d);
		}

		setResult(Util.RESULT_UPDATE);
	}

	@Override
	public void codesImported(Project p, ArrayList<Code> newCodes) {
	}

	@Override
	public void codeRenamed(Code c) {

		// Refreshes code details, quotation details, the info list and an open edit codes dialog.
		CodeDetailsFragment cdf = (CodeDetailsFragment) getSupportFragmentManager()
				.findFragmentByTag("code_details_fragment");
		if (cdf != null && cdf.isAdded()) {
			cdf.updateName(c.getName());
		}

		QuotationsDetailsFragment qdf = (QuotationsDetailsFragment) getSupportFragmentManager()
				.findFragmentByTag("quotation_details_fragment");
		if (qdf != null && qdf.isAdded()) {
			qdf.notifyUpdate();
		}

		DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f2 != null && f2.isAdded()) {
			f2.notifyCodeChanged();
		}

		// The edit codes dialog is found by its own tag.
		DialogEditCodes ecd = (DialogEditCodes) getSupportFragmentManager()
				.findFragmentByTag("add_code_dialog");
		if (ecd != null && ecd.isAdded()) {
			ecd.notifyChange();
		}

		setResult(Util.RESULT_UPDATE);
	}

	@Override
	public void codeDeleted(Code c) {
	}

	@Override
	public void codeColorUpdated(Code c) {
		QuotationsDetailsFragment qdf = (QuotationsDetailsFragment) getSupportFragmentManager()
				.findFragmentByTag("quotation_details_fragment");
		if (qdf != null && qdf.isAdded()) {
			qdf.notifyUpdate();
		}

		CodeDetailsFragment cdf = (CodeDetailsFragment) getSupportFragmentManager()
				.findFragmentByTag("code_details_fragment");
		if (cdf != null && cdf.isAdded()) {
			cdf.notifyQuotationChanged();
		}

		DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f2 != null && f2.isAdded()) {
			f2.notifyQuotationChanged(d);
		}

		DialogEditCodes ecd = (DialogEditCodes) getSupportFragmentManager()
				.findFragmentByTag("add_code_dialog");
		if (ecd != null && ecd.isAdded()) {
			ecd.notifyChange();
		}

		setResult(Util.RESULT_UPDATE);
	}

	@Override
	public void allCodesLoaded(ArrayList<Code> cs) {
	}

	@Override
	public void docLocationEdited(Doc result) {
		// d is replaced by the returned instance before the info fragment shows the new location.
		this.d = result;

		DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");

		if (f != null && f.isAdded()) {
			f.updateLocation(d);
		}
		setResult(Util.RESULT_UPDATE);

	}

	@Override
	public void memoAddedtoProject(Memo m, Project p) {
	}

	@Override
	public void memoUpdated(Memo m) {
	}

	@Override
	public void memoDeleted(Project p) {
	}
	
	@Override
	public void onUpdateLocation(LatLng newLoc) {
		// Persists the new location for d; docLocationEdited receives the result.
		DBUtil.updateDocLocation(this, d, this, newLoc, refreshView);

	}

	@Override
	public boolean onCreateActionMode(ActionMode mode,
									  Menu menu) {

		// The quotation menu is inflated only for a non-empty selection; returning true starts the
		// mode even with an empty menu.
		if (selectedQs != null && selectedQs.size() > 0) {
			mode.getMenuInflater().inflate(
					R.menu.audio_live_view_context_menu, menu);

		} else if (selectedCode != null) {
		}

		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode,
									   Menu menu) {
		MenuItem playQMenu = menu.findItem(R.id.action_play_q);
		MenuItem repeatQMenu = menu.findItem(R.id.action_repeat_q);

		// The play item shows pause while a quotation plays.
		if (playQStart > -1) {
			playQMenu
					.setIcon(getResources().getDrawable(R.drawable.av_pause));
		} else {
			playQMenu
					.setIcon(getResources().getDrawable(R.drawable.av_play));
		}

		// The repeat item is visible only while a quotation plays or is paused, with its icon
		// showing the repeat state.
		if (playQStart > -1 || playQPaused) {
			// show loop
			repeatQMenu.setVisible(true);
			if (isRepeatQMode) {
				repeatQMenu
						.setIcon(R.drawable.ic_action_repeat_active);
			} else {
				repeatQMenu
						.setIcon(R.drawable.ic_action_repeat_inactive);
			}
		} else {
			// don't show in normal mode
			repeatQMenu.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode,
									   MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {

		case R.id.action_play_q:
			// Pausing from the action bar sets playQPaused so the next play resumes at the current
			// position.
			if (playQStart > -1) {
				pausePlaying();
				playQPaused = true;
			} else {
				playQuotation(selectedQs.get(0));
			}
			break;
		case R.id.action_repeat_q:
			if (playQStart > -1 || playQPaused) {
				// Repeat can only be toggled during or after quotation playback; VideoUpdater
				// reads the flag at the quotation end.
				isRepeatQMode = !isRepeatQMode;
				if (isRepeatQMode) {
					item.setIcon(R.drawable.ic_action_repeat_active);
				} else {
					item.setIcon(R.drawable.ic_action_repeat_inactive);
				}
			}
			break;

		case R.id.action_show_details:
			if (selectedQs != null && selectedQs.size() > 0) {
				showQuotation(Util.getQuotationPos(selectedQs.get(0), d), true,
						true, true, false);
			}
			break;
		case R.id.action_delete:
			// The mode finishes right after the dialog opens; the dialog keeps its own quotation
			// and deletes it on confirmation.
			confirmDeleteQuotation(selectedQs.get(0));

			// Finishing runs onDestroyActionMode, which clears the selection.
			mode.finish();
			break;
		default:
			handled = false;
			break;

		}

		return handled;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Ending the mode resets every selection and quotation playback field.
		mActionMode = null;
		playQStart = playQEnd = -1;
		selectedQUuid = null;
		playQPaused = false;
		selectedQs = null;
		selectedQuotationPos = -1;
		VideoLiveFragment f = (VideoLiveFragment) getSupportFragmentManager()
				.findFragmentByTag("video_live_view_tag");
		if (f != null && f.isAdded()) {
			f.selectQuotation(-1, true, false);
		}

		// Pops the top back stack entry, if any, such as an embedded details fragment.
		getSupportFragmentManager().popBackStack();

		DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager()
				.findFragmentByTag("doc_info_main");
		if (f2 != null) {
			f2.notifyQuotationDataSetChanged();
		}

		// If a details fragment is still attached, the current pane is rebuilt, which replaces it.
		QuotationsDetailsFragment f3 = (QuotationsDetailsFragment) getSupportFragmentManager()
				.findFragmentByTag("quotation_details_fragment");

		if (f3 != null && f3.isAdded()) {
			// The pane matching the current mode is rebuilt without animation.
			if (isLiveView) {
				showLiveView(false);
			} else {
				showInfoView(false);
			}
		}

	}

	class LoadVideoStripTask extends
			AsyncTask<String, Integer, ArrayList<Bitmap>> {

		/**
		 * Set from the constructor; -1 leaves numberOfFrames and frameDuration at their defaults
		 * and no strip is created.
		 */
		int duration = -1;
		/**
		 * Frame count and spacing are recomputed in onPreExecute from the duration.
		 */
		int numberOfFrames = 20;
		int frameDuration = 1000;
		// This task's strip, filled on the UI thread that draws it, and the frames the background
		// loop hands over to it.
		ArrayList<Bitmap> strip;
		Bitmap[] frames;

		/**
		 * duration is the video length in ms from the prepared VideoView.
		 */
		public LoadVideoStripTask(int duration) {
			super();
			this.duration = duration;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (duration > -1) {
				// Under 20 s gives 10 frames, over 60 s gives 20, anything between gives 15.
				if (duration < 20000) {
					numberOfFrames = 10;
				} else if (duration > 1 * 60 * 1000) {
					numberOfFrames = 20;
				} else {
					numberOfFrames = 15;
				}

				// E.g. 45000 ms gives 15 frames of 3000 ms each.
				frameDuration = duration / numberOfFrames;
				// A fresh list is assigned to the static field on the UI thread; each progress
				// update adds the frame just loaded and passes the same list to the fragment.
				videoStrip = strip = new ArrayList<Bitmap>(numberOfFrames);
				// Background slots, one per frame, filled by doInBackground and read in
				// onProgressUpdate.
				frames = new Bitmap[numberOfFrames];
			}

		}

		@Override
		protected ArrayList<Bitmap> doInBackground(String... params) {

			// The video path comes in as the single parameter.
			String filePath = params[0];

			long frameTime = 0;

			for (int i = 0; i < numberOfFrames; i++) {
				// Each frame is taken from the middle of its slot: for 3000 ms slots that is 1500,
				// 4500 and up to 43500.
				frameTime = (long) (frameDuration * i + frameDuration / 2);

				// A time past the end is pulled back to half a slot before the end.
				if (frameTime > duration) {
					frameTime = duration - (frameDuration / 2);
				}

				// Frames are 100 x 100 thumbnails; a failed frame leaves its slot null.
				Bitmap b = ThumbnailFactory.getFrameAt(frameTime, filePath,
						100, 100, VideoViewerActivity.this);

				// frames is null if onPreExecute skipped set-up.
				if (b != null && frames != null) {
					frames[i] = b;
				}

				// Progress is reported in percent before each frame counts as done, so the last
				// report is (n-1)/n, e.g. 95 for 20 frames. The frame's index follows it.
				publishProgress(((int) (((float) i / (float) numberOfFrames) * 100)), i);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Missing frames are skipped, so the strip can hold fewer frames than numberOfFrames.
			if (strip != null && frames[values[1]] != null) {
				strip.add(frames[values[1]]);
			}

			// The fragment receives the progress percent and the strip so far with the expected
			// total frame count.
			VideoLiveFragment f = (VideoLiveFragment) getSupportFragmentManager()
					.findFragmentByTag("video_live_view_tag");
			if (f != null) {
				f.loadingVideoStripProgress(values[0]);
				f.updateVideoStrip(videoStrip, numberOfFrames);
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Bitmap> result) {
			// The strip is built through progress updates, so the null result is not used.
			super.onPostExecute(result);
		}

	}

}
