/*
 * Drives MainActivity's projects grid under Robolectric and checks the stored projects, project
 * folders and tile texts after each action. Tests seed projects through TestSupport, launch the
 * grid, then act through the new-project tile, the tile popups, the options menu or results coming
 * back from the project screen. Confirmation dialogs are answered with a button, and started
 * activities and services are read off the activity shadow. Exports run the ExportService
 * in-process with Robolectric.buildIntentService, and its notifications are replayed into the grid
 * as launch intents.
 */
package com.seldavik.atlastimobile;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.seldavik.atlastimobile.db.TestSupport;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditText;
import com.seldavik.atlastimobile.fragments.dialogs.DialogInfo;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.services.ExportService;
import com.seldavik.atlastimobile.services.ExportServiceTest;
import com.seldavik.atlastimobile.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The projects grid: listing, creating, opening, renaming, commenting, deleting, exporting. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityProjectsTest extends MainActivityScreen {

    /**
     * Fragment tag of the add-project dialog, given as a string literal.
     */
    private static final String ADD_PROJECT = "add_project_dialog";

    @Test // M1
    public void launchShowsEveryProjectAsATileWithItsCounts() throws Exception {
        // Alpha gets one doc with one quotation and one code; Beta stays empty.
        Project p = TestSupport.project("Alpha");
        Doc d = TestSupport.textDoc(p, "Notes", "hello field");
        Quotation q = new Quotation();
        q.setName("greeting");
        TestSupport.quotation(d, q);
        TestSupport.code(p, "joy");
        TestSupport.project("Beta");
        startedBefore();

        launch();

        // Tiles follow the order the projects were created in.
        assertEquals("Alpha,Beta", tileNames());
        View alpha = tile("Alpha");
        assertEquals("1", text(alpha, R.id.dCount));
        assertEquals("1", text(alpha, R.id.qCount));
        assertEquals("1", text(alpha, R.id.cCount));
        // mCount stays at zero because nothing seeded adds to it.
        assertEquals("0", text(alpha, R.id.mCount));
        assertEquals("0", text(tile("Beta"), R.id.dCount));
    }

    @Test // M2
    public void newProjectTileStoresTheNamedProjectAndOpensIt() {
        TestSupport.project("Field");
        startedBefore();
        launch();

        tapNewProjectTile();
        // Confirming with an empty name shows a toast and keeps the dialog open.
        tap(inDialog(ADD_PROJECT, R.id.addProjectConfirm));
        assertEquals(a.getString(R.string.add_project_enter_pro_name_toast), ShadowToast.getTextOfLatestToast());
        assertNotNull("dialog stays open", dialog(ADD_PROJECT));

        ((EditText) inDialog(ADD_PROJECT, R.id.addProjectEditTxt)).setText("Interviews");
        tap(inDialog(ADD_PROJECT, R.id.addProjectConfirm));

        assertNull(dialog(ADD_PROJECT));
        // The name now loads from storage, and a project folder of the same name exists.
        assertTrue(stored("Interviews"));
        assertTrue(new File(a.getFilesDir(), "projects/Interviews").isDirectory());
        assertEquals("Field,Interviews", tileNames());
        // A new project is opened on the project screen straight after it is stored.
        assertEquals("Interviews", openedProject().getName());

        // The add button's popup offers the same dialog; a taken name is refused.
        addMenu(R.id.action_add_project);
        ((EditText) inDialog(ADD_PROJECT, R.id.addProjectEditTxt)).setText("Field");
        tap(inDialog(ADD_PROJECT, R.id.addProjectConfirm));
        // A taken name is refused, and the tiles stay as they were.
        assertEquals(a.getString(R.string.project_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals("Field,Interviews", tileNames());
    }

    @Test // M2 (the dialog open while the screen rotates)
    public void newProjectDialogOpenWhileTheScreenRotatesStillStoresTheProject() {
        startedBefore();
        // The controller is kept, unlike in launch(), because recreate needs it.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        a = screen.get();
        TestSupport.idle();
        tapNewProjectTile();

        // recreate builds a new activity instance, so a is refreshed and idle lets the restored
        // dialog attach.
        screen.recreate();
        a = screen.get();
        TestSupport.idle();
        ((EditText) inDialog(ADD_PROJECT, R.id.addProjectEditTxt)).setText("Interviews");
        tap(inDialog(ADD_PROJECT, R.id.addProjectConfirm));

        assertNull(dialog(ADD_PROJECT));
        assertTrue(stored("Interviews"));
    }

    @Test // D1
    public void addProjectDialogCopiesTheTemplateCodesOrCancels() {
        Project template = TestSupport.project("Template");
        TestSupport.code(template, "joy");
        TestSupport.code(template, "doubt");
        startedBefore();
        launch();

        addMenu(R.id.action_add_project);
        ((EditText) inDialog(ADD_PROJECT, R.id.addProjectEditTxt)).setText("Draft");
        // Cancel closes the dialog without storing the typed name.
        tap(inDialog(ADD_PROJECT, R.id.addProjectCancel));
        assertNull(dialog(ADD_PROJECT));
        assertFalse(stored("Draft"));

        addMenu(R.id.action_add_project);
        Spinner templates = inDialog(ADD_PROJECT, R.id.projectSpinner);
        assertEquals(View.VISIBLE, templates.getVisibility());
        // Row 1 is chosen; with Template the only project, the codes copied below show it is the
        // template.
        templates.setSelection(1);
        EditText name = inDialog(ADD_PROJECT, R.id.addProjectEditTxt);
        name.setText("Followup");
        // The keyboard's done action confirms the dialog just as the button does.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idle();

        ArrayList<String> codes = new ArrayList<>();
        for (Code c : TestSupport.load("Followup").getCodes()) {
            codes.add(c.getName());
        }
        // Sorting makes the check independent of the order the codes are stored in.
        Collections.sort(codes);
        assertEquals("[doubt, joy]", codes.toString());
        // Copying leaves the template's own two codes in place.
        assertEquals(2, TestSupport.load("Template").getCodes().size());
    }

    @Test // M3
    public void tappingATileOpensTheProjectUnlessItIsBeingExported() {
        Project p = TestSupport.project("Alpha");
        startedBefore();
        launch();

        // The static field is cleared in finally so later tests do not see a project being
        // exported.
        ExportService.exportingProject = p;
        try {
            tapTile(tile("Alpha"));
        } finally {
            ExportService.exportingProject = null;
        }
        assertEquals(a.getString(R.string.wait_while_exporting_project), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // While a picked file is still being read, the grid waits.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addMenu(R.id.sub_action_import_text);
        Intent picker = startedForResult(401);
        ArrayList<Runnable> reading = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the file read stays pending while the
        // tile is tapped.
        ShadowPausedAsyncTask.overrideExecutor(reading::add);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/notes.txt")));
        tapTile(tile("Alpha"));
        assertEquals(a.getString(R.string.wait_while_doc_is_importing), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // The normal executor is restored before the held work runs, so anything it schedules runs
        // at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        reading.forEach(Runnable::run);
        TestSupport.idle();

        // Once the read is done, the tap opens Alpha, the same project by UUID.
        Project opened = openProject("Alpha").getParcelableExtra("atlas_project");
        assertEquals(p.getUuid(), opened.getUuid());
    }

    @Test // M4
    public void renameFromTheTilePopupRenamesTheProject() {
        TestSupport.project("Alpha");
        TestSupport.project("Beta");
        startedBefore();
        launch();

        renameTile("Alpha", "Beta");
        // Renaming onto a taken name is refused with a toast.
        assertEquals(a.getString(R.string.project_already_exists), ShadowToast.getTextOfLatestToast());
        renameTile("Alpha", "");
        // An empty new name closes the dialog and renames nothing.
        assertNull(dialog(DialogEditText.FRAGMENT_TAG));
        assertEquals("Alpha,Beta", tileNames());

        renameTile("Alpha", "Gamma");

        assertFalse(stored("Alpha"));
        assertTrue(stored("Gamma"));
        assertTrue(new File(a.getFilesDir(), "projects/Gamma").isDirectory());
        // Gamma keeps Alpha's place in the grid.
        assertEquals("Gamma,Beta", tileNames());
    }

    @Test // M5
    public void commentFromTheTilePopupIsStored() {
        TestSupport.project("Alpha");
        startedBefore();
        launch();

        tileMenu("Alpha", R.id.action_comment);
        ((EditText) inDialog(DialogEditText.FRAGMENT_TAG, R.id.editTxt)).setText("Interviews in May");
        // The comment dialog's save button has the id saveComment.
        tap(inDialog(DialogEditText.FRAGMENT_TAG, R.id.saveComment));

        assertNull(dialog(DialogEditText.FRAGMENT_TAG));
        assertEquals("Interviews in May", TestSupport.load("Alpha").getComment());
    }

    @Test // M6
    public void deleteAsksFirstThenRemovesTheProjectFromTileOrProjectScreen() throws Exception {
        TestSupport.textDoc(TestSupport.project("Alpha"), "Notes", "hello");
        TestSupport.project("Beta");
        startedBefore();
        launch();

        tileMenu("Alpha", R.id.action_delete);
        // The negative button keeps the project.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(stored("Alpha"));

        tileMenu("Alpha", R.id.action_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(stored("Alpha"));
        // Deleting removes the project's folder as well as its stored record.
        assertFalse(new File(a.getFilesDir(), "projects/Alpha").exists());
        assertEquals("Beta", tileNames());

        // The project screen hands its project back for deletion (10003).
        Intent screen = openProject("Beta");
        // The project screen's result code 10003 carries the project to delete, and the same
        // confirmation follows.
        shadowOf(a).receiveResult(screen, 10003, new Intent().putExtra("atlas_project", TestSupport.load("Beta")));
        TestSupport.idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(stored("Beta"));
        // With no tiles left, tileNames gives the empty string.
        assertEquals("", tileNames());
    }

    @Test // M7
    public void exportAsksFirstThenTheServiceWritesTheBundle() throws Exception {
        TestSupport.textDoc(TestSupport.project("Alpha"), "Notes", "hello");
        startedBefore();
        launch();

        tileMenu("Alpha", R.id.action_export);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Declining starts no service.
        assertNull(shadowOf(a).getNextStartedService());

        tileMenu("Alpha", R.id.action_export);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent service = shadowOf(a).getNextStartedService();
        assertEquals(ExportService.class.getName(), service.getComponent().getClassName());
        // The started intent is run in-process, and the bundle lands as Alpha.hprm in the
        // project's export folder.
        Robolectric.buildIntentService(ExportService.class, service).create().handleIntent();
        assertTrue(new File(Util.getExportProjectFolderPath(a, "Alpha"), "Alpha.hprm").isFile());

        // The project screen asks for the export (10006).
        Intent screen = openProject("Alpha");
        // Result code 10006 leads to the same confirmation, and the started service gets the
        // project from the intent.
        shadowOf(a).receiveResult(screen, 10006, new Intent().putExtra("atlas_project", TestSupport.load("Alpha")));
        TestSupport.idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        Project exported = shadowOf(a).getNextStartedService().getParcelableExtra("atlas_project");
        assertEquals("Alpha", exported.getName());
    }

    @Test // M8
    @Config(shadows = ExportServiceTest.TappingNotificationManager.class)
    public void exportNotificationsOfferSharingOrCancelTheExport() throws Exception {
        TestSupport.textDoc(TestSupport.project("Alpha"), "Notes", "hello");
        startedBefore();
        // The export runs before the grid exists, so only its notification leads back to it.
        export("Alpha");
        NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(nm).getNotification(ExportService.EXPORT_DONE_NOTIFICATION_ID);
        String folder = Util.getExportProjectFolderPath(TestSupport.app(), "Alpha");

        // Launching with the done notification's saved intent shows an alert naming the export
        // folder.
        launch(shadowOf(done.contentIntent).getSavedIntent());
        assertTrue(shadowOf(alert()).getMessage().toString().contains(folder));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The positive answer starts a chooser whose wrapped ACTION_SEND streams the bundle file.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(new File(folder, "Alpha.hprm")), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Without the project and file, a toast tells where the exports are.
        launch(new Intent(TestSupport.app(), MainActivity.class).setType("atlas_export").putExtra("export_msg_done", true));
        // With only the done flag, the toast names the export folder.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Util.getExportFolderPath(a)));

        // The progress notification's Cancel closes the grid and stops the export it shows.
        launch(new Intent(TestSupport.app(), MainActivity.class).setType("atlas_export").putExtra("export_msg", "cancel"));
        assertTrue(a.isFinishing());
        // With tap set to Cancel, this export is cancelled through its progress notification.
        ExportServiceTest.TappingNotificationManager.tap = "Cancel";
        export("Alpha");
        // Afterwards no Alpha.hprm remains at the path the first export wrote.
        assertFalse(new File(folder, "Alpha.hprm").exists());
    }

    @Test // M19
    public void settingsItemOpensTheSettingsScreen() {
        startedBefore();
        launch();

        optionsMenu(R.id.action_settings);

        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test // M20, D7
    public void helpItemShowsTheGridHelpPage() throws Exception {
        startedBefore();
        launch();

        optionsMenu(R.id.action_help);

        assertEquals("file:///android_asset/help_main_activity.html", shownPage());
    }

    @Test // M21, D7
    public void aboutItemShowsTheLicensesPage() throws Exception {
        startedBefore();
        launch();

        optionsMenu(R.id.action_about);

        assertEquals("file:///android_asset/licenses.html", shownPage());
    }

    @Test // M22, D7
    public void firstLaunchWelcomesWithTheWelcomePageOnlyOnce() throws Exception {
        // This test skips startedBefore, and the first launch shows the welcome page.
        launch();

        assertEquals("file:///android_asset/welcome.html", shownPage());

        launch();
        // A second launch shows no info dialog.
        assertNull(dialog(DialogInfo.FRAGMENT_TAG));
    }

    @Test // M23
    public void projectScreenChangesShowOnTheTile() throws Exception {
        Project p = TestSupport.project("Alpha");
        startedBefore();
        launch();
        Intent screen = openProject("Alpha");

        // The project screen gained a document and hands back the changed project.
        TestSupport.textDoc(p, "Notes", "hello");
        Project changed = TestSupport.load("Alpha");
        // requestThumbUpdate is set on the project handed back with result code 10001.
        changed.requestThumbUpdate = true;
        shadowOf(a).receiveResult(screen, 10001, new Intent().putExtra("atlas_project", changed));
        TestSupport.idle();
        assertEquals("1", text(tile("Alpha"), R.id.dCount));

        // Without data the grid reloads every project.
        TestSupport.textDoc(p, "More", "again");
        screen = openProject("Alpha");
        // A result with null data reloads the projects from storage, which picks up the second
        // doc.
        shadowOf(a).receiveResult(screen, 10001, null);
        TestSupport.idle();
        assertEquals("2", text(tile("Alpha"), R.id.dCount));
    }

    private void renameTile(String project, String newName) {
        tileMenu(project, R.id.action_rename);
        ((EditText) inDialog(DialogEditText.FRAGMENT_TAG, R.id.editTxt)).setText(newName);
        // The rename dialog saves with the same saveComment button as the comment dialog.
        tap(inDialog(DialogEditText.FRAGMENT_TAG, R.id.saveComment));
    }

    /** Runs the export service for the project, as Android runs a started service. */
    private static void export(String project) {
        Intent i = new Intent(TestSupport.app(), ExportService.class).putExtra("atlas_project", TestSupport.load(project));
        // The service handles the intent synchronously on the test thread.
        Robolectric.buildIntentService(ExportService.class, i).create().handleIntent();
    }

    private static boolean stored(String project) {
        // Compares the name of the project loaded under the given name with that name.
        return project.equals(TestSupport.load(project).getName());
    }

    /** The project the grid handed to the project screen it started. */
    private Project openedProject() {
        // Request code 10000 starts the project screen with the project under atlas_project.
        return startedForResult(10000).getParcelableExtra("atlas_project");
    }

    /** The page the info dialog loads, after checking the app ships it. */
    private String shownPage() throws Exception {
        // The WebView id is spelled wlecomeWebView in the layout.
        android.webkit.WebView wv = inDialog(DialogInfo.FRAGMENT_TAG, R.id.wlecomeWebView);
        String url = shadowOf(wv).getLastLoadedUrl();
        // Opening the asset throws if the app does not ship the page, which fails the test.
        a.getAssets().open(url.substring("file:///android_asset/".length())).close();
        return url;
    }
}
