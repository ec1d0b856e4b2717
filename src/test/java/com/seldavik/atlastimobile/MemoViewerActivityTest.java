/*
 * Drives the memo editor the way the project screen does under Robolectric. Memos are stored
 * through DBUtil, and the project is reloaded from storage and handed to a ProjectActivity. Each
 * memo is opened by asking that screen to start the editor, then building the editor from the
 * intent it started. The test checks four things: an empty or duplicate name shows a toast and
 * keeps the editor open, a valid edit finishes with result code 10001 and the edited memo, that
 * result is stored once it is fed back to the project screen, and leaving without changes answers
 * RESULT_CANCELED.
 */
package com.seldavik.atlastimobile;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.seldavik.atlastimobile.db.DBCallback;
import com.seldavik.atlastimobile.db.DBUtil;
import com.seldavik.atlastimobile.db.TestSupport;
import com.seldavik.atlastimobile.model.Memo;
import com.seldavik.atlastimobile.model.Project;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The memo editor opened from the project screen: its checks, its result and what gets stored. */
@RunWith(RobolectricTestRunner.class)
public class MemoViewerActivityTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    // W1
    @Test
    public void editedMemoIsReturnedWith10001AndStored() {
        Project p = TestSupport.project("Field");
        memo(p, "Idea", "first thought");
        memo(p, "Plan", "later");
        // Reloads the project from storage, so the screen is built with the two memos as they were
        // stored.
        p = TestSupport.load("Field");
        ProjectActivity project = Robolectric.buildActivity(ProjectActivity.class,
                new Intent().putExtra("atlas_project", p)).setup().get();

        MemoViewerActivity viewer = openMemo(project, memoNamed(p, "Idea"));
        EditText name = viewer.findViewById(R.id.editMemoName);
        EditText content = viewer.findViewById(R.id.editMemo);
        assertEquals("first thought", content.getText().toString());

        // With an empty name, back must show the name toast and leave the editor open instead of
        // finishing.
        name.setText("");
        viewer.onBackPressed();
        assertEquals("Please enter a name for this memo", ShadowToast.getTextOfLatestToast());
        assertFalse(viewer.isFinishing());

        // "Plan" already belongs to the other memo, so this hits the duplicate-name check, which
        // also keeps the editor open.
        name.setText("Plan");
        viewer.onBackPressed();
        assertEquals("A Memo with this name already exists", ShadowToast.getTextOfLatestToast());
        assertFalse(viewer.isFinishing());

        name.setText("Insight");
        content.setText("second thought");
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
        ShadowActivity result = shadowOf(viewer);
        assertEquals(10001, result.getResultCode());
        Memo returned = result.getResultIntent().getParcelableExtra("atlas_memo");
        assertEquals("Insight", returned.getName());
        assertEquals("second thought", returned.getContent());

        // Plays Android's part by handing the editor's result back to the project screen; idle
        // then lets the resulting database work finish before the reload.
        shadowOf(project).receiveResult(viewer.getIntent(), result.getResultCode(), result.getResultIntent());
        TestSupport.idle();
        Project stored = TestSupport.load("Field");
        assertEquals("second thought", memoNamed(stored, "Insight").getContent());
        // Still two memos: the edit renamed "Idea" to "Insight" in place rather than adding a
        // third memo.
        assertEquals(2, stored.getMemos().size());

        // Leaving without a change answers nothing.
        MemoViewerActivity unchanged = openMemo(project, memoNamed(stored, "Plan"));
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());
    }

    /** Opens the memo as the project screen's memo list does and returns the started editor. */
    private static MemoViewerActivity openMemo(ProjectActivity project, Memo m) {
        project.onOpenMemoFromMemoList(m);
        // Robolectric's getNextStartedActivityForResult takes the intent off its queue, so each
        // openMemo call gets only the start it just caused.
        Intent started = shadowOf(project).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MemoViewerActivity.class, started).setup().get();
    }

    private static Memo memoNamed(Project p, String name) {
        for (Memo m : p.getMemos()) {
            if (name.equals(m.getName())) {
                return m;
            }
        }
        // Fails loudly here rather than returning null, so a missing memo is reported by name
        // instead of as a later NullPointerException.
        throw new AssertionError("no memo " + name);
    }

    /** Stores a memo through the app's DBUtil; nobody listens to its callback. */
    private static void memo(Project p, String name, String content) {
        Memo m = new Memo();
        m.setName(name);
        m.setContent(content);
        // A dynamic proxy stands in for DBCallback: every method called on it does nothing and
        // returns null.
        DBCallback ignoring = (DBCallback) Proxy.newProxyInstance(DBCallback.class.getClassLoader(),
                new Class<?>[]{DBCallback.class}, (proxy, method, args) -> null);
        DBUtil.addMemoToProject(m, p, TestSupport.app(), ignoring, null);
        // Lets the stored memo's database work finish before the next memo is added or the project
        // is reloaded.
        TestSupport.idle();
    }
}
