/*
 * Models a code in a project. Its string constants build the SQLite codes table and the table
 * linking codes to quotations, and its fields mirror the code columns. The public constructor
 * fills the defaults for a new code. The private Parcel constructor restores a code written by
 * writeToParcel, so the two parcel methods must keep the same field order. As a Commentable, it
 * derives its comment id from the uuid.
 */
package com.seldavik.atlastimobile.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.seldavik.atlastimobile.util.Util;

public class Code implements Parcelable, Commentable {

    public static final String TABLE_CODES = "atlas_codes";
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_PARENT_PROJECT = "code_parent_project";
    public static final String KEY_C_DATE = "cDate";
    public static final String KEY_M_DATE = "mDate";
    public static final String KEY_COLOR = "color";
    public static final String KEY_AUTHOR = "author";
    public static final String KEY_CODE_COMMENT = "code_comment";
    public static final String KEY_CODE_UUID = "code_uuid";
    public static final String TABLE_MATCH_CODE_QUOTATION = "atlas_codes_quotation";
    public static final String KEY_MATCH_ID = "id";
    public static final String KEY_MATCH_CODE_ID = "match_code_id";
    public static final String KEY_MATCH_QUOTATION_ID = "match_quotation_id";
    public static final String KEY_MATCH_PARENT_PROJECT = "match_parent_project";
    public static final Creator<Code> CREATOR = new Creator<Code>() {
        public Code createFromParcel(Parcel in) {
            return new Code(in);
        }

        public Code[] newArray(int size) {
            return new Code[size];
        }
    };
    /**
     * The UNIQUE pair means a name can appear only once per parent project; SQLite rejects an
     * insert or update that repeats an existing name and project pair.
     */
    public static final String CREATE_CODES_TABLE = "CREATE TABLE " + TABLE_CODES + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_NAME + " TEXT,"
            + KEY_COLOR + " INTEGER,"
            + KEY_AUTHOR + " TEXT,"
            + KEY_C_DATE + " LONG,"
            + KEY_M_DATE + " LONG, "
            + KEY_CODE_COMMENT + " TEXT, "
            + KEY_PARENT_PROJECT + " TEXT, "
            + KEY_CODE_UUID + " TEXT, "
            + "UNIQUE(" + KEY_NAME + ", "
            + KEY_PARENT_PROJECT + "))";
    /**
     * Each row links one code id to one quotation id within a project; the unique triple keeps the
     * same link from being stored twice.
     */
    public static final String CREATE_MATCH_CODES_QUOTATION_TABLE = "CREATE TABLE " + TABLE_MATCH_CODE_QUOTATION + "("
            + KEY_MATCH_ID + " INTEGER PRIMARY KEY,"
            + KEY_MATCH_CODE_ID + " INTEGER,"
            + KEY_MATCH_QUOTATION_ID + " INTEGER, "
            + KEY_MATCH_PARENT_PROJECT + " TEXT, "
            + "UNIQUE(" + KEY_MATCH_CODE_ID + ", "
            + KEY_MATCH_QUOTATION_ID + ", "
            + KEY_MATCH_PARENT_PROJECT + "))";
    int id;
    String name;
    String author;
    long cDate;
    long mDate;
    int color;
    String comment;
    String parentProject;
    String uuid;
    int qCount;
    int cCount;

    /**
     * A new code gets a fresh uuid, white as its color, the device name as author and the current
     * time for creation and modification. id stays 0, and name and parentProject stay null until
     * they are set.
     */
    public Code() {
        this.uuid = Util.createUUID();
        this.color = Color.WHITE;
        this.author = Util.getDeviceName();
        this.cDate = System.currentTimeMillis();
        this.mDate = System.currentTimeMillis();
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public long getcDate() {
        return cDate;
    }

    public void setcDate(long cDate) {
        this.cDate = cDate;
    }

    public long getmDate() {
        return mDate;
    }

    public void setmDate(long mDate) {
        this.mDate = mDate;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getComment() {
        return comment;
    }

    @Override
    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String getCommentId() {
        // Returns comment_ plus the uuid only when the comment has at least one character, and an
        // empty string otherwise; for example, uuid u1 with comment ok gives comment_u1.
        return (comment != null && comment.length() >= 1) ? "comment_" + uuid : "";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setParentProject(String parentProjectName) {
        parentProject = parentProjectName;
    }

    public String getParentProject() {
        return parentProject;
    }

    public String toString() {
        return "Code: " + name + ", Color: " + color;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order (author, id, name, cDate, mDate, color, comment, parentProject, uuid) must
     * match Code(Parcel) exactly. qCount and cCount are not written, so they come back as 0.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(author);
        out.writeInt(id);
        out.writeString(name);
        out.writeLong(cDate);
        out.writeLong(mDate);
        out.writeInt(color);
        out.writeString(comment);
        out.writeString(parentProject);
        out.writeString(uuid);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them, so a new field must be added at the
     * same position in both methods.
     */
    private Code(Parcel in) {
        author = in.readString();
        id = in.readInt();
        name = in.readString();
        cDate = in.readLong();
        mDate = in.readLong();
        color = in.readInt();
        comment = in.readString();
        parentProject = in.readString();
        uuid = in.readString();
    }
}
