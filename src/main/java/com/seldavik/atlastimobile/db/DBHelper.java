/*
 * Stores the app's research data (projects, documents, quotations, codes, the links between codes
 * and quotations, and memos) in one SQLite database, and turns rows back into model objects. Rows
 * refer to each other by name rather than by foreign key: documents, memos and codes by project
 * name, quotations by document name plus project name, and links by code id, quotation uuid and
 * project name. Callers share one helper from getInstance, and every public operation returns a
 * DBResult. Its code is 0 on success, -1 when nothing was applied, -2 when an exception was
 * caught, -3 when a name or file already exists, and -4 when the target was not found. Reading a
 * project builds the whole object graph: project, then documents, then quotations, then each
 * quotation's codes, plus the project's codes and memos.
 */
package com.seldavik.atlastimobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.DataSource;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Memo;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.Util;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/*
 * DBHelper managing the SQLite Db.
 * All queries within the atlas.ti mobile app are distributed and executed here.
 * Get the instance:
 * DBHelper db = DBHelper.getInstance(context);
 * Then:
 * DBResult result = db.getAllProjects();
 * if (result.getResultCode() == 0) {
 * 		(cast ref + and use) ArrayList<Project> list = (ArrayList<Project>) result.getResult();
 * }
 * db.closeDB();
 * Close the db when the app is closing or when not needed anymore
 * Handle errors as they come! :-) 
 * */

public class DBHelper extends SQLiteOpenHelper
{
	/**
	 * SQLiteOpenHelper opens the database file by this name, so a different name would mean a
	 * separate, empty database.
	 */
	public static final String DATABASE_NAME = "seldavikDB";
	/**
	 * When the stored version is lower than this number, SQLiteOpenHelper calls onUpgrade with the
	 * stored one. onUpgrade only acts when the stored version is 1.
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * Shared helper handed out by getInstance, so every caller works on the same open connection.
	 */
	static DBHelper instance;
	/**
	 * Context used to look up localized messages such as R.string.project_already_exists. It is
	 * replaced on every getInstance call, so messages use the most recently passed context.
	 */
	Context c;

	/**
	 * constructor for a sql helper instance:
	 * 
	 * @param context
	 *            the context of the current activity
	 * @param name
	 *            the database name
	 * @param factory
	 *            use null for the db
	 * @param version
	 *            the number you declared in a static (or from global var) you
	 *            should be "++" this value befor building a new apk with
	 *            changes
	 * */

	protected DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		// SQLiteOpenHelper does not open the database here. The file is opened, and created or
		// upgraded, on the first getWritableDatabase call.
		super(context, name, factory, version);
	}

	/** gives you the instance to stay on the db */
	protected static DBHelper getInstance(Context context)
	{

		// The first call creates the helper. Later calls reuse it, and their context only replaces
		// the field c.
		if (instance == null)
		{
			// reference with DATABASE_VERSION is used;
			instance = new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		// Runs on every call, not just the first one.
		instance.c = context;
		return instance;
	}

	/*
	 * def for all tables
	 * whole structure is defined here
	 */

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Schema creation runs in one transaction, so either all six tables exist or none do.
		db.beginTransaction();
		try
		{

			// The read methods fetch columns by position, so this column order is a contract:
			// index 1 is name, 5 is projectFolder and 8 is projectStoragePlace. UNIQUE(name) is
			// what makes a duplicate project name fail in addProject.
			db.execSQL("CREATE TABLE projects(id INTEGER PRIMARY KEY,name TEXT,author TEXT,cDate LONG,mDate LONG, projectFolder TEXT, projectComment TEXT, projectUUID TEXT, projectStoragePlace INTEGER, UNIQUE(name))");
			// Documents are tied to a project by its name in p_project. UNIQUE(name,p_project)
			// allows the same document name in two different projects, but not twice in one
			// project.
			db.execSQL("CREATE TABLE atlas_documents(id INTEGER PRIMARY KEY,name TEXT,filename TEXT,mime TEXT,p_project TEXT,author TEXT,cDate LONG,mDate LONG, doc_comment TEXT, doc_latitude DOUBLE, doc_longitude DOUBLE, doc_uuid TEXT, UNIQUE(name,p_project))");
			// getAllQuotationsForDoc and getAllQuotationsForCode read indices 0 to 16 in exactly
			// this order, from id up to absolute_text_end.
			db.execSQL("CREATE TABLE quotation(id INTEGER PRIMARY KEY,name TEXT,p_doc TEXT,author TEXT,cDate DATE,mDate DATE, startime LONG, endtime LONG, start_pos_x INTEGER, start_pos_y INTEGER, end_pos_x INTEGER, end_pos_y INTEGER, comment TEXT, p_project TEXT, quotation_uuid TEXT, absolute_text_start INTEGER, absolute_text_end INTEGER)");
			db.execSQL("CREATE TABLE atlas_codes(id INTEGER PRIMARY KEY,name TEXT,color INTEGER,author TEXT,cDate LONG,mDate LONG, code_comment TEXT, code_parent_project TEXT, code_uuid TEXT, UNIQUE(name, code_parent_project))");
			// match_quotation_id is filled with the quotation's uuid string rather than its row
			// id. Every query on this table binds q.getUuid() against it.
			db.execSQL("CREATE TABLE atlas_codes_quotation(id INTEGER PRIMARY KEY,match_code_id INTEGER,match_quotation_id INTEGER, match_parent_project TEXT, UNIQUE(match_code_id, match_quotation_id, match_parent_project))");
			// Memos are unique by uuid only, so two memos may share a name within a project.
			db.execSQL("CREATE TABLE atlas_memos(id INTEGER PRIMARY KEY,name TEXT,memo_content TEXT,p_project TEXT,author TEXT,cDate LONG,mDate LONG, memo_uuid TEXT, UNIQUE(memo_uuid))");
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

	}

	/*
	 * update for DB
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// The upgrade runs in one transaction, so an ALTER that succeeds is rolled back if the
		// UPDATE that follows it fails.
		db.beginTransaction();
		try
		{
			// Only databases at version 1 need work. A version-1 database lacks the storage column
			// that the version-2 schema in onCreate has.
			switch (oldVersion)
			{
				case 1:
					db.execSQL("ALTER TABLE projects ADD COLUMN projectStoragePlace INTEGER;");
					// Existing projects get 0, which means internal storage in the mapping used by
					// addProject and by the readers that check c.getInt(8) == 1.
					db.execSQL("UPDATE projects SET projectStoragePlace=0;");
					break;
				default:
					break;
			}

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

	}

	// PROJECTS RELEATED DB METHODS

	/** adds a project-object into the db, gives back back the success **/
	protected DBResult addProject(Project p)
	{
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("name", p.getName());
		cv.put("author", p.getAuthor());
		cv.put("projectFolder", p.getProjectFolder());
		cv.put("projectComment", p.getComment());
		// A cDate or mDate below 1 is treated as unset and replaced with the current time. The
		// value is written both to the object and to the row, so the caller sees the same
		// timestamp that was stored.
		if (p.getcDate() < 1)
		{
			p.setcDate(System.currentTimeMillis());
		}
		cv.put("cDate", p.getcDate());
		if (p.getmDate() < 1)
		{
			p.setmDate(System.currentTimeMillis());
		}
		cv.put("mDate", p.getmDate());
		cv.put("projectUUID", p.getUuid());
		// The boolean is stored as an integer flag: 1 for external SD, 0 otherwise.
		if (p.isUseExternalSD())
			cv.put("projectStoragePlace", 1);
		else
			cv.put("projectStoragePlace", 0);

		// SQLiteDatabase.insert returns -1 instead of throwing when the UNIQUE(name) constraint
		// rejects the row. That is why -1 is reported as an existing project (-3), and the catch
		// block only sees other failures.
		try
		{
			// Project names must be distinct
			if (db.insert("projects", null, cv) > -1)
			{
				return new DBResult(0, null, p); /* everything fine */
			}
			else
			{
				// On this path the result object is null, while on success it is the same Project
				// whose dates may have just been filled in.
				return new DBResult(-3, c.getString(R.string.project_already_exists), null);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new DBResult(-2, e.getMessage(), e);
		}

	}

	/* deletes a project, all documents and  all quotations inside it */
	protected DBResult deleteProject(Project p, Context c) throws IOException
	{
		// Deletion order: the project folder on disk, then each document (with its quotations and
		// their code links), then codes, then memos, then the project row itself.
		SQLiteDatabase db = this.getWritableDatabase();
		// delete all the project folder:
		File f = new File(p.getProjectFolder());
		// The folder is removed before the transaction starts, and only when the stored path is an
		// existing directory.
		if(f.isDirectory())
			Util.deleteFolder(f);
		
		// deleteDoc and deleteCode open their own transactions inside this one. On Android a
		// nested transaction that ends without being marked successful makes the outer transaction
		// roll back too.
		db.beginTransaction();
		int deleted = 0;
		try
		{
			for (Doc d : p.getPrimDocs())
			{
				// The folder is already deleted at this point, so deleteDoc finds no file to
				// remove and only clears database rows.
				deleteDoc(d, p, c);
			}

			for (Code code : p.getCodes())
			{
				deleteCode(code, p.getName(), c);
			}

			for (Memo m : p.getMemos())
				deleteMemo(m, c);

			// name of projects are distinct and cannot be null
			String escapedProjectName = DatabaseUtils.sqlEscapeString(p.getName());
			// sqlEscapeString wraps the value in single quotes and doubles any quote inside it.
			// The substring strips the outer pair so the code can add its own quotes. For example,
			// O'Neil becomes 'O''Neil', then O''Neil, and the clause reads name = 'O''Neil'.
			escapedProjectName = escapedProjectName.substring(1, escapedProjectName.length() - 1);
			deleted = db.delete("projects", "name = '" + escapedProjectName + "'", null);

			db.setTransactionSuccessful();

		}
		finally
		{
			db.endTransaction();
		}

		// The count covers only the projects table, so a project row that was already missing
		// gives -4 even though its documents, codes and memos were cleared.
		if (deleted > 0)
			return new DBResult(0, "Project deleted: " + p, deleted);

		else
			return new DBResult(-4, "Project to delete was not found" + p, deleted);
	}

	/** renames a previously created project-object in the db */
	protected DBResult renameProject(Project toRename, String newName) throws IOException
	{
		long date = System.currentTimeMillis();
		String oldName = toRename.getName();

		SQLiteDatabase db = this.getWritableDatabase();

		// The target folder path is derived from the new name. Its existence is checked before any
		// row changes, so a clash returns -3 without touching the database.
		File newProjectFolder = new File(Util.getProjectFolder(c, newName, false));
		if (newProjectFolder.exists())
		{
			return new DBResult(-3, c.getString(R.string.project_already_exists), null);
		}

		int updatedRows;
		try
		{
			// All six tables are renamed in one transaction. Every table stores the project name
			// as text, so any table missed here would orphan its rows under the old name.
			db.beginTransaction();
			try
			{
				ContentValues cv = new ContentValues();
				cv.put("name", newName);
				cv.put("projectFolder", newProjectFolder.getAbsolutePath());
				cv.put("mDate", date);

				// Project names AND Docs names must be distinct
				String escapedOldName = DatabaseUtils.sqlEscapeString(oldName);
				escapedOldName = escapedOldName.substring(1, escapedOldName.length() - 1);
				// Only the count of project rows is kept. The cascading updates below just carry
				// the new name and are not counted.
				updatedRows = db.update("projects", cv, "name = '" + escapedOldName + "'", null);

				ContentValues cv1 = new ContentValues();
				cv1.put("p_project", newName);
				// The same escaped old name is reused for every table, because each of them stores
				// the plain project name.
				db.update("atlas_documents", cv1, "p_project = '" + escapedOldName + "'", null);

				ContentValues cv2 = new ContentValues();
				cv2.put("p_project", newName);
				db.update("quotation", cv2, "p_project = '" + escapedOldName + "'", null);

				ContentValues cv3 = new ContentValues();
				cv3.put("code_parent_project", newName);
				db.update("atlas_codes", cv3, "code_parent_project = '" + escapedOldName + "'", null);

				ContentValues cv4 = new ContentValues();
				cv4.put("p_project", newName);
				db.update("atlas_memos", cv4, "p_project = '" + escapedOldName + "'", null);

				ContentValues cv5 = new ContentValues();
				cv5.put("match_parent_project", newName);
				// This table is matched with a bound parameter instead of an escaped literal. Both
				// forms compare against the same unescaped old name.
				db.update("atlas_codes_quotation", cv5, "match_parent_project = ?", new String[]{oldName});

				// "toRename" does not have to be in the database, do it here. The folder is moved
				// before the commit, so a failed move rolls the new name and folder back:
				File projectFolder = new File(toRename.getProjectFolder());
				if (!projectFolder.renameTo(newProjectFolder))
				{
					throw new IOException("Project folder could not be moved: " + projectFolder);
				}

				db.setTransactionSuccessful();

			}
			finally
			{
				db.endTransaction();
			}
		}

		catch (Exception e)
		{
			e.printStackTrace();
			return new DBResult(-2, e.getMessage(), e);
		}

		// The in-memory project is only changed after the transaction is committed, so a rollback
		// leaves the object as it was.
		if (updatedRows > -1)
		{
			toRename.setName(newName);
			toRename.setmDate(date);
			toRename.setProjectFolder(newProjectFolder.getAbsolutePath());
			return new DBResult(0, null, toRename); /* everything fine */
		}
		else
		{
			// Returned with a null result, unlike the -3 and -2 paths, which carry a message or an
			// exception.
			return new DBResult(-1, "An unknown error occured", null);
		}

	}

	/** updates the comment field of a project */
	protected DBResult editProjectComment(Project p, String newComment)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		long date = System.currentTimeMillis();
		cv.put("projectComment", newComment);
		cv.put("mDate", date);
		// Project names are distinct and cannot be null:
		String escapedName = DatabaseUtils.sqlEscapeString(p.getName());
		escapedName = escapedName.substring(1, escapedName.length() - 1);
		// The row is found by project name, so a Project object whose name differs from the stored
		// one updates nothing and yields -1.
		int result = db.update("projects", cv, "name = '" + escapedName + "'", null);
		DBResult commentResult;
		// The object gets the new comment and mDate only when a row actually changed, which keeps
		// it in step with the database.
		if (result > 0)
		{
			p.setComment(newComment);
			p.setmDate(date);
			commentResult = new DBResult(0, "comment updated", p);
		}
		else
		{
			commentResult = new DBResult(-1, "Couldn't edit comment", p);
		}

		return commentResult;
	}

	/** updates the comment field of a doc */
	protected DBResult editDocComment(Doc doc, String newComment)
	{

		long date = System.currentTimeMillis();

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("doc_comment", newComment);
		cv.put("mDate", date);

		// The document is found by name plus parent project name, the same pair that makes a
		// document row unique.
		int result = db.update("atlas_documents", cv, getDocWhereClause(doc), null);
		DBResult commentResult;
		if (result > 0)
		{
			// As with projects, the object is updated only when the row matched.
			doc.setmDate(date);
			doc.setComment(newComment);
			commentResult = new DBResult(0, "comment updated", doc);
		}
		else
		{
			commentResult = new DBResult(-1, "Coudln't edit comment", doc);
		}

		return commentResult;
	}

	/** updates the comment field of a quotation */
	protected DBResult editQuotationComment(Quotation q, String newComment)
	{

		long date = System.currentTimeMillis();

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("comment", newComment);
		cv.put("mDate", date);

		// Quotations are found by uuid, so renaming the document or project does not affect this
		// lookup.
		int result = db.update("quotation", cv, "quotation_uuid = ?", new String[] { q.getUuid() });
		DBResult commentResult;
		if (result > 0)
		{
			q.setmDate(date);
			q.setComment(newComment);
			commentResult = new DBResult(0, "comment updated", q);
		}
		else
		{
			commentResult = new DBResult(-1, "Coudln't edit comment", q);
		}

		return commentResult;
	}

	/** updates the name-field of a quotation */
	protected DBResult editQuotationName(Quotation q, String newName)
	{

		long date = System.currentTimeMillis();

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("name", newName);
		cv.put("mDate", date);

		// Only the name and mDate change. The position, times and code links of the quotation are
		// left untouched.
		int result = db.update("quotation", cv, "quotation_uuid = ?", new String[] { q.getUuid() });
		DBResult nameResult;
		if (result > 0)
		{
			q.setmDate(date);
			q.setName(newName);
			nameResult = new DBResult(0, "quotation renamed", q);
		}
		else
		{
			nameResult = new DBResult(-1, "Coudln't edit quotation name", q);
		}

		return nameResult;
	}

	/* loads all informations for all projects **/
	protected DBResult getAllProjects()
	{
		// Each project row triggers further queries for its documents, their quotations and codes,
		// and its own codes and memos. The cost grows with the size of the whole tree.
		ArrayList<Project> projects = new ArrayList<Project>();
		String selectQuery = "SELECT  * FROM projects";

		// A writable handle is also used for reads. getWritableDatabase returns the already open
		// connection after the first call.
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		try
		{
			if (c.moveToFirst())
			{
				do
				{
					Project p = new Project();

					// Column indices follow the projects table order from onCreate. Index 0 (id)
					// is never read, so Project objects carry no row id.
					p.setName(c.getString(1));
					p.setAuthor(c.getString(2));
					// Loading documents needs only the project name, which is set just above. That
					// is why this call comes right after setName.
					p.setPrimDocs(getAllDocsForProject(p.getName()));
					p.setcDate(c.getLong(3));
					p.setmDate(c.getLong(4));
					p.setProjectFolder(c.getString(5));
					p.setComment(c.getString(6));
					p.setUuid(c.getString(7));
					// Any stored value other than 1 maps to internal storage.
					p.setUseExternalSD(c.getInt(8) == 1 ? true : false);

					// If the code or memo query fails, the lists keep whatever a new Project holds
					// by default, and the project is still added.
					DBResult codesResult = getAllCodesForProject(p);
					if (codesResult != null && codesResult.getResultCode() == 0)
					{
						p.setCodes((ArrayList<Code>) codesResult.getResult());
					}

					DBResult memosResult = getAllMemosForProject(p);
					if (memosResult != null && memosResult.getResultCode() == 0)
					{
						p.setMemos((ArrayList<Memo>) memosResult.getResult());
					}

					projects.add(p);
				}
				while (c.moveToNext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A failure anywhere in the loop discards the projects read so far and returns the
			// exception itself as the result.
			return new DBResult(-2, e.getMessage(), e);
		}
		finally
		{
			if (c != null && !c.isClosed())
				c.close();
		}

		return new DBResult(0, null, projects); /* everything fine */

	}

	/**
	 * loads all informations for a given project-name
	 * 
	 * @param name
	 *            project name is distinctive and not null
	 * */
	protected DBResult getProject(String name)
	{
		Project p = new Project();
		String escapedName = DatabaseUtils.sqlEscapeString(name);
		escapedName = escapedName.substring(1, escapedName.length() - 1);

		// Names are matched exactly, so a different letter case finds no project.
		String selectQuery = "SELECT  * FROM projects WHERE name = '" + escapedName + "'";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);
		try
		{
			// When no row matches, the method still returns code 0, carrying a freshly constructed
			// Project with no fields set from the database.
			if (c.moveToFirst())
			{
				p.setName(c.getString(1));
				p.setAuthor(c.getString(2));
				p.setPrimDocs(getAllDocsForProject(p.getName()));
				p.setcDate(c.getLong(3));
				p.setmDate(c.getLong(4));
				p.setProjectFolder(c.getString(5));
				p.setComment(c.getString(6));
				p.setUuid(c.getString(7));
				p.setUseExternalSD(c.getInt(8) == 1 ? true : false);

				DBResult codesResult = getAllCodesForProject(p);
				if (codesResult != null && codesResult.getResultCode() == 0)
				{
					p.setCodes((ArrayList<Code>) codesResult.getResult());
				}

				DBResult memosResult = getAllMemosForProject(p);
				if (memosResult != null && memosResult.getResultCode() == 0)
				{
					p.setMemos((ArrayList<Memo>) memosResult.getResult());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new DBResult(-2, e.getMessage(), e);
		}
		finally
		{
			if (c != null && !c.isClosed())
				c.close();
		}
		return new DBResult(0, null, p); /* everything fine */
	}

	// End Project related.

	// DOC RELATED DB METHODS

	/** gets the documents given project d=name from the db **/
	private ArrayList<Doc> getAllDocsForProject(String pName)
	{
		ArrayList<Doc> list = new ArrayList<Doc>();
		String escapedName = DatabaseUtils.sqlEscapeString(pName);
		escapedName = escapedName.substring(1, escapedName.length() - 1);
		// Matches documents by their stored parent name, which renameProject rewrites along with
		// the project row.
		String selectQuery = "SELECT  * FROM atlas_documents WHERE p_project = '" + escapedName + "'";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					Doc d = new Doc();

					// Index 4 (p_project) is skipped because the parent name is already known from
					// the argument.
					d.setName(cursor.getString(1));
					DataSource ds = d.getDataSource();
					ds.setFileName(cursor.getString(2));
					ds.setMime(cursor.getString(3));
					d.setDataSource(ds);
					d.setParentProjectName(pName);
					// Quotations are loaded as soon as the name and mime are known. The mime
					// decides their sort order in getAllQuotationsForDoc.
					d.setQuotations(getAllQuotationsForDoc(d.getName(), pName, ds.getMime()));
					d.setAuthor(cursor.getString(5));
					d.setcDate(cursor.getLong(6));
					d.setmDate(cursor.getLong(7));
					d.setComment(cursor.getString(8));
					d.setLat(cursor.getDouble(9));
					d.setLon(cursor.getDouble(10));
					d.setUUID(cursor.getString(11));

					list.add(d);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// On any error the caller gets an empty list instead of a partial one, and never null.
			return new ArrayList<Doc>();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return list; /* everything fine */
	}

	/** gets the documents given project p from the db **/
	protected DBResult getAllDocsForProject(Project p)
	{
		// Delegates to the name-based overload, so the result list contains fully loaded documents
		// with their quotations and codes.
		ArrayList<Doc> docs = getAllDocsForProject(p.getName());

		if (docs != null)
			return new DBResult(0, null, docs); /* everything fine */
		else
			return new DBResult(-1, null, null); /* everything not so find */

	}

	/** renames a previously created Doc-object in the db */
	protected DBResult renameDoc(Doc toRename, String newName, String projectFolder) throws IOException
	{
		long date = System.currentTimeMillis();
		String oldName = toRename.getName();

		SQLiteDatabase db = this.getWritableDatabase();

		File newFile = null;
		// The file is renamed only when its stored file name contains the document name. For
		// example, a document Interview stored as Interview.mp3 becomes Talk.mp3 when renamed to
		// Talk, while a file called rec_01.mp3 keeps its name.
		boolean renameFile = toRename.getDataSource().getFileName().contains(toRename.getName());
		if (renameFile)
		{
			// The new file is built in the given project folder from the new name and the existing
			// extension. An existing file there stops the rename before any row changes.
			newFile = new File(projectFolder + "/" + newName + "." + toRename.getDataSource().getFileExtension());
			if (newFile.exists())
			{
				return new DBResult(-3, c.getString(R.string.file_already_exists), null);
			}
		}

		int result;
		try
		{
			// The document row and its quotations' p_doc references change together, so quotations
			// never point at a name that no longer exists.
			db.beginTransaction();

			String escapedOldName = DatabaseUtils.sqlEscapeString(oldName);
			escapedOldName = escapedOldName.substring(1, escapedOldName.length() - 1);
			String escapedParentProject = DatabaseUtils.sqlEscapeString(toRename.getParentProjectName());
			escapedParentProject = escapedParentProject.substring(1, escapedParentProject.length() - 1);

			// Docs names must be distinct AND cannot be null;
			ContentValues cv = new ContentValues();
			cv.put("name", newName);
			cv.put("mDate", date);
			if (renameFile)
			{
				// The filename column is only rewritten when the file itself will be renamed, so
				// row and disk stay consistent.
				cv.put("filename", newName + "." + toRename.getDataSource().getFileExtension());
			}
			// Matching on both name and project restricts the update to the one document, because
			// names are only unique within a project.
			result = db.update("atlas_documents", cv, "name = '" + escapedOldName + "' AND p_project = '"
					+ escapedParentProject + "'", null);

			ContentValues cv1 = new ContentValues();
			cv1.put("p_doc", newName);
			// Quotations store the document name, so without this update they would no longer load
			// under the renamed document.
			db.update("quotation", cv1, "p_doc = '" + escapedOldName + "' AND p_project = '"
					+ escapedParentProject + "'", null);

			// The file is renamed before the commit, using the old file name that is still stored
			// in the data source, so a failed rename rolls the new names back.
			File file = new File(projectFolder + "/" + toRename.getDataSource().getFileName());
			if (renameFile && result > 0 && !file.renameTo(newFile))
			{
				throw new IOException("Document file could not be renamed: " + file);
			}

			db.setTransactionSuccessful();

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new DBResult(-2, e.getMessage(), e);
		}
		finally
		{
			db.endTransaction();
		}

		// A result of 0 means no row matched the old name and project. That case is reported with
		// the doc_already_exists message.
		if (result > 0)
		{
			if (renameFile)
			{
				// The data source's file name is updated only after the commit, so the rename
				// inside the transaction still uses the old stored name.
				toRename.getDataSource().setFileName(newName + "." + toRename.getDataSource().getFileExtension());
			}

			toRename.setmDate(date);
			toRename.setName(newName);
			return new DBResult(0, null, toRename); /* everything fine */
		}
		else
		{
			return new DBResult(-3, c.getString(R.string.doc_already_exists), null);
		}

	}

	/** deletes a doc-object removes it from the db */
	protected DBResult deleteDoc(Doc d, Project p, Context c) throws IOException
	{
		// Row deletions share one transaction. The file on disk is handled only after it ends.
		SQLiteDatabase db = this.getWritableDatabase();

		db.beginTransaction();
		int deleted = 0;
		try
		{
			// The document row is removed first, so isReadyToBeDeleted no longer counts this
			// document when it checks whether its file is still referenced.
			deleted = db.delete("atlas_documents", getDocWhereClause(d), null);

			// Each in-memory quotation goes through deleteQuotation, which also removes its code
			// links for the project.
			for (int j = 0; j < d.getQuotations().size(); j++)
			{
				deleteQuotation(d.getQuotations().get(j), c);
			}

			String escapedName = DatabaseUtils.sqlEscapeString(d.getName());
			escapedName = escapedName.substring(1, escapedName.length() - 1);
			String escapedParentProject = DatabaseUtils.sqlEscapeString(d.getParentProjectName());
			escapedParentProject = escapedParentProject.substring(1, escapedParentProject.length() - 1);
			// Removes any quotation rows for this document that were not in the in-memory list.
			// Their code links are not touched by this statement.
			db.delete("quotation", "p_doc = '" + escapedName + "' AND p_project = '" + escapedParentProject + "'", null);

			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new DBResult(-2, e.getMessage(), e);
		}
		finally
		{
			db.endTransaction();
		}

		// The file path is the project folder plus the stored file name of the data source.
		String path = p.getProjectFolder() + "/" + d.getDataSource().getFileName();

		File f = new File(path);

		// The file is only deleted when it exists and no document row, in any project, still uses
		// the same file name.
		if (f.exists() && isReadyToBeDeleted(d.getDataSource().getFileName()))
			f.delete();

		if (deleted > 0)
			return new DBResult(0, "Document deleted: " + d, deleted);

		else
			return new DBResult(-4, "Document to delete was not found" + d, deleted);

	}

	/** a file may only be deleted when no remaining document refers to it */
	private boolean isReadyToBeDeleted(String fileName)
	{
		// Starts as true, so an empty result or a failed query both allow deletion.
		boolean ready = true;
		String escapedName = DatabaseUtils.sqlEscapeString(fileName);
		escapedName = escapedName.substring(1, escapedName.length() - 1);
		// Counts every document row with this exact file name, whatever its project.
		String selectQuery = "SELECT  * FROM atlas_documents WHERE filename = '" + escapedName + "'";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		try
		{
			if (cursor != null)
			{
				// One remaining row is enough to keep the file. For example, two documents sharing
				// photo.jpg keep it until the second one is deleted.
				if (cursor.getCount() > 0)
					ready = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return ready;
	}

	/** adds a doc-object place it in a project **/
	protected DBResult addDocToProject(Doc d, Project p)
	{
		SQLiteDatabase db = this.getWritableDatabase();

		DBResult result;

		ContentValues cv = new ContentValues();
		cv.put("name", d.getName());
		cv.put("author", d.getAuthor());
		cv.put("filename", d.getDataSource().getFileName());
		cv.put("mime", d.getDataSource().getMime());
		// The row takes the project name from p, not from the document. The next line then copies
		// it onto the document itself.
		cv.put("p_project", p.getName());
		cv.put("doc_comment", d.getComment());
		cv.put("doc_latitude", d.getLat());
		cv.put("doc_longitude", d.getLon());
		// As in addProject, dates below 1 are filled with the current time on both the object and
		// the row.
		if (d.getcDate() < 1)
		{
			d.setcDate(System.currentTimeMillis());
		}
		cv.put("cDate", d.getcDate());
		if (d.getmDate() < 1)
		{
			d.setmDate(System.currentTimeMillis());
		}
		cv.put("mDate", d.getmDate());
		cv.put("doc_uuid", d.getUUID());
		
		// Must happen before addQuotationsToDoc, which copies d.getParentProjectName() into each
		// quotation and into their p_project column.
		d.setParentProjectName(p.getName());

		// insert returns -1 when UNIQUE(name,p_project) rejects the document, which is reported as
		// -3 using the file_already_exists message.
		try
		{
			// Docs names must be distinct
			if (db.insert("atlas_documents", null, cv) > -1)
			{
				// The quotations are inserted only after the document row exists. If they fail,
				// their result is what the caller gets back.
				result = addQuotationsToDoc(d.getQuotations(), d);
				if (result.getResultCode() == 0)
				{
					updateProjectMDate(p);
					// On success the payload is the project name string, not the Doc or Project
					// object.
					result = new DBResult(0, null, p.getName());
				}

			}
			else
			{
				result = new DBResult(-3, c.getString(R.string.file_already_exists), null);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = new DBResult(-2, e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Stores a new location and mDate of the document in its own project. The object's mDate is
	 * left as it was.
	 */
	protected DBResult editDocLocation(Doc d, LatLng loc)
	{
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();
		long date = System.currentTimeMillis();
		cv.put("doc_latitude", loc.latitude);
		cv.put("doc_longitude", loc.longitude);
		cv.put("mDate", date);
		// Matches the document by name and project, like the other document edits.
		int result = db.update("atlas_documents", cv, getDocWhereClause(d), null);
		DBResult locationResult;
		if (result > 0)
		{
			// Only the coordinates are copied to the object on success.
			d.setLon(loc.longitude);
			d.setLat(loc.latitude);
			locationResult = new DBResult(0, "location updated", d);
		}
		else
		{
			locationResult = new DBResult(-1, "Couldn't edit location", d);
		}

		return locationResult;
	}

	// END DOC

	// MEMO related

	protected DBResult addMemoToProject(Memo m, Project p)
	{

		SQLiteDatabase db = this.getWritableDatabase();

		DBResult result;
		// The memo takes the project name before the insert, so object and row agree on the
		// parent.
		m.setParentProject(p.getName());

		ContentValues cv = new ContentValues();
		cv.put("name", m.getName());
		cv.put("memo_content", m.getContent());
		cv.put("author", m.getAuthor());
		cv.put("p_project", p.getName());
		if (m.getcDate() < 1)
		{
			m.setcDate(System.currentTimeMillis());
		}
		cv.put("cDate", m.getcDate());
		if (m.getmDate() < 1)
		{
			m.setmDate(System.currentTimeMillis());
		}
		cv.put("mDate", m.getmDate());
		cv.put("memo_uuid", m.getUuid());

		// A repeated memo uuid breaks UNIQUE(memo_uuid). insert then returns -1, which is reported
		// as -1 with an unknown error message.
		try
		{
			// memo uuids must be distinct
			if (db.insert("atlas_memos", null, cv) > -1)
			{
				// The payload on success is the project, not the memo.
				result = new DBResult(0, null, p);
			}
			else
			{
				result = new DBResult(-1, "unknown error", null);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = new DBResult(-2, e.getMessage(), e);
		}
		return result;
	}

	/** updates the content field of a memo */
	protected DBResult editMemo(Memo updatedM)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		long date = System.currentTimeMillis();
		cv.put("memo_content", updatedM.getContent());
		cv.put("name", updatedM.getName());
		cv.put("mDate", date);
		// Both name and content are written, found by uuid. Only the row gets the new mDate; the
		// memo object keeps its old one.
		int result = db.update("atlas_memos", cv, "memo_uuid = ?", new String[] { updatedM.getUuid() });
		if (result > 0)
		{
			return new DBResult(0, "content updated", updatedM);
		}
		else
		{
			return new DBResult(-1, "Couldn't edit content", updatedM);
		}
	}

	// END MEMO

	/** updates the last modified date of a doc **/
	private int updateDocMDate(Doc d)
	{
		long date = System.currentTimeMillis();
		ContentValues cv = new ContentValues();
		cv.put("mDate", date);
		SQLiteDatabase db = this.getWritableDatabase();
		// The object's mDate is set before the update and whether or not a row matches. The return
		// value is the number of matching rows.
		d.setmDate(date);
		return db.update("atlas_documents", cv, getDocWhereClause(d), null);
	}

	/** updates the last modified date of  aproject **/
	private int updateProjectMDate(Project p)
	{
		long date = System.currentTimeMillis();
		ContentValues cv = new ContentValues();
		cv.put("mDate", date);
		SQLiteDatabase db = this.getWritableDatabase();
		// As in updateDocMDate, the object is stamped before the row update.
		p.setmDate(date);
		String escapedProjectName = DatabaseUtils.sqlEscapeString(p.getName());
		escapedProjectName = escapedProjectName.substring(1, escapedProjectName.length() - 1);
		return db.update("projects", cv, "name = '" + escapedProjectName + "'", null);
	}

	/**
	 * Builds the clause that identifies one document: name plus parent project, both escaped as
	 * described in deleteProject. For a document A'B in project P it returns name = 'A''B' AND
	 * p_project = 'P'.
	 */
	private String getDocWhereClause(Doc d)
	{
		String escapedDocName = DatabaseUtils.sqlEscapeString(d.getName());
		escapedDocName = escapedDocName.substring(1, escapedDocName.length() - 1);
		String escapedParentProjectName = DatabaseUtils.sqlEscapeString(d.getParentProjectName());
		escapedParentProjectName = escapedParentProjectName.substring(1, escapedParentProjectName.length() - 1);
		return "name = '" + escapedDocName + "' AND p_project = '" + escapedParentProjectName + "'";
	}

	// END DOC

	// QUOTATION RELATED

	/** adds a quotation/feature-obj. into a selected doc **/
	protected DBResult addQuotationsToDoc(ArrayList<Quotation> qs, Doc d)
	{
		DBResult result;
		// A null or empty list counts as success with a null payload, and the document's mDate is
		// not touched.
		if (qs == null || qs.size() == 0)
		{
			result = new DBResult(0, "no quotations", null);
		}
		else
		{
			SQLiteDatabase db = this.getWritableDatabase();

			long insertedTotal = 0;

			// All inserts and the document mDate update share one transaction. When the inner
			// catch returns, the finally block ends the transaction without success, so every
			// quotation inserted so far in this call is rolled back.
			db.beginTransaction();
			try
			{
				for (int i = 0; i < qs.size(); i++)
				{
					Quotation q = qs.get(i);
					// Each quotation object is pointed at this document and its project before its
					// row is built, so objects and rows agree.
					q.setParentDocument(d.getName());
					q.setParentProject(d.getParentProjectName());

					ContentValues cv = new ContentValues();
					cv.put("name", q.getName());
					cv.put("author", q.getAuthor());
					cv.put("p_doc", d.getName());
					cv.put("startime", q.getStartTime());
					cv.put("endtime", q.getEndTime());
					cv.put("start_pos_x", q.getStartX());
					cv.put("start_pos_y", q.getStartY());
					cv.put("end_pos_x", q.getEndX());
					cv.put("end_pos_y", q.getEndY());
					cv.put("comment", q.getComment());
					// Unlike documents and projects, quotation dates are stored exactly as given,
					// and zero is not replaced with the current time.
					cv.put("cDate", q.getcDate());
					cv.put("mDate", q.getmDate());
					cv.put("p_project", d.getParentProjectName());
					cv.put("quotation_uuid", q.getUuid());
					cv.put("absolute_text_start", q.getAbsoluteTextStartPos());
					cv.put("absolute_text_end", q.getAbsoluteTextEndPos());

					try
					{
						// insert returns the row id, or -1 on failure. The total adds up ids, so
						// ids 5, 6 and 7 give 18. Each quotation keeps its own id, as in
						// addQuotationToDoc.
						long insertedId = db.insert("quotation", null, cv);
						q.setId((int) insertedId);
						insertedTotal += insertedId;
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return new DBResult(-2, e.getMessage(), e);
					}

				}

				// just update mDate:
				updateDocMDate(d);

				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}

			if (insertedTotal > -1)
			{
				return new DBResult(0, null, d); /* everything fine */
			}
			else
			{
				return new DBResult(-1, "Quotation(s) were not added", null); /*
																									 * everything
																									 * not
																									 * so
																									 * find
																									 */
			}

		}
		return result;
	}

	/** adds a single quotation/feature-obj. into a selected doc **/
	protected DBResult addQuotationToDoc(Quotation q, Doc d)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// The parent names come from the document, so the document's parent project must already
		// be set, as addDocToProject does.
		q.setParentDocument(d.getName());
		q.setParentProject(d.getParentProjectName());
		ContentValues cv = new ContentValues();
		cv.put("name", q.getName());
		cv.put("author", q.getAuthor());
		cv.put("p_doc", d.getName());
		cv.put("startime", q.getStartTime());
		cv.put("endtime", q.getEndTime());
		cv.put("start_pos_x", q.getStartX());
		cv.put("start_pos_y", q.getStartY());
		cv.put("end_pos_x", q.getEndX());
		cv.put("end_pos_y", q.getEndY());
		cv.put("comment", q.getComment());
		cv.put("cDate", q.getcDate());
		cv.put("mDate", q.getmDate());
		cv.put("p_project", d.getParentProjectName());
		cv.put("quotation_uuid", q.getUuid());
		cv.put("absolute_text_start", q.getAbsoluteTextStartPos());
		cv.put("absolute_text_end", q.getAbsoluteTextEndPos());

		DBResult result;

		try
		{
			long insertedId = db.insert("quotation", null, cv);
			// The id is only assigned when the insert succeeds. The document's mDate is refreshed
			// only on that path too.
			if (insertedId > -1)
			{
				q.setId((int) insertedId);
				updateDocMDate(d);
				result = new DBResult(0, null, q); /* everything fine */
			}
			else
			{
				result = new DBResult(-1, "Quotation(s) were not added", null); /*
																										 * everything
																										 * not
																										 * so
																										 * find
																										 */
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = new DBResult(-2, e.getMessage(), e);
		}

		return result;
	}

	/** updates the position/time Info of a quotation */
	protected DBResult editQuotationPos(Quotation q) {
		long date = System.currentTimeMillis();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// The name is rewritten together with the position fields, so callers must pass the
		// current name even when only moving the quotation.
		cv.put("name", q.getName());
		cv.put("start_pos_x", q.getStartX());
		cv.put("start_pos_y", q.getStartY());
		cv.put("end_pos_x", q.getEndX());
		cv.put("end_pos_y", q.getEndY());
		cv.put("startime", q.getStartTime());
		cv.put("endtime", q.getEndTime());
		cv.put("mDate", date);
		cv.put("absolute_text_start", q.getAbsoluteTextStartPos());
		// Text quotations keep character offsets here, and getAllQuotationsForDoc sorts text
		// documents by them.
		cv.put("absolute_text_end", q.getAbsoluteTextEndPos());
		int result = db.update("quotation", cv, "quotation_uuid = ?", new String[] { q.getUuid() });
		DBResult positionResult;
		if (result > 0) {
			q.setmDate(date);
			positionResult = new DBResult(0, "quotation moved", q);
		} else {
			positionResult = new DBResult(-1, "Couldn't edit position", q);
		}
		return positionResult;
	}
	
	/**
	 * returns all quotation/features for a given docName within :p_project
	 * relation
	 * 
	 * @param docName
	 *            the document name to check
	 * @param projectName
	 *            the project name for double check
	 * **/
	protected ArrayList<Quotation> getAllQuotationsForDoc(String docName, String projectName, String mime)
	{
		// The sort order follows the mime type. Audio and video sort by start time, images by
		// creation date and text by character offset. Any other mime, or null, adds no ORDER BY,
		// so rows come back in SQLite's own order.
		String orderByStatement = "";
		if (mime != null)
		{
			// Substring checks on the lower-cased mime, so audio/mpeg and video/mp4 both sort by
			// startime, image/png by cDate, and text/plain by absolute_text_start.
			if (mime.toLowerCase().contains("audio"))
				orderByStatement = "ORDER BY startime ASC";
			else if (mime.toLowerCase().contains("video"))
				orderByStatement = "ORDER BY startime ASC";
			else if (mime.toLowerCase().contains("image"))
				orderByStatement = "ORDER BY cDate ASC";
			else if (mime.toLowerCase().contains("text"))
				orderByStatement = "ORDER BY absolute_text_start ASC";
		}

		String escapedName = DatabaseUtils.sqlEscapeString(docName);
		escapedName = escapedName.substring(1, escapedName.length() - 1);
		String escapedPName = DatabaseUtils.sqlEscapeString(projectName);
		escapedPName = escapedPName.substring(1, escapedPName.length() - 1);
		// The ORDER BY clause is appended after a space, and an empty clause leaves the query
		// valid.
		String selectQuery = "SELECT  * FROM quotation WHERE p_doc = '" + escapedName + "' AND p_project = '"
				+ escapedPName + "' " + orderByStatement;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);
		ArrayList<Quotation> list = new ArrayList<Quotation>();
		try
		{
			if (c.moveToFirst())
			{
				do
				{
					Quotation q = new Quotation();
					q.setId(c.getInt(0));
					q.setName(c.getString(1));
					// The parent document is taken from the argument, while the parent project
					// comes from column 13 of the row.
					q.setParentDocument(docName);
					q.setAuthor(c.getString(3));
					q.setcDate(c.getLong(4));
					q.setmDate(c.getLong(5));
					q.setStartTime(c.getLong(6));
					q.setEndTime(c.getLong(7));
					q.setStartX(c.getInt(8));
					q.setStartY(c.getInt(9));
					q.setEndX(c.getInt(10));
					q.setEndY(c.getInt(11));
					q.setComment(c.getString(12));
					q.setParentProject(c.getString(13));
					q.setUuid(c.getString(14));
					q.setAbsoluteTextStartPos(c.getInt(15));
					q.setAbsoluteTextEndPos(c.getInt(16));

					// Each quotation triggers its own code lookup through the link table.
					q.setCodes(getAllCodesForQuotation(q));

					list.add(q);
				}
				while (c.moveToNext());
			}
			else
			{// the cursor is empty
				// An empty cursor returns a new empty list directly. The finally block still
				// closes the cursor.
				return new ArrayList<Quotation>();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new ArrayList<Quotation>();
		}
		finally
		{
			if (c != null && !c.isClosed())
				c.close();
		}
		return list; /* everything fine */
	}

	protected DBResult deleteQuotation(Quotation q, Context c) throws IOException
	{
		SQLiteDatabase db = this.getWritableDatabase();
		int deleted = 0;
		try
		{
			// name of projects are distinct and cannot be null
			String escapedParentProject = DatabaseUtils.sqlEscapeString(q.getParentProject());
			escapedParentProject = escapedParentProject.substring(1, escapedParentProject.length() - 1);
			// The quotation row is found by uuid alone, so project and document names are not
			// needed for it.
			deleted = db.delete("quotation", "quotation_uuid = ?", new String[] { q.getUuid() });
			// Link rows store the quotation uuid in match_quotation_id. They are limited to the
			// quotation's parent project, so links recorded under another project name stay.
			db.delete("atlas_codes_quotation",
					"match_quotation_id = ? AND match_parent_project = '" + escapedParentProject
							+ "' ", new String[] { q.getUuid() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new DBResult(-2, e.getMessage(), e);
		}

		if (deleted > 0)
			return new DBResult(0, "Quotation deleted: " + q, deleted);
		else
			return new DBResult(-4, "Quotation to delete was not found" + q, deleted);
	}

	// END QUOTATION

	// CODE

	protected DBResult deleteCode(Code code, String projectName, Context c) throws IOException
	{
		SQLiteDatabase db = this.getWritableDatabase();
		int deleted = 0;
		int matchesDeleted = 0;
		try
		{
			// name of projects are distinct and cannot be null
			String escapedProjectName = DatabaseUtils.sqlEscapeString(projectName);
			escapedProjectName = escapedProjectName.substring(1, escapedProjectName.length() - 1);
			// The code row is found by id only. Its link rows are then removed only within the
			// given project.
			deleted = db.delete("atlas_codes", "id = '" + code.getId() + "'", null);
			matchesDeleted = db.delete("atlas_codes_quotation",
					"match_code_id = '" + code.getId() + "' AND match_parent_project = '" + escapedProjectName + "' ",
					null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new DBResult(-2, e.getMessage(), e);
		}

		// The reported count includes link rows. For example, one code row plus three links gives
		// 4, and links alone without a code row still count as a successful delete.
		deleted += matchesDeleted;

		if (deleted > 0)
			return new DBResult(0, "Code deleted: " + code, deleted);
		else
			return new DBResult(-4, "Code to delete was not found" + code, deleted);
	}

	/** adds a code, associated with a parent project but without a quotation */
	public DBResult addFreeCode(Code c) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
				
		// The existence check is by uuid, so a second code with a new uuid but the same name and
		// project only fails later, at the UNIQUE constraint in the insert.
		String existsQuery = "SELECT EXISTS(SELECT 1 FROM atlas_codes WHERE " + "code_uuid" + "  = ? " + ");";
		Cursor cursor = db.rawQuery(existsQuery, new String[] { c.getUuid() });
		boolean exists = false;
		if (cursor != null) {
			
			// SELECT EXISTS always returns exactly one row, holding 1 or 0, so moving to the first
			// row and reading column 0 is enough.
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			if (count > 0) {
				exists = true;
			}
			else{
				exists = false;
			}
			cursor.close();
			
		}
		// A known uuid returns -3 with the code itself as payload and nothing is written.
		if(exists)
			return new DBResult(-3, "A Code with this name, already exists", c);
		else{
		ContentValues cv = new ContentValues();
		cv.put("name", c.getName());
		cv.put("author", c.getAuthor());
		cv.put("code_comment", c.getComment());
		cv.put("color", c.getColor());
		cv.put("cDate", c.getcDate());
		cv.put("mDate", c.getmDate());
		// A free code takes its parent project from the code object, whereas addCodeToQuotation
		// takes it from the quotation.
		cv.put("code_parent_project", c.getParentProject());
		cv.put("code_uuid", c.getUuid());
		// codes are distinct for projects/quotations
		try{
			// A name already used in the same project breaks UNIQUE(name, code_parent_project).
			// insert then returns -1 and the code keeps its old id.
			long insertedId = db.insert("atlas_codes", null, cv);
			if (insertedId > -1) {
				c.setId((int) insertedId);
				return new DBResult(0, null, c); /* everything fine */
			} else {
				return new DBResult(-1, "Code(s) were not added", c); /*
																								 * everything
																								 * not
																								 * so
																								 * find
																								 */
			}
		}
		catch (Exception e){
			e.printStackTrace();
			return new DBResult(-2, e.getMessage(), e);
		}}
		
	}
	/**
	 * adds a code, associated with a selected quotation and saves him as a
	 * match..
	 */
	protected DBResult addCodeToQuotation(Code c, Quotation q)
	{
		SQLiteDatabase db = this.getWritableDatabase();

		// Here the existence test uses the code's row id, not its uuid, so this path is meant for
		// codes that have not been stored yet.
		String existsQuery = "SELECT EXISTS(SELECT 1 FROM atlas_codes WHERE " + "id" + "  = '" + c.getId() + "' " + ");";
		Cursor cursor = db.rawQuery(existsQuery, null);
		boolean exists = false;
		if (cursor != null)
		{
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			if (count > 0)
        exists = true;
			else exists = false;
		}

		DBResult result;

		// Only a code with no row yet is created and linked. An existing id returns -3 and no link
		// is added; addExistingCodeToQuotation handles that case.
		if (!exists)
		{

			ContentValues cv = new ContentValues();
			cv.put("name", c.getName());
			cv.put("author", c.getAuthor());
			cv.put("code_comment", c.getComment());
			cv.put("color", c.getColor());
			cv.put("cDate", c.getcDate());
			cv.put("mDate", c.getmDate());
			// The new code belongs to the quotation's project, so the quotation's parent project
			// must be set.
			cv.put("code_parent_project", q.getParentProject());
			cv.put("code_uuid", c.getUuid());

			// codes are distinct for projects/quotations

			db.beginTransaction();
			// The code row and its link row are written in one transaction. The transaction is
			// marked successful only when the code insert returns a row id, so a rejected code
			// leaves nothing behind.
			try
			{
				long insertedId = db.insert("atlas_codes", null, cv);
				if (insertedId > -1)
				{
					c.setId((int) insertedId);

					ContentValues cvMatch = new ContentValues();
					cvMatch.put("match_code_id", c.getId());
					// The link uses the freshly assigned row id of the code and the quotation's
					// uuid.
					cvMatch.put("match_quotation_id", q.getUuid());
					cvMatch.put("match_parent_project", q.getParentProject());

					db.insert("atlas_codes_quotation", null, cvMatch);

					result = new DBResult(0, null, c); /*
																					 * everything
																					 * fine
																					 */

					db.setTransactionSuccessful();
				}
				else
				{
					result = new DBResult(-1, "Code(s) were not added", c); /*
																									 * everything
																									 * not
																									 * so
																									 * find
																									 */
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = new DBResult(-2, e.getMessage(), e);
			}
			finally
			{
				db.endTransaction();
			}
		}
		else
		{
			result = new DBResult(-3, "A Code with this name, already exists", c);
		}

		return result;
	}

	/**
	 * deletes all old coding-quotation-relations of a given quotation.. takes
	 * all the codes of the list and adds new match-relations for this quotation
	 * */
	protected DBResult swapCodesForQuotation(ArrayList<Code> codes, Quotation q)
	{
		DBResult result = null;
		SQLiteDatabase db = this.getWritableDatabase();

		db.beginTransaction();
		try
		{
			// All existing links of this quotation are removed first, across every project, so an
			// empty list leaves the quotation with no codes.
			db.delete("atlas_codes_quotation", "match_quotation_id = ?", new String[] { q.getUuid() });

			// Each code is then re-linked. Codes without a row are created on the way through
			// addCodeToQuotation, and stored ones are only linked. Both calls run nested inside
			// this transaction.
			for (int i = 0; i < codes.size(); i++)
			{
				Code c = codes.get(i);
				String existsQuery = "SELECT EXISTS(SELECT 1 FROM atlas_codes WHERE " + "id" + "  = '" + c.getId() + "' "
						+ ");";
				Cursor cursor = db.rawQuery(existsQuery, null);
				boolean exists = false;
				if (cursor != null)
				{
					cursor.moveToFirst();
					int count = cursor.getInt(0);
					if (count > 0)
            exists = true;
					else exists = false;
				}

				// The same id-based existence test is repeated inside each helper, so the branch
				// chosen here matches the one the helper takes.
				if (!exists)
					addCodeToQuotation(c, q);
				else
					addExistingCodeToQuotation(c, q);

			}
			// Marked successful after the loop, so all removals and re-links commit together.
			db.setTransactionSuccessful();

			return new DBResult(0, "Swapped codes", q);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = new DBResult(-2, e.getMessage(), e);
		}
		finally
		{
			db.endTransaction();
		}

		return result;
	}

	/** adds an exiting code to a quotation without modifying the code itself **/
	protected DBResult addExistingCodeToQuotation(Code c, Quotation q)
	{
		SQLiteDatabase db = this.getWritableDatabase();

		DBResult result;
		try
		{
			// Checks by row id, so the code must have been stored and carry its assigned id.
			String existsQuery = "SELECT EXISTS(SELECT 1 FROM atlas_codes WHERE " + "id" + "  = '" + c.getId() + "' "
					+ ");";
			Cursor cursor = db.rawQuery(existsQuery, null);
			boolean exists = false;
			if (cursor != null)
			{
				cursor.moveToFirst();
				int count = cursor.getInt(0);
				if (count > 0)
          exists = true;
				else exists = false;
			}

			// Only a link row is inserted. The code's own fields, such as name, color and dates,
			// are not written.
			if (exists)
			{
				ContentValues cvMatch = new ContentValues();
				cvMatch.put("match_code_id", c.getId());
				cvMatch.put("match_quotation_id", q.getUuid());
				cvMatch.put("match_parent_project", q.getParentProject());

				db.insert("atlas_codes_quotation", null, cvMatch);

				result = new DBResult(0, null, c); /*
																				 * everything
																				 * fine
																				 */

			}
			else
			{
				// A code id with no row gives -4 and no link is written.
				result = new DBResult(-4, "Code does not exist", c); /*
																										 * everything
																										 * not
																										 * so
																										 * find
																										 */
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = new DBResult(-2, e.getMessage(), e);
		}

		return result;
	}

	/** get a list of all codes for a quotation **/
	private ArrayList<Code> getAllCodesForQuotation(Quotation q)
	{
		ArrayList<Code> list = new ArrayList<Code>();
		// Finds the code ids linked to the quotation uuid, in any project.
		String selectQuery = "SELECT match_code_id FROM atlas_codes_quotation WHERE match_quotation_id = ?";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { q.getUuid() });

		Cursor cursorCode = null;
		try
		{
			if (cursor.moveToFirst())
			{
				do
				{

					// Each linked id costs one more query, and the code fields are read by
					// position in atlas_codes column order.
					String selectCodeQuery = "SELECT  * FROM atlas_codes WHERE id = '" + cursor.getInt(0) + "'";
					cursorCode = db.rawQuery(selectCodeQuery, null);
					// A link whose code row no longer exists is skipped, so the list holds only
					// codes that are still stored.
					if (cursorCode.moveToFirst())
					{
						Code c = new Code();
						c.setId(cursorCode.getInt(0));
						c.setName(cursorCode.getString(1));
						c.setColor(cursorCode.getInt(2));
						c.setAuthor(cursorCode.getString(3));
						c.setcDate(cursorCode.getLong(4));
						c.setmDate(cursorCode.getLong(5));
						c.setComment(cursorCode.getString(6));
						c.setParentProject(cursorCode.getString(7));
						c.setUuid(cursorCode.getString(8));

						list.add(c);

					}
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// On error the partial list is dropped and an empty one is returned.
			return new ArrayList<Code>();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (cursorCode != null && !cursorCode.isClosed())
				cursorCode.close();
		}

		return list;
	}

	protected DBResult getAllCodesForProject(Project p)
	{
		ArrayList<Code> codes = new ArrayList<Code>();
		String escapedName = DatabaseUtils.sqlEscapeString(p.getName());
		escapedName = escapedName.substring(1, escapedName.length() - 1);
		// Codes are matched by the project name stored with them, including free codes and codes
		// created through quotations.
		String selectQuery = "SELECT * FROM atlas_codes WHERE code_parent_project = '" + escapedName + "'";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					Code c = new Code();

					c.setId(cursor.getInt(0));
					c.setName(cursor.getString(1));
					c.setColor(cursor.getInt(2));
					c.setAuthor(cursor.getString(3));
					c.setcDate(cursor.getLong(4));
					c.setmDate(cursor.getLong(5));
					c.setComment(cursor.getString(6));
					c.setParentProject(cursor.getString(7));
					c.setUuid(cursor.getString(8));
					codes.add(c);

				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Failures return -2 with an empty message. getProject and getAllProjects then keep
			// the project's default code list.
			return new DBResult(-2, "", e);
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return new DBResult(0, "", codes);
	}

	/** get a list of all memo for a project **/
	protected DBResult getAllMemosForProject(Project p)
	{
		ArrayList<Memo> memos = new ArrayList<Memo>();
		String escapedName = DatabaseUtils.sqlEscapeString(p.getName());
		escapedName = escapedName.substring(1, escapedName.length() - 1);
		String selectQuery = "SELECT * FROM atlas_memos WHERE p_project = '" + escapedName + "'";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					Memo m = new Memo();
					// Index 0 (id) is skipped, so memo objects carry only their uuid as identity,
					// which editMemo and deleteMemo rely on.
					m.setName(cursor.getString(1));
					m.setContent(cursor.getString(2));
					m.setParentProject(cursor.getString(3));
					m.setAuthor(cursor.getString(4));
					m.setcDate(cursor.getLong(5));
					m.setmDate(cursor.getLong(6));
					m.setUuid(cursor.getString(7));
					memos.add(m);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new DBResult(-2, "", e);
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return new DBResult(0, "", memos);
	}

	/** get a all quotations with a special code **/
	protected DBResult getAllQuotationsForCode(Code c)
	{

		ArrayList<Quotation> quotations = new ArrayList<Quotation>();

		// Link rows are matched by code id only, so a code's quotations are gathered across every
		// project that has a link to it.
		String selectQuery = "SELECT match_quotation_id FROM atlas_codes_quotation WHERE match_code_id = '" + c.getId()
				+ "'";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		Cursor cursorQuotation = null;
		try
		{
			if (cursor.moveToFirst())
			{
				do
				{

					String uuid = cursor.getString(0);

					// Each linked uuid is looked up with a separate query, bound as a parameter.
					String selectCodeQuery = "SELECT  * FROM quotation WHERE quotation_uuid = ?";
					cursorQuotation = db.rawQuery(selectCodeQuery, new String[] { uuid });

					// A link whose quotation row no longer exists returns no rows and is skipped.
					if (cursorQuotation.getCount() > 0)
					{
						cursorQuotation.moveToFirst();

						Quotation q = new Quotation();
						q.setId(cursorQuotation.getInt(0));
						q.setName(cursorQuotation.getString(1));
						// Unlike getAllQuotationsForDoc, the parent document comes from column 2
						// of the row, because there is no document argument here.
						q.setParentDocument(cursorQuotation.getString(2));
						q.setAuthor(cursorQuotation.getString(3));
						q.setcDate(cursorQuotation.getLong(4));
						q.setmDate(cursorQuotation.getLong(5));
						q.setStartTime(cursorQuotation.getLong(6));
						q.setEndTime(cursorQuotation.getLong(7));
						q.setStartX(cursorQuotation.getInt(8));
						q.setStartY(cursorQuotation.getInt(9));
						q.setEndX(cursorQuotation.getInt(10));
						q.setEndY(cursorQuotation.getInt(11));
						q.setComment(cursorQuotation.getString(12));
						q.setParentProject(cursorQuotation.getString(13));
						q.setUuid(cursorQuotation.getString(14));
						q.setAbsoluteTextStartPos(cursorQuotation.getInt(15));
						q.setAbsoluteTextEndPos(cursorQuotation.getInt(16));
						// The codes of each quotation found are loaded as well, so the payload
						// includes every code linked to it.
						q.setCodes(getAllCodesForQuotation(q));

						quotations.add(q);
					}

				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new DBResult(-2, "", e);
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (cursorQuotation != null && !cursorQuotation.isClosed())
				cursorQuotation.close();
		}

		return new DBResult(0, "", quotations);
	}

	/** updates the name field of a code */
	protected DBResult editCodeName(Code c, String newName)
	{
		long date = System.currentTimeMillis();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("name", newName);
		cv.put("mDate", date);
		// Codes are edited by row id, so the object must carry the id assigned at insert.
		int result = db.update("atlas_codes", cv, "id = '" + c.getId() + "'", null);
		DBResult nameResult;
		if (result > 0)
		{
			c.setmDate(date);
			c.setName(newName);
			nameResult = new DBResult(0, "code renamed", c);
		}
		else
		{
			nameResult = new DBResult(-1, "Couldn't edit name", c);
		}

		return nameResult;
	}

	/** updates the comment field of a code */
	protected DBResult editCodeComment(Code c, String newComment)
	{
		long date = System.currentTimeMillis();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("code_comment", newComment);
		cv.put("mDate", date);
		// The same id-based match as the rename; the object changes only when a row was updated.
		int result = db.update("atlas_codes", cv, "id = '" + c.getId() + "'", null);
		DBResult commentResult;
		if (result > 0)
		{
			c.setmDate(date);
			c.setComment(newComment);
			commentResult = new DBResult(0, "comment updated", c);
		}
		else
		{
			commentResult = new DBResult(-1, "Couldn't edit comment", c);
		}

		return commentResult;
	}

	/** updates the color field of a code */
	protected DBResult editCodeColor(Code c, int newColor)
	{
		long date = System.currentTimeMillis();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("color", newColor);
		cv.put("mDate", date);
		// Color is stored as a plain integer and written back unchanged.
		int result = db.update("atlas_codes", cv, "id = '" + c.getId() + "'", null);
		DBResult colorResult;
		if (result > 0)
		{
			c.setmDate(date);
			c.setColor(newColor);
			colorResult = new DBResult(0, "Code color updated", c);
		}
		else
		{
			colorResult = new DBResult(-1, "Coudln't edit code color", c);
		}

		return colorResult;
	}

	// end code

	protected void closeDB()
	{
		// getWritableDatabase opens the database if it is closed, and the open connection is then
		// closed. A later call on the shared helper opens it again.
		SQLiteDatabase db = this.getWritableDatabase();
		if (db.isOpen())
			db.close();
	}

	public DBResult deleteMemo(Memo m, Context c)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		int deleted = 0;
		try
		{
			// Only the memo row is removed, found by uuid. Memos have no link or quotation rows to
			// clean up.
			deleted = db.delete("atlas_memos", "memo_uuid = ?", new String[] { m.getUuid() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new DBResult(-2, e.getMessage(), e);
		}

		if (deleted > 0)
			return new DBResult(0, "Memo deleted: " + m, deleted);
		else
			return new DBResult(-4, "Memo to delete was not found" + m, deleted);
	}

	/**
	 * Rebuilds every document, with its quotations and their codes, and prints each one to
	 * standard output instead of returning them.
	 */
	public void getAllDocsDump()
	{
		String selectQuery = "SELECT  * FROM atlas_documents";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					Doc d = new Doc();

					d.setName(cursor.getString(1));
					DataSource ds = d.getDataSource();
					ds.setFileName(cursor.getString(2));
					ds.setMime(cursor.getString(3));
					d.setDataSource(ds);
					// Unlike getAllDocsForProject, the parent project is read from column 4,
					// because no project name is given.
					d.setParentProjectName(cursor.getString(4));
					d.setQuotations(getAllQuotationsForDoc(d.getName(), d.getParentProjectName(), ds.getMime()));
					d.setAuthor(cursor.getString(5));
					d.setcDate(cursor.getLong(6));
					d.setmDate(cursor.getLong(7));
					d.setComment(cursor.getString(8));
					d.setLat(cursor.getDouble(9));
					d.setLon(cursor.getDouble(10));
					d.setUUID(cursor.getString(11));
					System.out.println(d);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

	}
	
	/**
	 * Prints every memo to standard output. The rows are printed, not collected into the returned
	 * list.
	 */
	public DBResult getAllMemosDump()
	{
		ArrayList<Memo> memos = new ArrayList<Memo>();
		
		String selectQuery = "SELECT * FROM atlas_memos";
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor cursor = db.rawQuery(selectQuery, null);
		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					Memo m = new Memo();
					m.setName(cursor.getString(1));
					m.setContent(cursor.getString(2));
					m.setParentProject(cursor.getString(3));
					m.setAuthor(cursor.getString(4));
					m.setcDate(cursor.getLong(5));
					m.setmDate(cursor.getLong(6));
					m.setUuid(cursor.getString(7));
					
					 System.out.println("" + m);
					
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new DBResult(-2, "", e);
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return new DBResult(0, "", memos);
		
	}
	
	/**
	 * Builds every project with its full object tree and prints only its name to standard output.
	 * It runs the same nested queries as getAllProjects.
	 */
	public void getAllProjectsDump()
	{
		String selectQuery = "SELECT  * FROM projects";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		try
		{
			if (c.moveToFirst())
			{
				do
				{
					Project p = new Project();

					p.setName(c.getString(1));
					p.setAuthor(c.getString(2));
					p.setPrimDocs(getAllDocsForProject(p.getName()));
					p.setcDate(c.getLong(3));
					p.setmDate(c.getLong(4));
					p.setProjectFolder(c.getString(5));
					p.setComment(c.getString(6));
					p.setUuid(c.getString(7));
					p.setUseExternalSD(c.getInt(8) == 1 ? true : false);

					DBResult codesResult = getAllCodesForProject(p);
					if (codesResult != null && codesResult.getResultCode() == 0)
					{
						p.setCodes((ArrayList<Code>) codesResult.getResult());
					}

					DBResult memosResult = getAllMemosForProject(p);
					if (memosResult != null && memosResult.getResultCode() == 0)
					{
						p.setMemos((ArrayList<Memo>) memosResult.getResult());
					}
					
					System.out.println(p.getName());
				}
				while (c.moveToNext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		finally
		{
			if (c != null && !c.isClosed())
				c.close();
		}

	}
}
