/*
 * Runs ExportService under Robolectric by building it and calling onHandleIntent directly, so the
 * whole export runs on the test thread. Fixtures are stored through TestSupport and DBUtil and
 * reloaded before each export. Results are checked three ways: by unzipping the bundle, by reading
 * project.hprx (UTF-16LE with a byte order mark) through XPath, and by the notifications recorded
 * by the shadow NotificationManager. The cancel test swaps in TappingNotificationManager. It taps
 * a named action the first time a notification offers it, and runs MainActivity with the tap's
 * intent while the export is still going.
 */
package com.seldavik.atlastimobile.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.seldavik.atlastimobile.MainActivity;
import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.db.DBCallback;
import com.seldavik.atlastimobile.db.DBUtil;
import com.seldavik.atlastimobile.db.TestSupport;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Memo;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The export of a project as a .hprm bundle, its cancellation and the share of the result. */
@RunWith(RobolectricTestRunner.class)
public class ExportServiceTest {

    @Before
    public void setUp() {
        // Inline AsyncTasks are needed here because fieldProject stores its coding and memo
        // through DBUtil.
        TestSupport.setUp();
    }

    // E1
    @Test
    public void exportWritesABundleWithTheProjectXmlAndTheDocuments() throws Exception {
        Project p = fieldProject();
        Doc d = p.getPrimDocs().get(0);
        Quotation q = d.getQuotations().get(0);
        Memo m = p.getMemos().get(0);

        export(p);

        // The export folder is named after the project.
        File folder = new File(Util.getExportFolderPath(TestSupport.app()), "Field");
        // After zipping, only the bundle is left in the export folder.
        assertArrayEquals(new String[]{"Field.hprm"}, folder.list());
        Map<String, byte[]> zip = unzip(new File(folder, "Field.hprm"));
        // Entries are named "Documents/DS_" plus the upper-cased uuid. Locale.US keeps the case
        // mapping the same under any default locale. The memo gets its own entry, so there are
        // three in all.
        String docEntry = "Documents/DS_" + d.getUUID().toUpperCase(Locale.US);
        assertEquals(new HashSet<>(Arrays.asList("project.hprx", docEntry,
                "Documents/DS_" + m.getUuid().toUpperCase(Locale.US))), zip.keySet());
        // The document's entry holds exactly the bytes of its stored file.
        assertArrayEquals(Files.readAllBytes(new File(p.getDocPath(d)).toPath()), zip.get(docEntry));

        byte[] hprx = zip.get("project.hprx");
        // The bundle's project file must start with the UTF-16LE byte order mark FF FE.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE}, Arrays.copyOf(hprx, 2));
        // substring(1) drops the decoded byte order mark so the XML parser sees the declaration
        // first.
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
                new StringReader(new String(hprx, StandardCharsets.UTF_16LE).substring(1))));
        XPath x = XPathFactory.newInstance().newXPath();
        assertEquals("Field", x.evaluate("/storedHU/hermUnit/@name", xml));
        // Two data sources: the text document and the memo.
        assertEquals("2", x.evaluate("/storedHU/dataSources/@size", xml));
        assertEquals("Notes", x.evaluate("/storedHU/primDocs/primDoc/@name", xml));
        assertEquals("greeting", x.evaluate("/storedHU/primDocs/primDoc/quotations/q/@name", xml));
        // The truncated text is "hello", taken from positions 1..6 set in fieldProject.
        assertEquals("hello", x.evaluate("/storedHU/primDocs/primDoc/quotations/q/@truncatedTextContent", xml));
        assertEquals("joy", x.evaluate("/storedHU/codes/code/@name", xml));
        // One quotation is coded "joy".
        assertEquals("1", x.evaluate("/storedHU/codes/code/@qCount", xml));
        assertEquals("Idea", x.evaluate("/storedHU/memos/memo/@name", xml));
        // The coding link refers to the quotation by its uuid.
        assertEquals(q.getUuid(), x.evaluate("/storedHU/links/objectSegmentLinks/codings/iLink/@qRef", xml));

        // The done notification shows the exported-to title.
        Notification done = notifications().getNotification(ExportService.EXPORT_DONE_NOTIFICATION_ID);
        assertEquals(TestSupport.app().getString(R.string.project_exported_to),
                done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    // E2 (through M8)
    @Test
    @Config(shadows = TappingNotificationManager.class)
    public void cancelInTheProgressNotificationStopsTheExportAndRemovesItsFolder() throws Exception {
        Project p = fieldProject();
        // Set before the export, so the first notification offering "Cancel" (the progress
        // notification) is tapped while the export runs.
        TappingNotificationManager.tap = "Cancel";

        export(p);

        // tap is null again only if the tap happened.
        assertNull(TappingNotificationManager.tap);
        // Cancelling removes the project's export folder.
        assertFalse(new File(Util.getExportFolderPath(TestSupport.app()), "Field").exists());
        // Neither the done nor the cancelling notification is left; only the cancelled one
        // remains.
        assertNull(notifications().getNotification(ExportService.EXPORT_DONE_NOTIFICATION_ID));
        assertNull(notifications().getNotification(ExportService.EXPORT_CANCELLING_NOTIFICATION_ID));
        Notification cancelled = notifications().getNotification(ExportService.EXPORT_CANCELLED_NOTIFICATION_ID);
        assertEquals("Cancelled", cancelled.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    // E3
    @Test
    public void shareInTheDoneNotificationSendsTheBundle() throws Exception {
        // A project with one document and no quotations is enough to produce a bundle to share.
        Project p = TestSupport.project("Field");
        TestSupport.textDoc(p, "Notes", "hello world");

        export(TestSupport.load("Field"));

        Notification done = notifications().getNotification(ExportService.EXPORT_DONE_NOTIFICATION_ID);
        // Share is the done notification's first action.
        Notification.Action share = done.actions[0];
        assertEquals("Share", share.title.toString());
        // Sending the PendingIntent starts an activity, which Robolectric records for
        // getNextStartedActivity.
        share.actionIntent.send();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("application/octet-stream", sent.getType());
        File hprm = new File(Util.getExportFolderPath(TestSupport.app()), "Field/Field.hprm");
        // The stream extra is the file URI of the bundle in the project's export folder.
        assertEquals(Uri.fromFile(hprm), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // Sharing leaves the bundle in place.
        assertTrue(hprm.isFile());
    }

    // E1, without zipping
    @Test
    public void exportWithoutZipKeepsTheFolderAndSaysItIsDone() throws Exception {
        Project p = fieldProject();

        // zipit false keeps the exported files as a plain folder.
        export(new Intent(TestSupport.app(), ExportService.class).putExtra("atlas_project", p).putExtra("zipit", false));

        File folder = new File(Util.getExportFolderPath(TestSupport.app()), "Field");
        assertTrue(new File(folder, "project.hprx").isFile());
        // Documents holds two files: the document and the memo.
        assertEquals(2, new File(folder, "Documents").list().length);
        Notification done = notifications().getNotification(ExportService.EXPORT_DONE_NOTIFICATION_ID);
        assertEquals(TestSupport.app().getString(R.string.project_exported_to),
                done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The static exportingProject is cleared when the export finishes.
        assertNull(ExportService.exportingProject);
    }

    // E1, when the project file cannot be written
    @Test
    public void exportThatCannotWriteTheProjectFileSaysSo() throws Exception {
        // The export folder of a name with a slash lies in a folder that does not exist.
        Project p = TestSupport.project("Spring/Summer");
        // The project can still be stored and given a document; only the export's own folder
        // fails.
        TestSupport.textDoc(p, "Notes", "hello world");

        export(TestSupport.load("Spring/Summer"));

        // The failure is posted under the progress notification's id with an error title, and no
        // done notification is posted.
        Notification error = notifications().getNotification(ExportService.EXPORT_NOTIFICATION_ID);
        assertEquals("Error exporting", error.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(notifications().getNotification(ExportService.EXPORT_DONE_NOTIFICATION_ID));
        // exportingProject is cleared after a failed export too.
        assertNull(ExportService.exportingProject);
    }

    /**
     * The notification shade with a user in front of it: the first time a posted notification
     * offers the action named in tap, the user taps it and Android starts what it names.
     */
    @Implements(NotificationManager.class)
    public static class TappingNotificationManager extends ShadowNotificationManager {
        /**
         * Static so the test can set it before the service creates its notification manager; it is
         * cleared once consumed.
         */
        public static String tap;

        @Override
        @Implementation
        protected void notify(String tag, int id, Notification n) {
            // Records the notification first, so it is in the shadow before the tap acts on it.
            super.notify(tag, id, n);
            // The tap != null guard ends the loop after the first tap; contentEquals compares the
            // action title as a CharSequence.
            for (int i = 0; tap != null && n.actions != null && i < n.actions.length; i++) {
                if (tap.contentEquals(n.actions[i].title)) {
                    // Cleared before tapping, so notifications posted while the tap is handled do
                    // not trigger another tap.
                    tap = null;
                    tapped(n.actions[i].actionIntent);
                }
            }
        }

        private static void tapped(PendingIntent action) {
            try {
                // Sending the PendingIntent records the activity it starts; a cancelled intent
                // fails the test.
                action.send();
            } catch (PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
            // Builds MainActivity with the started intent and takes it through setup, so it
            // handles the tapped action as the app would.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Robolectric.buildActivity(MainActivity.class, started).setup();
            // Runs the work the activity posted to the main looper before the export goes on.
            TestSupport.idle();
        }
    }

    /** A project with a text document, a coded quotation and a memo, as the app loads it. */
    private static Project fieldProject() throws IOException {
        Project p = TestSupport.project("Field");
        Doc d = TestSupport.textDoc(p, "Notes", "hello world");
        Quotation q = new Quotation();
        q.setName("greeting");
        // "hello": the text viewer counts positions in the file's text, byte order mark included.
        q.setAbsoluteTextStartPos(1);
        // Positions 1..6 cover "hello" once the byte order mark at position 0 is counted.
        q.setAbsoluteTextEndPos(6);
        TestSupport.quotation(d, q);
        // Coded as the add-code dialog does it.
        Code c = TestSupport.code(p, "joy");
        // The one-element list is mutable, as the dialog passes it; callbacks are ignored.
        DBUtil.swapCodesForQuotation(TestSupport.app(), ignoring(), q, new ArrayList<>(Arrays.asList(c)), null);
        Memo m = new Memo();
        m.setName("Idea");
        m.setContent("think again");
        DBUtil.addMemoToProject(m, p, TestSupport.app(), ignoring(), null);
        // Delivers the queued DBUtil results before the project is reloaded.
        TestSupport.idle();
        // The reload gives the export the stored ids, uuids, quotations and memo.
        return TestSupport.load("Field");
    }

    /** A DBCallback for fixtures stored through DBUtil, where nobody listens. */
    private static DBCallback ignoring() {
        // Returns null from every callback method.
        return (DBCallback) Proxy.newProxyInstance(DBCallback.class.getClassLoader(),
                new Class<?>[]{DBCallback.class}, (proxy, method, args) -> null);
    }

    /** Starts the export service as MainActivity does and lets it handle the intent. */
    private static void export(Project p) {
        // Passes the project under the same "atlas_project" extra that MainActivity uses.
        export(new Intent(TestSupport.app(), ExportService.class).putExtra("atlas_project", p));
    }

    /** Starts the export service with the given intent and lets it handle it. */
    private static void export(Intent i) {
        // create() runs the service's onCreate; onHandleIntent is then called directly, so the
        // export ends before this returns.
        ExportService service = Robolectric.buildIntentService(ExportService.class, i).create().get();
        service.onHandleIntent(i);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Map<String, byte[]> unzip(File zip) throws IOException {
        // LinkedHashMap keeps the entries in zip order; a repeated name keeps its last content.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // read returns -1 at the end of each entry, which ends the copy for that entry.
                for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                    out.write(buf, 0, n);
                }
                entries.put(e.getName(), out.toByteArray());
            }
        }
        return entries;
    }
}
