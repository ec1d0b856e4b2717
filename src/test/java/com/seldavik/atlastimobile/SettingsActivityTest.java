/*
 * Drives the settings screen through Robolectric and follows each of its preferences into the part
 * of the app it changes. The author name reaches a video recording's document, the location switch
 * makes the projects screen request a permission, and the public copy switch decides where an
 * added document's file ends up. openSettings starts the screen and checks its three rows by
 * title, click taps a row by position, and prefs reads the default shared preferences the
 * preference screen writes. Each test starts from the state TestSupport.setUp prepares.
 */
package com.seldavik.atlastimobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldavik.atlastimobile.db.DBCallback;
import com.seldavik.atlastimobile.db.DBUtil;
import com.seldavik.atlastimobile.db.TestSupport;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen and what each of its three preferences changes in the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    // M19, S-a
    @Test
    public void authorSetInSettingsNamesTheAuthorOfANewRecording() {
        ListView list = openSettings();
        // Row 0 is the author preference, which opens a dialog with an edit text.
        click(list, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("Ana Field");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("Ana Field", prefs().getString(TestSupport.app().getString(R.string.pref_author), null));

        // The recorder is granted camera and audio permission before it is built; two taps on its
        // record button leave a result whose new_video_doc must carry the author.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class).setup().get();
        recorder.findViewById(R.id.videoRecordButton).performClick();
        recorder.findViewById(R.id.videoRecordButton).performClick();
        Doc d = shadowOf(recorder).getResultIntent().getParcelableExtra("new_video_doc");
        assertEquals("Ana Field", d.getAuthor());
    }

    // S-b (drives M18)
    @Test
    public void locationTurnedOnMakesTheProjectsScreenAskForLocation() {
        // Before the switch is turned on, a projects screen asks for no permission.
        MainActivity before = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(before).getLastRequestedPermission());

        // Tapping row 1 turns the location preference on.
        click(openSettings(), 1);
        assertTrue(prefs().getBoolean(TestSupport.app().getString(R.string.pref_location), false));

        MainActivity after = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(after).getLastRequestedPermission();
        // The new projects screen must ask for fine location alone, under request code 2000.
        assertEquals(2000, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
    }

    // S-c
    @Test
    public void keepPublicCopyLeavesANewRecordingAlsoInThePublicFolder() throws Exception {
        click(openSettings(), 2);
        assertTrue(prefs().getBoolean(TestSupport.app().getString(R.string.pref_store_copy_public), false));

        Project p = TestSupport.project("Field");
        String docs = Util.getPublicAtlasDocsFolderPath(TestSupport.app());
        // The recording's file starts as a temporary file in the public documents folder.
        File temp = new File(docs, "seldavik_temp.m4a");
        byte[] sound = {1, 2, 3, 4};
        Files.write(temp.toPath(), sound);
        Doc d = new Doc(temp.getAbsolutePath(), "audio/mp4");
        d.setName("Interview");
        // A proxy that answers every DBCallback method with null, so the database call's results
        // are dropped.
        DBCallback ignoring = (DBCallback) Proxy.newProxyInstance(DBCallback.class.getClassLoader(),
                new Class<?>[]{DBCallback.class}, (proxy, method, args) -> null);
        DBUtil.addDocToProject(d, p, TestSupport.app(), ignoring, null, null);
        TestSupport.idle();

        // The file must end up both in the project folder and in the public folder under the
        // project's name, named after the document plus its extension, and the temporary file must
        // be gone.
        assertEquals("Interview", TestSupport.load("Field").getPrimDocs().get(0).getName());
        assertArrayEquals(sound, Files.readAllBytes(new File(p.getProjectFolder(), "Interview.m4a").toPath()));
        assertArrayEquals(sound, Files.readAllBytes(new File(docs + "Field/Interview.m4a").toPath()));
        assertFalse(temp.exists());
    }

    /** Starts the settings screen and checks it shows the three preferences. */
    private static ListView openSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestSupport.idle();
        ListView list = settings.findViewById(android.R.id.list);
        int[] titles = {R.string.pref_author_title, R.string.pref_location_title, R.string.pref_store_copy_public_title};
        // Exactly three rows, each showing its preference title in this order.
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            // getView with no view to reuse builds a fresh row to read its title from.
            TextView title = list.getAdapter().getView(i, null, list).findViewById(android.R.id.title);
            assertEquals(settings.getString(titles[i]), title.getText().toString());
        }
        return list;
    }

    /** Taps the preference in the given row. */
    private static void click(ListView list, int row) {
        // The row view comes straight from the adapter rather than from a laid-out child, so no
        // measuring or layout is needed first.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        TestSupport.idle();
    }

    private static SharedPreferences prefs() {
        // The default shared preferences, which the preference screen writes to and the rest of
        // the app reads.
        return PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
    }
}
