/*
 * Describes a document's source file through an id, a MIME type, a file name and a temporary path,
 * and can be passed through a Parcel. Its helpers derive a short export type from the MIME string
 * and split the file name at its last dot.
 */
package com.seldavik.atlastimobile.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DataSource implements Parcelable {

    String id;
    String mime;
    String fileName;
    String tempOriginalPath;

    public DataSource() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // Stores the id with a ds_ prefix, so setId("7") makes getId return ds_7. The Parcel
        // constructor assigns the field directly, so an unparcelled id does not get a second
        // prefix.
        this.id = "ds_" + id;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public String getExportMime() {
        String ret = "";
        // The checks run in the order image, video, audio, text, and the first substring found
        // wins; for example, video/mp4 gives vid. mime must be non-null at this point.
        if (mime.contains("image")) {
            ret = "bmp";
        } else if (mime.contains("video")) {
            ret = "vid";
        } else if (mime.contains("audio")) {
            ret = "snd";
        } else if (mime.contains("text")) {
            ret = "text/plain";
        } else {
            ret = "unknown";
        }
        return ret;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTempOriginalPath() {
        return tempOriginalPath;
    }

    public void setTempOriginalPath(String fullPath) {
        this.tempOriginalPath = fullPath;
    }

    public String getFileExtension() {
        // Example: clip.mp4 gives mp4. A name without a dot gives back the whole name, because
        // lastIndexOf returns -1 and the start index becomes 0.
        return (fileName != null) ? fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()) : "";
    }

    public String getName() {
        // Example: clip.mp4 gives clip. A name without a dot makes lastIndexOf return -1, and
        // substring then throws.
        return (fileName != null) ? fileName.substring(0, fileName.lastIndexOf(".")) : "";
    }

    @Override
    public String toString() {
        return "DATA SOURCE: " + fileName + " (" + mime + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order id, fileName, mime, tempOriginalPath must match the private constructor below.
        out.writeString(id);
        out.writeString(fileName);
        out.writeString(mime);
        out.writeString(tempOriginalPath);
    }

    public static final Parcelable.Creator<DataSource> CREATOR
            = new Parcelable.Creator<DataSource>() {
        public DataSource createFromParcel(Parcel in) {
            return new DataSource(in);
        }

        public DataSource[] newArray(int size) {
            return new DataSource[size];
        }
    };

    private DataSource(Parcel in) {
        id = in.readString();
        fileName = in.readString();
        mime = in.readString();
        tempOriginalPath = in.readString();
    }
}
