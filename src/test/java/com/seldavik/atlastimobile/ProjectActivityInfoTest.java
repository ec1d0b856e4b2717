/*
 * Robolectric tests for the project screen's info page. They cover the content counts, inline
 * editing of the name and comment, taps on a count that switch the pager to its tab, and the mini
 * map that opens the project map dialog. They also cover the menu actions that rename through a
 * text dialog and that hand the project back for export or deletion. The rename and comment tests
 * check storage through TestSupport.load, the page and title text, and the project handed back.
 */
package com.seldavik.atlastimobile;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.seldavik.atlastimobile.db.TestSupport;
import com.seldavik.atlastimobile.fragments.DocsListFragment;
import com.seldavik.atlastimobile.fragments.ProjectInfoDetailsFragment;
import com.seldavik.atlastimobile.fragments.ProjectMapFragment;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditText;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The project screen's info page: counts, inline name and comment, jumps to tabs and the map. */
@RunWith(RobolectricTestRunner.class)
public class ProjectActivityInfoTest extends ProjectActivityScreen {

    /**
     * Looks up the shown info fragment on each call instead of holding a view.
     */
    private View info() {
        return shown(ProjectInfoDetailsFragment.class).getView();
    }

    private String text(int id) {
        return ((TextView) info().findViewById(id)).getText().toString();
    }

    /** Taps a label of the info page, types into its edit field and presses Done. */
    private void editInline(int label, int field, String typed) {
        tap(info().findViewById(label));
        EditText edit = info().findViewById(field);
        edit.setText(typed);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idle();
    }

    /**
     * Searches the host's child fragments for a SupportMapFragment and returns its map. It throws
     * an AssertionError naming the host when there is none.
     */
    private static GoogleMap mapIn(Fragment host) {
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (f instanceof SupportMapFragment) {
                return ((SupportMapFragment) f).getMap();
            }
        }
        throw new AssertionError("no map in " + host);
    }

    /** A project with a located picture, a located recording and a text without a place. */
    private void mappedProject() throws Exception {
        // Two documents are located and the text is not. The project map is expected to show two
        // markers, in the order the documents were added.
        Project p = TestSupport.project("Field");
        locate(TestSupport.doc(p, "Meadow", "meadow.png", "image/png", png()), 48.2, 16.4);
        locate(TestSupport.doc(p, "Birds", "birds.m4a", "audio/mp4", tone()), 47.1, 15.4);
        TestSupport.textDoc(p, "Notes", "no place");
    }

    /** Taps the mini map of the info page, which opens the project map. */
    private GoogleMap openProjectMap() {
        // Clicking the mini map at any point opens the project map dialog, whose map is then
        // fetched from that dialog.
        mapIn(shown(ProjectInfoDetailsFragment.class)).clickMap(new LatLng(48, 16));
        TestSupport.idle();
        return mapIn(dialog(ProjectMapFragment.FRAGMENT_TAG));
    }

    @Test // P1
    public void infoPageShowsAuthorDatesAndCounts() throws Exception {
        // Two texts, one quotation, three codes and one memo give the four counts asserted below.
        Project p = TestSupport.project("Field");
        Doc notes = TestSupport.textDoc(p, "Notes", "hello there");
        TestSupport.textDoc(p, "Diary", "a day");
        Quotation q = new Quotation();
        q.setName("greeting");
        TestSupport.quotation(notes, q);
        TestSupport.code(p, "joy");
        TestSupport.code(p, "fear");
        TestSupport.code(p, "calm");
        memo("Field", "First", "thoughts");

        open("Field");

        assertEquals("Field", text(R.id.projectDetailName));
        assertTrue(text(R.id.projectDetailInfo).startsWith("Author: " + p.getAuthor() + "\nCreated: "));
        assertEquals("Docs: 2", text(R.id.projectDetailContentDocs));
        assertEquals("Quotations: 1", text(R.id.projectDetailContentQs));
        assertEquals("Codes: 3", text(R.id.projectDetailContentCodes));
        assertEquals("Memos: 1", text(R.id.projectDetailContentMemos));
    }

    @Test // P2
    public void renamingTheProjectInlineStoresItAndHandsItBack() {
        TestSupport.project("Field");
        TestSupport.project("Other");
        open("Field");

        // An empty name is dropped, and Other clashes and shows the project-exists toast. Both
        // keep Field stored.
        editInline(R.id.projectDetailName, R.id.edit_p_name, "");
        assertEquals("Field", TestSupport.load("Field").getName());

        editInline(R.id.projectDetailName, R.id.edit_p_name, "Other");
        assertEquals(a.getString(R.string.project_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals("Field", TestSupport.load("Field").getName());

        // Meadow is stored under the new name and no project loads under Field any more. The
        // title, the page and the project handed back with 10001 all show Meadow.
        editInline(R.id.projectDetailName, R.id.edit_p_name, "Meadow");
        assertNull(TestSupport.load("Field").getName());
        assertEquals("Meadow", TestSupport.load("Meadow").getName());
        assertEquals("Meadow", a.getTitle().toString());
        assertEquals("Meadow", text(R.id.projectDetailName));
        assertEquals("Meadow", result(10001).getName());
    }

    @Test // P3
    public void commentingTheProjectInlineStoresTheComment() {
        TestSupport.project("Field");
        open("Field");

        // The inline comment is stored, shown on the page and handed back with result 10001.
        editInline(R.id.commentTxt, R.id.edit_comment, "Windy days only");

        assertEquals("Windy days only", TestSupport.load("Field").getComment());
        assertEquals("Windy days only", text(R.id.commentTxt));
        assertEquals("Windy days only", result(10001).getComment());
    }

    @Test // P4
    public void tappingACountShowsItsTab() {
        TestSupport.project("Field");
        open("Field");

        // Each count label moves the pager to its own tab. The order of taps ends on the documents
        // tab.
        tap(info().findViewById(R.id.projectDetailContentQs));
        assertEquals(ProjectActivity.PAGE_QUOTATIONS, a.pager.getCurrentItem());
        tap(info().findViewById(R.id.projectDetailContentMemos));
        assertEquals(ProjectActivity.PAGE_MEMOS, a.pager.getCurrentItem());
        tap(info().findViewById(R.id.projectDetailContentCodes));
        assertEquals(ProjectActivity.PAGE_CODES, a.pager.getCurrentItem());
        tap(info().findViewById(R.id.projectDetailContentDocs));
        assertEquals(ProjectActivity.PAGE_DOCS, a.pager.getCurrentItem());
    }

    @Test // P5
    public void projectMapMarksEachLocatedDocumentInItsTypeColour() throws Exception {
        mappedProject();
        open("Field");

        // Meadow, a picture, is marked blue at its latitude, and Birds, a recording, is marked
        // orange. The unlocated text gets no marker.
        List<Marker> markers = openProjectMap().getMarkers();

        assertEquals(2, markers.size());
        assertEquals("Meadow", markers.get(0).getTitle());
        assertEquals(48.2, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(BitmapDescriptorFactory.HUE_BLUE, markers.get(0).getIcon().getHue(), 0);
        assertEquals("Birds", markers.get(1).getTitle());
        assertEquals(BitmapDescriptorFactory.HUE_ORANGE, markers.get(1).getIcon().getHue(), 0);
    }

    @Test // P6
    public void openingAMarkersInfoWindowOpensItsDocument() throws Exception {
        mappedProject();
        open("Field");
        GoogleMap map = openProjectMap();
        Marker birds = map.getMarkers().get(1);

        // Clicking the marker shows its info window. Clicking the window starts the audio viewer
        // with request 303 on Birds and closes the map dialog.
        map.clickMarker(birds);
        assertTrue(birds.isInfoWindowShown());
        map.clickInfoWindow(birds);
        TestSupport.idle();

        Doc opened = started(AudioViewerActivity.class, 303).getParcelableExtra("atlas_document");
        assertEquals("Birds", opened.getName());
        assertNull(dialog(ProjectMapFragment.FRAGMENT_TAG));
    }

    @Test
    public void infoMapMarkerOfADeletedDocumentStillOpensItsWindow() throws Exception {
        mappedProject();
        open("Field");
        // The mini map is taken before Birds is deleted, so its markers are the ones drawn when
        // the page first opened.
        GoogleMap mini = mapIn(shown(ProjectInfoDetailsFragment.class));
        page(ProjectActivity.PAGE_DOCS);
        ListView docs = shown(DocsListFragment.class).getListView();
        // The loop stops before the footer rows so that every item cast to Doc is a document.
        for (int i = 0; i < docs.getCount() - docs.getFooterViewsCount(); i++) {
            if (((Doc) docs.getItemAtPosition(i)).getName().equals("Birds")) {
                tap(row(docs, i).findViewById(R.id.docPopupButton));
            }
        }
        popupItem(R.id.action_delete);
        confirm();
        page(ProjectActivity.PAGE_INFO);

        // After the deletion Birds is still the second marker, and clicking it still opens its
        // info window.
        Marker birds = mini.getMarkers().get(1);
        mini.clickMarker(birds);

        assertEquals("Birds", birds.getTitle());
        assertTrue(birds.isInfoWindowShown());
    }

    @Test // D3
    public void textEditorDropsAnEmptyNameAndCancelsWithoutChange() {
        TestSupport.project("Field");
        open("Field");

        // The rename dialog opens with the current name. Saving it empty closes the dialog without
        // renaming.
        shadowOf(a).clickMenuItem(R.id.action_rename);
        EditText field = inDialog(DialogEditText.FRAGMENT_TAG, R.id.editTxt);
        assertEquals("Field", field.getText().toString());
        field.setText("");
        tap(inDialog(DialogEditText.FRAGMENT_TAG, R.id.saveComment));
        assertNull(dialog(DialogEditText.FRAGMENT_TAG));
        assertEquals("Field", TestSupport.load("Field").getName());

        // Cancelling drops the typed name. Saving Meadow stores it and updates the title.
        shadowOf(a).clickMenuItem(R.id.action_rename);
        ((EditText) inDialog(DialogEditText.FRAGMENT_TAG, R.id.editTxt)).setText("Dropped");
        tap(inDialog(DialogEditText.FRAGMENT_TAG, R.id.cancelComment));
        assertNull(dialog(DialogEditText.FRAGMENT_TAG));
        assertEquals("Field", TestSupport.load("Field").getName());

        shadowOf(a).clickMenuItem(R.id.action_rename);
        ((EditText) inDialog(DialogEditText.FRAGMENT_TAG, R.id.editTxt)).setText("Meadow");
        tap(inDialog(DialogEditText.FRAGMENT_TAG, R.id.saveComment));
        assertEquals("Meadow", TestSupport.load("Meadow").getName());
        assertEquals("Meadow", a.getTitle().toString());
    }

    @Test // M6, M7 as started here: the project goes back to MainActivity to be deleted or exported
    public void deleteAndExportHandTheProjectBackToMainActivity() {
        TestSupport.project("Field");
        open("Field");
        // Export hands the project back with result 10006 and finishes the screen. A second open
        // is followed by delete, which hands it back with 10003 and finishes too.
        shadowOf(a).clickMenuItem(R.id.action_export);
        assertEquals("Field", result(10006).getName());
        assertTrue(a.isFinishing());

        open("Field");
        shadowOf(a).clickMenuItem(R.id.action_delete);
        assertEquals("Field", result(10003).getName());
        assertTrue(a.isFinishing());
    }
}
