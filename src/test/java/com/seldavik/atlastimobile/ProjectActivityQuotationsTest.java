/*
 * Drives the project screen's quotations page through Robolectric and checks both what the screen
 * shows and what the database holds afterwards. Before each test a project is stored through
 * TestSupport, then opened, and the quotations page is turned to. The helpers turn a document name
 * and child index into a row of the expandable list. They reread quotations from storage on every
 * call, so checks see stored state rather than the screen's own copies. Dialogs are found by their
 * fragment tags, and every tap lets posted work run before the next check.
 */
package com.seldavik.atlastimobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldavik.atlastimobile.db.TestSupport;
import com.seldavik.atlastimobile.fragments.CodeDetailsFragment;
import com.seldavik.atlastimobile.fragments.QuotationsDetailsFragment;
import com.seldavik.atlastimobile.fragments.QuotationsListFragment;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditCodes;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditText;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The project screen's quotations page, the quotation details and the coding dialog. */
@RunWith(RobolectricTestRunner.class)
public class ProjectActivityQuotationsTest extends ProjectActivityScreen {

    /**
     * Fragment tags of the quotation details dialog and the coding dialog; every dialog and
     * inDialog lookup in these tests goes through one of them.
     */
    private static final String DETAILS = QuotationsDetailsFragment.FRAGMENT_TAG;
    private static final String CODING = DialogEditCodes.FRAGMENT_TAG;

    /**
     * Field: Notes with the quotations hello (coded joy) and you, Birds with the quotation song,
     * Diary without quotations; the codes joy and calm.
     */
    @Before
    public void storeProject() throws Exception {
        // Quotations are stored in this order, and the tests address them by it: hello is child 0
        // and you is child 1 of Notes, both in the list and in getQuotations.
        Project p = TestSupport.project("Field");
        Doc notes = TestSupport.textDoc(p, "Notes", "hello there, you");
        Quotation hello = new Quotation();
        hello.setName("hello");
        TestSupport.quotation(notes, hello);
        Quotation you = new Quotation();
        you.setName("you");
        TestSupport.quotation(notes, you);
        // joy is linked through the app's own call, while calm is stored but left on no quotation,
        // so the coding dialog has one checked and one unchecked choice.
        link(hello, TestSupport.code(p, "joy"));
        TestSupport.code(p, "calm");
        Doc birds = TestSupport.doc(p, "Birds", "birds.m4a", "audio/mp4", tone());
        Quotation song = new Quotation();
        song.setName("song");
        // A start and end time make song a recorded quotation, whose row shows a time range
        // instead of text.
        song.setStartTime(100);
        song.setEndTime(400);
        TestSupport.quotation(birds, song);
        // Diary gets no quotation, so it must not become a group on the page.
        TestSupport.textDoc(p, "Diary", "a day");
        // The screen is opened only after everything is stored, since open loads the project as it
        // stands at that moment.
        open("Field");
        page(ProjectActivity.PAGE_QUOTATIONS);
    }

    /**
     * Needs the quotations page fragment to be shown, as the setup makes it; otherwise shown
     * returns null.
     */
    private ExpandableListView quotations() {
        return shown(QuotationsListFragment.class).getView().findViewById(R.id.expListView);
    }

    /**
     * Scans the adapter's groups by document name and returns -1 when none matches, as for a
     * document without quotations.
     */
    private int group(String docName) {
        ExpandableListView list = quotations();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            if (((Doc) list.getExpandableListAdapter().getGroup(g)).getName().equals(docName)) {
                return g;
            }
        }
        return -1;
    }

    /**
     * Packs group and child into a packed position and converts it to the flat index that row and
     * performItemClick expect, which counts group headers and expanded children.
     */
    private int flatPos(String docName, int child) {
        return quotations().getFlatListPosition(ExpandableListView.getPackedPositionForChild(group(docName), child));
    }

    /** The row of a quotation of a document on the quotations page. */
    private View qRow(String docName, int child) {
        return row(quotations(), flatPos(docName, child));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Reloads the whole project from the database on each call, so the result reflects what taps
     * stored; pos indexes the document's stored quotations.
     */
    private static Quotation storedQ(String docName, int pos) {
        return storedDoc("Field", docName).getQuotations().get(pos);
    }

    /**
     * Sorted so that comparisons don't depend on the order in which codes come back.
     */
    private static List<String> codeNames(Quotation q) {
        List<String> names = new ArrayList<>();
        for (Code c : q.getCodes()) {
            names.add(c.getName());
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Fails through inDialog's assertion when the details dialog is not open.
     */
    private String detailsName() {
        return ((TextView) inDialog(DETAILS, R.id.quotationDetailName)).getText().toString();
    }

    /** Types into the coding dialog's new-code field and taps its add button. */
    private void addCode(String name) {
        ((EditText) inDialog(CODING, R.id.addNewCodeEdit)).setText(name);
        // tap lets posted work run, so any toast or alert the add button raises exists before the
        // caller checks it.
        tap(inDialog(CODING, R.id.addNewCodeButton));
    }

    @Test // P14
    public void quotationsPageGroupsQuotationsByDocumentWithTheirCodes() {
        ExpandableListView list = quotations();

        // Two groups, Notes and Birds; Diary has no quotations and so has no group.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(-1, group("Diary"));
        // The group header row is found through a packed group position rather than a child
        // position.
        assertEquals("Notes", text(row(list, list.getFlatListPosition(
                ExpandableListView.getPackedPositionForGroup(group("Notes")))), R.id.quotationGroupName));
        assertEquals("hello", text(qRow("Notes", 0), R.id.quotation_name));
        // hello's codes text lists joy, while you, with no codes, shows the text no codes.
        assertEquals("joy", text(qRow("Notes", 0), R.id.codes_txt));
        assertEquals("you", text(qRow("Notes", 1), R.id.quotation_name));
        assertEquals("no codes", text(qRow("Notes", 1), R.id.codes_txt));
        assertEquals("song", text(qRow("Birds", 0), R.id.quotation_name));
    }

    @Test // P14
    public void aRecordedQuotationShowsItsTimeRangeInARowATextQuotationHadBefore() {
        // The song row is built first; tapping the Notes header then makes the list lay out its
        // rows again, so the song row checked next may be filled into a view a text quotation used
        // before.
        qRow("Birds", 0);
        tapRow(quotations(), quotations().getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group("Notes"))));

        View song = qRow("Birds", 0);
        assertEquals("song", text(song, R.id.quotation_name));
        assertEquals(View.VISIBLE, song.findViewById(R.id.quotation_info).getVisibility());
        // Start 100 and end 400 both appear as 00:00:00 in this format.
        assertEquals("00:00:00 - 00:00:00", text(song, R.id.quotation_info));
    }

    @Test // P15
    public void tappingAQuotationOpensItsDocumentAtIt() {
        // Clicks Notes child 1; the started text viewer must receive the document and the
        // quotation's position 1 under request code 402.
        quotations().performItemClick(qRow("Notes", 1), flatPos("Notes", 1), 0);
        TestSupport.idle();

        Intent viewer = started(TextViewerActivity.class, 402);
        assertEquals("Notes", ((Doc) viewer.getParcelableExtra("atlas_document")).getName());
        assertEquals(1, viewer.getIntExtra("atlas_quotation_pos", -1));
    }

    @Test // P16
    public void playingARecordedQuotationOpensItsViewerToPlayIt() {
        // The play button is hidden on a text quotation's row.
        assertEquals(View.GONE, qRow("Notes", 0).findViewById(R.id.playQuotationButton).getVisibility());

        tap(qRow("Birds", 0).findViewById(R.id.playQuotationButton));

        Intent viewer = started(AudioViewerActivity.class, 303);
        assertEquals("Birds", ((Doc) viewer.getParcelableExtra("atlas_document")).getName());
        assertEquals(0, viewer.getIntExtra("atlas_quotation_pos", -1));
        // The play flag tells the audio viewer to play quotation 0, not just open at it.
        assertTrue(viewer.getBooleanExtra("atlas_play_quotation", false));
    }

    @Test // P17
    public void quotationDetailsStepThroughTheDocumentAndOpenIt() {
        tap(qRow("Notes", 0).findViewById(R.id.aboutQuotationButton));
        assertEquals("hello", detailsName());
        assertEquals("In Doc: Notes", text(dialog(DETAILS).getView(), R.id.quotationDetailInfo));

        // Notes holds two quotations, so next from you wraps back to hello, and prev from hello
        // goes to you.
        tap(inDialog(DETAILS, R.id.nextQButton));
        assertEquals("you", detailsName());
        tap(inDialog(DETAILS, R.id.nextQButton));
        assertEquals("hello", detailsName());
        tap(inDialog(DETAILS, R.id.prevQButton));
        assertEquals("you", detailsName());

        // Tapping the name starts editing it; while editing, next is refused with a toast and the
        // dialog stays on you.
        tap(inDialog(DETAILS, R.id.quotationDetailName));
        tap(inDialog(DETAILS, R.id.nextQButton));
        assertEquals("Can't switch Quotations while editing. ", ShadowToast.getTextOfLatestToast());
        assertEquals("you", detailsName());

        // The icon opens the text viewer at the shown quotation's position 1 and closes the
        // details.
        tap(inDialog(DETAILS, R.id.quotationIcon));
        Intent viewer = started(TextViewerActivity.class, 402);
        assertEquals(1, viewer.getIntExtra("atlas_quotation_pos", -1));
        assertNull(dialog(DETAILS));
    }

    @Test // P18
    public void renamingAQuotationInItsDetailsStoresTheNameEvenAnEmptyOne() {
        tap(qRow("Notes", 1).findViewById(R.id.aboutQuotationButton));

        // Both a real name and an empty string are typed and confirmed with the done action; each
        // must reach the database exactly as typed, the empty one included.
        for (String typed : new String[] {"greeting", ""}) {
            tap(inDialog(DETAILS, R.id.quotationDetailName));
            EditText edit = inDialog(DETAILS, R.id.edit_q_name);
            edit.setText(typed);
            edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
            TestSupport.idle();
            assertEquals(typed, storedQ("Notes", 1).getName());
        }
        // Storage keeps the empty string, while the details show the hint add name and the list
        // row shows no name.
        assertEquals("add name", detailsName());
        assertEquals("no name", text(qRow("Notes", 1), R.id.quotation_name));
        // After the rename the screen sets result code 10001 for the screen that opened it.
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test
    public void tappingTheDetailsCommentHeaderOpensNoCode() {
        tap(qRow("Notes", 0).findViewById(R.id.aboutQuotationButton));

        // Row 0 of the details codes list is a header, so tapping it must leave the details open
        // and open no code details.
        tapRow((ListView) inDialog(DETAILS, R.id.codesList), 0);

        assertNotNull(dialog(DETAILS));
        assertNull(dialog(CodeDetailsFragment.FRAGMENT_TAG));
    }

    @Test
    public void confirmingAnUntouchedEmptyCommentStoresNoHintText() {
        tap(qRow("Notes", 1).findViewById(R.id.aboutQuotationButton));

        tap(inDialog(DETAILS, R.id.commentField));
        EditText edit = inDialog(DETAILS, R.id.edit_comment);
        // The comment editor starts empty rather than holding the hint; confirming it unchanged
        // must store an empty comment and show the no_comment_hint string again.
        assertEquals("", edit.getText().toString());
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idle();

        assertEquals("", storedQ("Notes", 1).getComment());
        assertEquals(a.getString(R.string.no_comment_hint), text(dialog(DETAILS).getView(), R.id.commentField));
    }

    @Test // P19
    public void commentingAQuotationFromItsPopupStoresTheComment() {
        // The row's popup menu is a second way to comment, separate from the details dialog.
        tap(qRow("Birds", 0).findViewById(R.id.quotationPopupButton));
        popupItem(R.id.action_comment);
        ((EditText) inDialog(DialogEditText.FRAGMENT_TAG, R.id.editTxt)).setText("a blackbird");
        tap(inDialog(DialogEditText.FRAGMENT_TAG, R.id.saveComment));

        assertEquals("a blackbird", storedQ("Birds", 0).getComment());
    }

    @Test // P20
    public void deletingAQuotationFromItsDetailsRemovesIt() {
        tap(qRow("Notes", 0).findViewById(R.id.aboutQuotationButton));
        tap(inDialog(DETAILS, R.id.deleteQBtn));
        // Deleting asks for confirmation; confirm answers it with the positive button.
        confirm();

        assertEquals(1, storedDoc("Field", "Notes").getQuotations().size());
        assertEquals("you", storedQ("Notes", 0).getName());
        assertNull(dialog(DETAILS));
        assertEquals(1, quotations().getExpandableListAdapter().getChildrenCount(group("Notes")));
        assertEquals("you", text(qRow("Notes", 0), R.id.quotation_name));
        // The project handed back under 10001 must count the quotations of every document: you in
        // Notes plus song in Birds makes 2.
        Project back = result(10001);
        int left = 0;
        for (Doc d : back.getPrimDocs()) {
            left += d.getQuotations().size();
        }
        assertEquals(2, left);
    }

    @Test // P21
    public void codingAQuotationFromItsDetailsLinksTheChosenCodes() {
        tap(qRow("Notes", 0).findViewById(R.id.aboutQuotationButton));
        tap(inDialog(DETAILS, R.id.editCodeButton));
        ListView choices = inDialog(CODING, R.id.codesList);
        // Choices list calm first and joy second; only joy, already on hello, shows its check
        // mark.
        assertEquals("calm", ((Code) choices.getAdapter().getItem(0)).getName());
        assertEquals(View.GONE, row(choices, 0).findViewById(R.id.checkMark).getVisibility());
        assertEquals(View.VISIBLE, row(choices, 1).findViewById(R.id.checkMark).getVisibility());

        // Tapping calm selects it; confirming links every checked code and closes the coding
        // dialog.
        tapRow(choices, 0);
        tap(inDialog(CODING, R.id.addCodeConfirm));

        assertNull(dialog(CODING));
        assertEquals(List.of("calm", "joy"), codeNames(storedQ("Notes", 0)));
        ListView detailsCodes = inDialog(DETAILS, R.id.codesList);
        // Header rows are subtracted, so 2 counts only the linked codes.
        assertEquals(2, detailsCodes.getAdapter().getCount() - detailsCodes.getHeaderViewsCount());
        // Code names are joined with a comma and no space.
        assertEquals("calm,joy", text(qRow("Notes", 0), R.id.codes_txt));
    }

    @Test // D4
    public void codingDialogChecksNamesAddsNewCodesAndRemindsOfUnsentText() {
        tap(qRow("Notes", 1).findViewById(R.id.aboutQuotationButton));
        tap(inDialog(DETAILS, R.id.editCodeButton));
        // Orientation stays locked while the coding dialog is open.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, a.getRequestedOrientation());

        // An empty name is refused with a toast and adds nothing.
        addCode("");
        assertEquals(a.getString(R.string.add_code_enter_code_name_toast), ShadowToast.getTextOfLatestToast());

        // joy exists in the project but is not on you, so an alert asks whether to add it; its
        // positive button applies it, and a second try is refused with the already applied toast.
        addCode("joy");
        AlertDialog existing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.code_already_exists_add_to_q), shadowOf(existing).getMessage().toString());
        existing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        addCode("joy");
        assertEquals(a.getString(R.string.code_already_applied), ShadowToast.getTextOfLatestToast());

        // fresh is added, then late is typed but not added; confirming warns about the forgotten
        // text, and the positive button adds late before a second confirm closes the dialog.
        addCode("fresh");
        ((EditText) inDialog(CODING, R.id.addNewCodeEdit)).setText("late");
        tap(inDialog(CODING, R.id.addCodeConfirm));
        AlertDialog forgot = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.forgot_to_add_code), shadowOf(forgot).getTitle().toString());
        forgot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        tap(inDialog(CODING, R.id.addCodeConfirm));

        assertNull(dialog(CODING));
        // New codes are stored both on the quotation and in the project's codes, and calm stays in
        // the project untouched.
        assertEquals(List.of("fresh", "joy", "late"), codeNames(storedQ("Notes", 1)));
        List<String> projectCodes = new ArrayList<>();
        for (Code c : TestSupport.load("Field").getCodes()) {
            projectCodes.add(c.getName());
        }
        Collections.sort(projectCodes);
        assertEquals(List.of("calm", "fresh", "joy", "late"), projectCodes);
    }
}
