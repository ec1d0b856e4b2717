/*
 * Exports a project as one XML document in the AML format into a per-project export folder.
 * exportProject empties or recreates that folder, then createHprx builds the whole document in
 * memory. It writes data sources, primary documents with their quotations, codes, memos and
 * code–quotation links, and fills every other section with an empty size="0" element. The returned
 * ExportedProject carries the status, folder path, data sources and the XML text. exportProject
 * writes that text as project.hprx only when the status is OK. Two listener interfaces declare
 * callbacks for export and zip progress.
 */
package com.seldavik.atlastimobile.util;

import android.content.Context;
import android.util.Xml;

import com.seldavik.atlastimobile.db.DBResult;
import com.seldavik.atlastimobile.db.DBUtil;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.DataSource;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.ExportedProject;
import com.seldavik.atlastimobile.model.Link;
import com.seldavik.atlastimobile.model.Memo;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public class ExportHelper {


    /**
     * Gives year-month-day, a literal T, then 24-hour time to the second, with no zone and no
     * fractional seconds.
     */
    static final String dateFromat = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Returns whatever createHprx builds, with the status lowered to STATUS_FAILED_UNKNOWN if
     * saving the file fails. Errors during serialization are not turned into a status; they leave
     * this method as a RuntimeException.
     */
    public static ExportedProject exportProject(Context c, Project p){
        try {
            // An IOException here is only printed. createHprx asks for the same path again and
            // records the folder failure in the status.
            String expPath = Util.getExportProjectFolderPath(c, p.getName());
            if(expPath!=null){ // no path: createHprx reports the failure
                File f = new File(expPath);
                if(f.exists()&&f.isDirectory()){
                    // An existing folder is deleted first so files from an earlier export of the
                    // same project do not remain beside the new ones.
                    Util.deleteFolder(f);
                }
                f.mkdir();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        ExportedProject expPro = createHprx(c, p);
        if(expPro!=null){
            if(expPro.status==ExportedProject.STATUS_OK){
                // The file is encoded as UTF-16LE, matching the encoding named in the XML
                // declaration by startDocument.
                boolean saveSuccess = Util.writeStringToFile(expPro.hprx,
                        expPro.exportProjectFolder+"/project.hprx",
                        "UTF-16LE", true);
                if(!saveSuccess){
                    expPro.status=ExportedProject.STATUS_FAILED_UNKNOWN;
                }
            }
        }
        return expPro;
    }

    /**
     * Builds the XML text and fills in the result. It returns early with
     * STATUS_FAILED_TO_CREATE_EXP_FOLDER when the folder path is null or cannot be resolved; in
     * that case exportProjectFolder stays unset. Any exception thrown while writing the XML is
     * rethrown as a RuntimeException rather than returned as a status.
     */
    private static ExportedProject createHprx(Context context, Project p){

        ExportedProject expPro = new ExportedProject();
        expPro.project=p;

        try {
            String path = Util.getExportProjectFolderPath(context, p.getName());
            if(path==null){
                expPro.status=ExportedProject.STATUS_FAILED_TO_CREATE_EXP_FOLDER;
                return expPro;
            }
            File f = new File(path);
            // The folder is created only when absent, because exportProject has normally just
            // recreated it.
            if(!f.exists()){
                f.mkdir();
            }
            expPro.exportProjectFolder=path;
        } catch (IOException e) {
            expPro.status=ExportedProject.STATUS_FAILED_TO_CREATE_EXP_FOLDER;
            e.printStackTrace();
            return expPro;
        }

        // The document is written into a StringWriter, so the whole export is held as one string
        // before anything reaches the disk.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // With a Writer as output, the encoding only appears in the declaration; the actual
            // bytes are decided later when exportProject saves the string.
            serializer.startDocument("UTF-16LE",false);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            // Binding the aml prefix before the first start tag makes the serializer declare that
            // namespace on storedHU. The element names themselves are written with an empty
            // namespace.
            serializer.setPrefix("aml", "http://www.seldavik.com/hu/ns2003");
            serializer.startTag("", "storedHU");
            // The project's modification date is also used as the save time.
            serializer.attribute("", "lastSaved", ""+Util.getFormattedDate(p.getmDate(), dateFromat));
            serializer.attribute("", "creator", "ATLAS.ti for Android");
            serializer.attribute("","method","AML (ATLAS Markup Language)");
            serializer.attribute("","version","1.0");
            serializer.attribute("","mode","complete");
            serializer.startTag("", "hermUnit");
            serializer.attribute("", "name",""+p.getName());
            serializer.attribute("", "au",""+p.getAuthor());
            serializer.attribute("", "cDate",""+Util.getFormattedDate(p.getcDate(), dateFromat));
            serializer.attribute("", "mDate",""+Util.getFormattedDate(p.getmDate(), dateFromat));
            String tmp = p.getUuid();

            // Locale.US keeps uppercasing independent of the device locale, for example a Turkish
            // default that maps i to a dotted capital. Every id below follows the same rule.
            serializer.attribute("", "guid",""+tmp.toUpperCase(Locale.US));
            tmp = p.getCommentId();
            // The comment attribute is written only for a non-null, non-empty id.
            if(tmp!=null){
                if(tmp.length()>0){
                    serializer.attribute("", "comment",""+tmp.toUpperCase(Locale.US));
                }
            }
            serializer.endTag("", "hermUnit"); // end hermunit

            serializer.startTag("","coAuthors");// co authors...
            serializer.endTag("", "coAuthors");

            // The list is also kept on the result, so the caller receives the same data sources
            // that were described here.
            ArrayList<DataSource> sources = p.getAllDataSources(context);
            expPro.dataSources=sources;
            serializer.startTag("", "dataSources");
            if((sources==null)||(sources.size()<1)){ // no data sources given
                serializer.attribute("", "size", "0");
            } else {
                serializer.attribute("", "size",""+sources.size());
                for(DataSource ds:sources){
                    serializer.startTag("", "dataSource");

                    String tmp2 = ds.getName();
                    // The id is preferred and the name is the fallback; id and loc both get the
                    // same uppercased value. For example, a null id with name "notes.txt" gives
                    // "NOTES.TXT" for both.
                    if(ds.getId()!=null){
                        tmp2=ds.getId();
                    }
                    serializer.attribute("", "id", ""+tmp2.toUpperCase(Locale.US)); // ids are always uppercase
                    serializer.attribute("", "loc", ""+tmp2.toUpperCase(Locale.US));
                    serializer.attribute("", "ext", ""+ds.getFileExtension());
                    serializer.attribute("", "mime", ""+ds.getExportMime());

                    // The checksum is computed from the data source's file on disk at export time,
                    // so a missing or changed file affects this value.
                    String md5 = Util.generateMD5Checksum
                            (new File(Util.getDataSourcePath(context, p.getName(), ds)));
                    serializer.attribute("", "md5", ""+md5.toUpperCase(Locale.US));
                    serializer.endTag("", "dataSource");
                }
            }
            serializer.endTag("", "dataSources");

            serializer.startTag("", "primDocs");
            ArrayList<Doc> docs = p.getPrimDocs();
            // A null list and an empty list both give size 0 with no children.
            if((docs==null)||(docs.size()<1)){ // no primary docs given... rather unlikely
                serializer.attribute("", "size", "0");
            } else {
                serializer.attribute("", "size",""+docs.size()); // nr of primary docs
                for(Doc d:docs){
                    serializer.startTag("", "primDoc");
                    serializer.attribute("", "name", d.getName());
                    tmp = d.getUUID();
                    serializer.attribute("", "id", ""+tmp.toUpperCase(Locale.US));
                    // The loc uses the same id-or-name rule as the dataSource element, so it
                    // matches that data source's id.
                    String tmp2 = d.getDataSource().getName();
                    if(d.getDataSource().getId()!=null){
                        tmp2=d.getDataSource().getId();
                    }
                    serializer.attribute("", "loc", ""+tmp2.toUpperCase(Locale.US));
                    serializer.attribute("", "au", d.getAuthor());
                    serializer.attribute("", "cDate", Util.getFormattedDate(d.getcDate(), dateFromat));
                    serializer.attribute("", "mDate", Util.getFormattedDate(d.getmDate(), dateFromat));
                    // qIndex is the size of the document's quotation list.
                    serializer.attribute("", "qIndex", ""+d.getQuotations().size());
                    tmp = d.getCommentId(); // if not null it is an uuid
                    if(tmp!=null&&tmp.length()>0){ // could contain an empty id (when no comment was set)...
                        serializer.attribute("", "comment", ""+tmp.toUpperCase(Locale.US));
                    }
                    // Latitudes at or below -91 and longitudes at or below -181 mean no location.
                    // A document at 47.5 and 19.0 gets "47.5:19.0".
                    if(d.getLat()>-91 && d.getLon()>-181){ // geo
                        serializer.attribute("", "geo", ""+d.getLat()+":"+d.getLon());
                    }
                    ArrayList<Quotation> qs = d.getQuotations();
                    serializer.startTag("", "quotations");
                    if((qs==null)||(qs.size()<1)){ // no quotations given... not very likely...
                        serializer.attribute("", "size", "0");
                    } else {
                        serializer.attribute("", "size",""+qs.size()); // nr of quotations
                        for(Quotation q:qs){
                            // Null entries in the quotation list are skipped. The size above still
                            // counts them.
                            if(q!=null){
                                serializer.startTag("", "q");
                                String tmpName = q.getName();
                                if(tmpName==null){
                                    tmpName="";
                                }
                                serializer.attribute("", "name", ""+tmpName);
                                // A mime type containing "text", such as "text/plain", marks the
                                // document as text. Only then are quotation excerpts added.
                                boolean txt = d.getDataSource().getMime().contains("text");
                                int truncated=0;
                                // The quotation's text is read from the document file and cut to
                                // 20 characters. A 25-character quotation gives its first 20
                                // characters and truncated=1; a 12-character one is written whole
                                // with truncated=0. Non-text documents get neither attribute.
                                if(txt){ // txt, content is cut to max 20 chars
                                    String txtQContent = Util.getTxtQuotationContent(
                                            new File(p.getDocPath(d)), q, context);
                                    if(txtQContent.length()>20){
                                        truncated=1;
                                        serializer.attribute("", "truncatedTextContent"
                                                , ""+txtQContent.substring(0, 20));
                                    } else {
                                        serializer.attribute("", "truncatedTextContent"
                                                , ""+txtQContent);
                                    }
                                    serializer.attribute("", "truncated", ""+truncated);
                                }
                                tmp = q.getUuid();
                                serializer.attribute("", "id",""+tmp.toUpperCase(Locale.US)); // todo add prefix
                                serializer.attribute("", "au", ""+q.getAuthor());
                                serializer.attribute("", "cDate", ""+Util.getFormattedDate(q.getcDate(), dateFromat));
                                serializer.attribute("", "mDate", ""+Util.getFormattedDate(q.getmDate(), dateFromat));
                                // The quotation location is written as getLoc returns it, with no
                                // uppercasing.
                                serializer.attribute("", "loc", ""+q.getLoc());
                                tmp = q.getCommentId(); // if not null it is an uuid
                                if(tmp!=null){
                                    if(tmp.length()>0){ // precaution as placeholder for null could be instantiated before
                                        serializer.attribute("", "comment", ""+tmp.toUpperCase(Locale.US));// comment id
                                    }
                                }
                                serializer.endTag("", "q"); // end single quotation
                            }
                        }
                    }
                    serializer.endTag("", "quotations");
                    serializer.endTag("", "primDoc"); // end single primary doc
                }
            }
            serializer.endTag("", "primDocs");// end primary docs
            serializer.startTag("","codes");// begin codes
            ArrayList<Code> cs = p.getCodes();
            if((cs==null)||(cs.size()<1)){ // no codes given...
                serializer.attribute("", "size", "0");
            } else {
                serializer.attribute("", "size",""+cs.size()); // nr of codes
                for(Code c:cs){
                    int qCount=0;
                    // This is one synchronous database query per code. A result code other than 0
                    // leaves qCount at 0 instead of failing the export.
                    DBResult dbr = DBUtil.getAllQuotationsForCodeSync(context, c);
                    if(dbr.getResultCode()==0) {
                        ArrayList<Quotation> coQ = (ArrayList<Quotation>) dbr.getResult();
                        qCount=coQ.size();
                    }
                    serializer.startTag("", "code"); // single code
                    serializer.attribute("", "name", ""+c.getName());
                    tmp=c.getUuid();
                    serializer.attribute("", "id", ""+tmp.toUpperCase(Locale.US));
                    serializer.attribute("", "au", ""+c.getAuthor());
                    serializer.attribute("", "cDate",""+Util.getFormattedDate(c.getcDate(), dateFromat));
                    serializer.attribute("", "mDate",""+Util.getFormattedDate(c.getmDate(), dateFromat));
                    // The color attribute is omitted for -1; any other value is written as a hex
                    // string.
                    if(c.getColor()!=-1){ // minus one is no color assigned yet
                        serializer.attribute("", "color", ""+Util.getHexStringOfInt(c.getColor(), true));
                    }
                    // cCount is always 0 because no code hierarchy is exported.
                    serializer.attribute("", "cCount", "0"); // todo construct code hierarchy also for when importing
                    serializer.attribute("", "qCount", ""+qCount);
                    tmp = c.getCommentId(); // if not null it is an uuid
                    if(tmp!=null){
                        if(tmp.length()>0){ // precaution as placeholder for null could be instantiated before
                            serializer.attribute("", "comment", ""+tmp.toUpperCase(Locale.US));// comment id
                        }
                    }
                    serializer.endTag("", "code"); // end single code
                }
            }
            serializer.endTag("", "codes"); //end codes

            /*
            ... Super Codes
             */
            serializer.startTag("", "superCodes");
            serializer.attribute("", "size", "0");
            serializer.endTag("", "superCodes");

            /*
            ... Memos
             */
            ArrayList<Memo> memos = p.getMemos();
            serializer.startTag("","memos");
            // Only a null list is special-cased here; an empty list goes through the else branch
            // and also yields size 0 with no memo elements.
            if(memos==null){
                serializer.attribute("", "size", "0");
            } else {
                serializer.attribute("", "size", ""+memos.size());
                for(Memo m:memos){
                    serializer.startTag("","memo");
                    tmp = m.getName();
                    // Missing names and authors become empty attributes rather than being left
                    // out.
                    if(tmp!=null){
                        serializer.attribute("", "name", ""+tmp);
                    } else {
                        serializer.attribute("", "name", "");
                    }
                    tmp = m.getUuid();
                    // loc prefixes the memo uuid with "DS_" while id uses the uuid alone. A uuid
                    // "ab12" gives loc "DS_AB12" and id "AB12".
                    serializer.attribute("", "loc", "DS_" + tmp.toUpperCase(Locale.US));
                    serializer.attribute("", "id", ""+tmp.toUpperCase(Locale.US));
                    tmp = m.getAuthor();
                    if(tmp!=null){
                        serializer.attribute("", "au", ""+tmp);
                    } else {
                        serializer.attribute("", "au", "");
                    }
                    serializer.attribute("", "cDate", Util.getFormattedDate(m.getcDate(), dateFromat));
                    serializer.attribute("", "mDate", Util.getFormattedDate(m.getmDate(), dateFromat));
                    serializer.endTag("","memo"); // end single memo
                }
            }
            serializer.endTag("","memos");
            // Families
            serializer.startTag("", "families");
            serializer.startTag("", "codeFamilies");
            serializer.attribute("", "size", "0");
            serializer.endTag("", "codeFamilies");
            serializer.startTag("", "superCodeFamilies");
            serializer.attribute("", "size", "0");
            serializer.endTag("", "superCodeFamilies");
            serializer.startTag("", "memoFamilies");
            serializer.attribute("", "size", "0");
            serializer.endTag("", "memoFamilies");
            serializer.startTag("", "superMemoFamilies");
            serializer.attribute("", "size", "0");
            serializer.endTag("", "superMemoFamilies");
            serializer.startTag("", "primDocFamilies");
            serializer.attribute("", "size", "0");
            serializer.endTag("", "primDocFamilies");
            serializer.startTag("", "superPrimDocFamilies");
            serializer.attribute("", "size", "0");
            serializer.endTag("", "superPrimDocFamilies");
            serializer.endTag("", "families");
            // Network views
            serializer.startTag("", "netViews");
            serializer.attribute("", "size", "0");
            serializer.endTag("", "netViews");


            serializer.startTag("","links"); // begin links
            serializer.startTag("","objectSegmentLinks");
            serializer.startTag("","codings");
            // Each coding pairs a code uuid (obj) with a quotation uuid (qRef), uppercased like the
            // ids they refer to.
            ArrayList<Link> links = p.getAllCodeLinks();
            // Only code–quotation codings come from the project; every other link section below is
            // written empty with size 0.
            if(links==null||links.size()<1){
                serializer.attribute("", "size", "0");
            } else {
                serializer.attribute("", "size", ""+links.size());
                for(Link l:links){
                    serializer.startTag("","iLink"); // begin single link
                    // The code and quotation uuids are uppercased the same way as the code and
                    // quotation ids written above, so the references match those ids.
                    serializer.attribute("", "obj", ""+l.codeUuid.toUpperCase(Locale.US));
                    serializer.attribute("", "qRef", ""+l.qUuid.toUpperCase(Locale.US));
                    serializer.endTag("","iLink"); // end single link
                }
            }
            serializer.endTag("","codings");
            serializer.startTag("","memoings");
            serializer.attribute("", "size", "0");
            serializer.endTag("","memoings");
            serializer.endTag("", "objectSegmentLinks");
            serializer.startTag("","codeLinkProtos");
            serializer.attribute("", "size", "0");
            serializer.endTag("","codeLinkProtos");
            serializer.startTag("","hyperLinkProtos");
            serializer.attribute("", "size", "0");
            serializer.endTag("","hyperLinkProtos");
            serializer.startTag("","hyperLinks");
            serializer.attribute("", "size", "0");
            serializer.endTag("", "hyperLinks");
            serializer.startTag("","memoMemoLinks");
            serializer.attribute("", "size", "0");
            serializer.endTag("", "memoMemoLinks");
            serializer.startTag("","memoCodeLinks");
            serializer.attribute("", "size", "0");
            serializer.endTag("", "memoCodeLinks");
            serializer.startTag("","codeMemoLinks");
            serializer.attribute("", "size", "0");
            serializer.endTag("", "codeMemoLinks");
            serializer.endTag("","links"); // end links

            /*
            Create decent dummy entries for now
             */
            serializer.startTag("", "settings");
            // Every settings attribute is an empty string.
            serializer.attribute("", "bookMark", ""); // todo quotation settings? Filter/others
            serializer.attribute("", "pd", "");
            serializer.attribute("", "q", "");
            serializer.attribute("", "code", "");
            serializer.attribute("", "memo", "");
            serializer.attribute("", "qFilter", "");
            serializer.attribute("", "qSort", "");
            serializer.attribute("", "cFilter", "");
            serializer.attribute("", "cFam", "");
            serializer.attribute("", "cSort", "");
            serializer.attribute("", "mFilter", "");
            serializer.attribute("", "mFam", "");
            serializer.attribute("", "mSort","");
            serializer.endTag("", "settings");

            serializer.endTag("", "storedHU"); // end stored hu
            // endDocument closes any open tags and flushes the output into the StringWriter, so
            // the string read next is complete.
            serializer.endDocument();

            // This point is reached only when every element was written, so STATUS_OK is set only
            // for a complete document.
            expPro.hprx = writer.toString();
            expPro.status=ExportedProject.STATUS_OK;
            return expPro;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Callbacks for an export: success with its result, progress as a float, and failure with an
     * int code.
     */
    public static interface ExportListener{
        void exportSuccessFull(ExportedProject ep);
        void exportProgress(float progress);
        void exportFailed(int code);
    }

    /**
     * Callbacks for a zip step: progress as a float, and completion.
     */
    public static interface ZipListener{
        void zipProgress(float progress);
        void zipDone();
    }
}
