/*
 * Holds one project's identity, dates, documents, codes and memos, moves it between Android
 * components as a Parcelable, and names the SQLite columns it is stored under. Its lists are
 * filled through setters or by the Parcel constructor. getPrimDocs and getCodes create empty lists
 * on demand, but getMemos does not. getAllDataSources walks the project, its documents, their
 * quotations, its codes and its memos, builds one DataSource per file and hands comment and memo
 * text to Util. Thumbnail and header bitmaps live in one static LruCache shared by every Project,
 * keyed by uuid plus a suffix.
 */
package com.seldavik.atlastimobile.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.LruCache;

import com.seldavik.atlastimobile.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class Project implements Parcelable, Renamable, Commentable, Locatable {

	
	public static final String TABLE_PROJECTS = "projects";

	//-- attributes
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_AUTHOR = "author";
	public static final String KEY_C_DATE = "cDate";
	public static final String KEY_M_DATE = "mDate";
	public static final String KEY_PROJECT_UUID = "projectUUID";
	public static final String KEY_PROJECT_STORAGE_PLACE = "projectStoragePlace";
	public static final String KEY_PROJECT_FOLDER = "projectFolder";
	public static final String KEY_PROJECT_COMMENT = "projectComment";

	
	/**
	 * The UNIQUE constraint on name rejects a second project row with the same name; the date
	 * columns hold epoch milliseconds from System.currentTimeMillis.
	 */
	public static final String CREATE_PROJECTS_TABLE = "CREATE TABLE " + TABLE_PROJECTS
            + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_NAME + " TEXT,"
            + KEY_AUTHOR + " TEXT,"
            + KEY_C_DATE + " LONG,"
            + KEY_M_DATE + " LONG, "
            + KEY_PROJECT_FOLDER + " TEXT, "
            + KEY_PROJECT_COMMENT + " TEXT, "
            + KEY_PROJECT_UUID + " TEXT, "
            + KEY_PROJECT_STORAGE_PLACE + " INTEGER,"
            + " UNIQUE(" + KEY_NAME + ")"
            + ")";
	
	// identification
	String name;
	/**
	 * Random id from Util.createUUID that keys the image cache entries and the comment file name,
	 * so after setUuid the images cached under the old id are no longer found.
	 */
	String uuid;
	boolean useExternalSD;
	
	// user info
	String author;
	ArrayList<String> coAuthors;
	
	// dates
	long cDate;
	long mDate;
	
	// content
	ArrayList<Doc> primDocs;
	ArrayList<Code> codes;
	ArrayList<Memo> memos;
	
	//upload Info
	String projectFolder;
	
	// settings
	ProjectSettings settings;
	String comment;
	
	/**
	 * Only the dates are set here; name, uuid and every list stay null until set, and only
	 * getPrimDocs and getCodes fill in empty lists later.
	 */
	public Project(){
		this.cDate = System.currentTimeMillis();
		this.mDate = System.currentTimeMillis();
	}
	
	/**
	 * If Util.getProjectFolder throws IOException, the trace is printed and projectFolder stays
	 * null while construction still succeeds; primDocs is left null here.
	 */
	public Project(String name, Context c){
		this.name = name;
		this.uuid = Util.createUUID();
		this.author = Util.getDeviceName();
		this.cDate = System.currentTimeMillis();
		this.mDate = System.currentTimeMillis();
		try {
			projectFolder = Util.getProjectFolder(c, name);
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.codes = new ArrayList<Code>();
		this.memos = new ArrayList<Memo>();
	}
	
	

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
	
	public String getFormattedCDate(){
		return Util.getFormattedDate(cDate, null);
	}

	public long getmDate() {
		return mDate;
	}
	
	public String getFormattedMDate(){
		return Util.getFormattedDate(mDate, null);
	}

	public void setmDate(long mDate) {
		this.mDate = mDate;
	}
	
	public boolean isUseExternalSD() {
		return useExternalSD;
	}

	public void setUseExternalSD(boolean useExternalSD) {
		this.useExternalSD = useExternalSD;
	}

	public ArrayList<String> getCoAuthors() {
		return coAuthors;
	}

	public void setCoAuthors(ArrayList<String> coAuthors) {
		this.coAuthors = coAuthors;
	}

	/**
	 * Creates and keeps an empty list on the first call, so callers can add to the returned list
	 * directly.
	 */
	public ArrayList<Doc> getPrimDocs() {
		if (primDocs == null){
			primDocs = new ArrayList<Doc>();
		}
		return primDocs;
	}

	public void setPrimDocs(ArrayList<Doc> primDocs) {
		this.primDocs = primDocs;
	}

	

	public ArrayList<Code> getCodes() {
		if (codes == null){
			codes = new ArrayList<Code>();
		}
		return codes;
	}

	public void setCodes(ArrayList<Code> codes) {
		this.codes = codes;
	}

	/**
	 * Unlike getPrimDocs and getCodes, this returns null for a project made by the no-argument
	 * constructor whose memos were never set.
	 */
	public ArrayList<Memo> getMemos() {
		return memos;
	}

	public void setMemos(ArrayList<Memo> memos) {
		this.memos = memos;
	}

	public ProjectSettings getSettings() {
		return settings;
	}

	public void setSettings(ProjectSettings settings) {
		this.settings = settings;
	}

	public String getProjectFolder() {
		return projectFolder;
	}

	public void setProjectFolder(String projectFolder) {
		this.projectFolder = projectFolder;
	}
	
	@Override	
	public String getComment() {
		return comment;
	}
	@Override	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	
	/**
	 * Finds current by UUID and returns the following doc, wrapping from the last doc to the
	 * first: with three docs, current at index 2 gives index 0. A single doc returns itself, and
	 * null is returned when no doc has that UUID.
	 */
	public Doc getNextDoc(Doc current){
		for (int i = 0; i < primDocs.size(); i++){
			if (current.getUUID().equals(primDocs.get(i).getUUID())){
				return (primDocs.size() > i+1) ? primDocs.get(i+1) : primDocs.get(0);
			}
		}
		return null;
	}
	
	/**
	 * Mirrors getNextDoc: index 0 wraps to the last doc, so with three docs it returns index 2.
	 */
	public Doc getPrevDoc(Doc current){
		for (int i = 0; i < primDocs.size(); i++){
			if (current.getUUID().equals(primDocs.get(i).getUUID())){
				return (i > 0) ? primDocs.get(i-1) : primDocs.get(primDocs.size()-1);
			}
		}
		return null;
	}
	
	
	@Override
	public String getCommentId() {
		// Empty string when there is no comment, otherwise "comment_" plus the uuid;
		// getAllDataSources uppercases it to build file names.
		return (comment != null && comment.length() >= 1) ? "comment_" + uuid : "";
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	Bitmap thumbnail;
	Bitmap headerImager;
	public boolean requestThumbUpdate = false;
	public boolean requestHeaderUpdate = false;
	
	/**
	 * Falls back to the static cache under uuid + "_thumb" when the field is empty, and may still
	 * return null if nothing was cached or the entry was evicted.
	 */
	public Bitmap getThumbnail() {
		if (thumbnail == null){
			thumbnail = getProjectImageFromCache(uuid+"_thumb");
		}
		return thumbnail;
	}

	/**
	 * The cache stores a bitmap only when the key is absent, so to replace an already cached
	 * thumbnail call removeThumbFromCache first; otherwise other instances keep reading the old
	 * image.
	 */
	public void setThumbnail(Bitmap b) {
		requestThumbUpdate = false;
		addBitmapToProjectImageCache(uuid+"_thumb", b);
		this.thumbnail = b;
	}
	
	/**
	 * Follows the same keep-existing cache rule as setThumbnail, under uuid + "_header";
	 * requestHeaderUpdate is not touched.
	 */
	public void setHeaderImage(Bitmap b) {
		addBitmapToProjectImageCache(uuid+"_header", b);
		this.headerImager = b;
	}
	
	public Bitmap getHeaderImage() {
		if (headerImager == null){
			headerImager = getProjectImageFromCache(uuid+"_header");
		}
		return headerImager;
	}
	
	/**
	 * Joins projectFolder and the doc's data-source file name with a slash, e.g. folder "/p" and
	 * file "a.jpg" give "/p/a.jpg".
	 */
	public String getDocPath(Doc d){
		return projectFolder + "/" + d.getDataSource().getFileName();
	}
	
	//-- check if there is a doc with name already
	public boolean containsDocWithName(String name){
		// Matches names exactly and case-sensitively; returns false when no doc list exists.
		if (primDocs != null){
			for (int i = 0; i < primDocs.size(); i++){
				if (primDocs.get(i).getName().equals(name)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Builds the export list in a fixed order: the project comment; then, for each document, its
	 * data source, its comment and its quotations' comments; then code comments; then memos. Each
	 * comment entry is named by its uppercased comment id plus .txt, e.g. uuid "ab12" gives
	 * COMMENT_AB12.txt, and its text is passed to Util along with that name.
	 */
	public ArrayList<DataSource> getAllDataSources(Context context){
		ArrayList<DataSource> result = new ArrayList<DataSource>();
		if (this.getComment() != null && this.getComment().length() > 0){
			DataSource cds = new DataSource();
			String tmp = this.getCommentId();
			tmp = tmp.toUpperCase(Locale.US);
			cds.fileName = tmp + ".txt";
			cds.mime = "text/plain";
			result.add(cds);
			Util.writeCommentToFile(context, this, this.getComment(), tmp);
		}
		if (primDocs != null && primDocs.size() > 0){
			for (Doc d : primDocs){
				// Stamps each document's data source with the document uuid before adding it, so
				// this call changes the Doc objects it lists.
				d.getDataSource().setId(d.getUUID());
				result.add(d.getDataSource());
				if (d.getComment() != null && d.getComment().length() > 0){
					DataSource cds = new DataSource();
					String tmp = d.getCommentId();
					tmp = tmp.toUpperCase(Locale.US);
					cds.fileName = tmp + ".txt";
					cds.mime = "text/plain";
					result.add(cds);
					Util.writeCommentToFile(context, this, d.getComment(), tmp);
				}
				if (d.getQuotations() != null && d.getQuotations().size() > 0){
					for (Quotation q : d.getQuotations()){
						String tmp = q.getCommentId();
						tmp = tmp.toUpperCase(Locale.US);
						if (q.getComment() != null && q.getComment().length() > 0){
							DataSource cds = new DataSource();
							cds.fileName = tmp + ".txt";
							cds.mime = "text/plain";
							result.add(cds);
							Util.writeCommentToFile(context, this, q.getComment(), tmp);
						}
					}
				}
			}
		}
		if (codes != null && codes.size() > 0){
			for (Code c : codes){
				String tmp = c.getCommentId();
				tmp = tmp.toUpperCase(Locale.US);
				if (c.getComment() != null && c.getComment().length() > 0){
					DataSource cds = new DataSource();
					cds.fileName = tmp + ".txt";
					cds.mime = "text/plain";
					result.add(cds);
					Util.writeCommentToFile(context, this, c.getComment(), tmp);
				}
			}
		}
		if (memos != null && memos.size() > 0){
			for (Memo m : memos){
				if (m != null){
					// Memos are added whenever they are non-null, even with empty content, and are
					// named "DS_" plus the uuid, uppercased.
					String tmp = "DS_" + m.getUuid();
					tmp = tmp.toUpperCase(Locale.US);
					DataSource cds = new DataSource();
					cds.fileName = tmp + ".txt";
					cds.mime = "text/plain";
					result.add(cds);
					Util.writeMemoToFile(context, this, m.getContent(), tmp);
				}
			}
		}
		return result;
	}
	
	/**
	 * Creates one Link for each code on each quotation, pairing the code uuid with the quotation
	 * uuid; a code attached to several quotations yields several links, and no duplicates are
	 * removed.
	 */
	public ArrayList<Link> getAllCodeLinks(){
		ArrayList<Link> result = new ArrayList<Link>();
		if (primDocs != null && primDocs.size() > 0){
			for (Doc d : primDocs){
				if (d.getQuotations() != null && d.getQuotations().size() > 0){
					for (Quotation q : d.getQuotations()){
						if (q.getCodes() != null && q.getCodes().size() > 0){
							for (Code c : q.getCodes()){
								Link l = new Link(c.getUuid(), q.getUuid());
									result.add(l);
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	@Override
public String toString(){
	return ("Project: " + name + ", " + author + ", " + cDate + "\n" + primDocs);
}

	
///// --- parcelable methods
	
	public static final Parcelable.Creator<Project> CREATOR
	= new Parcelable.Creator<Project>() {
		public Project createFromParcel(Parcel in) {
			return new Project(in);
		}

		public Project[] newArray(int size) {
			return new Project[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so any change to one must be
	 * mirrored in the other. coAuthors, settings and requestHeaderUpdate are not carried and come
	 * back at their defaults.
	 */
	private Project(Parcel in) {
		this.author = in.readString();
		this.name = in.readString();
		this.projectFolder = in.readString();
		this.cDate = in.readLong();
		this.mDate = in.readLong();
		if (primDocs == null){
			primDocs = new ArrayList<Doc>();
		}
		// readTypedList fills an existing list, which is why each list is created just before it
		// is read.
		in.readTypedList(primDocs, Doc.CREATOR);
		boolean[] b = new boolean[2];
		// The array length must match the two booleans written, with the thumb-update flag first
		// and the external-SD flag second.
		in.readBooleanArray(b);
		this.requestThumbUpdate = b[0];
		this.useExternalSD = b[1];
		this.comment = in.readString();
		if (codes == null){
			this.codes = new ArrayList<Code>();
		}
		in.readTypedList(codes, Code.CREATOR);
		if (memos == null){
			this.memos = new ArrayList<Memo>();
		}
		in.readTypedList(memos, Memo.CREATOR);
		this.uuid = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.author);
		out.writeString(this.name);
		out.writeString(this.projectFolder);
		out.writeLong(this.cDate);
		out.writeLong(this.mDate);
		out.writeTypedList(primDocs);
		out.writeBooleanArray(new boolean[]{this.requestThumbUpdate, this.useExternalSD});
		out.writeString(this.comment);
		out.writeTypedList(codes);
		out.writeTypedList(memos);
		out.writeString(this.uuid);
	}

	
	
	/**
	 * Created lazily on first use and shared by all Project instances, so entries outlive the
	 * Project objects that stored them.
	 */
	static LruCache<String, Bitmap> projectImageCache;
	private static LruCache<String, Bitmap> getProjectImageCache() {
		// The size budget is one eighth of the heap limit in kilobytes: a 64 MB limit is 65536 KB,
		// which gives an 8192 KB cache.
		if (projectImageCache == null){
	        // Get max available VM memory, exceeding this amount will throw an
	        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
	        // int in its constructor.
	        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	
	        // Use 1/8th of the available memory for this memory cache.
	        final int cacheSize = maxMemory / 8;
	        // sizeOf counts each bitmap in kilobytes, the unit of cacheSize.
	        projectImageCache = new LruCache<String, Bitmap>(cacheSize) {
	            @Override
	            protected int sizeOf(String key, Bitmap bitmap) {
	                // A 100 by 100 ARGB_8888 bitmap is 40000 bytes, counted as 39 KB after integer
	                // division.
	                return bitmap.getByteCount() / 1024;
	            }
	        };
		}
		return projectImageCache;
	}

	private static Bitmap getProjectImageFromCache(String key) {
		return getProjectImageCache().get(key);
	}

	private static void addBitmapToProjectImageCache(String key, Bitmap bitmap) {
		// An entry already stored under the key is kept, and the new bitmap is ignored.
		if (getProjectImageCache().get(key) == null) {
			getProjectImageCache().put(key, bitmap);
		}
	}
	
	
	/**
	 * Drops both images of the project, which is required before a new image can be stored under
	 * either key.
	 */
	public static void removeFromCache(Project p){
		getProjectImageCache().remove(p.getUuid() + "_thumb");
		getProjectImageCache().remove(p.getUuid() + "_header");
	}
	
	public static void removeThumbFromCache(Project p){
		getProjectImageCache().remove(p.getUuid() + "_thumb");
	}
	
	public static void removeHeaderFromCache(Project p){
		getProjectImageCache().remove(p.getUuid() + "_header");
	}
	
	
	
}
