/*
 * Static helpers and shared constants for an Android app that keeps projects, documents,
 * quotations, codes and memos on the device. Path helpers build a fixed folder layout and create
 * it as needed: projects/{name}/ and projects/{name}/temp/ under the app's files directory, and
 * SeldaVik/, SeldaVik/Export/ and SeldaVik/Documents/ under external storage. The copy, move, zip
 * and text-writing helpers then work in those folders. Text is written as UTF-16LE with a leading
 * byte order mark and read back as UTF-16LE by default, so the writers and readTxtFile must keep
 * that encoding in step. The other helpers search the model by name or id, compute hashes and file
 * checksums, convert times, units, colours and EXIF coordinates, and wrap device services such as
 * the keyboard, vibrator, geocoder and screen orientation.
 */
package com.seldavik.atlastimobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.seldavik.atlastimobile.model.AtlasBitmap;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.DataSource;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utility class
 */
public class Util {

    public static final String LOG_TAG = "atlas.ti";

    // local shared preferences constants
    public static final String SHARED_PREFERENCES_NAME = "atlas_shared_prefs";
    public static final String SP_START_COUNT = "atlas_start_count";
    public static final String SP_DOCS_OPENED_COUNT = "atlas_docs_opened";
    public static final String SP_TIME_BASED_DOCS_OPENED_COUNT = "atlas_time_based_docs_opened";
    public static final String SP_VID_LIVE_Q_HINT_COUNT = "atlas_vid_live_q_hint_count";
    public static final int MAX_SHOW_LIVE_Q_HINT = 3;

    // Request codes for media
    public static final int REQUEST_CODE_TAKE_PICTURE = 100;
    /**
     * Values share a hundreds digit per media kind: 1xx pictures, 2xx video, 3xx audio, 4xx text.
     * Each must differ from any other request code an activity checks in onActivityResult, or a
     * result would reach the wrong branch.
     */
    public static final int REQUEST_CODE_IMPORT_PICTURE = 101;
    public static final int REQUEST_CODE_SHOW_IMAGE = 102;
    public static final int REQUEST_CODE_SHOW_VIDEO = 103;
    public static final int REQUEST_CODE_IMPORT_VIDEO = 201;
    public static final int REQUEST_CODE_RECORD_VIDEO = 202;
    public static final int REQUEST_CODE_IMPORT_AUDIO = 301;
    public static final int REQUEST_CODE_RECORD_AUDIO = 302;
    public static final int REQUEST_CODE_SHOW_AUDIO = 303;
    public static final int REQUEST_CODE_IMPORT_TEXT = 401;
    public static final int REQUEST_CODE_SHOW_TEXT = 402;

    // request code for memo management
    public static final int REQUEST_CODE_ADD_MEMO = 501;
    public static final int REQUEST_CODE_EDIT_MEMO = 500;

    // request code for export
    public static final int REQUEST_CODE_EXPORT_DONE = 600;

    // result codes
    public static final int RESULT_UPDATE = 10001;
    /**
     * These result codes are positive and well away from Activity.RESULT_OK (-1) and
     * RESULT_CANCELED (0), so a caller can tell them apart from the platform codes.
     */
    public static final int RESULT_NO_UPDATES = 10002;
    public static final int RESULT_DELETE_PROJECT = 10003;
    public static final int RESULT_RESTART_PROJECT_ACTIVITY = 10004;
    public static final int RESULT_SHOW_CODE_DETAILS = 10005;
    public static final int RESULT_EXPORT_PROJECT = 10006;
    public static final int RESULT_UPDATE_TXT_CHANGED = 10007;
    public static final int RESULT_OPEN_DOC = 10008;
    public static final int RESULT_FAILED_TO_CONNECT_TO_CAM = 250;
    public static final int RESULT_INTERRUPTED = 251;

    // permissions request codes
    public static final int REQUEST_CODE_ASK_LOC_PERMISSION = 2000;
    /**
     * Permission request codes run from 2000 to 2007, one per action, so
     * onRequestPermissionsResult can resume the action that asked for the permission.
     */
    public static final int REQUEST_CODE_ASK_PHOTO_PERMISSION = 2001;
    public static final int REQUEST_CODE_ASK_VID_PERMISSION = 2002;
    public static final int REQUEST_CODE_ASK_AUDIO_PERMISSON = 2003;
    public static final int REQUEST_CODE_ASK_IMPORT_AUDIO_PERMISSON = 2004;
    public static final int REQUEST_CODE_ASK_IMPORT_TXT_PERMISSON = 2005;
    public static final int REQUEST_CODE_ASK_IMPORT_IMG_PERMISSON = 2006;
    public static final int REQUEST_CODE_ASK_IMPORT_VID_PERMISSON = 2007;

    // content dimensions
    public static final int PROJECT_HEADER_WIDTH = 300;
    public static final int PROJECT_HEADER_HEIGHT = 150;

    public static final int DOC_THUMBNAIL_WIDTH = 350;
    public static final int DOC_THUMBNAIL_HEIGHT = 150;

    public static final int Q_THUMBNAIL_SIZE = 50;

    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    public static final int REQUEST_CHANGE_LOCATION_SETTINGS = 5000;

    /**
     * Keys for Intent extras. Sender and receiver must use the same constant, because a mistyped
     * key string only yields a missing extra, not an error.
     */
    public static final String EXTRA_PROJECT = "atlas_project";
    public static final String EXTRA_DOCUMENT = "atlas_document";
    public static final String EXTRA_CODE = "atlas_code";
    public static final String EXTRA_MEMO = "atlas_memo";
    public static final String EXTRA_QUOTATION = "atlas_extra_quotation";
    public static final String EXTRA_QUOTATION_POSITION = "atlas_quotation_pos";
    public static final String EXTRA_COMMENT_TYPE = "atlas_extra_comment_type";
    public static final String EXTRA_CUSTOM_STARTTIME = "atlas_custom_starttime";
    public static final String EXTRA_OPEN_DETAILS = "atlas_open_details";
    public static final String EXTRA_OPEN_DOC = "atlas_open_doc";
    // if true, this will autoplay quotation
    public static final String EXTRA_PLAY_QUOTATION = "atlas_play_quotation";

    public static final String EXTRA_COMMENTABLE = "atlas_extra_commentable";
    public static final String EXTRA_COMMENT_TXT = "atlas_extra_comment_txt";

    public static final String EXTRA_TAB_POS = "atlas_extra_tab_pos";

    // file types
    public static final String MIME_IMG_JPG = "image/jpeg";
    public static final String MIME_VID_MP4 = "video/mp4";
    public static final String MIME_AUDIO_MP3 = "audio/mpeg3";
    public static final String MIME_TEXT_PLAIN = "text/plain";
    public static final String MIME_IMG_ALL = "image/*";
    public static final String MIME_VID_ALL = "video/*";
    public static final String MIME_AUDIO_ALL = "audio/*";


    // check if we're on Android M or higher with new permissions handling
    // todo: turn this into permissions module
    public static boolean isAndroidMOrHigher() {
        // True on API 23 and above, where dangerous permissions are granted at run time instead of
        // at install.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // {files dir}/projects/		- project folder

    public static String getProjectsFolder(Context context) throws IOException {
        // The files directory itself exists once getFilesDir returns, so a single mkdir is enough
        // here. Its result is not checked, and the path is returned even if creation failed.
        String path = context.getFilesDir() + "/projects/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        return path;
    }

    /**
     * Creates the project folder when it is missing; see the three-argument overload.
     */
    public static String getProjectFolder(Context context, String projectName) throws IOException {
        return getProjectFolder(context, projectName, true);
    }

    /**
     * Returns "{files}/projects/{projectName}/" with a trailing slash. mkdirs also makes missing
     * parents, and a failed creation throws IOException. With createIfNotexists false the path is
     * returned unchecked, so the memo and comment writers may get a path whose folder does not
     * exist.
     */
    public static String getProjectFolder(Context context, String projectName, boolean createIfNotexists) throws IOException {
        String path = getProjectsFolder(context)+projectName+"/";
        File file = new File(path);

        if(!file.exists() && createIfNotexists) {
            boolean success = file.mkdirs();
            if(!success) {
                throw new IOException("Error, creating new file/ or folder. (getProjectFolder)");
            }
        }
        return path;
    }

    public static String getProjectTempFolder(Context context, String pName) throws IOException {
        // The temp folder sits inside the project folder, which getProjectFolder creates first, so
        // removing the project folder removes the temp folder with it.
        String path = getProjectFolder(context, pName)+"temp/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        return path;
    }

    // PUBLIC FOLDERS

    /**
     * return the android public SeldaVik folder: {external storage path}/SeldaVik/
     *
     * @return
     */
    public static String getPublicAtlasFolder(Context context) {
        // Returns "{external storage}/SeldaVik/". Any exception while resolving or creating the
        // folder turns the result into null; a failed mkdir is not reported.
        String path = null;
        try {
            path = Environment.getExternalStorageDirectory() + "/SeldaVik/";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
            path = null;
        }
        return path;
    }


    // EXPORT FOLDERS & FILES
    public static String getExportFolderPath(Context context) throws IOException {
        // Each level of the public tree is made with a single mkdir, which only succeeds when the
        // parent exists. The order of calls therefore matters: the SeldaVik folder first, then
        // Export, then the project folder. Exceptions are logged and give null.
        String path = null;
        try {
            path = getPublicAtlasFolder(context) + "Export/";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
            path = null;
        }
        return path;
    }

    public static String getExportProjectFolderPath(Context context, String projectName) throws IOException {
        String path = null;
        try {
            // For project "Survey" the result is "{external storage}/SeldaVik/Export/Survey/".
            path = getExportFolderPath(context) + projectName + "/";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
            path = null;
        }
        return path;
    }

    public static String getPublicAtlasDocsFolderPath(Context context) throws IOException {
        String path = null;
        try {
            path = getPublicAtlasFolder(context) + "Documents/";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
            path = null;
        }
        return path;
    }

    public static String getDocPath(Context context, Doc doc) throws IOException {
        // Only builds the path and creates nothing, unlike getProjectFolder. It must stay in step
        // with the layout that method produces.
        return context.getFilesDir() + "/projects/" + doc.getParentProjectName() + "/" + doc.getDataSource().getFileName();
    }

    public static String getDataSourcePath(Context context, String projectName, DataSource ds) throws IOException {
        // Same layout as getDocPath, but for a data source passed in directly together with its
        // project name.
        return context.getFilesDir() + "/projects/" + projectName + "/" + ds.getFileName();
    }

    /**
     * returns the position of doc if available in the given project or -1 if not found
     * note: compares the docs name only which is unique in a project
     *
     * @param doc
     * @param project
     * @return
     */
    public static int getDocPos(Doc doc, Project project) {
        // Linear search in which the first doc with an equal name wins; an empty project gives -1.
        int pos = -1;
        for (int i = 0; i < project.getPrimDocs().size(); i++) {
            if (doc.getName().equals(project.getPrimDocs().get(i).getName())) {
                return i;
            }
        }
        return pos;
    }

    public static int getQuotationPos(Quotation quotation, Doc doc) {
        int pos = -1;
        // A null quotation, doc or quotation list gives -1 without searching. Otherwise quotations
        // are matched by id, not by name.
        if (quotation != null && doc != null && doc.getQuotations() != null) {
            for (int i = 0; i < doc.getQuotations().size(); i++) {
                if (quotation.getId() == doc.getQuotations().get(i).getId()) {
                    return i;
                }
            }
        }
        return pos;
    }


    /**
     * helper method to get real path for media data
     *
     * @param contentUri
     * @return
     */
    public static String getRealPathFromURI(Uri contentUri, Activity activity) {
        // Queries the content URI for the MediaStore DATA column and returns its value from the
        // first row; a null cursor gives null. managedQuery ties the cursor's lifetime to the
        // activity, so it is not closed here.
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            res = cursor.getString(column_index);
        }
        return res;
    }

    /**
     * copies src file to destination file (where dst file does not exist yet)
     *
     * @param src
     * @param dst
     * @return path of destination file
     * @throws IOException
     */
    public static String copyFile(File src, File dst) throws IOException {
        // Copies only when dst is missing. If dst already exists, nothing is written and its path
        // is returned unchanged.
        if (!src.exists()) {
            throw new IOException("Src File does not exist");
        }
        if (!dst.exists()) {
            dst.createNewFile();
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks; read returns -1 at end of file, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
        return dst.getAbsolutePath();
    }

    /**
     * Unlike copyFile, an existing dst is overwritten. The source is removed only after both
     * streams are closed, so the length check sees the finished file. The path of dst is returned
     * whether or not the source was deleted.
     */
    public static String cutPasteFile(File src, File dst) throws IOException {
        if (!src.exists()) {
            throw new IOException("Src File does not exist");
        }
        if(!dst.exists()){
            dst.createNewFile();
        }
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
        if(src.length()==dst.length()) {
            // only delete if src length equals dst length:
            // if we enounce problems on getting the original length this will cause avoidance
            // of deleting the original (which is better than deleting media)
            src.delete();
        }
        return dst.getAbsolutePath();
    }

    /**
     * Reads src in origEncoding, or in the platform default when that is null, and writes it to
     * dst as UTF-16LE with a byte order mark. Line ends become '\n' and readTxtFile adds a final
     * '\n'. If src is missing or empty, the read gives "" and writeTxtDocToFile writes nothing, so
     * dst is left untouched.
     */
    public static void convertTextToUtf16LE(File src, File dst, String origEncoding, Context context) {
        String content = Util.readTxtFile(src.getAbsolutePath(), context, true, origEncoding);
        Util.writeTxtDocToFile(context, dst.getAbsolutePath(), content);
    }

    public static String getTxtQuotationContent(File src, Quotation quotation, Context context) {
        // The file is read as UTF-16LE, the format the text writers produce. The absolute start
        // and end positions are offsets into that decoded string, which counts the byte order mark
        // character and the '\n' line ends that readTxtFile yields.
        String content = readTxtFile(src.getAbsolutePath(), context, false, null);
        String quotationText = "";
        try {
            if (content != null && content.length() > quotation.getAbsoluteTextEndPos()) {
                quotationText = content.substring(quotation.getAbsoluteTextStartPos(), quotation.getAbsoluteTextEndPos());
            }
        } catch (Exception e) {

        }
        return quotationText;
    }

    /**
     * Retrieve the devices default orientation
     *
     * @param context
     * @return one of Configuration.ORIENTATION_ values
     */
    public static int getDeviceDefaultOrientation(Context context) {
        // Infers the device's natural orientation from the current rotation and configuration. A
        // landscape configuration at 0 or 180 degrees, or a portrait one at 90 or 270 degrees,
        // means the natural orientation is landscape; every other combination gives portrait.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = context.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    public static int getOrientation(Context context) {
        // The current orientation from the configuration. It changes as the device turns, unlike
        // the result of getDeviceDefaultOrientation.
        return context.getResources().getConfiguration().orientation;
    }

    public static void lockOrientation(Activity activity) {
        // SCREEN_ORIENTATION_LOCKED keeps whatever orientation is current; releaseOrientation must
        // be called afterwards to let the screen rotate again.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void releaseOrientation(Activity activity) {
        // Hands rotation back to the sensor, so the activity follows the device's physical
        // orientation again, even over an orientation set elsewhere.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Default pattern used by getFormattedDate when no format is given.
     */
    static final String dateFromat = "MMM d yy HH:mm";

    /**
     * returns the timestamp formatted with the given format (default "MMM d yy HH:mm"),
     * or an empty string for timestamps below 1
     *
     * @return
     */
    public static String getFormattedDate(long timestamp, String format) {
        // A new SimpleDateFormat is built on each call, so no formatter is shared between threads.
        // Locale.US keeps month names in English whatever the device language, and the device's
        // default time zone applies.
        if (timestamp < 1) {
            return "";
        }
        String formartToUse = Util.dateFromat;
        if (format != null) {
            formartToUse = format;
        }

        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat(formartToUse, Locale.US);

        return sdf.format(date);
    }

    /**
     * Returns the current device name
     *
     * @return
     */
    public static String getDeviceName() {
        // Build.MODEL is the model name set by the manufacturer, not an id unique to one device.
        return Build.MODEL;
    }

    /***
     * checks if the given filename is an atlastemp file name (e.g. photo)
     * @param fileName
     * @return true, if temp name
     */
    public static boolean isAtlasTempFile(String fileName) {
        // TODO: note: maybe this is not necessary any more
        boolean isTempName = false;
        if (fileName != null) {
            // Any name containing "seldavik_temp." counts as a temp file, whatever its extension.
            isTempName = fileName.contains("seldavik_temp.");
        } else {
            isTempName = "seldavik_temp.jpg".equals(fileName) || "seldavik_temp.3gpp".equals(fileName) || "seldavik_temp.mp4".equals(fileName) || "seldavik_temp.3gp".equals(fileName) || "seldavik_temp.m4a".equals(fileName) || "seldavik_temp.txt".equals(fileName);
        }
        return isTempName;
    }

    /**
     * Uses the file name of the doc's data source; the doc and its data source must be non-null.
     */
    public static boolean isAtlasTempFile(Doc doc) {
        return isAtlasTempFile(doc.getDataSource().getFileName());
    }

    /**
     * Splits ms into hours, minutes and seconds and pads each to two digits; hours wrap at 24.
     * Example: 3725000 ms is 1 h 2 min 5 s, giving "01:02:05". 0 gives "00:00:00", and 90061000 ms
     * (25 h 1 min 1 s) gives "01:01:01".
     */
    public static String getTimeString(long ms) {
        int sec = (int) (ms / 1000) % 60;
        int min = (int) ((ms / (1000 * 60) % 60));
        int hour = (int) ((ms / (1000 * 60 * 60) % 24));

        String h = hour == 0 ? "00:" : hour < 10 ? "0" + hour + ":" : hour + ":";
        String m = (min == 0 && hour == 0) ? "00:" : min < 10 ? "0" + min + ":" : min + ":";
        String s = (sec == 0 && min == 0 && hour == 0) ? "00" : sec < 10 ? "0" + sec : "" + sec;

        return h + m + s;
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the scale from density-independent pixels. On a 480 dpi screen the
        // factor is 3, so 10 dp become 30 px. convertPixelsToDp divides by the same factor.
        return dp * (metrics.densityDpi / 160f);
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * calculate a new width reflecting the old width / height relation
     *
     * @param newHeight
     * @param oldWidth
     * @param oldHeight
     * @return
     */
    public static int getWidthForHeightAspectRatio(int newHeight, int oldHeight, int oldWidth) {
        // Arguments come in the order newHeight, oldHeight, oldWidth. Example: newHeight 150 with
        // oldHeight 300 and oldWidth 600 gives a ratio of 2 and a width of 300. The product is
        // truncated toward zero.
        float ratio = (float) oldWidth / (float) oldHeight;
        return (int) (newHeight * ratio);
    }

    /**
     * calculate a new height reflecting the old width / height relation
     *
     * @param newWidth
     * @param oldWidth
     * @param oldHeight
     * @return
     */
    public static int getHeightForWidthAspectRatio(int newWidth, int oldWidth, int oldHeight) {
        // Example: newWidth 350 for an old width of 700 and height of 300 gives 300/700 × 350 =
        // 150. The product is truncated toward zero.
        float ratio = (float) oldHeight / (float) oldWidth;
        return (int) (newWidth * ratio);
    }


    /**
     * Gathers the codes of every quotation in the doc into a map keyed by code id, so a code
     * attached to several quotations is returned once. The list order follows the HashMap, not the
     * quotations. A doc without quotations gives an empty list, and a null doc throws.
     */
    public static ArrayList<Code> getAllCodesForDoc(Doc doc) throws IllegalArgumentException {
        ArrayList<Code> codeList = new ArrayList<>();

        if (doc == null) throw new IllegalArgumentException("Doc must not be null");

        HashMap<Integer, Code> codeMap = new HashMap<>();

        ArrayList<Quotation> qs = doc.getQuotations();
        if (qs != null && qs.size() > 0) {
            for (int j = 0; j < qs.size(); j++) {
                ArrayList<Code> qCodes = qs.get(j).getCodes();
                if (qCodes != null && qCodes.size() > 0) {
                    for (int j2 = 0; j2 < qCodes.size(); j2++) {
                        if (!codeMap.containsKey(qCodes.get(j2).getName())) {
                            codeMap.put(qCodes.get(j2).getId(), qCodes.get(j2));
                        }
                    }
                }
            }
        }

        codeList = new ArrayList<Code>(codeMap.values());

        return codeList;
    }

    /*
        KEYBOARD
     */
    public static void hideKeyboard(Context context, View view) {
        // The view supplies the window token, and the keyboard is hidden for that window with no
        // flags.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a soft request, and the view should hold input focus for the keyboard
        // to appear.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static AtlasBitmap loadBitmap(String path, int w, int h) {
        // Delegates to ThumbnailFactory with the requested width and height.
        return ThumbnailFactory.decodeSampledBitmapFromFile(path, w, h);
    }

    public static void dispatchClickEvent(final View view, long delay) {
        // new Handler() binds to the calling thread's Looper. This must therefore be called from a
        // thread that has one, usually the main thread, and the tap runs on that thread after
        // delay ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Builds a synthetic tap at (50, 50) in the view's coordinates: a DOWN event, then
                // an UP event 10 ms later. Both are dispatched straight to the view, so its touch
                // handling fires as for a real click. Both are recycled afterwards, because obtain
                // takes them from a pool.
                MotionEvent motionEventDown = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 50, 50, 1, 1, 0, 1, 1, 0, 0);
                MotionEvent motionEventUp = MotionEvent.obtain(
                        SystemClock.uptimeMillis() + 10,
                        SystemClock.uptimeMillis() + 10,
                        MotionEvent.ACTION_UP, 50, 50, 1, 1, 0, 1, 1, 0, 0);
                view.dispatchTouchEvent(motionEventDown);
                view.dispatchTouchEvent(motionEventUp);
                motionEventDown.recycle();
                motionEventUp.recycle();
            }
        }, delay);
    }

    /**
     * try to determine mimetype using filepath
     *
     * @param context
     * @param filePath
     * @return
     */
    public static String getMimeType(Context context, String filePath) {

        // First asks MediaMetadataRetriever for the container's MIME type, which works for audio
        // and video files. The retriever is released in every case through the finally block.
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        String mimetype = null;

        try {
            metaRetriever.setDataSource(filePath);
            mimetype = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (metaRetriever != null) {
                try { metaRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
            }
        }

        if (mimetype == null) {
            if (filePath.endsWith(".jpg")) {
                mimetype = MIME_IMG_JPG;
            } else if (filePath.endsWith(".m4a")) {
                mimetype = MIME_AUDIO_ALL;
            } else if (filePath.endsWith(".mp4")) {
                mimetype = MIME_VID_ALL;
            } else if (filePath.endsWith(".txt")) {
                mimetype = Util.MIME_TEXT_PLAIN;
            }
        }

        return mimetype;
    }

    public static void projectFolderDump(Context context) {
        // Debug listing to standard output, one level deep. Each project folder is printed with
        // its entries and their byte sizes, and loose files under projects/ with their own sizes.
        System.out.println("------------PROJECT FOLDER--------------");
        String projectsPath = context.getFilesDir() + "/projects/";
        File dir = new File(projectsPath);
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] pFs = dir.listFiles();
            for (int i = 0; i < pFs.length; i++) {
                if (pFs[i].isDirectory()) {
                    String[] l = pFs[i].list();
                    System.out.println("/" + pFs[i].getName());
                    for (int j = 0; j < l.length; j++) {
                        File fc = new File(pFs[i].getAbsolutePath() + "/" + l[j]);
                        System.out.println("    " + l[j] + "(" + fc.length() + "b)");
                    }
                } else {
                    System.out.println(pFs[i].getName() + "(" + pFs[i].length() + "b)");
                }
            }
        }
        System.out.println("----------------------------------------");
    }

    public static Doc getDocOfQ(Project project, Quotation quotation) {
        // Matches the quotation's parent document name against each doc's name and returns the
        // first match, or null when none matches.
        Doc doc = null;
        ArrayList<Doc> docs = project.getPrimDocs();
        for (int i = 0; i < docs.size(); i++) {
            if (quotation.getParentDocument().equals(docs.get(i).getName())) {
                return docs.get(i);
            }
        }
        return doc;
    }

    public static final int REQUEST_CODE_DATA_CHANGED = 10000;

    public static int getScreenWidth(Activity activity) {
        // Size of the default display in pixels as reported by getMetrics. It reflects the current
        // orientation, so width and height swap when the device turns.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        return displaymetrics.heightPixels;
    }

    /**
     * checks if the device has a vibrator that is available to trigger haptic feedback.
     *
     * @param context
     * @return
     */
    public static boolean hasVibrator(Context context) {
        // Returns false on devices without a vibrator, so callers can skip vibrate.
        Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        return mVibrator.hasVibrator();
    }

    /**
     * Stops playing after dur in ms has passed.
     *
     * @param dur
     */
    public static void vibrate(Context context, long dur) {
        Vibrator vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for dur milliseconds; the app needs the VIBRATE permission.
        vibe.vibrate(dur);
    }

    public static void playNotificationSound(Context context) {
        try {
            AudioManager am = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
            float vol = 0.5f;
            // Plays the system key click at half volume, on a scale from 0 to 1. Any exception is
            // swallowed, so a failed sound never reaches the caller.
            am.playSoundEffect(AudioManager.FX_KEY_CLICK, vol);
        } catch (Exception e) {

        }
    }

    public static boolean hasExternalSD(Context context){
        // True only when external storage is mounted and is not emulated on internal storage.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !Environment.isExternalStorageEmulated();
    }

    public static List<Address> getAddressesForLocation(Context context,double lon, double lat, int maxResults){
        List<Address> result = new ArrayList<>();
        // Latitudes at or below -91 and longitudes at or below -181 are skipped and give an empty
        // list. Geocoder failures are logged and also give the empty list. The parameters come as
        // lon then lat, while Geocoder takes lat first.
        if(lat > -91 && lon > -181) {
            try {
                Geocoder geoC = new Geocoder(context);
                result = geoC.getFromLocation(lat, lon, maxResults);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }

    public static String getAddressStringForLocation(Context context, double lon, double lat){
        String aString = null;
        // Asks for at most one address and returns its first line, or null when none is found or
        // the lookup fails.
        if(lat > -91 && lon > -181) {
            try {
                List<Address> addresses = getAddressesForLocation(context, lon, lat, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    aString = (addresses.get(0).getAddressLine(0));
                }
            } catch (Exception e) {
                System.out.println("location not available: " + e);
            }
        }
        return aString;
    }

    public static String getHexStringOfInt(int i, boolean withAlpha){
        // Integer.toHexString prints the int's bits unsigned, so 0xFF336699 becomes "FF336699".
        // Without alpha the first two characters, the alpha byte, are cut off, giving "336699".
        String hexColor = Integer.toHexString(i);
        if (withAlpha){
            return hexColor.toUpperCase(Locale.US);
        } else {
            return hexColor.toUpperCase(Locale.US).substring(2);
        }
    }

    private static String convertToHex(byte[] data) {
        // Writes each byte as two lowercase hex digits, high half first. The do-while body runs
        // twice per byte, first with bits 7..4 and then with bits 3..0, so 0x3C gives "3c". The
        // >>> on a sign-extended negative byte still gives the right high half, because the result
        // is masked with 0x0F.
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? ((char) ('0' + halfbyte)) : ((char) ('a' + (halfbyte - 10))));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }


    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // SHA-1 of the text's UTF-8 bytes: 20 bytes, returned as 40 lowercase hex characters.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(text.getBytes("UTF-8"));
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    public static String MD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // MD5 of the text's UTF-8 bytes: 16 bytes, returned as 32 lowercase hex characters.
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(text.getBytes("UTF-8"));
        byte[] md5hash = md.digest();
        return convertToHex(md5hash);
    }

    public static String createUUID() {
        // A random UUID in upper case, 36 characters including the hyphens.
        return UUID.randomUUID().toString().toUpperCase(Locale.US);
    }

    public static void deleteFolder(File file){
        // Works depth first, removing children before their directory, because File.delete fails
        // on a non-empty directory. Each entry is renamed to its path plus the current time in ms
        // and then deleted under that new name. The results of rename and delete are not checked.
        if(file.exists()){
            if(file.isDirectory()){
                for(File f2:file.listFiles()){
                    deleteFolder(f2);
                }
            }
            File delDummy = new File(file.getAbsolutePath()+System.currentTimeMillis());
            file.renameTo(delDummy);
            delDummy.delete();
        }
    }

    /**
     *
     * @param folder
     * @param dstPath
     * @return File, created zip
     * @throws Exception
     */
    public static File zipFolder(Context context, File folder, String dstPath, ExportHelper.ZipListener listener) throws Exception{
        // Returns null when folder is missing or is not a directory. An existing file at dstPath
        // is deleted first.
        File dst = null;
        InputStream in = null;
        OutputStream out = null;
        ZipOutputStream zOut = null;

        if(folder.exists() && folder.isDirectory()){
            dst = new File(dstPath);
            if(dst.exists()){
                dst.delete();
            }
            try {
                out = new BufferedOutputStream(new FileOutputStream(dst));
                zOut = new ZipOutputStream(out);

                int zipEntryCount = 0;

                // Walks the folder one level down. Top-level files become entries under their own
                // names, and the files of each subfolder become "subfolder/name". When dstPath
                // lies inside the folder, the zip file itself is skipped, so it is not added to
                // itself.
                File[] files = folder.listFiles();
                int totalFileCount = files.length;

                for(int i=0;i<files.length;i++){
                    File fs = files[i];
                    if(fs.getAbsolutePath().equals(dst.getAbsolutePath())){
                        continue;
                    }
                    if(fs.isDirectory()){
                        // Progress is entries written divided by a total that counts each
                        // top-level item, directories included, plus the children of each
                        // directory as it is reached. Example: 2 files and a folder of 3 files
                        // give a total of 3, raised to 6 at the folder, and the last report is
                        // 5/6.
                        totalFileCount+=fs.listFiles().length;
                        for(File fs2 :fs.listFiles()){
                            if(fs2.getAbsolutePath().equals(dst.getAbsolutePath())){
                                continue;
                            }
                            readFileAndAddZipEntry(in, zOut, fs2, fs.getName());
                            zipEntryCount++;
                            if(listener!= null){
                                listener.zipProgress((float)zipEntryCount/totalFileCount);
                            }
                        }
                    } else {
                        readFileAndAddZipEntry(in, zOut, fs, null);
                        zipEntryCount++;
                        if(listener!= null){
                            listener.zipProgress((float)zipEntryCount/totalFileCount);
                        }
                    }
                }

                if(listener!= null){
                    listener.zipDone();
                }
                // finish writes the zip's central directory; closing the streams follows in the
                // finally block.
                zOut.finish();
            } finally {
                // Each stream is closed in its own try block, so one failing close does not skip
                // the others; errors from closing are ignored.
                if(in != null){
                    try {
                        in.close();
                    } catch (Exception e2){
                    }
                }
                if(out != null){
                    try {
                        out.close();
                    } catch (Exception e2){
                    }
                }
                if(zOut != null){
                    try {
                        zOut.close();
                    } catch (Exception e2){
                    }
                }
            }
        }
        return dst;
    }

    private static void readFileAndAddZipEntry(InputStream in, ZipOutputStream zOut, File fs, String subfolder) throws Exception{
        in = new BufferedInputStream(new FileInputStream(fs));
        try {
            // Transfer bytes from in to out
            byte[] b = new byte[1024];
            ZipEntry entry;
            int bytesRead = -1;

            String entryName;
            // The entry name is "subfolder/fileName" when a subfolder is given, otherwise just the
            // file name, so the zip mirrors one level of folders.
            if(subfolder!=null){
                entryName = subfolder+"/"+fs.getName();
            } else {
                entryName = fs.getName();
            }
            entry = new ZipEntry(entryName);

            // Each entry must be opened with putNextEntry, filled, and closed with closeEntry
            // before the next one starts.
            zOut.putNextEntry(entry);
            while ((bytesRead = in.read(b)) != -1) {
                zOut.write(b, 0, bytesRead);
            }
            zOut.closeEntry();
        } finally {
            in.close();
        }
    }

    /**
     * writes given project's comment to the filesystem using the commentId as filename
     * @param context
     * @param project
     * @param content
     * @param commentId
     * @return true, if successfully saved to filesystem
     */
    public static boolean writeCommentToFile(Context context, Project project, String content, String commentId){
        // Only non-empty content is written. The project folder is not created here, so a missing
        // folder makes the write fail and false is returned. The file is "{commentId}.txt" in
        // UTF-16LE with a byte order mark, and it replaces any earlier file.
        boolean saved = false;
        try {
            if (content != null && content.length() > 0) {
                String exportPath = getProjectFolder(context, project.getName(), false) +"/"+commentId+".txt";
                saved = writeStringToFile(content, exportPath, "UTF-16LE", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  saved;
    }

    /**
     * writes given project's memo to the filesystem using the memoId as filename
     * @param context
     * @param project
     * @param content
     * @param memoId
     * @return true, if successfully saved to filesystem
     */
    public static boolean writeMemoToFile(Context context, Project project, String content, String memoId) {
        boolean saved = false;
        try {
            // The project folder must already exist. Empty content still gives a file, because the
            // export lists a data source for every memo.
            if(content != null){
                String exportPath = getProjectFolder(context, project.getName(), false)+"/"+memoId+".txt";
                // With empty content the file holds just the byte order mark. Null content writes
                // nothing and returns false.
                saved = writeStringToFile(content, exportPath, "UTF-16LE", true);
            }
        }catch (IOException e) {
            e.printStackTrace();
        }
        return  saved;
    }

    /**
     *
     * writes content of current doc to file
     *
     * @param doc - text document
     * @param newContent - changed content to persist in file
     */
    public static boolean writeTxtDocToFile(Context context, Doc doc, String newContent){
        // Null or empty text is not written and gives false, leaving the doc's old file as it was.
        // The path comes from the doc's project and data source file name.
        boolean saved = false;
        try {
            if (newContent != null && newContent.length() > 0) {
                String path = getDocPath(context, doc);

                saved = writeTxtDocToFile(context, path, newContent);

            }
        }catch (IOException e) {
            e.printStackTrace();
        }
        return saved;
    }

    public static boolean writeTxtDocToFile(Context context, String path, String newContent){
        boolean saved = false;
        // Same empty check as the Doc overload, because this overload is also called directly, for
        // example by convertTextToUtf16LE.
        if (newContent != null && newContent.length() > 0) {
            saved = writeStringToFile(newContent, path, "UTF-16LE", true);
        }
        return saved;
    }

    protected static boolean writeStringToFile(String content, String path, String encoding, boolean bom) {
        boolean saved;
        File file = new File(path);
        // The old file is deleted before the new one is opened, so a write that fails afterwards
        // leaves no earlier version behind.
        if(file.exists()){
            file.delete();
        }
        try {
            // Create file
            Writer out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(path), encoding));

            try {
                // In UTF-16LE the mark U+FEFF is stored as the bytes FF FE. Java's UTF-16LE
                // decoder keeps that mark as the first character of text read back, so the
                // contains check stops a second mark being added when such text is saved again.
                if (bom && !content.contains("\uFEFF")) {
                    out.write("\uFEFF");
                }
                out.write(content);
            } finally {
                // Close the stream
                out.close();
            }
            // Returns true only when writing and closing raised no IOException. An unsupported
            // encoding name also ends in the catch, because UnsupportedEncodingException is an
            // IOException.
            saved = true;
        } catch (IOException e) {
            saved = false;
            e.printStackTrace();
        }
        return saved;
    }

    /**
     * Always reads as UTF-16LE, whatever origEncoding holds, because convertFromOriginal is passed
     * as false.
     */
    public static String readTxtFile(String path, Context context, String origEncoding){
        return readTxtFile(path, context, false, origEncoding);
    }

    /**
     * With convertFromOriginal false the file is read as UTF-16LE, the format the writers produce.
     * With true it is read in origEncoding, or the platform default when that is null. readLine
     * splits on \n, \r or \r\n, and each line gets '\n' appended, so "a\r\nb" becomes "a\nb\n". A
     * missing file gives "", and an IOException part way returns the lines read so far.
     */
    public static String readTxtFile(String path, Context context, boolean convertFromOriginal, String origEncoding) {
        String result = "";
        StringBuffer sb = new StringBuffer();

        BufferedReader br;
        File file = new File(path);
        String sCurrentLine;

        if(file != null && file.exists()) {
            try {
                if (convertFromOriginal) {
                    if (origEncoding != null) {
                        br = new BufferedReader(new InputStreamReader(new FileInputStream(file), origEncoding));
                    } else {
                        br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                    }
                } else {
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-16LE"));
                }

                while ((sCurrentLine = br.readLine()) != null) {
                    sb.append(sCurrentLine);
                    sb.append('\n');
                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(sb!=null) {
            result = sb.toString();
        }

        return result;
    }

    /**
     * One mebibyte, 1048576 bytes: the size of each end of a large file that the checksum reads.
     */
    private static int oneMB = 1024 * 1024;
    /**
     * Files strictly larger than this byte count get the partial checksum. The value is above 2 MB
     * (2097152 bytes), so the skip distance computed later is positive.
     */
    private static int threshold = 2411725;

    /**
     * Returns the raw 16-byte MD5 digest. Files up to threshold are hashed in full. Larger ones
     * are hashed over their first and last megabyte only, so changes confined to the middle do not
     * alter the result.
     */
    private static byte[] createFileChecksum(File file) throws Exception {
        long fileSize = file.length();
        boolean isBiggerThanThreshold = fileSize > threshold;

        InputStream fis = new FileInputStream(file);

        try {
            byte[] buffer = new byte[1024];
            MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead;
            int totalRead = 0;

            // The first loop hashes bytes until exactly oneMB have been read, that is 1024 reads
            // of 1024 bytes, or until the stream ends.
            if (isBiggerThanThreshold) {
                do {
                    numRead = fis.read(buffer, 0, buffer.length);
                    if (numRead > 0) {
                        complete.update(buffer, 0, numRead);
                        totalRead += numRead;
                    }
                } while (totalRead != oneMB && numRead != -1);

                // optimized check - move to the end of the last MB and read this mb
                long startOfSecondMB = fileSize - (oneMB*2);
                // skip counts from the current position, which is 1 MB in, so skipping fileSize
                // minus 2 MB lands 1 MB before the end. Example: for a 5 MB file, bytes 0 to 1 MB
                // are hashed, 3 MB are skipped, and the last 1 MB is read to the end.
                long skipped = fis.skip(startOfSecondMB);

                int diff = 0;
                if(skipped != startOfSecondMB){
                    diff = (int)(startOfSecondMB - skipped);
                }
                totalRead = 0;

                do {
                    numRead = fis.read(buffer, diff, buffer.length);
                    diff = 0;
                    if (numRead > 0) {
                        complete.update(buffer, 0, numRead);
                        totalRead += numRead;
                    }
                } while (numRead != -1);
            } else {
                do {
                    // Small files are hashed over every byte until read returns -1.
                    numRead = fis.read(buffer, 0, buffer.length);
                    if (numRead > 0) {
                        complete.update(buffer, 0, numRead);
                    }
                } while (numRead != -1);
            }

            return complete.digest();
        } finally {
            fis.close();
        }
    }

    public static boolean isJellyBeanOrHigher() {
        // True on API 16 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isIceCreamSandwich(){
        // True only on API 14 and 15, not on any later version.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    public static boolean isKitKatOrHigher(){
        // True on API 19 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static String generateMD5Checksum(File file) throws Exception {
        // Each byte becomes two lowercase hex digits. Adding 0x100 forces a three-digit hex string
        // whose leading "1" is then dropped, so 0x0A gives "10a" and then "0a". The 16 digest
        // bytes give 32 characters.
        byte[] b = createFileChecksum(file);
        String result = "";

        for (int i=0; i < b.length; i++) {
            result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return result;
    }

    /**
     * Returns true, if the given project does not already have a memo with given title
     *
     * @param p
     * @param title
     * @return
     */
    public static boolean isMemoTitleAvailable(Project p, String title){
        // Titles are compared case-sensitively with equals. Memos with a null name never block a
        // title, and a null title always counts as available.
        for(int i=0;i<p.getMemos().size();i++){
            if(p.getMemos().get(i).getName()!= null && p.getMemos().get(i).getName().equals(title)){
                // memo with given title is already available
                return false;
            }
        }
        return true;
    }

    private static float interpolate(float a, float b, float proportion) {
        // Linear blend: proportion 0 gives a, 1 gives b and 0.5 the midpoint; values outside 0..1
        // extrapolate.
        return (a + ((b - a) * proportion));
    }

    /** Returns an interpolated color, between a and b */
    public static int interpolateColor(int a, int b, float proportion) {
        // Blends hue, saturation and value separately, reusing hsvb to hold the result. HSVToColor
        // without an alpha argument gives a fully opaque colour, so the alpha of a and b is
        // dropped.
        float[] hsva = new float[3];
        float[] hsvb = new float[3];
        Color.colorToHSV(a, hsva);
        Color.colorToHSV(b, hsvb);
        for (int i = 0; i < 3; i++) {
            hsvb[i] = interpolate(hsva[i], hsvb[i], proportion);
        }
        return Color.HSVToColor(hsvb);
    }

    /**
     * Returns {lon, lat} in that order. Both stay -1 when either EXIF GPS coordinate tag is
     * missing.
     */
    public static float[] getLonLat(ExifInterface exif) {
        String LONGITUDE = "GPSLongitude";

        float lat = -1;
        float lon = -1;
        String imgLonDMS = exif.getAttribute(LONGITUDE);

        String imgLatDMS = exif.getAttribute("GPSLatitude");
        if (imgLatDMS != null && imgLonDMS != null) {
            lat = convertToDegree(imgLatDMS);
            lon = convertToDegree(imgLonDMS);
            // South and west are negative.
            if ("S".equals(exif.getAttribute("GPSLatitudeRef"))) lat = -lat;
            if ("W".equals(exif.getAttribute("GPSLongitudeRef"))) lon = -lon;
        }
        return new float[]{lon,lat};
    }

    public static float convertToDegree(String stringDMS){
        // EXIF stores each coordinate as three rationals, "deg/den,min/den,sec/den". Example:
        // "52/1,30/1,3600/100" gives 52 + 30/60 + 36/3600 = 52.51. The sign is not part of this
        // string; getLonLat applies it from the ref tags. A string without three parts, each with
        // a slash, throws.
        float result = -1;
        String[] DMS = stringDMS.split(",", 3);
        String[] stringD = DMS[0].split("/", 2);
        Double D0  = new Double(stringD[0]);
        Double D1 = new Double(stringD[1]);
        Double FloatD = D0 / D1;
        String[] stringM = DMS[1].split("/", 2);
        Double M0 = new Double(stringM[0]);
        Double M1 = new Double(stringM[1]);
        Double FloatM = M0 / M1;
        String[] stringS = DMS[2].split("/", 2);
        Double S0 = new Double(stringS[0]);
        Double S1 = new Double(stringS[1]);
        Double FloatS = S0 / S1;
        result = new Float(FloatD + (FloatM / 60) + (FloatS / 3600));
        return result;
    }
}
