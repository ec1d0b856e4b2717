/*
 * Models one document of a project: its name, parent project, author, timestamps, comment,
 * coordinates, UUID, its quotations, and a DataSource that holds file name, mime and temporary
 * original path. It is stored as a row of the atlas_documents table, whose SQL and column names
 * are the constants here. It is passed between Android components as a Parcelable, whose write
 * order and read order must match. Quotations are sorted when they are assigned, by date for image
 * mime types and by location otherwise. Two process-wide LRU caches, sized from the heap limit and
 * shared by all Doc instances, keep thumbnails keyed by name and project and audio waveforms keyed
 * by UUID.
 */
package com.seldavik.atlastimobile.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.LruCache;

import com.seldavik.atlastimobile.cheapsound.CheapSoundFile;
import com.seldavik.atlastimobile.model.comparators.AudioVideoQuotationComparatorLocAsc;
import com.seldavik.atlastimobile.model.comparators.ImageQuotationComparatorDateAsc;
import com.seldavik.atlastimobile.util.Util;

import java.util.ArrayList;
import java.util.Collections;

public class Doc implements Parcelable, Renamable, Commentable, Locatable {
    
    /**
     * Two documents with the same name in the same project cannot both be stored because of the
     * UNIQUE pair, and the column names must stay equal to the KEY_ constants below.
     */
    public static final String CREATE_DOCS_TABLE =  "CREATE TABLE atlas_documents("+
                                                    "id INTEGER PRIMARY KEY," +
                                                    "name TEXT," +
                                                    "filename TEXT," +
                                                    "mime TEXT,"+
                                                    "p_project TEXT,"+
                                                    "author TEXT,"+
                                                    "cDate LONG,"+
                                                    "mDate LONG, doc_comment TEXT, doc_latitude DOUBLE, doc_longitude DOUBLE, doc_uuid TEXT, " +                                             
                                                    "UNIQUE(name,p_project))";
        
    public static final String TABLE_DOCUMENTS = "atlas_documents";
    
    public static final String KEY_ID = "id";
    public static final String  KEY_NAME = "name";
    public static final String KEY_FILENAME = "filename";
    public static final String KEY_MIME = "mime";
    public static final String KEY_PARENT_PROJECT = "p_project"; 
    public static final String KEY_AUTHOR = "author";
    public static final String KEY_C_DATE = "cDate";
    public static final String KEY_M_DATE = "mDate";
    public static final String KEY_DOC_COMMENT = "doc_comment";
    public static final String KEY_DOC_LAT = "doc_latitude";
    public static final String KEY_DOC_LON = "doc_longitude";
    public static final String KEY_DOC_UUID = "doc_uuid";
        
    
    /**
     * Rebuilds a Doc through the private Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<Doc> CREATOR = new Parcelable.Creator<Doc>() {
        @Override
        public Doc createFromParcel(Parcel in) {
            return new Doc(in);
        }
        @Override
        public Doc[] newArray(int size) {
            return new Doc[size];
        }
    };
   
    Bitmap thumbnail;
    String name;
    String parentProjectName;
    String author;
    String comment;
    String uuid;
    ArrayList<Quotation> quotations;
    long cDate;
    long mDate;
    /**
     * -500 lies outside any valid latitude or longitude, so a position that was never set can be
     * told apart from a real one.
     */
    double lon = -500;
    double lat = -500;
    
    public boolean requestThumbUpdate = false;
        
    /**
     * Each Doc starts with its own empty DataSource; the path constructor fills it and the Parcel
     * constructor replaces it.
     */
    DataSource dataSource = new DataSource();
 
    /**
     * Gives a fresh UUID and sets both timestamps to now; quotations stay null here.
     */
    public Doc() {
    	uuid = Util.createUUID();
        cDate = System.currentTimeMillis();
        mDate = System.currentTimeMillis();
    }
    
    /**
     * Keeps the part after the last slash as the file name, so "/sdcard/a/b.jpg" gives "b.jpg",
     * and a path with no slash gives start 0 and so the whole path. Author is the device name, and
     * unlike the no-argument constructor the timestamps stay 0.
     */
    public Doc(String path, String mime) {
    	dataSource.setTempOriginalPath(path);
    	uuid = Util.createUUID();
    	int start = path.lastIndexOf("/") + 1;
        String fileName = path.substring(start, path.length());
        dataSource.setFileName(fileName);
        dataSource.setMime(mime);
        this.quotations =  new ArrayList<Quotation>();
        this.author = Util.getDeviceName();
    }
    
    public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
    public String getName() {
        return name;
    }
    
    @Override
    public void setName(String name) {
        this.name = name;
    }
    
    public String getUUID() {
    	return uuid;
    }
    
    public void setUUID(String id) {
    	this.uuid = id;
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
    public String getFormattedCDate() {
        return Util.getFormattedDate(cDate, null);
    }
    public void setcDate(long cDate) {
        this.cDate = cDate;
    }
    public long getmDate() {
        return mDate;
    }
    public String getFormattedMDate() {
        return Util.getFormattedDate(mDate, null);
    }
    public void setmDate(long mDate) {
        this.mDate = mDate;
    }
    public ArrayList<Quotation> getQuotations() {
        return quotations;
    }
    /**
     * Sorts the given list in place before keeping it, so the caller's list is reordered too:
     * image mime types sort by date, all others by location. The data source's mime must be set
     * first.
     */
    public void setQuotations(ArrayList<Quotation> quotations) {
    	if (dataSource.getMime().contains("image")) {
    		Collections.sort(quotations, new ImageQuotationComparatorDateAsc());
    	}
    	else {
    		Collections.sort(quotations, new AudioVideoQuotationComparatorLocAsc());
    	}
            
        this.quotations = quotations;
    }
    public String getParentProjectName() {
        return parentProjectName;
    }
    public void setParentProjectName(String parentProjectName) {
        this.parentProjectName = parentProjectName;
    }
    @Override
    public void setComment(String comment) {
        this.comment =  comment;
    }
    @Override
    public String getComment() {
        return comment;
    }

    /**
     * Returns "comment_" plus the UUID only when a non-empty comment exists, and the empty string
     * otherwise.
     */
    @Override
    public String getCommentId() {
        return (comment != null && comment.length() >= 1) ?  "comment_" + uuid :  "";
    }
    
    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This field order is the wire format, and any change must be mirrored in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(author);
        out.writeString(name);
        out.writeLong(cDate);
        out.writeLong(mDate);
        out.writeString(parentProjectName);
        out.writeParcelable(dataSource, 0);
        out.writeTypedList(quotations);
        out.writeString(comment);
        out.writeDouble(lat);
        out.writeDouble(lon);
        out.writeString(uuid);
    }
    
    /**
     * this() first creates a UUID and timestamps that the parcel values then overwrite. Quotations
     * are always null after it, so a new list is made for readTypedList to fill.
     */
    @SuppressWarnings("unchecked")
    private Doc(Parcel in) {
        this();
        author = in.readString();
        name =  in.readString();
        cDate = in.readLong();
        mDate = in.readLong();
        parentProjectName = in.readString();
        dataSource = in.readParcelable(DataSource.class.getClassLoader());
        if (quotations == null) {
            quotations = new ArrayList<Quotation>();
        }
        in.readTypedList(quotations, Quotation.CREATOR);
        comment  = in.readString();
        lat = in.readDouble();
        lon = in.readDouble();
        uuid = in.readString();
    }

    @Override
    public String toString() {
        return "DOC: " + name + ", " + dataSource + ", Parent: " + parentProjectName + ", #Q: " + quotations.size() + "\n";
    }
    
    /**
     * The cache keeps the first bitmap stored under this name and project, and a later bitmap is
     * held only in the field, so call removeFromCache first to replace a cached thumbnail.
     */
    public void setThumbnail(Bitmap b, boolean addToCache) {
        if (addToCache) {
        	addBitmapToDocThumbCache(this, b);
        }
        this.thumbnail = b;
        
    }
    
    /**
     * Falls back to the shared cache when no bitmap is held, and returns null if neither has one.
     */
    public Bitmap getThumbnail() {
        if (thumbnail == null) {
        	thumbnail = getDocThumbFromCache(this);
        }
        return thumbnail;
    }
    
    
    /**
     * Created lazily and shared by every Doc. The key is the name plus "_" plus the parent project
     * name, so renaming or moving a document leaves its entry under the old key.
     */
    static LruCache<String, Bitmap> docThumbCache;
	
	private static LruCache<String, Bitmap> getDocThumbCache() {
		if (docThumbCache == null) {
			// The heap limit is taken in kilobytes and one eighth of it goes to thumbnails: a 64
			// MB limit gives 65536 KB and a cache of 8192 KB, in which a 100x100 ARGB_8888 bitmap
			// counts 40000/1024 = 39 KB.
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			final int cacheSize = maxMemory / 8; 
			docThumbCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Counted in kilobytes, the unit of cacheSize.
					return bitmap.getByteCount() / 1024;
				}
			};
		}
		return docThumbCache;
	}
	
	private static Bitmap getDocThumbFromCache(Doc d) {
		return getDocThumbCache().get(d.getName() + "_" + d.getParentProjectName());
	}
	
	private static void addBitmapToDocThumbCache(Doc d, Bitmap bitmap) {
	   // Stores the bitmap only when no entry exists under the key.
	   if (getDocThumbCache().get(d.getName()  + "_" + d.getParentProjectName()) == null) {
		   getDocThumbCache().put(d.getName()  + "_" + d.getParentProjectName(), bitmap);
	   }
	}
	
	public static void removeFromCache(Doc d) {
		getDocThumbCache().remove(d.getName()  + "_" + d.getParentProjectName());
	}
	
	/**
	 * WAVEFORM CACHE
	 */
	
	static LruCache<String, CheapSoundFile> audioWaveFormCache;
	
	private static LruCache<String, CheapSoundFile> getAudioWaveFormCache() {
		if (audioWaveFormCache == null) {
			// One sixteenth of the heap limit in kilobytes: with 64 MB that is 4096 KB, and a file
			// of 10000 frame gains counts 10000*4/1024 = 39 KB.
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			final int cacheSize = maxMemory / 16; 
			audioWaveFormCache = new LruCache<String, CheapSoundFile>(cacheSize) {
				@Override
				protected int sizeOf(String key, CheapSoundFile csf) {
					// Counted in kilobytes, the unit of cacheSize: four bytes a frame gain.
					return csf.getFrameGains().length * 4 / 1024;
				}
			};
		}
		return audioWaveFormCache;
	}
	
	/**
	 * Keyed by UUID, so unlike thumbnails these entries are still found after a rename.
	 */
	public static CheapSoundFile getAudioWaveformFromCache(Doc d) {
		return getAudioWaveFormCache().get(d.getUUID());
	}
	
	/**
	 * An existing waveform under the UUID is kept, so remove it first to replace it.
	 */
	public static void addWaveformToCache(Doc d, CheapSoundFile csf) {
	   if (getAudioWaveFormCache().get(d.getUUID()) == null) {
		   getAudioWaveFormCache().put(d.getUUID(), csf);
	   }
	}
	
	public static void removeWaveformFromCache(Doc d) {
		getAudioWaveFormCache().remove(d.getUUID());
	}

	
    
}
