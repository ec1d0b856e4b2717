/*
 * Exercises TextViewerActivity under Robolectric with native graphics, from user input down to
 * what ends up stored. Each test first stores data through TestSupport: the project "Field", its
 * "Notes" document with TEXT, and any quotations or codes. It then starts the viewer with open()
 * and plays taps, long presses, menu and popup clicks and dialog buttons. Finally it loads the
 * project again to check what was saved. The fields controller and a belong to the running viewer:
 * open() sets them, and a must be fetched again after controller.recreate(). Character offsets are
 * measured in the text with a byte order mark in front, through at() and quote(), because the
 * viewer's text starts with one.
 */
package com.seldavik.atlastimobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.seldavik.atlastimobile.db.TestSupport;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.Util;
import com.seldavik.atlastimobile.views.TextLiveView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The text viewer's jobs: the shared viewer jobs S1-S18 as TextViewerActivity runs them, and its
 * own T1-T5. The viewer is started as the project screen starts it, on a stored text document.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextViewerActivityTest extends DocViewerScreen {

    /**
     * Every word appears once, so indexOf gives one offset per word: with the mark at 0, alpha is
     * at 1, beta at 7, gamma at 12 and delta at 18.
     */
    private static final String TEXT = "alpha beta gamma delta";

    /**
     * Quotations are stored on this document before open(), which loads the project again and so
     * sees them.
     */
    private Doc notes;
    /**
     * Kept so that tests can call recreate() and pause() on the same viewer.
     */
    private ActivityController<TextViewerActivity> controller;
    /**
     * The running viewer; after controller.recreate() it must be read again from controller.get().
     */
    private TextViewerActivity a;

    @Before
    public void setUp() throws Exception {
        // Resets the stored data before each test, so stores made by one test do not reach the
        // next.
        TestSupport.setUp();
        // Starts the count of opened documents at 1. The intro test clears it to see the
        // first-document page, so every other test opens without the intro dialog.
        prefs().edit().putInt("atlas_docs_opened", 1).commit();
        notes = TestSupport.textDoc(TestSupport.project("Field"), "Notes", TEXT);
    }

    @Test // S1
    public void tappingAQuotationSelectsItAndOverlappingOnesOfferAChooser() {
        // The two quotations overlap on 7..11: "alpha beta" spans 1..11 and "beta" spans 7..11.
        quote(notes, "alpha beta");
        quote(notes, "beta");
        open("Notes", -1);

        // Offset 2 lies only inside "alpha beta", so the tap selects it directly and shows it in
        // the selection bar.
        tapText(at("alpha") + 1);
        assertEquals("alpha beta", a.mActionMode.getTitle().toString());
        // No code is linked yet, so the subtitle counts 0.
        assertEquals("Codes: 0", a.mActionMode.getSubtitle().toString());

        // Offset 8 lies inside both quotations, so a chooser popup lists them instead of selecting
        // one.
        tapText(at("beta") + 1);
        clickPopupItem("beta");
        assertEquals("beta", a.mActionMode.getTitle().toString());
    }

    @Test // S2
    public void showDetailsInTheSelectionBarOpensTheQuotationDetails() {
        quote(notes, "beta");
        open("Notes", -1);
        tapText(at("beta") + 1);

        // Runs the item through the selection bar's menu, as tapping it would.
        actionModeItem(R.id.action_show_details);

        assertEquals("beta", text(dialogView(a, "quotation_details_fragment"), R.id.quotationDetailName));
    }

    @Test // S3
    public void nextAndPreviousStepThroughTheQuotationsAndWrap() {
        // Stored in this order, so next and previous move alpha, beta, gamma and wrap at either
        // end.
        quote(notes, "alpha");
        quote(notes, "beta");
        quote(notes, "gamma");
        open("Notes", -1);
        tapText(at("beta") + 1);
        actionModeItem(R.id.action_show_details);
        View details = dialogView(a, "quotation_details_fragment");

        // From beta, next gives gamma, a second next wraps to alpha, and previous from alpha wraps
        // back to gamma.
        click(details, R.id.nextQButton);
        assertEquals("gamma", text(details, R.id.quotationDetailName));
        click(details, R.id.nextQButton);
        assertEquals("alpha", text(details, R.id.quotationDetailName));
        click(details, R.id.prevQButton);
        assertEquals("gamma", text(details, R.id.quotationDetailName));

        // Next is refused while the name is being edited.
        click(details, R.id.quotationDetailName);
        click(details, R.id.nextQButton);
        // The toast text is compared exactly, including its trailing space.
        assertEquals("Can't switch Quotations while editing. ", ShadowToast.getTextOfLatestToast());
        assertEquals("gamma", text(details, R.id.quotationDetailName));
    }

    @Test // S4
    public void renameFromTheQuotationPopupStoresTheNewName() {
        quote(notes, "beta");
        open("Notes", -1);
        // Page 1 of the pager holds the quotation list with its popup button.
        pager(a).setCurrentItem(1);
        settle();

        click(a.getWindow().getDecorView(), R.id.quotationPopupButton);
        clickPopupItem(R.id.action_rename);
        editAndSave(a, "second word");

        assertEquals("second word", storedQuotations("Notes").get(0).getName());
        // 10001 is the result code that every test which stores a change asserts.
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // S5
    public void commentTypedInTheQuotationDetailsIsStored() {
        quote(notes, "beta");
        open("Notes", -1);
        tapText(at("beta") + 1);
        actionModeItem(R.id.action_show_details);
        View details = dialogView(a, "quotation_details_fragment");

        // Tapping the comment shows an edit field; done() finishes the edit, and only then is the
        // comment stored.
        click(details, R.id.commentField);
        EditText edit = details.findViewById(R.id.edit_comment);
        edit.setText("a greeting");
        done(edit);

        assertEquals("a greeting", storedQuotations("Notes").get(0).getComment());
        // The details view shows the stored comment once editing ends.
        assertEquals("a greeting", text(details, R.id.commentField));
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // S6
    public void deleteInTheSelectionBarAsksFirstAndThenDeletes() {
        quote(notes, "beta");
        open("Notes", -1);

        tapText(at("beta") + 1);
        actionModeItem(R.id.action_delete);
        // Delete closes the selection bar before the confirmation dialog appears.
        assertNull(a.mActionMode);
        // Cancelling keeps the quotation; it has to be selected again below because the bar is
        // closed.
        alertButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, storedQuotations("Notes").size());

        tapText(at("beta") + 1);
        actionModeItem(R.id.action_delete);
        alertButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(storedQuotations("Notes").isEmpty());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // S6 (text only: the quoted text removed in edit mode)
    public void removingAQuotationsWholeTextInEditModeDeletesItWithoutAsking() {
        quote(notes, "beta");
        open("Notes", -1);
        clickMenuItem(a, R.id.action_toggle_edit);

        EditText edit = a.findViewById(R.id.LiveViewEdit);
        // Removes offsets 7..11, all of the quoted text, which deletes the quotation without
        // asking.
        edit.getText().delete(at("beta"), at("beta") + "beta".length());
        settle();

        assertTrue(storedQuotations("Notes").isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test // T2 (text deleted from inside a quotation to its end)
    public void deletingAQuotationsTextUpToItsEndInEditModeShortensIt() {
        quote(notes, "beta");
        open("Notes", -1);
        clickMenuItem(a, R.id.action_toggle_edit);

        EditText edit = a.findViewById(R.id.LiveViewEdit);
        // Removes 8..11 and leaves only "b", so the quotation shrinks to 7..8 and keeps its start.
        edit.getText().delete(at("beta") + 1, at("beta") + "beta".length());
        settle();

        Quotation q = storedQuotations("Notes").get(0);
        assertEquals(at("beta"), q.getAbsoluteTextStartPos());
        assertEquals(at("beta") + 1, q.getAbsoluteTextEndPos());
    }

    @Test // S7
    public void codesPickedAndCreatedInTheCodingDialogAreLinked() {
        quote(notes, "beta");
        // Stores the code "joy" in the project but does not link it to any quotation yet.
        TestSupport.code(TestSupport.load("Field"), "joy");
        openCodingDialogOfBeta();
        View coding = dialogView(a, "add_code_dialog");

        EditText newCode = coding.findViewById(R.id.addNewCodeEdit);
        // "calm" is created from the dialog; the test then picks "joy" from the list, so both end
        // up linked.
        newCode.setText("calm");
        click(coding, R.id.addNewCodeButton);
        // The new code is listed and already picked; the existing one is picked by a tap.
        clickListItem((ListView) coding.findViewById(R.id.codesList), "joy");
        click(coding, R.id.addCodeConfirm);

        // Names are sorted, so the check does not depend on the order in which the links were
        // stored.
        assertEquals("[calm, joy]", codeNames(storedQuotations("Notes").get(0).getCodes()));
        // The details list counts one row more than the linked codes, so two codes give a count of
        // 3.
        assertEquals(2, ((ListView) dialogView(a, "quotation_details_fragment").findViewById(R.id.codesList))
                .getAdapter().getCount() - 1);
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // S7 (the coding dialog open while the screen is recreated)
    public void codingDialogOpenWhenTheScreenIsRecreatedClosesAndCodesWhenOpenedAgain() {
        quote(notes, "beta");
        TestSupport.code(TestSupport.load("Field"), "joy");
        openCodingDialogOfBeta();

        // Recreating replaces the activity, so a is fetched again and the pending layout work is
        // run.
        controller.recreate();
        a = controller.get();
        settle();
        // The coding dialog is not restored after recreation, but the details dialog is, and it
        // can open the coding dialog again.
        assertNull(fragment(a, "add_code_dialog"));

        click(dialogView(a, "quotation_details_fragment"), R.id.editCodeButton);
        View coding = dialogView(a, "add_code_dialog");
        clickListItem((ListView) coding.findViewById(R.id.codesList), "joy");
        click(coding, R.id.addCodeConfirm);
        assertEquals("[joy]", codeNames(storedQuotations("Notes").get(0).getCodes()));
    }

    @Test // S8
    public void renamingTheDocumentInTheInfoTabStoresTheName() throws Exception {
        // "Diary" exists so that the rename has a name already taken by another document.
        TestSupport.textDoc(TestSupport.load("Field"), "Diary", "other text");
        open("Notes", -1);
        View name = a.findViewById(R.id.docDetailName);
        EditText edit = a.findViewById(R.id.edit_d_name);

        // An empty name is dropped, a name taken by another document is refused.
        name.performClick();
        // An empty name is dropped without a toast; the next attempt starts a fresh edit.
        edit.setText("");
        done(edit);
        name.performClick();
        edit.setText("Diary");
        done(edit);
        assertEquals(a.getString(R.string.file_already_exists), ShadowToast.getTextOfLatestToast());
        // Index 0 is "Notes", the document stored first, and it keeps its name after both refused
        // edits.
        assertEquals("Notes", TestSupport.load("Field").getPrimDocs().get(0).getName());

        name.performClick();
        edit.setText("Journal");
        done(edit);
        // Sorted, because the rename may change the order of the documents.
        assertEquals("[Diary, Journal]", docNames(TestSupport.load("Field")));
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // S9
    public void commentTypedInTheInfoTabIsStoredOnTheDocument() {
        open("Notes", -1);

        a.findViewById(R.id.commentTxt).performClick();
        EditText edit = a.findViewById(R.id.edit_comment);
        edit.setText("taken at the market");
        done(edit);

        assertEquals("taken at the market", storedDoc("Notes").getComment());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // S10
    public void addLocationOpensTheMapInEditModeAndATapStoresTheLocation() throws Exception {
        // A second project with a same-named document, to show that the location is stored on this
        // project's document only.
        TestSupport.textDoc(TestSupport.project("Other"), "Notes", "elsewhere");
        open("Notes", -1);
        ViewGroup mapContainer = a.findViewById(R.id.mapContainer);
        // The first child of the map container opens the location dialog.
        mapContainer.getChildAt(0).performClick();
        settle();

        DialogFragment map = dialog(a, "doc_location_fragment");
        assertEquals("Tap on the map to assign a location", ShadowToast.getTextOfLatestToast());
        // The map opens straight in edit mode, so its edit button is hidden.
        assertEquals(View.GONE, map.getView().findViewById(R.id.editLocationButton).getVisibility());
        ((SupportMapFragment) map.getChildFragmentManager().getFragments().get(0)).getMap()
                .clickMap(new LatLng(48.2, 16.4));
        settle();

        // Coordinates are compared with a tolerance because they are stored as doubles.
        assertEquals(48.2, storedDoc("Notes").getLat(), 1e-6);
        assertEquals(16.4, storedDoc("Notes").getLon(), 1e-6);
        assertEquals(10001, shadowOf(a).getResultCode());
        // The same-named document of another project keeps its own (no) location.
        assertEquals(-500, TestSupport.load("Other").getPrimDocs().get(0).getLat(), 0);
    }

    @Test // S11 (and the mended U2/U4: an image opens in the image viewer, passing its result on)
    public void aCodesQuotationsOpenInThisDocumentOrAfterConfirmationInTheirOwnViewer() throws Exception {
        Project p = TestSupport.load("Field");
        Code joy = TestSupport.code(p, "joy");
        // Both the text quotation "beta" and the image quotation "sky" are linked to joy, so the
        // code's list offers both.
        link(quote(notes, "beta"), joy);
        Doc photo = TestSupport.doc(p, "Photo", "photo.png", "image/png", png());
        Quotation sky = new Quotation();
        sky.setName("sky");
        link(TestSupport.quotation(photo, sky), joy);
        open("Notes", -1);
        // Page 2 holds the codes list with the code buttons.
        pager(a).setCurrentItem(2);
        settle();

        click(a.getWindow().getDecorView(), R.id.codeAboutButton);
        // A quotation in this document is selected in place, and the viewer stays open.
        clickListItem((ListView) dialogView(a, "code_details_fragment").findViewById(R.id.quotationsList), "beta");
        assertEquals("beta", a.mActionMode.getTitle().toString());

        click(a.getWindow().getDecorView(), R.id.codeAboutButton);
        clickListItem((ListView) dialogView(a, "code_details_fragment").findViewById(R.id.quotationsList), "sky");
        // A quotation in another document first asks for confirmation, so the viewer is not
        // finishing yet.
        assertFalse(a.isFinishing());
        alertButton(DialogInterface.BUTTON_POSITIVE);

        // After confirming, an image viewer starts on the photo at quotation position 0. The
        // forward-result flag passes its result on to this viewer's caller, and this viewer
        // finishes.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Photo", ((Doc) next.getParcelableExtra("atlas_document")).getName());
        assertEquals(0, next.getIntExtra("atlas_quotation_pos", -1));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(a.isFinishing());
    }

    @Test // S12
    public void renameFromTheCodePopupStoresTheCodeName() {
        link(quote(notes, "beta"), TestSupport.code(TestSupport.load("Field"), "joy"));
        open("Notes", -1);
        pager(a).setCurrentItem(2);
        settle();

        click(a.getWindow().getDecorView(), R.id.codePopupButton);
        clickPopupItem(R.id.action_rename);
        editAndSave(a, "delight");

        assertEquals("delight", TestSupport.load("Field").getCodes().get(0).getName());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // S13
    public void commentFromTheCodePopupIsStoredOnTheCode() {
        link(quote(notes, "beta"), TestSupport.code(TestSupport.load("Field"), "joy"));
        open("Notes", -1);
        pager(a).setCurrentItem(2);
        settle();

        click(a.getWindow().getDecorView(), R.id.codePopupButton);
        clickPopupItem(R.id.action_comment);
        editAndSave(a, "when people laugh");

        assertEquals("when people laugh", TestSupport.load("Field").getCodes().get(0).getComment());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // S14
    public void colourPickedFromTheCodePopupIsStoredOnTheCode() {
        link(quote(notes, "beta"), TestSupport.code(TestSupport.load("Field"), "joy"));
        open("Notes", -1);
        pager(a).setCurrentItem(2);
        settle();

        click(a.getWindow().getDecorView(), R.id.codePopupButton);
        clickPopupItem(R.id.action_pick_color);
        // The tag holds the colour as hex. It is parsed as a long and narrowed to int, so an
        // eight-digit value with the top bit set does not overflow as Integer.parseInt would.
        View colour = dialogView(a, "color_picker_fragment").findViewById(R.id.color_3);
        colour.performClick();
        settle();

        assertEquals((int) Long.parseLong((String) colour.getTag(), 16),
                TestSupport.load("Field").getCodes().get(0).getColor());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // S14 (the picker open while the screen rotates)
    public void colourPickedAfterTheScreenRotatedIsStoredOnTheCode() {
        link(quote(notes, "beta"), TestSupport.code(TestSupport.load("Field"), "joy"));
        open("Notes", -1);
        pager(a).setCurrentItem(2);
        settle();
        click(a.getWindow().getDecorView(), R.id.codePopupButton);
        clickPopupItem(R.id.action_pick_color);

        // Unlike the coding dialog, the colour picker comes back after recreation and still stores
        // on the same code.
        controller.recreate();
        a = controller.get();
        settle();
        View colour = dialogView(a, "color_picker_fragment").findViewById(R.id.color_4);
        colour.performClick();
        settle();

        assertEquals((int) Long.parseLong((String) colour.getTag(), 16),
                TestSupport.load("Field").getCodes().get(0).getColor());
    }

    @Test // S14 (a code's colour picked in the coding dialog)
    public void colourPickedFromACodeInTheCodingDialogIsStored() {
        link(quote(notes, "beta"), TestSupport.code(TestSupport.load("Field"), "joy"));
        openCodingDialogOfBeta();

        // The code row inside the coding dialog has its own popup button, which leads to the same
        // picker.
        click(dialogView(a, "add_code_dialog"), R.id.codePopupButton);
        clickPopupItem(R.id.action_pick_color);
        View colour = dialogView(a, "color_picker_fragment").findViewById(R.id.color_5);
        colour.performClick();
        settle();

        assertEquals((int) Long.parseLong((String) colour.getTag(), 16),
                TestSupport.load("Field").getCodes().get(0).getColor());
    }

    @Test // S15
    public void tappingACodeInTheCodesTabHighlightsItsQuotations() {
        link(quote(notes, "beta"), TestSupport.code(TestSupport.load("Field"), "joy"));
        open("Notes", -1);
        // Samples the colour at offset 9, inside "beta", before the code is tapped, to compare
        // with afterwards.
        int before = colourInText(at("beta") + 2, false);
        pager(a).setCurrentItem(2);
        settle();

        clickListItem(find(a.findViewById(R.id.pager), ListView.class), "joy");

        // Once the code is tapped, its quotation is painted in a different colour.
        assertNotEquals(before, colourInText(at("beta") + 2, false));
    }

    @Test // S15 (a quotation over several lines of the padded text view)
    public void aQuotationOverThreeLinesIsPaintedOverEachOfItsLines() throws Exception {
        String lines = "one\ntwo\nthree";
        // The quotation covers the whole text, 1..14 with the mark counted, over three lines.
        quote(TestSupport.textDoc(TestSupport.load("Field"), "Lines", lines), lines, lines);
        open("Lines", -1);
        // With the mark at 0, "two" starts at 5 and "three" at 9.
        int two = ("\uFEFF" + lines).indexOf("two");
        int three = ("\uFEFF" + lines).indexOf("three");
        // Offset 14 is the end of the text, to the right of the last quoted character. The sample
        // at the line's bottom there shows the unpainted colour.
        int plain = colourInText(three + 5, true);

        assertNotEquals(plain, colourInText(two, true));
        assertNotEquals(plain, colourInText(three, true));
    }

    /** The colour the text view draws at the left edge of the character at the offset, just inside its line's top or bottom. */
    private int colourInText(int offset, boolean bottom) {
        TextLiveView txt = a.findViewById(R.id.LiveViewTxt);
        // Draws the whole view into an off-screen bitmap, so a pixel can be read at a layout
        // position.
        Bitmap bmp = Bitmap.createBitmap(txt.getWidth(), txt.getHeight(), Bitmap.Config.ARGB_8888);
        txt.draw(new Canvas(bmp));
        Layout layout = txt.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout coordinates leave out padding, so the view's padding is added. The extra 1 pixel
        // to the right, and the 1 or 2 pixels inside the line's edge, keep the sample within the
        // character's line box.
        return bmp.getPixel((int) layout.getPrimaryHorizontal(offset) + txt.getTotalPaddingLeft() + 1,
                (bottom ? layout.getLineBottom(line) - 2 : layout.getLineTop(line) + 1) + txt.getTotalPaddingTop());
    }

    @Test // S16 (DocViewer, shared by all viewers)
    public void previousDocumentWrapsToTheLastAndHandsItToTheProjectScreen() throws Exception {
        TestSupport.textDoc(TestSupport.load("Field"), "Diary", "other text");
        open("Notes", -1);

        // "Notes" is the first document, so previous wraps to the last one, "Diary".
        click(a.getWindow().getDecorView(), R.id.previousDocumentButton);

        // The viewer hands the chosen document back in its result and finishes, rather than
        // opening it itself.
        assertEquals(0x2718, shadowOf(a).getResultCode());
        assertEquals("Diary", ((Doc) shadowOf(a).getResultIntent().getParcelableExtra("atlas_open_doc")).getName());
        assertTrue(a.isFinishing());
    }

    @Test // S17
    public void dynamicQuotationListShowsOnlyTheQuotationsInView() throws Exception {
        // Forty-two lines make the text taller than the screen, so "first" and "last" cannot both
        // be in view.
        StringBuilder lines = new StringBuilder("first line");
        for (int i = 0; i < 40; i++) {
            lines.append("\nline ").append(i);
        }
        lines.append("\nlast line");
        Doc longDoc = TestSupport.textDoc(TestSupport.load("Field"), "Long", lines.toString());
        quote(longDoc, lines.toString(), "first");
        quote(longDoc, lines.toString(), "last");
        open("Long", -1);
        pager(a).setCurrentItem(1);
        settle();
        // With the dynamic list off, both quotations are listed.
        assertEquals(2, quotationGridCount(a));

        // Turning it on keeps only the quotation in view at the top, and the menu item's title
        // changes to offer turning it off.
        clickMenuItem(a, R.id.action_toggle_dynamic_qlist);
        assertEquals(1, quotationGridCount(a));
        assertEquals("first", gridItem(a, 0).getName());
        assertEquals(a.getString(R.string.turn_off_dynamic_quotations_list),
                shownMenuItem(a, R.id.action_toggle_dynamic_qlist).getTitle().toString());

        View scroll = a.findViewById(R.id.txtdocScroll);
        // Scrolls by the text view's full height, far enough to bring the last line into view.
        scroll.scrollTo(0, a.findViewById(R.id.LiveViewTxt).getHeight());
        Thread.sleep(5); // the list waits for wall-clock time to pass since the scroll
        settle();
        assertEquals(1, quotationGridCount(a));
        assertEquals("last", gridItem(a, 0).getName());
    }

    @Test // S18
    public void firstDocumentShowsTheIntroOnceAndHelpShowsTheTextHelp() {
        // Clearing the preferences sets the opened-documents count back to 0, so this open shows
        // the intro and raises the count to 1.
        prefs().edit().clear().commit();
        open("Notes", -1);
        assertEquals("file:///android_asset/help_first_doc.html", infoPage(a));
        assertEquals(1, prefs().getInt("atlas_docs_opened", 0));
        // The intro is dismissed so that the help page read next comes from the help dialog.
        dialog(a, "info_atlas_fragment").dismiss();

        clickMenuItem(a, R.id.action_help);

        assertEquals("file:///android_asset/help_doc_txt.html", infoPage(a));
    }

    @Test // T1
    public void longPressSelectsAWordAndAddQuotationStoresIt() {
        open("Notes", -1);
        TextLiveView txt = a.findViewById(R.id.LiveViewTxt);
        View add = a.findViewById(R.id.addQButton);
        // The add button stays hidden until a word is selected.
        assertEquals(View.GONE, add.getVisibility());

        long down = SystemClock.uptimeMillis();
        // A long press: a down event, time moved past the long-press timeout, then an up with the
        // same down time.
        touch(txt, down, MotionEvent.ACTION_DOWN, at("beta") + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(txt, down, MotionEvent.ACTION_UP, at("beta") + 1);
        settle();
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        settle();

        Quotation q = storedQuotations("Notes").get(0);
        assertEquals("beta", q.getName());
        assertEquals(at("beta"), q.getAbsoluteTextStartPos());
        // The word "beta" becomes a quotation over 7..11, named after its text.
        assertEquals(at("beta") + 4, q.getAbsoluteTextEndPos());
        assertEquals("beta", a.mActionMode.getTitle().toString());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // T2
    public void editedTextShiftsQuotationsAndIsSavedWhenTheViewerCloses() throws Exception {
        quote(notes, "beta");
        open("Notes", -1);

        clickMenuItem(a, R.id.action_toggle_edit);
        EditText edit = a.findViewById(R.id.LiveViewEdit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        // Edit mode shows the edit field and raises the soft keyboard.
        assertTrue(shadowOf((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        // Inserting "Hi " at offset 1, just after the mark, moves beta from 7 to 10.
        edit.getText().insert(at("alpha"), "Hi ");
        settle();
        assertEquals(at("beta") + 3, storedQuotations("Notes").get(0).getAbsoluteTextStartPos());

        // The first back press only leaves edit mode and does not finish the viewer.
        a.onBackPressed();
        assertEquals(View.GONE, edit.getVisibility());
        assertFalse(a.isFinishing());
        a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        // Pausing after home writes the file, which is read here as UTF-16LE and starts with the
        // mark and the edited text.
        controller.pause();

        File file = new File(Util.getDocPath(a, storedDoc("Notes")));
        assertTrue(new String(Files.readAllBytes(file.toPath()), Charset.forName("UTF-16LE"))
                .startsWith("\uFEFFHi alpha beta"));
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // T3
    public void draggingTheEndHandleOfASelectedQuotationResizesIt() {
        quote(notes, "beta");
        // Opening at quotation position 0 selects beta, so its resize handles are showing.
        open("Notes", 0);
        TextLiveView txt = a.findViewById(R.id.LiveViewTxt);
        long down = SystemClock.uptimeMillis();

        // A down at offset 11, the end of beta, grabs the end handle. The up at offset 17 moves
        // the end there, and the name becomes the covered text, "beta gamma".
        touch(txt, down, MotionEvent.ACTION_DOWN, at("beta") + 4);
        touch(txt, down, MotionEvent.ACTION_MOVE, at("gamma") + 2);
        touch(txt, down, MotionEvent.ACTION_UP, at("gamma") + 5);
        settle();

        Quotation q = storedQuotations("Notes").get(0);
        assertEquals(at("gamma") + 5, q.getAbsoluteTextEndPos());
        assertEquals("beta gamma", q.getName());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // T3 (a handle drag that a parent cancels)
    public void aCancelledHandleDragChangesNothingAndLaterTapsSelect() {
        quote(notes, "beta");
        quote(notes, "delta");
        // Opens with beta selected, at the position that the inherited pos() helper finds for it.
        open("Notes", pos(storedDoc("Notes"), "beta"));
        TextLiveView txt = a.findViewById(R.id.LiveViewTxt);
        long down = SystemClock.uptimeMillis();

        touch(txt, down, MotionEvent.ACTION_DOWN, at("beta") + 4);
        // A cancelled drag must end the resize, or later taps would still count as handle drags.
        touch(txt, down, MotionEvent.ACTION_CANCEL, at("gamma") + 2);
        tapText(at("delta") + 1);

        assertFalse(txt.isResizing());
        assertEquals("delta", a.mActionMode.getTitle().toString());
        // The end of beta stays at 11, because a cancelled drag stores nothing.
        assertEquals(at("beta") + 4, named(storedDoc("Notes"), "beta").get(0).getAbsoluteTextEndPos());
    }

    @Test // T4
    public void hidingQuotationsClearsTheSelectionAndStopsTapsSelecting() {
        quote(notes, "beta");
        open("Notes", -1);
        tapText(at("beta") + 1);
        assertNotNull(a.mActionMode);

        // Hiding quotations closes the selection bar and turns the menu item into "show".
        clickMenuItem(a, R.id.action_show_hide_quotation);

        assertNull(a.mActionMode);
        assertEquals(a.getString(R.string.show_quotations),
                shownMenuItem(a, R.id.action_show_hide_quotation).getTitle().toString());
        tapText(at("beta") + 1);
        // While quotations are hidden, a tap on one selects nothing.
        assertNull(a.mActionMode);
    }

    @Test // T5
    public void fullscreenButtonHidesTheInfoPaneAndBackBringsItBack() {
        open("Notes", -1);
        View info = a.findViewById(R.id.imageViewerMainFragmentContainer);

        a.findViewById(R.id.toggleFullscreen).performClick();
        assertEquals(View.GONE, info.getVisibility());

        // The first back press brings the pane back instead of closing the viewer.
        a.onBackPressed();
        assertEquals(View.VISIBLE, info.getVisibility());
        assertFalse(a.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** Offset of a word in the viewer's text, which starts with the file's byte order mark. */
    private static int at(String word) {
        // Returns -1 if the word is not in TEXT; for example at("gamma") is 12.
        return ("\uFEFF" + TEXT).indexOf(word);
    }

    /** Stores a quotation of the word in the standard text. */
    private static Quotation quote(Doc d, String word) {
        return quote(d, TEXT, word);
    }

    private static Quotation quote(Doc d, String text, String word) {
        Quotation q = new Quotation();
        q.setName(word);
        // Uses the first occurrence only. The range is start..start+length in the text with the
        // mark, the same offsets at() gives.
        int start = ("\uFEFF" + text).indexOf(word);
        q.setAbsoluteTextStartPos(start);
        q.setAbsoluteTextEndPos(start + word.length());
        // Returns the quotation that TestSupport stores, so that callers can link codes to it.
        return TestSupport.quotation(d, q);
    }

    /** Starts the viewer as the project screen does, the extras passing through a parcel. */
    private void open(String docName, int quotationPos) {
        // Loads the project again, so quotations and codes stored so far are in it.
        Project p = TestSupport.load("Field");
        Doc d = null;
        // There is no break, so if two documents share a name the last one wins.
        for (Doc each : p.getPrimDocs()) {
            if (each.getName().equals(docName)) {
                d = each;
            }
        }
        Intent i = new Intent(TestSupport.app(), TextViewerActivity.class)
                .putExtra("atlas_project", parcelled(p))
                .putExtra("atlas_document", parcelled(d));
        // -1 leaves out the position extra, so no quotation is selected at start.
        if (quotationPos > -1) {
            i.putExtra("atlas_quotation_pos", quotationPos);
        }
        // setup() takes the activity through create, start and resume before the test acts on it.
        controller = Robolectric.buildActivity(TextViewerActivity.class, i).setup();
        a = controller.get();
        settle();
    }

    /** A single tap on the character at the offset, confirmed once no double tap can follow. */
    private void tapText(int offset) {
        TextLiveView txt = a.findViewById(R.id.LiveViewTxt);
        long down = SystemClock.uptimeMillis();
        touch(txt, down, MotionEvent.ACTION_DOWN, offset);
        touch(txt, down, MotionEvent.ACTION_UP, offset);
        // Time is moved past the double-tap timeout, so the tap counts as a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    /**
     * Touches the text at the left edge of the character at the offset; the touch reaches the
     * text view through its scroll view, as a finger's does.
     */
    private static void touch(TextLiveView txt, long downTime, int action, int offset) {
        // The scroll view is the text view's grandparent and is where the event is sent.
        View scroll = (View) txt.getParent().getParent();
        int[] txtAt = new int[2];
        int[] scrollAt = new int[2];
        txt.getLocationInWindow(txtAt);
        scroll.getLocationInWindow(scrollAt);
        Layout layout = txt.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout x plus padding gives a point inside the text view. The difference of the window
        // positions moves that point into the scroll view's coordinates.
        float x = layout.getPrimaryHorizontal(offset) + txt.getTotalPaddingLeft() + 1 + txtAt[0] - scrollAt[0];
        // Vertically the touch lands in the middle of the character's line.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + txt.getTotalPaddingTop()
                + txtAt[1] - scrollAt[1];
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        scroll.dispatchTouchEvent(e);
        // Returns the event to the pool once it has been dispatched.
        e.recycle();
    }

    /** Opens Notes, selects the quotation on "beta" and opens its coding dialog from its details. */
    private void openCodingDialogOfBeta() {
        open("Notes", -1);
        tapText(at("beta") + 1);
        actionModeItem(R.id.action_show_details);
        click(dialogView(a, "quotation_details_fragment"), R.id.editCodeButton);
    }

    private void actionModeItem(int id) {
        // Flag 0 runs the item as a tap on it would.
        a.mActionMode.getMenu().performIdentifierAction(id, 0);
        // Runs the work the item posts, such as opening dialogs, before the test checks the
        // result.
        settle();
    }

    private static Doc storedDoc(String name) {
        for (Doc d : TestSupport.load("Field").getPrimDocs()) {
            if (d.getName().equals(name)) {
                return d;
            }
        }
        // Returns null if no document has that name.
        return null;
    }

    private static ArrayList<Quotation> storedQuotations(String docName) {
        return storedDoc(docName).getQuotations();
    }

    private static String codeNames(ArrayList<Code> codes) {
        ArrayList<String> names = new ArrayList<>();
        for (Code c : codes) {
            names.add(c.getName());
        }
        // Sorted, so the string does not depend on the stored order.
        Collections.sort(names);
        return names.toString();
    }

    private static String docNames(Project p) {
        ArrayList<String> names = new ArrayList<>();
        for (Doc d : p.getPrimDocs()) {
            names.add(d.getName());
        }
        Collections.sort(names);
        return names.toString();
    }

    private static byte[] png() {
        // A blank 20 by 10 image. PNG is lossless, so the quality argument has no effect.
        Bitmap b = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
