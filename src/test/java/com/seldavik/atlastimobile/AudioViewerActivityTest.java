/*
 * Checks the audio viewer end to end under Robolectric. Each test opens AudioViewerActivity as the
 * project screen would, with a document and a project in the intent, then drives the player, the
 * waveform timeline, the contextual bar, the dialogs and the info tabs. It reads back stored
 * documents, the activity's fields and its result code. setUp stores a project with one 60-second
 * audio document holding two quotations, only one of them named and linked to a code, and marks
 * the first-use help as seen so most tests start on the normal screen. Every audio document uses
 * the same small AAC resource, while ShadowMediaPlayer is told the duration and prepare delay to
 * report for each file path.
 */
package com.seldavik.atlastimobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.seldavik.atlastimobile.db.TestSupport;
import com.seldavik.atlastimobile.fragments.AudioLiveFragment;
import com.seldavik.atlastimobile.fragments.DocInfoMainFragment;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio viewer's own jobs (A1-A6) and the shared viewer jobs as AudioViewerActivity runs them
 * (S1-S15, S17, S18; S16 is the DocViewer's own code, covered in TextViewerActivityTest), on a
 * 60 s recording whose waveform comes from a real AAC file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioViewerActivityTest extends DocViewerScreen {

    /**
     * Duration in ms that the player reports for each audio document made here; 60000 appears in
     * the time labels as 00:01:00 and becomes the seek bar's maximum.
     */
    static final int DURATION = 60000;

    /**
     * Project created anew in each setUp, into which all documents of a test are stored.
     */
    Project p;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        p = TestSupport.project("Field");
        // A prepare delay of 0 makes Interview's player ready as soon as the looper runs, unlike
        // the Slow documents made in single tests.
        Doc d = audioDoc(p, "Interview", "interview.m4a", DURATION, 0);
        // laugh spans 2 s to 10 s and the unnamed quotation 12 s to 16 s, so 6000 ms falls inside
        // one and 14000 ms inside the other in the tap tests.
        Quotation laugh = new Quotation();
        laugh.setName("laugh");
        laugh.setStartTime(2000);
        laugh.setEndTime(10000);
        TestSupport.quotation(d, laugh);
        Quotation unnamed = new Quotation();
        unnamed.setStartTime(12000);
        unnamed.setEndTime(16000);
        TestSupport.quotation(d, unnamed);
        // Only laugh is linked to a code, joy, which the code-list tests rely on; the unnamed
        // quotation has none, so its bar subtitle reads Codes: 0.
        link(laugh, TestSupport.code(p, "joy"));
        // Setting both open counters to 1 keeps the first-use pages away;
        // firstUsePagesThenHelpMenu clears them to see those pages.
        prefs().edit().putInt("atlas_docs_opened", 1).putInt("atlas_time_based_docs_opened", 1).commit();
    }

    // A1
    @Test
    public void playPauseAndSeekDriveThePlayer() throws Exception {
        // Slow needs 500 ms to prepare, so the first play click arrives before its player is
        // ready.
        audioDoc(p, "Slow", "slow.m4a", DURATION, 500);
        AudioViewerActivity a = open("Slow", new Intent());
        a.play.performClick();
        assertFalse("play waits for the prepared player", a.mediaPlayer.isPlaying());
        // After 600 ms of looper time the player is prepared and the seek bar's maximum equals the
        // duration.
        idleFor(600);
        assertEquals(DURATION, a.seekBar.getMax());

        a.play.performClick();
        // 1500 ms of playback shows as 00:00:01, so the label drops the fraction of a second.
        idleFor(1500);
        assertTrue(a.mediaPlayer.isPlaying());
        assertEquals("00:00:01/00:01:00", a.progressTxt.getText().toString());
        a.play.performClick();
        assertFalse(a.mediaPlayer.isPlaying());

        // A seek while paused moves the player and updates the label at once, without starting
        // playback.
        userSeek(a.seekBar, 30000);
        assertEquals(30000, a.mediaPlayer.getCurrentPosition());
        assertEquals("00:00:30/00:01:00", a.progressTxt.getText().toString());

        // Play within 200 ms of the end starts over.
        userSeek(a.seekBar, DURATION - 100);
        // The seek to 59900 ms leaves only 100 ms to the end, so this click starts over near zero.
        a.play.performClick();
        TestSupport.idle();
        assertTrue(a.mediaPlayer.isPlaying());
        assertTrue(a.mediaPlayer.getCurrentPosition() < 1000);

        // Scrolling the waveform 32 px to the left (of 320 px for a minute) seeks 6 s on.
        a.play.performClick();
        userSeek(a.seekBar, 10000);
        View lv = liveView(a);
        // The drag covers the x distance between offsets 0 and -6000 ms; the expected 16000 is the
        // 10000 set just before plus 6000, with 100 ms of slack.
        drag(lv, xAt(lv, 0), xAt(lv, -6000), lv.getHeight() / 2f);
        TestSupport.idle();
        assertEquals(16000, a.seekBar.getProgress(), 100);
        assertEquals(16000, a.mediaPlayer.getCurrentPosition(), 100);
    }

    // A2
    @Test
    public void holdingTheLiveButtonWhilePlayingStoresAQuotation() throws Exception {
        AudioViewerActivity a = open("Interview", new Intent());
        // Not playing: the button is off and a press stores nothing.
        assertFalse(a.addQButton.isEnabled());
        press(a.addQButton, MotionEvent.ACTION_DOWN);
        press(a.addQButton, MotionEvent.ACTION_UP);
        TestSupport.idle();
        // Still only the two quotations from setUp.
        assertEquals(2, doc("Interview").getQuotations().size());

        userSeek(a.seekBar, 30000);
        // Playing from 30 s turns the live button on.
        a.play.performClick();
        press(a.addQButton, MotionEvent.ACTION_DOWN);
        // The indicator shows for as long as the button is held.
        assertEquals(View.VISIBLE, a.createLiveQIndicator.getVisibility());
        // Two seconds of looper time pass while the button is held and the player runs on past 30
        // s.
        idleFor(2000);
        // Seeking back while holding: the end comes before the start and the two are swapped.
        userSeek(a.seekBar, 25000);
        press(a.addQButton, MotionEvent.ACTION_UP);
        TestSupport.idle();

        // The stored quotation runs from 25 s to 30 s: press time 30000 and release time 25000
        // swapped, each within 300 ms.
        Quotation live = byStart(doc("Interview"), 25000, 300);
        assertEquals(30000, live.getEndTime(), 300);
        // Result code 10001 is expected after every change made to the document in this class.
        assertEquals(10001, shadowOf(a).getResultCode());
        // The new quotation stays selected, with its contextual bar open.
        assertNotNull(a.mActionMode);
    }

    // A3
    @Test
    public void longPressAndDragOnTheTimelineCreatesAndResizesAQuotation() throws Exception {
        AudioViewerActivity a = open("Interview", new Intent());
        View lv = liveView(a);
        // The same height that hits laugh in the tap tests, in the timeline's lowest quotation
        // lane.
        float y = lv.getHeight() - 40;

        // A long press without a drag spans less than 1 ms and is dropped.
        longPressDrag(lv, xAt(lv, 20000), xAt(lv, 20000), y);
        TestSupport.idle();
        assertEquals(2, doc("Interview").getQuotations().size());

        // A long press at 20 s dragged to 28 s stores a quotation from 20000 to 28000, within 200
        // ms.
        longPressDrag(lv, xAt(lv, 20000), xAt(lv, 28000), y);
        TestSupport.idle();
        Quotation q = byStart(doc("Interview"), 20000, 200);
        assertEquals(28000, q.getEndTime(), 200);
        assertEquals(10001, shadowOf(a).getResultCode());

        // The new quotation is selected; dragging its left handle moves its start.
        draw(lv);
        // The drag starts at the new quotation's start, where its left handle lies, and moves it 2
        // s earlier while the end stays at 28 s.
        drag(lv, xAt(lv, 20000), xAt(lv, 18000), y);
        TestSupport.idle();
        q = byStart(doc("Interview"), 18000, 200);
        assertEquals(28000, q.getEndTime(), 200);
    }

    // A2 (a tap on the timeline while the live button is held)
    @Test
    public void aTapOnTheTimelineDuringALiveQuotationAddsNoOtherQuotation() throws Exception {
        AudioViewerActivity a = open("Interview", new Intent());
        View lv = liveView(a);
        userSeek(a.seekBar, 30000);
        a.play.performClick();

        press(a.addQButton, MotionEvent.ACTION_DOWN);
        // The tap falls inside laugh's span while the live quotation is being held.
        tap(lv, xAt(lv, 5000), lv.getHeight() - 40);
        press(a.addQButton, MotionEvent.ACTION_UP);
        TestSupport.idle();

        // The live quotation is stored, and the tap adds none.
        assertEquals(3, doc("Interview").getQuotations().size());
    }

    // A3 (a drag released before the start of the recording)
    @Test
    public void aNewQuotationDraggedPastTheStartEndsAtTimeZero() throws Exception {
        AudioViewerActivity a = open("Interview", new Intent());
        // At 10 s, offset -6000 is 4 s into the recording and -15000 is 5 s before its start.
        userSeek(a.seekBar, 10000);
        View lv = liveView(a);

        longPressDrag(lv, xAt(lv, -6000), xAt(lv, -15000), lv.getHeight() - 40);
        TestSupport.idle();

        // The drag from 4 s backwards is stored as 0 s to 4 s: the end past the start is clamped
        // to zero and becomes the start.
        assertEquals(4000, byStart(doc("Interview"), 0, 200).getEndTime(), 200);
    }

    // A4
    @Test
    public void contextBarPlaysAQuotationOnceOrOnRepeatAfterThePlayerIsReady() throws Exception {
        audioDoc(p, "Slow", "slow.m4a", DURATION, 500);
        Quotation q = new Quotation();
        q.setName("sigh");
        q.setStartTime(20000);
        q.setEndTime(22000);
        TestSupport.quotation(doc("Slow"), q);
        // Position 0 selects sigh, the only quotation of Slow, and opens the contextual bar with
        // its name as the title.
        AudioViewerActivity a = open("Slow", new Intent().putExtra("atlas_quotation_pos", 0));
        assertEquals("sigh", a.mActionMode.getTitle());

        clickAction(a, R.id.action_play_q);
        assertFalse("ignored until the player is prepared", a.mediaPlayer.isPlaying());

        // The 500 ms prepare delay has passed after this, so the next play click is obeyed.
        idleFor(600);
        clickAction(a, R.id.action_play_q);
        assertTrue(a.mediaPlayer.isPlaying());
        // Playback starts at the quotation's start of 20 s.
        assertEquals(20000, a.mediaPlayer.getCurrentPosition(), 200);
        assertTrue(a.mActionMode.getMenu().findItem(R.id.action_repeat_q).isVisible());
        // 2.5 s is longer than the quotation's 2 s, so the player should have stopped at its end
        // of 22 s.
        idleFor(2500);
        assertFalse("pauses at the quotation's end", a.mediaPlayer.isPlaying());

        // With repeat on, playback runs from 20 s to 22 s, wraps back to 20 s and goes 0.5 s
        // further, hence 20500 with 600 ms of slack.
        clickAction(a, R.id.action_play_q);
        clickAction(a, R.id.action_repeat_q);
        idleFor(2500);
        assertTrue("repeats", a.mediaPlayer.isPlaying());
        assertEquals(20500, a.mediaPlayer.getCurrentPosition(), 600);
    }

    // A4 (caller job: the project screen asks to play a quotation)
    @Test
    public void playQuotationExtraPlaysItOnceThePlayerIsReady() throws Exception {
        // Interview has no prepare delay, so laugh is already playing from its start of 2000 ms
        // when open returns.
        AudioViewerActivity a = open("Interview", new Intent()
                .putExtra("atlas_quotation_pos", pos(doc("Interview"), "laugh"))
                .putExtra("atlas_play_quotation", true));
        assertTrue(a.mediaPlayer.isPlaying());
        assertEquals(2000, a.mediaPlayer.getCurrentPosition(), 500);
        assertEquals("laugh", a.mActionMode.getTitle());
    }

    // A5
    @Test
    public void switchViewMenuSwapsInfoAndLiveViews() throws Exception {
        AudioViewerActivity a = open("Interview", new Intent());
        assertTrue(menu(a).findItem(R.id.action_switch_view).isVisible());
        // Without the land qualifier the viewer opens on the info fragment and offers the switch
        // item.
        assertNotNull(fragment(a, "doc_info_main"));

        shadowOf(a).clickMenuItem(R.id.action_switch_view);
        TestSupport.idle();
        assertTrue(fragment(a, "audio_live_view_tag") instanceof AudioLiveFragment);
        assertNull(fragment(a, "doc_info_main"));
        // The live view draws the waveform of the file: its 9 AAC frames.
        assertEquals(9, ((double[]) field(a.findViewById(R.id.LiveView), "heights")).length);

        // The same item switches back, putting the info fragment in place of the live one.
        shadowOf(a).clickMenuItem(R.id.action_switch_view);
        TestSupport.idle();
        assertNotNull(fragment(a, "doc_info_main"));
        assertNull(fragment(a, "audio_live_view_tag"));
    }

    // A6
    @Test
    public void customStartTimeStartsPlaybackThere() throws Exception {
        // Playback starts right away at the given 30000 ms, since Interview needs no prepare time.
        AudioViewerActivity a = open("Interview", new Intent().putExtra("atlas_custom_starttime", 30000));
        assertTrue(a.mediaPlayer.isPlaying());
        assertEquals(30000, a.mediaPlayer.getCurrentPosition(), 500);
    }

    // S1
    @Test
    public void tappingAQuotationOnTheTimelineSelectsIt() throws Exception {
        AudioViewerActivity a = open("Interview", new Intent());
        View lv = liveView(a);
        float y = lv.getHeight() - 40;

        // 6 s lies inside laugh (2 to 10 s) and 14 s inside the unnamed quotation (12 to 16 s).
        tap(lv, xAt(lv, 6000), y);
        assertEquals("laugh", a.mActionMode.getTitle());
        // The subtitle counts the codes linked to the selected quotation.
        assertEquals("Codes: 1", a.mActionMode.getSubtitle());

        tap(lv, xAt(lv, 14000), y);
        assertEquals(a.getString(R.string.unnamed_quotation), a.mActionMode.getTitle());
        assertEquals("Codes: 0", a.mActionMode.getSubtitle());
    }

    // S1 (a quotation in the second lane, over one it overlaps)
    @Test
    public void tappingAQuotationInAnUpperLaneSelectsIt() throws Exception {
        // sigh (5 to 9 s) overlaps laugh (2 to 10 s), so they are drawn in separate lanes: at 7 s,
        // 120 px above the bottom hits sigh and 10 px above it hits laugh.
        Quotation sigh = new Quotation();
        sigh.setName("sigh");
        sigh.setStartTime(5000);
        sigh.setEndTime(9000);
        TestSupport.quotation(doc("Interview"), sigh);
        AudioViewerActivity a = open("Interview", new Intent());
        View lv = liveView(a);

        tap(lv, xAt(lv, 7000), lv.getHeight() - 120);
        assertEquals("sigh", a.mActionMode.getTitle());
        tap(lv, xAt(lv, 7000), lv.getHeight() - 10);
        assertEquals("laugh", a.mActionMode.getTitle());
    }

    // S2
    @Test
    public void contextBarShowsTheQuotationDetails() throws Exception {
        AudioViewerActivity a = open("Interview", new Intent().putExtra("atlas_quotation_pos", pos(doc("Interview"), "laugh")));
        clickAction(a, R.id.action_show_details);
        TestSupport.idle();
        View details = dialogView(a, "quotation_details_fragment");
        assertEquals("laugh", text(details, R.id.quotationDetailName));
        // The info line is start and end as hh:mm:ss, then the document name: laugh's 2000 and
        // 10000 ms give 00:00:02 - 00:00:10.
        assertEquals("00:00:02 - 00:00:10\nIn Doc: Interview", text(details, R.id.quotationDetailInfo));
    }

    // S3
    @Test
    public void detailsStepToTheNextAndPreviousQuotationWrappingAround() throws Exception {
        // With two quotations, next and previous both wrap around: next goes from laugh to the
        // unnamed one, shown by its add name prompt, and next again returns to laugh.
        AudioViewerActivity a = openWithDetails("laugh");
        View details = dialogView(a, "quotation_details_fragment");

        details.findViewById(R.id.nextQButton).performClick();
        TestSupport.idle();
        assertEquals("add name", text(details, R.id.quotationDetailName));
        details.findViewById(R.id.nextQButton).performClick();
        TestSupport.idle();
        assertEquals("laugh", text(details, R.id.quotationDetailName));
        details.findViewById(R.id.prevQButton).performClick();
        TestSupport.idle();
        assertEquals("add name", text(details, R.id.quotationDetailName));

        // Next is refused while the name is being edited.
        details.findViewById(R.id.quotationDetailName).performClick();
        details.findViewById(R.id.nextQButton).performClick();
        TestSupport.idle();
        // The expected toast text, trailing space included, must match exactly.
        assertEquals("Can't switch Quotations while editing. ", ShadowToast.getTextOfLatestToast());
        assertEquals("add name", text(details, R.id.quotationDetailName));
    }

    // S4
    @Test
    public void popupRenamesAQuotation() throws Exception {
        AudioViewerActivity a = open("Interview", new Intent());
        // The row's popup leads to rename, and the text dialog's save stores the new name under
        // which the quotation is then found.
        quotationRow(a, "laugh").findViewById(R.id.quotationPopupButton).performClick();
        clickPopupItem(a, R.id.action_rename);
        saveEditText(a, "big laugh");

        assertEquals(1, named(doc("Interview"), "big laugh").size());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    // S5
    @Test
    public void detailsCommentAQuotation() throws Exception {
        AudioViewerActivity a = openWithDetails("laugh");
        View details = dialogView(a, "quotation_details_fragment");
        // Clicking the comment field brings up an edit box; IME_ACTION_DONE commits it, and the
        // field then shows the saved text.
        details.findViewById(R.id.commentField).performClick();
        EditText edit = (EditText) details.findViewById(R.id.edit_comment);
        edit.setText("loud");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idle();

        assertEquals("loud", named(doc("Interview"), "laugh").get(0).getComment());
        assertEquals("loud", text(details, R.id.commentField));
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    // S6
    @Test
    public void contextBarDeletesAQuotationAfterConfirmation() throws Exception {
        AudioViewerActivity a = open("Interview", new Intent().putExtra("atlas_quotation_pos", pos(doc("Interview"), "laugh")));
        clickAction(a, R.id.action_delete);
        TestSupport.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the quotation, and nothing is deleted until its positive button
        // is pressed.
        assertTrue(shadowOf(confirm).getMessage().toString().contains("laugh"));
        assertEquals(2, doc("Interview").getQuotations().size());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(named(doc("Interview"), "laugh").isEmpty());
        assertEquals(1, doc("Interview").getQuotations().size());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    // S7
    @Test
    public void codesDialogLinksANewCodeToTheQuotation() throws Exception {
        AudioViewerActivity a = openWithDetails("laugh");
        dialogView(a, "quotation_details_fragment").findViewById(R.id.editCodeButton).performClick();
        TestSupport.idle();
        // The new code is added in the dialog and applied with the confirm button; the quotation
        // keeps joy and gains surprise.
        View codes = dialogView(a, "add_code_dialog");
        ((EditText) codes.findViewById(R.id.addNewCodeEdit)).setText("surprise");
        codes.findViewById(R.id.addNewCodeButton).performClick();
        TestSupport.idle();
        codes.findViewById(R.id.addCodeConfirm).performClick();
        TestSupport.idle();

        List<String> names = new ArrayList<>();
        for (Code c : named(doc("Interview"), "laugh").get(0).getCodes()) {
            names.add(c.getName());
        }
        assertTrue(names.contains("joy"));
        assertTrue(names.contains("surprise"));
        assertEquals(10001, shadowOf(a).getResultCode());
    }


    // S8
    @Test
    public void infoTabRenamesTheDocument() throws Exception {
        AudioViewerActivity a = open("Interview", new Intent());
        EditText edit = (EditText) a.findViewById(R.id.edit_d_name);
        // An empty name is dropped.
        a.findViewById(R.id.docDetailName).performClick();
        edit.setText("");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idle();
        assertEquals("Interview", doc("Interview").getName());

        // After the rename the document is found under its new name with both quotations, and the
        // info tab shows that name.
        a.findViewById(R.id.docDetailName).performClick();
        edit.setText("Interview 2");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idle();
        assertEquals(2, doc("Interview 2").getQuotations().size());
        assertEquals("Interview 2", text(a.getWindow().getDecorView(), R.id.docDetailName));
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    // S9
    @Test
    public void infoTabCommentsTheDocument() throws Exception {
        AudioViewerActivity a = open("Interview", new Intent());
        // Clicking the comment text brings up an edit box, and IME_ACTION_DONE saves its content
        // to the document.
        a.findViewById(R.id.commentTxt).performClick();
        EditText edit = (EditText) a.findViewById(R.id.edit_comment);
        edit.setText("recorded at the market");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idle();

        assertEquals("recorded at the market", doc("Interview").getComment());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    // S10
    @Test
    public void infoTabSetsTheDocumentLocationOnTheMap() throws Exception {
        AudioViewerActivity a = open("Interview", new Intent());
        // With no location set, the map container's first child is the Add location button.
        Button add = (Button) ((ViewGroup) a.findViewById(R.id.mapContainer)).getChildAt(0);
        assertEquals("Add location", add.getText().toString());
        add.performClick();
        TestSupport.idle();
        assertEquals("Tap on the map to assign a location", ShadowToast.getTextOfLatestToast());

        // A click at a point on the location fragment's map is expected to store that point's
        // latitude and longitude on the document.
        mapOf(fragment(a, "doc_location_fragment")).clickMap(new LatLng(52.5, 13.4));
        TestSupport.idle();
        assertEquals(52.5, doc("Interview").getLat(), 1e-9);
        assertEquals(13.4, doc("Interview").getLon(), 1e-9);
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    // S11 (a quotation of this document)
    @Test
    public void codeDetailsSelectAQuotationOfThisDocument() throws Exception {
        AudioViewerActivity a = open("Interview", new Intent());
        // Picking a quotation of this document in the code details closes them, brings up the live
        // view and selects the quotation there.
        codeRow(a, "joy").findViewById(R.id.codeAboutButton).performClick();
        TestSupport.idle();
        clickListItem(a, R.id.quotationsList, "laugh");

        assertNull(fragment(a, "code_details_fragment"));
        assertNotNull(fragment(a, "audio_live_view_tag"));
        assertEquals("laugh", a.mActionMode.getTitle());
    }

    // S11 (a quotation of another document)
    @Test
    public void codeDetailsOpenAQuotationOfAnotherDocumentAfterAsking() throws Exception {
        Quotation greeting = new Quotation();
        greeting.setName("greeting");
        // greeting belongs to a text document of the same project and is linked to the project's
        // first code, which is joy.
        TestSupport.quotation(TestSupport.textDoc(p, "Notes", "hello"), greeting);
        link(greeting, TestSupport.load("Field").getCodes().get(0));
        AudioViewerActivity a = open("Interview", new Intent());
        codeRow(a, "joy").findViewById(R.id.codeAboutButton).performClick();
        TestSupport.idle();
        clickListItem(a, R.id.quotationsList, "greeting");

        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave document", shadowOf(leave).getTitle().toString());
        // Nothing is started until the user confirms leaving.
        assertNull(shadowOf(a).peekNextStartedActivity());
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TextViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Notes", ((Doc) next.getParcelableExtra("atlas_document")).getName());
        // greeting is the only quotation of Notes, so its position is 0.
        assertEquals(0, next.getIntExtra("atlas_quotation_pos", -1));
        assertTrue("the result goes on to the project screen", (next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(a.isFinishing());
    }

    // S12
    @Test
    public void codePopupRenamesACode() throws Exception {
        AudioViewerActivity a = open("Interview", new Intent());
        // An empty name is not saved.
        codeRow(a, "joy").findViewById(R.id.codePopupButton).performClick();
        clickPopupItem(a, R.id.action_rename);
        saveEditText(a, "");
        // The project's first code is joy, the only one it has, and the empty rename leaves its
        // name as it was.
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
        AudioViewerActivity a = open("Interview", new Intent());
        codeRow(a, "joy").findViewById(R.id.codePopupButton).performClick();
        clickPopupItem(a, R.id.action_comment);
        saveEditText(a, "any laughter");

        assertEquals("any laughter", TestSupport.load("Field").getCodes().get(0).getComment());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    // S14
    @Test
    public void codePopupRecoloursACode() throws Exception {
        AudioViewerActivity a = open("Interview", new Intent());
        codeRow(a, "joy").findViewById(R.id.codePopupButton).performClick();
        clickPopupItem(a, R.id.action_pick_color);
        View color = dialogView(a, "color_picker_fragment").findViewById(R.id.color_3);
        color.performClick();
        TestSupport.idle();

        // Each swatch's tag holds its colour as a hex string; parsing it as a long and then
        // casting keeps values with the top bit set, which Integer.parseInt would reject.
        assertEquals((int) Long.parseLong((String) color.getTag(), 16), TestSupport.load("Field").getCodes().get(0).getColor());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    // S15
    @Test
    public void tappingACodeHighlightsItsQuotationsOnTheTimeline() throws Exception {
        AudioViewerActivity a = open("Interview", new Intent());
        // A quotation played from the list, whose contextual bar is then closed, is not reselected.
        ((DocInfoMainFragment) fragment(a, "doc_info_main")).gotoTab(1);
        TestSupport.idle();
        GridView grid = a.findViewById(R.id.qGrid);
        grid.performItemClick(null, 1, grid.getItemIdAtPosition(1));
        TestSupport.idle();
        a.mActionMode.finish();
        TestSupport.idle();
        codeRow(a, "joy");
        // Tapping joy in the code list moves to the live view and highlights joy there, without
        // reselecting the quotation played before.
        clickListItem(a, R.id.listView, "joy");

        assertTrue(a.isLiveView);
        assertEquals("joy", field(a.findViewById(R.id.LiveView), "selectedCodeName"));
        assertNull(a.mActionMode);
    }

    // S17
    @Test
    public void dynamicListMenuTurnsTheFollowingListOnAndOff() throws Exception {
        AudioViewerActivity a = open("Interview", new Intent());
        shadowOf(a).clickMenuItem(R.id.action_toggle_dynamic_qlist);
        TestSupport.idle();
        // The toggle sets the flag on the info fragment and swaps the menu title to the turn-off
        // text.
        assertTrue(((DocInfoMainFragment) fragment(a, "doc_info_main")).isDynamicQList);
        assertEquals(a.getString(R.string.turn_off_dynamic_quotations_list),
                menu(a).findItem(R.id.action_toggle_dynamic_qlist).getTitle().toString());

        shadowOf(a).clickMenuItem(R.id.action_toggle_dynamic_qlist);
        TestSupport.idle();
        assertFalse(((DocInfoMainFragment) fragment(a, "doc_info_main")).isDynamicQList);

        // In landscape the list sits beside the live view and follows the part of it in view.
        RuntimeEnvironment.setQualifiers("+land");
        AudioViewerActivity land = open("Interview", new Intent());
        // In landscape both views are on screen together, so the switch item is hidden.
        assertFalse(menu(land).findItem(R.id.action_switch_view).isVisible());
        ((DocInfoMainFragment) fragment(land, "doc_info_main")).gotoTab(1);
        View lv = land.findViewById(R.id.LiveView);
        draw(lv);
        clickMenuItem(land, R.id.action_toggle_dynamic_qlist);
        // At the start, both quotations (2 to 10 s and 12 to 16 s) lie in the part of the timeline
        // in view.
        assertEquals(2, quotationGridCount(land));
        userSeek(land.findViewById(R.id.audioSeekBar), 50000);
        draw(lv);
        click(land.getWindow().getDecorView(), R.id.playButton);
        // At 50 s neither quotation is in view, so after play is clicked the following list is
        // empty.
        assertEquals(0, quotationGridCount(land));
    }

    // S18
    @Test
    public void firstUsePagesThenHelpMenu() throws Exception {
        // With both counters cleared this is the first opening of any document and of a time-based
        // one, which shows the combined first-use page; the help item then loads the audio help
        // page.
        prefs().edit().clear().commit();
        AudioViewerActivity a = open("Interview", new Intent());
        assertEquals("file:///android_asset/help_first_doc_and_time_based.html", infoPage(a));
        shadowOf(a).clickMenuItem(R.id.action_help);
        TestSupport.idle();
        assertEquals("file:///android_asset/help_doc_audio.html", infoPage(a));

        // A document was opened before, but never a time-based one.
        prefs().edit().putInt("atlas_time_based_docs_opened", 0).commit();
        // This open shows the page for a first time-based document alone.
        AudioViewerActivity b = open("Interview", new Intent());
        assertEquals("file:///android_asset/help_first_time_based.html", infoPage(b));
    }

    // ---------------------------------------------------------------------------------------

    /** Stores an audio document made from the small AAC file, with the player's media info. */
    static Doc audioDoc(Project p, String name, String fileName, int durationMs, int prepareDelayMs) throws Exception {
        // Every document gets the same bytes; only the media info registered for its path sets the
        // duration and prepare delay its player reports.
        byte[] bytes;
        try (InputStream in = AudioViewerActivityTest.class.getResourceAsStream("/cheapsound/half_tone.m4a")) {
            bytes = in.readAllBytes();
        }
        Doc d = TestSupport.doc(p, name, fileName, "audio/mp4", bytes);
        // The media info is keyed by the absolute path of the file in the project folder, which
        // has to be the path the viewer gives the player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(p.getProjectFolder(), fileName).getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, prepareDelayMs));
        return d;
    }

    /** Opens the viewer as the project screen does, with the given extras, and lets it settle. */
    AudioViewerActivity open(String docName, Intent extras) {
        Project loaded = TestSupport.load("Field");
        // The document and project extras are put after the caller's extras, so they replace any
        // of the same keys.
        Intent i = new Intent(TestSupport.app(), AudioViewerActivity.class).putExtras(extras)
                .putExtra("atlas_document", doc(docName)).putExtra("atlas_project", loaded);
        AudioViewerActivity a = Robolectric.buildActivity(AudioViewerActivity.class, i).setup().get();
        TestSupport.idle();
        return a;
    }

    AudioViewerActivity openWithDetails(String quotationName) {
        // Asks the viewer to select the named quotation and open its details dialog straight away,
        // and fails at once if that dialog is not shown.
        AudioViewerActivity a = open("Interview", new Intent()
                .putExtra("atlas_quotation_pos", pos(doc("Interview"), quotationName))
                .putExtra("atlas_open_details", true));
        assertNotNull(dialogView(a, "quotation_details_fragment"));
        return a;
    }

    /** Switches the viewer to its live view and returns the timeline. */
    private static View liveView(AudioViewerActivity a) {
        // The switch item toggles, so this assumes the viewer is on its info view, as it is after
        // open in portrait; calling it twice would switch back.
        shadowOf(a).clickMenuItem(R.id.action_switch_view);
        TestSupport.idle();
        return a.findViewById(R.id.LiveView);
    }
}
