/*
 * Runs a camera preview and a start/stop recording toggle, then hands the recorded file back to
 * the caller. The camera is opened in onResume and released in onPause. The preview starts only
 * when both the camera and the preview surface exist, so onResume and surfaceCreated both call
 * startPreview. While recording, a Handler reposts the timer runnable every second. Every way out
 * of a recording (button, Back, leaving the screen) first calls stopRecording so the file is
 * finalized, then builds the result Doc with createDoc.
 */
package com.seldavik.atlastimobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.util.Util;

import java.io.File;
import java.io.IOException;

/**
 * Records video from the camera into one fixed file while showing the camera preview, then returns
 * the file as a Doc in EXTRA_NEW_VIDEO_DOC. Result 250 means the camera could not be used, 251 a
 * recording cut short by leaving the screen.
 */
public class VideoRecorderActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * Callers read the returned Doc from the result Intent under this key.
     */
    public static final String EXTRA_NEW_VIDEO_DOC = "new_video_doc";

    SurfaceView previewSurface;
    SurfaceHolder previewHolder;
    /**
     * Kept by the surface callbacks, because the surface may appear before or after onResume has
     * opened the camera.
     */
    boolean surfaceReady = false;
    Button recButton;
    TextView progressTxt;
    File videoFile;

    Camera camera;
    MediaRecorder mediaRecorder;
    /**
     * True only between a successful MediaRecorder.start and stopRecording; the timer, onPause and
     * onBackPressed all branch on it.
     */
    boolean recording = false;

    Handler handler;
    /**
     * Wall-clock milliseconds at the start of recording; the label shows the current time minus
     * this.
     */
    long startTime;

    /**
     * Shows the recording time once a second while recording.
     */
    final Runnable updater = new Runnable() {
        @Override
        public void run() {
            // The runnable stops reposting itself once recording is false, so the tick chain ends
            // at most a second after stopping.
            if (recording) {
                progressTxt.setText(Util.getTimeString(System.currentTimeMillis() - startTime));
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera records in its natural landscape orientation, and a turn of the device
        // cannot restart the screen in the middle of a recording.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_video_recorder);
        setTitle(R.string.video_recorder_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // The same temporary file as the other recordings use; it is replaced on every start.
            videoFile = new File(Util.getPublicAtlasDocsFolderPath(this), "seldavik_temp.mp4");
        } catch (IOException e) {
            e.printStackTrace();
            videoFile = new File(Environment.getExternalStorageDirectory(), "seldavik_temp.mp4");
        }

        handler = new Handler();

        previewSurface = (SurfaceView) findViewById(R.id.videoPreviewSurface);
        previewHolder = previewSurface.getHolder();
        previewHolder.addCallback(this);
        progressTxt = (TextView) findViewById(R.id.videoRecordingProgressTxt);
        recButton = (Button) findViewById(R.id.videoRecordButton);
        recButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap starts recording; the second stops it and returns RESULT_OK with
                // the new Doc.
                if (!recording) {
                    startRecording();
                } else {
                    stopRecording();
                    Intent data = new Intent();
                    data.putExtra(EXTRA_NEW_VIDEO_DOC, createDoc());
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws a RuntimeException when the camera cannot be connected, for
            // instance when another app holds it; that case is handled like a null camera.
            camera = Camera.open();
        } catch (RuntimeException e) {
            e.printStackTrace();
            camera = null;
        }
        // Camera.open returns null when the device has no back camera.
        if (camera == null) {
            cameraFailed();
            return;
        }
        // Does nothing if the surface does not exist yet; surfaceCreated starts the preview later.
        startPreview();
    }

    @Override
    protected void onPause() {
        if (recording) {
            // The recorder must be stopped while it still has the camera, before releaseCamera
            // frees both.
            stopRecording();
            // Leaving the screen, for example for a call, hands back what was recorded so far.
            if (!isFinishing()) {
                Toast.makeText(this, R.string.recording_interrupted_toast, Toast.LENGTH_LONG).show();
                Intent data = new Intent();
                data.putExtra(EXTRA_NEW_VIDEO_DOC, createDoc());
                setResult(Util.RESULT_INTERRUPTED, data);
                finish();
            }
        }
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back during a recording keeps the clip as an OK result; Back before recording leaves the
        // default canceled result.
        if (recording) {
            stopRecording();
            Intent data = new Intent();
            data.putExtra(EXTRA_NEW_VIDEO_DOC, createDoc());
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; the camera itself is released in onPause.
        surfaceReady = false;
    }

    /**
     * Runs once both the camera and the surface are there.
     */
    private void startPreview() {
        // While recording, the MediaRecorder owns the camera, so the preview must not be reset.
        if (camera != null && surfaceReady && !recording) {
            try {
                camera.setPreviewDisplay(previewHolder);
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
                cameraFailed();
            }
        }
    }

    private void startRecording() {
        if (videoFile.exists()) {
            videoFile.delete();
        }
        try {
            // The camera must be unlocked before setCamera. The setter order follows
            // MediaRecorder's required sequence: sources, then output format, then encoders and
            // output, then prepare, then start.
            camera.unlock();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(videoFile.getPath());
            mediaRecorder.setPreviewDisplay(previewHolder.getSurface());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            cameraFailed();
            return;
        }
        recording = true;
        startTime = System.currentTimeMillis();
        recButton.setText(R.string.video_recorder_stop);
        // The first tick comes one second after start, when the label would first change.
        handler.postDelayed(updater, 1000);
    }

    private void stopRecording() {
        if (mediaRecorder != null) {
            // Set to null so that a second stop call does nothing.
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
            // Gives the camera back to this activity once the recorder has let it go.
            camera.lock();
        }
        recording = false;
        recButton.setText(R.string.video_recorder_record);
    }

    private void releaseCamera() {
        // On failure paths the recorder may exist without ever having started, so it is only
        // released, not stopped.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The camera or the recorder could not start: answer 250 and leave.
     */
    private void cameraFailed() {
        // Clearing the flag first means the onPause that follows finish() skips stopRecording and
        // only releases the camera.
        recording = false;
        releaseCamera();
        setResult(Util.RESULT_FAILED_TO_CONNECT_TO_CAM);
        finish();
    }

    private Doc createDoc() {
        String path = videoFile.getAbsolutePath();
        String mime = Util.getMimeType(this, path);
        // If the type looked up from the path is missing or not a video type, the MP4 type is
        // used, matching the MPEG_4 output format.
        if (mime == null || !mime.contains("video")) {
            mime = Util.MIME_VID_MP4;
        }
        Doc d = new Doc(path, mime);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Uses the author name from settings, or the device name if none was set.
        String author = preferences.getString(getString(R.string.pref_author), Util.getDeviceName());
        d.setAuthor(author);

        return d;
    }
}
