package com.seldavik.atlastimobile;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.seldavik.atlastimobile.db.DBUtil;
import com.seldavik.atlastimobile.db.TestSupport;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Memo;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the project screen tests share: the screen started as MainActivity starts it, and the
 * user's touches on its pages, rows, popups and dialogs. Holds no tests.
 */
public abstract class ProjectActivityScreen {

    ProjectActivity a;

    @Before
    public void setUpDatabase() {
        TestSupport.setUp();
    }

    /** Starts the project screen as MainActivity does: the loaded project in "atlas_project". */
    ProjectActivity open(String projectName) {
        Intent i = new Intent(TestSupport.app(), ProjectActivity.class)
                .putExtra("atlas_project", TestSupport.load(projectName));
        a = Robolectric.buildActivity(ProjectActivity.class, i).setup().get();
        TestSupport.idle();
        return a;
    }

    /** The fragment of the given class the screen shows (a page or a dialog). */
    <T extends Fragment> T shown(Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The dialog fragment shown under the tag, or null when none is open. */
    DialogFragment dialog(String tag) {
        FragmentManager fm = a.getSupportFragmentManager();
        fm.executePendingTransactions();
        DialogFragment f = (DialogFragment) fm.findFragmentByTag(tag);
        return f != null && f.getDialog() != null && f.getDialog().isShowing() ? f : null;
    }

    /** A view inside the dialog shown under the tag. */
    <T extends View> T inDialog(String tag, int id) {
        DialogFragment f = dialog(tag);
        assertNotNull("dialog " + tag, f);
        return f.getDialog().findViewById(id);
    }

    /** Shows the page at pos, as a swipe or a tab tap would. */
    void page(int pos) {
        a.pager.setCurrentItem(pos, false);
        TestSupport.idle();
    }

    /** The row view at pos of a list, laid out as the user sees it. */
    static View row(ListView list, int pos) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /** Taps the row at pos of a list. */
    static void tapRow(ListView list, int pos) {
        list.performItemClick(row(list, pos), pos, list.getItemIdAtPosition(pos));
        TestSupport.idle();
    }

    /** Taps a view, then lets the app's posted work and database results run. */
    static void tap(View v) {
        v.performClick();
        TestSupport.idle();
    }

    /** Taps the item with the given id in the popup menu that is open, as on the projects grid. */
    static void popupItem(int id) {
        MainActivityScreen.popupItem(id);
    }

    /** Answers the confirmation that is open with its positive button. */
    static void confirm() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("confirmation", d);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** The viewer or memo screen the project screen started, checked for its request code. */
    Intent started(Class<?> target, int requestCode) {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("nothing started", r);
        assertEquals(target.getName(), r.intent.getComponent().getClassName());
        assertEquals(requestCode, r.requestCode);
        return r.intent;
    }

    /** The project the screen hands back to MainActivity with the given result code. */
    Project result(int resultCode) {
        assertEquals(resultCode, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getParcelableExtra("atlas_project");
    }

    /** The stored document of the project with the given name. */
    static Doc storedDoc(String project, String name) {
        for (Doc d : TestSupport.load(project).getPrimDocs()) {
            if (d.getName().equals(name)) {
                return d;
            }
        }
        return null;
    }

    /** Stores a document's place, as the viewers' map does. */
    static void locate(Doc d, double lat, double lon) {
        ContentValues cv = new ContentValues();
        cv.put("doc_latitude", lat);
        cv.put("doc_longitude", lon);
        TestSupport.db().getWritableDatabase().update("atlas_documents", cv, "doc_uuid = ?", new String[] {d.getUUID()});
    }

    /** A small picture, as an image document's file. */
    static byte[] png() {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Half a second of sound, as an audio document's file. */
    static byte[] tone() throws IOException {
        return MainActivityScreen.tone();
    }

    /** Stores a memo of the project through the app's own database call. */
    static void memo(String project, String name, String content) {
        Memo m = new Memo();
        m.setName(name);
        m.setContent(content);
        DBUtil.addMemoToProject(m, TestSupport.load(project), TestSupport.app(), DocViewerScreen.ignored(), null);
        TestSupport.idle();
    }

    /**
     * Links stored codes to a stored quotation through the app's own database call (the one the
     * coding dialog uses; TestSupport.link refuses codes that are already stored).
     */
    static void link(Quotation q, Code... codes) {
        DocViewerScreen.link(q, codes);
    }
}
