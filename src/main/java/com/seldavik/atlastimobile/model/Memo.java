/*
 * Models a memo of a project, with name, content, parent project name, author, timestamps and
 * UUID. It is stored as a row of atlas_memos and passed between components as a Parcelable.
 */
package com.seldavik.atlastimobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.seldavik.atlastimobile.util.Util;

public class Memo implements Parcelable, Renamable {


	/**
	 * Memos are unique by memo_uuid alone, so several may share a name within a project, and the
	 * column names must match the KEY_ constants.
	 */
	public static final String CREATE_MEMOS_TABLE = "CREATE TABLE atlas_memos("+
			"id INTEGER PRIMARY KEY," +
			"name TEXT," +
			"memo_content TEXT," +
			"p_project TEXT,"+
			"author TEXT,"+
			"cDate LONG,"+
			"mDate LONG, "+
			"memo_uuid TEXT, " +                                             
			"UNIQUE(memo_uuid))";

	public static final String TABLE_MEMOS = "atlas_memos";

	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_CONTENT = "memo_content";
	public static final String KEY_PARENT_PROJECT = "p_project"; 
	public static final String KEY_AUTHOR = "author";
	public static final String KEY_C_DATE = "cDate";
	public static final String KEY_M_DATE = "mDate";
	public static final String KEY_UUID = "memo_uuid";

	public static final Parcelable.Creator<Memo> CREATOR = new Parcelable.Creator<Memo>() {
		@Override
		public Memo createFromParcel(Parcel in) {
			return new Memo(in);
		}
		@Override
		public Memo[] newArray(int size) {
			return new Memo[size];
		}
	};

	String name;
	String uuid;
	String parentProject;
	String author;
	long cDate;
	long mDate;
	String content;

	/**
	 * Gives a fresh UUID and the device name as author; timestamps stay 0, and name and content
	 * stay null until set.
	 */
	public Memo() {
		this.uuid = Util.createUUID();
		this.author = Util.getDeviceName();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getParentProject() {
		return parentProject;
	}

	public void setParentProject(String parentProject) {
		this.parentProject = parentProject;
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

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The private constructor reads these fields in exactly this order.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(content);
		out.writeString(parentProject);
		out.writeString(author);
		out.writeLong(cDate);
		out.writeLong(mDate);
		out.writeString(uuid);
	}

	/**
	 * Does not call the no-argument constructor, so UUID and author come only from the parcel.
	 */
	private Memo(Parcel in) {
		name =  in.readString();
		content =  in.readString();
		parentProject = in.readString();
		author = in.readString();
		cDate = in.readLong();
		mDate = in.readLong();
		uuid = in.readString();
	}

	/**
	 * Shows at most the first 20 characters of content: a 30-character content is cut to 20, and a
	 * null content prints as "null".
	 */
	@Override
	public String toString() {
		return (content != null && content.length() > 20) ? "MEMO: " + name + ": " + content.substring(0, 20) : "MEMO: " + name + ": " + content;
	}

}
