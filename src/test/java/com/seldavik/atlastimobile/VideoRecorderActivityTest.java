/*
 * Drives VideoRecorderActivity through Robolectric and checks what it hands back when it finishes:
 * the result code, and the Doc parcelled under "new_video_doc". Each test builds the activity up
 * to resumed with setup(). It then clicks the record button twice, lets a shadowed Camera.open
 * throw, or pauses the activity mid-recording. setUp resets the shared test state and grants the
 * permissions before any activity is built.
 */
package com.seldavik.atlastimobile;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.widget.Button;

import com.seldavik.atlastimobile.db.TestSupport;
import com.seldavik.atlastimobile.model.Doc;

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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video recorder's three answers to MainActivity: a recording, a camera failure, an interruption. */
@RunWith(RobolectricTestRunner.class)
public class VideoRecorderActivityTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
        // Camera and audio permissions are granted on the shadow application before each test
        // builds its activity, so the recorder runs with both allowed rather than meeting a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    // M14: record, then stop
    @Test
    public void stopReturnsTheRecordingAsNewVideoDoc() {
        VideoRecorderActivity a = Robolectric.buildActivity(VideoRecorderActivity.class).setup().get();
        Button rec = a.findViewById(R.id.videoRecordButton);
        // The first click starts recording, which the label switching to the stop text confirms;
        // the second click stops it, after which the activity must be finishing with RESULT_OK.
        rec.performClick();
        assertEquals(a.getString(R.string.video_recorder_stop), rec.getText().toString());
        rec.performClick();

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The recording comes back as a parcelled Doc whose data source names the temporary file
        // and carries a video MIME type.
        Doc d = shadowOf(a).getResultIntent().getParcelableExtra("new_video_doc");
        assertEquals("seldavik_temp.mp4", d.getDataSource().getFileName());
        assertTrue(d.getDataSource().getMime().contains("video"));
    }

    // M14: the camera cannot start
    @Test
    @Config(shadows = BusyCamera.class)
    public void busyCameraAnswers250() {
        // With BusyCamera registered through @Config, setup() alone is enough: the failed open
        // finishes the activity with code 250 and no result intent.
        VideoRecorderActivity a = Robolectric.buildActivity(VideoRecorderActivity.class).setup().get();

        assertTrue(a.isFinishing());
        assertEquals(250, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent());
    }

    // M14: leaving the screen while recording
    @Test
    public void leavingWhileRecordingAnswers251WithTheDoc() {
        ActivityController<VideoRecorderActivity> c = Robolectric.buildActivity(VideoRecorderActivity.class).setup();
        VideoRecorderActivity a = c.get();
        a.findViewById(R.id.videoRecordButton).performClick();

        // Pausing the controller plays the part of leaving the screen while recording; the
        // activity must still return the partial recording, with code 251 and a toast.
        c.pause();

        assertEquals(a.getString(R.string.recording_interrupted_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals(251, shadowOf(a).getResultCode());
        Doc d = shadowOf(a).getResultIntent().getParcelableExtra("new_video_doc");
        assertEquals("seldavik_temp.mp4", d.getDataSource().getFileName());
    }

    /** A camera another app holds: opening it fails as on a device. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }
}
