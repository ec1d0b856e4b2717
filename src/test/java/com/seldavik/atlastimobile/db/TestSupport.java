package com.seldavik.atlastimobile.db;

import android.content.Context;
import android.os.Looper;

import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test set-up shared by the tests: AsyncTasks run their background work inline (their results
 * still arrive through the main looper), a fresh database for each test, and stored fixtures.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Call from @Before: inline AsyncTasks and a new database helper for this test's app. */
    public static void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DBHelper.instance = null;
    }

    /** Runs what is due on the main looper (AsyncTask results, posted callbacks). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's own database helper. */
    public static DBHelper db() {
        return DBHelper.getInstance(app());
    }

    /** Stores a new project and returns it as the app loads it. */
    public static Project project(String name) {
        DBResult r = db().addProject(new Project(name, app()));
        if (r.getResultCode() != 0) {
            throw new IllegalStateException(r.getMessage());
        }
        return load(name);
    }

    /** Loads a project with its documents, quotations, codes and memos. */
    public static Project load(String name) {
        return (Project) db().getProject(name).getResult();
    }

    /** Writes a document file into the project folder and stores the document. */
    public static Doc doc(Project p, String name, String fileName, String mime, byte[] content)
            throws IOException {
        File f = new File(p.getProjectFolder(), fileName);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        Doc d = new Doc(f.getAbsolutePath(), mime);
        d.setName(name);
        d.setParentProjectName(p.getName());
        DBResult r = db().addDocToProject(d, p);
        if (r.getResultCode() != 0) {
            throw new IllegalStateException(r.getMessage());
        }
        return d;
    }

    /** A text document in the app's own format (UTF-16LE with a byte order mark). */
    public static Doc textDoc(Project p, String name, String text) throws IOException {
        return doc(p, name, name + ".txt", "text/plain",
                ("\uFEFF" + text).getBytes(Charset.forName("UTF-16LE")));
    }

    /** Stores a quotation of a document. */
    public static Quotation quotation(Doc d, Quotation q) {
        db().addQuotationToDoc(q, d);
        return q;
    }

    /** Stores a free code of a project. */
    public static Code code(Project p, String name) {
        Code c = new Code();
        c.setName(name);
        c.setParentProject(p.getName());
        db().addFreeCode(c);
        return c;
    }

    /** Links a code to a stored quotation; a code not stored yet is stored with the link. */
    public static void link(Code c, Quotation q) {
        if (c.getId() > 0) {
            db().addExistingCodeToQuotation(c, q);
        } else {
            db().addCodeToQuotation(c, q);
        }
    }
}
