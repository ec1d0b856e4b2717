/*
 * Robolectric tests for the project screen's codes and memos pages. They drive these pages through
 * taps, popups and dialogs, then check three things: the stored project read back with
 * TestSupport.load, the widgets on screen, and the project handed back under result code 10001.
 * Each test first builds its data with TestSupport, then calls open and page before touching any
 * view, because the page helpers look up the fragment currently shown. Rows are found by name
 * rather than by fixed position, so header and footer rows and list order do not affect which row
 * is tapped.
 */
package com.seldavik.atlastimobile;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldavik.atlastimobile.adapter.ProjectSpinnerAdapter;
import com.seldavik.atlastimobile.db.TestSupport;
import com.seldavik.atlastimobile.fragments.CodeDetailsFragment;
import com.seldavik.atlastimobile.fragments.CodesListFragment;
import com.seldavik.atlastimobile.fragments.MemosListFragment;
import com.seldavik.atlastimobile.fragments.ProjectInfoDetailsFragment;
import com.seldavik.atlastimobile.fragments.dialogs.ColorPickerFragment;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditText;
import com.seldavik.atlastimobile.fragments.dialogs.DialogImportCodes;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Memo;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

/** The project screen's codes and memos pages, the code details, importing codes and colours. */
@RunWith(RobolectricTestRunner.class)
public class ProjectActivityCodesMemosTest extends ProjectActivityScreen {

    /**
     * Short names for the fragment tags that inDialog and dialog use to find the code details
     * dialog and the colour picker dialog.
     */
    private static final String DETAILS = CodeDetailsFragment.FRAGMENT_TAG;
    private static final String PICKER = ColorPickerFragment.FRAGMENT_TAG;

    /** Field: Notes with the quotations hello (coded joy) and you; the codes joy and fear. */
    private void codedProject() throws Exception {
        // Builds two codes, with joy linked to the first quotation and fear linked to nothing.
        // Several tests depend on this. Deleting joy must empty hello's codes, renaming joy must
        // show up on that link, and the stored names start as [fear, joy].
        Project p = TestSupport.project("Field");
        Doc notes = TestSupport.textDoc(p, "Notes", "hello there, you");
        Quotation hello = new Quotation();
        hello.setName("hello");
        TestSupport.quotation(notes, hello);
        Quotation you = new Quotation();
        you.setName("you");
        TestSupport.quotation(notes, you);
        // The code created by TestSupport.code is passed straight to link, so the quotation holds
        // the same code that the project stores.
        link(hello, TestSupport.code(p, "joy"));
        TestSupport.code(p, "fear");
    }

    /**
     * Looks up the shown codes fragment on every call instead of keeping a view, so each helper
     * reads the page as it is at that moment.
     */
    private View codesPage() {
        return shown(CodesListFragment.class).getView();
    }

    /** The row of the code with the given name on the codes page. */
    private View codeRow(String name) {
        // The position comes from codePos. For an unknown name that is -1, which is passed on to
        // row unchanged.
        ListView list = codesPage().findViewById(R.id.listView);
        return row(list, codePos(name));
    }

    /**
     * Walks the adapter, which can hold non-Code items, and skips anything that is not a Code with
     * the exact name. Returns the first match, or -1 when none is found; the delete test relies on
     * the -1.
     */
    private int codePos(String name) {
        ListView list = codesPage().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Code && ((Code) item).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the code back from storage rather than from the list, so the checks see what was
     * saved; returns null when no stored code has that name.
     */
    private static Code storedCode(String project, String name) {
        for (Code c : TestSupport.load(project).getCodes()) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Sorting makes the result independent of storage order. For example, the codes joy and fear
     * come back as [fear, joy].
     */
    private static List<String> storedCodeNames(String project) {
        List<String> names = new ArrayList<>();
        for (Code c : TestSupport.load(project).getCodes()) {
            names.add(c.getName());
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Returns the text of a count label on the info page, such as "Codes: 3", by looking up that
     * page's fragment again.
     */
    private String infoCount(int id) {
        return ((TextView) shown(ProjectInfoDetailsFragment.class).getView().findViewById(id)).getText().toString();
    }

    /**
     * Types the name into the free-code field and taps add; whether a code gets stored is left to
     * the screen.
     */
    private void addFreeCode(String name) {
        ((EditText) codesPage().findViewById(R.id.freeCodeName)).setText(name);
        tap(codesPage().findViewById(R.id.addCodeButton));
    }

    private ListView memos() {
        return shown(MemosListFragment.class).getListView();
    }

    @Test // P22
    public void addingAFreeCodeStoresItInThePickedColour() throws Exception {
        codedProject();
        open("Field");
        page(ProjectActivity.PAGE_CODES);

        // An empty name gives the enter-name toast, and the existing name joy gives the
        // already-exists toast. Both leave the two stored codes untouched.
        addFreeCode("");
        assertEquals(a.getString(R.string.add_free_code_enter_code_name_toast), ShadowToast.getTextOfLatestToast());
        addFreeCode("joy");
        assertEquals(a.getString(R.string.code_already_exists_free), ShadowToast.getTextOfLatestToast());
        assertEquals(2, TestSupport.load("Field").getCodes().size());

        // Picking swatch color_5 closes the picker, and the chosen colour is applied to the next
        // free code added.
        tap(codesPage().findViewById(R.id.pickColorButton));
        tap(inDialog(PICKER, R.id.color_5));
        assertNull(dialog(PICKER));
        addFreeCode("calm");

        // calm is checked in four places: the stored colour equals the value asserted for swatch
        // color_5, a row appears, the name field is cleared, and both the info count and the
        // project handed back grow from 2 to 3.
        assertEquals(0xFF43A047, storedCode("Field", "calm").getColor());
        assertEquals("calm", ((TextView) codeRow("calm").findViewById(R.id.code_name)).getText().toString());
        assertEquals("", ((EditText) codesPage().findViewById(R.id.freeCodeName)).getText().toString());
        assertEquals("Codes: 3", infoCount(R.id.projectDetailContentCodes));
        assertEquals(3, result(10001).getCodes().size());
    }

    @Test // P23
    public void codeDetailsListItsQuotationsAndOpenOne() throws Exception {
        codedProject();
        open("Field");
        page(ProjectActivity.PAGE_CODES);

        // joy's details list one quotation. Header rows are subtracted so that only quotation rows
        // are counted.
        tapRow(codesPage().findViewById(R.id.listView), codePos("joy"));
        assertEquals("joy", ((TextView) inDialog(DETAILS, R.id.codeDetailName)).getText().toString());
        ListView qs = inDialog(DETAILS, R.id.quotationsList);
        assertEquals(1, qs.getAdapter().getCount() - qs.getHeaderViewsCount());

        // The first row after the headers is hello. Tapping it starts the text viewer with request
        // 402 on Notes at quotation position 0 and closes the details dialog.
        tapRow(qs, qs.getHeaderViewsCount());
        Intent viewer = started(TextViewerActivity.class, 402);
        assertEquals("Notes", ((Doc) viewer.getParcelableExtra("atlas_document")).getName());
        assertEquals(0, viewer.getIntExtra("atlas_quotation_pos", -1));
        assertNull(dialog(DETAILS));
    }

    @Test
    public void tappingACommentHeaderOrABlankFooterRowOpensNothing() throws Exception {
        codedProject();
        memo("Field", "Plan", "Call the farmer");
        open("Field");
        page(ProjectActivity.PAGE_CODES);
        ListView codes = codesPage().findViewById(R.id.listView);

        // The last row of the codes list is tapped and must not open code details.
        tapRow(codes, codes.getCount() - 1);
        assertNull(dialog(DETAILS));
        tapRow(codes, codePos("joy"));
        // Row 0 of the details quotation list is a header, so tapping it opens nothing and the
        // dialog stays up; it is dismissed by hand before moving on.
        tapRow((ListView) inDialog(DETAILS, R.id.quotationsList), 0);
        assertNotNull(dialog(DETAILS));
        dialog(DETAILS).dismiss();

        page(ProjectActivity.PAGE_MEMOS);
        // Tapping the last row of the memos list must start no activity.
        tapRow(memos(), memos().getCount() - 1);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test // P24
    public void renamingACodeInItsDetailsStoresTheNewName() throws Exception {
        codedProject();
        open("Field");
        page(ProjectActivity.PAGE_CODES);
        tap(codeRow("joy").findViewById(R.id.codeAboutButton));

        // Three names are tried in turn. An empty name changes nothing. fear clashes with the
        // other code and shows the unknown-error toast. Only delight is stored, so the names stay
        // [fear, joy] until the last pass.
        for (String typed : new String[] {"", "fear", "delight"}) {
            tap(inDialog(DETAILS, R.id.codeDetailName));
            EditText edit = inDialog(DETAILS, R.id.edit_c_name);
            edit.setText(typed);
            edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
            TestSupport.idle();
            if (typed.equals("fear")) {
                assertEquals(a.getString(R.string.unknown_error_message), ShadowToast.getTextOfLatestToast());
            }
            if (!typed.equals("delight")) {
                assertEquals(List.of("fear", "joy"), storedCodeNames("Field"));
            }
        }

        assertEquals(List.of("delight", "fear"), storedCodeNames("Field"));
        // The rename also reaches the code linked to the first quotation of Notes and the code's
        // row on the codes page.
        assertEquals("delight", storedDoc("Field", "Notes").getQuotations().get(0).getCodes().get(0).getName());
        assertEquals("delight", ((TextView) codeRow("delight").findViewById(R.id.code_name)).getText().toString());
    }

    @Test // P25
    public void commentingACodeFromItsPopupStoresTheComment() throws Exception {
        codedProject();
        open("Field");
        page(ProjectActivity.PAGE_CODES);

        // The popup's comment item opens the text dialog, and saving it stores the typed text as
        // fear's comment.
        tap(codeRow("fear").findViewById(R.id.codePopupButton));
        popupItem(R.id.action_comment);
        ((EditText) inDialog(DialogEditText.FRAGMENT_TAG, R.id.editTxt)).setText("dread, worry");
        tap(inDialog(DialogEditText.FRAGMENT_TAG, R.id.saveComment));

        assertEquals("dread, worry", storedCode("Field", "fear").getComment());
    }

    @Test // P26
    public void tappingTheCodeHeaderRecoloursTheCode() throws Exception {
        codedProject();
        open("Field");
        page(ProjectActivity.PAGE_CODES);
        tap(codeRow("joy").findViewById(R.id.codeAboutButton));

        // Tapping the details header opens the picker. Swatch color_7's value then shows up in
        // three places: the stored code, the header background and joy's link on the hello
        // quotation.
        tap(inDialog(DETAILS, R.id.codeHeader));
        tap(inDialog(PICKER, R.id.color_7));

        assertEquals(0xFF1E88E5, storedCode("Field", "joy").getColor());
        assertEquals(0xFF1E88E5, ((ColorDrawable) inDialog(DETAILS, R.id.codeHeader).getBackground()).getColor());
        assertEquals(0xFF1E88E5, storedDoc("Field", "Notes").getQuotations().get(0).getCodes().get(0).getColor());
    }

    @Test // P27
    public void deletingACodeRemovesItAndItsLinks() throws Exception {
        codedProject();
        open("Field");
        page(ProjectActivity.PAGE_CODES);

        // Deleting from the popup happens only after confirm. Afterwards joy is gone from storage,
        // from hello's links and from the list, and the info count drops to 1.
        tap(codeRow("joy").findViewById(R.id.codePopupButton));
        popupItem(R.id.action_delete);
        confirm();

        assertEquals(List.of("fear"), storedCodeNames("Field"));
        assertTrue(storedDoc("Field", "Notes").getQuotations().get(0).getCodes().isEmpty());
        assertEquals(-1, codePos("joy"));
        assertEquals("Codes: 1", infoCount(R.id.projectDetailContentCodes));
    }

    @Test // P28
    public void importingCodesCopiesAnotherProjectsCodesExceptNameClashes() throws Exception {
        // Other holds joy, wonder and awe. Field itself is not offered, so the spinner has one
        // entry. joy is already in Field and is not added again, so Field ends with 4 codes while
        // Other keeps its 3.
        codedProject();
        Project other = TestSupport.project("Other");
        TestSupport.code(other, "joy");
        TestSupport.code(other, "wonder");
        TestSupport.code(other, "awe");
        open("Field");

        shadowOf(a).clickMenuItem(R.id.action_import_codes);
        TestSupport.idle();
        Spinner projects = inDialog(DialogImportCodes.FRAGMENT_TAG, R.id.projectSpinner);
        assertEquals(1, projects.getAdapter().getCount());
        assertEquals("Other", ((Project) projects.getSelectedItem()).getName());
        tap(inDialog(DialogImportCodes.FRAGMENT_TAG, R.id.confirm));

        assertNull(dialog(DialogImportCodes.FRAGMENT_TAG));
        assertEquals(List.of("awe", "fear", "joy", "wonder"), storedCodeNames("Field"));
        assertEquals(List.of("awe", "joy", "wonder"), storedCodeNames("Other"));
        assertEquals("Codes: 4", infoCount(R.id.projectDetailContentCodes));
        assertEquals(4, result(10001).getCodes().size());
    }

    @Test // P28
    public void importDialogSpinnerFollowsASwapAndAnAddedProjectWithoutAPlaceholder() throws Exception {
        codedProject();
        TestSupport.project("Other");
        open("Field");
        shadowOf(a).clickMenuItem(R.id.action_import_codes);
        TestSupport.idle();
        Spinner projects = inDialog(DialogImportCodes.FRAGMENT_TAG, R.id.projectSpinner);
        ProjectSpinnerAdapter adapter = (ProjectSpinnerAdapter) projects.getAdapter();

        // swapData replaces the spinner items and add appends one. A count of exactly 2, in that
        // order, shows that no placeholder entry is inserted.
        adapter.swapData(new ArrayList<>(List.of(TestSupport.load("Other"))));
        adapter.add(TestSupport.project("Third"));

        assertEquals(2, adapter.getCount());
        assertEquals("Other", adapter.getItem(0).getName());
        assertEquals("Third", adapter.getItem(1).getName());
    }

    @Test // D5
    public void importDialogWithoutOtherProjectsOffersNothingAndCancels() throws Exception {
        codedProject();
        open("Field");

        // When there is no other project, the dialog shows the no-projects message, hides the
        // spinner and disables confirm. Cancel closes it and Field keeps its codes.
        shadowOf(a).clickMenuItem(R.id.action_import_codes);
        TestSupport.idle();
        String tag = DialogImportCodes.FRAGMENT_TAG;

        assertEquals("There are no other projects to import codes from.",
                ((TextView) inDialog(tag, R.id.importCodesTxt)).getText().toString());
        assertEquals(View.INVISIBLE, inDialog(tag, R.id.projectSpinner).getVisibility());
        assertFalse(inDialog(tag, R.id.confirm).isEnabled());
        tap(inDialog(tag, R.id.cancel));
        assertNull(dialog(tag));
        assertEquals(List.of("fear", "joy"), storedCodeNames("Field"));
    }

    @Test // D6
    public void colourPickerFromTheCodePopupSetsTheColourOrCancelsOutside() throws Exception {
        codedProject();
        open("Field");
        page(ProjectActivity.PAGE_CODES);

        // Swatch color_3 closes the picker and recolours fear.
        tap(codeRow("fear").findViewById(R.id.codePopupButton));
        popupItem(R.id.action_pick_color);
        tap(inDialog(PICKER, R.id.color_3));
        assertNull(dialog(PICKER));
        assertEquals(0xFFFB8C00, storedCode("Field", "fear").getColor());

        // The picker is reopened and cancelled through its dialog instead of a swatch. It closes
        // and fear keeps the colour it was given before.
        tap(codeRow("fear").findViewById(R.id.codePopupButton));
        popupItem(R.id.action_pick_color);
        assertTrue(shadowOf(dialog(PICKER).getDialog()).isCancelableOnTouchOutside());
        dialog(PICKER).getDialog().cancel();
        TestSupport.idle();
        assertNull(dialog(PICKER));
        assertEquals(0xFFFB8C00, storedCode("Field", "fear").getColor());
    }

    @Test // P29
    public void addingAMemoStoresItsTextAndIgnoresAnEmptyOne() throws Exception {
        TestSupport.project("Field");
        open("Field");
        page(ProjectActivity.PAGE_MEMOS);
        View page = shown(MemosListFragment.class).getView();
        EditText edit = page.findViewById(R.id.addMemoEdit);

        // Tapping add with the memo field empty stores no memo.
        tap(page.findViewById(R.id.addMemoButton));
        assertTrue(TestSupport.load("Field").getMemos().isEmpty());

        // A typed memo is stored, the field is cleared and the memo is listed on the page. The
        // info count and the project handed back then both show one memo.
        edit.setText("Call the farmer");
        tap(page.findViewById(R.id.addMemoButton));

        List<Memo> stored = TestSupport.load("Field").getMemos();
        assertEquals(1, stored.size());
        assertEquals("Call the farmer", stored.get(0).getContent());
        assertEquals("", edit.getText().toString());
        assertEquals("Call the farmer", ((TextView) row(memos(), 0).findViewById(R.id.memo_txt)).getText().toString());
        assertEquals("Memos: 1", infoCount(R.id.projectDetailContentMemos));
        assertEquals(1, result(10001).getMemos().size());
    }

    @Test // P30
    public void editingAMemoInItsViewerStoresItAndDeletingRemovesIt() throws Exception {
        TestSupport.project("Field");
        memo("Field", "Plan", "Call the farmer");
        open("Field");
        page(ProjectActivity.PAGE_MEMOS);

        // Tapping the memo starts MemoViewerActivity with request 500, carrying the memo and its
        // project. The edited copy is fed back with result 10001, which is then stored and shown
        // in the row.
        tapRow(memos(), 0);
        Intent viewer = started(MemoViewerActivity.class, 500);
        Memo edited = viewer.getParcelableExtra("atlas_memo");
        assertEquals("Field", ((Project) viewer.getParcelableExtra("atlas_project")).getName());
        edited.setContent("The farmer called back");
        shadowOf(a).receiveResult(viewer, 10001, new Intent().putExtra("atlas_memo", edited));
        TestSupport.idle();

        assertEquals("The farmer called back", TestSupport.load("Field").getMemos().get(0).getContent());
        assertEquals("The farmer called back", ((TextView) row(memos(), 0).findViewById(R.id.memo_txt)).getText().toString());

        // Deleting from the popup after confirm empties storage. It also leaves the list with no
        // rows besides footers and brings both counts to 0.
        tap(row(memos(), 0).findViewById(R.id.memoPopupButton));
        popupItem(R.id.action_delete);
        confirm();

        assertTrue(TestSupport.load("Field").getMemos().isEmpty());
        assertEquals(0, memos().getAdapter().getCount() - memos().getFooterViewsCount());
        assertEquals("Memos: 0", infoCount(R.id.projectDetailContentMemos));
        assertEquals(0, result(10001).getMemos().size());
    }
}
