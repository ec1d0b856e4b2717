/*
 * Drives AudioRecorderActivity under Robolectric with the microphone permission granted and checks
 * what it hands back after a normal stop, after the user leaves the app, and when the recorder
 * fails to prepare or to stop. Each test clicks the record button to start and, where needed,
 * clicks it again to stop, and presses the live-quotation button with raw touch events from the
 * touch helper. Per-test shadows replace MediaRecorder with failing versions, and the class-wide
 * SurfaceView shadow gives the waveform view a surface it can draw on. A finished recording comes
 * back as a Doc parcelable under EXTRA_NEW_AUDIO_DOC in the result intent.
 */
package com.seldavik.atlastimobile;

import android.Manifest;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.seldavik.atlastimobile.db.TestSupport;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Quotation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio recorder: recording, live quotations and an interrupted recording. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioRecorderActivityTest.ShownSurfaceView.class)
public class AudioRecorderActivityTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
        // With RECORD_AUDIO granted up front, the activity finds the permission in place and the
        // record button can start recording directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    // R1, R2
    @Test
    public void stopReturnsTheRecordingWithItsLiveQuotations() throws Exception {
        AudioRecorderActivity a = Robolectric.buildActivity(AudioRecorderActivity.class).setup().get();
        Button live = a.findViewById(R.id.liveQuotationButton);
        // Before recording starts the live-quotation button is off.
        assertFalse(live.isEnabled());

        a.findViewById(R.id.recordButton).performClick();
        // Starting a recording turns the live-quotation button on.
        assertTrue(live.isEnabled());
        // Advances the paused main looper's clock by 100 ms, running whatever the activity
        // scheduled in that span, before the first press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A tap becomes a window of 500 ms around the press, a hold keeps its own span.
        touch(live, MotionEvent.ACTION_DOWN);
        touch(live, MotionEvent.ACTION_UP);
        touch(live, MotionEvent.ACTION_DOWN);
        // A real 1200 ms sleep between down and up; the hold check below expects the stored span
        // to be at least this long.
        Thread.sleep(1200);
        touch(live, MotionEvent.ACTION_UP);
        // The second click on the record button stops the recording and finishes the activity with
        // the result.
        a.findViewById(R.id.recordButton).performClick();

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Doc d = shadowOf(a).getResultIntent().getParcelableExtra(AudioRecorderActivity.EXTRA_NEW_AUDIO_DOC);
        assertEquals("seldavik_temp.m4a", d.getDataSource().getFileName());
        assertTrue(d.getDataSource().getMime().contains("audio"));
        assertEquals(2, d.getQuotations().size());
        Quotation tap = d.getQuotations().get(0);
        assertEquals("LiveQ 1", tap.getName());
        // The tap's start is its end minus 1000 ms, floored at zero: an end of 1300 ms gives a
        // start of 300, and an end of 600 ms gives 0.
        assertEquals(Math.max(0, tap.getEndTime() - 1000), tap.getStartTime());
        Quotation hold = d.getQuotations().get(1);
        assertEquals("LiveQ 2", hold.getName());
        // Unlike the tap, the hold keeps the span from press to release, which the 1200 ms sleep
        // bounds from below.
        assertTrue(hold.getEndTime() - hold.getStartTime() >= 1200);
    }

    // R3
    @Test
    public void leavingTheAppReturnsTheRecordingAsInterrupted() {
        // The controller is kept so the lifecycle can be driven further after setup.
        ActivityController<AudioRecorderActivity> c = Robolectric.buildActivity(AudioRecorderActivity.class).setup();
        AudioRecorderActivity a = c.get();
        a.findViewById(R.id.recordButton).performClick();
        touch(a.findViewById(R.id.liveQuotationButton), MotionEvent.ACTION_DOWN);
        touch(a.findViewById(R.id.liveQuotationButton), MotionEvent.ACTION_UP);

        // userLeaving() delivers the user-leave hint that pressing Home would send; the recording
        // must be ended and returned on it alone.
        c.userLeaving();

        assertEquals(a.getString(R.string.recording_interrupted_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // An interrupted recording comes back with result code 251 instead of RESULT_OK, but it
        // still carries the document.
        assertEquals(251, shadowOf(a).getResultCode());
        Doc d = shadowOf(a).getResultIntent().getParcelableExtra(AudioRecorderActivity.EXTRA_NEW_AUDIO_DOC);
        assertEquals("seldavik_temp.m4a", d.getDataSource().getFileName());
        // The single tap made before leaving is kept as a quotation.
        assertEquals(1, d.getQuotations().size());
    }

    // R1: a recorder that cannot be prepared starts no recording
    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aRecorderThatCannotBePreparedStartsNoRecording() {
        AudioRecorderActivity a = Robolectric.buildActivity(AudioRecorderActivity.class).setup().get();
        // With BusyMicrophone, prepare throws on this click; the activity must show the
        // unknown-error toast, keep the live button off and stay open.
        a.findViewById(R.id.recordButton).performClick();

        assertEquals(a.getString(R.string.unknown_error_message), ShadowToast.getTextOfLatestToast());
        assertFalse(a.findViewById(R.id.liveQuotationButton).isEnabled());
        assertFalse(a.isFinishing());
    }

    // R1: stop right after start, before any audio came in
    @Test
    @Config(shadows = NothingCaptured.class)
    public void stopRightAfterStartReleasesTheRecorder() {
        AudioRecorderActivity a = Robolectric.buildActivity(AudioRecorderActivity.class).setup().get();
        a.findViewById(R.id.recordButton).performClick();
        // The recorder is taken before the stop click so that its state can be checked after the
        // activity has finished.
        MediaRecorder recorder = a.mediaRecorder;
        a.findViewById(R.id.recordButton).performClick();

        assertTrue(a.isFinishing());
        // The recorder must end up released even though its stop threw.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    /** As on a device whose microphone is taken: prepare fails, and start without it throws. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone {
        @Implementation
        protected void prepare() throws IOException {
            // The IOException comes from prepare, which the activity calls before start; the test
            // then expects the error toast instead of a crash.
            throw new IOException("prepare failed.");
        }

        @Implementation
        protected void start() {
            // Throwing from start as well means that starting the recorder after a failed prepare
            // would surface as an exception in the test.
            throw new IllegalStateException("start called in an invalid state");
        }
    }

    /** As on a device when stop follows start before any audio came in: stop throws. */
    @Implements(MediaRecorder.class)
    public static class NothingCaptured extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // MediaRecorder.stop throws a RuntimeException when no audio data was received, and
            // this shadow makes every stop do that.
            throw new RuntimeException("stop failed.");
        }
    }

    /**
     * Robolectric's SurfaceView holder has no surface at all (a device always has one), so the
     * waveform view gets a holder with a real, drawable surface as on screen.
     */
    @Implements(SurfaceView.class)
    public static class ShownSurfaceView extends ShadowSurfaceView {
        /**
         * One holder per shadow instance, so repeated getHolder calls return the same surface.
         */
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            // A SurfaceTexture backs the Surface so that lockCanvas returns a canvas that can
            // really be drawn on.
            final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public Canvas lockCanvas() {
                // A null dirty rectangle locks the whole surface.
                return surface.lockCanvas(null);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                // Each canvas from lockCanvas must be posted back through this call before the
                // next lock.
                surface.unlockCanvasAndPost(canvas);
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /**
     * Sends a single touch event at (1, 1) in the view's own coordinates, with both down time and
     * event time set to now; a down and its later up therefore carry different down times.
     */
    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1f, 1f, 0));
    }
}
