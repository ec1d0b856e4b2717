/*
 * Robolectric tests for the project screen's documents page. They open documents in their viewers
 * and follow what the viewers send back. They also cover the details dialog (listing, renaming,
 * opening) and commenting and deleting through the row popup, each checked against storage, the
 * folder files, the info counts and the project handed back. Recordings get a player preview whose
 * state is checked both in the preview fragment and in the row background. A final test fills the
 * thumbnail caches of Doc, Project and Quotation past their size limit.
 */
package com.seldavik.atlastimobile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seldavik.atlastimobile.adapter.QuotationsListAdapter;
import com.seldavik.atlastimobile.db.TestSupport;
import com.seldavik.atlastimobile.fragments.DocDetailsFragment;
import com.seldavik.atlastimobile.fragments.DocsListFragment;
import com.seldavik.atlastimobile.fragments.PreviewPlayFragment;
import com.seldavik.atlastimobile.fragments.ProjectInfoDetailsFragment;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditText;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The project screen's documents page: open, details, rename, comment, delete and preview. */
@RunWith(RobolectricTestRunner.class)
public class ProjectActivityDocsTest extends ProjectActivityScreen {

    /**
     * Looks up the shown documents fragment on each call, so helpers read the current list.
     */
    private ListView docs() {
        return shown(DocsListFragment.class).getListView();
    }

    /** The row of the document with the given name on the documents page. */
    private View docRow(String name) {
        ListView list = docs();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Doc && ((Doc) item).getName().equals(name)) {
                return row(list, i);
            }
        }
        return null;
    }

    /**
     * Same scan as docRow but returns the adapter position, or -1 when the name is absent; the
     * scan skips items that are not Doc.
     */
    private int docRowPos(String name) {
        ListView list = docs();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Doc && ((Doc) item).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private String infoCount(int id) {
        return ((TextView) shown(ProjectInfoDetailsFragment.class).getView().findViewById(id)).getText().toString();
    }

    /** A project with two texts, the first with two quotations. */
    private Project twoTexts() throws Exception {
        // Notes gets two quotations and Diary none. That gives a starting total of Docs 2 and
        // Quotations 2, from which later counts are derived.
        Project p = TestSupport.project("Field");
        Doc notes = TestSupport.textDoc(p, "Notes", "hello there, you");
        Quotation q1 = new Quotation();
        q1.setName("hello");
        TestSupport.quotation(notes, q1);
        Quotation q2 = new Quotation();
        q2.setName("you");
        TestSupport.quotation(notes, q2);
        TestSupport.textDoc(p, "Diary", "a day");
        return p;
    }

    /** A project with a recording whose player Robolectric knows: two seconds long, ready after 50 ms. */
    private void recording() throws Exception {
        // Media info is registered under the absolute path of birds.m4a in the project folder:
        // 2000 ms long and ready after 50 ms. A player opened on any other path gets no such info.
        Project p = TestSupport.project("Field");
        TestSupport.doc(p, "Birds", "birds.m4a", "audio/mp4", tone());
        String path = new File(p.getProjectFolder(), "birds.m4a").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 50));
    }

    /** Whether the row of the document, as the list last drew it, has the playing background. */
    private boolean rowIsDark(String name) {
        // getChildAt counts drawn rows only, so the adapter position is shifted by the first
        // visible position; for example, position 2 with first visible 0 gives child 2. The row
        // counts as playing when its background is a ColorDrawable in the dark_grey colour.
        View bg = docs().getChildAt(docRowPos(name) - docs().getFirstVisiblePosition()).findViewById(R.id.mainLayout);
        return bg.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) bg.getBackground()).getColor() == a.getResources().getColor(R.color.dark_grey);
    }

    @Test // P7
    public void tappingADocumentOpensItsViewerAndFollowsWhatComesBack() throws Exception {
        Project p = twoTexts();
        Doc meadow = TestSupport.doc(p, "Meadow", "meadow.png", "image/png", png());
        open("Field");
        page(ProjectActivity.PAGE_DOCS);

        // Tapping Diary starts the text viewer with request 402, carrying Diary and the Field
        // project.
        tapRow(docs(), docRowPos("Diary"));
        Intent viewer = started(TextViewerActivity.class, 402);
        assertEquals("Diary", ((Doc) viewer.getParcelableExtra("atlas_document")).getName());
        assertEquals("Field", ((Project) viewer.getParcelableExtra("atlas_project")).getName());

        // The viewer quoted the text, then moved on to the picture.
        Quotation q = new Quotation();
        // A quotation is stored on Diary to stand for work done in the viewer. The result then
        // sent back carries Meadow as the next document to open.
        q.setName("day");
        TestSupport.quotation(storedDoc("Field", "Diary"), q);
        shadowOf(a).receiveResult(viewer, 0x2718, new Intent().putExtra("atlas_open_doc", meadow));
        TestSupport.idle();

        // The screen starts the image viewer with request 102 on Meadow. It rereads the project,
        // so quotations go from 2 to 3, and hands back all three documents.
        Intent next = started(ImageViewerActivity.class, 102);
        assertEquals("Meadow", ((Doc) next.getParcelableExtra("atlas_document")).getName());
        assertEquals("Quotations: 3", infoCount(R.id.projectDetailContentQs));
        assertEquals(3, result(10001).getPrimDocs().size());
    }

    @Test // P8
    public void detailsShowTheDocumentAndItsQuotationsAndOpenIt() throws Exception {
        twoTexts();
        open("Field");
        page(ProjectActivity.PAGE_DOCS);

        tap(docRow("Notes").findViewById(R.id.aboutDocButton));

        String tag = DocDetailsFragment.FRAGMENT_TAG;
        assertEquals("Notes", ((TextView) inDialog(tag, R.id.docDetailName)).getText().toString());
        // The info text ends with the file type. The quotation count subtracts header rows,
        // leaving Notes' two quotations.
        assertTrue(((TextView) inDialog(tag, R.id.docDetailInfo)).getText().toString().endsWith("Filetype: text/plain"));
        ListView qs = inDialog(tag, R.id.quotationsList);
        assertEquals(2, qs.getAdapter().getCount() - qs.getHeaderViewsCount());

        // Tapping the icon opens Notes in the text viewer and closes the details dialog.
        tap(inDialog(tag, R.id.docIcon));
        assertEquals("Notes", ((Doc) started(TextViewerActivity.class, 402).getParcelableExtra("atlas_document")).getName());
        assertNull(dialog(tag));
    }

    @Test
    public void tappingTheBlankFooterOrTheDetailsCommentHeaderOpensNothing() throws Exception {
        twoTexts();
        open("Field");
        page(ProjectActivity.PAGE_DOCS);

        // The last documents row and header row 0 of the details list are tapped. Neither starts
        // an activity, and the details dialog stays open.
        tapRow(docs(), docs().getCount() - 1);
        tap(docRow("Notes").findViewById(R.id.aboutDocButton));
        tapRow((ListView) inDialog(DocDetailsFragment.FRAGMENT_TAG, R.id.quotationsList), 0);

        assertNotNull(dialog(DocDetailsFragment.FRAGMENT_TAG));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test // P8
    public void detailsListFollowsASwapToADocumentWithOtherQuotations() throws Exception {
        twoTexts();
        Quotation day = new Quotation();
        day.setName("day");
        TestSupport.quotation(storedDoc("Field", "Diary"), day);
        open("Field");
        page(ProjectActivity.PAGE_DOCS);
        tap(docRow("Notes").findViewById(R.id.aboutDocButton));
        ListView qs = inDialog(DocDetailsFragment.FRAGMENT_TAG, R.id.quotationsList);

        ((QuotationsListAdapter) ((HeaderViewListAdapter) qs.getAdapter()).getWrappedAdapter())
                .swapData(storedDoc("Field", "Diary"));

        assertEquals(1, qs.getAdapter().getCount() - qs.getHeaderViewsCount() - qs.getFooterViewsCount());
        assertEquals("day", ((TextView) row(qs, qs.getHeaderViewsCount()).findViewById(R.id.quotation_name)).getText().toString());
    }

    @Test // P9
    public void renamingADocumentInItsDetailsRenamesItsRowFileAndQuotations() throws Exception {
        Project p = twoTexts();
        open("Field");
        page(ProjectActivity.PAGE_DOCS);
        tap(docRow("Notes").findViewById(R.id.aboutDocButton));
        String tag = DocDetailsFragment.FRAGMENT_TAG;

        // Three names are tried. An empty one changes nothing. Diary clashes with the other
        // document, shows the file-exists toast and leaves Notes stored. Journal succeeds.
        for (String typed : new String[] {"", "Diary", "Journal"}) {
            tap(inDialog(tag, R.id.docDetailName));
            EditText edit = inDialog(tag, R.id.edit_doc_name);
            edit.setText(typed);
            edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
            TestSupport.idle();
            if (typed.equals("Diary")) {
                assertEquals(a.getString(R.string.file_already_exists), ShadowToast.getTextOfLatestToast());
                assertNotNull(storedDoc("Field", "Notes"));
            }
        }

        // The rename moves Notes' two quotations to Journal, renames Notes.txt to Journal.txt in
        // the project folder, updates the row and sets result code 10001.
        assertNull(storedDoc("Field", "Notes"));
        assertEquals(2, storedDoc("Field", "Journal").getQuotations().size());
        assertTrue(new File(p.getProjectFolder(), "Journal.txt").exists());
        assertFalse(new File(p.getProjectFolder(), "Notes.txt").exists());
        assertNotNull(docRow("Journal"));
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // P10
    public void commentingADocumentFromItsPopupStoresTheComment() throws Exception {
        twoTexts();
        open("Field");
        page(ProjectActivity.PAGE_DOCS);

        // The comment typed in the popup's text dialog is stored on Diary, and result code 10001
        // is set.
        tap(docRow("Diary").findViewById(R.id.docPopupButton));
        popupItem(R.id.action_comment);
        ((EditText) inDialog(DialogEditText.FRAGMENT_TAG, R.id.editTxt)).setText("Written at dawn");
        tap(inDialog(DialogEditText.FRAGMENT_TAG, R.id.saveComment));

        assertEquals("Written at dawn", storedDoc("Field", "Diary").getComment());
        assertEquals(10001, shadowOf(a).getResultCode());
    }

    @Test // P11
    public void deletingADocumentRemovesItItsQuotationsAndItsFile() throws Exception {
        Project p = twoTexts();
        open("Field");
        page(ProjectActivity.PAGE_DOCS);

        // After confirm only Diary remains and Notes.txt is deleted. The quotation count falls
        // from 2 to 0 because both quotations belonged to Notes. The project handed back has
        // requestThumbUpdate set.
        tap(docRow("Notes").findViewById(R.id.docPopupButton));
        popupItem(R.id.action_delete);
        confirm();

        Project stored = TestSupport.load("Field");
        assertEquals(1, stored.getPrimDocs().size());
        assertEquals("Diary", stored.getPrimDocs().get(0).getName());
        assertFalse(new File(p.getProjectFolder(), "Notes.txt").exists());
        assertNull(docRow("Notes"));
        assertEquals("Docs: 1", infoCount(R.id.projectDetailContentDocs));
        assertEquals("Quotations: 0", infoCount(R.id.projectDetailContentQs));
        Project back = result(10001);
        assertEquals(1, back.getPrimDocs().size());
        assertTrue(back.requestThumbUpdate);
    }

    @Test // P12
    public void previewPlayingARecordingPlaysPausesSeeksAndCloses() throws Exception {
        recording();
        open("Field");
        page(ProjectActivity.PAGE_DOCS);
        // The preview play button is visible on the recording's row.
        View play = docRow("Birds").findViewById(R.id.previewPlayButton);
        assertEquals(View.VISIBLE, play.getVisibility());

        // Idling 100 ms passes the 50 ms preparation delay, so the preview is playing and the row
        // is drawn dark.
        tap(play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        PreviewPlayFragment pp = shown(PreviewPlayFragment.class);
        assertNotNull(pp);
        assertTrue(pp.isPlaying());
        assertTrue(rowIsDark("Birds"));

        // The pause button toggles playback. While paused, a DPAD_RIGHT key on the seek bar moves
        // its progress, and the fragment's current time follows the bar.
        View pause = pp.getView().findViewById(R.id.PPPauseButton);
        tap(pause);
        assertFalse(pp.isPlaying());
        SeekBar seek = pp.getView().findViewById(R.id.previwePlaySeekBar);
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        TestSupport.idle();
        assertTrue(seek.getProgress() > 0);
        assertEquals(seek.getProgress(), pp.getCurrentTime());
        tap(pause);
        assertTrue(pp.isPlaying());

        // Closing removes the preview fragment and the row loses its dark background.
        tap(pp.getView().findViewById(R.id.closePPButton));
        assertNull(shown(PreviewPlayFragment.class));
        assertFalse(rowIsDark("Birds"));
    }

    @Test // P13
    public void openingThePreviewedRecordingStartsItsViewerWhereThePreviewWas() throws Exception {
        recording();
        open("Field");
        page(ProjectActivity.PAGE_DOCS);
        tap(docRow("Birds").findViewById(R.id.previewPlayButton));
        // After 750 ms, at least 500 ms have played, given the 50 ms preparation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        PreviewPlayFragment pp = shown(PreviewPlayFragment.class);
        int playedSoFar = pp.getCurrentTime();
        assertTrue(playedSoFar >= 500);

        // Opening from the preview starts the audio viewer with request 303 at the played time and
        // closes the preview.
        tap(pp.getView().findViewById(R.id.openDocButton));

        Intent viewer = started(AudioViewerActivity.class, 303);
        assertEquals("Birds", ((Doc) viewer.getParcelableExtra("atlas_document")).getName());
        assertEquals(playedSoFar, viewer.getIntExtra("atlas_custom_starttime", -1));
        assertNull(shown(PreviewPlayFragment.class));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // its pixels are only reserved, not filled
    public void thumbnailCachesKeepToTheirKilobyteBudget() {
        // Each cache holds an eighth of the heap in kilobytes: of two pictures of three quarters
        // of that each, only the newer stays.
        int side = (int) Math.sqrt(Runtime.getRuntime().maxMemory() / 8 * 3 / 4 / 4);
        Bitmap older = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Bitmap newer = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Doc[] docs = {new Doc(), new Doc(), new Doc(), new Doc()};
        Project[] projects = {new Project(), new Project(), new Project(), new Project()};
        Quotation[] qs = {new Quotation(), new Quotation(), new Quotation(), new Quotation()};
        // i % 2 gives the keys 0, 1, 0, 1, so objects 2 and 3 share keys with objects 0 and 1
        // without holding a thumbnail of their own.
        for (int i = 0; i < 4; i++) {
            docs[i].setName("Wide " + i % 2);
            docs[i].setParentProjectName("Budget");
            projects[i].setUuid("budget-" + i % 2);
            qs[i].setUuid("budget-" + i % 2);
        }
        docs[0].setThumbnail(older, true);
        docs[1].setThumbnail(newer, true);
        projects[0].setThumbnail(older);
        projects[1].setHeaderImage(newer);
        qs[0].setThumbnail(older);
        qs[1].setThumbnail(newer);

        // Fresh objects with the same keys read the caches.
        assertNull(docs[2].getThumbnail());
        assertSame(newer, docs[3].getThumbnail());
        assertNull(projects[2].getThumbnail());
        assertSame(newer, projects[3].getHeaderImage());
        assertNull(qs[2].getThumbnail());
        assertSame(newer, qs[3].getThumbnail());
        // These caches are reached through static methods on each class, so the kept entries are
        // removed to keep them from outlasting this test.
        Doc.removeFromCache(docs[1]);
        Project.removeFromCache(projects[1]);
        Quotation.removeFromCache(qs[1]);
    }
}
