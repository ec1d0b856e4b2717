/*
 * Plays a document's media in a small preview panel with play/pause, seek, close and open buttons,
 * and reports user actions and player events to a PreviewPlayListener. The caller sets the
 * listener and the document, then calls startPP. prepareAndStart prepares the player
 * asynchronously, and onPrepared starts playback, seeks to customStartAt and starts the updater,
 * which moves the seek bar every 100 ms while playing. switchDocs resets the same player for
 * another document and uses switchingDocs to hold back the completion report until that document
 * is prepared. releasePP frees the player and clears the document, so setDoc must come before the
 * next startPP.
 */
package com.seldavik.atlastimobile.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.util.Util;

public class PreviewPlayFragment extends Fragment
{
    public static final String FRAGMENT_TAG = "preview_play_fragment_tag";
    /**
     * Set in onPrepared and cleared by stopPP.
     */
    public boolean isPlayerPrepared = false;

    ImageButton closePPButton;
    ImageButton playPauseButton;
    ImageButton openDocButton;
    SeekBar seekBar;
    Doc doc;

    MediaPlayer mp;
    /** The player's listeners, kept so a player made again after releasePP gets them too. */
    MediaPlayer.OnPreparedListener preparedListener;
    MediaPlayer.OnCompletionListener completionListener;
    MediaPlayer.OnErrorListener errorListener;
    Handler handler;
    PreviewPlayListener listener;

    /**
     * True from switchDocs until the next document is prepared. While it is set, completions are
     * not reported to the listener.
     */
    boolean switchingDocs = false;
    /**
     * Start offset in milliseconds, applied after playback starts. startPP sets it, and switchDocs
     * sets it back to 0.
     */
    int customStartAt = 0;

    /**
     * Reposts itself only while the player is playing, so a pause or completion ends the loop and
     * the play button starts it again. An IllegalStateException from a reset or released player
     * also ends it.
     */
    final Runnable updater = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                if(mp != null && mp.isPlaying())
                {
                    int runTime = mp.getCurrentPosition();
                    seekBar.setProgress(runTime);
                    handler.postDelayed(this, 100);
                }
            }
            catch(IllegalStateException e){}
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        handler = new Handler();
        mp = new MediaPlayer();
        preparedListener = new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer)
            {
                isPlayerPrepared = true;
                switchingDocs = false;
                playPauseButton.setEnabled(true);
                // Duration and positions are both in milliseconds, so seek bar progress maps
                // straight onto the player position.
                seekBar.setMax(mediaPlayer.getDuration());
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.av_pause));
                mediaPlayer.start();

                // For example, startPP(30000) starts playback and then jumps to 30 s, while 0
                // plays from the start.
                if (customStartAt > 0)
                    mediaPlayer.seekTo(customStartAt);

                handler.postDelayed(updater, 100);
            }
        };
        mp.setOnPreparedListener(preparedListener);

        completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if(!switchingDocs) {
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.av_play));
                    listener.onPreviewPlayFinished();
                }
            }
        };
        mp.setOnCompletionListener(completionListener);
        errorListener = new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
            {
                listener.onPreviewPlayFailed(what, extra);
                // Returning false makes MediaPlayer also call the completion listener, so an error
                // is reported as finished too unless documents are being switched.
                return false;
            }
        };
        mp.setOnErrorListener(errorListener);
    }
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Saves the document and whether playback was running at save time.
        bundle.putParcelable("atlas_document", doc);
        if(mp != null)
            bundle.putBoolean("wasPlaying", mp.isPlaying());

        super.onSaveInstanceState(bundle);
    }
    /**
     * Prepares asynchronously; playback starts in the onPrepared callback. Nothing happens when no
     * document is set, and setup failures are reported to the listener as a failed preview.
     */
    private void prepareAndStart()
    {
        try
        {
            // Recreates the player if releasePP cleared it, with the listeners set in onCreate.
            if(mp == null)
            {
                mp = new MediaPlayer();
                mp.setOnPreparedListener(preparedListener);
                mp.setOnCompletionListener(completionListener);
                mp.setOnErrorListener(errorListener);
            }

            if(doc != null)
            {
                String path = Util.getDocPath(getActivity(), doc);
                mp.setDataSource(path);

                mp.prepareAsync();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            listener.onPreviewPlayFailed(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_preview_play, container, false);

        playPauseButton = (ImageButton)v.findViewById(R.id.PPPauseButton);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The tap toggles on the player's own state. Resuming reposts the updater, because
                // its loop stopped when playback paused.
                if (mp.isPlaying())
                {
                    mp.pause();
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.av_play));
                } else
                {
                    mp.start();
                    handler.postDelayed(updater, 100);
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.av_pause));
                }
            }
        });

        closePPButton = (ImageButton)v.findViewById(R.id.closePPButton);
        closePPButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                listener.onClosePreviewPlay();
            }
        });

        openDocButton = (ImageButton)v.findViewById(R.id.openDocButton);
        openDocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The current position in milliseconds lets the listener open the full document
                // where the preview had reached.
                listener.openPreviewedDoc(doc, mp.getCurrentPosition());
            }
        });

        seekBar = (SeekBar)v.findViewById(R.id.previwePlaySeekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
            {
                // Only user drags seek. The updater's setProgress calls pass fromUser as false, so
                // they do not seek the player back.
                if(mp!= null && fromUser)
                    mp.seekTo(position);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        return v;
    }

    /**
     * Returns the player to the idle state so a new data source can be set. Errors from an
     * unprepared player are ignored; stop throws while the player is preparing or in the error
     * state, and reset still runs then.
     */
    public void stopPP()
    {
        // If releasePP has cleared the player, the outer catch absorbs the failure and
        // isPlayerPrepared is left unchanged.
        try
        {
            try
            {
                mp.stop();
            }
            catch(IllegalStateException e)
            {}
            mp.reset();
            isPlayerPrepared = false;
        }
        catch(Exception e)
        {}
    }

    /**
     * Frees the player's resources and clears mp and doc, so isPlaying reports false and
     * getCurrentTime returns -1 until prepareAndStart makes a new player.
     */
    public void releasePP()
    {
        if(mp != null)
            mp.release();
        mp = null;
        doc = null;
    }

    public void startPP(int customStart)
    {
        // Without a document nothing happens, and customStartAt keeps its old value.
        if(doc != null)
        {
            customStartAt = customStart;
            prepareAndStart();
        }
    }
    public void seekTo(int loadPosition)
    {
        if(mp != null)
            mp.seekTo(loadPosition);
    }
    public void setListener(PreviewPlayListener listener)
    {
        this.listener = listener;
    }
    public void setDoc(Doc doc)
    {
        this.doc = doc;
    }
    public Doc getDoc()
    {
        return doc;
    }

    public boolean isPlaying()
    {
        return (mp != null && mp.isPlaying());
    }

    public int getCurrentTime()
    {
        // -1 signals that no player exists.
        return mp != null? mp.getCurrentPosition() : -1;
    }
    public void switchDocs(Doc doc)
    {
        customStartAt = 0;
        // When the player has been released, nothing happens and the new document is not stored.
        if(mp != null)
        {
            switchingDocs = true;
            // stopPP returns the player to idle, which setDataSource needs before it accepts a new
            // source.
            stopPP();

            try
            {
                this.doc = doc;
                prepareAndStart();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    public boolean isCurrentDoc(Doc doc)
    {
        // Documents match by name alone. The result is false when either document or either name
        // is null.
        return doc != null && doc.getName() != null && this.doc != null
                && this.doc.getName() != null && this.doc.getName().equals(doc.getName());
    }
    public interface PreviewPlayListener
    {
        public void onClosePreviewPlay();
        public void onPreviewPlayerSeek(int loadPosition);
        public void onPreviewPlayFinished();
        public void onPreviewPlayFailed(int what, int extra);
        public void openPreviewedDoc(Doc doc, int timePlayedSoFar);
    }
}
