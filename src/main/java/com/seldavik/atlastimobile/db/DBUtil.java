package com.seldavik.atlastimobile.db;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.widget.Toast;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.fragments.CodeDetailsFragment;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Commentable;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Memo;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.QsOfCodeComparator;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.model.comparators.AudioVideoQuotationComparatorLocAsc;
import com.seldavik.atlastimobile.model.comparators.ImageQuotationComparatorDateAsc;
import com.seldavik.atlastimobile.util.Util;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A simple util class just for faster usage of DBHelper methods, but still allowing the changes to be done async (without blocking UI).
 */
public class DBUtil {
	
	/**
	 * Load all projects available.
	 * 
	 * @param c Context needed to open DB
	 * @param listener Callback listener to indicate method completion
	 */
	public static void loadAllProjects(final Context c, final DBCallback listener, final MenuItem progress) {
		new AsyncTask<String, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}

			@Override
			protected DBResult doInBackground(String... params) {
				DBResult projectsResult;
				try {
					projectsResult = DBHelper.getInstance(c).getAllProjects();
				} catch (Exception e) {
					e.printStackTrace();
					projectsResult = newExceptionResult(e);
				}
				return projectsResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				// On any failure, or if the result is not a list, nothing is reported and the
				// listener is never called.
				if (result.getResultCode() == 0 && result.getResult() instanceof ArrayList) {
					ArrayList<Project> ps = (ArrayList<Project>) result.getResult();
					listener.allProjectsLoaded(ps);
				}
			}
			
		}.execute();
	}
	
	/**
	 * Add a document to a given project and have this document added to it's internal reference as well.
	 * 
	 * @param d Document to be added
	 * @param p Project to add document
	 * @param c Context needed to open DB
	 * @param listener Callback listener to indicate method completion
	 */
	public static void addDocToProject(final Doc d, final Project p, final Context c, final DBCallback listener, final MenuItem progress, final DialogFragment dialog) {
		// This overload marks the doc as added to an existing project. Only addProjectAndAddDoc
		// passes true.
		addDocToProject(d, p, c, listener, progress, dialog, false);
	}
	
	public static void addDocToProject(final Doc d, final Project p, final Context c, final DBCallback listener, final MenuItem progress, final DialogFragment dialog, final boolean newProject) {
		new AsyncTask<Doc, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}

			@Override
			protected DBResult doInBackground(Doc... params) {
				DBResult docResult;
				try {
					Doc d = params[0];
					
					// The file name is saved before any change so it can be restored below
					// if the DB insert fails. Otherwise the Doc would keep a name that no stored
					// record uses.
					String originalFileName = d.getDataSource().getFileName();
					
					// A temp file takes the document's name, with spaces replaced by underscores.
					// For example, name "My note" with extension "txt" becomes "My_note.txt".
					if (Util.isAtlasTempFile(d)) {
						d.getDataSource().setFileName((d.getName() + "." + d.getDataSource().getFileExtension()).replace(" ", "_"));
					}
					
					// The target path is built after the rename above, so the project copy uses
					// the new file name. Moving this line above the rename would give the project
					// file the temp name.
					File f = new File(p.getDocPath(d));
					// A file of that name may already belong to another document of the project:
					// this one then takes a free name, "1_name", "2_name" and so on, which the DB
					// insert below stores.
					String fileName = d.getDataSource().getFileName();
					for (int n = 1; f.exists(); n++) {
						d.getDataSource().setFileName(n + "_" + fileName);
						f = new File(p.getDocPath(d));
					}
					
					// Files are only moved or copied after the DB insert returns 0, so a failed
					// insert leaves the temp file where it was.
					docResult = DBHelper.getInstance(c).addDocToProject(d, p);
					if (docResult.getResultCode() == 0) {
						// Only move the file if this wasn't a text that needed UTF-16 conversion
						if (Util.isAtlasTempFile(originalFileName)) {
							// Temp file: bring it to the project's folder
							
							if (!PreferenceManager.getDefaultSharedPreferences(c).getBoolean(c.getString(R.string.pref_store_copy_public), false)) {
								Util.cutPasteFile(new File(d.getDataSource().getTempOriginalPath()), f);
								
							} else {
								File tempFile = new File(d.getDataSource().getTempOriginalPath());
								// If the preference is on, the project gets a copy, and the temp
								// file itself is then moved into the public folder below.
								Util.copyFile(tempFile, f);
								// The public folder has one subfolder per parent project name.
								// mkdir only creates the last level, so the public docs folder
								// itself must already exist.
								File rf = new File(Util.getPublicAtlasDocsFolderPath(c)+d.getParentProjectName()+"/");
								if (!rf.exists()) {
									rf.mkdir();
								}
								File rf1 = new File(Util.getPublicAtlasDocsFolderPath(c)+d.getParentProjectName()+"/"+d.getDataSource().getFileName());
								// This finds a free public name. It tries the plain name first,
								// then "1_name", "2_name" and so on, up to "99_name".
								int n = 1;
								while (rf1.exists() && n < 100) {
									rf1 = new File(Util.getPublicAtlasDocsFolderPath(c)+d.getParentProjectName()+"/"+n+"_"+d.getDataSource().getFileName());
									n++;
								}
								// When all 100 names are taken, no public file is written and the
								// temp file stays in place.
								if (!rf1.exists()) {
									tempFile.renameTo(rf1);
									// The media scan makes the new public file show up in other
									// apps without waiting for a system rescan.
									MediaScannerConnection.scanFile(c, new String[]{rf1.getAbsolutePath()}, null, null);
								}
								
							}
						} else {
							// Non-temp text sources are written into the project as UTF-16LE.
							// Other types are copied byte for byte, and in both cases the source
							// file stays where it is.
							if (d.getDataSource().getMime().contains("text")) {
								Util.convertTextToUtf16LE(new File(d.getDataSource().getTempOriginalPath()), f, null, c);
							} else {
								Util.copyFile(new File(d.getDataSource().getTempOriginalPath()), f);
							}
						}
						// The in-memory project is only changed after both the DB insert and the
						// file step succeed. An exception in the file step skips this and returns
						// -2 instead.
						p.getPrimDocs().add(d);
						p.requestThumbUpdate = true;
						d.getDataSource().setTempOriginalPath(null); // We can clear the temp original path because the file is now in the internal directory
					}
					else {
						d.getDataSource().setFileName(originalFileName);
					}
				} catch (Exception e) {
					e.printStackTrace();
					docResult = newExceptionResult(e);
				}
				return docResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					// The parent project name is set on the UI thread only on success, before
					// listeners see the doc.
					d.setParentProjectName(p.getName());
					listener.docAddedtoProject(d, p, newProject);
				} else {
					// Every non-zero code, including -2 from an exception, is passed on to
					// addDocFailed together with the doc and project.
					listener.addDocFailed(result.getResultCode(), d, p);
				}
				// The dialog is dismissed whether the add succeeded or failed.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
			
		}.execute(d);
	}
	
	/**
	 * Add a memo to a given project and have this memo added to it's internal reference as well.
	 * 
	 * @param m Memo to be added
	 * @param p Project to add memo
	 * @param c Context needed to open DB
	 * @param listener Callback listener to indicate method completion
	 */
	public static void addMemoToProject(final Memo m, final Project p, final Context c, final DBCallback listener, final MenuItem progress) {
		new AsyncTask<Memo, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}

			@Override
			protected DBResult doInBackground(Memo... params) {
				DBResult memoResult;
				try {
					Memo m = params[0];
					memoResult = DBHelper.getInstance(c).addMemoToProject(m, p);
					if (memoResult.getResultCode() == 0) {
						// The memo goes into the project's list only after the DB insert returned
						// 0.
						p.getMemos().add(m);
					}
				} catch (Exception e) {
					e.printStackTrace();
					memoResult = newExceptionResult(e);
				}
				return memoResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					listener.memoAddedtoProject(m, p);
				}
			}
			
		}.execute(m);
	}
	
	/**
	 * Updates the contents of a memo in DB and in memory.
	 * 
	 * @param m Memo to be updated
	 * @param p Project to which the memo belongs to
	 * @param c Context needed to open DB
	 * @param listener Callback listener to indicate method completion
	 */
	public static void editMemo(final Memo m, final Project p, final Context c, final DBCallback listener, final MenuItem progress) {
		new AsyncTask<Memo, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}

			@Override
			protected DBResult doInBackground(Memo... params) {
				DBResult memoResult;
				try {
					Memo m = params[0];
					memoResult = DBHelper.getInstance(c).editMemo(m);
					if (memoResult.getResultCode() == 0) {
						// Every in-memory memo with the same uuid gets the new content and name.
						// m.getUuid() must not be null here, or the equals call throws and the
						// result becomes -2.
						for (Memo memo : p.getMemos()) {
							if (m.getUuid().equals(memo.getUuid())) {
								memo.setContent(m.getContent());
								memo.setName(m.getName());
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					memoResult = newExceptionResult(e);
				}
				return memoResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					listener.memoUpdated(m);
				}
			}
			
		}.execute(m);
	}
	
	/**
	 * Renames a project having as identifier the old name.
	 * 
	 * @param c Context needed to open DB
	 * @param listener Callback listener to indicate method completion
	 * @param toRename Project object to be renamed (if we send the new name and project with the old name we wouldn't know which object we changed in DB)
	 * @param newName New name to be set to project
	 */
	public static void renameProject(final Context c, final DBCallback listener, final Project toRename, final String newName, final MenuItem progress) {
		new AsyncTask<String, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(String... params) {
				DBResult renameResult;
				try {
					// params[0] is the old name and is not read. The new name is taken from
					// params[1], matching the execute call below.
					renameResult = DBHelper.getInstance(c).renameProject(toRename, params[1]);
				} catch (Exception e) {
					e.printStackTrace();
					renameResult = newExceptionResult(e);
				}
				return renameResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					listener.projectRenamed(toRename);
				} else if (result.getResultCode() == -3) {
					Toast.makeText(c, c.getString(R.string.project_already_exists), Toast.LENGTH_SHORT).show();
				}
			}
			
		}.execute(toRename.getName(), newName);
	}
	
	/**
	 * Renames a document.
	 * 
	 * @param c Context needed to open DB and rename attached file object
	 * @param listener Callback listener to indicate method completion
	 * @param toRename Document to be renamed
	 * @param newName New name to set to this document
	 * @param projectFolder Parent folder for this document's file
	 */
	public static void renameDoc(final Context c, final DBCallback listener, final Doc toRename, final String newName, final String projectFolder, final MenuItem progress) {
		// The old name is captured before the task starts, so it is still available for the
		// listener after DBHelper has renamed the object.
		final String oldName = toRename.getName();
		new AsyncTask<String, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(String... params) {
				DBResult renameResult;
				try {
					// params[1] is the new name and params[2] the project folder, in the order
					// passed to execute.
					renameResult = DBHelper.getInstance(c).renameDoc(toRename, params[1], params[2]);
				} catch (Exception e) {
					e.printStackTrace();
					renameResult = newExceptionResult(e);
				}
				return renameResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					listener.documentRenamed(toRename, oldName);
				} else if (result.getResultCode() == -3) {
					// For -3 the message shown comes from the DBHelper result itself rather than a
					// fixed string.
					Toast.makeText(c, result.getMessage(), Toast.LENGTH_SHORT).show();
				} else if (result.getResultCode() == -2) {
					Toast.makeText(c, c.getString(R.string.doc_already_exists), Toast.LENGTH_SHORT).show();
				}
			}
			
		}.execute(toRename.getName(), newName, projectFolder);
	}
	
	/**
	 * Renames a quotation.
	 * 
	 * @param c Context needed to open DB
	 * @param listener Callback listener to indicate method completion
	 * @param toRename Quotation to be renamed
	 * @param newName New name to be set to this quotation
	 */
	public static void renameQuotation(final Context c, final DBCallback listener, final Quotation toRename, final String newName, final MenuItem progress) {
		new AsyncTask<String, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(String... params) {
				DBResult renameResult;
				try {
					renameResult = DBHelper.getInstance(c).editQuotationName(toRename, newName);
				} catch (Exception e) {
					e.printStackTrace();
					renameResult = newExceptionResult(e);
				}
				return renameResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					listener.quotationRenamed(toRename);
				} else {
					Toast.makeText(c, c.getString(R.string.unknown_error_message), Toast.LENGTH_SHORT).show();
				}
			}
			
		}.execute(toRename.getName(), newName);
	}
	
	/**
	 * Deletes a project from DB and have it's files deleted as well.
	 * 
	 * @param c Context needed to open DB & delete backing files
	 * @param p Project to be deleted
	 * @param listener Callback listener to indicate method completion
	 */
	public static void deleteProject(final Context c, final Project p, final DBCallback listener, final MenuItem progress) {
		new AsyncTask<Project, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(Project... params) {
				DBResult deleteResult;
				try {
					deleteResult = DBHelper.getInstance(c).deleteProject(params[0], c);
				} catch (Exception e) {
					e.printStackTrace();
					deleteResult = newExceptionResult(e);
				}
				return deleteResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				// Code -4 means linked records could not be deleted. No callback happens in that
				// case, and the listener is only told on 0.
				if (result.getResultCode() == 0) {
					listener.projectDeleted(p);
				} else if (result.getResultCode() == -4) {
					// Couldn't delete linked records
					// TODO call back
				}
			}
			
		}.execute(p);
	}
	
	/**
	 * Deletes a document from DB and have it's files deleted as well.
	 * 
	 * @param c Context needed to open DB & delete backing files
	 * @param d Document to be deleted
	 * @param p Project to which this document belongs to
	 * @param listener Callback listener to indicate method completion
	 */
	public static void deleteDoc(final Context c, final Doc d, final Project p, final DBCallback listener, final MenuItem progress) {
		new AsyncTask<Doc, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(Doc... params) {
				DBResult deleteResult;
				try {
					deleteResult = DBHelper.getInstance(c).deleteDoc(d, p, c);
				} catch (Exception e) {
					e.printStackTrace();
					deleteResult = newExceptionResult(e);
				}
				return deleteResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					listener.documentDeleted(d);
				} else if (result.getResultCode() == -4) {
					// Couldn't delete linked records
					// TODO call back
				}
			}
			
		}.execute(d);
	}
	
	/**
	 * Deletes a quotation from DB (and updates memory)
	 * 
	 * @param c Context needed to open DB
	 * @param q Quotation to be deleted
	 * @param d Document to which the quotation belongs to
	 * @param listener Callback listener to indicate method completion
	 */
	public static void deleteQuotation(final Context c, final Quotation q, final Doc d, final DBCallback listener, final MenuItem progress) {
		new AsyncTask<Quotation, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(Quotation... params) {
				DBResult deleteResult;
				try {
					deleteResult = DBHelper.getInstance(c).deleteQuotation(q, c);
				} catch (Exception e) {
					e.printStackTrace();
					deleteResult = newExceptionResult(e);
				}
				return deleteResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					
					// Only the first quotation with a matching id is removed from the doc's list,
					// and only after the DB delete succeeded.
					for (int i = 0; i < d.getQuotations().size(); i++) {
						if (q.getId() == d.getQuotations().get(i).getId()) {
							d.getQuotations().remove(i);
							break;
						}
					}
					
					listener.quotationDeleted(q, d);
				} else if (result.getResultCode() == -4) {
					// Couldn't delete linked records
					// TODO call back
				}
			}
			
		}.execute(q);
	}
	
	/**
	 * Deletes a memo from DB
	 * 
	 * @param c Context needed to open DB
	 * @param m Memo to be deleted
	 * @param p Project to which the memo belongs to
	 * @param listener Callback listener to indicate method completion
	 */
	public static void deleteMemo(final Context c, final Memo m, final Project p, final DBCallback listener, final MenuItem progress) {
		new AsyncTask<Memo, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(Memo... params) {
				DBResult deleteResult;
				try {
					deleteResult = DBHelper.getInstance(c).deleteMemo(m, c);
				} catch (Exception e) {
					e.printStackTrace();
					deleteResult = newExceptionResult(e);
				}
				return deleteResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					
					for (int i = 0; i < p.getMemos().size(); i++) {
						// Uuids are compared in a null-safe way, so a memo with a null uuid
						// matches another with a null uuid. Only the first match is removed.
						if (m.getUuid() == null ? p.getMemos().get(i).getUuid() == null : m.getUuid().equals(p.getMemos().get(i).getUuid())) {
							p.getMemos().remove(i);
							break;
						}
					}
					
					listener.memoDeleted(p);
				} else if (result.getResultCode() == -4) {
					// Couldn't delete linked records
					// TODO call back
				}
			}
			
		}.execute(m);
	}
	
	/**
	 * Add a new Project, save it in DB and then add the initial document to it
	 * 
	 * @param c Context needed to open DB
	 * @param listener Callback listener to indicate method completion
	 * @param p New parent project without docs/quotations/codes
	 * @param d The initial document to be added to this project
	 */
	public static void addProjectAndAddDoc(final Context c, final DBCallback listener, Project p, final Doc d, final DialogFragment dialog, final MenuItem progress) {
		new AsyncTask<Project, Integer, DBResult>() {
			
			// This field shadows the method parameter. It is set in the worker and read in
			// onPostExecute, which AsyncTask runs after doInBackground returns.
			Project p;
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(Project... params) {
				DBResult addResult;
				try {
					p = params[0];
					addResult = DBHelper.getInstance(c).addProject(p);
				} catch (Exception e) {
					e.printStackTrace();
					addResult = newExceptionResult(e);
				}
				return addResult;
			}
			
			// The progress item is not cleared here on success. The chained addDocToProject
			// receives the same item and clears it when the doc add finishes, so the spinner
			// covers both steps. On failure it is cleared and the dialog dismissed here.
			@Override
			protected void onPostExecute(DBResult result) {
				if (result.getResultCode() == 0) {
					// newProject is true so the listener knows this doc came with a freshly
					// created project.
					DBUtil.addDocToProject(d, p, c, listener, progress, dialog, true);
					return;
				} else if (result.getResultCode() == -3) {
					Toast.makeText(c, c.getString(R.string.project_already_exists), Toast.LENGTH_SHORT).show();
				}
				if (progress != null) {
					progress.setActionView(null);
				}
				if (dialog != null) {
					dialog.dismiss();
				}
			}
			
		}.execute(p);
	}
	
	/**
	 * Add a new Project and save it in DB
	 * 
	 * @param c Context needed to open DB
	 * @param listener Callback listener to indicate method completion
	 * @param p New project to be saved
	 * @param initialCodes Pass an initial list of codes to be copied to this new project (new codes will be generated for them using same author/name/comment/color)
	 */
	public static void addProject(final Context c, final DBCallback listener, Project p, final ArrayList<Code> initialCodes, final MenuItem progress) {
		new AsyncTask<Project, Integer, DBResult>() {
			
			Project p;
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(Project... params) {
				DBResult addResult;
				try {
					this.p = params[0];
					
					addResult = DBHelper.getInstance(c).addProject(this.p);
					
					// Initial codes are never reused. Each one is copied into a new Code that
					// keeps author, color, comment and name and takes this project's name as its
					// parent.
					if (addResult.getResultCode() == 0 && initialCodes != null) {
						for (int i = 0; i < initialCodes.size(); i++) {
							Code newCode = new Code();
							newCode.setAuthor(initialCodes.get(i).getAuthor());
							newCode.setColor(initialCodes.get(i).getColor());
							newCode.setComment(initialCodes.get(i).getComment());
							newCode.setName(initialCodes.get(i).getName());
							newCode.setParentProject(this.p.getName());
							
							// Each copy is added to the in-memory project before its DB insert,
							// and the insert result is not read. An exception part way through
							// returns -2 while the project row already exists.
							this.p.getCodes().add(newCode);
							
							DBHelper.getInstance(c).addFreeCode(newCode);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					addResult = newExceptionResult(e);
				}
				return addResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					// The listener gets the object DBHelper returned as the result, not the field
					// p.
					listener.projectAdded((Project) result.getResult());
				} else if (result.getResultCode() == -3) {
					Toast.makeText(c, c.getString(R.string.project_already_exists), Toast.LENGTH_SHORT).show();
				}
			}
			
		}.execute(p);
	}
	
	/**
	 * Add a new Quotation and associate it with a document.
	 * 
	 * @param c Context needed to open DB
	 * @param listener Callback listener to indicate method completion
	 * @param d Document associated to this new quotation
	 * @param q Quotation to be saved
	 */
	public static void addQuotationToDoc(final Context c, final DBCallback listener, final Doc d, final Quotation q, final MenuItem progress) {
		new AsyncTask<Quotation, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(Quotation... params) {
				DBResult addResult;
				try {
					Quotation q = params[0];
					
					addResult = DBHelper.getInstance(c).addQuotationToDoc(q, d);
				} catch (Exception e) {
					e.printStackTrace();
					addResult = newExceptionResult(e);
				}
				return addResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					
					// The quotation is added to memory only after the DB insert succeeds. The list
					// is then re-sorted so the new item takes its place in order.
					d.getQuotations().add(q);
					
					// Documents whose MIME type contains "image" are sorted by date. All other
					// documents are sorted by location.
					if (d.getDataSource().getMime().contains("image")) {
						Collections.sort(d.getQuotations(), new ImageQuotationComparatorDateAsc());
					} else {
						Collections.sort(d.getQuotations(), new AudioVideoQuotationComparatorLocAsc());
					}
					
					listener.quotationAdded(d, q);
				} else if (result.getResultCode() == -3) {
					// TODO Could not add quotation, add correct errors
					Toast.makeText(c, c.getString(R.string.project_already_exists), Toast.LENGTH_SHORT).show();
				}
			}
			
		}.execute(q);
	}
	
	/**
	 * Edit the position of the quotation.<br>
	 * This will NOT update the order of the quotation in the collection.
	 * 
	 * @param c Context needed to open DB
	 * @param listener Callback listener to indicate method completion
	 * @param q Quotation to edit position
	 */
	public static void editQuotationPos(final Context c, final DBCallback listener, final Quotation q, final MenuItem progress) {
		new AsyncTask<Quotation, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(Quotation... params) {
				DBResult positionResult;
				try {
					positionResult = DBHelper.getInstance(c).editQuotationPos(q);
				} catch (Exception e) {
					e.printStackTrace();
					positionResult = newExceptionResult(e);
				}
				return positionResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					listener.quotationPosEdited(q);
				}
			}
			
		}.execute(q);
	}
	
	/**
	 * Edit the comment of any Comentable object supported (Project, Document, Quotation or Code)
	 * 
	 * @param c Context needed to open DB
	 * @param commentable Commentable object to set the new comment to
	 * @param listener Callback listener to indicate method completion
	 * @param newComment The new comment to set
	 */
	public static void updateComment(final Context c, final Commentable commentable, final DBCallback listener, final String newComment, final MenuItem progress) {
		new AsyncTask<Project, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(Project... params) {
				DBResult commentResult;
				try {
					// The subtype picks the DBHelper method. Any other Commentable gets -1 and
					// ends in the generic error toast.
					if (commentable instanceof Project) {
						commentResult = DBHelper.getInstance(c).editProjectComment((Project) commentable, newComment);
					} else if (commentable instanceof Doc) {
						commentResult = DBHelper.getInstance(c).editDocComment((Doc) commentable, newComment);
					} else if (commentable instanceof Quotation) {
						commentResult = DBHelper.getInstance(c).editQuotationComment((Quotation) commentable, newComment);
					} else if (commentable instanceof Code) {
						commentResult = DBHelper.getInstance(c).editCodeComment((Code) commentable, newComment);
					} else {
						commentResult = new DBResult(-1, "Not an expected Commentable object (Project, Document, Quotation or Code)", commentable);
					}
				} catch (Exception e) {
					e.printStackTrace();
					commentResult = newExceptionResult(e);
				}
				return commentResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					listener.commentEdited(commentable);
				} else {
					Toast.makeText(c, c.getString(R.string.unknown_error_message), Toast.LENGTH_SHORT).show();
				}
			}
			
		}.execute();
	}
	
	/**
	 * Updates location of a Document (use this to change lat/lng fields)
	 * 
	 * @param c Context needed to open DB
	 * @param d Document to be updated
	 * @param listener Callback listener to indicate method completion
	 * @param newLoc The new lat/lng to set
	 */
	public static void updateDocLocation(final Context c, final Doc d, final DBCallback listener, final LatLng newLoc, final MenuItem progress) {
		new AsyncTask<Project, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(Project... params) {
				DBResult locationResult;
				try {
					locationResult = DBHelper.getInstance(c).editDocLocation(d, newLoc);
				} catch (Exception e) {
					e.printStackTrace();
					locationResult = newExceptionResult(e);
				}
				return locationResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					// The listener gets the Doc returned by DBHelper as the result, not the d
					// passed in.
					listener.docLocationEdited((Doc) result.getResult());
				} else {
					Toast.makeText(c, c.getString(R.string.unknown_error_message), Toast.LENGTH_SHORT).show();
				}
			}
			
		}.execute();
	}
	
	/**
	 * Load the complete project from DB to update references in memory
	 * 
	 * @param c Context needed to open DB
	 * @param listener Callback listener to indicate method completion
	 * @param projectName Project name ID to load project's contents
	 */
	public static void loadProject(final Context c, final DBCallback listener, final String projectName, final MenuItem progress) {
		loadProject(c, listener, projectName, progress, null);
	}
	
	/**
	 * Load the complete project from DB to update references in memory
	 * 
	 * @param c Context needed to open DB
	 * @param listener Callback listener to indicate method completion
	 * @param projectName Project name ID to load project's contents
	 * @param progress Progress menu item for loading feedback
	 * @param doneListener Simple listener after load done/failed (providing redundancy for DBCallback)
	 */
	public static void loadProject(final Context c, final DBCallback listener, final String projectName, final MenuItem progress, final LoadProjectListener doneListener) {
		new AsyncTask<Project, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(Project... params) {
				DBResult projectResult;
				try {
					projectResult = DBHelper.getInstance(c).getProject(projectName);
				} catch (Exception e) {
					e.printStackTrace();
					projectResult = newExceptionResult(e);
				}
				return projectResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					// The main listener is called first, then doneListener. On failure only
					// doneListener hears about it, besides the toast.
					listener.projectUpdated((Project) result.getResult());
					if (doneListener != null) {
						doneListener.onLoadProjectDone();
					}
				} else {
					if (doneListener != null) {
						doneListener.onLoadProjectFailed();
					}
					Toast.makeText(c, c.getString(R.string.unknown_error_message), Toast.LENGTH_SHORT).show();
				}
			}
			
		}.execute();
	}
	
	/**
	 * Swap the codes attached to a quotation.
	 * 
	 * @param c Context for needed DB connection
	 * @param listener Callback indicating the process end
	 * @param q The quotation that requested the code change
	 * @param codes The new codes to set
	 */
	public static void swapCodesForQuotation(final Context c, final DBCallback listener, final Quotation q, final ArrayList<Code> codes, final MenuItem progress) {
		new AsyncTask<Quotation, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(Quotation... params) {
				DBResult swapResult;
				try {
					swapResult = DBHelper.getInstance(c).swapCodesForQuotation(codes, q);
				} catch (Exception e) {
					e.printStackTrace();
					swapResult = newExceptionResult(e);
				}
				return swapResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					// The codes are swapped in memory only after the DB swap succeeds. Any other
					// result is silently ignored.
					q.swapCodes(codes);
					listener.codesSwapped(q, true);
				} else if (result.getResultCode() == -3) {}
			}
			
		}.execute(q);
	}
	
	/**
	 * Add free-floating (not attached to anything) codes as copies belonging to the given project
	 * 
	 * @param c Context needed for DB connection
	 * @param listener Callback listener to indicate process ending
	 * @param codes The list of codes to be saved
	 * @param p The project to which the codes belong to
	 */
	public static void addFreeCodes(final Context c, final DBCallback listener, final ArrayList<Code> codes, final Project p, final MenuItem progress) {
		new AsyncTask<String, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(String... params) {
				DBResult addResult;
				try {
					int importCount = 0;
					int duplicateCount = 0;
					ArrayList<Code> newCodes = new ArrayList<Code>();
					// A null or empty list still counts as success, with a null result list.
					if (codes == null || codes.size() <= 0) {
						addResult = new DBResult(0, "All 0 codes imported", null);
					} else {
						for (int i = 0; i < codes.size(); i++) {
							Code newCode = new Code();
							newCode.setAuthor(codes.get(i).getAuthor());
							newCode.setColor(codes.get(i).getColor());
							newCode.setComment(codes.get(i).getComment());
							newCode.setName(codes.get(i).getName());
							newCode.setParentProject(p.getName());
							
							// Each copy is inserted on its own. A -3 from the DB counts as a
							// duplicate, and any other non-zero code is neither counted nor added.
							DBResult result = DBHelper.getInstance(c).addFreeCode(newCode);
							
							if (result.getResultCode() == 0) {
								newCodes.add(newCode);
								p.getCodes().add(newCode);
								importCount++;
							} else if (result.getResultCode() == -3) {
								duplicateCount++;
							}
						}
						
						// All results below use code 0, and only the message differs. For example,
						// 5 codes with 3 imported and 2 duplicates gives "3 codes imported, 2,
						// already existed…". 5 codes with 3 imported and 0 duplicates gives "Some
						// codes could not be imported…". 5 codes with 0 imported and 5 duplicates
						// gives the empty message.
						if (importCount == codes.size()) {
							addResult = new DBResult(0, "All " + importCount + " codes imported", newCodes);
						} else if (importCount > 0 && duplicateCount > 0) {
							addResult = new DBResult(0, importCount + " codes imported, " + duplicateCount + ", already existed and were ignored.", newCodes);
						} else if (importCount + duplicateCount < codes.size()) {
							addResult = new DBResult(0, "Some codes could not be imported. " + importCount + " codes imported, " + duplicateCount + ", already existed and were ignored.", newCodes);
						} else {
							addResult = new DBResult(0, "", newCodes);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					addResult = newExceptionResult(e);
				}
				return addResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					// The null check only matters for the empty-input case, since the other
					// branches always pass a list.
					if (result.getResult() != null) {
						listener.codesImported(p, (ArrayList<Code>) result.getResult());
					} else {
						listener.codesImported(p, null);
					}
				} else {
					Toast.makeText(c, c.getString(R.string.unknown_error_message), Toast.LENGTH_SHORT).show();
				}
			}
			
		}.execute();
	}
	
	/**
	 * Just add a new code for creation purposes, this should NOT be used as addFreeCodes unless it's a new code
	 * 
	 * @param c Context needed for DB connection
	 * @param listener Callback listener to indicate process ending
	 * @param code The new code
	 */
	public static void addFreeCode(final Context c, final DBCallback listener, final Code code, final MenuItem progress) {
		new AsyncTask<String, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(String... params) {
				DBResult addResult;
				try {
					addResult = DBHelper.getInstance(c).addFreeCode(code);
				} catch (Exception e) {
					e.printStackTrace();
					addResult = newExceptionResult(e);
				}
				return addResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					listener.codeAdded(code, null, true);
				} else {
					Toast.makeText(c, c.getString(R.string.unknown_error_message), Toast.LENGTH_SHORT).show();
				}
			}
			
		}.execute();
	}
	
	/**
	 * Rename a code
	 * 
	 * @param c DB Context
	 * @param listener Callback for end of process
	 * @param toRename The code to be renamed
	 * @param newName The new name of this code
	 */
	public static void renameCode(final Context c, final DBCallback listener, final Code toRename, final String newName, final MenuItem progress) {
		new AsyncTask<String, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(String... params) {
				DBResult renameResult;
				try {
					renameResult = DBHelper.getInstance(c).editCodeName(toRename, newName);
				} catch (Exception e) {
					e.printStackTrace();
					renameResult = newExceptionResult(e);
				}
				return renameResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					listener.codeRenamed(toRename);
				} else {
					Toast.makeText(c, c.getString(R.string.unknown_error_message), Toast.LENGTH_SHORT).show();
				}
			}
			
		}.execute(toRename.getName(), newName);
	}
	
	/**
	 * Update the color of a given code
	 * 
	 * @param c DB Context
	 * @param listener Callback for end of process
	 * @param toRecolor The code to be recolored
	 * @param newColor The new color to set
	 */
	public static void changeCodeColor(final Context c, final DBCallback listener, final Code toRecolor, final int newColor, final MenuItem progress) {
		new AsyncTask<String, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(String... params) {
				DBResult recolorResult;
				try {
					recolorResult = DBHelper.getInstance(c).editCodeColor(toRecolor, newColor);
				} catch (Exception e) {
					e.printStackTrace();
					recolorResult = newExceptionResult(e);
				}
				return recolorResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					listener.codeColorUpdated(toRecolor);
				} else {
					Toast.makeText(c, c.getString(R.string.unknown_error_message), Toast.LENGTH_SHORT).show();
				}
			}
			
		}.execute(toRecolor.getName());
	}
	
	/**
	 * Deletes a code
	 * 
	 * @param context Context needed for DB
	 * @param code Code to be deleted
	 * @param listener Callback to indicate method end
	 */
	public static void deleteCode(final Context context, final Code code, final String projectName, final DBCallback listener, final MenuItem progress) {
		new AsyncTask<Code, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(Code... params) {
				DBResult deleteResult;
				try {
					deleteResult = DBHelper.getInstance(context).deleteCode(code, projectName, context);
				} catch (Exception e) {
					e.printStackTrace();
					deleteResult = newExceptionResult(e);
				}
				return deleteResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					// Results other than 0 reach neither the listener nor the user.
					listener.codeDeleted(code);
				} else if (result.getResultCode() == -4) {}
			}
			
		}.execute(code);
	}
	
	/**
	 * Gets all codes avaliable for a given project
	 * 
	 * @param c Context needed to open DB
	 * @param listener Callback listener to indicate method completion
	 * @param p Project to load all codes
	 */
	public static void getAllCodesForProject(final Context c, final DBCallback listener, final Project p, final MenuItem progress) {
		new AsyncTask<String, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(String... params) {
				DBResult codesResult;
				try {
					codesResult = DBHelper.getInstance(c).getAllCodesForProject(p);
				} catch (Exception e) {
					e.printStackTrace();
					codesResult = newExceptionResult(e);
				}
				return codesResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				// As with the project load, a failure or a result that is not a list is dropped
				// silently.
				if (result.getResultCode() == 0 && result.getResult() instanceof ArrayList) {
					ArrayList<Code> cs = (ArrayList<Code>) result.getResult();
					listener.allCodesLoaded(cs);
				}
			}
			
		}.execute();
	}
	
	/**
	 * Gets all quotations associated with a given code
	 * 
	 * @param context Context needed to open DB
	 * @param c Code to get all quotations
	 * @return Result with the quotations
	 */
	public static DBResult getAllQuotationsForCodeSync(final Context context, final Code c) {
		return DBHelper.getInstance(context).getAllQuotationsForCode(c);
	}
	
	/**
	 * Gets all quotations associated with a given code and calling a post processing listener method
	 * 
	 * @param context Context needed to open DB
	 * @param c Code to get all quotations
	 * @param priorityDoc The document used by the comparator to order the quotations
	 * @param listener Indicate end of method and providing the data list
	 */
	public static void getAllQuotationsForCode(final Context context, final Code c, final Doc priorityDoc, final CodeDetailsFragment.GetQuotationListener listener, final MenuItem progress) {
		new AsyncTask<String, Integer, DBResult>() {
			
			@Override
			protected void onPreExecute() {
				if (progress != null) {
					progress.setActionView(R.layout.seldavik_progress_actionitem);
				}
			}
			
			@Override
			protected DBResult doInBackground(String... params) {
				DBResult quotationsResult;
				try {
					quotationsResult = DBHelper.getInstance(context).getAllQuotationsForCode(c);
				} catch (Exception e) {
					e.printStackTrace();
					quotationsResult = newExceptionResult(e);
				}
				return quotationsResult;
			}
			
			@Override
			protected void onPostExecute(DBResult result) {
				if (progress != null) {
					progress.setActionView(null);
				}
				if (result.getResultCode() == 0) {
					// The returned list is sorted in place, with priorityDoc given to the
					// comparator, before it is handed to the listener.
					Collections.sort((ArrayList<Quotation>) result.getResult(), new QsOfCodeComparator(priorityDoc));
					listener.onAllQuotationsLoaded((ArrayList<Quotation>) result.getResult());
				}
			}
			
		}.execute();
	}
	
	/**
	 * Dump all docs for debugging
	 */
	public static void printDocDump(Context c) {
		DBHelper.getInstance(c).getAllDocsDump();
	}
	
	/**
	 * Dump all projects for debugging
	 */
	public static void printProjectsDump(Context c) {
		DBHelper.getInstance(c).getAllProjectsDump();
	}
	
	/**
	 * Dump all memos for debugging
	 */
	public static void printMemosDump(Context c) {
		DBHelper.getInstance(c).getAllMemosDump();
	}
	
	/**
	 * Closes the database connection
	 */
	public static void closeDB(Context c) {
		DBHelper.getInstance(c).closeDB();
	}
	
	/**
	 * Every caught exception becomes result code -2, with the exception's message as text and the
	 * exception itself as the result object. Callers that branch on -2 cannot tell it apart from a
	 * DBHelper result that also uses -2.
	 */
	private static DBResult newExceptionResult(Exception e) {
		return new DBResult(-2, e.getMessage(), e);
	}
	
	/**
	 * A callback listener that can be used to indicate the Project has been loaded or failed to load
	 */
	public interface LoadProjectListener {
		void onLoadProjectDone();
		
		void onLoadProjectFailed();
	}
}
