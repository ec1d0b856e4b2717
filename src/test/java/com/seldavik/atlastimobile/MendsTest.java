/*
 * Each test follows one user path through the app under Robolectric, with native graphics so
 * Bitmap.compress yields real PNG and JPEG bytes. The paths are: the text viewer passing an image
 * document's quotation on to the image viewer, a new project with a taken name chosen from the
 * add-document dialog, a recording with two live quotations added to a new project, and the sign
 * of EXIF GPS coordinates. Shared helpers start MainActivity, fill in and confirm the add-document
 * dialog, and build quotations and small pictures.
 */
package com.seldavik.atlastimobile;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.seldavik.atlastimobile.db.TestSupport;
import com.seldavik.atlastimobile.fragments.CodeDetailsFragment;
import com.seldavik.atlastimobile.fragments.dialogs.DialogAddDocToProject;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The seams of mends.md: each test fails without its mend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MendsTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    @Test
    public void textViewerOpensAnImageDocInTheImageViewerAndHandsOnItsResult() throws Exception {
        // U2, U4: a code's quotation in an image document, reached from the text viewer
        Project p = TestSupport.project("Field");
        // The text document is added before the image, and the reloaded project's first document
        // is expected to be "Notes", which is what the viewer opens.
        TestSupport.textDoc(p, "Notes", "hello world");
        Doc image = TestSupport.doc(p, "Photo", "photo.png", "image/png", picture(Bitmap.CompressFormat.PNG));
        Quotation q = TestSupport.quotation(image, new Quotation());
        Code c = new Code();
        c.setName("tree");
        // Links the new code to the quotation in the image document, so the code's details list a
        // quotation outside the opened text.
        TestSupport.link(c, q);
        // Reloads so the project carries the stored code and documents; its only code is then at
        // index 0.
        p = TestSupport.load("Field");

        Intent open = new Intent(TestSupport.app(), TextViewerActivity.class)
                .putExtra("atlas_project", p).putExtra("atlas_document", p.getPrimDocs().get(0));
        TextViewerActivity a = Robolectric.buildActivity(TextViewerActivity.class, open).setup().get();
        TestSupport.idle();
        a.onAboutCodeClicked(p.getCodes().get(0));
        TestSupport.idle();
        CodeDetailsFragment details = (CodeDetailsFragment) a.getSupportFragmentManager()
                .findFragmentByTag(CodeDetailsFragment.FRAGMENT_TAG);
        ListView qs = details.getView().findViewById(R.id.quotationsList);
        // The position is offset by the header count because ListView positions include header
        // views, so this clicks the first quotation row.
        qs.performItemClick(null, qs.getHeaderViewsCount(), 0);
        // The quotation click raises a confirmation, and its positive button must be pressed
        // before anything is started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Photo", ((Doc) started.getParcelableExtra("atlas_document")).getName());
        // With FLAG_ACTIVITY_FORWARD_RESULT, the image viewer's result goes to whoever started the
        // text viewer, which itself finishes, as the next assertion checks.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void newProjectWithATakenNameClosesTheAddDocDialogAndItsProgress() throws Exception {
        // U5: D2 from a new text document (M16)
        TestSupport.project("Field");
        MainActivity a = startMain();
        // Choosing create-text is expected to open the add-document dialog that
        // confirmInNewProject fills in.
        shadowOf(a).clickMenuItem(R.id.sub_action_create_text);
        TestSupport.idle();
        confirmInNewProject(a, "Field");

        assertEquals(a.getString(R.string.project_already_exists), ShadowToast.getTextOfLatestToast());
        // After the duplicate-name toast, the dialog fragment must be gone and refreshView must
        // have no action view left.
        assertNull(a.getSupportFragmentManager().findFragmentByTag(DialogAddDocToProject.FRAGMENT_TAG));
        assertNull(a.refreshView.getActionView());
    }

    @Test
    public void liveQuotationsOfARecordingGetTheirOwnIds() throws Exception {
        // C3: AudioRecorderActivity's result with two live quotations, added to a new project (M12, D2)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        MainActivity a = startMain();
        shadowOf(a).clickMenuItem(R.id.sub_action_record_sound);
        Intent recorder = shadowOf(a).getNextStartedActivityForResult().intent;

        // Puts real audio where the recorder's result will point, so the added document has a
        // playable file.
        File rec = new File(Util.getPublicAtlasDocsFolderPath(a), "seldavik_temp.m4a");
        try (InputStream in = getClass().getResourceAsStream("/cheapsound/half_tone.m4a")) {
            Files.copy(in, rec.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Doc d = new Doc(rec.getAbsolutePath(), "audio/mp4");
        // Two quotations with only their times set and no ids, as a recording would return them.
        d.getQuotations().add(live(0, 200));
        d.getQuotations().add(live(300, 500));
        shadowOf(a).receiveResult(recorder, Activity.RESULT_OK, new Intent().putExtra("new_audio_doc", d));
        TestSupport.idle();
        confirmInNewProject(a, "Talk");

        // Takes the project handed to the screen that was started and compares its quotation ids
        // with those read back from storage.
        Project opened = shadowOf(a).getNextStartedActivity().getParcelableExtra("atlas_project");
        ArrayList<Quotation> inMemory = opened.getPrimDocs().get(0).getQuotations();
        ArrayList<Quotation> stored = TestSupport.load("Talk").getPrimDocs().get(0).getQuotations();
        // The two in-memory quotations must have different ids, and each must match its stored
        // counterpart.
        assertNotEquals(inMemory.get(0).getId(), inMemory.get(1).getId());
        assertEquals(stored.get(0).getId(), inMemory.get(0).getId());
        assertEquals(stored.get(1).getId(), inMemory.get(1).getId());
    }

    @Test
    public void photoLocationsSouthOrWestAreNegative() throws Exception {
        // C4
        File jpg = new File(TestSupport.app().getCacheDir(), "place.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            out.write(picture(Bitmap.CompressFormat.JPEG));
        }
        ExifInterface exif = new ExifInterface(jpg.getAbsolutePath());
        // GPS values are rationals in degrees, minutes and seconds: 33/1,51/1,0/1 gives 33 + 51/60
        // = 33.85, and 151/1,12/1,0/1 gives 151 + 12/60 = 151.2.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "33/1,51/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "151/1,12/1,0/1");
        // South makes the latitude negative and East keeps the longitude positive; getLonLat
        // returns longitude at index 0 and latitude at index 1.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        float[] lonLat = Util.getLonLat(new ExifInterface(jpg.getAbsolutePath()));
        assertEquals(151.2f, lonLat[0], 0.001f);
        assertEquals(-33.85f, lonLat[1], 0.001f);

        // The same ExifInterface is reused with only the references flipped, so the signs swap
        // while the magnitudes stay the same.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.saveAttributes();
        lonLat = Util.getLonLat(new ExifInterface(jpg.getAbsolutePath()));
        assertEquals(-151.2f, lonLat[0], 0.001f);
        assertEquals(33.85f, lonLat[1], 0.001f);
    }

    private static MainActivity startMain() {
        // Built without an intent, so the activity starts with Robolectric's default intent.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        return a;
    }

    /** Names a new project in the open add-document dialog and confirms. */
    private static void confirmInNewProject(MainActivity a, String projectName) {
        // Expects the add-document dialog to be open already, opened by the menu item or by the
        // recorder result.
        DialogAddDocToProject dialog = (DialogAddDocToProject) a.getSupportFragmentManager()
                .findFragmentByTag(DialogAddDocToProject.FRAGMENT_TAG);
        View v = dialog.getView();
        ((EditText) v.findViewById(R.id.addDocCreateProjectEditTxt)).setText(projectName);
        v.findViewById(R.id.addDocConfirm).performClick();
        TestSupport.idle();
    }

    private static Quotation live(long start, long end) {
        Quotation q = new Quotation();
        q.setStartTime(start);
        q.setEndTime(end);
        return q;
    }

    /**
     * A 4×4 solid-colour picture encoded in the given format; the quality of 90 only matters for
     * JPEG, since PNG ignores it.
     */
    private static byte[] picture(Bitmap.CompressFormat format) {
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(format, 90, out);
        return out.toByteArray();
    }
}
