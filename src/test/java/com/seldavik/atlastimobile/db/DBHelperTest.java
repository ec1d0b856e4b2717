/*
 * Checks the database rules through the result codes of DBHelper and DBUtil, and by reloading
 * projects after each change. The tests expect 0 for success, -3 for a duplicate, -2 when a rename
 * cannot move its folder or file, -4 when deleting something already deleted, and -1 when a new
 * code has a taken name. Each test starts from a fresh database set up by TestSupport.setUp,
 * builds data with filled and the TestSupport helpers, and then compares reloaded projects and raw
 * row counts. DBUtil calls go through AsyncTasks. TestSupport.idle must follow each one so the
 * posted result reaches the proxy listener, which records each callback's method name and
 * arguments.
 */
package com.seldavik.atlastimobile.db;

import android.content.Context;
import android.database.DatabaseUtils;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Memo;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The database rules the jobs rest on: adds, duplicates, renames and deletes with their cascades. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    /**
     * Reassigned in setUp for every test, so each test works on the helper built for its own
     * application.
     */
    private Context app;
    private DBHelper db;

    /** The DBCallback calls that DBUtil made, as "method" and their arguments. */
    private final List<String> calls = new ArrayList<>();
    /**
     * Holds the arguments of each recorded call at the same index as its name in calls.
     */
    private final List<Object[]> callArgs = new ArrayList<>();
    /**
     * A dynamic proxy answers every DBCallback method without naming each one, so the tests see
     * exactly which callbacks fired, in which order and with what arguments.
     */
    private final DBCallback listener = (DBCallback) Proxy.newProxyInstance(DBCallback.class.getClassLoader(),
            new Class<?>[]{DBCallback.class}, (proxy, method, args) -> {
                calls.add(method.getName());
                callArgs.add(args);
                return null;
            });

    @Before
    public void setUp() {
        // Must run before db(): it makes AsyncTasks run their background work inline and clears
        // the DBHelper singleton, so getInstance builds a new helper for this test.
        TestSupport.setUp();
        app = TestSupport.app();
        db = TestSupport.db();
    }

    @Test
    public void addedProjectLoadsWithItsDocsQuotationsCodesAndMemos() throws Exception {
        // filled stores the Notes document with a "greeting" quotation coded "joy" and a memo,
        // then returns the project as it loads from the database.
        Project p = filled("Field");

        assertTrue(new File(p.getProjectFolder()).isDirectory());
        Doc d = p.getPrimDocs().get(0);
        assertEquals("Notes", d.getName());
        assertEquals("text/plain", d.getDataSource().getMime());
        Quotation q = d.getQuotations().get(0);
        assertEquals("greeting", q.getName());
        // The end position of 5 was set in filled; the start was left at its default.
        assertEquals(5, q.getAbsoluteTextEndPos());
        assertEquals("joy", q.getCodes().get(0).getName());
        assertEquals("joy", p.getCodes().get(0).getName());
        assertEquals("later", p.getMemos().get(0).getContent());
        // getResult returns a plain object, so the list is cast before it is counted.
        assertEquals(1, ((ArrayList<?>) db.getAllProjects().getResult()).size());
        // An unknown name loads as an empty project.
        assertNull(TestSupport.load("Nowhere").getName());
    }

    @Test
    public void duplicatesAreRefusedWithCodeMinus3() throws Exception {
        Project p = filled("Field");
        Code joy = p.getCodes().get(0);
        // A different file under the name Notes: the document is refused for its name, whatever
        // its path.
        Doc sameName = new Doc(p.getProjectFolder() + "other.txt", "text/plain");
        sameName.setName("Notes");
        Code sameCodeName = new Code();
        sameCodeName.setName("joy");
        sameCodeName.setParentProject("Field");

        // A second project named "Field" is refused before any folder is touched, so the stored
        // project is unchanged.
        assertEquals(-3, db.addProject(new Project("Field", app)).getResultCode());
        assertEquals(-3, db.addDocToProject(sameName, p).getResultCode());
        assertEquals(-3, db.addFreeCode(joy).getResultCode());
        // A stored code is never added to a quotation as a new code.
        assertEquals(-3, db.addCodeToQuotation(joy, p.getPrimDocs().get(0).getQuotations().get(0)).getResultCode());
        // Codes are told apart by uuid, so a new code with a taken name fails on the unique name.
        assertEquals(-1, db.addFreeCode(sameCodeName).getResultCode());
        // Reloading shows that none of the refused adds stored a row.
        Project loaded = TestSupport.load("Field");
        assertEquals(1, loaded.getPrimDocs().size());
        assertEquals(1, loaded.getCodes().size());
    }

    @Test
    public void renameProjectMovesItsContentAndFolderAndRefusesATakenNameOrAFailedMove() throws Exception {
        String oldFolder = filled("Old").getProjectFolder();
        TestSupport.project("Taken");

        // A taken target name gives -3.
        assertEquals(-3, db.renameProject(TestSupport.load("Old"), "Taken").getResultCode());
        // The folder of "2023/24" would lie in a folder that does not exist, so it cannot be moved
        // there: the project keeps its name and folder.
        assertEquals(-2, db.renameProject(TestSupport.load("Old"), "2023/24").getResultCode());
        // After the failed move, the project still loads under its old name with its old folder.
        assertEquals(oldFolder, TestSupport.load("Old").getProjectFolder());
        // The rename succeeds after both refusals, starting from the unchanged project.
        assertEquals(0, db.renameProject(TestSupport.load("Old"), "New").getResultCode());

        assertNull(TestSupport.load("Old").getName());
        Project renamed = TestSupport.load("New");
        Quotation q = renamed.getPrimDocs().get(0).getQuotations().get(0);
        // The quotation now names the new project and keeps its link to "joy", so the rename
        // rewrote the child rows and did not drop them.
        assertEquals("New", q.getParentProject());
        assertEquals("joy", q.getCodes().get(0).getName());
        assertEquals(1, renamed.getCodes().size());
        assertEquals(1, renamed.getMemos().size());
        // The folder was moved: the old path is gone and the document file is found under the new
        // folder.
        assertFalse(new File(oldFolder).exists());
        assertTrue(new File(renamed.getProjectFolder(), "Notes.txt").exists());
    }

    @Test
    public void renamedProjectDropsTheLinksOfADeletedCode() throws Exception {
        // C2: a later code that takes the deleted code's id must not inherit its links
        int oldId = filled("Old").getCodes().get(0).getId();
        // The rename runs first, so the delete below works on rows the rename has rewritten.
        assertEquals(0, db.renameProject(TestSupport.load("Old"), "New").getResultCode());

        assertEquals(0, db.deleteCode(TestSupport.load("New").getCodes().get(0), "New", app).getResultCode());
        // A new code stored after the delete takes the freed id.
        Code fresh = TestSupport.code(TestSupport.load("New"), "calm");

        // The id must be reused, or the check below could not show that stale links are gone.
        assertEquals(oldId, fresh.getId());
        // The quotation loads with no codes, so no link row is left that matches the reused id.
        assertTrue(TestSupport.load("New").getPrimDocs().get(0).getQuotations().get(0).getCodes().isEmpty());
    }

    @Test
    public void deleteProjectRemovesItsContentAndFolder() throws Exception {
        Project p = filled("Field");
        // A second project with its own document shows that the delete reaches only the deleted
        // project.
        TestSupport.textDoc(TestSupport.project("Other"), "Kept", "x");

        // Deletes the project with all its documents, quotations, codes, links and memos, and
        // removes its folder.
        assertEquals(0, db.deleteProject(p, app).getResultCode());

        assertNull(TestSupport.load("Field").getName());
        assertFalse(new File(p.getProjectFolder()).exists());
        // Only the other project's document is left.
        assertEquals(Arrays.asList(1L, 1L, 0L, 0L, 0L, 0L),
                rows("projects", "atlas_documents", "quotation", "atlas_codes", "atlas_codes_quotation", "atlas_memos"));
        // Deleting the same project again gives -4.
        assertEquals(-4, db.deleteProject(p, app).getResultCode());
    }

    @Test
    public void deleteDocRemovesItsQuotationsLinksAndFile() throws Exception {
        // Kept is added before the reload, so p holds both documents and Notes is the first.
        TestSupport.textDoc(filled("Field"), "Kept", "x");
        Project p = TestSupport.load("Field");
        Doc notes = p.getPrimDocs().get(0);

        assertEquals(0, db.deleteDoc(notes, p, app).getResultCode());

        // The document's file is removed from the project folder.
        assertFalse(new File(p.getProjectFolder(), "Notes.txt").exists());
        Project after = TestSupport.load("Field");
        assertEquals(1, after.getPrimDocs().size());
        assertEquals("Kept", after.getPrimDocs().get(0).getName());
        // Codes belong to the project, so deleting a document keeps them.
        assertEquals(1, after.getCodes().size());
        // The quotation and its link rows are gone with the document.
        assertEquals(Arrays.asList(0L, 0L), rows("quotation", "atlas_codes_quotation"));
        // A second delete of the same document gives -4.
        assertEquals(-4, db.deleteDoc(notes, p, app).getResultCode());
    }

    @Test
    public void deleteCodeRemovesItsLinks() throws Exception {
        Project p = filled("Field");
        Code joy = p.getCodes().get(0);
        Quotation q = p.getPrimDocs().get(0).getQuotations().get(0);
        // A second code, "calm", on the same quotation gives the delete a sibling link that must
        // survive.
        db.addExistingCodeToQuotation(TestSupport.code(p, "calm"), q);

        assertEquals(0, db.deleteCode(joy, "Field", app).getResultCode());

        Project after = TestSupport.load("Field");
        assertEquals(1, after.getCodes().size());
        List<Code> left = after.getPrimDocs().get(0).getQuotations().get(0).getCodes();
        assertEquals(1, left.size());
        assertEquals("calm", left.get(0).getName());
        // Only the link to "calm" is left in the link table.
        assertEquals(Arrays.asList(1L), rows("atlas_codes_quotation"));
        // A second delete of "joy" gives -4.
        assertEquals(-4, db.deleteCode(joy, "Field", app).getResultCode());
    }

    @Test
    public void movedQuotationIsHandedBackAndKeepsItsTextPositionsWhenLoadedThroughItsCode() throws Exception {
        Project p = filled("Field");
        Quotation q = p.getPrimDocs().get(0).getQuotations().get(0);
        // Moves the selection to 6..11 in memory before it is stored.
        q.setAbsoluteTextStartPos(6);
        q.setAbsoluteTextEndPos(11);

        // assertSame: the result is the very object that was passed in, not a newly loaded copy.
        assertSame(q, (Quotation) db.editQuotationPos(q).getResult());

        // Loading through the code's quotations must return the stored name and the new positions.
        Quotation loaded = ((ArrayList<Quotation>) db.getAllQuotationsForCode(p.getCodes().get(0)).getResult()).get(0);
        assertEquals("greeting", loaded.getName());
        assertEquals(6, loaded.getAbsoluteTextStartPos());
        assertEquals(11, loaded.getAbsoluteTextEndPos());
    }

    @Test
    public void dbUtilAddProjectReportsTheProjectWithCopiedCodesOrToastsATakenName() {
        // Stores a template project with one code, "joy", whose codes are copied below.
        Code joy = TestSupport.code(TestSupport.project("Template"), "joy");

        // The template codes are passed along, so the new project gets its own copies.
        DBUtil.addProject(app, listener, new Project("Field", app), TestSupport.load("Template").getCodes(), null);
        // Delivers the posted result to the listener.
        TestSupport.idle();
        assertEquals(Arrays.asList("projectAdded"), calls);
        assertEquals("Field", ((Project) callArgs.get(0)[0]).getName());
        Code copy = TestSupport.load("Field").getCodes().get(0);
        assertEquals("joy", copy.getName());
        // The copy has a new uuid, so it is a separate code and not the template's row.
        assertNotEquals(joy.getUuid(), copy.getUuid());

        // Adding "Field" again brings no callback (the count stays at 1), only a toast with the
        // already-exists message.
        DBUtil.addProject(app, listener, new Project("Field", app), null, null);
        TestSupport.idle();
        assertEquals(1, calls.size());
        assertEquals(app.getString(R.string.project_already_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dbUtilRenameDocMovesItsFileAndQuotationsOrToastsATakenNameAndKeepsAFileThatCannotMove() throws Exception {
        Project p = filled("Field");
        TestSupport.textDoc(p, "Draft", "x");
        // An audio document whose file name, rec01.m4a, differs from its document name, Clip.
        TestSupport.doc(p, "Clip", "rec01.m4a", "audio/mp4", new byte[]{1});
        // The reload gives the three documents in the order they were added: Notes, Draft, Clip.
        p = TestSupport.load("Field");
        String folder = p.getProjectFolder();

        // Renames Notes to Talk, and its file and quotations follow.
        DBUtil.renameDoc(app, listener, p.getPrimDocs().get(0), "Talk", folder, null);
        TestSupport.idle();
        assertEquals(Arrays.asList("documentRenamed"), calls);
        // The second callback argument is the old name.
        assertEquals("Notes", callArgs.get(0)[1]);
        assertTrue(new File(folder, "Talk.txt").exists());
        assertFalse(new File(folder, "Notes.txt").exists());
        Doc talk = TestSupport.load("Field").getPrimDocs().get(0);
        // The file is renamed after the document and keeps its .txt extension.
        assertEquals("Talk.txt", talk.getDataSource().getFileName());
        assertEquals(1, talk.getQuotations().size());

        // A file named after the document meets the other document's file: -3 with its message.
        DBUtil.renameDoc(app, listener, talk, "Draft", folder, null);
        TestSupport.idle();
        // Renaming Talk to Draft would produce Draft.txt, which already exists, so the file-exists
        // toast appears.
        assertEquals(app.getString(R.string.file_already_exists), ShadowToast.getTextOfLatestToast());
        // A file with its own name leaves the check to the unique document name: -2.
        DBUtil.renameDoc(app, listener, p.getPrimDocs().get(2), "Draft", folder, null);
        TestSupport.idle();
        // Clip's file keeps its own name, so only the unique document name refuses "Draft".
        assertEquals(app.getString(R.string.doc_already_exists), ShadowToast.getTextOfLatestToast());
        // Neither refused rename reached the listener; only the first documentRenamed is recorded.
        assertEquals(1, calls.size());
        // A file that cannot be moved (into the missing folder "2023") leaves the document as it was.
        assertEquals(-2, db.renameDoc(TestSupport.load("Field").getPrimDocs().get(0), "2023/24", folder).getResultCode());
        // After the -2, both the file name and the document name are unchanged.
        assertEquals("Talk.txt", TestSupport.load("Field").getPrimDocs().get(0).getDataSource().getFileName());
        assertEquals("Talk", TestSupport.load("Field").getPrimDocs().get(0).getName());
    }

    /** Stores a project with a text document, a quotation coded "joy" and a memo, and loads it. */
    private static Project filled(String name) throws IOException {
        // Each step below writes to the database through TestSupport before the project is
        // reloaded at the end.
        Project p = TestSupport.project(name);
        Doc d = TestSupport.textDoc(p, "Notes", "hello world");
        Quotation q = new Quotation();
        q.setName("greeting");
        q.setAbsoluteTextEndPos(5);
        TestSupport.quotation(d, q);
        // The code is stored as a free code and then linked, so the link does not create a second
        // code.
        TestSupport.db().addExistingCodeToQuotation(TestSupport.code(p, "joy"), q);
        Memo m = new Memo();
        m.setName("idea");
        m.setContent("later");
        TestSupport.db().addMemoToProject(m, p);
        // Returns the project reloaded from the database, with ids and its loaded lists, rather
        // than the object built here.
        return TestSupport.load(name);
    }

    /** Row counts of the given tables. */
    private static List<Long> rows(String... tables) {
        List<Long> counts = new ArrayList<>();
        for (String table : tables) {
            // queryNumEntries gives a long per table, which is why the expected lists use 1L and
            // 0L.
            counts.add(DatabaseUtils.queryNumEntries(TestSupport.db().getReadableDatabase(), table));
        }
        return counts;
    }
}
