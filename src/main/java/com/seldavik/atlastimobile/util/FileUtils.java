package com.seldavik.atlastimobile.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked or shared Uri into a file path the import can read.
 */
public class FileUtils {

    /**
     * Returns a readable path for the Uri, or null on failure. A file Uri gives its own path; a
     * content Uri gives the MediaStore file when it is readable, and otherwise a copy kept in the
     * app's "imports" folder under the content's display name. The copy is not deleted, as the
     * doc is copied from it only after the user confirms. Does I/O, so call it off the UI thread.
     */
    public static String getPath(Context ctx, Uri uri, String mimeType) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String data = queryString(ctx, uri, MediaStore.MediaColumns.DATA);
        if (data != null && new File(data).canRead()) {
            return data;
        }

        String name = queryString(ctx, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        if (name == null) {
            return null;
        }
        // A name must not reach into other folders.
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.length() == 0) {
            return null;
        }
        // The extension later tells the doc's type apart, so a bare name gets one from the MIME
        // type when that is a concrete one.
        if (!name.contains(".") && mimeType != null) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (ext != null) {
                name = name + "." + ext;
            }
        }

        File dir = new File(ctx.getFilesDir(), "imports");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File out = new File(dir, name);
        InputStream in = null;
        OutputStream os = null;
        try {
            in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            os = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
        } catch (Exception e) {
            out.delete();
            return null;
        } finally {
            close(in);
            close(os);
        }
        return out.getAbsolutePath();
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // Nothing left to do.
            }
        }
    }

    /**
     * Reads one string column of the first row, or null if the provider has no such value.
     */
    private static String queryString(Context ctx, Uri uri, String column) {
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(column);
                if (i >= 0) {
                    return c.getString(i);
                }
            }
        } catch (Exception e) {
            // Some providers reject columns they do not know.
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }
}
