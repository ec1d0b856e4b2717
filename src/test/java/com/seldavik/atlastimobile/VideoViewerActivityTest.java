/*
 * Exercises VideoViewerActivity on a one-minute clip with two quotations: "laugh" at 2–10 s,
 * linked to the code "joy", and an unnamed one at 12–16 s. setUp builds the project, document,
 * quotations and code through TestSupport and registers the clip's duration with
 * ShadowMediaPlayer. It also marks in the preferences that a document and a time-based document
 * were opened before. Each test opens the viewer through open(), which sets the extras as the
 * project screen does, and usually calls prepare() to hand the viewer a ready player. Helpers
 * inherited from DocViewerScreen then drive taps, drags, menus and dialogs. Edits are checked in
 * the stored document and, in most tests that edit, in result code 10001.
 */
package com.seldavik.atlastimobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.seldavik.atlastimobile.db.TestSupport;
import com.seldavik.atlastimobile.fragments.DocInfoMainFragment;
import com.seldavik.atlastimobile.fragments.VideoLiveFragment;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video viewer's own jobs (V1-V7) and the shared viewer jobs as VideoViewerActivity runs them
 * (S1-S15, S17, S18; S16 is the DocViewer's own code, covered in TextViewerActivityTest), on a
 * one-minute clip. The shadow VideoView neither prepares nor advances by itself: the tests hand
 * it a prepared player and move its position as playback would.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoViewerActivityTest extends DocViewerScreen {

    /**
     * Clip length in milliseconds, used both as the media info ShadowMediaPlayer reports and as
     * the duration prepare() gives the shadow VideoView, so the seek bar maximum and the timeline
     * work from the same length.
     */
    static final int DURATION = 60000;

    /**
     * The project created in setUp; some tests add further documents or quotations to it before
     * opening the viewer.
     */
    Project p;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        p = TestSupport.project("Field");
        // The file name given here must match the path registered with ShadowMediaPlayer below,
        // since the player is later pointed at the path the viewer derives from the document.
        Doc d = TestSupport.doc(p, "Clip", "clip.mp4", "video/mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // ShadowMediaPlayer only knows a file's duration when media info is registered for that
        // exact path; the second MediaInfo argument is the preparation delay, so 0 lets prepare()
        // complete at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(p.getProjectFolder(), "clip.mp4").getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // laugh spans 2–10 s and the unnamed quotation 12–16 s; the tests seek and tap at times
        // inside or between these ranges, such as 5 s, 6 s and 14 s.
        Quotation laugh = new Quotation();
        laugh.setName("laugh");
        laugh.setStartTime(2000);
        laugh.setEndTime(10000);
        TestSupport.quotation(d, laugh);
        Quotation unnamed = new Quotation();
        unnamed.setStartTime(12000);
        unnamed.setEndTime(16000);
        TestSupport.quotation(d, unnamed);
        // Only laugh gets a code, so the contextual bar later reads "Codes: 1" for it and "Codes:
        // 0" for the unnamed one.
        link(laugh, TestSupport.code(p, "joy"));
        // Both counters at 1 mark that a document and a time-based document were opened before, so
        // no first-use page covers the screen; commit() writes them synchronously before any
        // viewer starts, and S18 clears or lowers them to reach those pages.
        prefs().edit().putInt("atlas_docs_opened", 1).putInt("atlas_time_based_docs_opened", 1).commit();
    }

    // V1
    @Test
    public void playPauseSeekAndDragOnTheVideo() throws Exception {
        VideoViewerActivity a = open(new Intent());
        prepare(a);
        assertEquals(DURATION, a.seekBar.getMax());

        // Playing enables the live-quotation button, which is checked while the video plays; the
        // second click pauses again.
        a.playPauseButton.performClick();
        assertTrue(a.videoView.isPlaying());
        assertTrue(a.addQButton.isEnabled());
        a.playPauseButton.performClick();
        assertFalse(a.videoView.isPlaying());

        // userSeek moves the bar as a user's drag would; the viewer follows by seeking the video
        // and setting the static progress bar to the same 30 s.
        userSeek(a.seekBar, 30000);
        assertEquals(30000, a.videoView.getCurrentPosition());
        assertEquals(30000, a.staticProgressBar.getProgress());

        // Dragging 32 px to the left over a 320 px video of one minute seeks 6 s forward.
        View control = a.findViewById(R.id.videoControl);
        // Touch points are given for a 320 px wide view and scaled to the real width, so the drag
        // always covers 32/320 = one tenth of the width: a tenth of 60000 ms is 6000 ms, and a
        // left drag moves from 30 s to 36 s, checked within 100 ms.
        float scale = a.videoView.getWidth() / 320f;
        drag(control, 200 * scale, 168 * scale, control.getHeight() / 2f);
        TestSupport.idle();
        assertEquals(36000, a.videoView.getCurrentPosition(), 100);
        assertEquals(36000, a.seekBar.getProgress(), 100);

        // A tap hides the controls, the next shows them again.
        tap(control, 100, control.getHeight() / 2f);
        // The controls change visibility over time rather than at once, so a second of idle time
        // passes before each check.
        idleFor(1000);
        assertEquals(View.INVISIBLE, a.playPauseButton.getVisibility());
        tap(control, 100, control.getHeight() / 2f);
        idleFor(1000);
        assertEquals(View.VISIBLE, a.playPauseButton.getVisibility());
    }

    // V2
    @Test
    public void holdingTheLiveButtonStoresAQuotationAndTheHintCountsTheFirstPlays() throws Exception {
        VideoViewerActivity a = open(new Intent());
        prepare(a);
        userSeek(a.seekBar, 20000);
        a.playPauseButton.performClick();
        // press sends a raw touch event; holding the button down starts a live quotation at the
        // current position, 20 s, and shows the recording indicator.
        press(a.addQButton, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, a.createLiveQIndicator.getVisibility());
        // Playback moves to 24 s while the button is held, so releasing it ends the quotation
        // there: it spans 20–24 s and is found by its exact start.
        playTo(a, 24000);
        press(a.addQButton, MotionEvent.ACTION_UP);
        TestSupport.idle();
        assertEquals(24000, byStart(doc("Clip"), 20000, 0).getEndTime());
        // The same result code 10001 follows every edit checked in these tests.
        assertEquals(10001, shadowOf(a).getResultCode());

        // The hint fades in on the first three plays only.
        assertEquals(1, prefs().getInt("atlas_vid_live_q_hint_count", 0));
        // The count stood at 1 after the first play; three more play/pause pairs would make 4, but
        // it stops at 3.
        for (int i = 0; i < 3; i++) {
            a.playPauseButton.performClick();
            a.playPauseButton.performClick();
            TestSupport.idle();
        }
        assertEquals(3, prefs().getInt("atlas_vid_live_q_hint_count", 0));
    }

    // V3
    @Test
    public void longPressAndDragOnTheTimelineCreatesAndResizesAQuotation() throws Exception {
        VideoViewerActivity a = open(new Intent());
        prepare(a);
        // Switching view shows the live timeline; a y 40 px above its bottom falls in the band
        // where quotations are drawn, the same band the tap tests use.
        shadowOf(a).clickMenuItem(R.id.action_switch_view);
        TestSupport.idle();
        View lv = a.findViewById(R.id.LiveView);
        float y = lv.getHeight() - 40;

        // xAt maps a clip time to an x on the timeline; a long press at 20 s dragged to 28 s
        // creates a quotation over that span, found by its start within 200 ms.
        longPressDrag(lv, xAt(lv, 20000), xAt(lv, 28000), y);
        TestSupport.idle();
        Quotation q = byStart(doc("Clip"), 20000, 200);
        assertEquals(28000, q.getEndTime(), 200);
        assertEquals(10001, shadowOf(a).getResultCode());

        // The new quotation is selected; dragging its left handle moves its start.
        draw(lv);
        // The timeline is drawn once with the new selection, then its left handle is dragged from
        // 20 s to 18 s; the start moves while the end stays at 28 s.
        drag(lv, xAt(lv, 20000), xAt(lv, 18000), y);
        TestSupport.idle();
        q = byStart(doc("Clip"), 18000, 200);
        assertEquals(28000, q.getEndTime(), 200);
    }

    // V3: the strip of a video closed while its frames load stays out of the next video's strip
    @Test
    public void aClosedVideosFramesStayOutOfTheNextVideosStrip() throws Exception {
        // A second video, Walk, with the same registered duration, so the next viewer can prepare
        // it just like the clip.
        TestSupport.doc(p, "Walk", "walk.mp4", "video/mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        String walkPath = new File(p.getProjectFolder(), "walk.mp4").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(walkPath), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // A minute has 15 frames of 4 s; the first is taken at 2 s. The clip's is wide, the walk's tall.
        ShadowMediaMetadataRetriever.addFrame(new File(p.getProjectFolder(), "clip.mp4").getAbsolutePath(), 2000000,
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // Frame times are in microseconds, so 2000000 is the 2 s frame; only this one frame per
        // file is registered.
        ShadowMediaMetadataRetriever.addFrame(walkPath, 2000000, Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
        VideoViewerActivity.videoStrip = null; // the strip an earlier test's viewer kept
        // Frame-loading tasks are captured instead of run, so the clip's loading can be released
        // only after its viewer is destroyed and the walk viewer is open.
        ArrayList<Runnable> loading = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loading::add);

        ActivityController<VideoViewerActivity> clip = Robolectric.buildActivity(VideoViewerActivity.class,
                new Intent(TestSupport.app(), VideoViewerActivity.class)
                        .putExtra("atlas_document", doc("Clip")).putExtra("atlas_project", TestSupport.load("Field"))).setup();
        prepare(clip.get());
        clip.get().finish();
        clip.pause().stop().destroy();
        VideoViewerActivity next = Robolectric.buildActivity(VideoViewerActivity.class,
                new Intent(TestSupport.app(), VideoViewerActivity.class)
                        .putExtra("atlas_document", doc("Walk")).putExtra("atlas_project", TestSupport.load("Field"))).setup().get();
        prepare(next);
        // From here tasks run at once; the held tasks then run in the order they were queued, the
        // clip's before the walk's.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        loading.forEach(Runnable::run);
        TestSupport.idle();

        // One entry only, and a width of 50, half the tall frame's 100 px, matches the walk's
        // frame rather than the clip's wide 200 px one.
        assertEquals(1, VideoViewerActivity.videoStrip.size());
        assertEquals(50, VideoViewerActivity.videoStrip.get(0).getWidth());
    }

    // V2 (a tap on the timeline while the live button is held)
    @Test
    public void aTapOnTheTimelineDuringALiveQuotationAddsNoOtherQuotation() throws Exception {
        VideoViewerActivity a = open(new Intent());
        prepare(a);
        View lv = liveView(a);
        userSeek(a.seekBar, 20000);
        a.playPauseButton.performClick();

        press(a.addQButton, MotionEvent.ACTION_DOWN);
        // A tap at 5 s, inside laugh, made while the live button is still held down.
        tap(lv, xAt(lv, 5000), lv.getHeight() - 40);
        playTo(a, 24000);
        press(a.addQButton, MotionEvent.ACTION_UP);
        TestSupport.idle();

        // Still three quotations, the two from setUp plus the live one, so the tap added nothing
        // and the live quotation still ends at 24 s.
        assertEquals(3, doc("Clip").getQuotations().size());
        assertEquals(24000, byStart(doc("Clip"), 20000, 0).getEndTime());
    }

    // V3 (a drag released before the start of the clip)
    @Test
    public void aNewQuotationDraggedPastTheStartEndsAtTimeZero() throws Exception {
        VideoViewerActivity a = open(new Intent());
        prepare(a);
        // With the position at 10 s, xAt gives points for −6 s and −15 s, both before the clip's
        // start.
        userSeek(a.seekBar, 10000);
        View lv = liveView(a);

        longPressDrag(lv, xAt(lv, -6000), xAt(lv, -15000), lv.getHeight() - 40);
        TestSupport.idle();

        // Both points lie before zero, yet a quotation is stored that starts at time zero and ends
        // at 4 s, within 200 ms.
        assertEquals(4000, byStart(doc("Clip"), 0, 200).getEndTime(), 200);
    }

    // V4
    @Test
    public void aQuotationPlaysFromTheCallerThenRepeatsFromTheContextBar() throws Exception {
        // atlas_quotation_pos is the value pos() gives for laugh; with atlas_play_quotation the
        // viewer starts playing that quotation from 2 s as soon as the video is prepared.
        VideoViewerActivity a = open(new Intent()
                .putExtra("atlas_quotation_pos", pos(doc("Clip"), "laugh"))
                .putExtra("atlas_play_quotation", true));
        prepare(a);
        assertTrue(a.videoView.isPlaying());
        assertEquals(2000, a.videoView.getCurrentPosition());
        assertEquals("laugh", a.mActionMode.getTitle());
        assertTrue(a.mActionMode.getMenu().findItem(R.id.action_repeat_q).isVisible());
        // Moving past laugh's end at 10 s to 10.1 s must leave the video paused.
        playTo(a, 10100);
        assertFalse("pauses at the quotation's end", a.videoView.isPlaying());

        // Play starts the quotation again and repeat turns looping on, so reaching the end at 10.1
        // s jumps back to 2 s and playback continues.
        clickAction(a, R.id.action_play_q);
        clickAction(a, R.id.action_repeat_q);
        assertEquals(2000, a.videoView.getCurrentPosition());
        playTo(a, 10100);
        assertTrue("repeats", a.videoView.isPlaying());
        assertEquals(2000, a.videoView.getCurrentPosition());
    }

    // V5
    @Test
    public void quotationOverlaysShowDuringTheirTimeAndCanBeHidden() throws Exception {
        VideoViewerActivity a = open(new Intent());
        prepare(a);
        // At 5 s only laugh (2–10 s) is current, so exactly one overlay shows; the unnamed
        // quotation starts at 12 s.
        userSeek(a.seekBar, 5000);
        ViewGroup overlays = (ViewGroup) a.findViewById(R.id.liveQuotationPopupContainer);
        assertEquals(1, overlays.getChildCount());
        assertEquals("laugh", text(overlays.getChildAt(0), R.id.quotationName));
        // The codes text ends with a space after each code name, hence "joy ".
        assertEquals("joy ", text(overlays.getChildAt(0), R.id.codesTxt));

        shadowOf(a).clickMenuItem(R.id.action_show_hide_quotation);
        // Hiding fades the overlay container to alpha 0 rather than removing it, so a second
        // passes before the check; the menu title flips to the show text, and a second click fades
        // it back to 1.
        idleFor(1000);
        assertEquals(0f, overlays.getAlpha(), 0.01f);
        assertEquals(a.getString(R.string.show_quotations),
                menu(a).findItem(R.id.action_show_hide_quotation).getTitle().toString());

        shadowOf(a).clickMenuItem(R.id.action_show_hide_quotation);
        idleFor(1000);
        assertEquals(1f, overlays.getAlpha(), 0.01f);
    }

    // V6
    @Test
    public void fullscreenSwitchViewAndBack() throws Exception {
        VideoViewerActivity a = open(new Intent());
        View pane = a.findViewById(R.id.videoViewerFragmentContainer);
        // Fullscreen hides the pane that holds the document fragments; the first Back restores it
        // without finishing.
        a.findViewById(R.id.toggleFullscreen).performClick();
        assertEquals(View.GONE, pane.getVisibility());
        // Back first leaves fullscreen.
        a.onBackPressed();
        assertEquals(View.VISIBLE, pane.getVisibility());
        assertFalse(a.isFinishing());

        // The switch item alternates between the live timeline fragment and the document info
        // fragment, each found by its tag.
        shadowOf(a).clickMenuItem(R.id.action_switch_view);
        TestSupport.idle();
        assertTrue(fragment(a, "video_live_view_tag") instanceof VideoLiveFragment);
        shadowOf(a).clickMenuItem(R.id.action_switch_view);
        TestSupport.idle();
        assertNotNull(fragment(a, "doc_info_main"));

        // Back closes the open document drawer first.
        a.drawer.openDrawer(Gravity.RIGHT, false);
        assertTrue(a.drawer.isDrawerOpen(Gravity.RIGHT));
        a.onBackPressed();
        // The loop draws and idles 40 times 20 ms, 800 ms in all, so the drawer's closing can
        // finish before it is checked.
        for (int i = 0; i < 40; i++) {
            draw(a.getWindow().getDecorView());
            idleFor(20);
        }
        assertFalse(a.drawer.isDrawerOpen(Gravity.RIGHT));
        assertFalse(a.isFinishing());
    }

    // V7
    @Test
    public void tappingTheTimeSwitchesBetweenRemainingAndElapsed() throws Exception {
        VideoViewerActivity a = open(new Intent());
        prepare(a);
        // At 15 s of 60 the label shows the 45 s remaining with a minus sign; a tap switches both
        // the moving and the static label to elapsed time with a leading space, and a tap on the
        // static one switches back.
        userSeek(a.seekBar, 15000);
        assertEquals("-00:00:45", a.progressTxt.getText().toString());
        a.progressTxt.performClick();
        assertEquals(" 00:00:15", a.progressTxt.getText().toString());
        assertEquals(" 00:00:15", a.progressTxtStatic.getText().toString());
        a.progressTxtStatic.performClick();
        assertEquals("-00:00:45", a.progressTxtStatic.getText().toString());
    }

    // S1
    @Test
    public void tappingAQuotationOnTheTimelineSelectsIt() throws Exception {
        VideoViewerActivity a = open(new Intent());
        prepare(a);
        View lv = liveView(a);
        float y = lv.getHeight() - 40;

        // 6 s falls inside laugh and 14 s inside the unnamed quotation; the subtitle counts the
        // codes linked to the selected one.
        tap(lv, xAt(lv, 6000), y);
        assertEquals("laugh", a.mActionMode.getTitle());
        assertEquals("Codes: 1", a.mActionMode.getSubtitle());

        tap(lv, xAt(lv, 14000), y);
        assertEquals(a.getString(R.string.unnamed_quotation), a.mActionMode.getTitle());
        assertEquals("Codes: 0", a.mActionMode.getSubtitle());
    }

    // S1 (a quotation in the second row, over one it overlaps)
    @Test
    public void tappingAQuotationInAnUpperRowSelectsIt() throws Exception {
        // sigh (5–9 s) overlaps laugh (2–10 s), so the two sit in different rows of the timeline;
        // 7 s lies inside both.
        Quotation sigh = new Quotation();
        sigh.setName("sigh");
        sigh.setStartTime(5000);
        sigh.setEndTime(9000);
        TestSupport.quotation(doc("Clip"), sigh);
        // A common phone size, where the live pane is taller than on the default screen.
        RuntimeEnvironment.setQualifiers("+w360dp-h740dp");
        VideoViewerActivity a = open(new Intent());
        prepare(a);
        View lv = liveView(a);

        // 150 px above the bottom hits the upper row and selects sigh; 70 px above it hits the
        // lower row and selects laugh.
        tap(lv, xAt(lv, 7000), lv.getHeight() - 150);
        assertEquals("sigh", a.mActionMode.getTitle());
        tap(lv, xAt(lv, 7000), lv.getHeight() - 70);
        assertEquals("laugh", a.mActionMode.getTitle());
    }

    // U3: closing the contextual bar clears the selection on the timeline
    @Test
    public void closingTheContextBarDeselectsTheQuotationOnTheTimeline() throws Exception {
        VideoViewerActivity a = open(new Intent());
        prepare(a);
        View lv = liveView(a);
        tap(lv, xAt(lv, 6000), lv.getHeight() - 40);
        // field reads a member of the timeline by name; the selected index equals the value pos()
        // gives for laugh.
        assertEquals(pos(a.d, "laugh"), field(lv, "currentQIndex"));

        a.mActionMode.finish();
        TestSupport.idle();
        assertNull(a.mActionMode);
        // After the contextual bar is finished the activity drops its reference and the timeline
        // index returns to -1, meaning no selection.
        assertEquals(-1, field(lv, "currentQIndex"));
    }

    // S2
    @Test
    public void contextBarShowsTheQuotationDetails() throws Exception {
        // Passing only the position opens the viewer with that quotation selected and its
        // contextual bar shown, without playing.
        VideoViewerActivity a = open(new Intent().putExtra("atlas_quotation_pos", pos(doc("Clip"), "laugh")));
        clickAction(a, R.id.action_show_details);
        View details = dialogView(a, "quotation_details_fragment");
        assertEquals("laugh", text(details, R.id.quotationDetailName));
        // Times render as hh:mm:ss, so 2000–10000 ms reads 00:00:02 - 00:00:10, followed on a new
        // line by the document name.
        assertEquals("00:00:02 - 00:00:10\nIn Doc: Clip", text(details, R.id.quotationDetailInfo));
    }

    // S3
    @Test
    public void detailsStepToTheNextAndPreviousQuotationWrappingAround() throws Exception {
        VideoViewerActivity a = openWithDetails("laugh");
        View details = dialogView(a, "quotation_details_fragment");

        // The unnamed quotation shows as "add name"; with two quotations, next from it wraps back
        // to laugh, and previous from laugh wraps to the unnamed one.
        details.findViewById(R.id.nextQButton).performClick();
        TestSupport.idle();
        assertEquals("add name", text(details, R.id.quotationDetailName));
        details.findViewById(R.id.nextQButton).performClick();
        TestSupport.idle();
        assertEquals("laugh", text(details, R.id.quotationDetailName));
        details.findViewById(R.id.prevQButton).performClick();
        TestSupport.idle();
        assertEquals("add name", text(details, R.id.quotationDetailName));
    }

    // S4
    @Test
    public void popupRenamesAQuotation() throws Exception {
        VideoViewerActivity a = open(new Intent());
        // The row for laugh in the info tab has its own popup button; rename opens an editor that
        // saveEditText fills and confirms.
        quotationRow(a, "laugh").findViewById(R.id.quotationPopupButton).performClick();
        clickPopupItem(a, R.id.action_rename);
        saveEditText(a, "big laugh");

        assertEquals(1, named(doc("Clip"), "big laugh").size());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    // S5
    @Test
    public void detailsCommentAQuotation() throws Exception {
        VideoViewerActivity a = openWithDetails("laugh");
        View details = dialogView(a, "quotation_details_fragment");
        // A click turns the comment field into an editor inside the details dialog; the Done
        // action saves the text and the field then shows it.
        details.findViewById(R.id.commentField).performClick();
        EditText edit = (EditText) details.findViewById(R.id.edit_comment);
        edit.setText("loud");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idle();

        assertEquals("loud", named(doc("Clip"), "laugh").get(0).getComment());
        assertEquals("loud", text(details, R.id.commentField));
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    // S6
    @Test
    public void contextBarDeletesAQuotationAfterConfirmation() throws Exception {
        VideoViewerActivity a = open(new Intent().putExtra("atlas_quotation_pos", pos(doc("Clip"), "laugh")));
        clickAction(a, R.id.action_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the quotation, and both quotations remain until the positive
        // button is clicked.
        assertTrue(shadowOf(confirm).getMessage().toString().contains("laugh"));
        assertEquals(2, doc("Clip").getQuotations().size());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(named(doc("Clip"), "laugh").isEmpty());
        assertEquals(1, doc("Clip").getQuotations().size());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    // S7
    @Test
    public void codesDialogLinksANewCodeToTheQuotation() throws Exception {
        VideoViewerActivity a = openWithDetails("laugh");
        // The codes dialog adds the new code "surprise" and links it on confirm; the existing joy
        // link must stay beside it.
        dialogView(a, "quotation_details_fragment").findViewById(R.id.editCodeButton).performClick();
        TestSupport.idle();
        View codes = dialogView(a, "add_code_dialog");
        ((EditText) codes.findViewById(R.id.addNewCodeEdit)).setText("surprise");
        codes.findViewById(R.id.addNewCodeButton).performClick();
        TestSupport.idle();
        codes.findViewById(R.id.addCodeConfirm).performClick();
        TestSupport.idle();

        List<String> names = new ArrayList<>();
        for (Code c : named(doc("Clip"), "laugh").get(0).getCodes()) {
            names.add(c.getName());
        }
        assertTrue(names.contains("joy"));
        assertTrue(names.contains("surprise"));
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    // S8
    @Test
    public void infoTabRenamesTheDocument() throws Exception {
        VideoViewerActivity a = open(new Intent());
        EditText edit = (EditText) a.findViewById(R.id.edit_d_name);
        // An empty name is dropped.
        a.findViewById(R.id.docDetailName).performClick();
        // The empty name is submitted with the Done action, the same path as the valid rename
        // below.
        edit.setText("");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idle();
        assertEquals("Clip", doc("Clip").getName());

        a.findViewById(R.id.docDetailName).performClick();
        edit.setText("Market clip");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idle();
        // Loading by the new name still finds both quotations, and the info tab shows the new
        // name.
        assertEquals(2, doc("Market clip").getQuotations().size());
        assertEquals("Market clip", text(a.getWindow().getDecorView(), R.id.docDetailName));
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    // S9
    @Test
    public void infoTabCommentsTheDocument() throws Exception {
        VideoViewerActivity a = open(new Intent());
        // The document comment uses the same editor pattern as the quotation comment, opened from
        // the info tab.
        a.findViewById(R.id.commentTxt).performClick();
        EditText edit = (EditText) a.findViewById(R.id.edit_comment);
        edit.setText("filmed at the market");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idle();

        assertEquals("filmed at the market", doc("Clip").getComment());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    // S10
    @Test
    public void infoTabSetsTheDocumentLocationOnTheMap() throws Exception {
        VideoViewerActivity a = open(new Intent());
        // Before a location is set, the map container's first child is a button labelled Add
        // location; clicking it shows a toast asking for a tap.
        Button add = (Button) ((ViewGroup) a.findViewById(R.id.mapContainer)).getChildAt(0);
        assertEquals("Add location", add.getText().toString());
        add.performClick();
        TestSupport.idle();
        assertEquals("Tap on the map to assign a location", ShadowToast.getTextOfLatestToast());

        // mapOf gets the map behind the location fragment and simulates a tap at these
        // coordinates, which must be saved on the document within 1e-9.
        mapOf(fragment(a, "doc_location_fragment")).clickMap(new LatLng(-33.9, 18.4));
        TestSupport.idle();
        assertEquals(-33.9, doc("Clip").getLat(), 1e-9);
        assertEquals(18.4, doc("Clip").getLon(), 1e-9);
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    // S11
    @Test
    public void codeDetailsSelectAQuotationHereOrOpenOneElsewhereAfterAsking() throws Exception {
        // greeting lives in a text document, Notes, and is linked to the project's only code, joy,
        // so joy has quotations in two documents.
        Quotation greeting = new Quotation();
        greeting.setName("greeting");
        TestSupport.quotation(TestSupport.textDoc(p, "Notes", "hello"), greeting);
        link(greeting, TestSupport.load("Field").getCodes().get(0));
        VideoViewerActivity a = open(new Intent());
        prepare(a);

        codeRow(a, "joy").findViewById(R.id.codeAboutButton).performClick();
        TestSupport.idle();
        // Choosing a quotation of this document closes the code details, selects it and seeks to
        // its start, 2 s.
        clickListItem(a, R.id.quotationsList, "laugh");
        assertNull(fragment(a, "code_details_fragment"));
        assertEquals("laugh", a.mActionMode.getTitle());
        assertEquals(2000, a.videoView.getCurrentPosition());

        codeRow(a, "joy").findViewById(R.id.codeAboutButton).performClick();
        TestSupport.idle();
        // Choosing one in another document asks first: no activity starts until Leave document is
        // confirmed.
        clickListItem(a, R.id.quotationsList, "greeting");
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave document", shadowOf(leave).getTitle().toString());
        assertNull(shadowOf(a).peekNextStartedActivity());
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TextViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Notes", ((Doc) next.getParcelableExtra("atlas_document")).getName());
        // FLAG_ACTIVITY_FORWARD_RESULT passes this viewer's result target on to the text viewer,
        // so the video viewer can finish while the project screen still receives the result.
        assertTrue("the result goes on to the project screen", (next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(a.isFinishing());
    }

    // S12
    @Test
    public void codePopupRenamesACode() throws Exception {
        VideoViewerActivity a = open(new Intent());
        // An empty name is not saved.
        codeRow(a, "joy").findViewById(R.id.codePopupButton).performClick();
        clickPopupItem(a, R.id.action_rename);
        // The empty name goes through the same save path as the valid rename that follows.
        saveEditText(a, "");
        assertEquals("joy", TestSupport.load("Field").getCodes().get(0).getName());

        codeRow(a, "joy").findViewById(R.id.codePopupButton).performClick();
        clickPopupItem(a, R.id.action_rename);
        saveEditText(a, "delight");
        assertEquals("delight", TestSupport.load("Field").getCodes().get(0).getName());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    // S13
    @Test
    public void codePopupCommentsACode() throws Exception {
        VideoViewerActivity a = open(new Intent());
        codeRow(a, "joy").findViewById(R.id.codePopupButton).performClick();
        clickPopupItem(a, R.id.action_comment);
        // The code comment goes through the same popup and editor as the rename.
        saveEditText(a, "any laughter");

        assertEquals("any laughter", TestSupport.load("Field").getCodes().get(0).getComment());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    // S14
    @Test
    public void codePopupRecoloursACode() throws Exception {
        VideoViewerActivity a = open(new Intent());
        codeRow(a, "joy").findViewById(R.id.codePopupButton).performClick();
        clickPopupItem(a, R.id.action_pick_color);
        View color = dialogView(a, "color_picker_fragment").findViewById(R.id.color_4);
        color.performClick();
        TestSupport.idle();

        // Each swatch's tag holds its colour as a hex string; it is parsed as a long and cast to
        // int because eight-digit ARGB values can exceed Integer.MAX_VALUE, which Integer.parseInt
        // would reject.
        assertEquals((int) Long.parseLong((String) color.getTag(), 16), TestSupport.load("Field").getCodes().get(0).getColor());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    // S15
    @Test
    public void tappingACodeHighlightsItsQuotationsOnTheTimeline() throws Exception {
        VideoViewerActivity a = open(new Intent());
        codeRow(a, "joy");
        // Clicking joy in the code list switches to the live view, and the timeline records the
        // code's name to highlight its quotations.
        clickListItem(a, R.id.listView, "joy");

        assertTrue(a.isLiveView);
        assertEquals("joy", field(a.findViewById(R.id.LiveView), "selectedCodeName"));
    }

    // S17
    @Test
    public void dynamicListMenuTurnsTheFollowingListOnAndOff() throws Exception {
        VideoViewerActivity a = open(new Intent());
        // Each click flips the info fragment's following-list flag, on and then off.
        shadowOf(a).clickMenuItem(R.id.action_toggle_dynamic_qlist);
        assertTrue(((DocInfoMainFragment) fragment(a, "doc_info_main")).isDynamicQList);
        shadowOf(a).clickMenuItem(R.id.action_toggle_dynamic_qlist);
        assertFalse(((DocInfoMainFragment) fragment(a, "doc_info_main")).isDynamicQList);
    }

    // S18
    @Test
    public void firstUsePagesThenHelpMenu() throws Exception {
        // With the counters cleared, opening shows the first-document, time-based page; the help
        // menu then shows the video help page.
        prefs().edit().clear().commit();
        VideoViewerActivity a = open(new Intent());
        assertEquals("file:///android_asset/help_first_doc_and_time_based.html", infoPage(a));
        shadowOf(a).clickMenuItem(R.id.action_help);
        TestSupport.idle();
        assertEquals("file:///android_asset/help_doc_video.html", infoPage(a));

        // A document was opened before, but never a time-based one.
        prefs().edit().putInt("atlas_time_based_docs_opened", 0).commit();
        // With only the time-based counter at 0, the page is the time-based one without the
        // first-document part.
        VideoViewerActivity b = open(new Intent());
        assertEquals("file:///android_asset/help_first_time_based.html", infoPage(b));
    }

    // ---------------------------------------------------------------------------------------

    /** Opens the viewer on the clip as the project screen does, with the given extras. */
    VideoViewerActivity open(Intent extras) {
        // The caller's extras are put first and the document and project after them, so those two
        // always come from the clip and the project.
        Intent i = new Intent(TestSupport.app(), VideoViewerActivity.class).putExtras(extras)
                .putExtra("atlas_document", doc("Clip")).putExtra("atlas_project", TestSupport.load("Field"));
        // setup() brings the activity to resumed; idle then runs the work it posted while
        // starting, before any test reads its views.
        VideoViewerActivity a = Robolectric.buildActivity(VideoViewerActivity.class, i).setup().get();
        TestSupport.idle();
        return a;
    }

    /**
     * Opens with the named quotation selected and its details dialog requested, and fails at once
     * if the dialog did not appear.
     */
    VideoViewerActivity openWithDetails(String quotationName) {
        VideoViewerActivity a = open(new Intent()
                .putExtra("atlas_quotation_pos", pos(doc("Clip"), quotationName))
                .putExtra("atlas_open_details", true));
        assertNotNull(dialogView(a, "quotation_details_fragment"));
        return a;
    }

    /**
     * Prepares the video as VideoView does once its player has opened the file: the shadow
     * VideoView reports the duration and hands a prepared player to the viewer's listener.
     */
    static void prepare(VideoViewerActivity a) throws Exception {
        ShadowVideoView video = shadowOf(a.videoView);
        video.setDuration(DURATION);
        MediaPlayer mp = new MediaPlayer();
        // The player is given the path the viewer set on the VideoView, so ShadowMediaPlayer finds
        // the media info registered in setUp and prepare() completes at once.
        mp.setDataSource(video.getVideoPath());
        mp.prepare();
        video.getOnPreparedListener().onPrepared(mp);
        TestSupport.idle();
    }

    /** The shadow VideoView keeps still: moves its position as playing would, then lets the updater run. */
    static void playTo(VideoViewerActivity a, int ms) {
        // seekTo moves the shadow's position; the 250 ms of idle time let the viewer's posted
        // updates run and see it.
        a.videoView.seekTo(ms);
        idleFor(250);
    }

    /** Switches to the live view and returns its timeline. */
    static View liveView(VideoViewerActivity a) {
        // This uses the same menu item as the view switch, so tests call it while the info view is
        // showing.
        shadowOf(a).clickMenuItem(R.id.action_switch_view);
        TestSupport.idle();
        return a.findViewById(R.id.LiveView);
    }
}
