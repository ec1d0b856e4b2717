/*
 * Robolectric tests that drive ImageViewerActivity through real touch events, menus and dialogs on
 * a stored 200x100 PNG, then read the saved project "Field" back through TestSupport.load to check
 * what was stored. Each test stores its rectangles with area, starts the activity with open, and
 * turns image pixels into view points through the live view's image matrix (onScreen), so taps,
 * drags and pinches hit the intended pixels however the image is fitted, zoomed or panned. The
 * field a holds the activity from the latest open; live, tap, drag, pinch and the fragment lookups
 * all read it, so open must run before any of them. Most tests that change stored data end by
 * checking that the activity's result code is 10001.
 */
package com.seldavik.atlastimobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.seldavik.atlastimobile.db.DBUtil;
import com.seldavik.atlastimobile.db.TestSupport;
import com.seldavik.atlastimobile.fragments.DocMapFragment;
import com.seldavik.atlastimobile.fragments.MyMapFragment;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.views.ImageLiveView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The image viewer's jobs: the shared viewer jobs S1-S18 as ImageViewerActivity runs them (S16,
 * the DocViewer's own code, is covered in TextViewerActivityTest), and its own I1-I4. The viewer
 * is started as the project screen starts it, on a stored 200x100 PNG; quotations are rectangles
 * in image pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerActivityTest extends DocViewerScreen {

    /**
     * Created in setUp; quotations are added to it before open, because open reloads the project
     * and passes its first primary document, which is this photo.
     */
    private Doc photo;
    /**
     * Null until open runs; each open replaces it with a freshly started activity.
     */
    private ImageViewerActivity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // Marks one document as already opened; S18 clears the preferences to reach the
        // first-document intro, so every other test starts past that state.
        prefs().edit().putInt("atlas_docs_opened", 1).commit();
        photo = TestSupport.doc(TestSupport.project("Field"), "Photo", "photo.png", "image/png", png());
    }

    @Test // S1
    public void tappingARectangleSelectsItAndOverlappingOnesOfferAChooser() {
        // left spans x 10..110 and y 10..90, right spans x 80..190 and y 20..60, so the tap at
        // (40, 60) lies only in left, while (95, 40) lies in both and brings up the chooser.
        area(photo, "left", 10, 10, 110, 90);
        area(photo, "right", 80, 20, 190, 60);
        // -1 leaves out the quotation position, so nothing is selected at start.
        open(-1);

        tap(40, 60);
        assertEquals("left", a.mActionMode.getTitle().toString());
        // No code is linked to left, hence the zero count in the subtitle.
        assertEquals("Codes: 0", a.mActionMode.getSubtitle().toString());

        tap(95, 40);
        clickPopupItem("right");
        assertEquals("right", a.mActionMode.getTitle().toString());
    }

    @Test // S2
    public void aSecondTapOnTheSelectedRectangleOpensItsDetails() {
        area(photo, "left", 10, 10, 110, 90);
        open(-1);
        tap(60, 50);
        // The first tap only selects the rectangle; the details dialog is not shown yet.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("quotation_details_fragment"));

        tap(60, 50);

        assertEquals("left", text(dialogView(a, "quotation_details_fragment"), R.id.quotationDetailName));
    }

    @Test // S3
    public void nextAndPreviousStepThroughTheRectanglesAndWrap() {
        area(photo, "left", 10, 10, 110, 90);
        area(photo, "right", 120, 20, 190, 60);
        open(-1);
        tap(60, 50);
        tap(60, 50);
        View details = dialogView(a, "quotation_details_fragment");

        // From left, next goes to right, then wraps to left; prev from left wraps back to right,
        // and the action mode follows the dialog.
        click(details, R.id.nextQButton);
        assertEquals("right", text(details, R.id.quotationDetailName));
        click(details, R.id.nextQButton);
        assertEquals("left", text(details, R.id.quotationDetailName));
        click(details, R.id.prevQButton);
        assertEquals("right", text(details, R.id.quotationDetailName));
        assertEquals("right", a.mActionMode.getTitle().toString());
    }

    @Test // S4
    public void nameTypedInTheQuotationDetailsIsStored() {
        area(photo, "left", 10, 10, 110, 90);
        open(-1);
        tap(60, 50);
        tap(60, 50);
        View details = dialogView(a, "quotation_details_fragment");

        // Clicking the name label exposes the edit field that done() then commits.
        click(details, R.id.quotationDetailName);
        EditText edit = details.findViewById(R.id.edit_q_name);
        edit.setText("sky");
        done(edit);

        assertEquals("sky", storedQuotations().get(0).getName());
        assertEquals("sky", text(details, R.id.quotationDetailName));
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // S5
    public void commentFromTheQuotationPopupIsStored() {
        area(photo, "left", 10, 10, 110, 90);
        open(-1);
        // Page 1 of the info pane is the quotations list, which holds the popup button.
        pager(a).setCurrentItem(1);
        settle();

        click(a.getWindow().getDecorView(), R.id.quotationPopupButton);
        clickPopupItem(R.id.action_comment);
        editAndSave(a, "clouds coming in");

        assertEquals("clouds coming in", storedQuotations().get(0).getComment());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("edit_txt_fragment"));
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // S6
    public void deleteInTheQuotationDetailsAsksByNameAndDeletes() {
        area(photo, "left", 10, 10, 110, 90);
        open(-1);
        tap(60, 50);
        tap(60, 50);

        click(dialogView(a, "quotation_details_fragment"), R.id.deleteQBtn);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to delete the quotation 'left'?",
                shadowOf(alert).getMessage().toString());
        alertButton(DialogInterface.BUTTON_POSITIVE);

        assertTrue(storedQuotations().isEmpty());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("quotation_details_fragment"));
        // After the delete, no rectangle covers (60, 50), so the tap selects nothing.
        tap(60, 50);
        assertNull(a.mActionMode);
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // S7
    public void typingAnExistingCodeInTheCodingDialogPicksItAndLinksIt() {
        area(photo, "left", 10, 10, 110, 90);
        TestSupport.code(TestSupport.load("Field"), "joy");
        open(-1);
        tap(60, 50);
        tap(60, 50);
        click(dialogView(a, "quotation_details_fragment"), R.id.editCodeButton);
        View coding = dialogView(a, "add_code_dialog");

        ((EditText) coding.findViewById(R.id.addNewCodeEdit)).setText("joy");
        click(coding, R.id.addNewCodeButton);
        // The positive button of the alert raised by the add button takes the existing code, and
        // addCodeConfirm then links it.
        alertButton(DialogInterface.BUTTON_POSITIVE);
        click(coding, R.id.addCodeConfirm);

        assertEquals("joy", storedQuotations().get(0).getCodes().get(0).getName());
        assertEquals(1, TestSupport.load("Field").getCodes().size());
        clickListItem((ListView) dialogView(a, "quotation_details_fragment").findViewById(R.id.codesList), "joy");
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // S8
    public void renamingThePhotoInTheInfoTabStoresTheName() {
        open(-1);
        View name = a.findViewById(R.id.docDetailName);
        EditText edit = a.findViewById(R.id.edit_d_name);

        // An empty name is dropped.
        name.performClick();
        edit.setText("");
        done(edit);
        assertEquals("Photo", storedDoc().getName());

        name.performClick();
        edit.setText("Sunset");
        done(edit);
        // Read back from the reloaded project, not from the activity's objects.
        assertEquals("Sunset", TestSupport.load("Field").getPrimDocs().get(0).getName());
        assertEquals("Sunset", text(a.getWindow().getDecorView(), R.id.docDetailName));
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // S9
    public void commentTypedInTheInfoTabIsStoredOnThePhoto() {
        open(-1);

        a.findViewById(R.id.commentTxt).performClick();
        EditText edit = a.findViewById(R.id.edit_comment);
        edit.setText("north side");
        done(edit);

        assertEquals("north side", storedDoc().getComment());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // S10
    public void tappingTheMapOfALocatedPhotoLetsTheLocationBeChangedInEditMode() {
        // The location is stored and the store is idled before open, so the info tab shows a map.
        DBUtil.updateDocLocation(TestSupport.app(), photo, ignored(), new LatLng(10, 20), null);
        TestSupport.idle();
        open(-1);

        ((SupportMapFragment) fragment(MyMapFragment.class)).getMap().clickMap(new LatLng(0, 0));
        settle();
        DocMapFragment mapDialog = (DocMapFragment) fragment(DocMapFragment.class);
        TextView edit = mapDialog.getView().findViewById(R.id.editLocationButton);
        assertEquals(View.VISIBLE, edit.getVisibility());
        // Outside edit mode a map click leaves the stored latitude at 10.
        mapOf(mapDialog).clickMap(new LatLng(30, 40));
        settle();
        assertEquals(10, storedDoc().getLat(), 1e-6);

        // The first click turns on edit mode, relabelling the button "Done"; the next map click
        // stores 30, 40.
        edit.performClick();
        assertEquals("Done", edit.getText().toString());
        mapOf(mapDialog).clickMap(new LatLng(30, 40));
        settle();

        assertEquals(30, storedDoc().getLat(), 1e-6);
        assertEquals(40, storedDoc().getLon(), 1e-6);
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // S11 (a text quotation opens in the text viewer, passing its result on)
    public void aCodesQuotationsOpenInThisPhotoOrAfterConfirmationInTheirOwnViewer() throws Exception {
        Project p = TestSupport.load("Field");
        Code joy = TestSupport.code(p, "joy");
        link(area(photo, "left", 10, 10, 110, 90), joy);
        Doc notes = TestSupport.textDoc(p, "Notes", "alpha beta");
        Quotation beta = new Quotation();
        beta.setName("beta");
        beta.setAbsoluteTextStartPos(7);
        beta.setAbsoluteTextEndPos(11);
        // A quotation of a text document linked to the same code, so the code's quotation list
        // mixes both documents.
        link(TestSupport.quotation(notes, beta), joy);
        open(-1);
        // Page 2 of the info pane is the codes list, which holds the code's about button.
        pager(a).setCurrentItem(2);
        settle();

        click(a.getWindow().getDecorView(), R.id.codeAboutButton);
        // A quotation of this photo is selected in place, with no confirmation.
        clickListItem((ListView) dialogView(a, "code_details_fragment").findViewById(R.id.quotationsList), "left");
        assertEquals("left", a.mActionMode.getTitle().toString());

        click(a.getWindow().getDecorView(), R.id.codeAboutButton);
        clickListItem((ListView) dialogView(a, "code_details_fragment").findViewById(R.id.quotationsList), "beta");
        // A quotation of another document first asks; the viewer keeps running until the positive
        // button.
        assertFalse(a.isFinishing());
        alertButton(DialogInterface.BUTTON_POSITIVE);

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TextViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Notes", ((Doc) next.getParcelableExtra("atlas_document")).getName());
        assertEquals(0, next.getIntExtra("atlas_quotation_pos", -1));
        // With the forward-result flag the text viewer's result goes on to this viewer's caller,
        // and this viewer finishes.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(a.isFinishing());
    }

    @Test // S11: a quotation list hands a quotation of another document with that document
    public void aQuotationGivenWithAnotherDocumentOpensThereAfterConfirmation() throws Exception {
        area(photo, "left", 10, 10, 110, 90);
        Doc notes = TestSupport.textDoc(TestSupport.load("Field"), "Notes", "alpha beta");
        Quotation beta = new Quotation();
        beta.setName("beta");
        beta.setAbsoluteTextStartPos(7);
        beta.setAbsoluteTextEndPos(11);
        TestSupport.quotation(notes, beta);
        open(-1);
        // Reloaded so that the quotation and document handed over are the stored ones.
        notes = doc("Notes");

        a.onShowQInDocFromQList(notes.getQuotations().get(0), notes, false);
        // Before confirmation the viewer still shows the photo.
        assertEquals("Photo", a.d.getName());
        alertButton(DialogInterface.BUTTON_POSITIVE);

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TextViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Notes", ((Doc) next.getParcelableExtra("atlas_document")).getName());
        assertEquals(0, next.getIntExtra("atlas_quotation_pos", -1));
    }

    @Test // S12
    public void nameTypedInTheCodeDetailsIsStoredOnTheCode() {
        link(area(photo, "left", 10, 10, 110, 90), TestSupport.code(TestSupport.load("Field"), "joy"));
        open(-1);
        pager(a).setCurrentItem(2);
        settle();
        click(a.getWindow().getDecorView(), R.id.codeAboutButton);
        View details = dialogView(a, "code_details_fragment");

        click(details, R.id.codeDetailName);
        EditText edit = details.findViewById(R.id.edit_c_name);
        edit.setText("delight");
        done(edit);

        assertEquals("delight", TestSupport.load("Field").getCodes().get(0).getName());
        assertEquals("delight", text(details, R.id.codeDetailName));
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // S13
    public void commentTypedInTheCodeDetailsIsStoredOnTheCode() {
        link(area(photo, "left", 10, 10, 110, 90), TestSupport.code(TestSupport.load("Field"), "joy"));
        open(-1);
        pager(a).setCurrentItem(2);
        settle();
        click(a.getWindow().getDecorView(), R.id.codeAboutButton);
        View details = dialogView(a, "code_details_fragment");

        click(details, R.id.commentField);
        EditText edit = details.findViewById(R.id.edit_comment);
        edit.setText("when people laugh");
        done(edit);

        assertEquals("when people laugh", TestSupport.load("Field").getCodes().get(0).getComment());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // S14
    public void colourPickedFromTheCodeDetailsHeaderIsStoredOnTheCode() {
        link(area(photo, "left", 10, 10, 110, 90), TestSupport.code(TestSupport.load("Field"), "joy"));
        open(-1);
        pager(a).setCurrentItem(2);
        settle();
        click(a.getWindow().getDecorView(), R.id.codeAboutButton);

        click(dialogView(a, "code_details_fragment"), R.id.codeHeader);
        View colour = dialogView(a, "color_picker_fragment").findViewById(R.id.color_4);
        colour.performClick();
        settle();

        // The swatch tag is a hex string; Long.parseLong then the int cast lets colours with the
        // top bit set, above Integer.MAX_VALUE as unsigned, parse without overflow.
        assertEquals((int) Long.parseLong((String) colour.getTag(), 16),
                TestSupport.load("Field").getCodes().get(0).getColor());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // S15
    public void tappingACodeInTheCodesTabHighlightsItsRectangles() {
        link(area(photo, "left", 10, 10, 110, 90), TestSupport.code(TestSupport.load("Field"), "joy"));
        open(-1);
        pager(a).setCurrentItem(2);
        settle();
        // Before the code is picked, nothing yellow is drawn on left's edge at x 10 between y 10
        // and 90.
        assertFalse(yellowAtLeftEdge(10, 10, 90));

        clickListItem(find(pagerPage(2), ListView.class), "joy");

        assertTrue(yellowAtLeftEdge(10, 10, 90));
    }

    @Test // S17
    public void dynamicQuotationListFollowsTheZoomedPart() {
        // middle spans x 90..110 around the image's horizontal centre at 100, while edge lies at x
        // 10..40 near the left side.
        area(photo, "edge", 10, 40, 40, 60);
        area(photo, "middle", 90, 40, 110, 60);
        open(-1);
        pager(a).setCurrentItem(1);
        settle();

        // With the dynamic list on, both rectangles are listed before any zoom.
        clickMenuItem(a, R.id.action_toggle_dynamic_qlist);
        assertEquals(2, quotationGridCount(a));
        assertEquals(a.getString(R.string.turn_off_dynamic_quotations_list),
                shownMenuItem(a, R.id.action_toggle_dynamic_qlist).getTitle().toString());

        // After zooming on the view's centre, only the middle rectangle stays listed.
        zoomIn();

        assertEquals(1, quotationGridCount(a));
        assertEquals("middle", gridItem(a, 0).getName());
    }

    @Test // S18
    public void firstDocumentShowsTheIntroOnceAndHelpShowsTheImageHelp() {
        // Without the counter the viewer treats this as the first document and shows the intro,
        // then stores 1.
        prefs().edit().clear().commit();
        open(-1);
        assertEquals("file:///android_asset/help_first_doc.html", infoPage(a));
        assertEquals(1, prefs().getInt("atlas_docs_opened", 0));
        // The intro is dismissed first, so the next info page read is the help page.
        dialog(a, "info_atlas_fragment").dismiss();

        clickMenuItem(a, R.id.action_help);

        assertEquals("file:///android_asset/help_doc_img.html", infoPage(a));
    }

    @Test // I1
    public void longPressAndDragOnThePhotoStoresTheRectangle() {
        open(-1);

        // A long press outside the photo and a drag of a few pixels make nothing.
        drag(onScreen(50, -10), onScreen(120, 80), true);
        drag(onScreen(50, 50), onScreen(53, 53), true);
        assertTrue(storedQuotations().isEmpty());

        // A long press at image pixel (20, 20) dragged to (120, 80) stores that rectangle.
        drag(onScreen(20, 20), onScreen(120, 80), true);

        Quotation q = storedQuotations().get(0);
        // A tolerance of 1 absorbs float rounding through the matrix before the stored values
        // become ints.
        assertNear(20, q.getStartX());
        assertNear(20, q.getStartY());
        assertNear(120, q.getEndX());
        assertNear(80, q.getEndY());
        assertNotNull(a.mActionMode);
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // I2
    public void draggingACornerResizesTheRectangleAndDraggingItsBodyMovesIt() {
        area(photo, "left", 10, 10, 110, 90);
        // Position 0 preselects the first quotation, so its corners and body can be dragged
        // without a long press.
        open(0);
        assertEquals("left", a.mActionMode.getTitle().toString());

        // Dragging the bottom-right corner from (110, 90) to (150, 95) keeps the start at x 10 and
        // moves the end to x 150, y 95.
        drag(onScreen(110, 90), onScreen(150, 95), false);
        Quotation q = storedQuotations().get(0);
        assertNear(10, q.getStartX());
        assertNear(150, q.getEndX());
        assertNear(95, q.getEndY());

        // A corner dragged across the opposite corner is discarded.
        drag(onScreen(150, 95), onScreen(5, 5), false);
        assertNear(150, storedQuotations().get(0).getEndX());

        // The rectangle's centre follows the finger.
        drag(onScreen(80, 52.5f), onScreen(75, 47.5f), false);
        // The centre of 10..150 by 10..95 is (80, 52.5); moving it by (-5, -5) shifts every edge
        // by 5, giving 5..145 by 5..90.
        q = storedQuotations().get(0);
        assertNear(5, q.getStartX());
        assertNear(5, q.getStartY());
        assertNear(145, q.getEndX());
        assertNear(90, q.getEndY());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // I3
    public void hidingRectanglesClearsTheSelectionAndStopsTapsSelecting() {
        area(photo, "left", 10, 10, 110, 90);
        open(-1);
        tap(60, 50);
        assertNotNull(a.mActionMode);

        clickMenuItem(a, R.id.action_show_hide_quotation);

        assertNull(a.mActionMode);
        assertEquals(a.getString(R.string.show_quotations),
                shownMenuItem(a, R.id.action_show_hide_quotation).getTitle().toString());
        // With rectangles hidden, a tap on left no longer starts an action mode.
        tap(60, 50);
        assertNull(a.mActionMode);
    }

    @Test // I4
    public void fullscreenHidesTheInfoPaneAndPinchZoomsAndDragPans() {
        open(-1);
        View info = a.findViewById(R.id.imageViewerMainFragmentContainer);

        a.findViewById(R.id.toggleFullscreen).performClick();
        assertEquals(View.GONE, info.getVisibility());
        // Back first leaves fullscreen and shows the info pane again instead of finishing.
        a.onBackPressed();
        assertEquals(View.VISIBLE, info.getVisibility());
        assertFalse(a.isFinishing());

        // Each pinch spreads the fingers by 310/180, about 1.72, and two of them by about 2.97;
        // the check asks only for more than double the fitted scale.
        float fitted = matrixValue(Matrix.MSCALE_X);
        zoomIn();
        assertTrue(matrixValue(Matrix.MSCALE_X) > 2 * fitted);

        float x = matrixValue(Matrix.MTRANS_X);
        PointF from = new PointF(160, 100);
        // A 60 px drag to the left should lower the x translation by 60, within 1 px.
        drag(from, new PointF(100, 100), false);
        assertEquals(x - 60, matrixValue(Matrix.MTRANS_X), 1);
    }

    // ------------------------------------------------------------------ helpers

    /** Stores a rectangle quotation of the photo, in image pixels. */
    private static Quotation area(Doc d, String name, int left, int top, int right, int bottom) {
        Quotation q = new Quotation();
        q.setName(name);
        q.setStartX(left);
        q.setStartY(top);
        q.setEndX(right);
        q.setEndY(bottom);
        return TestSupport.quotation(d, q);
    }

    /** Starts the viewer on the photo as the project screen does, the extras passing through a parcel. */
    private void open(int quotationPos) {
        // Loaded fresh so quotations stored after setUp are in the parcelled project and document.
        Project p = TestSupport.load("Field");
        Intent i = new Intent(TestSupport.app(), ImageViewerActivity.class)
                .putExtra("atlas_project", parcelled(p))
                .putExtra("atlas_document", parcelled(p.getPrimDocs().get(0)));
        // For -1 the extra is left out entirely rather than passed as -1.
        if (quotationPos > -1) {
            i.putExtra("atlas_quotation_pos", quotationPos);
        }
        // setup drives the activity to resumed and visible, so the live view has a size and a
        // matrix before any touch.
        a = Robolectric.buildActivity(ImageViewerActivity.class, i).setup().get();
        settle();
    }

    private ImageLiveView live() {
        return a.findViewById(R.id.LiveView);
    }

    /** Where an image pixel is shown in the live view. */
    private PointF onScreen(float x, float y) {
        float[] p = {x, y};
        // The image matrix maps image pixels to view coordinates and follows fitting, zoom and
        // pan, so points stay correct after zoomIn.
        live().getImageMatrix().mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    private float matrixValue(int index) {
        float[] values = new float[9];
        live().getImageMatrix().getValues(values);
        return values[index];
    }

    /** A single tap on an image pixel, confirmed once no double tap can follow. */
    private void tap(float x, float y) {
        PointF p = onScreen(x, y);
        // Down and up share one down time and position, forming a single tap.
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, p);
        touch(down, MotionEvent.ACTION_UP, p);
        // Idling past the double-tap timeout (+50 ms) lets the single tap be confirmed; without
        // it, two tap() calls in a row could be taken as a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    /** A drag from one point of the view to another, after a long press when asked. */
    private void drag(PointF from, PointF to, boolean longPress) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, from);
        if (longPress) {
            // Waiting past the long-press timeout (+100 ms) lets the long press fire before any
            // movement.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        }
        // Four moves at quarter steps; from x 20 to 120 they land at 45, 70, 95 and 120.
        for (int i = 1; i <= 4; i++) {
            touch(down, MotionEvent.ACTION_MOVE, new PointF(from.x + (to.x - from.x) * i / 4,
                    from.y + (to.y - from.y) * i / 4));
        }
        touch(down, MotionEvent.ACTION_UP, to);
        // Idling past the double-tap timeout keeps a following tap from joining this gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    private void touch(long downTime, int action, PointF p) {
        // Every event of a gesture reuses its down time; the last argument is metaState 0.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, p.x, p.y, 0);
        live().dispatchTouchEvent(e);
        // Recycling returns the event to the pool once dispatched.
        e.recycle();
    }

    /** Two pinches on the middle of the view, each spreading two fingers from 180 to 310 px apart. */
    private void zoomIn() {
        pinch(180, 310);
        pinch(180, 310);
    }

    /** Two fingers on the middle of the view spread from one distance apart to another. */
    private void pinch(float fromSpan, float toSpan) {
        ImageLiveView lv = live();
        float cx = lv.getWidth() / 2f;
        float cy = lv.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The first finger goes down alone, then the second with pointer index 1 shifted into the
        // action.
        lv.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_DOWN, cx, cy, 1, fromSpan));
        lv.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 2, fromSpan));
        // Ten moves widen the span evenly; from 180 to 310 that is steps of 13: 193, 206, and so
        // on up to 310.
        for (int i = 1; i <= 10; i++) {
            lv.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_MOVE, cx, cy, 2,
                    fromSpan + (toSpan - fromSpan) * i / 10));
        }
        // The second finger lifts first, again with index 1 in the action, then the last one with
        // ACTION_UP.
        lv.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 2, toSpan));
        lv.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_UP, cx, cy, 1, toSpan));
        settle();
    }

    private static MotionEvent pointers(long downTime, int action, float cx, float cy, int count, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits left of the centre and pointer 1 right of it; span 180 puts them at
            // cx - 90 and cx + 90.
            coords[i].x = i == 0 ? cx - span / 2 : cx + span / 2;
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // metaState 0, buttonState 0, precisions 1, deviceId 0, edgeFlags 0, a touchscreen source
        // and flags 0.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, props, coords,
                0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Whether the live view draws yellow (the highlight's inner border, smoothed) on the rectangle's left edge. */
    private boolean yellowAtLeftEdge(float left, float top, float bottom) {
        ImageLiveView lv = live();
        // Renders the view into a bitmap; the class's NATIVE graphics mode is what puts real
        // pixels into it.
        Bitmap shot = Bitmap.createBitmap(lv.getWidth(), lv.getHeight(), Bitmap.Config.ARGB_8888);
        lv.draw(new Canvas(shot));
        PointF edge = onScreen(left, (top + bottom) / 2);
        // Scans from 3 px left to 6 px right of the edge at its vertical middle, a window wide
        // enough for the smoothed border.
        for (int x = (int) edge.x - 3; x <= (int) edge.x + 6; x++) {
            int pixel = shot.getPixel(x, (int) edge.y);
            // The photo's fill, rgb(20, 40, 120), fails all three limits, so only a drawn
            // highlight matches.
            if (Color.red(pixel) > 100 && Color.green(pixel) > 100 && Color.blue(pixel) < 80) {
                return true;
            }
        }
        return false;
    }

    private static void assertNear(int expected, int actual) {
        // The double overload with delta 1 allows an off-by-one from rounding.
        assertEquals(expected, actual, 1);
    }

    /** The view of the info pane's page (0 info, 1 quotations, 2 codes). */
    private View pagerPage(int page) {
        // Any page other than 0 or 1 maps to the codes list.
        Class<?> type = page == 0 ? com.seldavik.atlastimobile.fragments.DocInfoDetailsFragment.class
                : page == 1 ? com.seldavik.atlastimobile.fragments.DocInfoQuotationsList.class
                : com.seldavik.atlastimobile.fragments.CodesListFragment.class;
        return fragment(type).getView();
    }

    /** The first added fragment of the type, searched through all nested fragment managers. */
    private Fragment fragment(Class<?> type) {
        Fragment f = fragment(a.getSupportFragmentManager(), type);
        assertNotNull("no " + type.getSimpleName(), f);
        return f;
    }

    /**
     * Depth first: each fragment is tested before its children, and one not yet added is skipped
     * while its children are still searched.
     */
    private static Fragment fragment(FragmentManager fm, Class<?> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return f;
            }
            Fragment inner = fragment(f.getChildFragmentManager(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private static com.google.android.gms.maps.GoogleMap mapOf(DocMapFragment f) {
        // Assumes the map dialog's first child fragment is its SupportMapFragment; the cast fails
        // otherwise.
        return ((SupportMapFragment) f.getChildFragmentManager().getFragments().get(0)).getMap();
    }

    private static Doc storedDoc() {
        // Reloads from the store on every call, so assertions see what was saved rather than
        // objects held in memory.
        return TestSupport.load("Field").getPrimDocs().get(0);
    }

    private static ArrayList<Quotation> storedQuotations() {
        return storedDoc().getQuotations();
    }

    /** A 200x100 PNG of one dark colour. */
    private static byte[] png() {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // One dark fill, so yellowAtLeftEdge can only see yellow where the view draws a highlight.
        b.eraseColor(Color.rgb(20, 40, 120));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the stored image keeps this exact colour and size.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
