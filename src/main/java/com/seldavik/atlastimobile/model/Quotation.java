/*
 * Represents one coded segment of a document, located either by a time range or by start and end
 * pixel points plus absolute text offsets, and carries its attached codes and an optional comment.
 * It supplies the SQLite table and column names for quotations and travels as a Parcelable whose
 * read and write orders mirror each other. Thumbnails go into a static LruCache shared by all
 * quotations and are filled through setThumbnail.
 */
package com.seldavik.atlastimobile.model;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.LruCache;

import com.seldavik.atlastimobile.util.Util;

import java.util.ArrayList;

public class Quotation implements Parcelable, Commentable {
	
	
	public static final String TABLE_QUOTATIONS = "quotation";





	//-- attributes
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_PARENT_DOC = "p_doc";
	public static final String KEY_AUTHOR = "author";
	public static final String KEY_C_DATE = "cDate";
	public static final String KEY_M_DATE = "mDate";
	public static final String KEY_START_POS_X = "start_pos_x";
	public static final String KEY_START_POS_Y = "start_pos_y";
	public static final String KEY_END_POS_X = "end_pos_x";
	public static final String KEY_END_POS_Y = "end_pos_y";
	public static final String KEY_COMMENT = "comment";
	public static final String KEY_PARENT_PROJECT = "p_project";
	public static final String KEY_UUID = "quotation_uuid";
	public static final String KEY_STARTTIME = "startime";
	public static final String KEY_ENDTIME = "endtime";
	public static final String KEY_ABSOLUTE_TXT_START = "absolute_text_start";
	public static final String KEY_ABSOLUTE_TXT_END = "absolute_text_end";
	
	
	/**
	 * Unlike the projects table, this table has no UNIQUE constraint, and the uuid column is plain
	 * TEXT.
	 */
	public static final String CREATE_QUOTATIONS_TABLE = "CREATE TABLE " + TABLE_QUOTATIONS
            + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_NAME + " TEXT,"
            + KEY_PARENT_DOC + " TEXT,"
            + KEY_AUTHOR + " TEXT,"
            + KEY_C_DATE + " DATE,"
            + KEY_M_DATE + " DATE, "
            + KEY_STARTTIME + " LONG, "
            + KEY_ENDTIME + " LONG, "
            + KEY_START_POS_X + " INTEGER, "
            + KEY_START_POS_Y + " INTEGER, "
            + KEY_END_POS_X + " INTEGER, "
            + KEY_END_POS_Y + " INTEGER, "
            + KEY_COMMENT + " TEXT, "
            + KEY_PARENT_PROJECT + " TEXT, "
            + KEY_UUID + " TEXT, "
            + KEY_ABSOLUTE_TXT_START + " INTEGER, "
            + KEY_ABSOLUTE_TXT_END + " INTEGER" + ")";

	
	// identification
	String name;
	/**
	 * -1 means unset; getLoc treats any startTime above -1 as a time-based quotation.
	 */
	long startTime = -1;
	long endTime = -1;
	/**
	 * Character offsets into the document text, or -1 when the quotation has none.
	 */
	int absoluteTextStartPos = -1;
	int absoluteTextEndPos = -1;
	
	// user info
	String author;
	
	// dates
	long cDate;
	long mDate;
	
	// view-dependent
	String parentDocument;
	String parentProject;
	/**
	 * Pixel coordinates; setStartPoint and setEndPoint truncate float points toward zero, e.g.
	 * 12.9 becomes 12.
	 */
	int startX;
	int startY;
	int endX;
	int endY;
	
	// content
	ArrayList<Code> codes;
	
	/**
	 * Row id carried through the Parcel; the public constructor leaves it at 0.
	 */
	int id;
	
	// settings
	String comment;
	String uuid;
	
	public static final int DEFAULT_QUICK_QUOTATION_TIME = 1000;
	
	/**
	 * Every new quotation gets a fresh uuid, the device name as author, both dates set to now and
	 * an empty code list, so addCode works right away.
	 */
	public Quotation(){
		this.codes = new ArrayList<Code>();
		this.author = Util.getDeviceName();
		this.uuid = Util.createUUID();
		this.cDate = System.currentTimeMillis();
		this.mDate = System.currentTimeMillis();
	}
	
	/**
	 * Uses the time form when startTime is set, e.g. 1500 and 3000 give "1500, 3000!"; otherwise
	 * the point form, e.g. (10,20) to (30,40) gives "10 @ 20, 30 @ 40!".
	 */
	public String getLoc(){
		return (startTime > -1) ? startTime + ", " + endTime + "!" : startX + " @ " + startY + ", " + endX + " @ " + endY + "!";
	}

	
	public String getParentDocument() {
		return parentDocument;
	}
	
	public void setParentDocument(String parentDocument) {
		this.parentDocument = parentDocument;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public ArrayList<Code> getCodes() {
		return codes;
	}

	public void setCodes(ArrayList<Code> codes) {
		this.codes = codes;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getAbsoluteTextStartPos() {
		return absoluteTextStartPos;
	}

	public void setAbsoluteTextStartPos(int pos) {
		this.absoluteTextStartPos = pos;
	}
	
	public int getAbsoluteTextEndPos() {
		return absoluteTextEndPos;
	}

	public void setAbsoluteTextEndPos(int pos) {
		this.absoluteTextEndPos = pos;
	}
	
	@Override	
	public String getComment() {
		return comment;
	}
	
	@Override	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	
	@Override
	public String getCommentId() {
		// Empty when there is no comment, otherwise "comment_" plus the uuid field, read directly
		// rather than through getUuid.
		return (comment != null && comment.length() >= 1) ? "comment_" + uuid : "";
	}



	public String getParentProject() {
		return parentProject;
	}



	public void setParentProject(String parentProject) {
		this.parentProject = parentProject;
	}



	/**
	 * Creates and keeps a uuid when none is set, for instance after a Parcel that carried null, so
	 * cache keys and links always receive a non-null value.
	 */
	public String getUuid() {
		if (uuid == null){
			uuid = Util.createUUID();
		}
		return uuid;
	}



	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	@Override
	public String toString(){
		return "QUOTATION: " + startTime + " - " + endTime + ", startPos: " + startX + "/" + startY + ", endPos: " + endX + "/" + endY;
	}
	
	public static final Parcelable.Creator<Quotation> CREATOR
	= new Parcelable.Creator<Quotation>() {
		public Quotation createFromParcel(Parcel in) {
			return new Quotation(in);
		}

		public Quotation[] newArray(int size) {
			return new Quotation[size];
		}
	};

	/**
	 * Field order must match writeToParcel exactly; requestThumbUpdate and the thumbnail are not
	 * carried.
	 */
	private Quotation(Parcel in) {
		this.parentDocument = in.readString();
		this.author = in.readString();
		this.id = in.readInt();
		this.name = in.readString();
		this.startTime = in.readLong();
		this.endTime = in.readLong();
		this.startX = in.readInt();
		this.startY = in.readInt();
		this.endX = in.readInt();
		this.endY = in.readInt();
		this.cDate = in.readLong();
		this.mDate = in.readLong();
		this.comment = in.readString();
		if (codes == null){
			this.codes = new ArrayList<Code>();
		}
		// readTypedList needs an existing list to fill, hence the empty list created just above.
		in.readTypedList(codes, Code.CREATOR);
		this.parentProject = in.readString();
		this.uuid = in.readString();
		this.absoluteTextStartPos = in.readInt();
		this.absoluteTextEndPos = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.parentDocument);
		out.writeString(this.author);
		out.writeInt(this.id);
		out.writeString(this.name);
		out.writeLong(this.startTime);
		out.writeLong(this.endTime);
		out.writeInt(this.startX);
		out.writeInt(this.startY);
		out.writeInt(this.endX);
		out.writeInt(this.endY);
		out.writeLong(this.cDate);
		out.writeLong(this.mDate);
		out.writeString(this.comment);
		out.writeTypedList(codes);
		out.writeString(parentProject);
		out.writeString(uuid);
		out.writeInt(absoluteTextStartPos);
		out.writeInt(absoluteTextEndPos);
	}

	public int getStartX() {
		return startX;
	}

	/**
	 * The (int) cast drops the fraction toward zero, so (-0.5, 7.9) stores (0, 7).
	 */
	public void setStartPoint(PointF p){
		this.startX = (int) p.x;
		this.startY = (int) p.y;
	}
	
	public void setEndPoint(PointF p){
		this.endX = (int) p.x;
		this.endY = (int) p.y;
	}
	
	
	public void setStartX(int startX) {
		this.startX = startX;
	}

	public int getStartY() {
		return startY;
	}

	public void setStartY(int startY) {
		this.startY = startY;
	}

	public int getEndX() {
		return endX;
	}

	public void setEndX(int endX) {
		this.endX = endX;
	}

	public int getEndY() {
		return endY;
	}

	public void setEndY(int endY) {
		this.endY = endY;
	}

	/**
	 * Relies on codes being non-null, which both constructors provide unless setCodes(null) has
	 * been called.
	 */
	public void addCode(Code c){
		codes.add(c);
	}

	/**
	 * Replaces the contents of the existing list in place, so any other holder of that list object
	 * sees the new codes.
	 */
	public void swapCodes(ArrayList<Code> newCodes) {
		this.codes.clear();
		this.codes.addAll(newCodes);
	}
	
	Bitmap thumbnail;
	public boolean requestThumbUpdate = false;
	/**
	 * The field always takes b, but the shared cache keeps any earlier bitmap under this uuid and
	 * skips null, so another instance with the same uuid reads the older image until
	 * removeFromCache is called.
	 */
	public void setThumbnail(Bitmap b) {
		addBitmapToQThumbCache(this, b);
		this.thumbnail = b;
	}
	
	/**
	 * Reads through to the shared cache only while the field is empty; a null result is not
	 * remembered, so the lookup repeats on every call.
	 */
	public Bitmap getThumbnail() {
		if (thumbnail == null){
			thumbnail = getQThumbFromCache(this);
		}
		return thumbnail;
	}
	
	static LruCache<String, Bitmap> qThumbCache;
	/**
	 * The quotation thumbnail cache, shared across all quotations and keyed by uuid.
	 */
	private static LruCache<String, Bitmap> getQThumbCache() {
		// Uses the same sizing as the project image cache: one eighth of the heap limit in KB,
		// with each bitmap measured in KB.
		if (qThumbCache == null){
	        // Get max available VM memory, exceeding this amount will throw an
	        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
	        // int in its constructor.
	        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	
	        // Use 1/8th of the available memory for this memory cache.
	        final int cacheSize = maxMemory / 8;
	        // sizeOf counts each bitmap in kilobytes, the unit of cacheSize.
	        qThumbCache = new LruCache<String, Bitmap>(cacheSize) {
	            @Override
	            protected int sizeOf(String key, Bitmap bitmap) {
	                return bitmap.getByteCount() / 1024;
	            }
	        };
		}
		return qThumbCache;
	}

	private static Bitmap getQThumbFromCache(Quotation q) {
		// getUuid may assign a new uuid here, so looking up a quotation that has none gives it an
		// id as a side effect.
		return getQThumbCache().get("" + q.getUuid());
	}

	private static void addBitmapToQThumbCache(Quotation q, Bitmap bitmap) {
		if ((getQThumbCache().get("" + q.getUuid()) == null) && (bitmap != null)) {
			getQThumbCache().put("" + q.getUuid(), bitmap);
		}
	}
	
	
	public static void removeFromCache(Quotation q){
		getQThumbCache().remove("" + q.getUuid());
	}
	
	
	// for sorting quotations
	public static final int SORT_BY_DEFAULT = 0;
	/**
	 * Together with SORT_BY_DEFAULT these are sort-mode values 0 to 4 for callers; nothing in this
	 * class reads them.
	 */
	public static final int SORT_BY_CREATION_DATE_ASC = 1;
	public static final int SORT_BY_CREATION_DATE_DESC = 2;
	public static final int SORT_BY_LOC_IN_DOC_ASC = 3;
	public static final int SORT_BY_LOC_IN_DOC_DESC = 4;
}
