package com.seldavik.atlastimobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldavik.atlastimobile.db.TestSupport;
import com.seldavik.atlastimobile.fragments.dialogs.DialogAddDocToProject;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the projects grid tests share: MainActivity launched as the launcher does, and the user's
 * touches on its tiles, popups, options menu and dialogs. Holds no tests.
 */
public abstract class MainActivityScreen {

    MainActivity a;

    @Before
    public void setUpDatabase() {
        TestSupport.setUp();
    }

    /** Marks the app as started before, so no welcome page covers the grid. */
    static void startedBefore() {
        TestSupport.app().getSharedPreferences("atlas_shared_prefs", Context.MODE_PRIVATE).edit()
                .putInt("atlas_start_count", 1).commit();
    }

    /** The intent Android's launcher sends. */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(TestSupport.app(), MainActivity.class.getName());
    }

    /** Launches the grid as the launcher does and lets the projects load. */
    MainActivity launch() {
        return launch(launcher());
    }

    /** Launches the grid with the given intent and lets the projects load. */
    MainActivity launch(Intent i) {
        a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        TestSupport.idle();
        return a;
    }

    /** The projects grid, laid out as the user sees it. */
    GridView grid() {
        GridView g = a.findViewById(R.id.mainGridView);
        g.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        g.layout(0, 0, 1080, 4000);
        return g;
    }

    /** The tile of the named project, or null when the grid shows none. */
    View tile(String project) {
        GridView g = grid();
        for (int i = 0; i < g.getChildCount(); i++) {
            View t = g.getChildAt(i);
            if (t.getTag() == null && project.equals(text(t, R.id.name))) {
                return t;
            }
        }
        return null;
    }

    /** The names on the project tiles, in grid order. */
    String tileNames() {
        GridView g = grid();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i).getTag() == null) {
                names.append(names.length() > 0 ? "," : "").append(text(g.getChildAt(i), R.id.name));
            }
        }
        return names.toString();
    }

    /** Taps a tile of the grid. */
    void tapTile(View tile) {
        GridView g = grid();
        int pos = g.getPositionForView(tile);
        g.performItemClick(tile, pos, g.getItemIdAtPosition(pos));
        TestSupport.idle();
    }

    /** Taps the last tile, the one that adds a project. */
    void tapNewProjectTile() {
        GridView g = grid();
        View last = g.getChildAt(g.getChildCount() - 1);
        assertEquals(a.getString(R.string.new_project_tag), last.getTag());
        tapTile(last);
    }

    /** Opens the popup of a project tile and taps one of its items. */
    void tileMenu(String project, int itemId) {
        View t = tile(project);
        assertNotNull("tile " + project, t);
        tap(t.findViewById(R.id.popupButton));
        popupItem(itemId);
    }

    /** Opens the add button's popup and taps one of its items. */
    void addMenu(int itemId) {
        tap(a.findViewById(R.id.addDocument));
        popupItem(itemId);
    }

    /** Taps an item of the options menu. */
    void optionsMenu(int itemId) {
        shadowOf(a).clickMenuItem(itemId);
        TestSupport.idle();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps a view, then lets the app's posted work and database results run. */
    static void tap(View v) {
        v.performClick();
        TestSupport.idle();
    }

    /** Taps the item with the given id in the popup menu that is open. */
    static void popupItem(int id) {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("popup menu", w);
        ListView list = findList(w.getContentView());
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == id) {
                list.performItemClick(null, i, items.getItemId(i));
                TestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + id);
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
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

    /** The confirmation (a plain AlertDialog) that is open. */
    static AlertDialog alert() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("confirmation", d);
        return d;
    }

    /** Answers the open confirmation with the given button. */
    static void answer(int button) {
        alert().getButton(button).performClick();
        TestSupport.idle();
    }

    /** The screen the grid started for a result, checked for its request code. */
    Intent startedForResult(int requestCode) {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("nothing started", r);
        assertEquals(requestCode, r.requestCode);
        return r.intent;
    }

    /** Opens the project's tile and returns what the grid started: the project screen. */
    Intent openProject(String project) {
        tapTile(tile(project));
        Intent i = startedForResult(10000);
        assertEquals(ProjectActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Names the new document in the add-document dialog, picks its project and confirms. */
    void addDocTo(String project, String docName) {
        String tag = DialogAddDocToProject.FRAGMENT_TAG;
        Spinner spinner = inDialog(tag, R.id.projectSpinner);
        for (int i = 1; i < spinner.getAdapter().getCount(); i++) {
            if (project.equals(((Project) spinner.getAdapter().getItem(i)).getName())) {
                spinner.setSelection(i);
            }
        }
        TestSupport.idle();
        if (docName != null) {
            ((EditText) inDialog(tag, R.id.addDocEditTxt)).setText(docName);
        }
        tap(inDialog(tag, R.id.addDocConfirm));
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

    /** A small picture, as a JPEG file's content. */
    static byte[] jpeg() {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Half a second of sound, as an audio file's content. */
    static byte[] tone() throws IOException {
        try (InputStream in = MainActivityScreen.class.getResourceAsStream("/cheapsound/half_tone.m4a")) {
            return in.readAllBytes();
        }
    }
}
