/*
 * Plays an audio document with a MediaPlayer and lets the user record, select, play, edit and
 * delete time-ranged quotations on it. It shows an info fragment and a live waveform fragment
 * either side by side or one at a time in a shared holder. onCreate reads the intent extras, loads
 * the waveform on a background AsyncTask, prepares the player asynchronously and builds the views;
 * the prepared listener then applies any requested start position or quotation playback. While
 * playing, the updater Runnable reposts itself to move the seek bar, live view and recording
 * timer, and to stop or repeat at a quotation's end. User actions go through DBUtil, whose
 * DBCallback results refresh the fragments and set RESULT_UPDATE, and quotation selection drives a
 * contextual ActionMode whose teardown resets selection and playback state.
 */
package com.seldavik.atlastimobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.seldavik.atlastimobile.cheapsound.CheapSoundFile;
import com.seldavik.atlastimobile.db.DBCallback;
import com.seldavik.atlastimobile.db.DBUtil;
import com.seldavik.atlastimobile.fragments.AudioLiveFragment;
import com.seldavik.atlastimobile.fragments.CodeDetailsFragment;
import com.seldavik.atlastimobile.fragments.DocDetailsFragment;
import com.seldavik.atlastimobile.fragments.DocInfoMainFragment;
import com.seldavik.atlastimobile.fragments.DocMapFragment;
import com.seldavik.atlastimobile.fragments.QuotationsDetailsFragment;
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
import com.seldavik.atlastimobile.util.Util;
import com.seldavik.atlastimobile.views.AudioLiveView;
import com.google.android.gms.maps.model.LatLng;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class AudioViewerActivity extends DocViewer implements DBCallback, AudioLiveView.AudioVideoLiveViewListener, DocDetailsFragment.DocDetailsListener, DialogEditText.ChangeTextListener, ActionMode.Callback, DocMapFragment.DocLocationListener {

    /**
     * Bundle key under which onSaveInstanceState stores isPlayerPrepared for onCreate to read
     * back.
     */
    public static final String EXTRA_IS_PLAYER_PREPARED = "extra_is_player_prepared";

    /**
     * Start and end in ms of the quotation being played; -1 when no quotation range is active. The
     * updater pauses or repeats once the position passes playQEnd, and pausePlaying resets both to
     * -1.
     */
    long playQStart = -1;
    long playQEnd = -1;
    /**
     * When true, the updater replays the first selected quotation at its end instead of pausing;
     * toggled from the action mode's repeat item.
     */
    boolean isRepeatQMode = false;
    /**
     * Delay in ms between updater runs while playing.
     */
    public static final long UPDATE_DELAY = 100;

    /**
     * Set when quotation playback was paused from the action mode, so the next playQuotation
     * resumes from the current position instead of seeking back to the quotation start.
     */
    boolean playQPaused = false;

    /**
     * Start and end in ms of a quotation being recorded with the add button held down; -1 means no
     * recording is in progress, which is the condition that lets ACTION_DOWN start a new one.
     */
    int createQStart = -1;
    int createQEnd = -1;
    /**
     * Waveform from the background task in onCreate; null until the task finishes or when loading
     * failed. It is passed into each AudioLiveFragment created afterwards.
     */
    CheapSoundFile soundFile = null;

    MediaPlayer mediaPlayer;
    Handler handler;
    /**
     * True once the prepared listener has run; restored from the saved state and checked before
     * seeking or starting.
     */
    boolean isPlayerPrepared;
    /**
     * Set by finishPlayback after release so the player is released at most once and the updater
     * stops touching it.
     */
    boolean isPlayerReleased = false;

    /**
     * Which fragment the single-pane holder shows: the live waveform view when true, the info view
     * when false. Saved across recreation.
     */
    boolean isLiveView = false;

    /**
     * Index into the quotation list of the quotation to show or play; -1 for none. It comes from
     * the intent and is consumed by the prepared listener, showLiveView and onDestroyActionMode.
     */
    int selectedQuotationPos = -1;
    /**
     * Copied from selectedQuotationPos only on a fresh start; while above -1, the next info
     * fragment built by initViews opens on tab 1, and the field then returns to -1.
     */
    int selectedQFromList = -1;
    String selectedCode = null;
    /**
     * Position in ms to start playing from once prepared, from the intent; -1 for none. The
     * prepared listener gives it precedence over seekToAtStart.
     */
    int customStartTime = -1;

    /**
     * Playback position restored from the saved state and applied once the player is prepared; -1
     * when there is nothing to restore.
     */
    int seekToAtStart = -1;

    String projectFolder = null;

    /**
     * From the intent: in single-pane layout, initViews opens the selected quotation's details as
     * well as selecting it.
     */
    boolean showQDetails = false;
    /**
     * From the intent: play the selected quotation as soon as the player is prepared. While set,
     * showLiveView keeps selectedQuotationPos so the prepared listener can still find it.
     */
    boolean playSelectedQ = false;

    /**
     * Quotation list taken from d.getQuotations() in onCreate; used for next/previous navigation
     * and for the quotation played once prepared.
     */
    ArrayList<Quotation> qs = new ArrayList<>();
    DocInfoMainFragment docInfoFragment = null;

    SeekBar seekBar;
    Button addQButton;
    ImageButton play;
    TextView progressTxt;
    TextView createLiveQIndicator;

    LinearLayout infoFragmentContainer;
    LinearLayout liveFragmentContainer;
    LinearLayout holderFragmentContainer;

    ActionMode mActionMode;

    static final String FRAGMENT_TAG_AUDIO_VIEWER_DETAIL = "atlas_audio_viewer_detail_tag";

    /**
     * Current quotation selection reported by the fragments; action-mode play and delete act on
     * its first element.
     */
    private ArrayList<Quotation> selectedQs;

    /**
     * UUID of the first selected quotation, used by isQSelected; null when nothing is selected.
     */
    String selectedQUuid;

    /**
     * Refresh action-bar item handed to every DBUtil call; null until onCreateOptionsMenu runs.
     */
    MenuItem refreshView = null;

    /**
     * Tab position for the next DocInfoMainFragment; -1 means none requested. Every place that
     * builds the fragment resets it to -1 right after use so a later rebuild doesn't reuse it.
     */
    int lastSelectedTab = -1;

    /**
     * Reads the intent extras, restores saved state, starts waveform loading and asynchronous
     * player preparation, then builds the views. The player and its listeners exist before
     * initViews runs, because initViews reads the player's duration, position and isPlaying state
     * and enables controls from isPlayerPrepared.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_viewer);

        d = getIntent().getParcelableExtra("atlas_document");
        p = getIntent().getParcelableExtra("atlas_project");
        selectedQuotationPos = getIntent().getIntExtra("atlas_quotation_pos", -1);
        customStartTime = getIntent().getIntExtra("atlas_custom_starttime", -1);
        showQDetails = getIntent().getBooleanExtra("atlas_open_details", false);
        playSelectedQ = getIntent().getBooleanExtra("atlas_play_quotation", false);

        projectFolder = p.getProjectFolder();

        setTitle(d.getName());


        ActionBar bar = getSupportActionBar();
        bar.setSubtitle("in " + p.getName());

        // Bundle.getInt returns 0 for a missing key, so after a restore without a saved tab
        // lastSelectedTab becomes 0 rather than -1, and seekToAtStart becomes 0 when no position
        // was saved.
        if (savedInstanceState != null) {
            isPlayerPrepared = savedInstanceState.getBoolean(EXTRA_IS_PLAYER_PREPARED);
            seekToAtStart = savedInstanceState.getInt("seekToAtStart");
            lastSelectedTab = savedInstanceState.getInt("atlas_extra_tab_pos");
            isLiveView = savedInstanceState.getBoolean("isLiveView");
        }

        // Only when lastSelectedTab is still -1, as on a fresh start, does the intent's quotation
        // steer initViews to tab 1; after a rotation the restored tab wins.
        if (lastSelectedTab < 0) {
            selectedQFromList = selectedQuotationPos;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This fragment is not attached here; initViews and showInfoView read its tab position
        // before replacing it with the fragment that is actually shown.
        docInfoFragment = DocInfoMainFragment.newInstance(d, lastSelectedTab, this);
        lastSelectedTab = -1;

        qs = d.getQuotations();

        mediaPlayer = new MediaPlayer();

        // Any exception while resolving the path, setting the data source or starting the task
        // finishes the activity and returns before the listeners, preparation and views are set
        // up; onDestroy still releases the player.
        try {

            final String path = Util.getDocPath(this, d);
            mediaPlayer.setDataSource(path);

            // Loads the waveform off the main thread: a cached one is reused, otherwise the file
            // is decoded with progress reported to the live fragment and the result added to the
            // cache. On FileNotFoundException or IOException the task returns null.
            AsyncTask<String, Double, CheapSoundFile> tsk = new AsyncTask<String, Double, CheapSoundFile>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected CheapSoundFile doInBackground(String... params) {

                    CheapSoundFile file = null;
                    String path = params[0];

                    CheapSoundFile soundFile = Doc.getAudioWaveformFromCache(d);

                    if (soundFile == null) {
                        try {
                            // reportProgress always returns true; each fraction is forwarded
                            // through publishProgress so onProgressUpdate runs on the main thread.
                            soundFile = CheapSoundFile.create(path, new CheapSoundFile.ProgressListener() {
                                @Override
                                public boolean reportProgress(double fractionComplete) {
                                    publishProgress(Double.valueOf(fractionComplete));
                                    return true;
                                }
                            });
                            Doc.addWaveformToCache(d, soundFile);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return file;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return file;
                        }
                    }

                    file = soundFile;


                    return file;
                }

                @Override
                protected void onProgressUpdate(Double... values) {
                    // The live fragment is absent when the info view fills the single pane, or not
                    // yet attached; progress is dropped in those cases.
                    AudioLiveFragment f = (AudioLiveFragment) getSupportFragmentManager().findFragmentByTag("audio_live_view_tag");
                    if (f != null && f.isAdded()) {
                        f.loadingWaveFormProgress(values[0]);
                    }
                    super.onProgressUpdate(values);
                }

                @Override
                protected void onPostExecute(CheapSoundFile result) {
                    // Assigns the activity field, so AudioLiveFragments created later receive the
                    // waveform. After a failed load this is null, and null is also what
                    // waveFormLoaded receives.
                    soundFile = result;
                    AudioLiveFragment f = (AudioLiveFragment) getSupportFragmentManager().findFragmentByTag("audio_live_view_tag");
                    if (f != null && f.isAdded()) {
                        f.waveFormLoaded(result);
                    }
                    super.onPostExecute(result);
                }
            };
            tsk.execute(path);

        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        // Runs once preparation completes: enables playback, sizes the seek bar to the duration in
        // ms, updates the live view and time text, then applies the requested starting state.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                isPlayerPrepared = true;
                play.setEnabled(true);
                seekBar.setMax(mediaPlayer.getDuration());

                AudioLiveFragment f = (AudioLiveFragment) getSupportFragmentManager().findFragmentByTag("audio_live_view_tag");
                if (f != null && f.isAdded()) {
                    f.updateDuration(mediaPlayer.getDuration());
                }

                progressTxt.setText(Util.getTimeString(0) + "/" + Util.getTimeString(mediaPlayer.getDuration()));

                // Plays the intent's quotation once, then clears both the position and the flag so
                // later view rebuilds don't replay it.
                if (playSelectedQ) {
                    if (selectedQuotationPos >= 0) {
                        playQuotation(qs.get(selectedQuotationPos));
                        selectedQuotationPos = -1;
                        playSelectedQ = false;
                    }
                }
                // An explicit start time starts playback and discards any restored position;
                // otherwise a restored position is only seeked to and reflected in the seek bar,
                // time text and live view, without starting playback.
                if (customStartTime > -1) {
                    startPlaying(customStartTime);
                    customStartTime = -1;
                    seekToAtStart = -1;
                } else if (seekToAtStart > -1) {
                    mediaPlayer.seekTo(seekToAtStart);
                    updateViewOnSeek(seekToAtStart);
                    seekToAtStart = -1;
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of playback only the icon is reset; the updater ends on its own
                // because isPlaying is then false.
                play.setImageDrawable(getResources().getDrawable(R.drawable.av_play));
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false reports the error as unhandled, so MediaPlayer goes on to call
                // the completion listener.
                return false;
            }
        });
        mediaPlayer.prepareAsync();
        handler = new Handler();

        initViews();

        // First-run hints: atlas_docs_opened marks that any document was opened,
        // atlas_time_based_docs_opened that a time-based one was. The first document ever shows
        // the combined hint and sets both; later, the first time-based document shows only the
        // time-based hint. commit writes synchronously, so the counters are stored before the
        // dialog appears.
        SharedPreferences sp = getSharedPreferences("atlas_shared_prefs", Context.MODE_PRIVATE);

        int docsOpenedCount = sp.getInt("atlas_docs_opened", 0);
        if (docsOpenedCount < 1) {
            sp.edit().putInt("atlas_docs_opened", 1).commit();
            sp.edit().putInt("atlas_time_based_docs_opened", 1).commit();
            FragmentHelper.showInfoDialog(this, getSupportFragmentManager(), DialogInfo.INFO_TYPE_INITIAL_DOC_AND_TIME_BASED);
        } else {
            int timeBasedOpenedCount = sp.getInt("atlas_time_based_docs_opened", 0);
            if (timeBasedOpenedCount < 1) {
                sp.edit().putInt("atlas_time_based_docs_opened", 1).commit();
                FragmentHelper.showInfoDialog(this, getSupportFragmentManager(), DialogInfo.INFO_TYPE_INITIAL_TIME_BASED_DOC);
            }
        }

    }

    /**
     * Saves what onCreate restores: the prepared flag, single-pane mode, the playback position
     * (only once prepared) and the info fragment's tab when that fragment is attached.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_IS_PLAYER_PREPARED, isPlayerPrepared);
        outState.putBoolean("isLiveView", isLiveView);
        if (mediaPlayer != null && isPlayerPrepared) {
            outState.putInt("seekToAtStart", mediaPlayer.getCurrentPosition());
        }

        DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
        if (f != null && f.isAdded()) {
            outState.putInt("atlas_extra_tab_pos", f.getCurrentSelectedTabPos());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.audio_viewer_menu, menu);
        refreshView = menu.findItem(R.id.action_refresh);
        return true;
    }

    /**
     * The switch-view item is hidden in the two-pane layout, where both fragments are visible;
     * otherwise its icon names the view it switches to. The dynamic-list title follows the info
     * fragment's isDynamicQList and stays as inflated when that fragment is absent.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (liveFragmentContainer != null && infoFragmentContainer != null) {
            menu.findItem(R.id.action_switch_view).setVisible(false);
        } else
            menu.findItem(R.id.action_switch_view).setVisible(true);

        MenuItem switchViewItem = menu.findItem(R.id.action_switch_view);
        if (isLiveView) {
            switchViewItem.setIcon(R.drawable.switch_to_infoview);
        } else {
            switchViewItem.setIcon(R.drawable.switch_to_liveview);
        }

        MenuItem toggleDynamicQList = menu.findItem(R.id.action_toggle_dynamic_qlist);
        DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
        if (f != null) {
            if (f.isDynamicQList) {
                toggleDynamicQList.setTitle(R.string.turn_off_dynamic_quotations_list);
            } else {
                toggleDynamicQList.setTitle(R.string.turn_on_dynamic_quotations_list);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            // Flips single-pane mode, then invalidates the menu so onPrepareOptionsMenu swaps the
            // icon.
            case R.id.action_switch_view:
                if (isLiveView) {
                    showInfoView();
                } else {
                    showLiveView();
                }
                supportInvalidateOptionsMenu();
                return true;
            // Toggles the info fragment's dynamic quotation list, has the live fragment refresh
            // its list to match, and invalidates the menu so the title flips.
            case R.id.action_toggle_dynamic_qlist:
                DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");

                if (f != null) {
                    f.toggleDynamicQList();

                    AudioLiveFragment fLive = (AudioLiveFragment) getSupportFragmentManager().findFragmentByTag("audio_live_view_tag");
                    if (fLive != null) {
                        fLive.updateQList();
                    }
                }
                supportInvalidateOptionsMenu();

                return true;

            case R.id.action_help:
                FragmentHelper.showInfoDialog(this, getSupportFragmentManager(), DialogInfo.INFO_TYPE_HELP_DOC_AUDIO);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * Builds or rebuilds the fragments for the current layout and wires the playback controls;
     * called from onCreate and after each configuration change. Two-pane layouts get fresh info
     * and live fragments, while single-pane layouts show one of them in the holder according to
     * isLiveView. The listeners are set again each time because setContentView created new views.
     */
    @Override
    protected void initViews() {
        super.initViews();
        createLiveQIndicator = (TextView) findViewById(R.id.createQIndicator);

        holderFragmentContainer = (LinearLayout) findViewById(R.id.audioDocFragmentContainer);

        infoFragmentContainer = (LinearLayout) findViewById(R.id.audioDocInfoFragmentContainer);
        liveFragmentContainer = (LinearLayout) findViewById(R.id.audioDocLiveFragmentContainer);

        if (infoFragmentContainer != null && liveFragmentContainer != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            // The new info fragment opens on the tab the previous one showed, unless a quotation
            // from the intent forces tab 1.
            if (docInfoFragment != null) {
                lastSelectedTab = docInfoFragment.getCurrentSelectedTabPos();
            }

            if (selectedQFromList > -1) {
                selectedQFromList = -1;
                lastSelectedTab = 1;
            }

            docInfoFragment = DocInfoMainFragment.newInstance(d, lastSelectedTab, this);
            lastSelectedTab = -1;

            if (infoFragmentContainer != null && liveFragmentContainer != null) {

                ft.replace(R.id.audioDocInfoFragmentContainer, docInfoFragment, "doc_info_main").commit();
            } else {
                ft.replace(R.id.audioDocFragmentContainer, docInfoFragment, "doc_info_main").commit();
            }


            // The live fragment starts with the player's current duration and position and the
            // waveform, if already loaded, so after a rotation it resumes where playback is.
            AudioLiveFragment fLive = AudioLiveFragment.newInstance(d, selectedQuotationPos, selectedCode, mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition(), soundFile, this);

            AudioLiveFragment prevLive = (AudioLiveFragment) getSupportFragmentManager().findFragmentByTag("audio_live_view_tag");
            if (prevLive != null) {
                ft.remove(prevLive);
            }

            getSupportFragmentManager().beginTransaction().replace(R.id.audioDocLiveFragmentContainer, fLive, "audio_live_view_tag").commit();

        } else if (holderFragmentContainer != null) {

            if (!isLiveView) {
                if (selectedQFromList > -1) {
                    selectedQFromList = -1;
                    lastSelectedTab = 1;
                }
                showInfoView();
            } else showLiveView();

            // In single-pane layout the intent's quotation is selected, with details if requested;
            // the selection can start the action mode.
            if (selectedQuotationPos >= 0) {
                showQuotation(selectedQuotationPos, false, showQDetails, true);
            }

        }

        seekBar = (SeekBar) findViewById(R.id.audioSeekBar);
        play = (ImageButton) findViewById(R.id.playButton);
        addQButton = (Button) findViewById(R.id.addLiveQButton);

        // After a rotation during playback, the add button is enabled again to match the running
        // player.
        if (isPlaying()) {
            addQButton.setEnabled(true);
        }

        progressTxt = (TextView) findViewById(R.id.playbackProgressTxt);

        // Only user drags seek the player. The updater's setProgress calls arrive with fromUser
        // false and are ignored here, so a playback tick never turns into a seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (mediaPlayer != null && fromUser) {
                    mediaPlayer.seekTo(progress);
                    progressTxt.setText(Util.getTimeString(progress) + "/" + Util.getTimeString(mediaPlayer.getDuration()));
                    updateLiveView(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The player outlives configuration changes, so its prepared state and duration are
        // reapplied to the new controls.
        if (isPlayerPrepared) {
            play.setEnabled(true);
            seekBar.setMax(mediaPlayer.getDuration());
        }

        if (mediaPlayer.isPlaying()) {
            play.setImageDrawable(getResources().getDrawable(R.drawable.av_pause));
        }

        // Toggles playback. When fewer than 200 ms remain, play restarts from 0: with duration
        // 60000 and position 59900, 100 ms remain, so playback starts at 0; at position 30000 it
        // resumes there. Clicks before preparation are ignored.
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mediaPlayer.isPlaying()) {
                    if (isPlayerPrepared) {

                        if (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() < 200) {
                            startPlaying(0);
                        } else startPlaying();
                    }
                } else pausePlaying();
            }
        });

        // Holding the button records a quotation: ACTION_DOWN marks the start only while playing
        // and with no recording pending, ACTION_UP ends it at the current position. Returning
        // false leaves the event unconsumed, so the button's own touch handling still runs.
        addQButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        if (isPlaying() && createQStart == -1) {
                            createLiveQStarted(mediaPlayer.getCurrentPosition());
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        if (createQStart > -1) {
                            createLiveQDone(mediaPlayer.getCurrentPosition());
                        }
                        break;
                }
                return false;
            }
        });

    }

    private void startPlaying() {
        startPlaying(-1);
    }

    /**
     * Starts playback and, given customStartTime in ms, seeks there after start. Without one, if
     * start moved the position it seeks back to where the player was, so resuming continues from
     * the paused point. Each call posts the updater, which keeps reposting itself while playing.
     */
    private void startPlaying(int customStartTime) {
        addQButton.setEnabled(true);

        int positionBeforeStart = mediaPlayer.getCurrentPosition();

        mediaPlayer.start();
        if (customStartTime > -1)
            mediaPlayer.seekTo(customStartTime);
        else if (mediaPlayer.getCurrentPosition() != positionBeforeStart) {
            mediaPlayer.seekTo(positionBeforeStart);
        }

        play.setImageDrawable(getResources().getDrawable(R.drawable.av_pause));
        handler.postDelayed(updater, UPDATE_DELAY);
    }

    /**
     * Pauses and ends any quotation playback by clearing playQStart and playQEnd; the action mode
     * is invalidated so its play icon reverts. The add button is disabled because recording only
     * starts during playback.
     */
    private void pausePlaying() {
        addQButton.setEnabled(false);
        playQEnd = -1;
        playQStart = -1;
        if (mActionMode != null) {
            mActionMode.invalidate();
        }
        mediaPlayer.pause();
        play.setImageDrawable(getResources().getDrawable(R.drawable.av_play));

    }

    /**
     * Gives the info fragment the first chance to handle back; the activity closes only when that
     * fragment returns false or is not attached.
     */
    @Override
    public void onBackPressed() {

        DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
        if (f != null && f.isAdded()) {
            if (!f.backPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * The activity handles this configuration change itself and keeps the player. The layout is
     * inflated again, the container fields are cleared so initViews finds them in the new layout,
     * and the current tab is remembered. An inline quotation-details fragment (one without a
     * dialog) is removed first, while dialog ones stay; afterwards the seek bar and time text are
     * set to the current position.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setContentView(R.layout.activity_audio_viewer);

        liveFragmentContainer = null;
        infoFragmentContainer = null;

        DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
        if (f != null && f.isAdded()) {
            lastSelectedTab = f.getCurrentSelectedTabPos();
        }

        QuotationsDetailsFragment f2 = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");
        if (f2 != null && f2.isAdded() && f2.getDialog() == null) {
            getSupportFragmentManager().beginTransaction().remove(f2).commit();
        }

        initViews();

        if (mediaPlayer != null && seekBar != null && progressTxt != null) {
            updateViewOnSeek(mediaPlayer.getCurrentPosition());
        }

        supportInvalidateOptionsMenu();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stops and releases the player once; both onPause and onDestroy call it, and isPlayerReleased
     * keeps the second call from touching a released player.
     */
    private void finishPlayback() {
        if (!isPlayerReleased) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            isPlayerReleased = true;
        }
    }

    /**
     * Begins recording at startTime ms: the timer indicator slides from one height above into
     * place at y 0, the start is stored, and the live fragment marks it.
     */
    void createLiveQStarted(int startTime) {
        createLiveQIndicator.setVisibility(View.VISIBLE);
        createLiveQIndicator.setTranslationY(-createLiveQIndicator.getHeight());
        createLiveQIndicator.animate().y(0).start();

        createQStart = startTime;

        AudioLiveFragment f = (AudioLiveFragment) getSupportFragmentManager().findFragmentByTag("audio_live_view_tag");
        if (f != null && f.isAdded()) {
            f.createLiveQStarted(startTime);
        }
    }

    /**
     * Ends a recording: slides the indicator up and hides it, orders start and end, builds a
     * quotation with the configured author (device name when none is set) and stores it. E.g.
     * start 5000 and end 3000 after a backward seek become 3000 to 5000. Both fields return to -1
     * so the next press can begin a new recording.
     */
    void createLiveQDone(int endTime) {
        createLiveQIndicator.animate().y(-createLiveQIndicator.getHeight()).withEndAction(new Runnable() {
            @Override
            public void run() {
                createLiveQIndicator.setVisibility(View.GONE);
            }
        }).start();

        createQEnd = endTime;

        if (createQStart > createQEnd) {

            int temp = createQStart;
            createQStart = createQEnd;
            createQEnd = temp;
        }

        Quotation q = new Quotation();

        String author = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_author), Util.getDeviceName());

        q.setAuthor(author);
        q.setStartTime(createQStart);
        q.setEndTime(createQEnd);

        // Persisting is done by DBUtil; the views and selection update later in quotationAdded.
        addQuotation(q);

        AudioLiveFragment f = (AudioLiveFragment) getSupportFragmentManager().findFragmentByTag("audio_live_view_tag");
        if (f != null && f.isAdded()) {
            f.createLiveQDone(q);
        }

        createQEnd = -1;
        createQStart = -1;
    }

    /**
     * pos indexes d.getQuotations(); an index outside that list throws from the list.
     */
    void showQuotation(int pos, boolean addToBackStack, boolean showDetails, boolean selectionMode) {
        Quotation q = d.getQuotations().get(pos);
        showQuotation(q, pos, d, addToBackStack, showDetails, selectionMode);
    }

    /**
     * Selects the quotation and optionally shows its details. With a live fragment attached,
     * selection goes through it; otherwise, in selectionMode, the selection is reported directly,
     * which starts or updates the action mode. Details reuse an open details fragment; otherwise
     * they go inline into the info container when in landscape with both containers present and
     * the info container wider than 300 dp, and into a dialog in every other case.
     */
    void showQuotation(Quotation q, int pos, Doc d, boolean addToBackStack, boolean showDetails, boolean selectionMode) {

        selectedQuotationPos = pos;

        AudioLiveFragment fLive = (AudioLiveFragment) getSupportFragmentManager().findFragmentByTag("audio_live_view_tag");

        if (fLive != null && fLive.isAdded()) {
            fLive.selectQuotation(pos, selectionMode, true);
        } else if (selectionMode) {
            ArrayList<Quotation> selected = new ArrayList<>(1);
            selected.add(q);
            onQuotationSelectionChanged(selected);
        }

        if (showDetails) {
            QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");
            if (f != null && f.isAdded()) {
                f.changeQ(q);
            } else {
                float infoFragmentWidth = 0;
                if (infoFragmentContainer != null) {
                    infoFragmentWidth = Util.convertPixelsToDp(infoFragmentContainer.getWidth(), this);
                }

                if (Util.getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE && infoFragmentWidth > 300 && infoFragmentContainer != null && liveFragmentContainer != null) {

                    f = QuotationsDetailsFragment.newInstance(q, d, this);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction().replace(R.id.audioDocInfoFragmentContainer, f, "quotation_details_fragment");
                    ft.commit();
                } else {
                    FragmentHelper.showQuotationDetailsDialog(getSupportFragmentManager(), q, d, addToBackStack, this);
                }
            }
        } else if (infoFragmentContainer != null && !isLiveView && infoFragmentContainer.getVisibility() != View.VISIBLE) {
        }

    }

    void scrollToQuotation(int pos) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_AUDIO_VIEWER_DETAIL);

        if (fragment != null && fragment instanceof DocDetailsFragment) {
            DocDetailsFragment f = (DocDetailsFragment) fragment;
            f.scrollToQuotation(pos);
        }

    }

    /**
     * Switches to the info fragment and clears any code chosen for the live view. In two-pane
     * layout a new fragment is made only when none is attached; in single-pane it always replaces
     * the holder's fragment. The tab carries over from the previous fragment unless a tab of 1 or
     * more was already requested, and lastSelectedTab is reset to -1 afterwards.
     */
    void showInfoView() {
        isLiveView = false;
        selectedCode = null;

        if (liveFragmentContainer != null && infoFragmentContainer != null) {

            if (docInfoFragment == null || !docInfoFragment.isAdded()) {
                if (docInfoFragment != null && lastSelectedTab < 1) {
                    lastSelectedTab = docInfoFragment.getCurrentSelectedTabPos();
                }
                docInfoFragment = DocInfoMainFragment.newInstance(d, lastSelectedTab, this);
                lastSelectedTab = -1;
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                ft.replace(R.id.audioDocInfoFragmentContainer, docInfoFragment, "doc_info_main");
                ft.commit();
            }

        } else {
            if (docInfoFragment != null && lastSelectedTab < 1) {
                lastSelectedTab = docInfoFragment.getCurrentSelectedTabPos();
            }

            docInfoFragment = DocInfoMainFragment.newInstance(d, lastSelectedTab, this);
            lastSelectedTab = -1;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
            ft.replace(R.id.audioDocFragmentContainer, docInfoFragment, "doc_info_main");
            ft.commit();
        }
    }

    /**
     * Switches to the live waveform fragment; only the single-pane holder is replaced, since the
     * two-pane layout already shows one. The new fragment receives the selected quotation,
     * selected code, player duration and position, and the waveform. selectedQuotationPos is then
     * cleared unless playSelectedQ still waits for the prepared listener.
     */
    void showLiveView() {
        isLiveView = true;
        if (liveFragmentContainer == null) {

            AudioLiveFragment f = AudioLiveFragment.newInstance(d, selectedQuotationPos, selectedCode, mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition(), soundFile, this);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
            ft.replace(R.id.audioDocFragmentContainer, f, "audio_live_view_tag");
            ft.commit();
        }

        if (!playSelectedQ) {
            selectedQuotationPos = -1;
        }
    }

    /**
     * Releases the player when the activity is finishing, otherwise only pauses, so playback stops
     * whenever the screen is left.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (isFinishing()) {
            finishPlayback();
        } else pausePlaying();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also when no finishing pause came first: the system reclaimed the screen, or onCreate
        // finished it.
        finishPlayback();
    }

    /**
     * Moves the seek bar, the elapsed/total time text and the live view to seekTo ms; the seek bar
     * listener ignores this non-user change, so the player isn't seeked again.
     */
    private void updateViewOnSeek(int seekTo) {
        seekBar.setProgress(seekTo);
        progressTxt.setText(Util.getTimeString(seekTo) + "/" + Util.getTimeString(mediaPlayer.getDuration()));
        updateLiveView(seekTo);
    }

    // Periodically refreshes the playback position while playing and stops or repeats at the end of a played quotation
    final Runnable updater = new Runnable() {

        @Override
        public void run() {
            // A paused, completed or released player ends the chain: nothing is reposted until
            // startPlaying posts the updater again.
            if (!isPlayerReleased && mediaPlayer.isPlaying()) {
                int runTime = mediaPlayer.getCurrentPosition();

                updateViewOnSeek(runTime);

                // While recording, the indicator shows elapsed seconds and hundredths, each padded
                // to two digits. E.g. 12345 ms elapsed gives secs 12 and rest (12345 - 12000) / 10
                // = 34, so "12.34"; 3050 ms gives "03.05".
                if (createQStart > -1) {
                    int secs = (runTime - createQStart) / 1000;
                    int rest = ((runTime - createQStart) - secs * 1000) / 10;

                    String sString = secs < 10 ? "0" + secs : "" + secs;
                    String restString = rest < 10 ? "0" + rest : "" + rest;

                    createLiveQIndicator.setText(sString + "." + restString);
                }


                // Past the end of a played quotation, repeat mode replays the first selected
                // quotation, whose startPlaying posts the updater afresh, and otherwise playback
                // pauses; this run does not repost in either case.
                if (playQEnd > -1 && runTime > playQEnd) {

                    if (isRepeatQMode) {
                        playQuotation(selectedQs.get(0));
                    } else
                        pausePlaying();
                } else
                    handler.postDelayed(this, UPDATE_DELAY);
            }
        }
    };

    void updateLiveView(long time) {
        AudioLiveFragment f = (AudioLiveFragment) getSupportFragmentManager().findFragmentByTag("audio_live_view_tag");
        if (f != null && f.isAdded()) {
            f.updateCurrentPos(time);
        }
    }

    /**
     * Closes the quotation and code details only where they are shown as dialogs; inline detail
     * fragments stay.
     */
    private void dismissAllDialogs() {
        QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");

        if (f != null && f.isAdded() && f.getDialog() != null) {
            f.dismiss();
        }

        CodeDetailsFragment fc = (CodeDetailsFragment) getSupportFragmentManager().findFragmentByTag("code_details_fragment");

        if (fc != null && fc.isAdded() && fc.getDialog() != null) {
            fc.dismiss();
        }
    }

    /**
     * Asks before leaving for another document. The parameter d hides the field, so the message
     * names the current document through this.d.
     */
    private void confirmSwitchDocument(final Doc d, final int pos) {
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

        new AlertDialog.Builder(this)
                .setTitle("Leave document")
                .setMessage("Do you want to leave the current document '" + this.d.getName() + "' and open '" + d.getName() + "'")
                .setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.cancel, dialogClickListener).show();
    }

    /**
     * Opens the document in the viewer matching its MIME type, checked by substring in the order
     * audio, video, image, text, and finishes this activity. FLAG_ACTIVITY_FORWARD_RESULT passes
     * this activity's result target on, so the new viewer's result reaches whoever started this
     * one. A MIME type matching none of these leaves this activity open.
     */
    private void switchToDocument(Doc d, int pos) {

        if (d.getDataSource().getMime().contains("audio")) {

            Intent i = new Intent(this, AudioViewerActivity.class);
            i.putExtra("atlas_document", d);
            i.putExtra("atlas_project", p);
            i.putExtra("atlas_quotation_pos", pos);
            startActivity(i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            finish();
        } else if (d.getDataSource().getMime().contains("video")) {
            Intent i = new Intent(this, VideoViewerActivity.class);
            i.putExtra("atlas_quotation_pos", pos);
            i.putExtra("atlas_document", d);
            i.putExtra("atlas_project", p);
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

    /**
     * Selects the quotation and plays its range; setting playQStart and playQEnd arms the updater
     * to stop or repeat at the end. After a pause from the action mode (playQPaused) playback
     * resumes from the current position instead of seeking to the start. If the player isn't
     * prepared, the range and pause flag are cleared and nothing plays.
     */
    private void playQuotation(Quotation q) {
        showQuotation(Util.getQuotationPos(q, d), true, false, true);

        playQStart = q.getStartTime();
        playQEnd = q.getEndTime();

        if (mediaPlayer != null && isPlayerPrepared) {

            if (!playQPaused) {
                mediaPlayer.seekTo((int) playQStart);
            }
            playQPaused = false;
            startPlaying();

            if (mActionMode != null) {
                mActionMode.invalidate();
            }
        } else {
            playQStart = -1;
            playQEnd = -1;
            playQPaused = false;
        }
    }

    /**
     * The deletion runs in DBUtil only after confirmation, and quotationDeleted then updates the
     * views.
     */
    private void confirmDeleteQuotation(final Quotation q) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        DBUtil.deleteQuotation(AudioViewerActivity.this, q, d, AudioViewerActivity.this, refreshView);
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        String qName = q.getName();

        String msg = getString(R.string.confirm_delete_quotation);

        // Named quotations get a message ending with the name and "'?"; unnamed or empty-named
        // ones keep the generic text.
        if (qName != null && qName.length() > 0) {
            msg = getString(R.string.confirm_delete_quotation_with_name) + qName + "'?";
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_delete_quotation_title)
                .setMessage(msg)
                .setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.cancel, dialogClickListener).show();
    }

    /**
     * Copies a code change onto the quotation at the same position within the document that
     * Util.getDocPos points to in p.getPrimDocs(). Any exception from the lookups or the swap is
     * caught and the copy skipped.
     */
    private void updateProject(ArrayList<Code> cs, Quotation q) {

        int docPos = Util.getDocPos(d, p);

        try {

            Doc doc = p.getPrimDocs().get(docPos);
            Quotation q2 = doc.getQuotations().get(Util.getQuotationPos(q, d));
            q2.swapCodes(cs);
        } catch (Exception e) {

        }
    }

    /**
     * Offers code actions. The in-document menu adds Show details, while the menu used from the
     * link-codes dialog handles only comment, rename and color. Each action opens a dialog whose
     * result arrives in onTextUpdated or the color listener, which persists it through DBUtil.
     */
    private void showCodePopup(View v, final Code c, boolean fromLinkCodesDialog) {

        PopupMenu popup = new PopupMenu(this, v);

        MenuInflater inflater = popup.getMenuInflater();

        if (!fromLinkCodesDialog) {
            inflater.inflate(R.menu.code_popup_in_doc, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {
                        case R.id.action_show_details:
                            showCodeDetails(c, false);
                            break;
                        case R.id.action_comment:
                            FragmentHelper.showEditText(AudioViewerActivity.this, getSupportFragmentManager(), null, AudioViewerActivity.this, c.getComment(), DialogEditText.TYPE_CHANGE_COMMENT, c, false);

                            break;
                        case R.id.action_rename:
                            FragmentHelper.showEditText(AudioViewerActivity.this, getSupportFragmentManager(), null, AudioViewerActivity.this, c.getName(), DialogEditText.TYPE_CHANGE_C_NAME, c, false);
                            break;
                        case R.id.action_pick_color:
                            FragmentHelper.showColorPickerDialog(AudioViewerActivity.this, getSupportFragmentManager(), c, new ColorPickerFragment.ColorPickerListener() {
                                @Override
                                public void onColorPicked(int color, Code c) {
                                    DBUtil.changeCodeColor(AudioViewerActivity.this, AudioViewerActivity.this, c, color, refreshView);
                                }
                            });
                            break;
                    }

                    return true;
                }
            });
        } else {
            inflater.inflate(R.menu.code_popup_in_coding_dialog, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {
                        case R.id.action_comment:
                            FragmentHelper.showEditText(AudioViewerActivity.this, getSupportFragmentManager(), null, AudioViewerActivity.this, c.getComment(), DialogEditText.TYPE_CHANGE_COMMENT, c, false);

                            break;
                        case R.id.action_rename:
                            FragmentHelper.showEditText(AudioViewerActivity.this, getSupportFragmentManager(), null, AudioViewerActivity.this, c.getName(), DialogEditText.TYPE_CHANGE_C_NAME, c, false);
                            break;
                        case R.id.action_pick_color:
                            FragmentHelper.showColorPickerDialog(AudioViewerActivity.this, getSupportFragmentManager(), c, new ColorPickerFragment.ColorPickerListener() {
                                @Override
                                public void onColorPicked(int color, Code c) {
                                    DBUtil.changeCodeColor(AudioViewerActivity.this, AudioViewerActivity.this, c, color, refreshView);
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
     * Context menu for a quotation row; every item click returns true, and the popup is shown only
     * when a document is given.
     */
    private void showQuotationPopup(View v, final Quotation q, final Doc d) {

        PopupMenu popup = new PopupMenu(this, v);

        MenuInflater inflater = popup.getMenuInflater();

        inflater.inflate(R.menu.audio_quotation_popup, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.action_show_details:

                        showQuotation(Util.getQuotationPos(q, d), true, true, true);
                        break;
                    case R.id.action_delete:
                        confirmDeleteQuotation(q);
                        break;
                    case R.id.action_comment:
                        FragmentHelper.showEditText(AudioViewerActivity.this, getSupportFragmentManager(), null, AudioViewerActivity.this, q.getComment(), DialogEditText.TYPE_CHANGE_COMMENT, q, false);

                        break;
                    case R.id.action_rename:
                        FragmentHelper.showEditText(AudioViewerActivity.this, getSupportFragmentManager(), null, AudioViewerActivity.this, q.getName(), DialogEditText.TYPE_CHANGE_Q_NAME, q, false);
                        break;
                    case R.id.action_edit_in_doc:
                        AudioViewerActivity.this.onShowQInDocFromQList(q, d, false);
                        break;
                    case R.id.action_play_in_doc:
                        AudioViewerActivity.this.playQuotation(q);

                }

                return true;
            }
        });

        if (d != null) {
            popup.show();
        }

    }

    private void showCodeDetails(Code c, boolean addToBackStack) {
        FragmentHelper.showCodeDetailsDialog(getSupportFragmentManager(), c, d, this);
    }


    /**
     * Highlights a code in the live view: an attached live fragment is told directly; otherwise
     * the name is stored so showLiveView passes it into the new fragment.
     */
    private void showCodeInDoc(Code c) {

        AudioLiveFragment f = (AudioLiveFragment) getSupportFragmentManager().findFragmentByTag("audio_live_view_tag");
        if (f != null && f.isAdded()) {
            f.setSelectedCode(c.getName());
        } else {
            selectedCode = c.getName();
            showLiveView();
        }
    }

    private void addQuotation(Quotation q) {
        DBUtil.addQuotationToDoc(this, this, d, q, refreshView);
    }

    @Override
    public void onDeleteDocFromDetails(Doc d) {

    }

    @Override
    public void onOpenDocFromDocDetails(Doc d) {

    }

    @Override
    public void onMapClicked(Locatable l) {
        FragmentHelper.showMapDialog(this, getSupportFragmentManager(), l, this, null);
    }

    @Override
    public void onDeleteQuotationFromDetails(Quotation q, Doc d) {
        confirmDeleteQuotation(q);
    }

    /**
     * Finds the current quotation in qs by id and shows the next one with details, wrapping to the
     * first. E.g. with 3 quotations and current at index 2, index 0 is shown. A current id not in
     * qs shows nothing.
     */
    @Override
    public void onShowNextQ(Quotation current, Doc d) {
        if (qs == null)
            return;
        for (int i = 0; i < qs.size(); i++) {

            Quotation q = qs.get(i);

            if (current.getId() == q.getId()) {

                if (qs.size() > i + 1) {
                    showQuotation(i + 1, false, true, true);
                } else {
                    showQuotation(0, false, true, true);
                }

                break;
            }
        }
    }

    /**
     * Same search by id, moving back and wrapping from index 0 to the last quotation.
     */
    @Override
    public void onShowPrevQ(Quotation current, Doc d) {
        if (qs == null)
            return;
        for (int i = 0; i < qs.size(); i++) {

            Quotation q = qs.get(i);

            if (current.getId() == q.getId()) {

                if (i > 0) {
                    showQuotation(i - 1, false, true, true);
                } else {
                    showQuotation(qs.size() - 1, false, true, true);
                }

                break;
            }
        }
    }

    /**
     * Toggles: an active quotation range means this call pauses, otherwise the given quotation
     * plays.
     */
    @Override
    public void onPlayQ(Quotation current, Doc d) {
        if (playQStart > -1) {
            pausePlaying();
        } else
            playQuotation(current);
    }

    /**
     * Opens the code picker over p.getCodes(); the chosen set replaces the quotation's codes
     * through DBUtil and is reported back in codesSwapped.
     */
    @Override
    public void onShowEditCodes(Quotation q) {
        FragmentHelper.showAddCodeToQuotationDialog(this, getSupportFragmentManager(), q, p.getCodes(), new DialogEditCodes.EditCodesDialogListener() {
            @Override
            public void onSwapCodes(ArrayList<Code> codes, Quotation q) {
                DBUtil.swapCodesForQuotation(AudioViewerActivity.this, AudioViewerActivity.this, q, codes, refreshView);
            }

            @Override
            public void onShowLinkCodePopup(View v, Code c) {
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
    public void onShowQuotationDetails(Quotation q, boolean addToBackStack) {
        showQuotation(Util.getQuotationPos(q, d), addToBackStack, true, true);
    }

    /**
     * Shows a quotation picked from a list. A null d is looked up from the project. A quotation of
     * this document, compared by name, is selected unless it already is; one in another document
     * prompts to switch there. In single-pane layout the live view is opened and picks up
     * selectedQuotationPos instead of calling showQuotation.
     */
    @Override
    public void onShowQInDocFromQList(Quotation q, Doc d, boolean showDetails) {

        if (d == null) {
            d = Util.getDocOfQ(p, q);
        }

        int qPos = Util.getQuotationPos(q, d);

        if (d != null) {
            if (this.d.getName().equals(d.getName())) {

                dismissAllDialogs();

                if (selectedQuotationPos != qPos) {
                    selectedQuotationPos = qPos;

                    if (liveFragmentContainer == null && infoFragmentContainer == null) {
                        showLiveView();
                    } else {
                        showQuotation(q, qPos, d, true, showDetails, true);
                    }
                }
            } else {
                confirmSwitchDocument(d, qPos);
            }
        } else {
            // Reached when no document was found: the quotation is still shown if its
            // parent-document name matches this document and it is found in this document's list.
            if (this.d.getName().equals(q.getParentDocument()) && Util.getQuotationPos(q, this.d) > -1) {

                dismissAllDialogs();

                selectedQuotationPos = qPos = Util.getQuotationPos(q, this.d);
                dismissAllDialogs();

                showQuotation(qPos, false, showDetails, true);

            } else if (d != null) {
                confirmSwitchDocument(d, qPos);
            }
        }

    }

    @Override
    public void onShowQuotationPopup(View v, Quotation q, Doc d) {
        showQuotationPopup(v, q, d);
    }

    @Override
    public void onPlayQuotation(Quotation q) {
        playQuotation(q);
    }

    /**
     * Compares with the first selected quotation's UUID; with nothing selected selectedQUuid is
     * null and equals returns false.
     */
    @Override
    public boolean isQSelected(Quotation q) {
        return q.getUuid().equals(selectedQUuid);
    }

    @Override
    public void logDebug(String msg) {
        Log.d("atlas.ti", msg);
    }

    @Override
    public void onQuotationAdded(Quotation q) {
        addQuotation(q);
    }

    @Override
    public void onQuotationPosEdited(Quotation q) {
        DBUtil.editQuotationPos(this, this, q, refreshView);
    }

    /**
     * Seek requested by the live view: updateMedia decides whether the player moves or only the
     * seek bar and time text follow. Ignored until the player is prepared.
     */
    @Override
    public void onPlayerSeek(int newTime, boolean updateMedia, boolean showControl) {
        if (mediaPlayer != null && isPlayerPrepared) {

            if (updateMedia) {
                mediaPlayer.seekTo(newTime);
            }
            seekBar.setProgress(newTime);
            progressTxt.setText(Util.getTimeString(newTime) + "/" + Util.getTimeString(mediaPlayer.getDuration()));
        }
    }

    @Override
    public void onUpdateMediaTimeOnly(int newTime) {

    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void onEditQuotationComment(Quotation q) {
        FragmentHelper.showEditText(this, getSupportFragmentManager(), null, this, q.getComment(), DialogEditText.TYPE_CHANGE_COMMENT, q, false);
    }

    @Override
    public void onEditQuotationName(Quotation q) {
        FragmentHelper.showEditText(this, getSupportFragmentManager(), null, this, q.getName(), DialogEditText.TYPE_CHANGE_Q_NAME, q, false);
    }

    @Override
    public void toggleLiveViewFullscreen() {

    }

    /**
     * Passes the live view's visible quotations to the info list only while its dynamic mode is
     * on.
     */
    @Override
    public void onUpdateVisibleQuotations(ArrayList<Quotation> visibleQs) {
        DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");

        if (f != null && f.isDynamicQList) {
            f.notifyVisibleQuotationsChanged(visibleQs);
        }

    }

    /**
     * False when no info fragment exists.
     */
    @Override
    public boolean isDynamicQList() {
        DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");

        return f != null ? f.isDynamicQList : false;
    }

    /**
     * Selection handler, also called directly by showQuotation and quotationAdded. A non-empty
     * selection records the first UUID and refreshes the list, then starts or retitles the action
     * mode: one quotation shows its name (or the unnamed text) and code count, several show the
     * count. An empty or null selection finishes the action mode, whose onDestroyActionMode clears
     * the remaining state. Any change stops quotation playback.
     */
    @Override
    public void onQuotationSelectionChanged(ArrayList<Quotation> selectedQs) {
        this.selectedQs = selectedQs;

        if (selectedQs != null && selectedQs.size() > 0) {
            selectedQUuid = selectedQs.get(0).getUuid();

            DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
            if (f != null) {
                f.notifyQuotationDataSetChanged();
            }
        }

        if (mActionMode == null) {
            if (selectedQs != null && selectedQs.size() > 0) {
                String name = selectedQs.get(0).getName();
                if (name == null || name.length() < 1)
                    name = getString(R.string.unnamed_quotation);

                mActionMode = startActionMode(this);
                if (selectedQs.size() == 1) {
                    mActionMode.setTitle(name);
                    mActionMode.setSubtitle("Codes: " + selectedQs.get(0).getCodes().size());
                } else {
                    mActionMode.setTitle("Select");
                    mActionMode.setSubtitle("" + selectedQs.size());
                }
            }
        } else if (selectedQs != null && selectedQs.size() != 0) {
            if (selectedQs.size() == 1) {
                String name = selectedQs.get(0).getName();
                if (name == null || name.length() < 1)
                    name = getString(R.string.unnamed_quotation);

                mActionMode.setTitle(name);
                mActionMode.setSubtitle("Codes: " + selectedQs.get(0).getCodes().size());

                // With details already open they switch to the new quotation; selectionMode false
                // keeps showQuotation from reporting the selection back here when no live fragment
                // is attached.
                QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");

                if (f != null && f.isAdded()) {
                    showQuotation(Util.getQuotationPos(selectedQs.get(0), d), true, true, false);
                }

            } else {
                mActionMode.setTitle("Selected");
                mActionMode.setSubtitle("" + selectedQs.size());
            }
        } else {
            mActionMode.finish();
        }

        if (playQStart > -1) {
            pausePlaying();
        }

    }

    @Override
    public void onShowQInDocFromQDetails(Doc d, int pos) {
    }

    /**
     * Highlights the code in the live view and closes any detail dialogs that cover it.
     */
    @Override
    public void onCodeListElementClicked(Code c, boolean addToBackStack) {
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
        showCodePopup(v, c, false);
    }

    /**
     * Applies an edit from DialogEditText by its type, each through DBUtil with the outcome
     * arriving in a DBCallback method. An empty code name is refused with a toast and the rename
     * dialog reopens with the old name; comment edits also pop the edit dialog's back-stack entry.
     */
    @Override
    public void onTextUpdated(int type, String newText, Commentable toChange) {
        switch (type) {
            case DialogEditText.TYPE_CHANGE_COMMENT:
                DBUtil.updateComment(this, toChange, this, newText, refreshView);
                getSupportFragmentManager().popBackStack("edit_txt_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case DialogEditText.TYPE_CHANGE_Q_NAME:
                DBUtil.renameQuotation(this, this, (Quotation) toChange, newText, refreshView);
                break;
            case DialogEditText.TYPE_CHANGE_C_NAME:
                if (newText != null && newText.length() > 0) {
                    DBUtil.renameCode(this, this, (Code) toChange, newText, refreshView);
                } else {
                    Toast.makeText(this, "Please enter a name", Toast.LENGTH_LONG).show();
                    FragmentHelper.showEditText(this, getSupportFragmentManager(), null, this, ((Code) toChange).getName(), DialogEditText.TYPE_CHANGE_C_NAME, toChange, false);
                }
                break;
            case DialogEditText.TYPE_CHANGE_D_NAME:
                DBUtil.renameDoc(this, this, (Doc) toChange, newText, projectFolder, refreshView);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancelEditText() {
        getSupportFragmentManager().popBackStack("edit_txt_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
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
    public void allProjectsLoaded(ArrayList<Project> ps) {

    }

    @Override
    public void documentDeleted(Doc d) {

    }

    /**
     * DBCallback results update the attached fragments and set RESULT_UPDATE, so the caller
     * receiving this activity's result learns that data changed.
     */
    @Override
    public void documentRenamed(Doc d, String oldName) {
        DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
        if (f != null && f.isAdded()) {
            f.setName(d);
        }
        setResult(Util.RESULT_UPDATE);
    }

    /**
     * Routes the new comment by the object's type: a Doc comment is also copied onto d, while
     * quotation and code comments go to their details fragments.
     */
    @Override
    public void commentEdited(Commentable c) {
        if (c instanceof Doc) {
            this.d.setComment(c.getComment());
            DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
            if (f != null && f.isAdded()) {
                f.setComment(c);
            }
        } else if (c instanceof Quotation) {
            QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");

            if (f != null && f.isAdded()) {
                f.updateComment(c.getComment());
            }

        } else if (c instanceof Code) {
            CodeDetailsFragment f = (CodeDetailsFragment) getSupportFragmentManager().findFragmentByTag("code_details_fragment");
            if (f != null && f.isAdded()) {
                f.updateComment(c.getComment());
            }
        }

        setResult(Util.RESULT_UPDATE);
    }

    @Override
    public void projectUpdated(Project p) {

    }

    /**
     * d is replaced by the document DBUtil returns, so later position lookups include the new
     * quotation. Without a live fragment the new quotation is selected directly, starting the
     * action mode.
     */
    @Override
    public void quotationAdded(Doc d, Quotation q) {
        this.d = d;

        AudioLiveFragment f = (AudioLiveFragment) getSupportFragmentManager().findFragmentByTag("audio_live_view_tag");

        if (f != null && f.isAdded()) {
            f.quotationAdded(Util.getQuotationPos(q, d));
        } else {
            ArrayList<Quotation> sQ = new ArrayList<>();
            sQ.add(q);
            onQuotationSelectionChanged(sQ);
        }

        DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
        if (f2 != null && f2.isAdded()) {
            f2.notifyQuotationAdded(d);
        }

        setResult(Util.RESULT_UPDATE);

    }

    @Override
    public void quotationRenamed(Quotation q) {
        QuotationsDetailsFragment f = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");

        if (f != null) {
            f.updateName(q.getName());
        }

        DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
        if (f2 != null && f2.isAdded()) {
            f2.notifyQuotationChanged(d);
        }

        setResult(Util.RESULT_UPDATE);
    }

    @Override
    public void codeAdded(Code c, Quotation q, boolean newlyCreated) {

        QuotationsDetailsFragment qdf = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");
        if (qdf != null && qdf.isAdded()) {
            qdf.notifyUpdate();
        }

        DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
        if (f2 != null && f2.isAdded()) {
            f2.notifyQuotationChanged(d);
        }

        setResult(Util.RESULT_UPDATE);

    }

    /**
     * For a newly created quotation the codes are also copied into the project's document through
     * updateProject.
     */
    @Override
    public void codesSwapped(Quotation q, boolean newlyCreated) {
        QuotationsDetailsFragment qdf = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");
        if (qdf != null && qdf.isAdded()) {
            qdf.notifyUpdate();
        }

        if (newlyCreated) {
            updateProject(q.getCodes(), q);
        }

        DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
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
        CodeDetailsFragment cdf = (CodeDetailsFragment) getSupportFragmentManager().findFragmentByTag("code_details_fragment");
        if (cdf != null && cdf.isAdded()) {
            cdf.updateName(c.getName());
        }

        QuotationsDetailsFragment qdf = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");
        if (qdf != null && qdf.isAdded()) {
            qdf.notifyUpdate();
        }

        DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
        if (f2 != null && f2.isAdded()) {
            f2.notifyCodeChanged();
        }

        DialogEditCodes ecd = (DialogEditCodes) getSupportFragmentManager().findFragmentByTag("add_code_dialog");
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

        d = result;
        DocInfoMainFragment f = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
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
    public void codeColorUpdated(Code c) {

        QuotationsDetailsFragment qdf = (QuotationsDetailsFragment) getSupportFragmentManager().findFragmentByTag("quotation_details_fragment");
        if (qdf != null && qdf.isAdded()) {
            qdf.notifyUpdate();
        }

        CodeDetailsFragment cdf = (CodeDetailsFragment) getSupportFragmentManager().findFragmentByTag("code_details_fragment");
        if (cdf != null && cdf.isAdded()) {
            cdf.notifyQuotationChanged();
        }

        DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
        if (f2 != null && f2.isAdded()) {
            f2.notifyQuotationChanged(d);
        }

        DialogEditCodes ecd = (DialogEditCodes) getSupportFragmentManager().findFragmentByTag("add_code_dialog");
        if (ecd != null && ecd.isAdded()) {
            ecd.notifyChange();
        }

        setResult(Util.RESULT_UPDATE);
    }

    /**
     * Sets requestThumbUpdate on the quotation before the list is refreshed.
     */
    @Override
    public void quotationPosEdited(Quotation q) {
        q.requestThumbUpdate = true;

        DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
        if (f2 != null && f2.isAdded()) {
            f2.notifyQuotationChanged(d);
        }

        setResult(Util.RESULT_UPDATE);
    }

    /**
     * d is replaced by the returned document, and detail dialogs are closed before the live view
     * and list are told of the deletion.
     */
    @Override
    public void quotationDeleted(Quotation q, Doc d) {
        this.d = d;
        dismissAllDialogs();

        AudioLiveFragment f = (AudioLiveFragment) getSupportFragmentManager().findFragmentByTag("audio_live_view_tag");
        if (f != null && f.isAdded()) {
            f.quotationDeleted(Util.getQuotationPos(q, d));
        }

        DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
        if (f2 != null && f2.isAdded()) {
            f2.notifyQuotationDeleted(d);
        }

        setResult(Util.RESULT_UPDATE);

    }

    @Override
    public void codeDeleted(Code c) {

    }

    /**
     * Persists the new location; docLocationEdited then replaces d and updates the info fragment.
     */
    @Override
    public void onUpdateLocation(LatLng newLoc) {
        DBUtil.updateDocLocation(this, d, this, newLoc, refreshView);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.audio_live_view_context_menu, menu);
        return true;
    }

    /**
     * Runs after each invalidate: the play item shows pause while a quotation range is active, and
     * the repeat item appears only while a quotation is playing or paused, its icon showing
     * isRepeatQMode.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        MenuItem playQMenu = menu.findItem(R.id.action_play_q);
        MenuItem repeatQMenu = menu.findItem(R.id.action_repeat_q);

        if (playQStart > -1) {
            playQMenu.setIcon(getResources().getDrawable(R.drawable.av_pause));
        } else {
            playQMenu.setIcon(getResources().getDrawable(R.drawable.av_play));
        }

        if (playQStart > -1 || playQPaused) {
            repeatQMenu.setVisible(true);
            if (isRepeatQMode) {

                repeatQMenu.setIcon(R.drawable.ic_action_repeat_active);
            } else {
                repeatQMenu.setIcon(R.drawable.ic_action_repeat_inactive);
            }
        } else {
            repeatQMenu.setVisible(false);
        }

        return true;
    }

    /**
     * Play pauses an active quotation and sets playQPaused after pausePlaying, so the next play
     * resumes from the paused position; otherwise the first selected quotation plays. Repeat is
     * ignored when no quotation is playing or paused. Delete finishes the action mode at once,
     * while the deletion waits for the confirmation dialog.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_play_q:
                if (playQStart > -1) {
                    pausePlaying();
                    playQPaused = true;
                } else {
                    playQuotation(selectedQs.get(0));
                }
                return true;
            case R.id.action_repeat_q:
                if (playQStart <= -1 && !playQPaused)
                    return true;
                isRepeatQMode = !isRepeatQMode;

                if (isRepeatQMode) {
                    item.setIcon(R.drawable.ic_action_repeat_active);
                } else {
                    item.setIcon(R.drawable.ic_action_repeat_inactive);
                }

                return true;
            case R.id.action_show_details:
                if (selectedQs != null && selectedQs.size() > 0) {
                    showQuotation(Util.getQuotationPos(selectedQs.get(0), d), true, true, true);
                }

                return true;
            case R.id.action_delete:
                confirmDeleteQuotation(selectedQs.get(0));
                mode.finish();
                return true;
            default:
                return false;
        }
    }

    /**
     * Ending the action mode clears selection and quotation-playback state, deselects in the live
     * view and refreshes the list; in two-pane layout showInfoView re-adds the info fragment if
     * inline details had replaced it.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
        playQStart = -1;
        playQEnd = -1;

        selectedQUuid = null;
        selectedQuotationPos = -1;

        playQPaused = false;

        AudioLiveFragment f = (AudioLiveFragment) getSupportFragmentManager().findFragmentByTag("audio_live_view_tag");
        if (f != null && f.isAdded()) {
            f.selectQuotation(-1, true, false);
        }

        DocInfoMainFragment f2 = (DocInfoMainFragment) getSupportFragmentManager().findFragmentByTag("doc_info_main");
        if (f2 != null) {
            f2.notifyQuotationDataSetChanged();
        }

        if (infoFragmentContainer != null) {
            showInfoView();
        }
    }
}
