package com.seldavik.atlastimobile;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.seldavik.atlastimobile.db.TestSupport;
import com.seldavik.atlastimobile.fragments.dialogs.DialogAddDocToProject;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * New documents from the projects grid: imports, captures, new texts and shares, each named and
 * placed in a project through the add-document dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDocumentsTest extends MainActivityScreen {

    /**
     * Fragment tag that dialog() and inDialog() look up; a null dialog(ADD_DOC) means the dialog
     * was never shown or has already closed.
     */
    private static final String ADD_DOC = DialogAddDocToProject.FRAGMENT_TAG;

    @Test // M9
    public void importedPictureIsCopiedIntoTheChosenProject() throws Exception {
        TestSupport.project("Field");
        byte[] picture = jpeg();
        File pic = file("meadow.jpg", picture);
        startedBefore();
        // Storage permission is granted before launch, as on every import path in this file.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();

        addMenu(R.id.sub_action_import_pic);
        pick(101, "image/*", Uri.fromFile(pic));
        // The suggested name is the picked file's name without its extension, so meadow.jpg gives
        // meadow.
        assertEquals("meadow", docNameField().getText().toString());
        // Passing null keeps the suggested name, so the stored doc is found as meadow.
        addDocTo("Field", null);

        assertEquals("image/*", storedDoc("Field", "meadow").getDataSource().getMime());
        // The copy keeps the source extension and is byte-for-byte the picked file.
        assertArrayEquals(picture, projectFile("Field", "meadow.jpg"));

        // A picked file that cannot be read is reported.
        addMenu(R.id.sub_action_import_pic);
        // No provider answers this content Uri, so reading fails before any dialog opens.
        pick(101, "image/*", Uri.parse("content://nowhere/missing"));
        assertEquals(a.getString(R.string.unknown_error_message), ShadowToast.getTextOfLatestToast());
        assertNull(dialog(ADD_DOC));
    }

    @Test // M10
    public void photoFromTheCameraAppBecomesAnImageDocument() throws Exception {
        TestSupport.project("Field");
        startedBefore();
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();

        addMenu(R.id.sub_action_take_pic);
        // No activity resolves ACTION_IMAGE_CAPTURE yet, so the grid starts nothing and there is
        // no pending result.
        assertNull("no camera app, nothing starts", shadowOf(a).getNextStartedActivityForResult());

        installCameraApp();
        addMenu(R.id.sub_action_take_pic);
        // The camera intent is started under request code 100.
        Intent camera = startedForResult(100);
        // The grid names the output file in EXTRA_OUTPUT, and the test writes the photo there as a
        // camera app would.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        byte[] picture = jpeg();
        write(photo, picture);
        // The result carries no data; the grid relies on the file it named itself.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        TestSupport.idle();
        // Only the IMG_ prefix is checked because the rest of the suggested name varies.
        assertTrue(docNameField().getText().toString().startsWith("IMG_"));
        addDocTo("Field", "Market");

        // Unlike a picked picture, a capture is stored with the concrete type image/jpeg.
        assertEquals("image/jpeg", storedDoc("Field", "Market").getDataSource().getMime());
        assertArrayEquals(picture, projectFile("Field", "Market.jpg"));
        // The capture is moved into the project rather than copied, so its original path is empty
        // afterwards.
        assertFalse("the capture is moved", photo.exists());

        // The camera app could not reach the camera (250).
        addMenu(R.id.sub_action_take_pic);
        shadowOf(a).receiveResult(startedForResult(100), 250, null);
        TestSupport.idle();
        assertEquals(a.getString(R.string.couldn_t_connect_to_camera), ShadowToast.getTextOfLatestToast());
        assertNull(dialog(ADD_DOC));
    }

    @Test // M11
    public void importedSoundIsCopiedIntoTheChosenProject() throws Exception {
        TestSupport.project("Field");
        File sound = file("birds.m4a", tone());
        startedBefore();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();

        addMenu(R.id.sub_action_import_sound);
        pick(301, "audio/*", Uri.fromFile(sound));
        addDocTo("Field", null);

        assertEquals("audio/*", storedDoc("Field", "birds").getDataSource().getMime());
        // tone() is called a second time and compared by content, so it must return the same bytes
        // on every call.
        assertArrayEquals(tone(), projectFile("Field", "birds.m4a"));
    }

    @Test // M12
    public void recordingWithLiveQuotationsBecomesAnAudioDocument() throws Exception {
        TestSupport.project("Field");
        startedBefore();
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        launch();

        addMenu(R.id.sub_action_record_sound);
        // Request code 302 starts the app's own AudioRecorderActivity, not an outside app.
        Intent recorder = startedForResult(302);
        assertEquals(AudioRecorderActivity.class.getName(), recorder.getComponent().getClassName());
        // The recording's temp file already holds tone() bytes in the public docs folder, as the
        // recorder would leave it.
        Doc recorded = recording("seldavik_temp.m4a", "audio/mp4");
        Quotation live = new Quotation();
        live.setName("LiveQ 1");
        // The live quotation spans 100 to 400; only its name and end time are checked after
        // storing.
        live.setStartTime(100);
        live.setEndTime(400);
        recorded.getQuotations().add(live);
        // The recorder hands its Doc back under new_audio_doc, and quotations attached to it must
        // carry over into the stored document.
        shadowOf(a).receiveResult(recorder, Activity.RESULT_OK, new Intent().putExtra("new_audio_doc", recorded));
        TestSupport.idle();
        addDocTo("Field", "Birdsong");

        Doc stored = storedDoc("Field", "Birdsong");
        assertEquals("LiveQ 1", stored.getQuotations().get(0).getName());
        assertEquals(400, stored.getQuotations().get(0).getEndTime());
        // The typed name replaces seldavik_temp while the .m4a extension is kept, giving
        // Birdsong.m4a.
        assertArrayEquals(tone(), projectFile("Field", "Birdsong.m4a"));

        // A recording cut short (251) says so; cancelling drops the recording.
        addMenu(R.id.sub_action_record_sound);
        recorded = recording("seldavik_temp.m4a", "audio/mp4");
        // Code 251 still opens the dialog, unlike the camera failure code 250.
        shadowOf(a).receiveResult(startedForResult(302), 251, new Intent().putExtra("new_audio_doc", recorded));
        TestSupport.idle();
        // The interruption line is shown in the dialog for a recording that was cut short.
        assertEquals(View.VISIBLE, inDialog(ADD_DOC, R.id.addProjectInterruptionTxt).getVisibility());
        tap(inDialog(ADD_DOC, R.id.addDocCancel));
        assertNull(dialog(ADD_DOC));
        // Cancelling deletes the recorder's temp file at getTempOriginalPath.
        assertFalse(new File(recorded.getDataSource().getTempOriginalPath()).exists());
        // Only the first recording was stored, so the project still has one primary document.
        assertEquals(1, TestSupport.load("Field").getPrimDocs().size());
    }

    @Test // M13
    public void importedVideoIsCopiedIntoTheChosenProject() throws Exception {
        TestSupport.project("Field");
        byte[] clip = "a tiny clip".getBytes(StandardCharsets.US_ASCII);
        File video = file("walk.mp4", clip);
        startedBefore();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();

        optionsMenu(R.id.sub_action_import_video);
        pick(201, "video/*", Uri.fromFile(video));
        addDocTo("Field", null);

        assertEquals("video/*", storedDoc("Field", "walk").getDataSource().getMime());
        assertArrayEquals(clip, projectFile("Field", "walk.mp4"));
    }

    @Test // M14
    public void recordedVideoBecomesAVideoDocument() throws Exception {
        TestSupport.project("Field");
        startedBefore();
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        launch();

        addMenu(R.id.sub_action_record_video);
        // Request code 202 starts the app's own VideoRecorderActivity.
        Intent recorder = startedForResult(202);
        assertEquals(VideoRecorderActivity.class.getName(), recorder.getComponent().getClassName());
        Doc recorded = recording("seldavik_temp.mp4", "video/mp4");
        // The video recorder hands its Doc back under new_video_doc.
        shadowOf(a).receiveResult(recorder, Activity.RESULT_OK, new Intent().putExtra("new_video_doc", recorded));
        TestSupport.idle();
        addDocTo("Field", "Walk");

        assertEquals("video/mp4", storedDoc("Field", "Walk").getDataSource().getMime());
        // The file takes the typed name and the .mp4 extension of the temp recording.
        assertTrue(new File(a.getFilesDir(), "projects/Field/Walk.mp4").isFile());

        // The recorder could not reach the camera (250).
        addMenu(R.id.sub_action_record_video);
        // A failure code with no data intent is enough for the camera message.
        shadowOf(a).receiveResult(startedForResult(202), 250, null);
        TestSupport.idle();
        assertEquals(a.getString(R.string.couldn_t_connect_to_camera), ShadowToast.getTextOfLatestToast());
    }

    @Test // M15
    public void importedTextIsStoredInTheAppsTextFormat() throws Exception {
        TestSupport.project("Field");
        File notes = file("notes.txt", "Interview notes".getBytes(StandardCharsets.UTF_8));
        startedBefore();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();

        optionsMenu(R.id.sub_action_import_text);
        // Texts are picked under request code 401 with type text/plain.
        pick(401, "text/plain", Uri.fromFile(notes));
        addDocTo("Field", null);

        assertEquals("text/plain", storedDoc("Field", "notes").getDataSource().getMime());
        // The stored copy is decoded as UTF-16LE: the import re-encodes the UTF-8 source, so a
        // byte comparison with it would fail.
        String stored = new String(projectFile("Field", "notes.txt"), StandardCharsets.UTF_16LE);
        // contains, not equals, because the stored text begins with a byte order mark ahead of the
        // content.
        assertTrue(stored, stored.contains("Interview notes"));
    }

    @Test // M16
    public void newTextGetsAFileNamedAfterTheDocument() throws Exception {
        // Seeding a doc named My notes makes the name typed below a clash.
        TestSupport.textDoc(TestSupport.project("Field"), "My notes", "first");
        // commit writes the author preference synchronously, so it is in place before launch.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit()
                .putString("pref_author", "Ada").commit();
        startedBefore();
        launch();

        addMenu(R.id.sub_action_create_text);
        // New texts get a TXT_ prefixed suggestion; only the prefix is stable.
        assertTrue(docNameField().getText().toString().startsWith("TXT_"));
        // The name is taken in the project, so the dialog numbers it.
        addDocTo("Field", "My notes");

        // The clash is resolved by appending a counter in parentheses, so My notes becomes My
        // notes(1).
        Doc d = storedDoc("Field", "My notes(1)");
        // The author comes from the pref_author preference set above.
        assertEquals("Ada", d.getAuthor());
        assertEquals("text/plain", d.getDataSource().getMime());
        // On disk the space becomes an underscore, giving My_notes(1).txt, while the doc name
        // keeps its space.
        assertTrue(new File(a.getFilesDir(), "projects/Field/My_notes(1).txt").isFile());
        // The tile count goes from the one seeded doc to two.
        assertEquals("2", text(tile("Field"), R.id.dCount));
    }

    @Test // M17
    public void sharedTextOrPictureIsAddedAsADocument() throws Exception {
        TestSupport.project("Field");
        startedBefore();

        // Launching with ACTION_SEND opens the add-document dialog straight away, with no menu
        // involved.
        launch(share("text/plain").putExtra(Intent.EXTRA_TEXT, "Seen at the market"));
        addDocTo("Field", "Market");
        // Shared text is stored like an imported text, in UTF-16LE.
        String text = new String(projectFile("Field", "Market.txt"), StandardCharsets.UTF_16LE);
        assertTrue(text, text.contains("Seen at the market"));

        File pic = file("meadow.jpg", jpeg());
        // A shared picture arrives as a file Uri in EXTRA_STREAM, and its file name gives the
        // suggested doc name.
        launch(share("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pic)));
        addDocTo("Field", null);
        // The stored type is the share's own type, image/jpeg.
        assertEquals("image/jpeg", storedDoc("Field", "meadow").getDataSource().getMime());

        // A type the app does not hold is read but not offered.
        launch(share("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pic)));
        // The same file shared as application/pdf never reaches the dialog.
        assertNull(dialog(ADD_DOC));

        // A subject without EXTRA_TEXT counts as empty shared content.
        launch(share("text/plain").putExtra(Intent.EXTRA_SUBJECT, "nothing"));
        assertEquals(a.getString(R.string.msg_shared_content_empty), ShadowToast.getTextOfLatestToast());
        assertNull(dialog(ADD_DOC));

        // Cancelling a share returns to the sharing app.
        launch(share("text/plain").putExtra(Intent.EXTRA_TEXT, "never mind"));
        tap(inDialog(ADD_DOC, R.id.addDocCancel));
        // Cancelling a share finishes the grid instead of leaving it open.
        assertTrue(a.isFinishing());
        // Only Market and meadow were stored; the pdf, empty and cancelled shares add nothing.
        assertEquals(2, TestSupport.load("Field").getPrimDocs().size());
    }

    @Test // M18
    public void newDocumentsGetTheDeviceLocationWhenTheSettingIsOn() throws Exception {
        TestSupport.project("Field");
        startedBefore();
        // The location setting is on before the first launch, so launch asks for the permission.
        setLocationPref(true);

        // Refusing the permission turns the setting off and says so.
        launch();
        // The permission request is recorded as a start for result under code 2000.
        startedForResult(2000);
        // The denial is delivered by calling the result callback directly.
        a.onRequestPermissionsResult(2000, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        // The default here is true, so reading false proves the grid wrote the setting off.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("pref_location", true));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // With the permission but location off on the device, the location settings open.
        setLocationPref(true);
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE);
        // With location off on the device, launch opens the location settings under request code
        // 5000.
        shadowOf(lm).setLocationEnabled(false);
        launch();
        // Coming back cancelled while location is still off leads to the Location not available
        // alert.
        shadowOf(a).receiveResult(startedForResult(5000), Activity.RESULT_CANCELED, null);
        TestSupport.idle();
        assertEquals("Location not available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        launch();
        Intent settings = startedForResult(5000);
        shadowOf(lm).setLocationEnabled(true);
        // Both the device switch and the network provider are on before the settings screen
        // returns.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        TestSupport.idle();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.2);
        here.setLongitude(16.37);
        here.setTime(System.currentTimeMillis());
        // Both timestamps are filled in so the simulated fix is complete and current.
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix goes to listeners registered with the location manager, and idle runs their
        // callbacks.
        shadowOf(lm).simulateLocation(here);
        TestSupport.idle();

        addMenu(R.id.sub_action_create_text);
        addDocTo("Field", "Walk notes");

        Doc d = storedDoc("Field", "Walk notes");
        // The new doc's coordinates come from the simulated fix, 48.2 and 16.37, within 1e-6.
        assertEquals(48.2, d.getLat(), 1e-6);
        assertEquals(16.37, d.getLon(), 1e-6);
    }

    @Test // D2
    public void addDocDialogCanPutTheDocumentInANewProject() throws Exception {
        TestSupport.project("Field");
        startedBefore();
        launch();
        addMenu(R.id.sub_action_create_text);
        Spinner projects = inDialog(ADD_DOC, R.id.projectSpinner);
        // The first spinner row, shown by default, is the create-a-new-project choice.
        assertEquals(a.getString(R.string.create_a_new_project_from_add_doc_dialog), selectedRowText(projects));
        // Choosing a project and, within the one-second fade, "create new project" again leaves
        // the project name shown.
        projects.getOnItemSelectedListener().onItemSelected(projects, null, 1, 1);
        projects.getOnItemSelectedListener().onItemSelected(projects, null, 0, 0);
        // Idling two seconds lets the one-second fade run out before visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, newProjectField().getVisibility());

        docNameField().setText("");
        tap(inDialog(ADD_DOC, R.id.addDocConfirm));
        // An empty doc name is refused first and the dialog stays open.
        assertEquals(a.getString(R.string.add_project_enter_doc_name_toast), ShadowToast.getTextOfLatestToast());
        docNameField().setText("Plan");
        tap(inDialog(ADD_DOC, R.id.addDocConfirm));
        // With a doc name but no project name, the project name is asked for next.
        assertEquals(a.getString(R.string.add_project_enter_pro_name_toast), ShadowToast.getTextOfLatestToast());

        // A taken project name is refused and nothing is stored.
        newProjectField().setText("Field");
        tap(inDialog(ADD_DOC, R.id.addDocConfirm));
        assertEquals(a.getString(R.string.project_already_exists), ShadowToast.getTextOfLatestToast());
        // A taken project name closes the dialog, unlike the empty-field checks above, and stores
        // no document.
        assertNull(dialog(ADD_DOC));
        assertEquals(0, TestSupport.load("Field").getPrimDocs().size());

        addMenu(R.id.sub_action_create_text);
        docNameField().setText("Plan");
        newProjectField().setText("Survey");
        tap(inDialog(ADD_DOC, R.id.addDocConfirm));

        assertNull(dialog(ADD_DOC));
        assertTrue(new File(a.getFilesDir(), "projects/Survey/Plan.txt").isFile());
        // The new project shows up as a tile after Field.
        assertEquals("Field,Survey", tileNames());
        // Creating a project this way also opens it on the project screen under request code
        // 10000, holding the new doc.
        Project opened = startedForResult(10000).getParcelableExtra("atlas_project");
        assertEquals("Plan", opened.getPrimDocs().get(0).getName());

        // Two imported files of the same name each keep their own content.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String content : new String[] {"first", "second"}) {
            optionsMenu(R.id.sub_action_import_text);
            // Each round rewrites the same cache file, so both picks share the name notes.txt.
            pick(401, "text/plain", Uri.fromFile(file("notes.txt", content.getBytes(StandardCharsets.UTF_8))));
            addDocTo("Survey", null);
        }
        Project survey = TestSupport.load("Survey");
        // The second import gets the numbered name notes(1), and each file starts with the byte
        // order mark and then its own content.
        for (String[] doc : new String[][] {{"notes", "first"}, {"notes(1)", "second"}}) {
            // getDocPath gives the doc's file path within the project.
            File f = new File(survey.getDocPath(storedDoc("Survey", doc[0])));
            String stored = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_16LE);
            assertTrue(stored, stored.startsWith("\uFEFF" + doc[1]));
        }

        // A name stored meanwhile by another screen is refused and the dialog comes back saying so.
        TestSupport.textDoc(TestSupport.load("Field"), "Draft", "elsewhere");
        addMenu(R.id.sub_action_create_text);
        addDocTo("Field", "Draft");
        // The dialog is shown again with file_already_exists in its interruption line.
        assertEquals(a.getString(R.string.file_already_exists), text(dialog(ADD_DOC).getView(), R.id.addProjectInterruptionTxt));
    }

    private EditText docNameField() {
        return inDialog(ADD_DOC, R.id.addDocEditTxt);
    }

    private EditText newProjectField() {
        return inDialog(ADD_DOC, R.id.addDocCreateProjectEditTxt);
    }

    private static String selectedRowText(Spinner s) {
        // Asks the adapter for a fresh row view at the selected position and reads its spinnerTxt
        // label.
        View row = s.getAdapter().getView(s.getSelectedItemPosition(), null, s);
        return text(row, R.id.spinnerTxt);
    }

    /** Answers the file picker the grid started with the chosen file. */
    private void pick(int requestCode, String mime, Uri chosen) {
        // The grid wraps its GET_CONTENT intent in a chooser; the real request sits in
        // EXTRA_INTENT.
        Intent chooser = startedForResult(requestCode);
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals(mime, get.getType());
        // The answer carries only the chosen Uri as its data.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(chosen));
        TestSupport.idle();
    }

    /** What another app sends with "Share". */
    private static Intent share(String mime) {
        // Naming MainActivity explicitly lets launch start the grid without resolving the share
        // intent.
        return new Intent(Intent.ACTION_SEND).setType(mime)
                .setClassName(TestSupport.app(), MainActivity.class.getName());
    }

    /** The file a recorder leaves behind, as the document it hands back. */
    private Doc recording(String tempName, String mime) throws IOException {
        // The temp file goes in the public docs folder, where the recorder leaves its output.
        File temp = new File(Util.getPublicAtlasDocsFolderPath(TestSupport.app()), tempName);
        write(temp, tone());
        Doc d = new Doc(temp.getAbsolutePath(), mime);
        // A fresh list replaces the Doc's own, so tests can attach live quotations to it.
        d.setQuotations(new ArrayList<Quotation>());
        return d;
    }

    /**
     * Makes a camera app known to the package manager. For an app targeting API 23, Android has
     * the media scanner look at a camera's file:// output before the camera starts, so the
     * scanner's provider is there too.
     */
    private void installCameraApp() {
        // Registers the scanner stub under MediaStore.AUTHORITY so calls to that authority reach
        // it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // With this entry ACTION_IMAGE_CAPTURE resolves, so the grid finds a camera app and starts
        // it.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Android's media scanner, kept short: the scanned file's Uri is the file itself. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // This and the remaining operations return null or zero and store nothing.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void grant(String... permissions) {
        // Grants at application level, which the activity's permission checks see.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static void setLocationPref(boolean on) {
        // commit writes synchronously, so the setting holds before the next launch reads it.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit()
                .putBoolean("pref_location", on).commit();
    }

    /** A file another app offers, written to the cache. */
    private static File file(String name, byte[] content) throws IOException {
        // Files go in the cache dir, and a second call with the same name overwrites the first
        // file.
        File f = new File(TestSupport.app().getCacheDir(), name);
        write(f, content);
        return f;
    }

    private static void write(File f, byte[] content) throws IOException {
        // try-with-resources closes the stream even if the write fails.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
    }

    private byte[] projectFile(String project, String fileName) throws IOException {
        // Reads the file a document was stored under in the project's folder.
        return Files.readAllBytes(new File(a.getFilesDir(), "projects/" + project + "/" + fileName).toPath());
    }
}
