/*
 * Checks the project.hprx XML that ExportHelper.exportProject writes, by building a project
 * through TestSupport, exporting it, parsing the returned hprx string into a DOM and querying it
 * with XPath. Before each test, TestSupport.setUp runs first. One test covers a quotation in each
 * of four document types: text, image, audio and video. The other covers an empty memo and the
 * data source file written for it. The helpers q and sourceMime build the XPath queries that the
 * assertions compare.
 */
package com.seldavik.atlastimobile.util;

import com.seldavik.atlastimobile.db.DBCallback;
import com.seldavik.atlastimobile.db.DBUtil;
import com.seldavik.atlastimobile.db.TestSupport;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.DataSource;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.ExportedProject;
import com.seldavik.atlastimobile.model.Memo;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of the project.hprx the export writes. */
@RunWith(RobolectricTestRunner.class)
public class ExportHelperTest {

    /**
     * One XPath object, reused by every query the helpers and tests make on this instance.
     */
    private final XPath x = XPathFactory.newInstance().newXPath();

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    // E1: a quotation of each document type
    @Test
    public void eachDocumentTypesQuotationIsWrittenWithItsPlace() throws Exception {
        Project p = TestSupport.project("Field");
        Quotation text = new Quotation();
        // "The quick brown fox jumps" on line 1; positions count the text's byte order mark.
        text.setAbsoluteTextStartPos(1);
        text.setAbsoluteTextEndPos(26);
        text.setStartX(0);
        text.setStartY(1);
        text.setEndX(24);
        text.setEndY(1);
        // Coded, with ids in the lowercase form uuids often take.
        text.setUuid("0f9a3c5e-7b1d-4e2f-8a6c-9d0b1e2f3a4b");
        Doc notes = TestSupport.textDoc(p, "Notes", "The quick brown fox jumps over the lazy dog");
        TestSupport.quotation(notes, text);
        Code joy = new Code();
        joy.setName("joy");
        joy.setParentProject("Field");
        joy.setUuid("5c2e8f1a-3b7d-4c9e-a0f1-2d3e4f5a6b7c");
        TestSupport.link(joy, text);
        Quotation image = new Quotation();
        image.setStartX(10);
        image.setStartY(20);
        image.setEndX(30);
        image.setEndY(40);
        TestSupport.quotation(TestSupport.doc(p, "Photo", "photo.png", "image/png", new byte[]{1}), image);
        Quotation audio = new Quotation();
        audio.setStartTime(1000);
        audio.setEndTime(2500);
        TestSupport.quotation(TestSupport.doc(p, "Talk", "talk.m4a", "audio/mp4", new byte[]{2}), audio);
        Quotation video = new Quotation();
        video.setStartTime(0);
        video.setEndTime(4000);
        TestSupport.quotation(TestSupport.doc(p, "Walk", "walk.mp4", "video/mp4", new byte[]{3}), video);

        // The project is loaded again from storage so the export sees the stored documents,
        // quotations and links.
        Document xml = export(TestSupport.load("Field"));

        assertEquals("4", x.evaluate("/storedHU/primDocs/@size", xml));
        // The expected preview is the first 20 characters of the document's text, and truncated is
        // "1" because the text goes on past them.
        assertEquals("The quick brown fox ", q(xml, "Notes", "truncatedTextContent"));
        assertEquals("1", q(xml, "Notes", "truncated"));
        // Text and image places are written as "startX @ startY, endX @ endY!". Audio and video
        // places are written as "start, end!" in milliseconds.
        assertEquals("0 @ 1, 24 @ 1!", q(xml, "Notes", "loc"));
        assertEquals("text/plain", sourceMime(xml, "Notes"));
        // The coding link joins the quotation (qRef) to the code (obj) through their exported ids.
        assertEquals(q(xml, "Notes", "id"), x.evaluate("/storedHU/links/objectSegmentLinks/codings/iLink/@qRef", xml));
        assertEquals(x.evaluate("/storedHU/codes/code/@id", xml), x.evaluate("/storedHU/links/objectSegmentLinks/codings/iLink/@obj", xml));
        // The text read for the preview is closed again.
        assertFalse(openFiles().contains(new File(p.getDocPath(notes)).getCanonicalPath()));
        assertEquals("10 @ 20, 30 @ 40!", q(xml, "Photo", "loc"));
        // boolean() of a missing attribute is false, so an image quotation has no text preview.
        assertEquals("false", x.evaluate("boolean(//primDoc[@name='Photo']/quotations/q/@truncatedTextContent)", xml));
        // The image/png, audio/mp4 and video/mp4 sources are expected under the export mimes bmp,
        // snd and vid.
        assertEquals("bmp", sourceMime(xml, "Photo"));
        assertEquals("1000, 2500!", q(xml, "Talk", "loc"));
        assertEquals("snd", sourceMime(xml, "Talk"));
        assertEquals("0, 4000!", q(xml, "Walk", "loc"));
        assertEquals("vid", sourceMime(xml, "Walk"));
    }

    // C1
    @Test
    public void emptyMemoIsExportedWithItsDataSourceFile() throws Exception {
        Project p = TestSupport.project("Field");
        Memo m = new Memo();
        m.setName("Blank");
        m.setContent("");
        // A DBCallback whose every method returns null, because the test does not need the
        // callback.
        DBCallback ignoring = (DBCallback) Proxy.newProxyInstance(DBCallback.class.getClassLoader(),
                new Class<?>[]{DBCallback.class}, (proxy, method, args) -> null);
        DBUtil.addMemoToProject(m, p, TestSupport.app(), ignoring, null);
        TestSupport.idle();
        // The project is loaded again, so the export reads the memo as stored.
        p = TestSupport.load("Field");

        ExportedProject e = ExportHelper.exportProject(TestSupport.app(), p);

        assertEquals(ExportedProject.STATUS_OK, e.status);
        // Uppercasing under Locale.US keeps the id the same whatever the default locale is. For
        // example, "5c2e…" becomes "DS_5C2E…".
        String id = "DS_" + m.getUuid().toUpperCase(Locale.US);
        DataSource ds = e.dataSources.get(0);
        assertEquals(id + ".txt", ds.getFileName());
        assertTrue(new File(Util.getDataSourcePath(TestSupport.app(), "Field", ds)).isFile());
        Document xml = parse(e.hprx);
        assertEquals(id, x.evaluate("/storedHU/dataSources/dataSource/@id", xml));
        // The memo's loc names its data source's id, which is how the memo finds its text file.
        assertEquals(id, x.evaluate("/storedHU/memos/memo[@name='Blank']/@loc", xml));
        assertTrue(new File(e.exportProjectFolder, "project.hprx").isFile());
    }

    /** Exports the project and returns its project.hprx. */
    private static Document export(Project p) throws Exception {
        // Any export that does not report STATUS_OK fails the calling test here, before parsing.
        ExportedProject e = ExportHelper.exportProject(TestSupport.app(), p);
        assertEquals(ExportedProject.STATUS_OK, e.status);
        return parse(e.hprx);
    }

    /** The files this process holds open (Linux). */
    private static List<String> openFiles() throws IOException {
        List<String> open = new ArrayList<>();
        // On Linux, each entry of /proc/self/fd is a symbolic link to the file that descriptor
        // holds open.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // A descriptor can close between listing and reading its link. The IOException
                    // is then ignored and the entry skipped.
                    open.add(Files.readSymbolicLink(fd).toString());
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return open;
    }

    private static Document parse(String xml) throws Exception {
        // The hprx string is parsed from memory. Nothing is read back from the exported folder.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** An attribute of the one quotation of the named document. */
    private String q(Document xml, String doc, String attribute) throws Exception {
        // The document name is placed inside single quotes, so it must not contain one. When no
        // node matches, evaluate returns an empty string.
        return x.evaluate("/storedHU/primDocs/primDoc[@name='" + doc + "']/quotations/q/@" + attribute, xml);
    }

    /** The export mime of the named document's data source. */
    private String sourceMime(Document xml, String doc) throws Exception {
        // The data source is matched by its loc being equal to the named primDoc's loc.
        return x.evaluate("/storedHU/dataSources/dataSource[@loc=/storedHU/primDocs/primDoc[@name='"
                + doc + "']/@loc]/@mime", xml);
    }
}
